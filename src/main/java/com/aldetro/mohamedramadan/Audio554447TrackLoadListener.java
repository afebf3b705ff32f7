package com.aldetro.mohamedramadan;

final class Audio554447TrackLoadListener implements StreamInfoTask.LoadListener {
    final Audio554447 owner;
    final AudioItem item;
    
    Audio554447TrackLoadListener(Audio554447 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void onLoaded(TrackMetadata meta) {
        owner.showTrackInfo(item, meta);
    }
    
    @Override
    public final void onError(String url, int statusCode) {
        // Only status codes -3 and -1 record the stream URL on the owner. Other codes are ignored.
        if (statusCode == -3 || statusCode == -1) {
            owner.lastBadHtml = url;
        }
    }
}
