package com.ixlevan.usaiowa;

/**
 * Fills in the track info fields of {@link Radio100566} once track info has been looked up and shows the track info dialog.
 */
final class Radio100566TrackInfoCallback implements TrackInfoListener {
	final Radio100566 radio;
	final AudioItem item;

	Radio100566TrackInfoCallback( final Radio100566 caller, final AudioItem audioItem ) {
		radio = caller;
		item = audioItem;
	} //= Radio100566TrackInfoCallback

	/**
	 * Shows the track info; the passed track info may be null, in which case artist, album and year are left empty.
	 */
	@SuppressWarnings( "deprecation" )
	@Override
	public final void onTrackInfo( final TrackInfo track ) {
		// The fields below are all set before dialog 2 is shown, and trackInfoScrollY is reset before
		// showDialog.
		radio.removeDialog( 3 );
		radio.pendingTrackTask = null;
		radio.trackInfoTitle = item.title;

		// Track may be null, in which case there is no artist, album or year to display
		if ( track == null ) {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		} // No data for the currently playing track
		else {
			radio.trackInfoArtist = track.artist;
			radio.trackInfoAlbum = track.album;
			radio.trackInfoYear = track.year;
		} // Track info is available for the currently playing track
		// Always cleared here, even when track info was found.
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.pendingTrackItem = null;
		radio.showDialog( 2 );
	} //= onTrackInfo
} //= Radio100566TrackInfoCallback
