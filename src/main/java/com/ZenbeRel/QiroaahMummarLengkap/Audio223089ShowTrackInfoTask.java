/*
 * Runnable that fills audio's track-info fields from the item alone and shows dialog 2, after
 * removing dialog 3 and clearing metadataTask and pendingItem.
 */
package com.ZenbeRel.QiroaahMummarLengkap;

final class Audio223089ShowTrackInfoTask implements Runnable {
  final Audio223089 audio;
  
  final AudioItem item;
  
  Audio223089ShowTrackInfoTask(Audio223089 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }
  
  @Override
  public final void run() {
    this.audio.removeDialog(3);
    this.audio.metadataTask = null;
    this.audio.pendingItem = null;
    this.audio.trackInfoTitle = this.item.title;
    // Blanked so values from an earlier track never show in dialog 2.
    this.audio.trackInfoArtist = "";
    this.audio.trackInfoAlbum = "";
    this.audio.trackInfoYear = "";
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    this.audio.trackInfoScrollY = 0;
    this.audio.showingTrackInfo = true;
    this.audio.showDialog(2);
  }
}
