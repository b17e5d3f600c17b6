/*
 * Runnable tied to one Radio100565 whose run() discards managed dialog 3 and shows a long toast.
 */
package com.ixlevan.usaiowa;

import android.widget.Toast;

final class Radio100565ErrorRunnable implements Runnable {
   /**
    * Used both for removeDialog and as the toast's Context.
    */
   final Radio100565 activity;

   Radio100565ErrorRunnable(final Radio100565 activity) {
      this.activity = activity;
   }

   @Override
   public final void run() {
      this.activity.removeDialog(3);
      // Dialog 3 is removed first.
      Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
