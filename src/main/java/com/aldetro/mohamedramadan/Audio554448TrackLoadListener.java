package com.aldetro.mohamedramadan;

final class Audio554448TrackLoadListener
 implements StreamInfoTask.LoadListener
{
	
	final Audio554448 audio;
	final AudioItem item;
	
	Audio554448TrackLoadListener(Audio554448 audio, AudioItem item)
	{
		
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onLoaded(TrackMetadata trackmetadata)
	{
		
		audio.showTrackInfo(item, trackmetadata);
	}

	@Override
	public final void onError(String url, int errorCode)
	{
		
		// Only error codes -3 and -1 store the URL; every other code is ignored.
		if (errorCode == -3 || errorCode == -1)
		{
			
			audio.lastBadHtml = url;
			
		}
	}
	
}
