/*
 * Runnable that closes the stream-info dialog and clears the outer activity's pending lookup. It
 * then fills the track-info fields from the item alone and opens the track-info dialog. Every
 * field is set before showDialog, since that dialog is built from them.
 */
package com.aldetro.mohamedramadan;

final class Audio554453TrackInfoFallbackRunnable implements Runnable
{
    Audio554453TrackInfoFallbackRunnable(Audio554453 outer, AudioItem audioItem)
    {
        this.outer = outer;
        this.audioItem = audioItem;
    }
    
    @Override
    public final void run()
    {
        outer.removeDialog(Audio554453.DIALOG_STREAM_INFO);
        // Clearing the task and the pending item marks the lookup as finished.
        outer.trackInfoTask = null;
        outer.gettingTrackInfoItem = null;
        // Only title and description are filled, and all other fields are blank.
        outer.trackInfoScrollY = 0;
        outer.trackInfoTitle = audioItem.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = audioItem.description;
        outer.showingTrackInfo = true;
        outer.showDialog(Audio554453.DIALOG_TRACK_INFO);
    }
    
    final Audio554453 outer;
    final AudioItem audioItem;
}
