/*
 * On run, closes dialog 3 and shows a long toast with the unable_to_get_track_info text.
 */
package com.ixlevan.usaiowa;

import android.widget.Toast;

final class Radio100563ErrorRunnable implements Runnable {
    final Radio100563 outer;

    Radio100563ErrorRunnable(Radio100563 outer1) {
        outer = outer1;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
