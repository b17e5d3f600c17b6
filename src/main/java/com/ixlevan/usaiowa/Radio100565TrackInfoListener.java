/*
 * Copies a lookup result for one captured item into the activity's track info fields. A null
 * TrackInfo blanks artist, album and year, and shoutcast is always blanked. Dialog 3 is removed
 * and pendingInfoTask and pendingItem are cleared. The scroll resets to the top and
 * showingTrackInfo is set before dialog 2 is shown.
 */
package com.ixlevan.usaiowa;

final class Radio100565TrackInfoListener implements TrackInfoListener
{
   final Radio100565 activity;
   final AudioItem item;

   Radio100565TrackInfoListener(final Radio100565 activity, final AudioItem item) {
      this.activity = activity;
      this.item = item;
   }
   
   @Override
   public final void onTrackInfo(final TrackInfo trackInfo) {
      this.activity.removeDialog(3);
      this.activity.pendingInfoTask = null;
      this.activity.trackInfoTitle = this.item.title;
      if (trackInfo != null) {
         this.activity.trackInfoArtist = trackInfo.artist;
         this.activity.trackInfoAlbum = trackInfo.album;
         this.activity.trackInfoYear = trackInfo.year;
      }
      else {
         this.activity.trackInfoArtist = "";
         this.activity.trackInfoAlbum = "";
         this.activity.trackInfoYear = "";
      }
      this.activity.trackInfoShoutcast = "";
      this.activity.trackInfoDescription = this.item.description;
      this.activity.trackInfoScrollY = 0;
      this.activity.showingTrackInfo = true;
      this.activity.pendingItem = null;
      this.activity.showDialog(2);
   }
}
