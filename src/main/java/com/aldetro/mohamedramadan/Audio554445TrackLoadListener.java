package com.aldetro.mohamedramadan;

/**
 * Track lookup callback tied to one item of the outer screen.
 */
final class Audio554445TrackLoadListener implements StreamInfoTask.LoadListener {
	final Audio554445 outer;
	final AudioItem item;
	Audio554445TrackLoadListener(Audio554445 audio, AudioItem item) {
		this.outer = audio;
		this.item = item;
	}

	@Override
	public final void onError(String url, int error) {
		// Only errors -3 and -1 keep the stream URL. Other codes are ignored.
		if (error == -3 || error == -1) {
			outer.lastBadHtml = url;
		}
	}

	@Override
	public final void onLoaded(TrackMetadata trackResult) {
		outer.handleMediaItemMetadata(item, trackResult);
	}
}
