/*
 * Passes a finished stream lookup for one item to the radio activity to display; on error it only
 * keeps the returned HTML on the activity, and only for response codes -3 and -1.
 */
package com.ixlevan.usaiowa;

/**
 * Listener for the stream info lookup of a single item.
 */
final class ItemLoadListener implements StreamInfoTask.Listener {
    final Radio100573 radio;
    final AudioItem item;
    ItemLoadListener(Radio100573 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onResult(TrackResult result) {
        radio.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String html, int responseCode) {
        if (responseCode == -3 || responseCode == -1) {
            radio.lastBad7Html = html;
        }
    }
}
