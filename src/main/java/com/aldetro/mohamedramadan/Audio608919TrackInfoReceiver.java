/*
 * Callback that turns a track-info result into Audio608919's track-info dialog. It removes the
 * getting-track-info dialog, clears the pending task and item, and sets every display field before
 * it opens the dialog.
 */
package com.aldetro.mohamedramadan;

final class Audio608919TrackInfoReceiver
  implements TrackInfoCallback
{
  final Audio608919 audio;
  final AudioItem item;

  Audio608919TrackInfoReceiver(Audio608919 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.audio.removeDialog(Audio608919.GETTING_TRACK_INFO_DIALOG);
    this.audio.trackInfoTask = null;
    this.audio.pendingItem = null;
    this.audio.trackInfoTitle = this.item.title;
    // When the result is null, artist, album and year are set blank instead, and the dialog still
    // opens.
    if (trackInfo != null)
    {
      this.audio.trackInfoArtist = trackInfo.artist;
      this.audio.trackInfoAlbum = trackInfo.album;
      this.audio.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.audio.trackInfoArtist = "";
      this.audio.trackInfoAlbum = "";
      this.audio.trackInfoYear = "";
    }
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    this.audio.showingTrackInfo = true;
    this.audio.trackInfoScrollY = 0;
    this.audio.showDialog(Audio608919.TRACK_INFO_DIALOG);
  }
}
