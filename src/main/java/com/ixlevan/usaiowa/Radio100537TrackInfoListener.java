/*
 * Fills the activity's track-info fields from one item's lookup result, then swaps dialog 3 for
 * dialog 2. Artist, album and year come from the result, while title and description come from the
 * item.
 */
package com.ixlevan.usaiowa;

final
class Radio100537TrackInfoListener implements TrackInfoListener {
    final Radio100537 activity;
    final AudioItem item;

    Radio100537TrackInfoListener(Radio100537 radio100537, AudioItem audioitem) {
        this.activity = radio100537;
        this.item = audioitem;
    }
    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        this.activity.removeDialog(3);
        this.activity.trackInfoTask = null;
        this.activity.trackInfoTitle = item.title;
        // A null result is accepted: the three looked-up fields become empty strings, and the
        // dialog still opens with the item's own title and description.
        if (trackinfo != null) {
            this.activity.trackInfoArtist = trackinfo.artist;
            this.activity.trackInfoAlbum = trackinfo.album;
            this.activity.trackInfoYear = trackinfo.year;
        }
        else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.trackInfoScrollY = 0;
        this.activity.trackInfoShowing = true;
        // pendingItem is cleared only after every field is set, just before dialog 2 is shown.
        this.activity.pendingItem = null;
        this.activity.showDialog(2);
    }
}
