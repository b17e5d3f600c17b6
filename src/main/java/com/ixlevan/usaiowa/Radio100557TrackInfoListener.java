/*
 * Writes one item's lookup result into the activity's track-info fields, then opens dialog 2 after
 * removing dialog 3.
 */
package com.ixlevan.usaiowa;

final class Radio100557TrackInfoListener implements TrackInfoListener {
	Radio100557TrackInfoListener(Radio100557 radio100557, AudioItem audioItem) {
		radio = radio100557;
		this.audioItem = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		radio.removeDialog(3);
		radio.trackInfoTitle = audioItem.title;

		// On a null result, artist, album and year become empty strings instead of keeping values
		// from a previous item.
		if (trackInfo != null) {
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}

		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = audioItem.description;
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}

	final Radio100557 radio;
	final AudioItem audioItem;

}
