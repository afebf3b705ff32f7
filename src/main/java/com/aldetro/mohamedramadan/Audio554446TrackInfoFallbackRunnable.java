package com.aldetro.mohamedramadan;

/**
 * This shows track info with only the title and description, the same fields a null lookup result
 * gives.
 */
final class Audio554446TrackInfoFallbackRunnable implements Runnable {
    final AudioItem item;
    final Audio554446 audio;

    Audio554446TrackInfoFallbackRunnable(Audio554446 a, AudioItem i) {
        audio = a;
        item = i;
    }

    @Override
    public final void run() {
        audio.removeDialog(Audio554446.DIALOG_GET_TRACK_INFO_PROGRESS);
        audio.trackInfoTask = null;
        audio.trackInfoItem = null;
        // The scroll offset is reset here before the fields are set and the dialog is shown.
        audio.trackInfoScrollY = 0;
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.showingTrackInfo = true;
        audio.showDialog(Audio554446.DIALOG_TRACK_INFO);
    }
}
