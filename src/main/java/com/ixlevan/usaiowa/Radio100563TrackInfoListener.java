/*
 * Ends one item's lookup: removes dialog 3, nulls infoTask and trackInfoItem, and fills the
 * fields. It then calls syncPlaybackState after the showing flag is set and before dialog 2 opens.
 */
package com.ixlevan.usaiowa;

final class Radio100563TrackInfoListener implements TrackInfoListener {
    final Radio100563 outer;
    final AudioItem item;

    Radio100563TrackInfoListener(Radio100563 outer1, AudioItem item1) {
        outer = outer1;
        item = item1;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        outer.removeDialog(3);
        outer.infoTask = null;
        outer.trackInfoItem = null;
        outer.trackInfoTitle = item.title;
        // A null result makes artist, album and year empty strings; title and description come
        // from the item on both branches.
        if (info != null) {
            outer.trackInfoArtist = info.artist;
            outer.trackInfoAlbum = info.album;
            outer.trackInfoYear = info.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.syncPlaybackState();
        outer.showDialog(2);
    }
}
