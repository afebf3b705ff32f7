package com.aldetro.mohamedramadan;

final class Audio554443TrackInfoFallbackRunnable implements Runnable {
	final Audio554443 audio;
	final AudioItem item;

	Audio554443TrackInfoFallbackRunnable(Audio554443 audio, AudioItem audioitem) {
		this.audio = audio;
		item = audioitem;
	}

	@Override
	public final void run() {
		// This is the same display as the track info callback, but with no track info available.
		audio.removeDialog(3);
		audio.trackInfoTask = null;
		audio.gettingTrackInfoItem = null;
		audio.trackInfoScrollY = 0;
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
