/*
 * Holds a Radio100575 and, when run, replaces dialog 3 with the unable_to_get_track_info message.
 */
package com.ixlevan.usaiowa;

import android.widget.Toast;

final class Radio100575ErrorRunnable implements Runnable {
  final Radio100575 activity;

  Radio100575ErrorRunnable(Radio100575 radio) {
    this.activity = radio;
  }

  @Override
  public final void run() {
    // Closes dialog 3 and shows a long toast.
    activity.removeDialog(3);
    // The duration 1 equals Toast.LENGTH_LONG.
    Toast.makeText(
        activity,
        R.string.unable_to_get_track_info, 1).show();
  }
}
