package com.ixlevan.usaiowa;

/**
 * Fills the track info fields of val$radio from the lookup, then swaps dialog 3 for dialog 2.
 */
final class Radio100552$16 implements TrackInfoListener {
               final Radio100552 val$radio;
               final AudioItem val$item;

               Radio100552$16(Radio100552 radio, AudioItem audioitem)
               {
                  val$radio = radio;
                  val$item = audioitem;
               }

               @Override
               public final void onTrackInfo(TrackInfo trackinfo)
               {
                  val$radio.removeDialog(3);
                  val$radio.trackInfoTitle = val$item.title;

                  // With null track info, artist, album and year become empty strings instead of
                  // null, so the views never get null.
                  if (trackinfo != null)
                  {
                     val$radio.trackInfoArtist = trackinfo.artist;
                     val$radio.trackInfoAlbum = trackinfo.album;
                     val$radio.trackInfoYear = trackinfo.year;
                  } else
                  {
                     val$radio.trackInfoArtist = "";
                     val$radio.trackInfoAlbum = "";
                     val$radio.trackInfoYear = "";
                  }
                  
                  // Always cleared, whichever branch ran.
                  val$radio.trackInfoShoutcast = "";
                  val$radio.trackInfoDescription = val$item.description;
                  val$radio.showingTrackInfo = true;
                  val$radio.showDialog(2);
               }
            }
