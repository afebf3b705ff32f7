package com.aldetro.mohamedramadan;

/**
 * Shows dialog 2 with only the item's title and description. The scroll offset is reset
 * before the fields are filled.
 */
final class Audio554445TrackInfoFallbackRunnable implements Runnable {
	final Audio554445 outer;
	final AudioItem item;
	Audio554445TrackInfoFallbackRunnable(Audio554445 audio, AudioItem item) {
		this.outer = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.infoTask = null;
		outer.pendingItem = null;
		outer.trackInfoScrollY = 0;
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
