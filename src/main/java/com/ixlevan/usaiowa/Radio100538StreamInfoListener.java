/*
 * Relays one item's lookup outcome to the activity: results go to showTrackInfo, and only error
 * codes -3 and -1 store the returned text in lastBadHtml. Every other code is dropped.
 */
package com.ixlevan.usaiowa;

final class Radio100538StreamInfoListener implements StreamInfoTask.Listener
{
	final Radio100538 outer;
	final AudioItem item;

	Radio100538StreamInfoListener(Radio100538 activity, AudioItem item)
	{
		this.outer = activity;
		this.item = item;
	}

	@Override
    public final void onResult(TrackResult result)
	{
		outer.showTrackInfo(item, result);
	}

	@Override
    public final void onError(String badHtml, int errorCode)
	{
		if (errorCode == -3 || errorCode == -1) {
			outer.lastBadHtml = badHtml;
		}
	}
}
