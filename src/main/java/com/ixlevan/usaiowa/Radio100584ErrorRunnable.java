package com.ixlevan.usaiowa;

import android.widget.Toast;

// Runnable to make a toast with a failure message when the track info could not be retrieved.
final class Radio100584ErrorRunnable
        implements Runnable
{

    @Override
    public final void run()
    {
        // Dialog 3 is removed before the toast so it does not stay open after the failure.
        radio.removeDialog(3);
        Toast.makeText(
                radio,
                R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }

    final Radio100584 radio;

    Radio100584ErrorRunnable(final Radio100584 radio)
    {
        this.radio = radio;
    }
}
