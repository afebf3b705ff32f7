package com.aldetro.mohamedramadan;

/**
 * Fallback that shows only the item's title and description, with every other field blank.
 */
final class Audio554442TrackInfoFallbackRunnable
    implements Runnable
{

    final Audio554442 this$0;
    final AudioItem val$a;

    Audio554442TrackInfoFallbackRunnable(Audio554442 audio554442, AudioItem audioitem)
    {
        this$0 = audio554442;
        val$a = audioitem;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        this$0.metadataTask = null;
        this$0.pendingTrackItem = null;
        // Here the scroll reset runs before the fields are set; showDialog binds them.
        this$0.trackInfoScrollY = 0;
        this$0.trackInfoTitle = val$a.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$a.description;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
