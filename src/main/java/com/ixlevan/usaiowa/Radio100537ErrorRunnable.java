/*
 * When run, removes dialog 3 from the held activity and shows a long track-info error toast,
 * leaving all activity fields unchanged.
 */
package com.ixlevan.usaiowa;

import android.widget.Toast;

final
class Radio100537ErrorRunnable implements Runnable {
    final Radio100537 activity;

    Radio100537ErrorRunnable(Radio100537 radio100537) {
        this.activity = radio100537;
    }
    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
