package com.aldetro.mohamedramadan;

import android.widget.Toast;

final class ShowTrackInfoErrorRunnable
  implements Runnable
{
  final Audio554449 owner;

  ShowTrackInfoErrorRunnable(Audio554449 activity)
  {
    this.owner = activity;
  }

  /**
   * Dismisses dialog 3 first, then shows the message as a toast. Duration 1 is Toast.LENGTH_LONG.
   */
  public final void run()
  {
    this.owner.removeDialog(3);
    Toast.makeText(this.owner, 
      R.string.unable_to_get_track_info, 1)
      .show();
  }
}
