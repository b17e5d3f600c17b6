package com.ixlevan.usaiowa;

/**
 * Listener for a metadata fetch of one AudioItem. A successful fetch shows its track info. A failed one posts the
 * failure toast (Radio100569ErrorRunnable), and the empty result that follows shows the item without stream info.
 */
final class Radio100569StreamInfoListener implements StreamInfoTask.Listener {
    final Radio100569 outer;
    final AudioItem item;

    Radio100569StreamInfoListener(Radio100569 radio, AudioItem audioItem) {
        super();
        outer = radio;
        item = audioItem;
    }

    @Override
    public final void onResult(com.ixlevan.usaiowa.TrackResult result) {
        outer.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String baseName, int reason) {
        // Only reasons -3 and -1 record the failed name. Other codes leave lastFailedUrl
        // unchanged.
        if (reason == -3 || reason == -1)
            outer.lastFailedUrl = baseName;
        outer.handler.post(new Radio100569ErrorRunnable(outer));
    }
}
