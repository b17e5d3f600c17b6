/*
 * Passes stream info results for one audio item on to the radio screen; an error changes nothing
 * but the remembered response text, and only for two result codes.
 */
package com.ixlevan.usaiowa;

final class Radio100559MetadataListener implements StreamInfoTask.Listener {
	Radio100559MetadataListener(Radio100559 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	final Radio100559 radio;
	final AudioItem item;
	
	@Override
	public final void onResult(final TrackResult result) {
		radio.showTrackInfo(item, result);
	}
	
	@Override
	public final void onError(final String resultString, final int resultValue) {
		// Remember the last bad response for these result codes
		if (resultValue == -3
			|| resultValue == -1)
			radio.lastBadHtml = resultString;
	}
}
