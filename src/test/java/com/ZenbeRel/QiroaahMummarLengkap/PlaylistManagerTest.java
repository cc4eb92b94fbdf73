/*
 * Drives playlist managers directly through onHandleIntent and checks the local broadcasts they
 * send and the static current playlist they leave. The first test calls Audio223086's manager type
 * directly. The other tests find every manager by reflection from the R.array fields ending in
 * _track_files, and reach each one's static Playlist field and status method by their types.
 * Requests carry the file name, the four track array ids and SAVE_AFTER_EXPANDING. Broadcasts sent
 * through LocalBroadcastManager are delivered on the main looper, so each test idles it before
 * reading what was collected.
 */
package com.ZenbeRel.QiroaahMummarLengkap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Audio223086's playlist manager as its screen drives it: LOAD, EXPAND (with save), SAVE, and the
 * error paths, read from its local broadcasts.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	/**
	 * Actions and broadcasts are named by appending "action." or "broadcast." and a name to this
	 * screen-specific prefix, while extras use the shared EXTRA prefix, which has no screen name.
	 */
	private static final String PREFIX = "com.ZenbeRel.QiroaahMummarLengkap.Audio223086.PlaylistManager.";
	private static final String EXTRA = "com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.";
	/**
	 * The file lives in the manager's private files directory, where LOAD and SAVE read and write
	 * it by this name.
	 */
	private static final String FILE = "Audio223086_playlist.json";

	private Audio223086_PlaylistManager manager;
	/**
	 * Filled by the receiver registered in setUp and cleared at the start of each handle call.
	 */
	private final List<Intent> broadcasts = new ArrayList<>();

	@Before
	public void setUp() {
		manager = Robolectric.buildService(Audio223086_PlaylistManager.class).create().get();
		IntentFilter filter = new IntentFilter();
		for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
			filter.addAction(PREFIX + "broadcast." + name);
		}
		// An intent filter passes an intent only if it lists every category the intent carries, so
		// the default category is listed to keep broadcasts that carry it matching.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(manager).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent);
			}
		}, filter);
		// The current playlist is static, so a list left by an earlier test would otherwise still
		// be there when this one starts.
		Audio223086_PlaylistManager.setCurrentPlaylist(null);
	}

	/** Runs one request on the manager and returns the broadcasts it sent, as "NAME STATUS". */
	private List<String> handle(String action, String filename, Long maxAge) {
		Intent intent = new Intent(PREFIX + "action." + action);
		intent.putExtra(EXTRA + "FILENAME", filename);
		if (maxAge != null) {
			intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge.longValue());
		}
		intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio223086_track_files);
		intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio223086_track_titles);
		intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio223086_track_descriptions);
		intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio223086_track_types);
		intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
		broadcasts.clear();
		manager.onHandleIntent(intent);
		// The local broadcasts sent during the request reach the receiver only when the main
		// looper runs.
		shadowOf(Looper.getMainLooper()).idle();
		List<String> sent = new ArrayList<>();
		for (Intent broadcast : broadcasts) {
			String status = broadcast.getStringExtra(EXTRA + "STATUS");
			// Cuts the prefix and "broadcast." from the action and appends any status, so
			// "...broadcast.PLAYLIST_NOT_LOADED" with status NOT_FOUND becomes
			// "PLAYLIST_NOT_LOADED NOT_FOUND".
			sent.add(broadcast.getAction().substring(PREFIX.length() + "broadcast.".length()) + (status != null ? " " + status : ""));
		}
		return sent;
	}

	@Test
	public void loadsExpandsSavesAndLoadsAgain() throws Exception {
		// No file has been saved yet, so even a max age of 0, which accepts any age, ends in
		// NOT_FOUND and leaves no current list.
		assertEquals("[PLAYLIST_NOT_LOADED NOT_FOUND]", handle("LOAD", FILE, 0L).toString());
		assertNull(Audio223086_PlaylistManager.getCurrentPlaylist());

		// The screen hands over an empty list with its name; EXPAND fills it from the arrays.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(manager);
		builder.name = "Audio223086/playlist_0";
		Audio223086_PlaylistManager.setCurrentPlaylist(builder.build());
		// Because handle always sets SAVE_AFTER_EXPANDING, EXPAND sends its own broadcast and then
		// the save's broadcast.
		assertEquals("[PLAYLIST_EXPANDED, PLAYLIST_SAVED]", handle("EXPAND", FILE, null).toString());
		Playlist expanded = Audio223086_PlaylistManager.getCurrentPlaylist();
		assertEquals("Audio223086/playlist_0", expanded.name);
		assertEquals(4, expanded.size());
		// The fourth entry of the track type array is a stream, and the other three tracks come
		// from the same arrays.
		assertEquals(AudioItem.Type.STREAM, expanded.getItem(3).type);

		expanded.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		expanded.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		expanded.setCurrentIndex(2);
		assertEquals("[PLAYLIST_SAVED]", handle("SAVE", FILE, null).toString());

		assertEquals("[PLAYLIST_LOADED]", handle("LOAD", FILE, null).toString());
		Playlist loaded = Audio223086_PlaylistManager.getCurrentPlaylist();
		// LOAD builds a new object, so the check is that it differs by reference yet matches in
		// settings and tracks.
		assertEquals(true, loaded != expanded && loaded.matches(expanded) && loaded.sameTracks(expanded));
		assertEquals("Qiroaah 1, download", loaded.getItem(2).title);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, loaded.shuffleMode);
		assertEquals(2, loaded.getCurrentIndex());
		assertEquals(PlaylistStatus.FRESH, Audio223086_PlaylistManager.readStatus(manager));

		// Two days old: past the one-day default, while a max age of 0 takes it at any age.
		JSONObject json = new JSONObject(new String(readAll(manager.getFileStreamPath(FILE).getPath()), "UTF-8"));
		// 2 × 86400000 ms = 172800000 ms, which puts the saved timestamp two days back while
		// leaving the rest of the file as saved.
		json.put("timestamp", System.currentTimeMillis() - 2 * 86400000L);
		try (FileOutputStream out = new FileOutputStream(manager.getFileStreamPath(FILE))) {
			out.write(json.toString().getBytes("UTF-8"));
		}
		assertEquals("[PLAYLIST_NOT_LOADED STALE]", handle("LOAD", FILE, null).toString());
		assertEquals("[PLAYLIST_LOADED]", handle("LOAD", FILE, 0L).toString());

		// An empty file name cannot be opened, so each request reports ERROR instead of
		// NOT_LOADED.
		assertEquals("[ERROR ERROR_LOADING]", handle("LOAD", "", null).toString());
		assertEquals("[ERROR ERROR_SAVING]", handle("SAVE", "", null).toString());
	}

	/**
	 * Every screen's manager, each written under its own names: EXPAND builds and saves the list
	 * under the screen's name, and LOAD reads it back.
	 */
	@Test
	public void everyManagerExpandsSavesAndLoads() throws Exception {
		// Counted so that a missing or extra manager fails the test, not just a broken one.
		int count = 0;
		for (String name : screens()) {
			count++;
			IntentService service = manager(name);
			Field current = current(service);
			Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(service);
			builder.name = name + "/playlist";
			// Sets the static list through reflection, just as setCurrentPlaylist does for
			// Audio223086 above.
			current.set(null, builder.build());
			List<String> sent = listen(service, name);
			request(service, name, "EXPAND");
			// Clears the list so LOAD has to read it back from the file that EXPAND saved.
			current.set(null, null);
			request(service, name, "LOAD");
			// Both requests run before the looper is idled, so all three broadcasts arrive here in
			// the order they were sent.
			shadowOf(Looper.getMainLooper()).idle();
			Playlist loaded = (Playlist) current.get(null);
			// The screen name is the failure message, and the broadcasts, list name and size are
			// joined into one string so a mismatch shows all of them together.
			assertEquals(name, "[broadcast.PLAYLIST_EXPANDED, broadcast.PLAYLIST_SAVED, broadcast.PLAYLIST_LOADED] " + name + "/playlist 4",
					sent + " " + loaded.name + " " + loaded.size());
		}
		assertEquals(37, count);
	}

	/** A track asked for while its list is being expanded plays from the expanded list. */
	@Test
	public void everyManagerHandsTheExpandedListToTheWaitingPlayer() throws Exception {
		// Each data source reports a length of 1000 ms, so the shadowed MediaPlayer can prepare
		// the bundled tracks.
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		AudioService player = Robolectric.buildService(AudioService.class).create().get();
		for (String name : screens()) {
			IntentService service = manager(name);
			Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(service);
			builder.name = name + "/playlist";
			Playlist unexpanded = builder.build();
			current(service).set(null, unexpanded);
			// Asks for track 1 of the list by id while that list is still empty, before EXPAND has
			// filled it.
			player.onStartCommand(new Intent("com.ZenbeRel.QiroaahMummarLengkap.audio.action.PLAY")
					.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.TRACK_INDEX", 1)
					.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.PLAYLIST_ID", unexpanded.id), 0, 1);
			request(service, name, "EXPAND");
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(name, 4, player.getPlaylist().size());
			// Looks up the screen's title array through its R.array field, e.g.
			// "Audio223086_track_titles", and takes the second title, which must be the one now
			// playing.
			assertEquals(name, service.getResources().getStringArray(R.array.class.getField(name + "_track_titles").getInt(null))[1],
					player.getCurrentItem().title);
		}
	}

	/** A saved file that isn't a list ends the load in ERROR_LOADING, so the screen asks again. */
	@Test
	public void everyManagerEndsALoadOfABrokenFileInError() throws Exception {
		for (String name : screens()) {
			IntentService service = manager(name);
			try (FileOutputStream out = service.openFileOutput(name + "_playlist.json", 0)) {
				// Writes a JSON object cut off after its first key, which cannot be parsed as a
				// playlist.
				out.write("{\"timestamp\": ".getBytes("UTF-8"));
			}
			List<String> sent = listen(service, name);
			request(service, name, "LOAD");
			shadowOf(Looper.getMainLooper()).idle();
			// The stored status, read as the screen reads it before asking for a load.
			Object status = null;
			// The status reader is found by its shape: a static method that takes a ContextWrapper
			// and returns a PlaylistStatus. If several methods match, the last one found is used.
			for (Method method : service.getClass().getDeclaredMethods()) {
				if (method.getReturnType() == PlaylistStatus.class && Arrays.equals(method.getParameterTypes(), new Class<?>[] {ContextWrapper.class})) {
					status = method.invoke(null, service);
				}
			}
			// The load reports NOT_LOADED, and the stored status records ERROR_LOADING.
			assertEquals(name, "[broadcast.PLAYLIST_NOT_LOADED] ERROR_LOADING", sent + " " + status);
		}
	}

	/** The screens with a playlist manager: those with track arrays. */
	private static List<String> screens() {
		List<String> names = new ArrayList<>();
		// Field order from getFields is unspecified, so tests here must not depend on the order of
		// screens. For example, "Audio223086_track_files" yields "Audio223086".
		for (Field array : R.array.class.getFields()) {
			if (array.getName().endsWith("_track_files")) {
				names.add(array.getName().replace("_track_files", ""));
			}
		}
		return names;
	}

	private static IntentService manager(String name) throws Exception {
		// Every manager's class name is its screen name followed by "_PlaylistManager".
		Class<?> type = Class.forName("com.ZenbeRel.QiroaahMummarLengkap." + name + "_PlaylistManager");
		return (IntentService) Robolectric.buildService((Class<IntentService>) type).create().get();
	}

	/** The manager's current list, which its screen hands over to EXPAND. */
	private static Field current(IntentService service) {
		Field current = null;
		// Takes the last static field of type Playlist. If the class has none, setAccessible below
		// throws a NullPointerException.
		for (Field field : service.getClass().getDeclaredFields()) {
			if (field.getType() == Playlist.class && Modifier.isStatic(field.getModifiers())) {
				current = field;
			}
		}
		// Needed in case the field is not public.
		current.setAccessible(true);
		return current;
	}

	/** Collects the manager's broadcasts by name. */
	private static List<String> listen(IntentService service, String name) {
		String prefix = "com.ZenbeRel.QiroaahMummarLengkap." + name + ".PlaylistManager.";
		List<String> sent = new ArrayList<>();
		IntentFilter filter = new IntentFilter();
		for (String action : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
			filter.addAction(prefix + "broadcast." + action);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(service).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Only the screen prefix is cut, so recorded names keep "broadcast.", which is why
				// the expected strings above start with it.
				sent.add(intent.getAction().substring(prefix.length()));
			}
		}, filter);
		return sent;
	}

	/** Runs LOAD or EXPAND on the manager as its screen asks: under the screen's file and arrays. */
	private static void request(IntentService service, String name, String action) throws Exception {
		Intent intent = new Intent("com.ZenbeRel.QiroaahMummarLengkap." + name + ".PlaylistManager.action." + action);
		intent.putExtra(EXTRA + "FILENAME", name + "_playlist.json");
		if (action.equals("EXPAND")) {
			// Pairs each extra name with its array suffix, e.g. TRACK_TYPES_RES_ID gets the id of
			// name + "_track_types".
			for (String[] extra : new String[][] {{"FILES", "files"}, {"TITLES", "titles"}, {"DESCRIPTIONS", "descriptions"}, {"TRACK_TYPES", "types"}}) {
				intent.putExtra(EXTRA + extra[0] + "_RES_ID", R.array.class.getField(name + "_track_" + extra[1]).getInt(null));
			}
			intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
		}
		// onHandleIntent is protected in IntentService, so it is reached by reflection and runs on
		// the test thread, not on the service's worker thread.
		Method handle = service.getClass().getDeclaredMethod("onHandleIntent", Intent.class);
		handle.setAccessible(true);
		handle.invoke(service, intent);
	}

	/**
	 * Reads the whole file so the test can edit its timestamp as JSON.
	 */
	private static byte[] readAll(String path) throws Exception {
		try (FileInputStream in = new FileInputStream(path)) {
			return in.readAllBytes();
		}
	}
}
