package com.ixlevan.usaiowa;

final
class Radio100537$16 implements TrackInfoListener {
    final Radio100537 this$0;
    final AudioItem item;

    Radio100537$16(Radio100537 radio100537, AudioItem audioitem) {
        this.this$0 = radio100537;
        this.item = audioitem;
    }
    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        this.this$0.removeDialog(3);
        this.this$0.trackInfoTask = null;
        this.this$0.trackInfoTitle = item.title;
        // With no track info, artist, album and year are set to empty strings. Title and
        // description always come from the item.
        if (trackinfo != null) {
            this.this$0.trackInfoArtist = trackinfo.artist;
            this.this$0.trackInfoAlbum = trackinfo.album;
            this.this$0.trackInfoYear = trackinfo.year;
        }
        else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.item.description;
        // The fields are refreshed before dialog 2 is shown so it opens with this item's values.
        this.this$0.trackInfoScrollY = 0;
        this.this$0.trackInfoShowing = true;
        this.this$0.pendingItem = null;
        this.this$0.showDialog(2);
    }
}
