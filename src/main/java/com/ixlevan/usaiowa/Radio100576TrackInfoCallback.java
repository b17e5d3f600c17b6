/*
 * Takes a track info result for one audio item, dismisses dialog 3, stores the item's title and
 * description plus the result's artist, album and year in the Radio100576 instance's fields, and
 * opens dialog 2 to show them.
 */
package com.ixlevan.usaiowa;

final class Radio100576TrackInfoCallback implements TrackInfoListener
{
    final Radio100576 radio;
    final AudioItem audioItem;
    
    Radio100576TrackInfoCallback(final Radio100576 radio, final AudioItem audioItem)   {
        this.radio = radio;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(final TrackInfo ti)  {
        this.radio.removeDialog(3);
        // Display the track info
        this.radio.pendingTrackInfoItem = null;
        this.radio.trackInfoTitle = this.audioItem.title;
        // A null result still opens the dialog, with artist, album and year set to empty so values
        // left from an earlier track are not shown.
        if (ti != null)  {
            this.radio.trackInfoArtist = ti.artist;
            this.radio.trackInfoAlbum = ti.album;
            this.radio.trackInfoYear = ti.year;
        } else {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.audioItem.description;
        this.radio.trackInfoScrollY = 0;
        this.radio.showingTrackInfo = true;
        this.radio.updatePlaybackUi();
        this.radio.showDialog(2);
    }
}
