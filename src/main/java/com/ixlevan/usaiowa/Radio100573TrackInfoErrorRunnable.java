package com.ixlevan.usaiowa;

import android.widget.Toast;

/**
 * Closes dialog 3 on the radio activity and shows a long toast saying the track info could not be
 * retrieved.
 */
final class Radio100573TrackInfoErrorRunnable implements Runnable {
    final Radio100573 radio;
    Radio100573TrackInfoErrorRunnable(Radio100573 act) {
        this.radio = act;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
