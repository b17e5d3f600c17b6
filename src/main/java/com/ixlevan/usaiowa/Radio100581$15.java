package com.ixlevan.usaiowa;

final class Radio100581$15 implements StreamInfoTask.Listener {
    final Radio100581 this$0;
    final AudioItem val$item;
    
    Radio100581$15(final Radio100581 radio, final AudioItem item) {
        this.this$0 = radio;
        this.val$item = item;
    }
    
    @Override
	public final void onResult(final TrackResult result) {
        this.this$0.showTrackInfo(this.val$item, result);
    }
    
    @Override
	public final void onError(final String lastBadHtml, final int errorCode) {
        // Only error codes -3 and -1 keep the returned HTML. Other codes are ignored.
        if (errorCode == -3 || errorCode == -1) {
            this.this$0.lastBad7Html = lastBadHtml;
        }
    }
}
