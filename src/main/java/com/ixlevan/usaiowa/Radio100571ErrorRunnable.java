/*
 * Radio100571StreamInfoListener.onError posts this via radio.handler, so removing dialog 3 and
 * showing the long failure toast both happen on that handler's thread.
 */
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
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
