/*
 * Receives a TrackInfo result and fills the owner's track-info fields, taking artist, album and
 * year from it when present, then replaces dialog 3 with dialog 2.
 */
package com.ixlevan.usaiowa;

/**
 * A class for displaying track information when it is returned. 
 */
final class Radio100550TrackInfoCallback implements TrackInfoListener {
	final Radio100550 owner;
	final AudioItem item;
	
	Radio100550TrackInfoCallback(Radio100550 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);

		owner.trackInfoTitle = item.title;
		// A null trackInfo still shows the dialog, with those three fields set to empty strings so
		// earlier values are not kept.
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
        
        owner.showingTrackInfo = true;

        // Show the dialog
        owner.showDialog(2);
	}
}
