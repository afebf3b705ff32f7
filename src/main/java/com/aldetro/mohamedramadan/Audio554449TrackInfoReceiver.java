/*
 * Handles a finished track-info lookup for one item on the owning activity. It removes dialog 3
 * and clears the pending task and item. Title and description come from the item, and artist,
 * album and year come from the result, or are empty strings when the result is null. The comment
 * field is always cleared, the scroll reset to the top and dialog 2 shown.
 */
package com.aldetro.mohamedramadan;

final class Audio554449TrackInfoReceiver
  implements TrackInfoCallback
{
  final Audio554449 owner;
  final AudioItem item;

  Audio554449TrackInfoReceiver(Audio554449 activity, AudioItem item)
  {
    this.owner = activity;
    this.item = item;
  }

  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.owner.removeDialog(3);
    this.owner.metadataTask = null;
    this.owner.pendingTrackItem = null;
    this.owner.trackInfoTitle = this.item.title;
    if (trackInfo != null)
    {
      this.owner.trackInfoArtist = trackInfo.artist;
      this.owner.trackInfoAlbum = trackInfo.album;
      this.owner.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.owner.trackInfoArtist = "";
      this.owner.trackInfoAlbum = "";
      this.owner.trackInfoYear = "";
    }
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    this.owner.showingTrackInfo = true;
    this.owner.trackInfoScrollY = 0;
    this.owner.showDialog(2);
  }
}
