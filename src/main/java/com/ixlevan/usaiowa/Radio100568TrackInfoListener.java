/*
 * Copies a lookup result for the captured item into owner's track fields, blanking artist, album
 * and year when the TrackInfo is null. Shoutcast is always blank. It removes dialog 3, clears
 * trackInfoTask and pendingTrackItem, resets the scroll and then shows dialog 2.
 */
package com.ixlevan.usaiowa;

final class Radio100568TrackInfoListener
		implements TrackInfoListener
{

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		owner.removeDialog(3);
		owner.trackInfoTask = null;
		owner.trackTitle = item.title;
		if(trackinfo != null)
		{
			owner.trackArtist = trackinfo.artist;
			owner.trackAlbum = trackinfo.album;
			owner.trackYear = trackinfo.year;
		} else
		{
			owner.trackArtist = "";
			owner.trackAlbum = "";
			owner.trackYear = "";
		}
		owner.trackShoutcast = "";
		owner.trackDescription = item.description;
		owner.trackInfoScrollY = 0;
		// Set before showDialog(2) so it sees the new state.
		owner.showingTrackInfo = true;
		owner.pendingTrackItem = null;
		owner.showDialog(2);
	}

	final Radio100568 owner;
	final AudioItem item;

	Radio100568TrackInfoListener(Radio100568 radio100568, AudioItem audioitem)
	{
		owner = radio100568;
		item = audioitem;
	}
}
