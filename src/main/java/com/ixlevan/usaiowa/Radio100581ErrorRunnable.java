/*
 * Ends a failed track-info request: dialog 3 is removed, then a long toast reports the failure,
 * and no track-info field changes.
 */
package com.ixlevan.usaiowa;

import android.widget.Toast;

final class Radio100581ErrorRunnable implements Runnable {
    final Radio100581 activity;
    
    Radio100581ErrorRunnable(final Radio100581 radio) {
        this.activity = radio;
    }
    
    @Override
	public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
