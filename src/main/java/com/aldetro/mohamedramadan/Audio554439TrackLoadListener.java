package com.aldetro.mohamedramadan;

final class Audio554439TrackLoadListener implements StreamInfoTask.LoadListener {
    final Audio554439 audio;
    final AudioItem item;

    Audio554439TrackLoadListener(Audio554439 activity, AudioItem audioItem) {
        audio = activity;
        item = audioItem;
    }

    @Override
    public final void onLoaded(TrackMetadata metadata) {
        audio.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String url, int errorType) {
        // Only error types -3 and -1 keep the URL; other errors are dropped without any feedback.
        if (errorType == -3 || errorType == -1) {
            audio.lastBadHtml = url;
        }
    }
}
