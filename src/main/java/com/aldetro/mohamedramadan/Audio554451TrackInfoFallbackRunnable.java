/*
 * Runnable that ends a pending track-info lookup and opens the track-info dialog using only the
 * item's own title and description.
 */
package com.aldetro.mohamedramadan;

final class Audio554451TrackInfoFallbackRunnable implements Runnable {
	final Audio554451 audio;
	final AudioItem item;

	Audio554451TrackInfoFallbackRunnable(Audio554451 audio,
			AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		this.audio.removeDialog(Audio554451.DLG_DYNA_RETRIEVING);
		// Clearing metadataTask and pendingItem drops the lookup state before the dialog opens.
		this.audio.metadataTask = null;
		this.audio.pendingItem = null;
		this.audio.trackInfoScrollY = 0;
		this.audio.infoTitle = this.item.title;
		// Artist, album, year and comment are blanked so values from an earlier track are not
		// shown.
		this.audio.infoArtist = "";
		this.audio.infoAlbum = "";
		this.audio.infoYear = "";
		this.audio.infoComment = "";
		this.audio.infoDescription = this.item.description;
		this.audio.showingTrackInfo = true;
		// Every field is set before showDialog is called.
		this.audio.showDialog(Audio554451.DLG_DYNA_TRACK_INFO);
	}
}
