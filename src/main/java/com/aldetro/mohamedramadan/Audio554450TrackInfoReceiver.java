/*
 * Receives a metadata lookup result for one playlist item: removes the progress dialog, calls
 * clearTrackInfoTask, copies the result's artist, album and year along with the item's title and
 * description into the activity, then prepares and opens the track info dialog.
 */
package com.aldetro.mohamedramadan;

final class Audio554450TrackInfoReceiver implements TrackInfoCallback
{
	final Audio554450 activity;
	final AudioItem audioItem;

	Audio554450TrackInfoReceiver(final Audio554450 audio, final AudioItem audioItem) 
	{
		this.activity = audio;
		this.audioItem = audioItem;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo)
	{
		this.activity.removeDialog(Audio554450.DLG_DYNA_RETRIEVING);

		Audio554450.clearTrackInfoTask(this.activity);

		this.activity.infoTitle = this.audioItem.title;

		// A null result still opens the dialog, with those three fields blank.
		if (trackInfo == null)
		{
			this.activity.infoArtist = "";
			this.activity.infoAlbum = "";
			this.activity.infoYear = "";
		}
		else
		{
			this.activity.infoArtist = trackInfo.artist;
			this.activity.infoAlbum = trackInfo.album;
			this.activity.infoYear = trackInfo.year;
		}

		this.activity.infoComment = "";
		this.activity.infoDescription = this.audioItem.description;

		this.activity.showingTrackInfo = true;

		Audio554450.prepareTrackInfoDialog(this.activity);

		this.activity.showDialog(Audio554450.DLG_DYNA_TRACK_INFO);
	}
}
