/*
 * Fills Radio100570's track-info fields from one AudioItem and its lookup result, then replaces
 * dialog 3 with dialog 2 scrolled to the top; title and description always come from the item.
 */
package com.ixlevan.usaiowa;

final class Radio100570TrackInfoListener implements TrackInfoListener {

	Radio100570TrackInfoListener( final Radio100570 radio_, final AudioItem item_ ) {
		radio = radio_;
		item = item_;
	}

	@Override
	public final void onTrackInfo( final TrackInfo info ) {
		radio.removeDialog( 3 );
		radio.trackInfoTask = null; radio.pendingInfoItem = null;

		radio.trackInfoTitle = item.title;
		if ( info != null ) {
			radio.trackInfoArtist = info.artist;
			radio.trackInfoAlbum = info.album;
			radio.trackInfoYear = info.year;
		}
		else {
			// A null info blanks artist, album and year but still shows the dialog.
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;

		radio.showingTrackInfo = true;
		radio.trackInfoScrollY = 0;
		radio.showDialog( 2 );
	}

	private final Radio100570 radio;
	private final AudioItem item;
}
