/*
 * Copies the result of a tag lookup for an AudioItem into Radio100584's track info fields, drops
 * the pending task and item, and replaces dialog 3 with dialog 2.
 */
package com.ixlevan.usaiowa;

// Listener for a task that loads information about a track.
final class Radio100584TrackInfoListener
        implements TrackInfoListener
{

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo)
    {
        radio.removeDialog(3);
        radio.trackInfoTask = null;
        radio.trackInfoTitle = item.title;
        // RemoteInfoTask delivers null when the file can't be read, and artist, album and year are
        // then emptied.
        if (trackInfo != null)
        {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        }
        else
        {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        // This is cleared last, after showingTrackInfo is set.
        radio.pendingTrackItem = null;
        radio.showDialog(2);
    }

    final Radio100584 radio;
    final AudioItem item;

    Radio100584TrackInfoListener(final Radio100584 radio, final AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }
}
