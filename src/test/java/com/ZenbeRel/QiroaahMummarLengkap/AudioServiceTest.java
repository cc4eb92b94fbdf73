/*
 * Drives AudioService under Robolectric with a three-track playlist: two bare file names and one
 * URL. ShadowMediaPlayer gives every data source a length of 1000 ms with no preparation delay.
 * The send helper posts an action intent with an optional track index, then idles the main looper.
 * A receiver records each state broadcast's STATE extra, or "ERROR" for an intent that has no such
 * extra. The tests check the broadcast sequence, track order under wrap-around, repeat and
 * shuffle, the notification's pause action, and a failing data source.
 */
package com.ZenbeRel.QiroaahMummarLengkap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.TreeSet;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
	/**
	 * This test starts no server; the shadow player takes the track's length from the provider in
	 * setUp.
	 */
	private static final String URL = "http://localhost:8765/audio/track3.wav";

	private final List<String> broadcasts = new ArrayList<>();
	private AudioService service;
	private Playlist playlist;

	@Before
	public void setUp() {
		// Every data source plays one second, ready at once.
		ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
			@Override
			public ShadowMediaPlayer.MediaInfo get(DataSource dataSource) {
				// Duration 1000 ms and preparation delay 0, so preparing finishes as soon as the
				// looper runs.
				return new ShadowMediaPlayer.MediaInfo(1000, 0);
			}
		});
		IntentFilter filter = new IntentFilter("com.ZenbeRel.QiroaahMummarLengkap.broadcast.STATE_CHANGED");
		filter.addAction("com.ZenbeRel.QiroaahMummarLengkap.broadcast.ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String state = intent.getStringExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.STATE");
				broadcasts.add(state != null ? state : "ERROR");
			}
		}, filter);
		service = Robolectric.buildService(AudioService.class).create().get();
		playlist = new Playlist.PlaylistBuilder("list-1", "Audio223086").addTracks(
				new String[]{"track1.wav", "track2.wav", URL}, new String[]{"One", "Two", "Three"}, null, null).build();
		service.setPlaylist(playlist);
	}

	private void send(String action, int trackIndex) {
		Intent intent = new Intent("com.ZenbeRel.QiroaahMummarLengkap.audio.action." + action);
		// A negative index leaves out the TRACK_INDEX extra, so the service picks the track
		// itself.
		if (trackIndex >= 0) {
			intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.TRACK_INDEX", trackIndex);
		}
		service.onStartCommand(intent, 0, 1);
		// Without idling, the posted prepare completion and the broadcasts would not have run
		// before the assertions.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void playsAnAssetAndSendsEachState() {
		send("PLAY", 1);
		assertEquals("Two", service.getNowPlayingText());
		send("PAUSE", -1);
		send("PLAY", -1);
		send("STOP", -1);
		// The PLAY on track 1 gives two states, Preparing and then Playing; each later action
		// gives one.
		assertEquals(Arrays.asList("Preparing", "Playing", "Paused", "Playing", "Stopped"), broadcasts);
	}

	@Test
	public void playWithNoIndexStartsAFreshListsFirstTrack() {
		send("PLAY", -1);
		assertEquals("One", service.getNowPlayingText());
		assertEquals(AudioService.PlaybackState.Playing, service.getState());
	}

	@Test
	public void nextAndPreviousWrapAndAnEndedListFollowsRepeatMode() {
		send("PLAY", 2);
		// Starting from the last index, 2, NEXT wraps to 0 and PREVIOUS from 0 wraps back to 2.
		send("NEXT", -1);
		assertEquals(0, playlist.getCurrentIndex());
		send("PREVIOUS", -1);
		assertEquals(2, playlist.getCurrentIndex());

		// The last track ends: ALL_TRACKS goes on with the first, OFF stops.
		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		// 1100 ms is past the 1000 ms track, so its completion fires.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
		assertEquals(0, playlist.getCurrentIndex());
		assertEquals(AudioService.PlaybackState.Playing, service.getState());
		// Track 2 is played again, so the OFF case also ends on the last track.
		send("PLAY", 2);
		service.setRepeatMode(Playlist.RepeatMode.OFF);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
		assertEquals(AudioService.PlaybackState.Stopped, service.getState());
	}

	@Test
	public void aShuffledListPlaysInADrawnOrder() {
		String[] files = new String[20];
		for (int i = 0; i < files.length; i++) {
			files[i] = "http://localhost:8765/audio/track" + i + ".wav";
		}
		playlist = new Playlist.PlaylistBuilder("list-2", "Audio223086").addTracks(files, null, null, null).build();
		// Shuffle is set before the playlist is handed over, so the service sees it from the first
		// PLAY.
		playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		service.setPlaylist(playlist);
		List<Integer> played = new ArrayList<>();
		send("PLAY", -1);
		for (int i = 0; i < files.length; i++) {
			// Records the index of the track now playing, then moves on to the next one.
			played.add(playlist.indexOf(service.getCurrentItem()));
			send("NEXT", -1);
		}
		// Every track once. The order is drawn by an unseeded Random, which gives the list's own
		// order once in 20! (about 2.4e18) draws.
		assertEquals(files.length, new HashSet<>(played).size());
		// The TreeSet copy is the played indices in ascending order, so this holds unless they
		// were played as 0 to 19.
		assertNotEquals(new ArrayList<>(new TreeSet<>(played)), played);
	}

	@Test
	public void theNotificationsPauseActionPauses() {
		send("PLAY", 0);
		Notification notification = shadowOf(service).getLastForegroundNotification();
		for (Notification.Action action : notification.actions) {
			Intent intent = shadowOf(action.actionIntent).getSavedIntent();
			// Only the action whose saved intent carries the pause action is replayed, with
			// startId 2.
			if (intent.getAction().equals(service.getPauseAction())) {
				service.onStartCommand(intent, 0, 2);
			}
		}
		assertEquals(AudioService.PlaybackState.Paused, service.getState());
	}

	@Test
	public void aDataSourceErrorEndsInTheErrorBroadcast() {
		// Makes setting the URL as the data source throw this IOException. The last broadcast must
		// then be the error, and the state must end as Stopped.
		ShadowMediaPlayer.addException(DataSource.toDataSource(URL), new IOException("unreachable"));
		send("PLAY", 2);
		assertEquals("ERROR", broadcasts.get(broadcasts.size() - 1));
		assertEquals(AudioService.PlaybackState.Stopped, service.getState());
	}
}
