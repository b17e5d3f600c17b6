/*
 * Opens dialog 2 for an item without lookup data after removing dialog 3, filling title and
 * description from the item.
 */
package com.ixlevan.usaiowa;

final class Radio100560ShowInfoRunnable
    implements Runnable
{
    final Radio100560 owner;
    final AudioItem item;

    Radio100560ShowInfoRunnable(Radio100560 radio100560, AudioItem audioitem)
    {
        owner = radio100560;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        // saveScrollPosition runs just before restoreScrollPosition, and both come ahead of the
        // field updates. updateNowPlaying is called once the fields are set.
        owner.saveScrollPosition();
        owner.restoreScrollPosition();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateNowPlaying();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
