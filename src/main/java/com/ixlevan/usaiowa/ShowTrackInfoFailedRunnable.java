package com.ixlevan.usaiowa;

import android.widget.Toast;

/**
 * Removes the loading dialog and shows a track info error toast.
 */
final class ShowTrackInfoFailedRunnable implements Runnable
{
	final Radio100578 radio;
	
	@Override
	public final void run()
	{
		// Dialog 3 is the loading dialog, as in the track info listeners. No track info dialog is
		// shown.
		radio.removeDialog(3);
		Toast.makeText
		(
			radio,
			R.string.unable_to_get_track_info,
			Toast.LENGTH_LONG
		).show();
	}
	ShowTrackInfoFailedRunnable(final Radio100578 radio) {
		this.radio = radio;
	}
}
