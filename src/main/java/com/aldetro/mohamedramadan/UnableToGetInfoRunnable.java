package com.aldetro.mohamedramadan;

import android.widget.Toast;

final class UnableToGetInfoRunnable implements Runnable {
    private final Audio554446 audio;

    UnableToGetInfoRunnable(Audio554446 a) {
        audio = a;
    }

    @Override
    public final void run() {
        audio.removeDialog(Audio554446.DIALOG_GET_TRACK_INFO_PROGRESS);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
    }
}
