package com.aldetro.mohamedramadan;

final class Audio554451$18 implements Runnable {
	final Audio554451 audio;
	final AudioItem item;

	Audio554451$18(Audio554451 audio,
			AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		this.audio.removeDialog(3);
		Audio554451.access$5300(this.audio);
		Audio554451.access$5500(this.audio);
		this.audio.infoTitle = this.item.title;
		this.audio.infoArtist = "";
		this.audio.infoAlbum = "";
		this.audio.infoYear = "";
		this.audio.infoComment = "";
		this.audio.infoFile = this.item.file;
		Audio554451.access$5100(this.audio);
		this.audio.showTrackInfo = true;
		this.audio.showDialog(2);
	}
}
