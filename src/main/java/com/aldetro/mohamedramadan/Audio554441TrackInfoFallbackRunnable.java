package com.aldetro.mohamedramadan;

/**
 * Fallback that shows only the item's own title and description, with every other track field left
 * empty.
 */
final class Audio554441TrackInfoFallbackRunnable implements Runnable {

	Audio554441TrackInfoFallbackRunnable(Audio554441 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(Audio554441.DIALOG_GET_TRACK_INFO);
		audio.infoTask = null;
		audio.pendingInfoItem = null;
		audio.trackInfoScrollY = 0;
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		// Set before showDialog, as in the callback that has track info.
		audio.showingTrackInfo = true;
		audio.showDialog(Audio554441.DIALOG_TRACK_INFO);
	}
	
	private final Audio554441 audio;
	private final AudioItem item;

}
