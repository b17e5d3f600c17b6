package com.ixlevan.usaiowa;

final class Radio100571$15 implements MetadataFetchTask.LoadCallback {

    final Radio100571 radio;
    final AudioItem item;

    Radio100571$15(Radio100571 radio, AudioItem audioitem) {
        super();
        this.radio = radio;
        this.item = audioitem;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata trackmetadata) {
        Radio100571.showTrackInfo(radio, item, trackmetadata);
    }

    @Override
    public final void onRawResponse(String html, int code) {
        // Only responses with code -3 or -1 keep their raw HTML. All other codes drop it.
        if (code == -3 || code == -1) {
            radio.lastBadHtml = html;
        }
    }
}
