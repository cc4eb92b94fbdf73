package com.ZenbeRel.QiroaahMummarLengkap;

final class Audio223089$18 implements Runnable {
  final Audio223089 audio;
  
  final AudioItem item;
  
  Audio223089$18(Audio223089 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }
  
  @Override
  public final void run() {
    // Same steps as the trackInfo callback, but with no track info: artist, album, year and
    // shoutcast are always blank.
    this.audio.removeDialog(3);
    Audio223089.access$5300(this.audio);
    Audio223089.access$5500(this.audio);
    this.audio.trackTitle = this.item.title;
    this.audio.trackArtist = "";
    this.audio.trackAlbum = "";
    this.audio.trackYear = "";
    this.audio.trackShoutcast = "";
    this.audio.trackDescription = this.item.description;
    Audio223089.access$5100(this.audio);
    this.audio.showingTrackInfo = true;
    this.audio.showDialog(2);
  }
}
