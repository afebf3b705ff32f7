package com.aldetro.mohamedramadan;

/**
 * Listener for one item's metadata load.
 */
final class Audio554442TrackLoadListener implements StreamInfoTask.LoadListener {
    final Audio554442 this$0;
    final AudioItem val$a;

    Audio554442TrackLoadListener(Audio554442 audio554442, AudioItem audioitem)
    {
        this$0 = audio554442;
        val$a = audioitem;
    }

    @Override
    public final void onLoaded(TrackMetadata trackmetadata)
    {
        this$0.showTrackInfoDialog(val$a, trackmetadata);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only error codes -3 and -1 keep the returned string; other errors are ignored.
        if (i == -3 || i == -1)
        {
            this$0.lastBadHtml = s;
        }
    }
}
