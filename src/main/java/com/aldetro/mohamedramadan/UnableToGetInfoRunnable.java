/*
 * Closes the track info progress dialog on Audio554446 and shows the unable_to_get_track_info
 * string as a long toast.
 */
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
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
