package com.ixlevan.usaiowa;

// Shows the track info dialog with only the item's title and description
final class ShowTrackInfoRunnable implements Runnable {
    final Radio100573 radio;
    final AudioItem item;
    ShowTrackInfoRunnable(Radio100573 act, AudioItem item) {
        this.radio = act;
        this.item = item;
    }

    @Override
    public final void run() {
        // Clears the pending lookup task and item and resets the scroll, so the next showing of
        // dialog 2 starts from the top.
        radio.removeDialog(3);
        radio.trackInfoTask = null; radio.trackInfoItem = null;
        radio.trackInfoScrollY = 0;
        radio.trackInfoTitle = item.title;
        // The artist, album, year and shoutcast fields are set to empty strings so values from an
        // earlier track do not carry over.
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
