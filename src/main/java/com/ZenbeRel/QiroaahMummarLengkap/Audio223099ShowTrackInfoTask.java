/*
 * Fills the activity's track-info fields from the item alone, with artist, album, year and
 * shoutcast blank, clears the pending lookup state, then shows dialog 2.
 */
package com.ZenbeRel.QiroaahMummarLengkap;

final class Audio223099ShowTrackInfoTask
  implements Runnable
{
  final Audio223099 audio;
  final AudioItem item;

  Audio223099ShowTrackInfoTask(Audio223099 activity, AudioItem audioItem)
  {
    this.audio = activity;
    this.item = audioItem;
  }

  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    this.audio.infoTask = null;
    this.audio.pendingItem = null;

    this.audio.trackInfoTitle = this.item.title;
    this.audio.trackInfoArtist = "";
    this.audio.trackInfoAlbum = "";
    this.audio.trackInfoYear = "";
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;

    // Resets the scroll so the dialog opens at its top.
    this.audio.trackInfoScrollY = 0;
    this.audio.showingTrackInfo = true;
    this.audio.showDialog(2);
  }
}
