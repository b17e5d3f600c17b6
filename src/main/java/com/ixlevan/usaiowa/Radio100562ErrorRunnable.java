package com.ixlevan.usaiowa;

import android.widget.Toast;

// closes dialog 3 and tells the user the track info is unavailable
final class Radio100562ErrorRunnable implements Runnable
{
    final Radio100562 radio;

    Radio100562ErrorRunnable (final Radio100562 radio)
    {
        this.radio = radio;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        // Dialog 3 is removed first, then the toast tells the user the track info is unavailable.
        Toast.makeText(radio, R.string.unable_to_get_track_info,
            Toast.LENGTH_LONG).show();
    }
}
