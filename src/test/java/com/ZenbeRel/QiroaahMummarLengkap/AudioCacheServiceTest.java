/*
 * Runs AudioCacheService under Robolectric against a local HttpServer that serves 40000 bytes at
 * /audio/track3.wav and 404 for every other path. Each test records the service's local
 * broadcasts, then waits for one of them with await, which also starts any services the code asked
 * for and runs the main looper. Every service controller, whether a test built it or await did, is
 * destroyed in tearDown, after the server stops and the receiver is unregistered.
 */
package com.ZenbeRel.QiroaahMummarLengkap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	/**
	 * All zero bytes; only the length matters, because the tests compare the downloaded file's
	 * size with it.
	 */
	private static final byte[] AUDIO = new byte[40000];

	private Application app;
	private HttpServer server;
	private String url;
	/**
	 * Filled in arrival order and never cleared. Because await scans it from the start, an earlier
	 * broadcast with the same action also satisfies a later await.
	 */
	private final List<Intent> received = new ArrayList<>();
	/**
	 * Holds controllers from startCacheService and from await, so tearDown can destroy each one.
	 */
	private final List<ServiceController<?>> services = new ArrayList<>();
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			received.add(intent);
		}
	};

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// Storage is mounted before each test, and only
		// refusedDownloadLeavesServiceOutOfForeground switches it off.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// A stand-in for the server of the app's audio_url, on a free port: the file, and 404 for
		// anything else
		server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/", exchange -> {
			boolean found = exchange.getRequestURI().getPath().equals("/audio/track3.wav");
			exchange.getResponseHeaders().set("Content-Type", "audio/wav");
			// A length of -1 tells HttpServer that the 404 has no body, so nothing is written for
			// it.
			exchange.sendResponseHeaders(found ? 200 : 404, found ? AUDIO.length : -1);
			try (OutputStream out = exchange.getResponseBody()) {
				if (found) {
					out.write(AUDIO);
				}
			}
		});
		server.start();
		// Port 0 asked the system for any free port, so the URL is built from the port the server
		// actually got.
		url = "http://localhost:" + server.getAddress().getPort() + "/audio/track3.wav";
		IntentFilter filter = new IntentFilter(AudioCacheService.BROADCAST_DOWNLOADED);
		filter.addAction(AudioCacheService.BROADCAST_ERROR);
		filter.addAction(AudioCacheService.BROADCAST_SAVED);
		filter.addAction(AudioCacheService.BROADCAST_LOADED);
		filter.addAction(AudioCacheService.BROADCAST_DELETED);
		// Intents that carry no category still pass a filter that lists one, so the service's
		// broadcasts match whether or not they add CATEGORY_DEFAULT.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
	}

	@After
	public void tearDown() {
		server.stop(0);
		LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
		for (ServiceController<?> service : services) {
			service.destroy();
		}
	}

	private AudioCacheService startCacheService() {
		ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
		services.add(controller);
		return controller.get();
	}

	@Test
	public void downloadOfUrlItemEndsDownloadedWithFileInCacheFolder() throws Exception {
		AudioCacheService service = startCacheService();
		// Goes through onStartCommand with ACTION_DOWNLOAD instead of download(), so the intent
		// path is exercised too.
		service.onStartCommand(new Intent(AudioCacheService.ACTION_DOWNLOAD)
				.putExtra(AudioCacheService.EXTRA_FROM_URI, url), 0, 1);

		Intent result = await(AudioCacheService.BROADCAST_DOWNLOADED);
		File file = new File(result.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
		assertEquals(new File(service.getCacheDirectory()), file.getParentFile());
		assertEquals(AUDIO.length, file.length());
		assertEquals(CacheItem.CacheState.DOWNLOADED, service.getItem(url).status);
		assertTrue(service.getItem(url).downloaded);
		// The service must have left the foreground once the download ended.
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void aDeleteThatReportsAfterTheServiceIsGoneDoesNoHarm() throws Exception {
		AudioCacheService service = startCacheService();
		service.download(url);
		String path = await(AudioCacheService.BROADCAST_DOWNLOADED).getStringExtra(AudioCacheService.EXTRA_TO_PATH);
		assertTrue(service.deleteItem(url));
		// The first controller is removed from the list and destroyed before waiting, so DELETED
		// can only arrive after the service is gone.
		services.remove(0).destroy();
		await(AudioCacheService.BROADCAST_DELETED);
		assertFalse(new File(path).exists());
	}

	@Test
	public void missingFileEndsInError() throws Exception {
		AudioCacheService service = startCacheService();
		// The path no longer matches, so the server answers 404, and that code must appear in the
		// error's EXTRA_FILE text.
		String missing = url.replace("track3", "missing");
		service.download(missing);

		assertTrue(await(AudioCacheService.BROADCAST_ERROR).getStringExtra(AudioCacheService.EXTRA_FILE).contains("404"));
		assertEquals(CacheItem.CacheState.ERROR, service.getItem(missing).status);
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void refusedDownloadLeavesServiceOutOfForeground() {
		// With storage unmounted, download refuses at once and no foreground notification is ever
		// posted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		AudioCacheService service = startCacheService();

		assertFalse(service.download(url));
		assertNull(shadowOf(service).getLastForegroundNotification());
	}

	@Test
	public void savedCacheLoadsAgainWithItsItems() throws Exception {
		AudioCacheService first = startCacheService();
		// Progress 40, DOWNLOADED and the flag set to true are the values the second service must
		// read back.
		first.setItemProgressAndStatus(url, 40, CacheItem.CacheState.DOWNLOADED);
		first.setItemFlag(url, true);
		first.onStartCommand(new Intent(AudioCacheService.ACTION_SAVE_CACHE)
				.putExtra(AudioCacheService.EXTRA_FILENAME, "audio_cache.dat"), 0, 1);
		await(AudioCacheService.BROADCAST_SAVED);
		AudioCacheService.registerCache("audio_cache.dat", null);

		AudioCacheService second = startCacheService();
		// The second service loads the saved file, and the item is read only after LOADED arrives.
		second.setCurrentFile("audio_cache.dat");
		await(AudioCacheService.BROADCAST_LOADED);
		CacheItem item = second.getItem(url);
		assertEquals(CacheItem.CacheState.DOWNLOADED, item.status);
		assertTrue(item.downloaded);
		assertEquals(40, item.progress);
	}

	// Runs the services started meanwhile (Robolectric only records them) and the main looper until
	// a broadcast with the action comes.
	private Intent await(String action) throws Exception {
		// Gives up after 10 seconds, polling every 20 ms.
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			Intent started;
			// Robolectric only records startService calls. Each recorded intent is turned back
			// into its service class, then created and given startCommand(0, 1).
			while ((started = shadowOf(app).getNextStartedService()) != null) {
				Class<? extends Service> type = Class.forName(started.getComponent().getClassName()).asSubclass(Service.class);
				services.add(Robolectric.buildService(type, started).create().startCommand(0, 1));
			}
			// Runs the work and local broadcasts posted to the main looper so they land in
			// received.
			shadowOf(Looper.getMainLooper()).idle();
			for (Intent intent : received) {
				if (action.equals(intent.getAction())) {
					return intent;
				}
			}
			Thread.sleep(20);
		}
		// The message lists every broadcast seen, to show what came instead.
		throw new AssertionError("No " + action + " in " + received);
	}
}
