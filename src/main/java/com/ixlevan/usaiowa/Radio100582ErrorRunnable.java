/*
 * Dismisses dialog 3 of Radio100582 after a failed track info lookup and shows
 * unable_to_get_track_info as a long toast.
 */
package com.ixlevan.usaiowa;

import android.widget.Toast;

final class Radio100582ErrorRunnable implements Runnable {

	final Radio100582 radio;

	Radio100582ErrorRunnable(Radio100582 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
