/*
 * Callback that, once a track-info lookup for item finishes, removes dialog 3, clears metadataTask
 * and pendingItem, fills audio's fields with the item's title and description plus any artist,
 * album and year, and shows dialog 2.
 */
package com.ZenbeRel.QiroaahMummarLengkap;

final class Audio223089TrackInfoCallback implements TrackInfoCallback {
  final Audio223089 audio;
  
  final AudioItem item;
  
  Audio223089TrackInfoCallback(Audio223089 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    this.audio.removeDialog(3);
    this.audio.metadataTask = null;
    this.audio.trackInfoTitle = this.item.title;
    // A null trackInfo still shows dialog 2, with artist, album and year blanked.
    if (trackInfo != null) {
      this.audio.trackInfoArtist = trackInfo.artist;
      this.audio.trackInfoAlbum = trackInfo.album;
      this.audio.trackInfoYear = trackInfo.year;
    } else {
      this.audio.trackInfoArtist = "";
      this.audio.trackInfoAlbum = "";
      this.audio.trackInfoYear = "";
    } 
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    this.audio.trackInfoScrollY = 0;
    this.audio.showingTrackInfo = true;
    this.audio.pendingItem = null;
    this.audio.showDialog(2);
  }
}
