/*
 * Runnable for Audio554444 that clears its pending track-info request and resets the scroll. It
 * fills only the title and description from the item, blanks the other fields, and then swaps
 * dialog 3 for dialog 2.
 */
package com.aldetro.mohamedramadan;

final class ShowTrackInfoRunnable implements Runnable {
	
	final Audio554444 ma;
	final AudioItem item;
	
	ShowTrackInfoRunnable(final Audio554444 ma, 
				final AudioItem item) {
		this.ma = ma;
		this.item = item;
	}

	private void showTitleAndDescription() {
		ma.removeDialog(3);

		ma.trackInfoTask = null;
		ma.pendingTrackInfoItem = null;
		ma.trackInfoScrollY = 0;
		
		ma.trackInfoTitle = item.title;
		ma.trackInfoArtist = "";
		ma.trackInfoAlbum = "";
		ma.trackInfoYear = "";
		ma.trackInfoShoutcast = "";
		ma.trackInfoDescription = item.description;

		ma.showingTrackInfo = true;

		ma.showDialog(2);
	}

	@Override
	public final void run() {
		showTitleAndDescription();
	}

}
