/*
 * Shows the track info dialog from only the item's title and description, after closing the wait
 * dialog and clearing the owner's pending lookup state.
 */
package com.aldetro.mohamedramadan;

final class Audio554447TrackInfoFallbackRunnable implements Runnable {
    final Audio554447 owner;
    final AudioItem item;
    
    Audio554447TrackInfoFallbackRunnable(Audio554447 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void run() {
        owner.removeDialog(Audio554447.DIALOG_WAIT);
        
        // The task and pending item are cleared before the dialog shows, and the scroll offset
        // restarts at zero.
        owner.infoTask = null;
        owner.pendingTrackItem = null;
        owner.trackInfoScrollY = 0;
        
        // Set the required data using the track item
        owner.trackInfoTitle = item.title;
        // Fields with no source here get empty strings, not null.
        owner.trackInfoAlbum = "";
        owner.trackInfoArtist = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        
        owner.showingTrackInfo = true;
        owner.showDialog(Audio554447.DIALOG_TRACK_INFO);
    }
}
