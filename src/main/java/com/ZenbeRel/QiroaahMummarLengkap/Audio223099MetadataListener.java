package com.ZenbeRel.QiroaahMummarLengkap;

/**
 * Listener bound to one AudioItem; loaded metadata is handed back to the activity together with
 * that item.
 */
final class Audio223099MetadataListener
  implements MetadataTask.OnTrackInfoListener
{
  final Audio223099 audio;
  final AudioItem item;

  Audio223099MetadataListener(Audio223099 activity, AudioItem audioItem)
  {
    this.audio = activity;
    this.item = audioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo2 trackInfo)
  {
    this.audio.showTrackInfo(this.item, trackInfo);
  }

  @Override
  public final void onError(String badHTML, int code)
  {
    // Only codes -3 and -1 keep the item's URL in lastBadHtml; other errors are ignored.
    if ((code == -3) || (code == -1))
      this.audio.lastBadHtml = this.item.uri;
  }
}
