/*
 * Removes dialog 3 and clears pendingTrackItem first, then fills the fields from the lookup and
 * the item. updatePlaybackUi runs only after every field and the showing flag are set, right
 * before dialog 2 opens.
 */
package com.ixlevan.usaiowa;

// shows the track info dialog for the looked-up track
final class Radio100562TrackInfoListener implements TrackInfoListener
{
    final Radio100562 radio;
    final AudioItem item;

    Radio100562TrackInfoListener (final Radio100562 radio, final AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo (final TrackInfo trackInfo)
    {
        radio.removeDialog(3);
        radio.pendingTrackItem = null;
        radio.trackInfoTitle = item.title;
        // A null result yields empty artist, album and year rather than stopping the dialog from
        // opening.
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
        radio.updatePlaybackUi();
        radio.showDialog(2);
    }
}
