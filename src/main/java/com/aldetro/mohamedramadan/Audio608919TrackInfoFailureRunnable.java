/*
 * Runnable for a failed track-info lookup: it closes the getting-track-info dialog on the activity
 * and shows a long toast saying the info could not be got.
 */
package com.aldetro.mohamedramadan;

import android.widget.Toast;

final class Audio608919TrackInfoFailureRunnable
  implements Runnable
{
  final Audio608919 audio;

  Audio608919TrackInfoFailureRunnable(Audio608919 audio)
  {
    this.audio = audio;
  }

  @Override
  public final void run()
  {
    this.audio.removeDialog(Audio608919.GETTING_TRACK_INFO_DIALOG);
    // No info dialog is shown on this path.
    Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
