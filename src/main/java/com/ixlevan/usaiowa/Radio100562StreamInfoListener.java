package com.ixlevan.usaiowa;

// callback for a track lookup: shows the result and remembers the last bad page
final class Radio100562StreamInfoListener implements StreamInfoTask.Listener
{
    final Radio100562 radio;
    final AudioItem item;

    Radio100562StreamInfoListener (final Radio100562 radio, final AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onResult (final TrackResult trackResult)
    {
        radio.showTrackInfo(item, trackResult);
    }

    @Override
    public final void onError (final String html, final int httpCode)
    {
        // Only codes -3 and -1 store the page. Any other code leaves lastBadHtml as it was.
        if (httpCode == -3 || httpCode == -1)
        {
            radio.lastBadHtml = html;
        }
    }
}
