package com.ixlevan.usaiowa;

/**
 * Shows dialog 2 with only the item's title and description, and every other field empty.
 */
final class Radio100552$17 implements Runnable {
   final Radio100552 val$radio;
   final AudioItem val$item;

   Radio100552$17(Radio100552 radio, AudioItem audioitem)
   {
      val$radio = radio;
      val$item = audioitem;
   }

   @Override
   public final void run()
   {
      val$radio.removeDialog(3);
      val$radio.trackInfoTitle = val$item.title;
      val$radio.trackInfoArtist = "";
      val$radio.trackInfoAlbum = "";
      val$radio.trackInfoYear = "";
      val$radio.trackInfoShoutcast = "";
      val$radio.trackInfoDescription = val$item.description;
      val$radio.showingTrackInfo = true;
      val$radio.showDialog(2);
   }
}
