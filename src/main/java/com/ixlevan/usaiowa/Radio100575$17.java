package com.ixlevan.usaiowa;

final class Radio100575$17 implements Runnable {
  final Radio100575 this$0;
  final AudioItem val$item;

  Radio100575$17(Radio100575 radio, AudioItem item) {
    this$0 = radio;
    val$item = item;
  }

  @Override
  public final void run() {
    // Fills the track dialog with only the item's title and description. Unlike Radio100575$16,
    // prepareTrackInfoDialog runs before the fields are set.
    this$0.removeDialog(3);
    this$0.trackInfoTask = null; this$0.gettingTrackInfo = null;
    this$0.trackInfoScrollY = 0;
    this$0.trackInfoTitle = val$item.title;
    this$0.trackInfoArtist = "";
    this$0.trackInfoAlbum = "";
    this$0.trackInfoYear = "";
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = val$item.description;
    this$0.showingTrackInfo = true;
    this$0.showDialog(2);
  }
}
