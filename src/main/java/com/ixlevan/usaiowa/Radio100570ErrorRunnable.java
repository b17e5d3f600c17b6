/*
 * Removes dialog 3 of the given Radio100570 and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.ixlevan.usaiowa;

import android.widget.Toast;

final class Radio100570ErrorRunnable implements Runnable {

	Radio100570ErrorRunnable( final Radio100570 radio_ ) {
		radio = radio_;
	}

	@Override
	public final void run() {
		radio.removeDialog( 3 );
		Toast.makeText( radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG ).show();
	}

	private final Radio100570 radio;
}
