package com.ixlevan.usaiowa;

/**
 * Passes the track result for an audio item back to the activity.
 */
final class TrackResultListener implements StreamInfoTask.Listener
{
	final Radio100578 radio;
	final AudioItem item;
	
	TrackResultListener(
			final Radio100578 radio,
			final AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onResult(final TrackResult result)
	{
		// The item is passed along so the handler knows which audio item the result belongs to.
		radio.showTrackInfo(item, result);
	}

	@Override
	public final void onError(final String errorMessage, final int errorCode)
	{
		// keep the message for these error codes
		switch (errorCode)
		{
		case -3:
		case -1:
			// Any other error code is dropped without being stored or shown.
			radio.lastBadHtml = errorMessage;
		}
	}
	
}
