package com.ixlevan.usaiowa;

/**
 * Replaces dialog 3 with dialog 2, which shows the fetched details for the captured audio item.
 */
final class Radio100536$16 implements TrackInfoListener {
    final Radio100536 this$0;
    final AudioItem val$audioItem;

    Radio100536$16(Radio100536 activity, AudioItem audioItem) {
        this.this$0 = activity;
        this.val$audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        this.this$0.trackInfoTask = null;
        this.this$0.trackInfoTitle = this.val$audioItem.title;
        // With no track info, artist, album and year are set to empty strings so that values from
        // an earlier track do not remain.
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        // Cleared in both branches.
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$audioItem.description;
        this.this$0.trackInfoScrollY = 0;
        // All track fields are assigned before dialog 2 is shown, so the dialog reads this item's
        // values.
        this.this$0.showingTrackInfo = true;
        this.this$0.pendingTrack = null;
        this.this$0.showDialog(2);
    }
}
