package com.ixlevan.usaiowa;

import android.widget.Toast;

final class Radio100575$18 implements Runnable {
  final Radio100575 this$0;

  Radio100575$18(Radio100575 radio) {
    this$0 = radio;
  }

  @Override
  public final void run() {
    // Closes dialog 3 and shows a toast; 1 is Toast.LENGTH_LONG.
    this$0.removeDialog(3);
    Toast.makeText(
        this$0,
        R.string.unable_to_get_track_info, 1).show();
  }
}
