package com.ixlevan.usaiowa;

/**
 * Listener tied to one AudioItem; a loaded result is shown for that item through showTrackInfo.
 */
final class Radio100575$15 implements StreamInfoTask.Listener
{
 final Radio100575 this$0;
 final AudioItem val$item;

 Radio100575$15(Radio100575 radio, AudioItem item)
{
 this.this$0 = radio;
 this.val$item = item;
}

 @Override
 public final void onResult(TrackResult result)
{
 this.this$0.showTrackInfo(this.val$item, result);
}

 @Override
 public final void onError(String message, int errorCode)
{
 // Only error codes -3 and -1 keep the message.
 if ((errorCode == -3) || (errorCode == -1)) {
   this.this$0.lastBadHtml = message;
 }
}
}
