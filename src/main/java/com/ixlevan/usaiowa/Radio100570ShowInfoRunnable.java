/*
 * Shows one AudioItem in Radio100570's dialog 2 without looked-up details. After removing dialog 3
 * and clearing the task and pending item, it keeps only the item's title and description and
 * blanks artist, album, year and stream fields.
 */
package com.ixlevan.usaiowa;

final class Radio100570ShowInfoRunnable implements Runnable {

	Radio100570ShowInfoRunnable( final Radio100570 radio_, final AudioItem item_ ) {
		radio = radio_;
		item = item_;
	}

	@Override
	public final void run() {
		radio.removeDialog( 3 );

		radio.trackInfoTask = null; radio.pendingInfoItem = null;
		radio.trackInfoScrollY = 0;
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;

		radio.showingTrackInfo = true;
		radio.showDialog( 2 );
	}

	private final Radio100570 radio;
	private final AudioItem item;
}
