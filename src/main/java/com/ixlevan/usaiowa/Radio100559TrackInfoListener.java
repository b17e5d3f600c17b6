package com.ixlevan.usaiowa;

final class Radio100559TrackInfoListener implements TrackInfoListener {
	Radio100559TrackInfoListener(Radio100559 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	final Radio100559 radio;
	final AudioItem item;
	
	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		// Hide the progress dialog box
		radio.removeDialog(3);

		// Clear old info
		radio.pendingTask = null;

		radio.trackInfoTitle = item.title;
		// A null result still shows the dialog, with only the title and description filled in.
		if (trackInfo != null) {
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
			// Clear out shoutcast name for new track
			radio.trackInfoShoutcast = "";
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
			radio.trackInfoShoutcast = "";
		}
		radio.trackInfoDescription = item.description;
		
		radio.isNewHtml(item.uri);
		
		radio.showingTrackInfo = true;
		// Here clearTrackInfo() runs after the fields are set and the search is started;
		// Radio100559ShowInfoRunnable calls it before both.
		radio.pendingItem2 = null;
		
		// Show the track info dialog
		radio.showDialog(2);
	}
}
