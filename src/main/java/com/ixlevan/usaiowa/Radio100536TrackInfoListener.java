/*
 * Takes the looked-up TrackInfo for an AudioItem and fills the activity's track-info fields, with
 * the title and description from the item and the artist, album and year from the info, then swaps
 * dialog 3 for dialog 2.
 */
package com.ixlevan.usaiowa;

final class Radio100536TrackInfoListener implements TrackInfoListener {
    final Radio100536 activity;
    final AudioItem audioItem;

    Radio100536TrackInfoListener(Radio100536 activity, AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        this.activity.trackInfoTask = null;
        this.activity.trackInfoTitle = this.audioItem.title;
        // A null TrackInfo still shows the dialog, with artist, album and year empty rather than
        // null.
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.audioItem.description;
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        // pendingTrack is cleared only once all fields are set, just before showDialog(2).
        this.activity.pendingTrack = null;
        this.activity.showDialog(2);
    }
}
