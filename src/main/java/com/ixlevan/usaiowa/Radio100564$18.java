package com.ixlevan.usaiowa;

import android.widget.Toast;

/**
 * Removes dialog 3 and tells the user the track info could not be fetched.
 */
final class Radio100564$18 implements Runnable {
  final Radio100564 this$0;
  
  Radio100564$18(Radio100564 paramRadio100564) {
    this$0 = paramRadio100564;
  }
  
  @Override
  public final void run() {
    this$0.removeDialog(3);
    // Duration 1 is Toast.LENGTH_LONG.
    Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
