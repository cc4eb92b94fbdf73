package com.ZenbeRel.QiroaahMummarLengkap;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * API outline for the player service; the player itself comes with its own change.
 */
public class AudioService extends Service {

	public enum PlaybackState {
		Stopped, Preparing, Playing, Paused
	}

	public int errorCount;

	public static void playlistLoaded(Playlist playlist) {
	}

	public static void playlistExpanded(Playlist playlist) {
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<>(this);
	}
}
