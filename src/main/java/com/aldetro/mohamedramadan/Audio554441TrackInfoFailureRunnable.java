package com.aldetro.mohamedramadan;

import android.widget.Toast;

final class Audio554441TrackInfoFailureRunnable implements Runnable {

	Audio554441TrackInfoFailureRunnable(Audio554441 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(Audio554441.DIALOG_GET_TRACK_INFO);
		Toast.makeText(audio, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
	
	private final Audio554441 audio;

}
