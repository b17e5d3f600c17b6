package com.ixlevan.usaiowa;

final class ShowTrackInfoTask implements Runnable {

	final Radio100580 radio;
	final AudioItem item;
	
	ShowTrackInfoTask(Radio100580 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		// This is like Radio100580TrackInfoCallback without a lookup result: artist, album and year are
		// always blank.
		radio.removeDialog(3);

		radio.trackInfoTitle = item.title;

		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";

		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;

		radio.trackInfoScrollY = 0;

		radio.showingTrackInfo = true;
		
		radio.showDialog(2);
	}
}
