/*
 * Closes dialog 3 on the Radio100566 it was built with, then shows a long toast saying the track
 * info could not be retrieved.
 */
package com.ixlevan.usaiowa;

import android.widget.Toast;

final class Radio100566ToastRunnable implements Runnable {
	final Radio100566 radio;

	Radio100566ToastRunnable( final Radio100566 caller ) {
		radio = caller;
	} //= Radio100566ToastRunnable

	@SuppressWarnings( "deprecation" )
	@Override
	public final void run() {
		radio.removeDialog( 3 );

		Toast.makeText( radio,
		                R.string.unable_to_get_track_info,
		                Toast.LENGTH_LONG ).show();
	} //= run
} //= Radio100566ToastRunnable
