package com.ixlevan.usaiowa;

final class ShowTrackInfoRunnable implements Runnable
{
    final Radio100576 radio;
    final AudioItem audioItem;
    
    ShowTrackInfoRunnable(final Radio100576 radio, final AudioItem audioItem)   {
        this.radio = radio;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        // This shows the same dialog as TrackInfoCallback, with only the audio item's title and
        // description and all other fields blank.
        this.radio.removeDialog(3);
        this.radio.clearTrackInfoState();
        this.radio.updateNowPlayingView();
        this.radio.trackInfoTitle = this.audioItem.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.audioItem.description;
        this.radio.refreshTrackInfoViews();
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
