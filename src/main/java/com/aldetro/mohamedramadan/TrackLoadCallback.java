package com.aldetro.mohamedramadan;

final class TrackLoadCallback implements StreamInfoTask.LoadListener
{
    final Audio554453 outer;

    TrackLoadCallback(Audio554453 outer, AudioItem audioItem)
    {
        this.outer = outer;
        this.audioItem = audioItem;
    }

    @Override
    public final void onLoaded(TrackMetadata track)
    {
        outer.showTrackInfo(audioItem, track);
    }

    @Override
    public final void onError(String url, int statusCode)
    {
        // Only codes -3 and -1 keep the stream URL in lastBadHtml. Every other code is ignored.
        if (statusCode == -3 || statusCode == -1)
        {
            outer.lastBadHtml = url;
        }
    }

    final AudioItem audioItem;
}
