package com.aldetro.mohamedramadan;

/**
 * Fallback that shows only the item's title and description, with every other field blank.
 */
final class Audio554442TrackInfoFallbackRunnable
    implements Runnable
{

    final Audio554442 audio;
    final AudioItem item;

    Audio554442TrackInfoFallbackRunnable(Audio554442 audio554442, AudioItem audioitem)
    {
        audio = audio554442;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        audio.metadataTask = null;
        audio.pendingTrackItem = null;
        // Here the scroll reset runs before the fields are set; showDialog binds them.
        audio.trackInfoScrollY = 0;
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
