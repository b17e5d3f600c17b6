package com.ixlevan.usaiowa;

final class Radio100569$17 implements Runnable {
    final Radio100569 outer;
    final AudioItem item;

    Radio100569$17(Radio100569 radio, AudioItem audioItem) {
        super();
        outer = radio;
        item = audioItem;
    }

    /**
     * Fallback display using only the item's own title and description. The fetched fields are
     * cleared.
     */
    @Override
    public final void run() {
        outer.removeDialog(3);
        Radio100569.restoreScrollPosition(outer);
        // Saved before showingTrackInfo is set, so the saved state holds the earlier value of that
        // flag.
        Radio100569.saveListState(outer);
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Radio100569.updateNowPlayingUi(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
