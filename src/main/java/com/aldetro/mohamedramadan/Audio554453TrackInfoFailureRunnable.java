/*
 * Runnable for when Audio554453 cannot get track info: it removes the stream-info dialog, then
 * shows a long toast reporting the failure.
 */
package com.aldetro.mohamedramadan;

import android.widget.Toast;

final class Audio554453TrackInfoFailureRunnable implements Runnable
{
    Audio554453TrackInfoFailureRunnable(Audio554453 outer)
    {
        this.outer = outer;
    }
    
    @Override
    public final void run()
    {
        outer.removeDialog(Audio554453.DIALOG_STREAM_INFO);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
    
    final Audio554453 outer;
}
