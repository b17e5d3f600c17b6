/*
 * Shows the result of a track-info lookup for one AudioItem on Radio100569. It removes dialog 3,
 * clears the running task, and copies the title and description from the item and the artist,
 * album and year from the result. Then it resets the scroll position and opens dialog 2.
 */
package com.ixlevan.usaiowa;

final class Radio100569TrackInfoListener implements TrackInfoListener {
    final Radio100569 outer;
    final AudioItem item;

    Radio100569TrackInfoListener(Radio100569 radio, AudioItem audioItem) {
        super();
        outer = radio;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        outer.removeDialog(3);
        outer.metadataTask = null;
        outer.trackInfoTitle = item.title;
        if (trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else {
            // A null trackInfo still opens dialog 2, with these three fields blank.
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        // The finished lookup leaves no pending item to save.
        outer.pendingItem = null;
        outer.showDialog(2);
    }
}
