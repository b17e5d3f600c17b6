/*
 * Relays a StreamInfoTask outcome to the radio: a result is shown with the item given at
 * construction, and only error codes -3 and -1 save the message.
 */
package com.ixlevan.usaiowa;

final class MetadataLoadCallback implements StreamInfoTask.Listener
{
	MetadataLoadCallback( Radio100567 r, AudioItem audioItem )
	{
		this.radio = r;
		this.item = audioItem;
	}

	@Override
	public final void onResult( TrackResult meta )
	{
		radio.showTrackInfo( item, meta );
	}

	@Override
	public final void onError( String message, int code )
	{
		if( code == -3 || code == -1 )
		{
			radio.lastBadHtml = message;
		}
	}

	final Radio100567 radio;

	final AudioItem item;
}
