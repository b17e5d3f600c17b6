/*
 * Replaces dialog 3 with dialog 2 for an item that has no looked-up details. Title and description
 * are set from the item, and the other text fields become empty strings.
 */
package com.ixlevan.usaiowa;

final class Radio100557ShowInfoRunnable implements Runnable {
	Radio100557ShowInfoRunnable(Radio100557 radio100557, AudioItem audioItem) {
		radio = radio100557;
		this.audioItem = audioItem;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.trackInfoTitle = audioItem.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = audioItem.description;
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}

	final Radio100557 radio;
	final AudioItem audioItem;

}
