/*
 * Forwards a stream-info result for one queue item to the radio screen for display; for error
 * codes -3 or -1 it keeps the returned HTML in lastBadHtml and drops other errors.
 */
package com.ixlevan.usaiowa;

final class Radio100556MetadataListener implements StreamInfoTask.Listener {
	private final Radio100556 radio;
	private final AudioItem mediaQItem;
	Radio100556MetadataListener(Radio100556 radio, AudioItem mediaQItem) {
		this.radio = radio; this.mediaQItem = mediaQItem;
	}
	@Override
	public final void onResult(TrackResult trackResult) {
		radio.showTrackInfo(mediaQItem, trackResult);
	}
	@Override
	public final void onError(String html, int errorCode) {
		if (errorCode == -3 || errorCode == -1) {
			radio.lastBadHtml = html;
		}
	}
}
