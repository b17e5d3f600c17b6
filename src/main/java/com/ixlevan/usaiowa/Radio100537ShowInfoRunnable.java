/*
 * Shows dialog 2 for one item without looked-up details. It removes dialog 3, clears the
 * activity's trackInfoTask and pendingItem, and takes the title and description from the item. The
 * other text fields are set to empty strings before the dialog opens.
 */
package com.ixlevan.usaiowa;

final
class Radio100537ShowInfoRunnable implements Runnable {
    final Radio100537 activity;
    final AudioItem item;

    Radio100537ShowInfoRunnable(Radio100537 radio100537, AudioItem audioitem) {
        this.activity = radio100537;
        this.item = audioitem;
    }
    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.trackInfoTask = null;
        this.activity.pendingItem = null;
        this.activity.trackInfoTitle = item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = item.description;
        // The scroll offset restarts at 0, so no position from an earlier item carries over.
        this.activity.trackInfoScrollY = 0;
        this.activity.trackInfoShowing = true;
        this.activity.showDialog(2);
    }
}
