package com.ixlevan.usaiowa;

import android.widget.Toast;

/** Runnable to display message that track info couldn't be retrieved. */
final class Radio100559ToastRunnable implements Runnable {
	Radio100559ToastRunnable(Radio100559 radio) {
		this.radio = radio;
	}
	final Radio100559 radio;
	
	@Override
	public final  void run() {
		// Hide the progress dialog box
		radio.removeDialog(3);

		// Toast.makeText needs a thread with a Looper, so post this runnable to the UI thread.
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
