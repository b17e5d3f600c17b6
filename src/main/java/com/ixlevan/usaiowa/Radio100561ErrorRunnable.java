/*
 * Runnable over a Radio100561 whose run() discards managed dialog 3 and toasts the
 * unable_to_get_track_info string.
 */
package com.ixlevan.usaiowa;

import android.widget.Toast;

/**
 * Removes dialog 3, then shows a long toast.
 */
final class Radio100561ErrorRunnable implements Runnable {
    final Radio100561 radio;

    Radio100561ErrorRunnable(Radio100561 radio) {
        super();
        this.radio = radio;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        // The activity itself is the Context the toast is created with.
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
