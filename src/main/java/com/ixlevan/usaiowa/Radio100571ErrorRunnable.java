package com.ixlevan.usaiowa;

import android.widget.Toast;

final class Radio100571ErrorRunnable implements Runnable {

    final Radio100571 radio;

    Radio100571ErrorRunnable(Radio100571 radio) {
        super();
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
    }
}
