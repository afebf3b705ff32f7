/*
 * Finishes a track-info lookup for one item on the activity. It closes the progress dialog and
 * clears the pending task and item. Title and description always come from the item; artist, album
 * and year come from the result, or are blanked when the result is null. The comment is cleared,
 * the scroll reset to the top and the info dialog shown.
 */
package com.aldetro.mohamedramadan;

final class Audio554448TrackInfoReceiver
 implements TrackInfoCallback
{
	
	final Audio554448 audio;
	final AudioItem item;
	
	Audio554448TrackInfoReceiver(Audio554448 audio, AudioItem item)
	{
		
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		
		audio.removeDialog(Audio554448.DLG_DYNA_RETRIEVING);
		audio.metadataTask = null; audio.pendingItem = null;
		audio.trackTitle = item.title;
		if (trackinfo != null)
		{
			
			audio.trackArtist = trackinfo.artist;
			audio.trackAlbum = trackinfo.album;
			audio.trackInfoYear = trackinfo.year;
			
		} else
		{
			
			audio.trackArtist = "";
			audio.trackAlbum = "";
			audio.trackInfoYear = "";
			
		}
		audio.trackComment = "";
		audio.trackInfoDescription = item.description;
		audio.showingTrackInfo = true;
		audio.trackInfoScrollY = 0;
		audio.showDialog(Audio554448.DLG_DYNA_TRACK_INFO);
	}
	
}
