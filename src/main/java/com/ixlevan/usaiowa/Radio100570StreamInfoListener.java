/*
 * Sends a stream metadata result for one AudioItem to Radio100570.showTrackInfo; an error with
 * status -3 or -1 stores its URL in the activity's lastBadHtml.
 */
package com.ixlevan.usaiowa;

final class Radio100570StreamInfoListener implements StreamInfoTask.Listener {

	Radio100570StreamInfoListener( final Radio100570 radio_, final AudioItem item_ ) {
		radio = radio_;
		item = item_;
	}

	@Override
	public final void onResult( final TrackResult metadata_ ) {
		radio.showTrackInfo( item, metadata_ );
	}

	@Override
	public final void onError( final String url, final int errorStatus ) {
		if ( ( errorStatus == -3 ) || ( errorStatus == -1 ) )
			radio.lastBadHtml = url;
	}

	private final Radio100570 radio;
	private final AudioItem item;
}
