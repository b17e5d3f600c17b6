package com.ixlevan.usaiowa;

final
class Radio100537$15 implements StreamInfoTask.Listener {
    final Radio100537 this$0;
    final AudioItem item;

    Radio100537$15(Radio100537 radio100537, AudioItem audioitem) {
        this.this$0 = radio100537;
        this.item = audioitem;
    }
    @Override
    public final void onResult(TrackResult trackresult) {
        this.this$0.showTrackInfo(item, trackresult);
    }
    @Override
    public final void onError(String s, int i) {
        // Only error codes -3 and -1 store the message in lastBadHtml; other codes are ignored.
        if (i == -3 || i == -1)
            this.this$0.lastBadHtml = s;
    }
}
