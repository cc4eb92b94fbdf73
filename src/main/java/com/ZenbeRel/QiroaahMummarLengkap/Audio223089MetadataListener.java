package com.ZenbeRel.QiroaahMummarLengkap;

final class Audio223089MetadataListener implements MetadataTask.OnTrackInfoListener {
  final Audio223089 audio;
  
  final AudioItem item;
  
  Audio223089MetadataListener(Audio223089 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo2 metadata) {
    this.audio.showTrackInfo(this.item, metadata);
  }
  
  @Override
  public final void onError(String message, int code) {
    // Only codes -3 and -1 record the item's uri. Other error codes are dropped without effect.
    if (code == -3 || code == -1)
      this.audio.lastBad7Html = this.item.uri; 
  }
}
