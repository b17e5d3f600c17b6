/*
 * Takes one item's lookup result into the activity's track-info fields, with title and description
 * from the item. It then calls syncPlaybackUi and saveListPosition, in that order, before showing
 * dialog 2.
 */
package com.ixlevan.usaiowa;

final class Radio100561TrackInfoListener implements TrackInfoListener {
    final Radio100561 radio;
    final AudioItem item;

    Radio100561TrackInfoListener(Radio100561 radio, AudioItem item) {
        super();
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.radio.removeDialog(3);
        // pendingTrackItem is cleared right after dialog 3 is removed, before any field is
        // written.
        this.radio.pendingTrackItem = null;
        this.radio.trackInfoTitle = this.item.title;
        // On a null result, artist, album and year become empty strings.
        if(trackInfo != null) {
            this.radio.trackInfoArtist = trackInfo.artist;
            this.radio.trackInfoAlbum = trackInfo.album;
            this.radio.trackInfoYear = trackInfo.year;
        }
        else {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }

        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.syncPlaybackUi();
        this.radio.showingTrackInfo = true;
        this.radio.saveListPosition();
        this.radio.showDialog(2);
    }
}
