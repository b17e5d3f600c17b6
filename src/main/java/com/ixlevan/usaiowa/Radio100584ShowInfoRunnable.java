/*
 * Clears Radio100584's pending task and item, takes the title and description from the AudioItem,
 * and empties the other fields before showing dialog 2.
 */
package com.ixlevan.usaiowa;

// Runnable that shows the track info dialog with only the audio item's own details.
final class Radio100584ShowInfoRunnable
        implements Runnable
{

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        // Both pending references are dropped first here, whereas Radio100584TrackInfoListener
        // clears pendingTrackItem just before showDialog(2).
        radio.trackInfoTask = null;
        radio.pendingTrackItem = null;
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }

    final Radio100584 radio;
    final AudioItem item;

    Radio100584ShowInfoRunnable(final Radio100584 radio, final AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }
}
