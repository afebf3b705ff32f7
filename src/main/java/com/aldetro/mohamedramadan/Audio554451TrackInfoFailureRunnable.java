/*
 * Runnable for a failed track-info lookup: it closes the retrieving dialog and shows a long toast,
 * leaving metadataTask and pendingItem untouched.
 */
package com.aldetro.mohamedramadan;

import android.widget.Toast;

final class Audio554451TrackInfoFailureRunnable implements Runnable {
	final Audio554451 audio;

	Audio554451TrackInfoFailureRunnable(
			Audio554451 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		this.audio.removeDialog(Audio554451.DLG_DYNA_RETRIEVING);
		// Dialog 3 is dismissed first.
		Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
