package com.aldetro.mohamedramadan;

import android.widget.Toast;

/**
 * Shown when no track info can be obtained; no track info dialog follows.
 */
final class Audio554442TrackInfoFailureRunnable
    implements Runnable
{

    final Audio554442 audio;

    Audio554442TrackInfoFailureRunnable(Audio554442 audio554442)
    {
        audio = audio554442;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
