package com.aldetro.mohamedramadan;

final class Audio554439TrackInfoFallbackRunnable implements Runnable {
    final Audio554439 audio;
    final AudioItem item;

    Audio554439TrackInfoFallbackRunnable(Audio554439 activity, AudioItem audioItem) {
        audio = activity;
        item = audioItem;
    }

    @Override
    public final void run() {
        // Opens the dialog with only the item's title and description. The other fields are
        // cleared so nothing from an earlier track remains.
        audio.removeDialog(Audio554439.DLG_DYNA_RETRIEVING);
        audio.metadataTask = null;
        audio.pendingItem = null;
        audio.trackInfoScrollY = 0;
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.showingTrackInfo = true;
        audio.showDialog(Audio554439.DLG_DYNA_TRACK_INFO);
    }
}
