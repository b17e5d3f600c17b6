package com.ixlevan.usaiowa;

/**
 * Passes metadata loaded for one audio item to Radio100566. Error codes other than -3 and -1 are
 * ignored.
 */
final class Radio100566MetadataCallback implements StreamInfoTask.Listener {
	final Radio100566 radio;
	final AudioItem item;

	Radio100566MetadataCallback( final Radio100566 caller, final AudioItem audioItem ) {
		radio = caller;
		item = audioItem;
	} //= Radio100566MetadataCallback

	@Override
	public final void onResult( final TrackResult trackMetadata ) {
		radio.showTrackInfo( item,
		                     trackMetadata );
	} //= onResult

	@Override
	public final void onError( final String url, final int errorCode ) {
		// Remember the string reported with error codes -3 and -1
		if ( ( errorCode == -3 ) || ( errorCode == -1 ) ) {
			radio.lastBadHtml = url;
		} //= error code -3 or -1
	} //= onError
} //= Radio100566MetadataCallback
