package com.aldetro.mohamedramadan;

final class Audio554441TrackInfoReceiver implements TrackInfoCallback {

	Audio554441TrackInfoReceiver(Audio554441 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		audio.removeDialog(Audio554441.DIALOG_GET_TRACK_INFO);
		audio.infoTask = null;
		audio.pendingInfoItem = null;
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
		audio.showingTrackInfo = true;
		audio.trackInfoScrollY = 0;
		audio.showDialog(Audio554441.DIALOG_TRACK_INFO);
	}
	
	private final Audio554441 audio;
	private final AudioItem item;
}
