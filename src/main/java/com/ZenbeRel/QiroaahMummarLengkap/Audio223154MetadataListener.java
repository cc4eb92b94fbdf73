package com.ZenbeRel.QiroaahMummarLengkap;

/**
 * Load listener for one AudioItem's metadata; results go to audio.
 */
final class Audio223154MetadataListener
  implements MetadataTask.OnTrackInfoListener
{
  
  final Audio223154 audio;
  final AudioItem item;
  
  Audio223154MetadataListener(final Audio223154 audio, final AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(final TrackInfo2 trackInfo)
  {
    audio.showTrackInfo(item, trackInfo);
  }
  
  @Override
  public final void onError(String html, final int code)
  {
    // Only codes -3 and -1 keep the item's uri in lastHtml; other codes are ignored.
    if (code == -3 || code == -1)
    {
      audio.lastHtml = item.uri;
    }
  }
}
