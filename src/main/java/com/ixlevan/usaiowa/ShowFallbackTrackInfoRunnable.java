package com.ixlevan.usaiowa;

/**
 * Shows track info taken from the audio item alone.
 */
final class ShowFallbackTrackInfoRunnable implements Runnable
{
	/**
	 * Used when no track info is available. The title and description come from the item, and the
	 * other fields are left blank.
	 */
	final Radio100578 radio;
	final AudioItem item;
	
	ShowFallbackTrackInfoRunnable(
			final Radio100578 radio,
			final AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}
	@Override
	public final void run()
	{
		// 3 is the loading dialog, 2 the track info dialog
		radio.removeDialog(3);
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}

}
