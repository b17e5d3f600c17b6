/*
 * Keeps only its owner activity. Running it takes no input and sets no owner field, so it touches
 * nothing but dialog 3 and the error toast.
 */
package com.ixlevan.usaiowa;

import android.widget.Toast;

final class Radio100539ErrorRunnable implements Runnable {
    final Radio100539 owner;

    Radio100539ErrorRunnable(Radio100539 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        // Dismisses dialog 3 and shows a long toast.
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
