package com.aldetro.mohamedramadan;

final class Audio554448$18
 implements Runnable
{
	
	final Audio554448 audio;
	final AudioItem item;
	
	Audio554448$18(Audio554448 audio, AudioItem item)
	{
		
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void run()
	{
		
		// Fallback without track info: only title and path come from item, and the other fields
		// are blanked.
		audio.removeDialog(3);
		Audio554448.access$5300(audio);
		Audio554448.access$5500(audio);
		audio.trackTitle = item.title;
		audio.trackArtist = "";
		audio.trackAlbum = "";
		audio.trackGenre = "";
		audio.trackComment = "";
		audio.trackPath = item.path;
		Audio554448.access$5100(audio);
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
	
}
