/*
 * Shows dialog 2 for an item with no lookup details. It removes dialog 3, clears pendingTrackItem
 * and calls saveListPosition. It then fills title and description from the item, empties the rest,
 * and runs syncPlaybackUi before setting the showing flag.
 */
package com.ixlevan.usaiowa;

final class Radio100561ShowInfoRunnable implements Runnable {
    final Radio100561 radio;
    final AudioItem item;

    Radio100561ShowInfoRunnable(Radio100561 radio, AudioItem item) {
        super();
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        this.radio.pendingTrackItem = null;
        this.radio.saveListPosition();
        this.radio.trackInfoTitle = this.item.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.syncPlaybackUi();
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
