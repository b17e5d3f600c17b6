/*
 * Applies one item's lookup result to the activity's track-info fields and shows dialog 2.
 * saveScrollPosition is called before the fields change. restoreScrollPosition is called after
 * updateNowPlaying, just ahead of showDialog(2).
 */
package com.ixlevan.usaiowa;

final class Radio100560TrackInfoListener
    implements TrackInfoListener
{
    final Radio100560 owner;
    final AudioItem item;

    Radio100560TrackInfoListener(Radio100560 radio100560, AudioItem audioitem)
    {
        owner = radio100560;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        owner.removeDialog(3);
        owner.saveScrollPosition();
        owner.trackInfoTitle = item.title;
        // On a null result, artist, album and year are set to empty strings, while title and
        // description still come from the item.
        if (trackinfo != null)
        {
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoAlbum = trackinfo.album;
            owner.trackInfoYear = trackinfo.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateNowPlaying();
        owner.showingTrackInfo = true;
        owner.restoreScrollPosition();
        owner.showDialog(2);
    }
}
