package com.ixlevan.usaiowa;

/**
 * An implementation of the StreamInfoTask.Listener that passes a received track result to the
 * radio for display and records the URL of failed requests.
 */
final class Radio100572StreamInfoListener implements StreamInfoTask.Listener {

    /** The originating radio class instance. */
    private final Radio100572 radio;

    /** The audio item being shown on the track info dialog. */
    private final AudioItem item;

    Radio100572StreamInfoListener(Radio100572 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onResult(TrackResult trackResult) {
        // Show the track info.
        radio.showTrackInfo(item, trackResult);
    }

    @Override
    public final void onError(String url, int errorCode) {
        // Only error codes -3 and -1 record the URL in lastBadHtml; other codes are ignored.
        if ((errorCode == -3)
                || (errorCode == -1)) {
            radio.lastBadHtml = url;
        }
    }

}
