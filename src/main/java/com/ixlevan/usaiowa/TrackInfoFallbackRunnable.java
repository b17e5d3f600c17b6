/*
 * Shows dialog 2 with only the audio item's title and description, after removing dialog 3.
 */
package com.ixlevan.usaiowa;

final class TrackInfoFallbackRunnable implements Runnable
{
	final Radio100558 this_;
	final AudioItem audioItem_;

	TrackInfoFallbackRunnable(final Radio100558 this_,
							  final AudioItem audioItem)
	{
		this.this_ = this_;
		this.audioItem_ = audioItem;
	}

	@Override
	public final void run()
	{
		this_.removeDialog(3);
		this_.mTrackInfoTitle = audioItem_.title;
		// Artist, album, year and shoutcast are blanked so values from an earlier track do not
		// show.
		this_.mTrackInfoArtist = "";
		this_.mTrackInfoAlbum = "";
		this_.mTrackInfoYear = "";
		this_.mTrackInfoShoutcast = "";
		this_.mTrackInfoDescription = audioItem_.description;
		this_.mShowingTrackInfo = true;
		this_.showDialog(2);
	}
}
