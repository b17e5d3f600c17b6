/*
 * Replaces dialog 3 with dialog 2 on the radio after filling its track info fields from the item
 * and lookup result; a null result leaves artist, album and year empty.
 */
package com.ixlevan.usaiowa;

final class Radio100580TrackInfoCallback implements TrackInfoListener {

	final Radio100580 radio;
	final AudioItem item;
	
	Radio100580TrackInfoCallback(Radio100580 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(final TrackInfo ti) {
		radio.removeDialog(3);

		radio.trackInfoTitle = item.title;
		if (ti != null) {
			radio.trackInfoArtist = ti.artist;
			radio.trackInfoAlbum = ti.album;
			radio.trackInfoYear = ti.year;
		}
		else {
			// no info available
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;

		radio.trackInfoScrollY = 0;

		radio.showingTrackInfo = true;
		
		radio.showDialog(2);
	}
}
