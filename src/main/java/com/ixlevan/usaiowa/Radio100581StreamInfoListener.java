/*
 * Routes one stream-info request back to the activity, pairing a result with the AudioItem
 * captured at construction.
 */
package com.ixlevan.usaiowa;

final class Radio100581StreamInfoListener implements StreamInfoTask.Listener {
    final Radio100581 activity;
    final AudioItem item;
    
    Radio100581StreamInfoListener(final Radio100581 radio, final AudioItem item) {
        this.activity = radio;
        this.item = item;
    }
    
    @Override
	public final void onResult(final TrackResult result) {
        this.activity.showTrackInfo(this.item, result);
    }
    
    @Override
	public final void onError(final String lastBadHtml, final int errorCode) {
        // Only error codes -3 and -1 keep the returned HTML. Other codes are ignored.
        if (errorCode == -3 || errorCode == -1) {
            // The field written is lastBad7Html, and a later -3 or -1 error overwrites any text
            // stored earlier.
            this.activity.lastBad7Html = lastBadHtml;
        }
    }
}
