/*
 * Callback for one item's lookup. Dialog 3 is removed before any field is written, and dialog 2 is
 * opened only after all of them are set. Title and description come from the item, not from the
 * result, and no task or pending-item field is cleared here.
 */
package com.ixlevan.usaiowa;

/**
 * Fills the track info fields of radio from the lookup, then swaps dialog 3 for dialog 2.
 */
final class Radio100552TrackInfoListener implements TrackInfoListener {
               final Radio100552 radio;
               final AudioItem item;

               Radio100552TrackInfoListener(Radio100552 radio, AudioItem audioitem)
               {
                  this.radio = radio;
                  this.item = audioitem;
               }

               @Override
               public final void onTrackInfo(TrackInfo trackinfo)
               {
                  radio.removeDialog(3);
                  radio.trackInfoTitle = item.title;

                  // A null result leaves artist, album and year as empty strings, so dialog 2
                  // opens with the item's title and description alone.
                  if (trackinfo != null)
                  {
                     radio.trackInfoArtist = trackinfo.artist;
                     radio.trackInfoAlbum = trackinfo.album;
                     radio.trackInfoYear = trackinfo.year;
                  } else
                  {
                     radio.trackInfoArtist = "";
                     radio.trackInfoAlbum = "";
                     radio.trackInfoYear = "";
                  }
                  
                  // The shoutcast text is blanked whichever branch ran above.
                  radio.trackInfoShoutcast = "";
                  radio.trackInfoDescription = item.description;
                  radio.showingTrackInfo = true;
                  radio.showDialog(2);
               }
            }
