/*
 * Runnable that ends a failed track-info fetch on Audio554452: it removes the progress dialog,
 * then shows a long toast saying the track info could not be got.
 */
package com.aldetro.mohamedramadan;

import android.widget.Toast;

final class Audio554452TrackInfoFailureRunnable implements Runnable {
    final Audio554452 outer;

    Audio554452TrackInfoFailureRunnable(final Audio554452 parentActivity) {
        outer = parentActivity;
    }

    @Override
    public final void run() {
        outer.removeDialog(Audio554452.DIALOG_PROGRESS);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
                .show();
    }
}
