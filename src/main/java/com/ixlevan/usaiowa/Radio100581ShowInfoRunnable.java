/*
 * Fills the activity's track-info fields from the captured AudioItem with every looked-up field
 * blank, then opens dialog 2.
 */
package com.ixlevan.usaiowa;

final class Radio100581ShowInfoRunnable implements Runnable {
    final Radio100581 activity;
    final AudioItem item;
    
    Radio100581ShowInfoRunnable(final Radio100581 radio, final AudioItem item) {
        this.activity = radio;
        this.item = item;
    }
    
    @Override
	public final void run() {
        this.activity.removeDialog(3);
        // Both request references are cleared before the fields are written, so the activity no
        // longer holds this finished request or its item.
        this.activity.trackInfoTask = null;
        this.activity.pendingTrackItem = null;
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
