package com.ixlevan.usaiowa;

final class Radio100539$17 implements Runnable {
    final Radio100539 owner;
    final AudioItem val$item;

    Radio100539$17(Radio100539 owner, AudioItem item) {
        this.owner = owner;
        this.val$item = item;
    }

    @Override
    public final void run() {
        // Same display as a received result, but with no fetched details: only title and
        // description are filled, and the rest are set to empty strings.
        this.owner.removeDialog(3);
        Radio100539.access$5200(this.owner);
        Radio100539.access$5400(this.owner);
        this.owner.trackInfoTitle = this.val$item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.val$item.description;
        Radio100539.access$5000(this.owner);
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
