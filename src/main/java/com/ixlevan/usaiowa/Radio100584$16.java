package com.ixlevan.usaiowa;

// Listener for a task that loads information about a track.
final class Radio100584$16
        implements TrackInfoListener
{

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo)
    {
        radio.removeDialog(3);
        radio.cancelTrackInfoTask();
        radio.trackInfoTitle = item.title;
        // A null result still shows dialog 2, with artist, album and year blanked so no values
        // from an earlier track remain.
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
        // Filled in before showDialog(2) so the dialog opens with this item's values.
        radio.populateTrackInfoFields();
        radio.showingTrackInfo = true;
        radio.dismissBufferingDialog();
        radio.showDialog(2);
    }

    final Radio100584 radio;
    final AudioItem item;

    Radio100584$16(final Radio100584 radio, final AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }
}
