/*
 * Fills the activity's track info fields from a TrackInfo callback, taking title and description
 * from the audio item, then shows dialog 2.
 */
package com.ixlevan.usaiowa;

final class TrackInfoLoadedListener implements TrackInfoListener
{
	final Radio100558 this_;
	final AudioItem audioItem_;

	TrackInfoLoadedListener(final Radio100558 this_,
							final AudioItem audioItem)
	{
		this.this_ = this_;
		this.audioItem_ = audioItem;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo)
	{
		// Removes dialog 3 before the fields are filled and dialog 2 is shown.
		this_.removeDialog(3);
		this_.mTrackInfoTitle = audioItem_.title;
		// With a null TrackInfo the dialog is still shown, and a chained assignment sets artist,
		// album and year to empty strings.
		if (null != trackInfo) {
			this_.mTrackInfoArtist = trackInfo.artist;
			this_.mTrackInfoAlbum = trackInfo.album;
			this_.mTrackInfoYear = trackInfo.year;
		} else {
			this_.mTrackInfoArtist =
			this_.mTrackInfoAlbum =
			this_.mTrackInfoYear = "";
		}
		// Shoutcast is always blanked here, since TrackInfo supplies no value for it.
		this_.mTrackInfoShoutcast = "";
		this_.mTrackInfoDescription = audioItem_.description;
		this_.mShowingTrackInfo = true;
		this_.showDialog(2);
	}
}
