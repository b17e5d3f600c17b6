package com.ixlevan.usaiowa;

final class Radio100575ShowInfoRunnable implements Runnable {
  final Radio100575 activity;
  final AudioItem item;

  Radio100575ShowInfoRunnable(Radio100575 radio, AudioItem item) {
    this.activity = radio;
    this.item = item;
  }

  @Override
  public final void run() {
    // Fills the track dialog with only the item's title and description. Unlike Radio100575TrackInfoListener,
    // prepareTrackInfoDialog runs before the fields are set.
    activity.removeDialog(3);
    activity.trackInfoTask = null; activity.gettingTrackInfo = null;
    activity.trackInfoScrollY = 0;
    activity.trackInfoTitle = item.title;
    activity.trackInfoArtist = "";
    activity.trackInfoAlbum = "";
    activity.trackInfoYear = "";
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    activity.showingTrackInfo = true;
    activity.showDialog(2);
  }
}
