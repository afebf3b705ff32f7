package com.aldetro.mohamedramadan;

final class TrackMetadataCallback
  implements StreamInfoTask.LoadListener
{
  final Audio554449 owner;
  final AudioItem item;

  TrackMetadataCallback(Audio554449 activity, AudioItem item)
  {
    this.owner = activity;
    this.item = item;
  }

  public final void onLoaded(TrackMetadata result)
  {
    // Passes both the item and the result to the owning activity.
    this.owner.showTrackInfo(this.item, result);
  }

  public final void onError(String url, int code)
  {
    // Only these two codes keep the URL on the owner. Any other error code is ignored.
    if ((code == -3) || (code == -1))
      this.owner.lastBadHtml = url;
  }
}
