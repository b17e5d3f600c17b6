/*
 * Callback for one item's stream lookup: a result goes to showTrackInfo together with the item,
 * and on error only codes -3 and -1 keep the passed text in lastBadHtml.
 */
package com.ixlevan.usaiowa;

final
class Radio100537StreamInfoListener implements StreamInfoTask.Listener {
    final Radio100537 activity;
    final AudioItem item;

    Radio100537StreamInfoListener(Radio100537 radio100537, AudioItem audioitem) {
        this.activity = radio100537;
        this.item = audioitem;
    }
    @Override
    public final void onResult(TrackResult trackresult) {
        this.activity.showTrackInfo(item, trackresult);
    }
    @Override
    public final void onError(String s, int i) {
        if (i == -3 || i == -1)
            this.activity.lastBadHtml = s;
    }
}
