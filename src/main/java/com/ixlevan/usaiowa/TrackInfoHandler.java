/*
 * Fills the radio's track-info fields from a TrackInfo result and the item given at construction,
 * then swaps dialog 3 for dialog 2 to show them.
 */
package com.ixlevan.usaiowa;

final class TrackInfoHandler implements TrackInfoListener
{
	TrackInfoHandler( Radio100567 radio, AudioItem currentItem )
	{
		this.radio = radio;
		this.currentItem = currentItem;
	}

	@Override
	public final void onTrackInfo( TrackInfo info )
	{
		radio.removeDialog( 3 );
		radio.trackInfoTask = null;
		radio.trackInfoTitle = currentItem.title;
		// A null result sets artist, album and year to empty strings instead of copying null into
		// the fields.
		if( info != null )
		{
			radio.trackInfoArtist = info.artist;
			radio.trackInfoAlbum = info.album;
			radio.trackInfoYear = info.year;
		}
		else
		{
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = currentItem.description;
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		// Cleared only after the fields are filled and the scroll position reset.
		radio.pendingTrackItem = null;
		radio.showDialog( 2 );
	}

	final Radio100567 radio;

	final AudioItem currentItem;
}
