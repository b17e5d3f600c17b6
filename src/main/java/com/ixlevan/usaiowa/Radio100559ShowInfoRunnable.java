/*
 * Shows track info built only from an audio item's own title and description, clearing the pending
 * task and item, then opens the track info dialog.
 */
package com.ixlevan.usaiowa;

final class Radio100559ShowInfoRunnable implements Runnable {
	Radio100559ShowInfoRunnable(Radio100559 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	final Radio100559 radio;
	final AudioItem item;
	
	@Override
	public final void run() {
		// Hide the progress dialog box
		radio.removeDialog(3);

		// Clear old info
		radio.pendingTask = null;
		radio.pendingItem2 = null;

		radio.trackInfoTitle = item.title;
		// Blanked so that values from a previously shown track don't appear in the dialog.
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		
		radio.isNewHtml(item.uri);
		
		// Show the track info dialog
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
