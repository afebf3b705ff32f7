/*
 * Fills the owning activity's track-info fields for an item when no metadata was looked up. Title
 * and description come from the item and every other field is blanked. It also removes dialog 3,
 * clears the pending task and item, resets the scroll to the top and shows dialog 2.
 */
package com.aldetro.mohamedramadan;

final class Audio554449TrackInfoFallbackRunnable
  implements Runnable
{
  final Audio554449 owner;
  final AudioItem item;

  Audio554449TrackInfoFallbackRunnable(Audio554449 activity, AudioItem item)
  {
    this.owner = activity;
    this.item = item;
  }

  public final void run()
  {
    this.owner.removeDialog(3);
    this.owner.metadataTask = null;
    this.owner.pendingTrackItem = null;
    this.owner.trackInfoScrollY = 0;
    this.owner.trackInfoTitle = this.item.title;
    this.owner.trackInfoArtist = "";
    this.owner.trackInfoAlbum = "";
    this.owner.trackInfoYear = "";
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    this.owner.showingTrackInfo = true;
    this.owner.showDialog(2);
  }
}
