/*
 * Completes one item's lookup by clearing infoTask, filling the track-info fields and showing
 * dialog 2 in place of dialog 3.
 */
package com.ixlevan.usaiowa;

final class Radio100539TrackInfoListener implements TrackInfoListener {
    final Radio100539 owner;
    final AudioItem item;

    Radio100539TrackInfoListener(Radio100539 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.owner.removeDialog(3);
        this.owner.infoTask = null;
        this.owner.trackInfoTitle = this.item.title;
        // A null result gives empty artist, album and year, while the title in this method is
        // taken from the item on both branches.
        if(trackInfo != null) {
            this.owner.trackInfoArtist = trackInfo.artist;
            this.owner.trackInfoAlbum = trackInfo.album;
            this.owner.trackInfoYear = trackInfo.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }

        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        // trackInfoItem is cleared only once every field is set, right before dialog 2 opens.
        this.owner.trackInfoItem = null;
        this.owner.showDialog(2);
    }
}
