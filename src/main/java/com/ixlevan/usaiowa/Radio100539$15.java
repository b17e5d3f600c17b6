package com.ixlevan.usaiowa;

final class Radio100539$15 implements StreamInfoTask.Listener {
    final Radio100539 owner;
    final AudioItem val$item;

    Radio100539$15(Radio100539 owner, AudioItem item) {
        this.owner = owner;
        this.val$item = item;
    }

    @Override
    public final void onResult(TrackResult metadata) {
        this.owner.showTrackInfo(this.val$item, metadata);
    }

    @Override
    public final void onError(String url, int errorCode) {
        // Only error codes -3 and -1 record the URL. Any other failure leaves lastBadUrl
        // unchanged.
        if(errorCode == -3 || errorCode == -1) {
            this.owner.lastBadUrl = url;
        }

    }
}
