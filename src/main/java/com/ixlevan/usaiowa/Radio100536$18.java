package com.ixlevan.usaiowa;

import android.widget.Toast;

/**
 * Replaces dialog 3 with a toast; duration 1 is Toast.LENGTH_LONG.
 */
final class Radio100536$18 implements Runnable {
    final Radio100536 this$0;

    Radio100536$18(Radio100536 activity) {
        this.this$0 = activity;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
