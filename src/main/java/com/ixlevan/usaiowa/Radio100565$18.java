package com.ixlevan.usaiowa;

import android.widget.Toast;

final class Radio100565$18 implements Runnable {
   final Radio100565 this$0;

   Radio100565$18(final Radio100565 this$0) {
      this.this$0 = this$0;
   }

   @Override
   public final void run() {
      this.this$0.removeDialog(3);
      // Dialog 3 is removed first. A duration of 1 is Toast.LENGTH_LONG.
      Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
   }
}
