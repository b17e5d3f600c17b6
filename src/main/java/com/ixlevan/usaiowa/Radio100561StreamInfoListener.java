/*
 * Lookup callback for one item: a result goes to showTrackInfoLater together with the item, and on
 * error only codes -3 and -1 store the text in lastBadHtml.
 */
package com.ixlevan.usaiowa;

final class Radio100561StreamInfoListener implements StreamInfoTask.Listener {
    final Radio100561 radio;
    final AudioItem item;

    Radio100561StreamInfoListener(Radio100561 radio, AudioItem item) {
        super();
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onResult(TrackResult metadata) {
        this.radio.showTrackInfoLater(this.item, metadata);
    }

    @Override
    public final void onError(String html, int code) {
        if(code == -3 || code == -1) {
            this.radio.lastBadHtml = html;
        }
    }
}
