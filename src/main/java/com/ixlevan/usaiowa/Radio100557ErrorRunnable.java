/*
 * On run, removes dialog 3, then shows a long toast with the unable_to_get_track_info text.
 */
package com.ixlevan.usaiowa;

import android.widget.Toast;

final class Radio100557ErrorRunnable implements Runnable {
	Radio100557ErrorRunnable(Radio100557 radio100557) {
		radio = radio100557;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).
				show();
	}

	final Radio100557 radio;

}
