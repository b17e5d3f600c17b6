/*
 * Removes dialog 3, clears the outer object's metadata task, and copies the audio item's title and
 * description into its track-info fields, blanking the rest, before showing dialog 2.
 */
package com.ixlevan.usaiowa;

final class Radio100569ShowInfoRunnable implements Runnable {
    final Radio100569 outer;
    final AudioItem item;

    Radio100569ShowInfoRunnable(Radio100569 radio, AudioItem audioItem) {
        super();
        outer = radio;
        item = audioItem;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.metadataTask = null;
        // The finished lookup leaves no pending item to save.
        outer.pendingItem = null;
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        // The scroll position is reset so each new track view starts at the top.
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
