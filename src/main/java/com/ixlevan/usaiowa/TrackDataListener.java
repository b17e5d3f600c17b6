/*
 * Hands a StreamInfoTask result for one item to radio.showTrackInfo; for error types -3 and -1 it
 * stores the HTML in lastBadHtml and ignores other errors.
 */
package com.ixlevan.usaiowa;

final class TrackDataListener implements StreamInfoTask.Listener {

	final Radio100580 radio;
	final AudioItem item;
	
	TrackDataListener(Radio100580 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onResult(TrackResult result) {
		radio.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String html, int errorType) {
		if (errorType == -3 ||
				errorType == -1) {
			radio.lastBadHtml = html;
		}
	}
}
