package com.aldetro.mohamedramadan;

/**
 * This shows track info with only the title and description, the same fields a null lookup result
 * gives.
 */
final class ShowTrackInfoRunnable implements Runnable {
    final AudioItem item;
    final Audio554446 audio;

    ShowTrackInfoRunnable(Audio554446 a, AudioItem i) {
        audio = a;
        item = i;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.removeSearchingForTrackInfoMessage();
        // Auto-hide is armed here before the fields are set and the dialog is shown.
        audio.ensureAutoHideTrackInfo();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.doClipboard();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
