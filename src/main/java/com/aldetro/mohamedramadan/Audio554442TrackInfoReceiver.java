package com.aldetro.mohamedramadan;

/**
 * Callback that fills the track info fields for one item and swaps dialog 3 for dialog 2.
 */
final class Audio554442TrackInfoReceiver
    implements TrackInfoCallback
{

    final Audio554442 this$0;
    final AudioItem val$a;

    Audio554442TrackInfoReceiver(Audio554442 audio554442, AudioItem audioitem)
    {
        this$0 = audio554442;
        val$a = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        this$0.removeDialog(3);
        this$0.metadataTask = null;
        this$0.pendingTrackItem = null;
        this$0.trackInfoTitle = val$a.title;
        // A null result still shows the dialog, with blank artist, album and year.
        if (trackinfo != null)
        {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        // Always cleared, whatever the result.
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$a.description;
        // All fields are assigned before showDialog binds them, so the views show this item's values.
        this$0.showingTrackInfo = true;
        this$0.trackInfoScrollY = 0;
        this$0.showDialog(2);
    }
}
