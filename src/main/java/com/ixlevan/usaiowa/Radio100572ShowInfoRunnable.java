package com.ixlevan.usaiowa;

/**
 * A {@code Runnable} implementation that shows the track info dialog with only the values
 * of the audio item itself.
 */
final class Radio100572ShowInfoRunnable implements Runnable {

    /** The originating radio class instance. */
    private final Radio100572 radio;

    /** The audio item being shown on the track info dialog. */
    private final AudioItem item;

    Radio100572ShowInfoRunnable(Radio100572 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        // Clear track info loading screen.

        radio.removeDialog(3);
        radio.pendingLoadTask = null; radio.pendingItem = null;

        // Called before the fields are set, whereas the listener for loaded track info calls it
        // after updating the views.
        radio.trackInfoScrollY = 0;
        // Show local item values.
        radio.trackInfoTitle = item.title;
        // These fields live on the radio instance, so they are blanked to keep a previous lookup's
        // values from showing.
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        // Record the fact that the track info dialog to be shown.
        radio.showingTrackInfo = true;
        // Show the track info alert dialog.
        radio.showDialog(2);
    }

}
