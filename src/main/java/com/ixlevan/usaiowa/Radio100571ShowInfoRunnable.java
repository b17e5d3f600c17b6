package com.ixlevan.usaiowa;

final class Radio100571ShowInfoRunnable implements Runnable {

    final Radio100571 radio;
    final AudioItem item;

    Radio100571ShowInfoRunnable(Radio100571 radio, AudioItem audioitem) {
        super();
        this.radio = radio;
        this.item = audioitem;
    }

    @Override
    public final void run() {
        // Shows dialog 2 with only the item's title and description. Here the pending item is
        // cleared before the fields are filled in.
        radio.removeDialog(3);
        radio.metadataTask = null;
        radio.pendingItem = null;
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.trackInfoScrollY = 0;
        radio.trackInfoShowing = true;
        radio.showDialog(2);
    }
}
