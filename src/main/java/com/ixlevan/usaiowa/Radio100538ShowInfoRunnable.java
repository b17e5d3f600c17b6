package com.ixlevan.usaiowa;

final class Radio100538ShowInfoRunnable implements Runnable
{
	final Radio100538 outer;
	final AudioItem item;

	Radio100538ShowInfoRunnable(Radio100538 activity, AudioItem item)
	{
		this.outer = activity;
		this.item = item;
	}

	@Override
    public final void run()
	{
		// This path uses no track info, so only title and description are filled.
		outer.removeDialog(3); // track info loading dialog
		outer.fetchTask = null;
		// Unlike the listener path, pendingTrackItem is cleared here before the fields are reset.
		outer.pendingTrackItem = null;

		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;

		outer.trackInfoScrollY = 0;

		outer.showingTrackInfo = true;

		outer.showDialog(2); // track info dialog
	}
}
