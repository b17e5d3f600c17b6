/*
 * Ends a failed track info lookup on Radio100577 by dismissing dialog 3 and showing
 * unable_to_get_track_info as a long toast.
 */
package com.ixlevan.usaiowa;

import android.widget.Toast;

final class Radio100577ErrorRunnable
	implements Runnable
{
	Radio100577ErrorRunnable(Radio100577 radio100577)
	{
		this.owner = radio100577;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	private final Radio100577 owner;
}
