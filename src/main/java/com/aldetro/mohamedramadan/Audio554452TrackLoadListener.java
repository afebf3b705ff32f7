package com.aldetro.mohamedramadan;

final class Audio554452TrackLoadListener implements StreamInfoTask.LoadListener {
    final Audio554452 outer;
    final AudioItem item;

    Audio554452TrackLoadListener(final Audio554452 parentActivity, final AudioItem item) {
        outer = parentActivity;
        this.item = item;
    }

    @Override
    public final void onLoaded(final TrackMetadata result) {
        outer.showTrackInfo(item, result);
    }

    @Override
    public final void onError(final String url, final int code) {
        // Keep the stream URL of a failure with one of these codes.
        if (code == -3 || code == -1) {
            // Any other code leaves lastBadHtml holding the URL of an earlier -3 or -1 failure.
            outer.lastBadHtml = url;
        }
    }

}
