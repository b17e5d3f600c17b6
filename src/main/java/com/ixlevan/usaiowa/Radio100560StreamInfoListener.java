/*
 * Hands a lookup result for its item to showTrackInfo. Errors keep their string in lastBadUrl only
 * for codes -3 and -1; other codes leave it unchanged.
 */
package com.ixlevan.usaiowa;

final class Radio100560StreamInfoListener implements StreamInfoTask.Listener
{
    final Radio100560 owner;
    final AudioItem item;

    Radio100560StreamInfoListener(Radio100560 radio100560, AudioItem audioitem)
    {
        owner = radio100560;
        item = audioitem;
    }

    @Override
    public final void onResult(TrackResult trackmetadata)
    {
        owner.showTrackInfo(item, trackmetadata);
    }

    @Override
    public final void onError(String s, int i)
    {
        if (i == -3 || i == -1)
        {
            owner.lastBadUrl = s;
        }
    }
}
