/*
 * Forwards an AudioItem's stream status lookup to Radio100579.showTrackInfo and keeps a failed
 * lookup's stream URL in lastBadHtml.
 */
package com.ixlevan.usaiowa;

final class Radio100579StreamInfoListener implements StreamInfoTask.Listener {
    final com.ixlevan.usaiowa.Radio100579 radio;
    final AudioItem item;

    Radio100579StreamInfoListener(Radio100579 radio1, AudioItem audioitem)
    {
        radio = radio1;
        item = audioitem;
    }

    @Override
    public final void onResult(TrackResult trackResult)
    {
        radio.showTrackInfo(item, trackResult);
    }

    @Override
    public final void onError(String errorMessage, int errorCode)
    {
        // Code -1 means the server was unreachable or did not answer 200, and -3 means the reply
        // was not a 7.html line; errorMessage holds the stream URL.
        if (errorCode == -3 || errorCode == -1)
            radio.lastBadHtml = errorMessage;
    }
}
