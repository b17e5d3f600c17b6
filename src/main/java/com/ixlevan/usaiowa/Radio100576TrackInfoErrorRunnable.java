/*
 * Dismisses dialog 3 on the Radio100576 instance and shows a long toast with the
 * unable-to-get-track-info message instead of a track info dialog.
 */
package com.ixlevan.usaiowa;

import android.widget.Toast;

final class Radio100576TrackInfoErrorRunnable implements Runnable
{
    final Radio100576 radio;
    
    Radio100576TrackInfoErrorRunnable(final Radio100576 radio)   {
        this.radio = radio;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        Toast.makeText(this.radio,
                R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
