/*
 * Callback that closes dialog 3, clears the pending track-info request and shows dialog 2. The
 * dialog holds the item's title and description plus the artist, album and year from the result.
 */
package com.aldetro.mohamedramadan;

final class TrackInfoCallbackImpl implements TrackInfoCallback {
	
	final Audio554444 ma;
	final AudioItem item;
	
	TrackInfoCallbackImpl(final Audio554444 ma, 
				final AudioItem item) {
		this.ma = ma;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo data) {
		ma.removeDialog(3);

		ma.trackInfoTask = null;
		ma.pendingTrackInfoItem = null;
		
		ma.trackInfoTitle = item.title;
		// A null result blanks artist, album and year instead of failing.
		if(data != null) {
			ma.trackInfoArtist = data.artist;
			ma.trackInfoAlbum = data.album;
			ma.trackInfoYear = data.year;
		} else {
			ma.trackInfoArtist = "";
			ma.trackInfoAlbum = "";
			ma.trackInfoYear = "";
		}
		ma.trackInfoShoutcast = "";
		ma.trackInfoDescription = item.description;

		ma.showingTrackInfo = true;

		ma.trackInfoScrollY = 0;
		ma.showDialog(2);
	}

}
