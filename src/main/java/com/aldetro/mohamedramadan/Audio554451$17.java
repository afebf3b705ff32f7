package com.aldetro.mohamedramadan;

final class Audio554451$17 implements TrackInfoCallback {
	final Audio554451 audio;
	final AudioItem item;

	Audio554451$17(
			Audio554451 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {				
		// Dialog 3 is removed before dialog 2 is shown.
		this.audio.removeDialog(3);
		Audio554451.access$5300(this.audio);
		this.audio.infoTitle = this.item.title;
		if (info != null) {
			this.audio.infoArtist = info.artist;
			this.audio.infoAlbum = info.album;
			this.audio.infoYear = info.year;
		} else {
			this.audio.infoArtist = "";
			this.audio.infoAlbum = "";
			this.audio.infoYear = "";
		}
		// The comment field is always cleared.
		this.audio.infoComment = "";
		this.audio.infoFile = this.item.file;
		Audio554451.access$5100(this.audio);
		this.audio.showTrackInfo = true;
		Audio554451.access$5500(this.audio);
		this.audio.showDialog(2);
	}
}
