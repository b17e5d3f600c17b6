package com.ixlevan.usaiowa;

/**
 * Reports the track lookup result for val$item to val$radio.
 */
final class Radio100552$15 implements StreamInfoTask.Listener {
               final Radio100552 val$radio;
               final AudioItem val$item;

               Radio100552$15(Radio100552 radio, AudioItem audioitem)
               {
                  val$radio = radio;
                  val$item = audioitem;
               }

               @Override
               public final void onResult(TrackResult trackresult)
               {
                  val$radio.showTrackInfo(val$item, trackresult);
               }

               @Override
               public final void onError(String s, int i)
               {
                  // Only codes -3 and -1 keep the message in lastBadHtml. Other codes are ignored.
                  if (i == -3 || i == -1)
                     val$radio.lastBadHtml = s;
               }
            }
