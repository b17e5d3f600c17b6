package com.ixlevan.usaiowa;

/**
 * Shows the track info dialog for an AudioItem without any loaded track details.
 */
final class Radio100582ShowInfoRunnable implements Runnable {

	final Radio100582 radio;
	final AudioItem item;

	/**
	 * Creates a new runnable for the specified audioItem.
	 *
	 * @param radio the activity showing the track info
	 * @param item  the selected AudioItem
	 */
	Radio100582ShowInfoRunnable(Radio100582 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		// Same sequence as the TrackInfoListener in Radio100582TrackInfoListener, but every detail field is left
		// empty.
		radio.removeDialog(3);
		radio.trackInfoTask = null;
		// Unlike Radio100582TrackInfoListener, playback is updated here before the fields are set and before
		// showingTrackInfo becomes true.
		radio.pendingTrackItem = null;
		this.radio.trackInfoTitle = this.item.title;
		this.radio.trackInfoArtist = "";
		this.radio.trackInfoAlbum = "";
		this.radio.trackInfoYear = "";
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.item.description;
		radio.trackInfoScrollY = 0;
		this.radio.showingTrackInfo = true;
		this.radio.showDialog(2);
	}
}
