/*
 * Runs each of 37 audio screens through its user jobs under Robolectric, with one parameterized
 * instance per screen name. setUp creates one AudioService and one AudioCacheService and registers
 * their binders as what binding returns, so each screen talks to the same objects the tests
 * inspect. Every action (open, tap, play, menu, contextMenu) ends with pump. pump idles the main
 * looper and hands each started-service intent to the matching instance, calling onHandleIntent
 * directly for IntentServices. A local receiver records the last segment of each playlist and
 * ringtone broadcast name so tests can check which happened.
 */
package com.ZenbeRel.QiroaahMummarLengkap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSeekBar;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * The jobs of every joined screen, run the way the app joins its parts: the screen is started as
 * the home screen starts it, the services it binds are the real ones, and each service it starts
 * gets its intent as Android would hand it on.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenJobsTest {
	private static final String P = "com.ZenbeRel.QiroaahMummarLengkap.";

	/**
	 * The name pattern labels each run with its screen name.
	 */
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static List<Object[]> screens() {
		List<Object[]> screens = new ArrayList<>();
		for (String screen : new String[]{
				"Audio223086",
				"Audio223087",
				"Audio223088",
				"Audio223089",
				"Audio223090",
				"Audio223091",
				"Audio223092",
				"Audio223093",
				"Audio223094",
				"Audio223095",
				"Audio223097",
				"Audio223098",
				"Audio223099",
				"Audio223100",
				"Audio223101",
				"Audio223103",
				"Audio223104",
				"Audio223105",
				"Audio223106",
				"Audio223107",
				"Audio223108",
				"Audio223110",
				"Audio223112",
				"Audio223139",
				"Audio223142",
				"Audio223143",
				"Audio223144",
				"Audio223145",
				"Audio223153",
				"Audio223154",
				"Audio223266",
				"Audio223269",
				"Audio223271",
				"Audio223272",
				"Audio223273",
				"Audio223274",
				"Audio223275",
		}) {
			screens.add(new Object[]{screen});
		}
		return screens;
	}

	private final String screen;
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * One instance per service class, shared by binding and by pump, so a started intent reaches
	 * the same service the screen is bound to.
	 */
	private final Map<Class<?>, Service> services = new HashMap<>();
	private final List<String> broadcasts = new ArrayList<>();
	private AudioService player;
	private AudioCacheService cache;
	private ActivityController<? extends Activity> controller;
	private Activity activity;

	public ScreenJobsTest(String screen) {
		this.screen = screen;
	}

	@Before
	public void setUp() throws Exception {
		// AsyncTasks run at once on the calling thread, so their results are there when a call
		// returns.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Every source reports 10000 ms, long enough that the seek to 5000 ms below falls inside
		// the track.
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(10000, 0));
		player = (AudioService) service(AudioService.class);
		cache = (AudioCacheService) service(AudioCacheService.class);
		// Binding AudioService with any intent returns the binder of the player kept in this test.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), player.onBind(new Intent(P + "audio.action.START")));
		// The cache's binder is tied to this exact intent, and in pump that bind shows up as a
		// started service with no action, which pump skips.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
				new ComponentName(app, AudioCacheService.class), cache.onBind(new Intent()));
		IntentFilter filter = new IntentFilter();
		for (String action : new String[]{P + screen + ".PlaylistManager.broadcast.PLAYLIST_LOADED",
				P + screen + ".PlaylistManager.broadcast.PLAYLIST_EXPANDED", P + "SetRingtoneService.RINGTONE_SET"}) {
			filter.addAction(action);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Keeps the part after the last dot, e.g.
				// "...PlaylistManager.broadcast.PLAYLIST_LOADED" becomes "PLAYLIST_LOADED".
				broadcasts.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
			}
		}, filter);
	}

	@After
	public void tearDown() {
		// Tests that already destroyed their screen set controller to null, so it is not torn down
		// twice.
		if (controller != null) {
			controller.pause().stop().destroy();
		}
	}

	/**
	 * Creates the service the first time its class is asked for and returns that same instance
	 * after that.
	 */
	private Service service(Class<?> serviceClass) {
		Service service = services.get(serviceClass);
		if (service == null) {
			service = Robolectric.buildService(serviceClass.asSubclass(Service.class)).create().get();
			services.put(serviceClass, service);
		}
		return service;
	}

	/** Hands every started service its intent, as Android would, until nothing is left to do. */
	private void pump() throws Exception {
		// At most 100 rounds. Each round idles the looper and handles one started intent, and the
		// pump ends as soon as none is left.
		for (int i = 0; i < 100; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent intent = shadowOf(app).getNextStartedService();
			if (intent == null) {
				return;
			}
			Service service = service(Class.forName(intent.getComponent().getClassName()));
			if (service == cache && intent.getAction() == null) {
				// Robolectric lists a bind among the started services; the cache's commands all
				// have an action.
				continue;
			}
			if (service instanceof IntentService) {
				Method handle = service.getClass().getDeclaredMethod("onHandleIntent", Intent.class);
				handle.setAccessible(true);
				handle.invoke(service, intent);
			} else {
				// Each round passes a different start id, starting at 1.
				service.onStartCommand(intent, 0, i + 1);
			}
		}
	}

	private void open(Intent intent) throws Exception {
		// The intent names the screen class, as when the home screen starts it.
		intent.setClassName(app, P + screen);
		// setup runs create, start, postCreate, resume and visible, and pump then delivers what
		// the screen started on the way.
		controller = Robolectric.buildActivity(Class.forName(P + screen).asSubclass(Activity.class), intent).setup();
		activity = controller.get();
		pump();
	}

	private void open() throws Exception {
		open(new Intent());
	}

	private String title(int track) {
		// The array is looked up by name, e.g. "Audio223086_track_titles", because the test is not
		// tied to one screen's R field.
		String[] titles = app.getResources().getStringArray(app.getResources().getIdentifier(screen + "_track_titles", "array", app.getPackageName()));
		return titles[track];
	}

	private View row(int position) {
		RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
		// Without a measure and layout pass the recycler has made no rows, and
		// findViewHolderForAdapterPosition would return null.
		recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
		recycler.layout(0, 0, 480, 1600);
		return recycler.findViewHolderForAdapterPosition(position).itemView;
	}

	private void tap(int viewId) throws Exception {
		activity.findViewById(viewId).performClick();
		pump();
	}

	private void play(int position) throws Exception {
		row(position).performClick();
		pump();
	}

	private void menu(int itemId) throws Exception {
		shadowOf(activity).clickMenuItem(itemId);
		pump();
	}

	/** Picks the context menu entry with the given title for the row at position. */
	private void contextMenu(int position, int titleId) throws Exception {
		pick(position, titleId);
		pump();
	}

	/** Picks the entry as contextMenu does, leaving what it starts to run later. */
	private void pick(int position, int titleId) {
		// Builds the menu as the adapter's long press would, through the screen's
		// ContextMenuListener, then selects the first item whose title matches the text of
		// titleId.
		ContextMenuBuilder menu = new ContextMenuBuilder(activity);
		((PlaylistAdapter.ContextMenuListener) activity).onCreateContextMenu(menu, position);
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			if (activity.getString(titleId).contentEquals(item.getTitle())) {
				activity.onContextItemSelected(item);
				return;
			}
		}
		throw new AssertionError("no context menu entry " + activity.getString(titleId));
	}

	private String text(int viewId) {
		return ((TextView) activity.findViewById(viewId)).getText().toString();
	}

	@Test
	public void opensAndListsThePlaylist() throws Exception {
		open();
		assertEquals(4, ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().getItemCount());
		// Strips any leading non-word characters the row shows before the title.
		assertEquals(title(0), ((TextView) row(0).findViewById(R.id.row_title)).getText().toString().replaceAll("^\\W+", ""));
		assertTrue(broadcasts.contains("PLAYLIST_EXPANDED"));
	}

	@Test
	public void playsATappedRow() throws Exception {
		open();
		play(1);
		assertTrue(player.isPlaying());
		assertEquals(title(1), player.getCurrentItem().title);
		assertEquals(title(1), text(R.id.track_title));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
	}

	@Test
	public void pausesBlinksResumesAndStops() throws Exception {
		open();
		play(0);
		tap(R.id.pause);
		assertTrue(player.isPaused());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		int hidden = activity.findViewById(R.id.time_current).getVisibility();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		// The label is checked at 50 ms and again at 1050 ms after the pause. The test passes if
		// either check found it hidden.
		assertTrue("the time label blinks", hidden != View.VISIBLE || activity.findViewById(R.id.time_current).getVisibility() != View.VISIBLE);
		tap(R.id.play);
		assertTrue(player.isPlaying());
		menu(R.id.stop);
		assertTrue(player.isStopped());
	}

	@Test
	public void stopsBlinkingWhenDestroyedWhilePaused() throws Exception {
		open();
		play(0);
		tap(R.id.pause);
		View time = activity.findViewById(R.id.time_current);
		controller.pause().stop().destroy();
		controller = null;
		// A running blinker would turn the label twice in the 1.5 s, between two of these looks.
		List<Integer> seen = new ArrayList<>();
		for (int i = 0; i < 6; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
			seen.add(time.getVisibility());
		}
		// A single distinct visibility across all six checks means the label did not change after
		// the screen was destroyed.
		assertEquals("the label no longer blinks", 1, new HashSet<>(seen).size());
	}

	@Test
	public void movesToTheNextAndPreviousTrack() throws Exception {
		open();
		play(0);
		tap(R.id.next);
		assertEquals(title(1), player.getCurrentItem().title);
		tap(R.id.prev);
		assertEquals(title(0), player.getCurrentItem().title);
	}

	@Test
	public void seeksWithTheSeekBar() throws Exception {
		open();
		play(0);
		SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
		((ShadowSeekBar) shadowOf(seekBar)).getOnSeekBarChangeListener().onProgressChanged(seekBar, 5000, true);
		pump();
		assertEquals(5000, player.getCurrentPosition());
		assertEquals("0:05", text(R.id.time_current));
	}

	@Test
	public void setsShuffleAndRepeatFromTheMenu() throws Exception {
		open();
		play(0);
		menu(R.id.shuffle_mode_on);
		menu(R.id.repeat_mode_all);
		// The screen stores both modes by name in the preferences file P + "AudioActivity".
		assertEquals("SHUFFLE", app.getSharedPreferences(P + "AudioActivity", 0).getString("PLAYLIST_MODE", null));
		assertEquals("ALL_TRACKS", app.getSharedPreferences(P + "AudioActivity", 0).getString("REPEAT_MODE", null));
		assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getShuffleMode());
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getRepeatMode());
	}

	@Test
	public void refreshExpandsAndSavesTheListAgain() throws Exception {
		open();
		File saved = app.getFileStreamPath(screen + "_playlist.json");
		// Deleting the saved file shows that the refresh writes it again instead of just reloading
		// it.
		assertTrue(saved.delete());
		broadcasts.clear();
		menu(R.id.refresh);
		assertTrue(broadcasts.contains("PLAYLIST_EXPANDED"));
		assertTrue(saved.exists());
	}

	@Test
	public void goToCurrentTrackAnswers() throws Exception {
		open();
		play(2);
		menu(R.id.goto_current_track);
		assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void sharesATrack() throws Exception {
		open();
		contextMenu(0, R.string.audio_context_menu_share);
		Intent share = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals(activity.getString(R.string.listening_to, title(0)), share.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void setsATrackAsNotificationSound() throws Exception {
		// Granted before opening so that setting a sound does not stop at the storage permission
		// request.
		shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
		open();
		contextMenu(1, R.string.audio_context_menu_notification_sound);
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			// The system's write-settings screen is asked for first; it comes back granted.
			((android.support.v7.app.AlertDialog) dialog).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
			// Returns RESULT_OK for the settings screen that the dialog's positive button started.
			shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK, null);
			pump();
		}
		assertTrue(broadcasts.contains("RINGTONE_SET"));
		// The default notification sound must now be set to something.
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
	}

	@Test
	public void showsTrackInfo() throws Exception {
		open();
		contextMenu(0, R.string.audio_context_menu_track_info);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals(title(0), ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
	}

	@Test
	public void showsALiveStreamsStatus() throws Exception {
		// Port 0 lets the system pick a free port, which is read back below for the stream's URL.
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/7.html", exchange -> {
			// The body is one comma-separated line, and the test checks only that its last field
			// ends the shown title.
			byte[] body = "<html><body>12,1,30,100,9,128,Evening recitation</body></html>".getBytes("UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		try {
			// The screen loads its saved list, whose stream is this machine's test server.
			Playlist playlist = new Playlist.PlaylistBuilder(null, null).addTracks(
					new String[]{"http://localhost:" + server.getAddress().getPort() + "/stream"}, new String[]{"Live"},
					new String[]{"On air"}, new String[]{"stream"}).build();
			saveAs(playlist);
			open();
			contextMenu(0, R.string.audio_context_menu_track_info);
			Dialog dialog = ShadowDialog.getLatestDialog();
			assertTrue(((TextView) dialog.findViewById(R.id.title_text)).getText().toString().endsWith("Evening recitation"));
			assertTrue(((TextView) dialog.findViewById(R.id.shoutcast_text)).getText().toString().startsWith(activity.getString(R.string.metadata_status_online)));
		} finally {
			server.stop(0);
		}
	}

	/** Saves a list in place of the one this screen saved, under its name. */
	private void saveAs(Playlist playlist) throws Exception {
		// Opens and closes the screen first so that it saves its own list. That list's name and id
		// are then copied, so the screen takes the replacement as its own list when it loads.
		open();
		controller.pause().stop().destroy();
		controller = null;
		pump();
		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		loader.loadHeader(app, screen + "_playlist.json");
		Playlist shown = loader.readPlaylist(app);
		playlist.name = shown.name;
		playlist.id = shown.id;
		new Playlist.PlaylistLoader(playlist).save(app, screen + "_playlist.json");
	}

	@Test
	public void autoplaysTheTrackTheIntentNames() throws Exception {
		// The AutoPlayTrack extra with value 1 makes the screen start the second track once its
		// list is ready.
		open(new Intent().putExtra("AutoPlayTrack", 1));
		assertTrue(player.isPlaying());
		assertEquals(title(1), player.getCurrentItem().title);
	}

	@Test
	public void savesOnStopAndLoadsOnReturn() throws Exception {
		open();
		// Stopping the screen starts the save, and pump runs it before the file is checked.
		controller.pause().stop();
		pump();
		assertTrue(app.getFileStreamPath(screen + "_playlist.json").exists());
		controller.destroy();
		broadcasts.clear();
		open();
		// Returning loads the saved file, so only PLAYLIST_LOADED arrives and no
		// PLAYLIST_EXPANDED.
		assertEquals(Arrays.asList("PLAYLIST_LOADED"), broadcasts);
		assertEquals(4, ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().getItemCount());
	}

	@Test
	public void leavingBeforeThePlayerConnectsReleasesItAndReturningConnects() throws Exception {
		// Stopped before the main looper has run the player's connection.
		controller = Robolectric.buildActivity(Class.forName(P + screen).asSubclass(Activity.class), new Intent().setClassName(app, P + screen))
				.create().start().stop();
		assertEquals(Arrays.asList(), shadowOf(app).getBoundServiceConnections());
		// Copied now because start below changes the shadow's lists.
		List<ServiceConnection> released = new ArrayList<>(shadowOf(app).getUnboundServiceConnections());
		controller.start().resume().visible();
		activity = controller.get();
		// Starting again must bind the same connections that stop released.
		assertEquals(new HashSet<>(released), new HashSet<>(shadowOf(app).getBoundServiceConnections()));
		pump();
		play(1);
		assertEquals(title(1), text(R.id.track_title));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
	}

	@Test
	public void keepsTheTrackInfoDialogAcrossRecreation() throws Exception {
		open();
		contextMenu(1, R.string.audio_context_menu_track_info);
		// Recreating the screen must show the dialog again with the same track.
		controller.recreate();
		activity = controller.get();
		pump();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals(title(1), ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
	}

	@Test
	public void keepsTheTrackInfoDialogWhenRecreatedDuringTheLookup() throws Exception {
		open();
		// The bundled track's lookup has not reported when the screen is recreated.
		pick(1, R.string.audio_context_menu_track_info);
		// The id of the progress dialog that the lookup put up before it reported.
		int progress = shadowOf(activity).getLastShownDialogId();
		controller.recreate();
		activity = controller.get();
		// Robolectric keeps showDialog's dialogs in its shadow and so restores none; the progress
		// is shown again as Activity.onRestoreInstanceState would, while the list is still loading.
		activity.showDialog(progress);
		pump();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals(title(1), ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
	}

	@Test
	public void cacheSyncForgetsAFileThatIsGone() throws Exception {
		open();
		String url = app.getString(R.string.audio_url);
		// Marks the bundled track as downloaded under a file name that was never written.
		cache.setItemStatus(url, CacheItem.CacheState.DOWNLOADED);
		cache.setItemFlag(url, true);
		cache.getItem(url).fileName = "gone.wav";
		controller.pause().stop();
		pump();
		// Stopping and starting the screen makes the cache check its files, and it finds this file
		// missing.
		controller.start().resume();
		pump();
		assertFalse(cache.getItem(url).downloaded);
	}
}
