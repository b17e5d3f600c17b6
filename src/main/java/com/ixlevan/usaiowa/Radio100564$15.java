package com.ixlevan.usaiowa;

/**
 * Listener bound to one AudioItem, whose result is passed back to this$0.
 */
final class Radio100564$15 implements StreamInfoTask.Listener {
  final Radio100564 this$0;
  final AudioItem val$item;
  
  Radio100564$15(Radio100564 paramRadio100564, AudioItem paramAudioItem) {
    this$0 = paramRadio100564;
    val$item = paramAudioItem;
  }
  
  @Override
  public final void onError(String paramString, int paramInt) {
    // Only codes -3 and -1 record paramString in lastTrackUrl. All other error codes are ignored.
    if (paramInt == -3) {
      this$0.lastTrackUrl = paramString;
    } 
    if (paramInt == -1)
      this$0.lastTrackUrl = paramString; 
  }
  
  @Override
  public final void onResult(TrackResult paramTrackResult) {
    this$0.showTrackInfo(val$item, paramTrackResult);
  }
}
