/*
 * Forwards stream info results for one audio item to a Radio100558 instance, and keeps the error
 * HTML for some failure codes.
 */
package com.ixlevan.usaiowa;

final class MetadataListener implements StreamInfoTask.Listener
{
	final AudioItem audioItem_;
	final Radio100558 this_;

	MetadataListener(final Radio100558 this_,
					 final AudioItem audioItem)
	{
		this.this_ = this_;
		this.audioItem_ = audioItem;
	}

	@Override
	public final void onResult(final TrackResult trackResult)
	{
		this_.showTrackInfo(audioItem_, trackResult);
	}

	@Override
	public final void onError(final String html, final int resultCode)
	{
		// Any other error code is ignored and leaves mLastBadHtml unchanged.
		if (resultCode == -3 ||
			resultCode == -1) {
			this_.mLastBadHtml = html;
		}
	}
}
