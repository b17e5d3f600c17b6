/*
 * Shows dialog 2 with only the item's title and description after removing dialog 3, and sets the
 * looked-up fields empty. No task, pending-item or scroll field is touched here.
 */
package com.ixlevan.usaiowa;

final class Radio100552ShowInfoRunnable implements Runnable {
   final Radio100552 radio;
   final AudioItem item;

   Radio100552ShowInfoRunnable(Radio100552 radio, AudioItem audioitem)
   {
      this.radio = radio;
      this.item = audioitem;
   }

   @Override
   public final void run()
   {
      radio.removeDialog(3);
      radio.trackInfoTitle = item.title;
      radio.trackInfoArtist = "";
      radio.trackInfoAlbum = "";
      radio.trackInfoYear = "";
      radio.trackInfoShoutcast = "";
      radio.trackInfoDescription = item.description;
      radio.showingTrackInfo = true;
      radio.showDialog(2);
   }
}
