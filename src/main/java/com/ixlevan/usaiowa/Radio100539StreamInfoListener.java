/*
 * Forwards a lookup result for its item to showTrackInfo. On error, only codes -3 and -1 keep the
 * passed string in lastBadUrl, and any other code changes nothing.
 */
package com.ixlevan.usaiowa;

final class Radio100539StreamInfoListener implements StreamInfoTask.Listener {
    final Radio100539 owner;
    final AudioItem item;

    Radio100539StreamInfoListener(Radio100539 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(TrackResult metadata) {
        this.owner.showTrackInfo(this.item, metadata);
    }

    @Override
    public final void onError(String url, int errorCode) {
        if(errorCode == -3 || errorCode == -1) {
            this.owner.lastBadUrl = url;
        }

    }
}
