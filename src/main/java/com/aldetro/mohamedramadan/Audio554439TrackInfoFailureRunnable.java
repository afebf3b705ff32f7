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
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
