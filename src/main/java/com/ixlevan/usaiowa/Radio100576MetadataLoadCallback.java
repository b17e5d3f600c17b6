/*
 * Forwards one stream-info request for the AudioItem captured at construction: a result goes to
 * the activity's showTrackInfo with that item, and an error only touches the activity when its
 * code is -3 or -1.
 */
package com.ixlevan.usaiowa;

final class Radio100576MetadataLoadCallback implements StreamInfoTask.Listener
{
    final Radio100576 radio;
    final AudioItem audioItem;
    
    Radio100576MetadataLoadCallback(final Radio100576 radio, final AudioItem audioItem){
        this.radio = radio;
        this.audioItem = audioItem;
    }

    @Override
    public final void onResult(final TrackResult metadata) {
        this.radio.showTrackInfo(this.audioItem, metadata);
    }

    @Override
    public final void onError(final String html, final int errorCode) {
        // Keep the HTML for these two failure codes
        if ((errorCode == -3) ||
                (errorCode == -1)) {
            this.radio.lastBadHtml = html;
        }
    }
}
