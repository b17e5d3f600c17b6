package com.ixlevan.usaiowa;

final class Radio100538$17 implements Runnable
{
	final Radio100538 outer;
	final AudioItem item;

	Radio100538$17(Radio100538 this$0, AudioItem item)
	{
		this.outer = this$0;
		this.item = item;
	}

	@Override
    public final void run()
	{
		// This path uses no track info, so only title and description are filled.
		outer.removeDialog(3); // track info loading dialog
		outer.fetchTask = null;
		// Unlike the listener path, access$5400 runs here before the fields are reset.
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
