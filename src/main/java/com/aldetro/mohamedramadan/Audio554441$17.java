package com.aldetro.mohamedramadan;

final class Audio554441$17 implements TrackInfoCallback {

	Audio554441$17(Audio554441 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		audio.removeDialog(3);
		Audio554441.access$5300(audio);
		audio.trackInfoTitle = item.title;
		if (trackInfo != null) {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		Audio554441.access$5100(audio);
		audio.showingTrackInfo = true;
		Audio554441.access$5500(audio);
		audio.showDialog(2);
	}
	
	private final Audio554441 audio;
	private final AudioItem item;
}
