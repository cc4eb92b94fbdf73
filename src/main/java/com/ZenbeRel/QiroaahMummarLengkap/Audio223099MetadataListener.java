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

  Audio223099MetadataListener(Audio223099 audio_, AudioItem audioitem)
  {
    this.audio = audio_;
    this.item = audioitem;
  }

  @Override
  public final void onTrackInfo(TrackInfo2 streammetadata)
  {
    this.audio.showTrackInfo(this.item, streammetadata);
  }

  @Override
  public final void onError(String badHTML, int code)
  {
    // Only codes -3 and -1 keep the item's URL in lastBadHtml; other errors are ignored.
    if ((code == -3) || (code == -1))
      this.audio.lastBadHtml = this.item.uri;
  }
}
