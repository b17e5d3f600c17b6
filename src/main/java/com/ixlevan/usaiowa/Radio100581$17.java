package com.ixlevan.usaiowa;

final class Radio100581$17 implements Runnable {
    final Radio100581 this$0;
    final AudioItem val$item;
    
    Radio100581$17(final Radio100581 radio, final AudioItem val$item) {
        this.this$0 = radio;
        this.val$item = val$item;
    }
    
    @Override
	public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.trackInfoTask = null;
        this.this$0.pendingTrackItem = null;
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
