/*
 * Runnable that removes dialog 3, clears the activity's metadata task and pending item, and shows
 * dialog 2 with track info taken from the AudioItem alone: its title and description, with the
 * artist, album, year and shoutcast fields blank and the scroll reset to the top.
 */
package com.ZenbeRel.QiroaahMummarLengkap;

final class Audio223266ShowTrackInfoTask implements Runnable {
    final Audio223266 audio;
    final AudioItem item;

    Audio223266ShowTrackInfoTask(Audio223266 activity, AudioItem item) {
        this.audio = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        this.audio.metadataTask = null;
        this.audio.pendingItem = null;
        this.audio.trackInfoTitle = this.item.title;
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
