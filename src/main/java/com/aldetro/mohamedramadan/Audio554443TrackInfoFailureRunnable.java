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
		// Dialog 3 is removed first. 1 is Toast.LENGTH_LONG.
		Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
	}
}
