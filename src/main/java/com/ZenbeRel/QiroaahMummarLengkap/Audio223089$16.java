package com.ZenbeRel.QiroaahMummarLengkap;

final class Audio223089$16 implements MetadataLoadTask.LoadListener {
  final Audio223089 audio;
  
  final AudioItem item;
  
  Audio223089$16(Audio223089 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }
  
  @Override
  public final void onMetadataLoaded(StreamMetadata metadata) {
    Audio223089.access$3300(this.audio, this.item, metadata);
  }
  
  @Override
  public final void onError(String message, int code) {
    // Only codes -3 and -1 record the message. Other error codes are dropped without any effect.
    if (code == -3 || code == -1)
      this.audio.lastErrorMessage = message; 
  }
}
