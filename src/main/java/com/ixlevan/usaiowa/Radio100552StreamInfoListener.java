/*
 * Holds one item and its activity as a StreamInfoTask.Listener, and passes a result together with
 * the item to showTrackInfo.
 */
package com.ixlevan.usaiowa;

/**
 * Reports the track lookup result for item to radio.
 */
final class Radio100552StreamInfoListener implements StreamInfoTask.Listener {
               final Radio100552 radio;
               final AudioItem item;

               Radio100552StreamInfoListener(Radio100552 radio, AudioItem audioitem)
               {
                  this.radio = radio;
                  this.item = audioitem;
               }

               @Override
               public final void onResult(TrackResult trackresult)
               {
                  radio.showTrackInfo(item, trackresult);
               }

               @Override
               public final void onError(String s, int i)
               {
                  // Only error codes -3 and -1 keep the passed text in lastBadHtml; any other code
                  // is dropped without any field changing.
                  if (i == -3 || i == -1)
                     radio.lastBadHtml = s;
               }
            }
