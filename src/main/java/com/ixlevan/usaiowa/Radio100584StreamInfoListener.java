package com.ixlevan.usaiowa;

// Listener that handles the result of a track info request for an audio item.
final class Radio100584StreamInfoListener
        implements StreamInfoTask.Listener
{

    @Override
    public final void onResult(final TrackResult trackResult)
    {
        radio.showTrackInfo(item, trackResult);
    }

    @Override
    public final void onError(final String html, final int errorType)
    {
        // Only these two error types store the returned HTML on the activity. Other errors and
        // successes leave lastBadHtml unchanged.
        if (errorType == -3 ||
                errorType == -1)
        {
            radio.lastBadHtml = html;
        }
    }

    final Radio100584 radio;
    final AudioItem item;

    Radio100584StreamInfoListener(final Radio100584 radio, final AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }
}
