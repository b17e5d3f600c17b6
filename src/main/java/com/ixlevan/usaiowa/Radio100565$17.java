package com.ixlevan.usaiowa;

final class Radio100565$17 implements Runnable {
   final Radio100565 this$0;
   final AudioItem val$item;
   
   Radio100565$17(final Radio100565 this$0, final AudioItem val$item) {
      this.this$0 = this$0;
      this.val$item = val$item;
   }
   
   /**
    * Shows dialog 2 with only the item's title and description. Unlike Radio100565$16, this clears
    * pendingItem before the fields are set.
    */
   @Override
   public final void run() {
      this.this$0.removeDialog(3);
      this.this$0.pendingInfoTask = null;
      this.this$0.pendingItem = null;
      this.this$0.trackInfoTitle = this.val$item.title;
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
      this.this$0.trackInfoShoutcast = "";
      this.this$0.trackInfoDescription = this.val$item.description;
      this.this$0.trackInfoScrollY = 0;
      this.this$0.showingTrackInfo = true;
      this.this$0.showDialog(2);
   }
}
