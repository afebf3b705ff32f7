package com.aldetro.mohamedramadan;

final class Audio554448TrackInfoFallbackRunnable
 implements Runnable
{
	
	final Audio554448 audio;
	final AudioItem item;
	
	Audio554448TrackInfoFallbackRunnable(Audio554448 audio, AudioItem item)
	{
		
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void run()
	{
		
		// Fallback without track info: only title and description come from item, and the other
		// fields are blanked.
		audio.removeDialog(Audio554448.DLG_DYNA_RETRIEVING);
		audio.metadataTask = null; audio.pendingItem = null;
		audio.trackInfoScrollY = 0;
		audio.trackTitle = item.title;
		audio.trackArtist = "";
		audio.trackAlbum = "";
		audio.trackInfoYear = "";
		audio.trackComment = "";
		audio.trackInfoDescription = item.description;
		audio.showingTrackInfo = true;
		audio.showDialog(Audio554448.DLG_DYNA_TRACK_INFO);
	}
	
}
