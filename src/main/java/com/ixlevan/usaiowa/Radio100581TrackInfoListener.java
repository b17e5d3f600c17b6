/*
 * Receives the lookup result for one AudioItem and copies it into the activity's track-info
 * fields. All fields are written before showDialog(2), so they are already set when the dialog is
 * requested.
 */
package com.ixlevan.usaiowa;

final class Radio100581TrackInfoListener implements TrackInfoListener {
    final Radio100581 activity;
    final AudioItem item;
    
    Radio100581TrackInfoListener(final Radio100581 radio, final AudioItem item) {
        this.activity = radio;
        this.item = item;
    }
    
    /**
     * Closes dialog 3 and stops the metadata fetch before showing dialog 2. A null trackInfo
     * blanks artist, album and year.
     */
    @Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        this.activity.trackInfoTask = null;
        // Title and description come from the item, not the lookup, so they are filled even when
        // trackInfo is null.
        this.activity.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        }
        else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        // Always cleared, whatever the lookup returned.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        // Reset to 0 so dialog 2 does not reuse the scroll value left by an earlier item.
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        // Cleared only after every field is set, just before the dialog is shown.
        this.activity.pendingTrackItem = null;
        this.activity.showDialog(2);
    }
}
