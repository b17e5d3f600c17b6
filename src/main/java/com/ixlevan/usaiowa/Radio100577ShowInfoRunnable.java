package com.ixlevan.usaiowa;

/**
 * Shows the same dialog as Radio100577TrackInfoListener without lookup data. Only the title and description are
 * filled, and the rest are empty.
 */
final class Radio100577ShowInfoRunnable
	implements Runnable
{
	Radio100577ShowInfoRunnable(Radio100577 radio100577, AudioItem audio_item)
	{
		this.owner = radio100577;
		this.audio_item = audio_item;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		owner.trackTitle = audio_item.title;
		owner.trackArtist = "";
		owner.trackAlbum = "";
		owner.trackYear = "";
		owner.trackShoutcast = "";
		owner.trackDescription = audio_item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}

	private final Radio100577 owner;
	private final AudioItem audio_item;
}
