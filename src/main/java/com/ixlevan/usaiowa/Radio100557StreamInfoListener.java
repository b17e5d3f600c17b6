/*
 * Sends a lookup result and its item to showTrackInfo.
 */
package com.ixlevan.usaiowa;

final class Radio100557StreamInfoListener implements StreamInfoTask.Listener {
	Radio100557StreamInfoListener(Radio100557 radio100557, AudioItem audioItem) {
		radio = radio100557;
		this.audioItem = audioItem;
	}

	@Override
	public final void onResult(TrackResult metadata) {
		radio.showTrackInfo(audioItem, metadata);
	}

	@Override
	public final void onError(String metadata, int logMultimediaAddition) {
		// Only codes -3 and -1 save the string into lastHtml; the default branch does nothing.
		switch (logMultimediaAddition) {
		default:
			break;

		case -3:
		case -1:
			radio.lastHtml = metadata;
			break;
		}
	}

	final Radio100557 radio;
	final AudioItem audioItem;

}
