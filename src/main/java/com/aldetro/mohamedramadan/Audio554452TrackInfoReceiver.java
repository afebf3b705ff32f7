/*
 * Callback that takes a track-info result for one AudioItem and shows it in Audio554452's
 * track-info dialog. It removes the progress dialog and clears the pending task and item. It
 * copies the title and description from the stored item, and the artist, album and year from the
 * result when one arrived.
 */
package com.aldetro.mohamedramadan;

final class Audio554452TrackInfoReceiver implements TrackInfoCallback {
    final Audio554452 outer;
    final AudioItem item;

    Audio554452TrackInfoReceiver(final Audio554452 parentActivity, final AudioItem item) {
        this.outer = parentActivity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo info) {
        outer.removeDialog(Audio554452.DIALOG_PROGRESS);
        outer.pendingTask = null;
        outer.pendingItem = null;
        outer.trackInfoTitle = item.title;
        if (info != null) {
            outer.trackInfoArtist = info.artist;
            outer.trackInfoAlbum = info.album;
            outer.trackInfoYear = info.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        // All fields are set before showDialog binds them, so the views show this item. Dialog 2
        // opens last.
        outer.showingTrackInfo = true;
        outer.trackInfoScrollY = 0;
        outer.showDialog(Audio554452.DIALOG_TRACK_INFO);
    }
}
