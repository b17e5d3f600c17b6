package com.ixlevan.usaiowa;

final class Radio100569$16 implements TrackInfoListener {
    final Radio100569 outer;
    final AudioItem item;

    Radio100569$16(Radio100569 radio, AudioItem audioItem) {
        super();
        outer = radio;
        item = audioItem;
    }

    /**
     * With no track info, artist, album and year are cleared so values from an earlier track are
     * not shown.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        outer.removeDialog(3);
        Radio100569.restoreScrollPosition(outer);
        outer.trackInfoTitle = item.title;
        if (trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Radio100569.updateNowPlayingUi(outer);
        // Set before saveListState, so the saved state records that track info is showing.
        outer.showingTrackInfo = true;
        Radio100569.saveListState(outer);
        outer.showDialog(2);
    }
}
