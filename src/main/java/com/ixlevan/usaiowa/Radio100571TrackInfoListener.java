/*
 * Fills the radio's track info fields from the audio item and an optional TrackInfo, then replaces
 * dialog 3 with dialog 2. Title and description always come from the item, and the shoutcast field
 * is always blank.
 */
package com.ixlevan.usaiowa;

final class Radio100571TrackInfoListener implements TrackInfoListener {

    final Radio100571 radio;
    final AudioItem item;

    Radio100571TrackInfoListener(Radio100571 radio, AudioItem audioitem) {
        super();
        this.radio = radio;
        this.item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        radio.removeDialog(3);
        // Drops the radio's reference to the finished metadata task. pendingItem is cleared later,
        // just before the dialog is shown.
        radio.metadataTask = null;
        radio.trackInfoTitle = item.title;
        // A null result is accepted and gives an empty artist, album and year instead of null.
        if (trackinfo != null) {
            radio.trackInfoArtist = trackinfo.artist;
            radio.trackInfoAlbum = trackinfo.album;
            radio.trackInfoYear = trackinfo.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        // The fields must be set before showDialog so the dialog shows this item.
        radio.trackInfoScrollY = 0;
        radio.trackInfoShowing = true;
        radio.pendingItem = null;
        radio.showDialog(2);
    }
}
