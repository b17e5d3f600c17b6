/*
 * Opens dialog 2 for an item without lookup data. Dialog 3 is removed, trackInfoTask and
 * pendingItem are nulled, and title and description come from the item. The remaining fields are
 * blank and scroll restarts at 0.
 */
package com.ixlevan.usaiowa;

final class Radio100547ShowInfoRunnable implements Runnable {
	final Radio100547 radio;
	final AudioItem item;
	
	Radio100547ShowInfoRunnable(Radio100547 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.trackInfoTask = null;
		radio.pendingItem = null;
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
