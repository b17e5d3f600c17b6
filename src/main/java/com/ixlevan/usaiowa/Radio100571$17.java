package com.ixlevan.usaiowa;

final class Radio100571$17 implements Runnable {

    final Radio100571 radio;
    final AudioItem item;

    Radio100571$17(Radio100571 radio, AudioItem audioitem) {
        super();
        this.radio = radio;
        this.item = audioitem;
    }

    @Override
    public final void run() {
        // Shows dialog 2 with only the item's title and description. Here the dialog is prepared
        // before the fields are filled in.
        radio.removeDialog(3);
        Radio100571.clearTrackInfo(radio);
        Radio100571.prepareTrackInfoDialog(radio);
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio100571.updateTrackInfoFields(radio);
        radio.trackInfoShowing = true;
        radio.showDialog(2);
    }
}
