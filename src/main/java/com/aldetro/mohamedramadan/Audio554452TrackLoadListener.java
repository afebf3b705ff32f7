package com.aldetro.mohamedramadan;

final class Audio554452TrackLoadListener implements StreamInfoTask.LoadListener {
    final Audio554452 outer;
    final AudioItem val$item;

    Audio554452TrackLoadListener(final Audio554452 parentActivity, final AudioItem item) {
        outer = parentActivity;
        val$item = item;
    }

    @Override
    public final void onLoaded(final TrackMetadata result) {
        outer.showTrackInfo(val$item, result);
    }

    @Override
    public final void onError(final String html, final int code) {
        // Keep the HTML of a response with one of these codes.
        if (code == -3 || code == -1) {
            // Any other code leaves lastBadHtml holding the body of an earlier -3 or -1 response.
            outer.lastBadHtml = html;
        }
    }

}
