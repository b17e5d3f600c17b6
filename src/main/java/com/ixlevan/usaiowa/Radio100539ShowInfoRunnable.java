/*
 * Shows dialog 2 for an item with no looked-up details. After dropping dialog 3, it clears
 * infoTask and trackInfoItem and takes the title and description from the item. Artist, album,
 * year and the shoutcast field are emptied, and scroll resets to 0.
 */
package com.ixlevan.usaiowa;

final class Radio100539ShowInfoRunnable implements Runnable {
    final Radio100539 owner;
    final AudioItem item;

    Radio100539ShowInfoRunnable(Radio100539 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        this.owner.infoTask = null;
        this.owner.trackInfoItem = null;
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
