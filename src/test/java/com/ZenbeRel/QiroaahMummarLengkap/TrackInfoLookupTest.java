/*
 * Tests two background metadata lookups. MetadataTask2 fetches a status page from a local HTTP
 * server and parses its comma list. AssetInfoTask reads the tags of a bundled asset. Each task
 * runs through the same helper, and the listener's calls are checked afterwards in order.
 */
package com.ZenbeRel.QiroaahMummarLengkap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoLookupTest {

	@SafeVarargs
	private static <P> void run(AsyncTask<P, ?, ?> task, P... params) throws Exception {
		task.execute(params);
		// Blocks until the background work ends, rethrowing its failure or timing out after ten
		// seconds.
		task.get(10, TimeUnit.SECONDS);
		// Runs the callbacks posted to the main looper, so the listener has been told before the
		// asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void statusPageGivesTheStreamStatusOrReportsTheBadPage() throws Exception {
		// A one-element array lets the handler lambda read the body that each case sets later.
		final String[] page = new String[1];
		// Port 0 lets the system pick a free port.
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/7.html", exchange -> {
			byte[] body = page[0].getBytes("UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		// The task gets the /stream address, yet the server answers only /7.html, so a passing run
		// shows the task asks for /7.html on the same host and port.
		String stream = "http://localhost:" + server.getAddress().getPort() + "/stream";
		try {
			// Keeps the callbacks in order: info objects as they are, errors as "code html".
			final List<Object> told = new ArrayList<>();
			MetadataTask.OnTrackInfoListener listener = new MetadataTask.OnTrackInfoListener() {
				@Override
				public void onTrackInfo(TrackInfo2 info) {
					told.add(info);
				}

				@Override
				public void onError(String html, int code) {
					told.add(code + " " + html);
				}
			};

			// The fields map in order to current, status, peak, max, unique and bitrate. The title
			// keeps its own comma, so everything after the sixth field stays one string.
			page[0] = "<html><body>12,1,40,100,9,128,Artist - Song, Live</body></html>";
			run(new MetadataTask2(listener), stream);
			TrackInfo2 info = (TrackInfo2) told.remove(0);
			assertEquals(12, info.currentListeners);
			assertEquals(1, info.streamStatus);
			assertEquals(40, info.peakListeners);
			assertEquals(100, info.maxListeners);
			assertEquals(9, info.uniqueListeners);
			assertEquals(128, info.bitrate);
			assertEquals("Artist - Song, Live", info.getSongTitle());
			// A good page yields a single callback.
			assertEquals(0, told.size());

			page[0] = "<html><body>Server is busy</body></html>";
			run(new MetadataTask2(listener), stream);
			// A page with no comma list reports code -1 with the whole page, then hands over the
			// shared empty info.
			assertEquals("-1 " + page[0], told.remove(0));
			assertSame(TrackInfo2.empty(), told.remove(0));

			page[0] = "<html><body>12,1,40,x,9,128,Song</body></html>";
			run(new MetadataTask2(listener), stream);
			// A non-numeric field (x as max listeners) reports code -3 instead.
			assertEquals("-3 " + page[0], told.remove(0));
			assertSame(TrackInfo2.empty(), told.remove(0));
		} finally {
			// Stops at once, in finally, so the port is freed even when an assert fails.
			server.stop(0);
		}
	}

	@Test
	public void bundledFileTagsReachTheCallback() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		AssetFileDescriptor file = context.getAssets().openFd("track1.wav");
		// The shadow can't read a file's tags: they are set for this descriptor instead.
		DataSource source = DataSource.toDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
		// Tags are keyed on descriptor, offset and length, so the task must read the asset through
		// this same triple to see them.
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Reciter");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
		final TrackInfo[] told = new TrackInfo[1];
		run(new AssetInfoTask(new TrackInfoCallback() {
			@Override
			public void onTrackInfo(TrackInfo info) {
				told[0] = info;
			}
		}), file);
		assertEquals("Reciter", told[0].artist);
		assertEquals("2019", told[0].year);
		// An album that was never set arrives as an empty string, not null.
		assertEquals("", told[0].album);
	}
}
