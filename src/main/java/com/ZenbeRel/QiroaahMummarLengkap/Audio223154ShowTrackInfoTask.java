package com.ZenbeRel.QiroaahMummarLengkap;

final class Audio223154ShowTrackInfoTask
  implements Runnable
{
  
  final Audio223154 audio;
  final AudioItem item;
  
  Audio223154ShowTrackInfoTask(final Audio223154 audio, final AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }
  
  @Override
  public final void run()
  {
    // Same as the null-trackInfo case in Audio223154TrackInfoCallback, except that pendingItem
    // is cleared before the fields are set.
    audio.removeDialog(3);
    audio.infoTask = null;
    audio.pendingItem = null;
    audio.trackInfoTitle = item.title;
    audio.trackInfoArtist = "";
    audio.trackInfoAlbum = "";
    audio.trackInfoYear = "";
    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = item.description;
    audio.trackInfoScrollY = 0;
    audio.showingTrackInfo = true;
    audio.showDialog(2);
  }
}
