/*
 * Tied to the AudioItem given at construction: a loaded TrackResult goes with that item to
 * radio.showTrackInfo, while an error at most records its text in radio.lastBadHtml.
 */
package com.ixlevan.usaiowa;

final class Radio100574StreamInfoListener implements StreamInfoTask.Listener {
    final Radio100574 radio;
    final AudioItem item;

    Radio100574StreamInfoListener(Radio100574 targetClass, AudioItem audioItem)
    {
        radio = targetClass;
        item = audioItem;
    }

    @Override
    public final void onResult(TrackResult result)
    {
        radio.showTrackInfo(item, result);
    }

    /**
     * Only codes -3 and -1 keep the failure text; other codes are ignored.
     */
    @Override
    public final void onError(String s, int i)
    {
        if (i == -3 || i == -1)
            radio.lastBadHtml = s;
    }
}
