/*
 * Drops dialog 3, clears pendingTrackItem and calls updatePlaybackUi before filling the fields, so
 * that call runs while the previous track-info values are still set. Title and description then
 * come from the item, the rest are emptied and scroll restarts at 0.
 */
package com.ixlevan.usaiowa;

// shows the track info dialog without looked-up details
final class Radio100562ShowInfoRunnable implements Runnable
{
    final Radio100562 radio;
    final AudioItem item;

    Radio100562ShowInfoRunnable (final Radio100562 radio, final AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        radio.pendingTrackItem = null;
        radio.updatePlaybackUi();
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
}
