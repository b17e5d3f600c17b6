/*
 * Turns a lookup result into the activity's track-info fields, using empty artist, album and year
 * when the result is null, then replaces dialog 3 with dialog 2.
 */
package com.ixlevan.usaiowa;

final class Radio100547TrackInfoListener implements TrackInfoListener {
	final Radio100547 radio;
	final AudioItem item;
	
	Radio100547TrackInfoListener(Radio100547 radio, AudioItem audioItem) {
		this.radio = radio;
		this.item = audioItem;
	}
	
    @Override
    public final void onTrackInfo(TrackInfo info) {
		radio.removeDialog(3);
		radio.trackInfoTask = null;
		radio.trackInfoTitle = item.title;		
		if (null != info) {
			radio.trackInfoArtist = info.artist;
			radio.trackInfoAlbum = info.album;
			radio.trackInfoYear = info.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
    	// pendingItem is nulled only after all fields are written, just before showDialog(2).
    	radio.pendingItem = null;
		radio.showDialog(2);
    }
}
