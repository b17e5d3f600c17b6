/*
 * Runnable bound to a Radio100560 whose run() clears managed dialog 3 and shows the
 * unable_to_get_track_info string.
 */
package com.ixlevan.usaiowa;

import android.widget.Toast;

final class Radio100560ErrorRunnable implements Runnable
{
    /**
     * The activity serves both as the dialog owner and as the toast's Context.
     */
    final Radio100560 owner;

    Radio100560ErrorRunnable(Radio100560 radio100560)
    {
        owner = radio100560;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        // Dialog 3 is removed first.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
