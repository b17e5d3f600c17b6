/*
 * Runnable holding a Radio100568 whose run() drops managed dialog 3 and toasts
 * unable_to_get_track_info.
 */
package com.ixlevan.usaiowa;

import android.widget.Toast;

final class Radio100568ErrorRunnable
		implements Runnable
{

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		// Removes dialog 3, then shows a long toast (duration 1).
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	/**
	 * Declared after run(), but the constructor assigns it before run() can be called.
	 */
	final Radio100568 owner;

	 Radio100568ErrorRunnable(Radio100568 radio100568)
	{
		owner = radio100568;
	}
}
