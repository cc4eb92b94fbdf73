package com.ZenbeRel.QiroaahMummarLengkap;

/**
 * Load listener for one AudioItem's metadata; results go to audio.
 */
final class Audio223154MetadataListener
  implements MetadataTask.OnTrackInfoListener
{
  
  final Audio223154 audio;
  final AudioItem item;
  
  Audio223154MetadataListener(final Audio223154 audio2, final AudioItem item2)
  {
    audio = audio2;
    item = item2;
  }
  
  @Override
  public final void onTrackInfo(final TrackInfo2 trackInfo)
  {
    audio.showTrackInfo(item, trackInfo);
  }
  
  @Override
  public final void onError(String string, final int i)
  {
    // Only codes -3 and -1 keep the item's uri in lastHtml; other codes are ignored.
    if (i == -3 || i == -1)
    {
      audio.lastHtml = item.uri;
    }
  }
}
