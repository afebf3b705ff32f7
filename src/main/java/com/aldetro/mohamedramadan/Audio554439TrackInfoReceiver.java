package com.aldetro.mohamedramadan;

final class Audio554439TrackInfoReceiver implements TrackInfoCallback {
    final Audio554439 audio;
    final AudioItem item;

    Audio554439TrackInfoReceiver(Audio554439 activity, AudioItem audioItem) {
        audio = activity;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // Dialog 3 is removed before dialog 2 opens. All fields are set before
        // showDialog binds them. A null info still opens the dialog, with empty
        // artist, album and year.
        audio.removeDialog(Audio554439.DLG_DYNA_RETRIEVING);
        audio.metadataTask = null;
        audio.pendingItem = null;
        audio.trackInfoTitle = item.title;
        if (info != null) {
            audio.trackInfoArtist = info.artist;
            audio.trackInfoAlbum = info.album;
            audio.trackInfoYear = info.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }

        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.showingTrackInfo = true;
        audio.trackInfoScrollY = 0;
        audio.showDialog(Audio554439.DLG_DYNA_TRACK_INFO);
    }
}
