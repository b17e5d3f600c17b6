/*
 * When run, removes dialog 3 from its Radio100574, then shows the unable_to_get_track_info string
 * as a long toast.
 */
package com.ixlevan.usaiowa;

import android.widget.Toast;

final class Radio100574ErrorRunnable implements Runnable {
    final Radio100574 radio;

    Radio100574ErrorRunnable(Radio100574 targetClass)
    {
        radio = targetClass;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
