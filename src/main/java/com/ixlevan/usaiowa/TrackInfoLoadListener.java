/*
 * Fills the activity's track info fields from a fetched TrackInfo, then swaps the loading dialog
 * for the track info dialog.
 */
package com.ixlevan.usaiowa;

final class TrackInfoLoadListener implements TrackInfoListener
{
	final Radio100578 radio;
	final AudioItem item;
	
	TrackInfoLoadListener(
			final Radio100578 radio,
			final AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}
	@Override
	public final void onTrackInfo(final TrackInfo trackInfo)
	{
		// 3 is the loading dialog, 2 the track info dialog
		radio.removeDialog(3);
		radio.trackInfoTitle = item.title;
		// A null result still opens the dialog, with empty artist, album and year beside the
		// item's own title and description.
		if (trackInfo != null)
		{
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		}
		else
		{
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}

}
