package com.aldetro.mohamedramadan;

import android.widget.Toast;

/**
 * Shown when no track info can be obtained; no track info dialog follows.
 */
final class Audio554442TrackInfoFailureRunnable
    implements Runnable
{

    final Audio554442 this$0;

    Audio554442TrackInfoFailureRunnable(Audio554442 audio554442)
    {
        this$0 = audio554442;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
