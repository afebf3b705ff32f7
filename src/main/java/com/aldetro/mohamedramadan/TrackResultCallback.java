package com.aldetro.mohamedramadan;

final class TrackResultCallback implements StreamInfoTask.LoadListener
{
	final Audio554450 activity;
	final AudioItem audioItem;

	TrackResultCallback(final Audio554450 audio, final AudioItem audioItem) 
	{
		this.activity = audio;
		this.audioItem = audioItem;
	}

	@Override
	public final void onLoaded(final TrackMetadata trackResult)
	{
		Audio554450.onTrackResult(this.activity, this.audioItem, trackResult);
	}

	@Override
	public final void onError(final String url, final int responseCode)
	{
		// Only codes -3 and -1 store the URL on the activity; every other code is ignored.
		if ((responseCode == -3) || (responseCode == -1))
		{
			this.activity.lastBadHtml = url;
		}
	}
}
