package com.aldetro.mohamedramadan;

/**
 * Listener for one item's metadata load.
 */
final class Audio554442TrackLoadListener implements StreamInfoTask.LoadListener {
    final Audio554442 audio;
    final AudioItem item;

    Audio554442TrackLoadListener(Audio554442 audio554442, AudioItem audioitem)
    {
        audio = audio554442;
        item = audioitem;
    }

    @Override
    public final void onLoaded(TrackMetadata trackmetadata)
    {
        audio.showTrackInfoDialog(item, trackmetadata);
    }

    @Override
    public final void onError(String url, int i)
    {
        // Only error codes -3 and -1 keep the stream URL; other errors are ignored.
        if (i == -3 || i == -1)
        {
            audio.lastBadHtml = url;
        }
    }
}
