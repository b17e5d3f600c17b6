/*
 * Once run, removes the activity's dialog 3 and shows a long toast saying track info could not be
 * fetched.
 */
package com.ixlevan.usaiowa;

import android.widget.Toast;

final class Radio100564ErrorRunnable implements Runnable {
  final Radio100564 activity;
  
  Radio100564ErrorRunnable(Radio100564 activity) {
    this.activity = activity;
  }
  
  @Override
  public final void run() {
    activity.removeDialog(3);
    Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
