/*
 * Shows the queue item's own title and description in the track-info dialog in place of the
 * progress dialog, with the artist, album, year and shoutcast fields blanked.
 */
package com.ixlevan.usaiowa;

final class Radio100556ShowInfoRunnable implements Runnable {
	private final Radio100556 radio;
	private final AudioItem mediaQItem;
	Radio100556ShowInfoRunnable(Radio100556 radio, AudioItem mediaQItem) {
		this.radio = radio; this.mediaQItem = mediaQItem;
	}
	@Override
	public final void run() {
		// Dialog 3 shows the retrieval progress, dialog 2 the track information.
		radio.removeDialog(3);
		radio.trackInfoTitle = mediaQItem.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = mediaQItem.description;
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
