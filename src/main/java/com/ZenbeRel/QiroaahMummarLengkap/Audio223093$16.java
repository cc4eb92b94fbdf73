package com.ZenbeRel.QiroaahMummarLengkap;

final class Audio223093$16
  implements MetadataTask2.LoadListener
{
  final Audio223093 outer;
  final AudioItem item;
  
  Audio223093$16(Audio223093 activity, AudioItem audioItem)
  {
    this.outer = activity;
    this.item = audioItem;
  }
  
  @Override
  public final void onLoaded(TrackInfo2 trackInfo)
  {
    Audio223093.access$3300(this.outer, this.item, trackInfo);
  }
  
  @Override
  public final void onMessage(String message, int code)
  {
    // Only codes -3 and -1 store the message in infoError; any other code is ignored.
    if ((code == -3) || (code == -1)) {
      this.outer.infoError = message;
    }
  }
}
