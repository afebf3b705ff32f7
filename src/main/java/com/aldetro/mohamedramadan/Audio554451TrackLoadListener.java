/*
 * Forwards the outcome of a stream-info load to the Audio554451 activity: loaded metadata goes
 * with the stored item to showTrackInfo, and some failures record their URL.
 */
package com.aldetro.mohamedramadan;

final class Audio554451TrackLoadListener implements StreamInfoTask.LoadListener {
	final Audio554451 audio;
	final AudioItem item;

	Audio554451TrackLoadListener(
			Audio554451 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onLoaded(TrackMetadata info) {
		this.audio.showTrackInfo(this.item, info);
	}

	@Override
	public final void onError(String url, int errorCode) {
		// Only codes -3 and -1 record the failing URL; other codes are ignored.
		if ((errorCode == -3) || (errorCode == -1))
			this.audio.lastBadHtml = url;
	}
}
