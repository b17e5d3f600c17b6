package com.ixlevan.usaiowa;

/**
 * A class for providing callbacks for the results of loading stream information.
 */
final class Radio100550StreamInfoListener implements StreamInfoTask.Listener {
	final Radio100550 owner;
	final AudioItem item;
	
	Radio100550StreamInfoListener(Radio100550 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
    @Override
    public final void onResult(TrackResult trackResult) {
        // display track information
        owner.showTrackInfo(item, trackResult);
    }
	
    @Override
    public final void onError(String html, int resultCode) {
        // Only result codes -3 and -1 store the HTML. Other codes keep the previous lastBadHtml.
        if (resultCode == -3 
        		|| resultCode == -1)
        	owner.lastBadHtml = html;
    }
}
