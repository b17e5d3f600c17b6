/*
 * Shows dialog 2 for an item without lookup data. It removes dialog 3, nulls infoTask and
 * trackInfoItem, and calls syncPlaybackState. It then sets title and description from the item,
 * blanks the rest and resets scroll to 0.
 */
package com.ixlevan.usaiowa;

final class Radio100563ShowInfoRunnable implements Runnable {
    final Radio100563 outer;
    final AudioItem item;

    Radio100563ShowInfoRunnable(Radio100563 outer1, AudioItem item1) {
        outer = outer1;
        item = item1;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.infoTask = null;
        outer.trackInfoItem = null;
        outer.syncPlaybackState();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
