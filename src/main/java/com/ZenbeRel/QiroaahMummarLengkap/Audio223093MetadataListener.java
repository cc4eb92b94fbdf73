package com.ZenbeRel.QiroaahMummarLengkap;

final class Audio223093MetadataListener
  implements MetadataTask.OnTrackInfoListener
{
  final Audio223093 outer;
  final AudioItem item;
  
  Audio223093MetadataListener(Audio223093 activity, AudioItem audioItem)
  {
    this.outer = activity;
    this.item = audioItem;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo2 trackInfo)
  {
    this.outer.showTrackInfo(this.item, trackInfo);
  }
  
  @Override
  public final void onError(String message, int code)
  {
    // Only codes -3 and -1 store the item's uri in lastHtml; any other code is ignored.
    if ((code == -3) || (code == -1)) {
      this.outer.lastHtml = this.item.uri;
    }
  }
}
