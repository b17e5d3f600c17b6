package com.ixlevan.usaiowa;

import android.widget.Toast;

/**
 * A {@code Runnable} implementation that closes the track info loading dialog and shows that
 * the track info could not be obtained.
 */
final class Radio100572ErrorRunnable implements Runnable {

    /** The originating radio class instance. */
    private final Radio100572 radio;

    Radio100572ErrorRunnable(Radio100572 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        // Clear track info loading screen.

        radio.removeDialog(3);
        // No track info dialog is shown here, and showingTrackInfo is left unchanged.
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
