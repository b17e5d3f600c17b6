/*
 * Removes dialog 3 from the radio and shows a long toast with the unable_to_get_track_info string.
 */
package com.ixlevan.usaiowa;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {

	final Radio100580 radio;
	
	TrackInfoErrorTask(Radio100580 radio) {
		this.radio = radio;
	}
	
	@Override
	public final void run() {
		radio.removeDialog(3);

		// inform user
		Toast.makeText(radio, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
