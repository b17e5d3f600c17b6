/*
 * Stores the result of a tag lookup for an AudioItem in Radio100575's track info fields, clears
 * its pending task and item, and replaces dialog 3 with dialog 2.
 */
package com.ixlevan.usaiowa;

final class Radio100575TrackInfoListener implements TrackInfoListener
{
 final Radio100575 activity;
 final AudioItem item;

 Radio100575TrackInfoListener(Radio100575 radio, AudioItem item)
{
 this.activity = radio;
 this.item = item;
}

 @Override
 public final void onTrackInfo(TrackInfo trackInfo)
{
 this.activity.removeDialog(3);
 this.activity.trackInfoTask = null; this.activity.gettingTrackInfo = null;
 this.activity.trackInfoTitle = this.item.title;
 // A null TrackInfo, which RemoteInfoTask gives when the file can't be read, leaves artist, album
 // and year empty.
 if (trackInfo != null)
{
 this.activity.trackInfoArtist = trackInfo.artist;
 this.activity.trackInfoAlbum = trackInfo.album;
 this.activity.trackInfoYear = trackInfo.year;
}
 else
{
 this.activity.trackInfoArtist = "";
 this.activity.trackInfoAlbum = "";
 this.activity.trackInfoYear = "";
}
 this.activity.trackInfoShoutcast = "";
 this.activity.trackInfoDescription = this.item.description;
 this.activity.showingTrackInfo = true;
 this.activity.trackInfoScrollY = 0;
 this.activity.showDialog(2);
}
}
