package com.ixlevan.usaiowa;

import android.widget.Toast;

final class Radio100547ErrorRunnable implements Runnable {
	final Radio100547 radio;
	
	Radio100547ErrorRunnable(Radio100547 radio) {
		this.radio = radio;
	}
	
	@Override
	public final void run() {
		radio.removeDialog(3);
		// Dialog 3 is removed first so it does not stay up behind the toast.
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
