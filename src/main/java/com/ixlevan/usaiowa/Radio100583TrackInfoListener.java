/*
 * Moves a tag lookup's result for an AudioItem into Radio100583's track info fields and swaps
 * dialog 3 for dialog 2.
 */
package com.ixlevan.usaiowa;

final class Radio100583TrackInfoListener implements TrackInfoListener
{
  final Radio100583 activity;
  final AudioItem item;
  
  Radio100583TrackInfoListener(Radio100583 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    activity.removeDialog(3);
    activity.trackInfoTask = null;
    activity.trackInfoTitle = item.title;
    // A null TrackInfo, which RemoteInfoTask returns for an unreadable file, blanks artist, album
    // and year.
    if (trackInfo != null)
    {
      activity.trackInfoArtist = trackInfo.artist;
      activity.trackInfoAlbum = trackInfo.album;
      activity.trackInfoYear = trackInfo.year;
    }
    else
    {
      activity.trackInfoArtist = "";
      activity.trackInfoAlbum = "";
      activity.trackInfoYear = "";
    }
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    activity.trackInfoScrollY = 0;
    activity.showingTrackInfo = true;
    // trackInfoItem is cleared only after the fields are filled, later than in
    // Radio100583ShowInfoRunnable.
    activity.trackInfoItem = null;
    activity.showDialog(2);
  }
}
