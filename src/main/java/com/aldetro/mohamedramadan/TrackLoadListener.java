package com.aldetro.mohamedramadan;

final class TrackLoadListener implements StreamInfoTask.LoadListener {
    final AudioItem item;
    final Audio554446 audio;

    TrackLoadListener(Audio554446 a, AudioItem i) {
        audio = a;
        item = i;
    }

    @Override
    public final void onLoaded(TrackMetadata metadata) {
        audio.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String url, int result) {
        // Only results -3 and -1 keep the stream URL. Other results leave lastBadHtml unchanged.
        if (result == -3 || result == -1)
            audio.lastBadHtml = url;
    }
}
