/*
 * Shows dialog 2 for an AudioItem without any lookup. It clears Radio100583's pending task and
 * item, fills the title and description from the item, and leaves artist, album, year and
 * shoutcast empty.
 */
package com.ixlevan.usaiowa;

final class Radio100583ShowInfoRunnable
  implements Runnable
{
  final Radio100583 activity;
  final AudioItem item;
  
  Radio100583ShowInfoRunnable(Radio100583 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void run()
  {
    // Dialog 3 is removed first, as in Radio100583TrackInfoListener.
    activity.removeDialog(3);
    activity.trackInfoTask = null;
    activity.trackInfoItem = null;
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
