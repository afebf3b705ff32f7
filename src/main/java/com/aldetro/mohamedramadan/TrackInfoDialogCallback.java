/*
 * Called when track info for one AudioItem arrives: it closes the progress dialog, clears the
 * pending request on Audio554446, fills its track info fields from the item and result, and shows
 * the track info dialog.
 */
package com.aldetro.mohamedramadan;

final class TrackInfoDialogCallback implements TrackInfoCallback {
    final AudioItem item;
    final Audio554446 audio;

    TrackInfoDialogCallback(Audio554446 a, AudioItem i) {
        audio = a;
        item = i;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        audio.removeDialog(Audio554446.DIALOG_GET_TRACK_INFO_PROGRESS);
        audio.trackInfoTask = null;
        audio.trackInfoItem = null;
        audio.trackInfoTitle = item.title;

        // A null result sets artist, album and year to empty strings, so values from an earlier
        // track are not shown.
        if (trackInfo != null) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }

        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.showingTrackInfo = true;
        audio.trackInfoScrollY = 0;
        audio.showDialog(Audio554446.DIALOG_TRACK_INFO);
    }
}
