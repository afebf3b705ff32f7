/*
 * Runnable that opens Audio554452's track-info dialog from the item alone, with no fetched
 * metadata. It removes the progress dialog, clears the pending task and item, and copies the title
 * and description from the item. It blanks every other field.
 */
package com.aldetro.mohamedramadan;

final class Audio554452TrackInfoFallbackRunnable implements Runnable {
    final Audio554452 outer;
    final AudioItem item;

    Audio554452TrackInfoFallbackRunnable(final Audio554452 parentActivity, final AudioItem item) {
        this.outer = parentActivity;
        this.item = item;
    }

    @Override
    public final void run() {
        outer.removeDialog(Audio554452.DIALOG_PROGRESS);
        // Nulling the pending task and item leaves no fetch recorded as still running.
        outer.pendingTask = null;
        outer.pendingItem = null;
        // The scroll position goes back to the top for the newly shown item.
        outer.trackInfoScrollY = 0;
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        // The views are bound by showDialog, after the fields are set.
        outer.showingTrackInfo = true;
        outer.showDialog(Audio554452.DIALOG_TRACK_INFO);
    }
}
