package com.ixlevan.usaiowa;

/**
 * Fills this$0's track info fields for the captured item, then shows dialog 2.
 */
final class Radio100564$16 implements TrackInfoListener {
  final Radio100564 this$0;
  
  final AudioItem val$item;
  
  Radio100564$16(Radio100564 paramRadio100564, AudioItem paramAudioItem) {
    this$0 = paramRadio100564;
    val$item = paramAudioItem;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo) {
    // Dialog 3 is removed before dialog 2 is shown.
    this$0.removeDialog(3);
    this$0.trackInfoTask = null;
    this$0.trackInfoTitle = val$item.title;
    // With no track info, artist, album and year become empty strings. Title and description
    // always come from the captured item.
    if (paramTrackInfo != null) {
      this$0.trackInfoArtist = paramTrackInfo.artist;
      this$0.trackInfoAlbum = paramTrackInfo.album;
      this$0.trackInfoYear = paramTrackInfo.year;
    } else {
      this$0.trackInfoArtist = "";
      this$0.trackInfoAlbum = "";
      this$0.trackInfoYear = "";
    } 
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = val$item.description;
    this$0.trackInfoScrollY = 0;
    // Set before showDialog(2) so the dialog sees the flag.
    this$0.showingTrackInfo = true;
    this$0.pendingTrack = null;
    this$0.showDialog(2);
  }
}
