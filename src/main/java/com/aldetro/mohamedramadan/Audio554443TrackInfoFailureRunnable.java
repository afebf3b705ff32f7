package com.aldetro.mohamedramadan;

import android.widget.Toast;

final class Audio554443TrackInfoFailureRunnable implements Runnable {
	final Audio554443 audio;

	Audio554443TrackInfoFailureRunnable(Audio554443 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		// Dialog 3 is removed first.
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
