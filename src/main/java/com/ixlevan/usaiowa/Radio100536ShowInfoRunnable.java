/*
 * Shows track info for an AudioItem from its own title and description only: it removes dialog 3,
 * drops the lookup task and the pending track, blanks the other info fields, resets the scroll and
 * then shows dialog 2.
 */
package com.ixlevan.usaiowa;

final class Radio100536ShowInfoRunnable implements Runnable {
    final Radio100536 activity;
    final AudioItem audioItem;

    Radio100536ShowInfoRunnable(Radio100536 activity, AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.trackInfoTask = null;
        // Unlike the loaded-info path, pendingTrack is cleared here before the fields are assigned.
        this.activity.pendingTrack = null;
        this.activity.trackInfoTitle = this.audioItem.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.audioItem.description;
        // Scroll starts at the top for the new text.
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        // Shown last, so every trackInfo field is already set.
        this.activity.showDialog(2);
    }
}
