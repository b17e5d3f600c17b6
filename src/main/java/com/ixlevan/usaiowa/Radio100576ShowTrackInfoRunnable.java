package com.ixlevan.usaiowa;

final class Radio100576ShowTrackInfoRunnable implements Runnable
{
    final Radio100576 radio;
    final AudioItem audioItem;
    
    Radio100576ShowTrackInfoRunnable(final Radio100576 radio, final AudioItem audioItem)   {
        this.radio = radio;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        // This shows the same dialog as Radio100576TrackInfoCallback, with only the audio item's title and
        // description and all other fields blank.
        this.radio.removeDialog(3);
        this.radio.pendingTrackInfoItem = null;
        this.radio.updatePlaybackUi();
        this.radio.trackInfoTitle = this.audioItem.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.audioItem.description;
        this.radio.trackInfoScrollY = 0;
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
