/*
 * Hands a stream info lookup's outcome back to the radio activity. A result goes to showTrackInfo
 * along with the item. Any error posts an error runnable to the radio's handler.
 */
package com.ixlevan.usaiowa;

final class Radio100571StreamInfoListener implements StreamInfoTask.Listener {

    final Radio100571 radio;
    final AudioItem item;

    Radio100571StreamInfoListener(Radio100571 radio, AudioItem audioitem) {
        super();
        this.radio = radio;
        this.item = audioitem;
    }

    @Override
    public final void onResult(TrackResult trackmetadata) {
        radio.showTrackInfo(item, trackmetadata);
    }

    @Override
    public final void onError(String html, int code) {
        // Only codes -3 and -1 store the returned html in lastBadHtml. Other codes post the error
        // without keeping it.
        if (code == -3 || code == -1) {
            radio.lastBadHtml = html;
        }
        radio.handler.post(new Radio100571ErrorRunnable(radio));
    }
}
