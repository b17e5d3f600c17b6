package com.ixlevan.usaiowa;

import android.widget.Toast;

final class Radio100569ErrorRunnable implements Runnable {
    final Radio100569 outer;

    Radio100569ErrorRunnable(Radio100569 radio) {
        super();
        outer = radio;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        // The dialog with id 3 is removed before the message appears.
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
