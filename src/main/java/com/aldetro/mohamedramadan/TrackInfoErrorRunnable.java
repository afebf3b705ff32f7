/*
 * Runnable that closes dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package com.aldetro.mohamedramadan;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	
	final Audio554444 ma;
	
	TrackInfoErrorRunnable(final Audio554444 ma) {
		this.ma = ma;
	}

	@Override
	public final void run() {
		ma.removeDialog(3);
		Toast.makeText(ma, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
