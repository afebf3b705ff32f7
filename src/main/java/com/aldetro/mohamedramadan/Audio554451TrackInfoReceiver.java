/*
 * Callback that takes a looked-up TrackInfo for one AudioItem, copies its artist, album and year
 * into the activity's info fields, and opens the track-info dialog. Title and description always
 * come from the item itself.
 */
package com.aldetro.mohamedramadan;

final class Audio554451TrackInfoReceiver implements TrackInfoCallback {
	final Audio554451 audio;
	final AudioItem item;

	Audio554451TrackInfoReceiver(
			Audio554451 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {				
		// Dialog 3 is removed before dialog 2 is shown.
		this.audio.removeDialog(Audio554451.DLG_DYNA_RETRIEVING);
		// Clearing metadataTask and pendingItem drops the lookup state once a result arrives.
		this.audio.metadataTask = null;
		this.audio.pendingItem = null;
		this.audio.infoTitle = this.item.title;
		// A null TrackInfo blanks artist, album and year, so nothing from an earlier track is
		// left.
		if (info != null) {
			this.audio.infoArtist = info.artist;
			this.audio.infoAlbum = info.album;
			this.audio.infoYear = info.year;
		} else {
			this.audio.infoArtist = "";
			this.audio.infoAlbum = "";
			this.audio.infoYear = "";
		}
		// The comment field is always cleared.
		this.audio.infoComment = "";
		this.audio.infoDescription = this.item.description;
		this.audio.showingTrackInfo = true;
		// The scroll position resets to the top before the dialog opens.
		this.audio.trackInfoScrollY = 0;
		this.audio.showDialog(Audio554451.DLG_DYNA_TRACK_INFO);
	}
}
