package com.ixlevan.usaiowa;

/**
 * Listener bound to one AudioItem, whose result is passed back to activity.
 */
final class Radio100564StreamInfoListener implements StreamInfoTask.Listener {
  final Radio100564 activity;
  final AudioItem item;
  
  Radio100564StreamInfoListener(Radio100564 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void onError(String url, int code) {
    // Only codes -3 and -1 record url in lastTrackUrl. All other error codes are ignored.
    if (code == -3) {
      activity.lastTrackUrl = url;
    } 
    if (code == -1)
      activity.lastTrackUrl = url; 
  }
  
  @Override
  public final void onResult(TrackResult result) {
    activity.showTrackInfo(item, result);
  }
}
