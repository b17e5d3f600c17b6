/*
 * Passes a finished lookup for its item to showTrackInfo. Errors store their text in lastBadHtml
 * only for codes -3 and -1; other codes are ignored.
 */
package com.ixlevan.usaiowa;

final class Radio100547StreamInfoListener implements StreamInfoTask.Listener {
	final Radio100547 radio;
	final AudioItem item;
	
	Radio100547StreamInfoListener(Radio100547 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
    @Override
    public final void onResult(TrackResult metadata) {
	    radio.showTrackInfo(item, metadata);
    }
    
    @Override
    public final void onError(String errorText, int errorCode) {
		if (errorCode == -3 || errorCode == -1) {
			radio.lastBadHtml = errorText;
		}
    }
}
