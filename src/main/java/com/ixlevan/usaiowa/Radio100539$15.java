package com.ixlevan.usaiowa;

final class Radio100539$15 implements MetadataFetchTask.LoadCallback {
    final Radio100539 owner;
    final AudioItem val$item;

    Radio100539$15(Radio100539 owner, AudioItem item) {
        this.owner = owner;
        this.val$item = item;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata metadata) {
        Radio100539.access$3100(this.owner, this.val$item, metadata);
    }

    @Override
    public final void onLoadFailed(String url, int errorCode) {
        // Only error codes -3 and -1 record the URL. Any other failure leaves lastBadUrl
        // unchanged.
        if(errorCode == -3 || errorCode == -1) {
            this.owner.lastBadUrl = url;
        }

    }
}
