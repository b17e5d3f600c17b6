/*
 * Copies a lookup result into the activity's track-info fields and opens dialog 2. fetchTask is
 * nulled right after dialog 3 is removed, before any field is written.
 */
package com.ixlevan.usaiowa;

final class Radio100538TrackInfoListener implements TrackInfoListener
{
	final Radio100538 outer;
	final AudioItem item;

	Radio100538TrackInfoListener(Radio100538 activity, AudioItem item)
	{
		this.outer = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		outer.removeDialog(3); // track info loading dialog
		outer.fetchTask = null;

		outer.trackInfoTitle = item.title;
		// With a null result, artist, album and year fall back to empty strings, while title and
		// description still come from the item.
		if (trackInfo != null) {
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		}
		else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;

		outer.trackInfoScrollY = 0;

		outer.showingTrackInfo = true;

		outer.pendingTrackItem = null;
		outer.showDialog(2); // track info dialog
	}
}
