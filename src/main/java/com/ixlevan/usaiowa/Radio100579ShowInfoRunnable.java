/*
 * The blank strings overwrite whatever an earlier track left in the activity's shared trackInfo
 * fields, so dialog 2 shows only this item's own title and description.
 */
package com.ixlevan.usaiowa;

/**
 * Shows track info for an item using only its title and description, after removing dialog 3.
 */
final class Radio100579ShowInfoRunnable implements Runnable {
    final com.ixlevan.usaiowa.Radio100579 radio;
    final AudioItem item;

    Radio100579ShowInfoRunnable(Radio100579 radio1, AudioItem audioitem)
    {
        radio = radio1;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        // Reset to 0 so the dialog does not reuse the scroll value kept from a previous item.
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
