/*
 * Closes the owner's wait dialog, then shows a long toast saying track info could not be fetched.
 */
package com.aldetro.mohamedramadan;

import android.widget.Toast;

final class Audio554447TrackInfoFailureRunnable implements Runnable {
    final Audio554447 owner;
    
    Audio554447TrackInfoFailureRunnable(Audio554447 owner) {
        this.owner = owner;
    }
    
    @Override
    public final void run() {
        owner.removeDialog(Audio554447.DIALOG_WAIT);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
