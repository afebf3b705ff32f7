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
   * Dismisses dialog 3 first, then shows the message as a long toast.
   */
  public final void run()
  {
    this.owner.removeDialog(3);
    Toast.makeText(this.owner, 
      R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
      .show();
  }
}
