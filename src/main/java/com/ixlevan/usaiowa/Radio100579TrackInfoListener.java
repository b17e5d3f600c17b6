/*
 * Fills Radio100579's track info fields from a tag lookup for an AudioItem, then closes dialog 3
 * and opens dialog 2. The title and description come from the item itself, and the shoutcast field
 * is always cleared.
 */
package com.ixlevan.usaiowa;

final class Radio100579TrackInfoListener implements TrackInfoListener {
    final com.ixlevan.usaiowa.Radio100579 radio;
    final AudioItem item;

    Radio100579TrackInfoListener(Radio100579 radio1, AudioItem audioitem)
    {
        radio = radio1;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        radio.removeDialog(3);
        radio.trackInfoTitle = item.title;
        // RemoteInfoTask hands over null for an unreadable file, and the tag fields are then
        // blanked.
        if (trackinfo != null) {
            radio.trackInfoArtist = trackinfo.artist;
            radio.trackInfoAlbum = trackinfo.album;
            radio.trackInfoYear = trackinfo.year;
        }
        else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
