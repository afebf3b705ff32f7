package com.aldetro.mohamedramadan;

import android.widget.Toast;

final class Audio554439TrackInfoFailureRunnable implements Runnable {
    final Audio554439 audio;

    Audio554439TrackInfoFailureRunnable(Audio554439 activity) {
        audio = activity;
    }

    @Override
    public final void run() {
        // Reports failure with a toast only; no track-info dialog is shown.
        audio.removeDialog(Audio554439.DLG_DYNA_RETRIEVING);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
