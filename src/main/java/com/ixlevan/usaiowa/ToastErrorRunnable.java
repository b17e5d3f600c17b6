/*
 * Removes dialog 3 from the activity and shows a long toast saying that track info could not be
 * fetched.
 */
package com.ixlevan.usaiowa;

import android.widget.Toast;

final class ToastErrorRunnable implements Runnable
{
	final Radio100558 this_;

	ToastErrorRunnable(final Radio100558 this_)
	{
		this.this_ = this_;
	}

	@Override
	public final void run()
	{
		this_.removeDialog(3);
		Toast.makeText(this_, R.string.unable_to_get_track_info,
					   Toast.LENGTH_LONG).show();
	}
}
