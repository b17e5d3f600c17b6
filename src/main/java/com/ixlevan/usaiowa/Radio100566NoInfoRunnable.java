/*
 * Shows the track info dialog for an AudioItem when no track details were found: closes dialog 3,
 * clears the pending lookup and keeps only the item's title and description.
 */
package com.ixlevan.usaiowa;

final class Radio100566NoInfoRunnable implements Runnable {
	final Radio100566 radio;
	final AudioItem item;

	Radio100566NoInfoRunnable( final Radio100566 caller, final AudioItem audioItem ) {
		radio = caller;
		item = audioItem;
	} //= Radio100566NoInfoRunnable

	@SuppressWarnings( "deprecation" )
	@Override
	public final void run() {
		radio.removeDialog( 3 );
		radio.pendingTrackTask = null;
		radio.pendingTrackItem = null;

		// Indicate that information could not be found
		radio.trackInfoTitle = item.title;
		// Empty strings, not null, mark the details that were not found.
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.showDialog( 2 );
	} //= run
} //= Radio100566NoInfoRunnable
