package com.aldetro.mohamedramadan;

final class Audio554443TrackLoadListener implements StreamInfoTask.LoadListener {
    final Audio554443 audio;
    final AudioItem item;
    
    Audio554443TrackLoadListener(Audio554443 audio, AudioItem audioitem) {
        this.audio = audio;
        item = audioitem;
    }
    
    @Override
    public final void onLoaded(TrackMetadata metadata) {
        audio.onTrackInfoReady(item, metadata);
    }
    
    @Override
    public final void onError(String url, int i) {
        // Only codes -3 and -1 keep the URL in lastBadHtml. Any other code is ignored.
        if (i == -3 || i == -1)
            audio.lastBadHtml = url;
    }
}
