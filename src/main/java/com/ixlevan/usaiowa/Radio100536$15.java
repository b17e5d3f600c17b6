package com.ixlevan.usaiowa;

/**
 * Handles metadata results for the single audio item captured when this object is created.
 */
final class Radio100536$15 implements StreamInfoTask.Listener {
    final Radio100536 this$0;
    final AudioItem val$audioItem;

    Radio100536$15(Radio100536 activity, AudioItem audioItem) {
        this.this$0 = activity;
        this.val$audioItem = audioItem;
    }

    @Override
    public final void onResult(TrackResult metadata) {
        this.this$0.showTrackInfo(this.val$audioItem, metadata);
    }

    @Override
    public final void onError(String trackInfoText, int errorCode) {
        // Only error codes -3 and -1 keep the returned text in lastBadHtml. Any other code
        // discards it.
        if (errorCode == -3 || errorCode == -1) {
            this.this$0.lastBadHtml = trackInfoText;
        }
    }
}
