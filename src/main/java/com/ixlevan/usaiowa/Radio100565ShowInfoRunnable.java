package com.ixlevan.usaiowa;

final class Radio100565ShowInfoRunnable implements Runnable {
   final Radio100565 activity;
   final AudioItem item;
   
   Radio100565ShowInfoRunnable(final Radio100565 activity, final AudioItem item) {
      this.activity = activity;
      this.item = item;
   }
   
   /**
    * Shows dialog 2 with only the item's title and description. Unlike Radio100565TrackInfoListener, this clears
    * pendingItem before the fields are set.
    */
   @Override
   public final void run() {
      this.activity.removeDialog(3);
      this.activity.pendingInfoTask = null;
      this.activity.pendingItem = null;
      this.activity.trackInfoTitle = this.item.title;
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
      this.activity.trackInfoShoutcast = "";
      this.activity.trackInfoDescription = this.item.description;
      this.activity.trackInfoScrollY = 0;
      this.activity.showingTrackInfo = true;
      this.activity.showDialog(2);
   }
}
