package com.ixlevan.usaiowa;

final class ResetTrackInfoRunnable implements Runnable
{
	ResetTrackInfoRunnable( Radio100567 r, AudioItem currentItem )
	{
		radio = r;
		item = currentItem;
	}

	@Override
	public final void run()
	{
		radio.removeDialog( 3 );
		// just show the normal track info dialog
		radio.trackInfoTask = null;
		// Unlike TrackInfoHandler, pendingTrackItem is cleared before the fields are set, and
		// everything but title and description is blanked.
		radio.pendingTrackItem = null;
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.showDialog( 2 );
	}

	final Radio100567 radio;

	final AudioItem item;
}
