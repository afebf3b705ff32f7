/*
 * Relays the result of a stream info load to an Audio608919 screen: loaded metadata is shown for
 * the stored item, and error codes -3 or -1 record the failing url in lastBadHtml.
 */
package com.aldetro.mohamedramadan;

final class Audio608919TrackLoadListener
  implements StreamInfoTask.LoadListener
{
  final Audio608919 audio;
  final AudioItem item;

  Audio608919TrackLoadListener(Audio608919 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onLoaded(TrackMetadata metadata)
  {
    this.audio.showTrackInfo(this.item, metadata);
  }

  @Override
  public final void onError(String url, int code)
  {
    // Only codes -3 and -1 keep the stream url; other errors are dropped.
    if ((code == -3) || (code == -1))
      this.audio.lastBadHtml = url;
  }
}
