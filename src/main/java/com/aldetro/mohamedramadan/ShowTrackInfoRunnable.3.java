package com.aldetro.mohamedramadan;

final class ShowTrackInfoRunnable
  implements Runnable
{
  final Audio554449 owner;
  final AudioItem item;

  ShowTrackInfoRunnable(Audio554449 activity, AudioItem item)
  {
    this.owner = activity;
    this.item = item;
  }

  /**
   * The path taken when there is no lookup result. Every looked-up field is cleared, and only the
   * item's title and description are shown.
   */
  public final void run()
  {
    this.owner.removeDialog(3);
    Audio554449.access$5300(this.owner);
    Audio554449.access$5500(this.owner);
    this.owner.trackInfoTitle = this.item.title;
    this.owner.trackInfoArtist = "";
    this.owner.trackInfoAlbum = "";
    this.owner.trackInfoYear = "";
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    Audio554449.access$5100(this.owner);
    this.owner.showingTrackInfo = true;
    this.owner.showDialog(2);
  }
}
