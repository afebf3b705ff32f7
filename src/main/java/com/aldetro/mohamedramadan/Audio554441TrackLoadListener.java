package com.aldetro.mohamedramadan;

/**
 * Passes stream info results for one item back to Audio554441.
 */
final class Audio554441TrackLoadListener implements StreamInfoTask.LoadListener {

	Audio554441TrackLoadListener(Audio554441 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onLoaded(TrackMetadata metadata) {
		audio.showTrackInfoDialog(item, metadata);
	}

	@Override
	public final void onError(String url, int respCode) {
		// Only response codes -3 and -1 keep the stream URL; other errors are ignored here.
		if (respCode == -3
				|| respCode == -1) {
			audio.lastBadHtml = url;
		}
	}
	
	private final Audio554441 audio;
	private final AudioItem item;

}
