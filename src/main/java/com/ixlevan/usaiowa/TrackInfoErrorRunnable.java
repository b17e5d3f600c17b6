/*
 * Closes dialog 3 on the radio and shows the unable_to_get_track_info string as a long toast.
 */
package com.ixlevan.usaiowa;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable
{
	TrackInfoErrorRunnable( Radio100567 r )
	{
		radio = r;
	}

	@Override
	public final void run()
	{
		radio.removeDialog( 3 );
		Toast.makeText( radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG ).show();
	}

	final Radio100567 radio;
}
