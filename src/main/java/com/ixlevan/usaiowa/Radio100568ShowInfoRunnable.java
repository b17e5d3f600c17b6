package com.ixlevan.usaiowa;

/**
 * Same display as the track info listener, but with no lookup: artist, album and year are always
 * blank. pendingTrackItem is cleared before the fields are filled.
 */
final class Radio100568ShowInfoRunnable
		implements Runnable
{

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		owner.trackInfoTask = null;
		owner.pendingTrackItem = null;
		owner.trackTitle = item.title;
		owner.trackArtist = "";
		owner.trackAlbum = "";
		owner.trackYear = "";
		owner.trackShoutcast = "";
		owner.trackDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}

	final Radio100568 owner;
	final AudioItem item;

	Radio100568ShowInfoRunnable(Radio100568 radio100568, AudioItem audioitem)
	{
		owner = radio100568;
		item = audioitem;
	}
}
