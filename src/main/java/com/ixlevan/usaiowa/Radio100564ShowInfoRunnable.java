/*
 * Fills the activity's track info fields from the captured item alone, with artist, album, year
 * and shoutcast blanked and the scroll reset to the top. It then clears trackInfoTask and swaps
 * dialog 3 for dialog 2, with showingTrackInfo set first.
 */
package com.ixlevan.usaiowa;

final class Radio100564ShowInfoRunnable implements Runnable {
  final Radio100564 activity;
  
  final AudioItem item;
  
  Radio100564ShowInfoRunnable(Radio100564 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void run() {
    activity.removeDialog(3);
    activity.trackInfoTask = null;
    // Unlike Radio100564TrackInfoListener, pendingTrack is cleared here before the fields are assigned.
    activity.pendingTrack = null;
    activity.trackInfoTitle = item.title;
    activity.trackInfoArtist = "";
    activity.trackInfoAlbum = "";
    activity.trackInfoYear = "";
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    activity.trackInfoScrollY = 0;
    activity.showingTrackInfo = true;
    activity.showDialog(2);
  }
}
