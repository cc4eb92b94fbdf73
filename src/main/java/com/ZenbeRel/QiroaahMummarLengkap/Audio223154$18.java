package com.ZenbeRel.QiroaahMummarLengkap;

final class Audio223154$18
  implements Runnable
{
  
  final Audio223154 audio;
  final AudioItem item;
  
  Audio223154$18(final Audio223154 audio2, final AudioItem item2)
  {
    audio = audio2;
    item = item2;
  }
  
  @Override
  public final void run()
  {
    // Same as the null-trackInfo case in Audio223154$17, except that updateTrackInfoDisplay runs
    // before the fields are set.
    audio.removeDialog(3);
    audio.infoTask = null;
    audio.pendingItem = null;
    audio.recyclerView.getAdapter().notifyDataSetChanged();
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
