package com.ixlevan.usaiowa;

import android.widget.Toast;

/**
 * A class for showing an error message. 
 */
final class Radio100550ErrorRunnable implements Runnable {
	final Radio100550 owner;
	
	Radio100550ErrorRunnable(Radio100550 owner) {
		this.owner = owner;
	}
	
	@Override
	public final void run() {
		// Error! Unable to get the track information.
		owner.removeDialog(3);
        // Dialog 3 is removed first, and the owner serves as the Toast's context.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
