package com.ixlevan.usaiowa;

import android.widget.Toast;

/**
 * Replaces dialog 3 with a toast; duration 1 is Toast.LENGTH_LONG.
 */
final class Radio100536ErrorRunnable implements Runnable {
    final Radio100536 activity;

    Radio100536ErrorRunnable(Radio100536 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
    }
}
