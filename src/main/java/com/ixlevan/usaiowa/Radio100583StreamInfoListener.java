/*
 * Passes an AudioItem's stream status result to Radio100583.showTrackInfo and keeps a failed
 * lookup's stream URL in lastBadHtml.
 */
package com.ixlevan.usaiowa;

final class Radio100583StreamInfoListener implements StreamInfoTask.Listener
{
  final Radio100583 activity;
  final AudioItem item;
  
  Radio100583StreamInfoListener(Radio100583 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void onResult(TrackResult metadata)
  {
    activity.showTrackInfo(item, metadata);
  }
  
  @Override
  public final void onError(String html, int code)
  {
    // html receives the stream URL, and -1 and -3 are the only codes StreamInfoTask sends.
    if ((code == -3) || (code == -1)) {
      activity.lastBadHtml = html;
    }
  }
}
