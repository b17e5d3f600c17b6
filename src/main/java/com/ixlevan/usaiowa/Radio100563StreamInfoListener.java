/*
 * Forwards a lookup result and its item to showTrackInfo, and shows a toast on every lookup error.
 */
package com.ixlevan.usaiowa;

import android.widget.Toast;

final class Radio100563StreamInfoListener implements StreamInfoTask.Listener {
    final Radio100563 outer;
    final AudioItem item;

    Radio100563StreamInfoListener(Radio100563 outer1, AudioItem item1) {
        outer = outer1;
        item = item1;
    }

    @Override
    public final void onResult(TrackResult result) {
        outer.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String badHtml, int error) {
        if (error == -3 || error == -1)
            outer.lastBadHtml = badHtml;
        // The toast appears for any error code, while lastBadHtml is set only for -3 and -1.
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
