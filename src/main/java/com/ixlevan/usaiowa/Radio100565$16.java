package com.ixlevan.usaiowa;

final class Radio100565$16 implements TrackInfoListener
{
   final Radio100565 this$0;
   final AudioItem val$item;

   Radio100565$16(final Radio100565 this$0, final AudioItem val$item) {
      this.this$0 = this$0;
      this.val$item = val$item;
   }
   
   /**
    * Fills the track info fields from the item and the result. A null result blanks artist, album
    * and year so values left from an earlier track do not show. Dialog 3 is removed before dialog
    * 2 is shown.
    */
   @Override
   public final void onTrackInfo(final TrackInfo trackInfo) {
      this.this$0.removeDialog(3);
      this.this$0.pendingInfoTask = null;
      this.this$0.trackInfoTitle = this.val$item.title;
      if (trackInfo != null) {
         this.this$0.trackInfoArtist = trackInfo.artist;
         this.this$0.trackInfoAlbum = trackInfo.album;
         this.this$0.trackInfoYear = trackInfo.year;
      }
      else {
         this.this$0.trackInfoArtist = "";
         this.this$0.trackInfoAlbum = "";
         this.this$0.trackInfoYear = "";
      }
      this.this$0.trackInfoShoutcast = "";
      this.this$0.trackInfoDescription = this.val$item.description;
      this.this$0.trackInfoScrollY = 0;
      this.this$0.showingTrackInfo = true;
      this.this$0.pendingItem = null;
      this.this$0.showDialog(2);
   }
}
