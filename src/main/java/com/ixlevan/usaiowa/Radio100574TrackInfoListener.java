/*
 * Fills Radio100574's track info fields when a tag lookup for an AudioItem ends, then replaces
 * dialog 3 with dialog 2; the title and description always come from the item.
 */
package com.ixlevan.usaiowa;

final class Radio100574TrackInfoListener implements TrackInfoListener {
    final Radio100574 radio;
    final AudioItem item;

    Radio100574TrackInfoListener(Radio100574 targetClass, AudioItem audioItem)
    {
        radio = targetClass;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        radio.removeDialog(3);
        radio.pendingLoader = null; radio.pendingItem = null;
        radio.trackTitle = item.title;
        // A null result, which RemoteInfoTask gives for an unreadable file, blanks the three tag
        // fields so none keeps a previous track's value.
        if (trackinfo != null)
        {
            radio.trackArtist = trackinfo.artist;
            radio.trackAlbum = trackinfo.album;
            radio.trackYear = trackinfo.year;
        } else
        {
            radio.trackArtist = "";
            radio.trackAlbum = "";
            radio.trackYear = "";
        }
        radio.trackShoutcast = "";
        radio.trackDescription = item.description;
        radio.showingTrackInfo = true;
        radio.trackInfoScrollY = 0;
        radio.showDialog(2);
    }
}
