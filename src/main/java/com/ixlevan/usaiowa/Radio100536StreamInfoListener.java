/*
 * Passes a stream-info lookup for one AudioItem to the activity: a result goes to showTrackInfo
 * with that item, and an error is at most recorded.
 */
package com.ixlevan.usaiowa;

final class Radio100536StreamInfoListener implements StreamInfoTask.Listener {
    final Radio100536 activity;
    final AudioItem audioItem;

    Radio100536StreamInfoListener(Radio100536 activity, AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void onResult(TrackResult metadata) {
        this.activity.showTrackInfo(this.audioItem, metadata);
    }

    @Override
    public final void onError(String trackInfoText, int errorCode) {
        // Only codes -3 and -1 keep the returned text in lastBadHtml; other errors are dropped.
        if (errorCode == -3 || errorCode == -1) {
            this.activity.lastBadHtml = trackInfoText;
        }
    }
}
