package com.aldetro.mohamedramadan;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast instead.
 */
final class Audio554445TrackInfoFailureRunnable implements Runnable {
	final Audio554445 outer;
	Audio554445TrackInfoFailureRunnable(Audio554445 audio) {
		this.outer = audio;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
