package com.ixlevan.usaiowa;

final class Radio100575$16 implements TrackInfoListener
{
 final Radio100575 this$0;
 final AudioItem val$item;

 Radio100575$16(Radio100575 radio, AudioItem item)
{
 this.this$0 = radio;
 this.val$item = item;
}

 @Override
 public final void onTrackInfo(TrackInfo trackInfo)
{
 // Dialog 3 is removed before the track fields are reset and dialog 2 is shown.
 this.this$0.removeDialog(3);
 this.this$0.trackInfoTask = null; this.this$0.gettingTrackInfo = null;
 this.this$0.trackInfoTitle = this.val$item.title;
 // Without track info, artist, album and year become empty strings rather than keeping old values.
 if (trackInfo != null)
{
 this.this$0.trackInfoArtist = trackInfo.artist;
 this.this$0.trackInfoAlbum = trackInfo.album;
 this.this$0.trackInfoYear = trackInfo.year;
}
 else
{
 this.this$0.trackInfoArtist = "";
 this.this$0.trackInfoAlbum = "";
 this.this$0.trackInfoYear = "";
}
 this.this$0.trackInfoShoutcast = "";
 this.this$0.trackInfoDescription = this.val$item.description;
 this.this$0.showingTrackInfo = true;
 // Prepared only after every field is set, then shown.
 this.this$0.trackInfoScrollY = 0;
 this.this$0.showDialog(2);
}
}
