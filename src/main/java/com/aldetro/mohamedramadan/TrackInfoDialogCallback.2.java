package com.aldetro.mohamedramadan;

final class TrackInfoDialogCallback
  implements TrackInfoCallback
{
  final Audio554449 owner;
  final AudioItem item;

  TrackInfoDialogCallback(Audio554449 activity, AudioItem item)
  {
    this.owner = activity;
    this.item = item;
  }

  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.owner.removeDialog(3);
    Audio554449.access$5300(this.owner);
    this.owner.trackInfoTitle = this.item.title;
    // A null result blanks artist, album and year, so the dialog never shows values from a
    // previously viewed track.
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
    // Always blanked on this path. Title and description come from the item whether or not a
    // result arrived.
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    Audio554449.access$5100(this.owner);
    this.owner.showingTrackInfo = true;
    Audio554449.access$5500(this.owner);
    this.owner.showDialog(2);
  }
}
