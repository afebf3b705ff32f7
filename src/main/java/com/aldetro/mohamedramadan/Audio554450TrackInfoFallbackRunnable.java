/*
 * Shows the track info dialog with only the item's title and description, for when no metadata was
 * read: it removes the progress dialog, calls clearTrackInfoTask, blanks artist, album, year and
 * comment, and opens the dialog.
 */
package com.aldetro.mohamedramadan;

final class Audio554450TrackInfoFallbackRunnable implements Runnable
{
	final Audio554450 activity;
	final AudioItem audioItem;

	Audio554450TrackInfoFallbackRunnable(final Audio554450 audio, final AudioItem audioItem) 
	{
		this.activity = audio;
		this.audioItem = audioItem;
	}

	@Override
	public final void run()
	{
		this.activity.removeDialog(Audio554450.DLG_DYNA_RETRIEVING);

		Audio554450.clearTrackInfoTask(this.activity);

		// Called before the fields are set, whereas Audio554450TrackInfoReceiver calls it after
		// updating them.
		Audio554450.prepareTrackInfoDialog(this.activity);
		this.activity.infoTitle = this.audioItem.title;

		this.activity.infoArtist = "";
		this.activity.infoAlbum = "";
		this.activity.infoYear = "";

		this.activity.infoComment = "";
		this.activity.infoDescription = this.audioItem.description;

		this.activity.showingTrackInfo = true;

		this.activity.showDialog(Audio554450.DLG_DYNA_TRACK_INFO);
	}
}
