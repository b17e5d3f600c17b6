package com.ixlevan.usaiowa;

final class MetadataLoadCallback implements MetadataFetchTask.LoadCallback
{
    final Radio100576 radio;
    final AudioItem audioItem;
    
    MetadataLoadCallback(final Radio100576 radio, final AudioItem audioItem){
        this.radio = radio;
        this.audioItem = audioItem;
    }

    @Override
    public final void onMetadataLoaded(final TrackMetadata metadata) {
        this.radio.showTrackInfo(this.audioItem, metadata);
    }

    @Override
    public final void onLoadFailed(final String html, final int errorCode) {
        // Keep the HTML for these two failure codes
        if ((errorCode == -3) ||
                (errorCode == -1)) {
            this.radio.lastBadHtml = html;
        }
    }
}
