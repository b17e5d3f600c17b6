/*
 * Hands a stream status lookup for an AudioItem to Radio100577.showTrackInfo, and on failure keeps
 * the stream URL in lastBadHtml.
 */
package com.ixlevan.usaiowa;

final class Radio100577StreamInfoListener
	implements StreamInfoTask.Listener
{
	Radio100577StreamInfoListener(Radio100577 radio100577, AudioItem audio_item)
	{
		this.owner = radio100577;
		this.audio_item = audio_item;
	}

	@Override
	public final void onResult(final TrackResult track_result)
	{
		owner.showTrackInfo(audio_item, track_result);
	}

	/**
	 * track_title receives the stream URL that StreamInfoTask was executed with, and onResult
	 * follows with an empty result.
	 */
	@Override
	public final void onError(final String track_title, final int error_code)
	{
		if (error_code == -3 || error_code == -1)
		{
			owner.lastBadHtml = track_title;
		}
	}

	private final Radio100577 owner;
	private final AudioItem audio_item;
}
