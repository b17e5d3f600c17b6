package com.ixlevan.usaiowa;

/**
 * Shows dialog 2 for the captured item with every track info field except title and description
 * blank.
 */
final class Radio100564$17 implements Runnable {
  final Radio100564 this$0;
  
  final AudioItem val$item;
  
  Radio100564$17(Radio100564 paramRadio100564, AudioItem paramAudioItem) {
    this$0 = paramRadio100564;
    val$item = paramAudioItem;
  }
  
  @Override
  public final void run() {
    this$0.removeDialog(3);
    this$0.trackInfoTask = null;
    // Unlike Radio100564$16, pendingTrack is cleared here before the fields are assigned.
    this$0.pendingTrack = null;
    this$0.trackInfoTitle = val$item.title;
    this$0.trackInfoArtist = "";
    this$0.trackInfoAlbum = "";
    this$0.trackInfoYear = "";
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = val$item.description;
    this$0.trackInfoScrollY = 0;
    this$0.showingTrackInfo = true;
    this$0.showDialog(2);
  }
}
