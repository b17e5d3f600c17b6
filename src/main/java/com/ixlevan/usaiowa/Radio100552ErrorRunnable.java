/*
 * Runnable bound to one Radio100552 whose run() discards managed dialog 3, then shows a long
 * toast.
 */
package com.ixlevan.usaiowa;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a message instead.
 */
final class Radio100552ErrorRunnable implements Runnable {
   final Radio100552 radio;

   Radio100552ErrorRunnable(Radio100552 radio)
   {
      this.radio = radio;
   }

   @Override
   public final void run()
   {
      // Dismisses dialog 3 if it is showing and drops the activity's cached instance of it.
      radio.removeDialog(3);
      Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
