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
	public final void onTrackInfoLoaded(final TrackInfo trackInfo)
	{
		// Removes dialog 3 and cancels the timeout before the fields are filled and dialog 2 is
		// shown.
		this_.removeDialog(3);
		this_.cancelTrackInfoLoadingTimeout();
		this_.trackInfoTitle = audioItem_.title;
		if (null != trackInfo) {
			this_.trackInfoArtist = trackInfo.artist;
			this_.trackInfoAlbum = trackInfo.album;
			this_.trackInfoYear = trackInfo.year;
		} else {
			// A null trackInfo clears artist, album and year, so values from an earlier track are
			// not shown.
			this_.trackInfoArtist =
			this_.trackInfoAlbum =
			this_.trackInfoYear = "";
		}
		this_.trackInfoShoutcast = "";
		this_.trackInfoDescription = audioItem_.description;
		this_.setTrackInfo();
		this_.showingTrackInfo = true;
		this_.updatePlayButton();
		this_.showDialog(2);
	}
}
