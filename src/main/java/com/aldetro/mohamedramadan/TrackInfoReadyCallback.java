/*
 * Receives fetched track metadata, copies it into the Audio554453 track-info fields and swaps the
 * stream-info dialog for the track-info dialog; a null result blanks artist, album and year
 * instead.
 */
package com.aldetro.mohamedramadan;

final class TrackInfoReadyCallback implements TrackInfoCallback
{
    TrackInfoReadyCallback(Audio554453 outer, AudioItem audioItem)
    {
        this.outer = outer;
        this.audioItem = audioItem;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        outer.removeDialog(Audio554453.DIALOG_STREAM_INFO);
        // Clearing the task and pending item marks the lookup as finished.
        outer.trackInfoTask = null;
        outer.gettingTrackInfoItem = null;
        // Title and description always come from the audio item, so they show even when the lookup
        // returned nothing.
        outer.trackInfoTitle = audioItem.title;
        
        if (trackInfo != null)
        {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        }
        else
        {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = audioItem.description;
        
        // All fields are assigned before dialog 2 opens and binds them, so the dialog shows the
        // new values.
        outer.showingTrackInfo = true;
        outer.trackInfoScrollY = 0;
        outer.showDialog(Audio554453.DIALOG_TRACK_INFO);
    }
    
    final Audio554453 outer;
    final AudioItem audioItem;
}
