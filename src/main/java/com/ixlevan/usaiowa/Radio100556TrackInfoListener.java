/*
 * Fills the track-info dialog from a lookup result, replacing the progress dialog. The title and
 * description always come from the queue item, while artist, album and year come from the lookup
 * or are blank when it returned null.
 */
package com.ixlevan.usaiowa;

final class Radio100556TrackInfoListener implements TrackInfoListener {
	private final Radio100556 radio;
	private final AudioItem mediaQItem;
	Radio100556TrackInfoListener(Radio100556 radio, AudioItem mediaQItem) {
		this.radio = radio; this.mediaQItem = mediaQItem;
	}
	@Override
	public final void onTrackInfo(TrackInfo item) {
		// Dialog 3 shows the retrieval progress, dialog 2 the track information.
		radio.removeDialog(3);
		radio.trackInfoTitle = mediaQItem.title;
		if (item != null)
		{
			radio.trackInfoArtist = item.artist;
			radio.trackInfoAlbum = item.album;
			radio.trackInfoYear = item.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = mediaQItem.description;
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
