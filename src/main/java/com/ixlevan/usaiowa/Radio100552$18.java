package com.ixlevan.usaiowa;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a message instead.
 */
final class Radio100552$18 implements Runnable {
   final Radio100552 val$radio;

   Radio100552$18(Radio100552 radio)
   {
      val$radio = radio;
   }

   @Override
   public final void run()
   {
      val$radio.removeDialog(3);
      // Duration 1 is Toast.LENGTH_LONG.
      Toast.makeText(val$radio, R.string.unable_to_get_track_info, 1).show();
   }
}
