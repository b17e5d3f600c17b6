/*
 * Passes a SHOUTcast status lookup for an AudioItem on to Radio100575.showTrackInfo and keeps the
 * stream URL of a failed lookup in lastBadHtml.
 */
package com.ixlevan.usaiowa;

final class Radio100575StreamInfoListener implements StreamInfoTask.Listener
{
 final Radio100575 activity;
 final AudioItem item;

 Radio100575StreamInfoListener(Radio100575 radio, AudioItem item)
{
 this.activity = radio;
 this.item = item;
}

 /**
  * StreamInfoTask also calls this after onError, with TrackResult.empty().
  */
 @Override
 public final void onResult(TrackResult result)
{
 this.activity.showTrackInfo(this.item, result);
}

 @Override
 public final void onError(String message, int errorCode)
{
 // Only error codes -3 and -1 keep the message.
 if ((errorCode == -3) || (errorCode == -1)) {
   this.activity.lastBadHtml = message;
 }
}
}
