/*
 * Replaces the progress dialog with a long toast saying that track info could not be retrieved.
 */
package com.ixlevan.usaiowa;

import android.widget.Toast;

final class Radio100556UnableToGetInfoRunnable implements Runnable {
	private final Radio100556 radio;
	Radio100556UnableToGetInfoRunnable(Radio100556 radio) {
		this.radio = radio;
	}
	@Override
	public final void run() {
		// Dialog 3 shows the retrieval progress.
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
