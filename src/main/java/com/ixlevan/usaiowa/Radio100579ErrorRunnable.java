/*
 * On a failed track info lookup, dismisses dialog 3 of Radio100579 and shows the
 * unable_to_get_track_info string in a long toast.
 */
package com.ixlevan.usaiowa;

import android.widget.Toast;

final class Radio100579ErrorRunnable implements Runnable {
    final com.ixlevan.usaiowa.Radio100579 radio;

    Radio100579ErrorRunnable(Radio100579 radio1)
    {
        radio = radio1;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
