/*
 * Passes a stream info result with its captured item to owner.showTrackInfo. Error codes -3 or -1
 * store the string in lastBadHtml, and other codes are ignored.
 */
package com.ixlevan.usaiowa;

final class Radio100568StreamInfoListener
		implements StreamInfoTask.Listener
{

	@Override
	public final void onResult(TrackResult trackMetadata)
	{
		owner.showTrackInfo(item, trackMetadata);
	}

	@Override
	public final void onError(String s, int i)
	{
		if(i == -3 || i == -1)
			owner.lastBadHtml = s;
	}

	final Radio100568 owner;
	final AudioItem item;

	Radio100568StreamInfoListener(Radio100568 radio100568, AudioItem audioitem)
	{
		owner = radio100568;
		item = audioitem;
	}
}
