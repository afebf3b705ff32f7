/*
 * Runnable that opens Audio608919's track-info dialog from only the item's title and description.
 * It first removes the getting-track-info dialog and clears the pending task and item.
 */
package com.aldetro.mohamedramadan;

final class Audio608919TrackInfoFallbackRunnable
  implements Runnable
{
  final Audio608919 audio;
  final AudioItem item;

  Audio608919TrackInfoFallbackRunnable(Audio608919 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.audio.removeDialog(Audio608919.GETTING_TRACK_INFO_DIALOG);
    this.audio.trackInfoTask = null;
    this.audio.pendingItem = null;
    this.audio.trackInfoScrollY = 0;
    this.audio.trackInfoTitle = this.item.title;
    // Artist, album, year and shoutcast are blanked, so no value from an earlier item stays on
    // screen.
    this.audio.trackInfoArtist = "";
    this.audio.trackInfoAlbum = "";
    this.audio.trackInfoYear = "";
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    this.audio.showingTrackInfo = true;
    this.audio.showDialog(Audio608919.TRACK_INFO_DIALOG);
  }
}
