package com.ixlevan.usaiowa;

/**
 * An implementation of the {@code TrackInfoListener} interface that fills in and shows the track
 * info dialog once the track info has been received.
 */
final class Radio100572TrackInfoListener implements TrackInfoListener {

    /** The originating radio class instance. */
    private final Radio100572 radio;

    /** The audio item being shown on the track info dialog. */
    private final AudioItem item;

    Radio100572TrackInfoListener(Radio100572 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo lastmodMinfo) {

        // Clear track info loading screen.
        radio.removeDialog(3);
        radio.pendingLoadTask = null; radio.pendingItem = null;

        // Store all track info values.
        radio.trackInfoTitle = item.title;
        // A null result still shows the dialog, with artist, album and year left empty.
        if (lastmodMinfo != null) {
            radio.trackInfoArtist = lastmodMinfo.artist;
            radio.trackInfoAlbum = lastmodMinfo.album;
            radio.trackInfoYear = lastmodMinfo.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        // The Shoutcast field is always cleared, even when track info is present.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        // Record the fact that the track info dialog to be shown.
        radio.showingTrackInfo = true;
        // Called after the views are updated, whereas the Runnable showing only local values calls
        // it before.
        radio.trackInfoScrollY = 0;
        // Show the track info alert dialog.
        radio.showDialog(2);
    }

}
