package com.ixlevan.usaiowa;

/**
 * Listener for the track info requested for an AudioItem.
 */
final class Radio100582StreamInfoListener implements StreamInfoTask.Listener {

	final Radio100582 radio;
	final AudioItem item;

	/**
	 * Creates a new listener for the specified audioItem.
	 *
	 * @param radio the activity showing the track info
	 * @param item  the selected AudioItem
	 */
	Radio100582StreamInfoListener(Radio100582 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onResult(final TrackResult result) {
		// Hands the result to the activity together with the item that requested it.
		radio.showTrackInfo(this.item, result);
	}

	@Override
	public final void onError(final String errorMessage, final int responseCode) {
		// Only response codes -3 and -1 record the message in lastBad7Html. Any other error code
		// is ignored.
		if (responseCode == -3
				|| responseCode == -1) {
			radio.lastBad7Html = errorMessage;
		}
	}
}
