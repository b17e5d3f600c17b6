/*
 * Stream info callbacks for one captured item. A result goes with the item to showTrackInfo. Error
 * codes -3 and -1 store the error's string in lastBadHtml, and other codes change nothing.
 */
package com.ixlevan.usaiowa;

final class Radio100565StreamInfoListener implements StreamInfoTask.Listener {
   final Radio100565 radio;
   final AudioItem item;
   
   Radio100565StreamInfoListener(final Radio100565 radio, final AudioItem item) {
      this.radio = radio;
      this.item = item;
   }
   
   @Override
   public final void onResult(final TrackResult trackResult) {
      this.radio.showTrackInfo(this.item, trackResult);
   }
   
   @Override
   public final void onError(final String s, final int n) {
      if (n == -3 || n == -1) {
         this.radio.lastBadHtml = s;
      }
   }
}
