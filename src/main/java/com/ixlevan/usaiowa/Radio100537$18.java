package com.ixlevan.usaiowa;

import android.widget.Toast;

final
class Radio100537$18 implements Runnable {
    final Radio100537 this$0;

    Radio100537$18(Radio100537 radio100537) {
        this.this$0 = radio100537;
    }
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
