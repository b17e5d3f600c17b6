/*
 * Holds one activity and, when run, changes none of its fields; it only removes that activity's
 * dialog 3, then shows the track-info error toast.
 */
package com.ixlevan.usaiowa;

import android.widget.Toast;

/**
 * Replaces dialog 3 with a long toast.
 */
final class Radio100536ErrorRunnable implements Runnable {
    final Radio100536 activity;

    Radio100536ErrorRunnable(Radio100536 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
