/*
 * When run, removes the activity's retrieving-progress dialog and shows a long toast saying the
 * track info could not be obtained.
 */
package com.aldetro.mohamedramadan;

import android.widget.Toast;

final class Audio554448TrackInfoFailureRunnable
 implements Runnable
{
	
	final Audio554448 audio;
	
	Audio554448TrackInfoFailureRunnable(Audio554448 audio)
	{
	
		this.audio = audio;
	}
	
	@Override
	public final void run()
	{
		
		audio.removeDialog(Audio554448.DLG_DYNA_RETRIEVING);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
			.show();
	}
	
}
