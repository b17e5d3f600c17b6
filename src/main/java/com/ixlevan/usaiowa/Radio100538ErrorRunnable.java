/*
 * On run, closes dialog 3, then shows a long toast with the unable_to_get_track_info text.
 */
package com.ixlevan.usaiowa;

import android.widget.Toast;

final class Radio100538ErrorRunnable implements Runnable
{
	final Radio100538 outer;

	Radio100538ErrorRunnable(Radio100538 activity)
	{
		this.outer = activity;
	}

	@Override
    public final void run()
	{
		outer.removeDialog(3); // track info loading dialog
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
