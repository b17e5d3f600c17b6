package com.ixlevan.usaiowa;

/**
 * Listener for a metadata fetch of one AudioItem. A successful fetch shows its track info.
 */
final class Radio100569$15 implements MetadataFetchTask.Listener {
    final Radio100569 outer;
    final AudioItem item;

    Radio100569$15(Radio100569 radio, AudioItem audioItem) {
        super();
        outer = radio;
        item = audioItem;
    }

    @Override
    public final void onLoaded(com.ixlevan.usaiowa.TrackResult result) {
        Radio100569.showTrackInfo(outer, item, result);
    }

    @Override
    public final void onError(String baseName, int reason) {
        // Only reasons -3 and -1 record the failed name. Other codes leave lastFailedUrl
        // unchanged.
        if (reason == -3 || reason == -1)
            outer.lastFailedUrl = baseName;
    }
}
