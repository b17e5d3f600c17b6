package com.ixlevan.usaiowa;

final
class Radio100537$17 implements Runnable {
    final Radio100537 this$0;
    final AudioItem item;

    Radio100537$17(Radio100537 radio100537, AudioItem audioitem) {
        this.this$0 = radio100537;
        this.item = audioitem;
    }
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.trackInfoTask = null;
        // Unlike the track info listener, this refreshes the dialog before the fields are set. It
        // then fills them from the item alone, with the other fields empty.
        this.this$0.pendingItem = null;
        this.this$0.trackInfoTitle = item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = item.description;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.trackInfoShowing = true;
        this.this$0.showDialog(2);
    }
}
