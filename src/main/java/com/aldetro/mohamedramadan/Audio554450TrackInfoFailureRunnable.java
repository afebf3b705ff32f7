package com.aldetro.mohamedramadan;

import android.widget.Toast;

/**
 * Closes the progress dialog and tells the user that the track info could not be retrieved
 */
final class Audio554450TrackInfoFailureRunnable implements Runnable
{
	final Audio554450 activity;

	Audio554450TrackInfoFailureRunnable(final Audio554450 audio)
	{
		this.activity = audio;
	}

	@Override
	public final void run()
	{
		// Dialog 3 is removed first, the same step the success paths take.
		this.activity.removeDialog(Audio554450.DLG_DYNA_RETRIEVING);

		// Telling the user that the error occurred
		Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
