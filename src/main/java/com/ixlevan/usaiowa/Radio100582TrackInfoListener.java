package com.ixlevan.usaiowa;

/**
 * Shows the track info dialog once the track info for an AudioItem is loaded.
 */
final class Radio100582TrackInfoListener implements TrackInfoListener {

	final Radio100582 radio;
	final AudioItem item;

	/**
	 * Creates a new listener for the specified audioItem.
	 *
	 * @param radio the activity showing the track info
	 * @param item  the selected AudioItem
	 */
	Radio100582TrackInfoListener(Radio100582 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		// Dialog 3 is removed before the fields are filled and dialog 2 is shown.
		radio.removeDialog(3);
		radio.trackInfoTask = null;
		this.radio.trackInfoTitle = this.item.title;
		// A null trackInfo clears artist, album and year, so values from a previously shown item
		// do not remain.
		if (trackInfo != null) {
			this.radio.trackInfoArtist = trackInfo.artist;
			this.radio.trackInfoAlbum = trackInfo.album;
			this.radio.trackInfoYear = trackInfo.year;
		} else {
			this.radio.trackInfoArtist = "";
			this.radio.trackInfoAlbum = "";
			this.radio.trackInfoYear = "";
		}
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.item.description;
		radio.trackInfoScrollY = 0;
		// showingTrackInfo is set before updateTrackInfoPlayback and showDialog(2), which run
		// after it.
		this.radio.showingTrackInfo = true;
		radio.pendingTrackItem = null;
		this.radio.showDialog(2);
	}
}
