/*
 * Removes dialog 3 and shows a long unable_to_get_track_info toast after a failed track-info
 * lookup, leaving every track-info field unchanged.
 */
package com.ixlevan.usaiowa;

import android.widget.Toast;

final class Radio100583ErrorRunnable
  implements Runnable
{
  final Radio100583 activity;

  Radio100583ErrorRunnable(Radio100583 activity)
  {
    this.activity = activity;
  }
  
  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
