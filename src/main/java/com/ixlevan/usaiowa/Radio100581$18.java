package com.ixlevan.usaiowa;

import android.widget.Toast;

final class Radio100581$18 implements Runnable {
    final Radio100581 this$0;
    
    Radio100581$18(final Radio100581 radio) {
        this.this$0 = radio;
    }
    
    @Override
	public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
