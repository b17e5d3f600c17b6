/*
 * Copies a lookup result for one captured item into the activity's fields. A null TrackInfo blanks
 * artist, album and year, and shoutcast is always blanked. Dialog 3 is removed, trackInfoTask and
 * pendingTrack are cleared, the scroll is reset and showingTrackInfo is set before dialog 2 opens.
 */
package com.ixlevan.usaiowa;

/**
 * Fills activity's track info fields for the captured item, then shows dialog 2.
 */
final class Radio100564TrackInfoListener implements TrackInfoListener {
  final Radio100564 activity;
  
  final AudioItem item;
  
  Radio100564TrackInfoListener(Radio100564 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    activity.removeDialog(3);
    activity.trackInfoTask = null;
    activity.trackInfoTitle = item.title;
    if (trackInfo != null) {
      activity.trackInfoArtist = trackInfo.artist;
      activity.trackInfoAlbum = trackInfo.album;
      activity.trackInfoYear = trackInfo.year;
    } else {
      activity.trackInfoArtist = "";
      activity.trackInfoAlbum = "";
      activity.trackInfoYear = "";
    } 
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    activity.trackInfoScrollY = 0;
    activity.showingTrackInfo = true;
    activity.pendingTrack = null;
    activity.showDialog(2);
  }
}
