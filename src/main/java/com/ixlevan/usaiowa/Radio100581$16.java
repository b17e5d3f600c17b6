package com.ixlevan.usaiowa;

final class Radio100581$16 implements TrackInfoListener {
    final Radio100581 this$0;
    final AudioItem val$item;
    
    Radio100581$16(final Radio100581 radio, final AudioItem val$item) {
        this.this$0 = radio;
        this.val$item = val$item;
    }
    
    /**
     * Closes dialog 3 and stops the metadata fetch before showing dialog 2. A null trackInfo
     * blanks artist, album and year.
     */
    @Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        this.this$0.trackInfoTask = null;
        this.this$0.trackInfoTitle = this.val$item.title;
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        }
        else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        // Always cleared, whatever the lookup returned.
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.pendingTrackItem = null;
        this.this$0.showDialog(2);
    }
}
