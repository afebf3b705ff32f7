package com.aldetro.mohamedramadan;

/**
 * Callback that fills the track info fields for one item and swaps dialog 3 for dialog 2.
 */
final class Audio554442TrackInfoReceiver
    implements TrackInfoCallback
{

    final Audio554442 audio;
    final AudioItem item;

    Audio554442TrackInfoReceiver(Audio554442 audio554442, AudioItem audioitem)
    {
        audio = audio554442;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        audio.removeDialog(3);
        audio.metadataTask = null;
        audio.pendingTrackItem = null;
        audio.trackInfoTitle = item.title;
        // A null result still shows the dialog, with blank artist, album and year.
        if (trackinfo != null)
        {
            audio.trackInfoArtist = trackinfo.artist;
            audio.trackInfoAlbum = trackinfo.album;
            audio.trackInfoYear = trackinfo.year;
        } else
        {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        // Always cleared, whatever the result.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // All fields are assigned before showDialog binds them, so the views show this item's values.
        audio.showingTrackInfo = true;
        audio.trackInfoScrollY = 0;
        audio.showDialog(2);
    }
}
