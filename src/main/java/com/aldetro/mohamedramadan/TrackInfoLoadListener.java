package com.aldetro.mohamedramadan;

/**
 * Forwards loaded metadata to the track info dialog.
 */
final class TrackInfoLoadListener implements StreamInfoTask.LoadListener {
	
	final Audio554444 ma;
	final AudioItem item;
	
	TrackInfoLoadListener(final Audio554444 ma, 
				final AudioItem item) {
		this.ma = ma;
		this.item = item;
	}

	@Override
	public final void onLoaded(TrackMetadata musicData) {
		ma.showTrackInfoDialog(item, musicData);
	}

	@Override
	public final void onError(final String url, final int result) 
	{ 
		// Only results -3 and -1 keep the stream URL. Other failures leave lastBadHtml
		// unchanged.
		if(result == -3 || result == -1) {
			ma.lastBadHtml = url;
		}
	}

}
