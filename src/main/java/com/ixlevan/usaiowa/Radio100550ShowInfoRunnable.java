/*
 * Copies an AudioItem's title and description into the owner's track-info fields, blanks the rest,
 * sets the showing flag, then replaces dialog 3 with dialog 2.
 */
package com.ixlevan.usaiowa;

/**
 * A class for asynchronously displaying track information. 
 */
final class Radio100550ShowInfoRunnable implements Runnable {
	final Radio100550 owner;
	final AudioItem item;
	
	Radio100550ShowInfoRunnable(Radio100550 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void run() {
        owner.removeDialog(3);

		owner.trackInfoTitle = item.title;
		// This path has no artist, album, year or Shoutcast data, so blanks overwrite any earlier
		// values.
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
        
        owner.showingTrackInfo = true;

        // Show the dialog
        owner.showDialog(2);
	}
}
