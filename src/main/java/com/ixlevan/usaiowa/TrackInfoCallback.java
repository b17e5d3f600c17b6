/*
 * Handles finished track info by closing dialog 3, clearing the activity's pending lookup and
 * filling its track-info fields. Title and description always come from the item, while artist,
 * album and year come from the result. The shoutcast field is always set to empty and the scroll
 * is reset before dialog 2 is shown.
 */
package com.ixlevan.usaiowa;

/**
 * Listener that's called when track info has been retrieved; shows the track info dialog.
 */
final class TrackInfoCallback implements TrackInfoListener {
    final Radio100573 radio;
    final AudioItem item;
    TrackInfoCallback(Radio100573 act, AudioItem item) {
        this.radio = act;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        radio.removeDialog(3);
        radio.trackInfoTask = null; radio.trackInfoItem = null;
        radio.trackInfoTitle = item.title;
        // A null result still shows the dialog, with artist, album and year set to empty strings
        // so values from an earlier track are not shown.
        if (trackInfo != null) {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        }
        else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.showingTrackInfo = true;
        radio.trackInfoScrollY = 0;
        radio.showDialog(2);
    }
}
