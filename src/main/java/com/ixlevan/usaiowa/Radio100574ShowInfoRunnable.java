/*
 * Shows dialog 2 for one AudioItem using only its title and description, after removing dialog 3
 * and clearing the pending loader and item.
 */
package com.ixlevan.usaiowa;

final class Radio100574ShowInfoRunnable implements Runnable {
    final Radio100574 radio;
    final AudioItem item;

    Radio100574ShowInfoRunnable(Radio100574 targetClass, AudioItem audioItem)
    {
        radio = targetClass;
        item = audioItem;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        radio.pendingLoader = null; radio.pendingItem = null;
        radio.trackInfoScrollY = 0;
        radio.trackTitle = item.title;
        // Blanked so that values from an earlier lookup do not show.
        radio.trackArtist = "";
        radio.trackAlbum = "";
        radio.trackYear = "";
        radio.trackShoutcast = "";
        radio.trackDescription = item.description;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
