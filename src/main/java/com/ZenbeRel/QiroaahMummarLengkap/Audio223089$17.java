package com.ZenbeRel.QiroaahMummarLengkap;

final class Audio223089$17 implements TrackInfoCallback {
  final Audio223089 audio;
  
  final AudioItem item;
  
  Audio223089$17(Audio223089 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    // Dialog 3 is removed first. Dialog 2 is shown last so it sees the filled fields. A null
    // trackInfo blanks artist, album and year rather than keeping values from an earlier track.
    this.audio.removeDialog(3);
    Audio223089.access$5300(this.audio);
    this.audio.trackTitle = this.item.title;
    if (trackInfo != null) {
      this.audio.trackArtist = trackInfo.artist;
      this.audio.trackAlbum = trackInfo.album;
      this.audio.trackYear = trackInfo.year;
    } else {
      this.audio.trackArtist = "";
      this.audio.trackAlbum = "";
      this.audio.trackYear = "";
    } 
    this.audio.trackShoutcast = "";
    this.audio.trackDescription = this.item.description;
    Audio223089.access$5100(this.audio);
    this.audio.showingTrackInfo = true;
    Audio223089.access$5500(this.audio);
    this.audio.showDialog(2);
  }
}
