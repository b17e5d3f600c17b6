/*
 * Copies a tag lookup's result for an AudioItem into Radio100577's track fields and replaces
 * dialog 3 with dialog 2.
 */
package com.ixlevan.usaiowa;

final class Radio100577TrackInfoListener
	implements TrackInfoListener
{
	Radio100577TrackInfoListener(Radio100577 radio100577, AudioItem audio_item)
	{
		this.owner = radio100577;
		this.audio_item = audio_item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo track_info)
	{
		owner.removeDialog(3);
		owner.trackTitle = audio_item.title;
		// A null result, which RemoteInfoTask gives for an unreadable file, empties artist, album
		// and year instead of keeping the last track's values.
		if (track_info != null)
		{
			owner.trackArtist = track_info.artist;
			owner.trackAlbum = track_info.album;
			owner.trackYear = track_info.year;
		}
		else
		{
			owner.trackArtist = "";
			owner.trackAlbum = "";
			owner.trackYear = "";
		}
		owner.trackShoutcast = "";
		owner.trackDescription = audio_item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}

	private final Radio100577 owner;
	private final AudioItem audio_item;
}
