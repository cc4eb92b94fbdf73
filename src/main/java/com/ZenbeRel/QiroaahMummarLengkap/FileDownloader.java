package com.ZenbeRel.QiroaahMummarLengkap;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads the URL in EXTRA_FROM_URI to the path in EXTRA_TO_PATH with HttpURLConnection, one
 * download at a time, through a ".part" file that takes the path's name once complete. It sends
 * ACCEPT_HEADER as the Accept header, refuses a response whose type starts with one of
 * UNACCEPTABLE_MIME_TYPES, and without EXTRA_OVERWRITE leaves an existing file alone (an error).
 * Broadcasts DOWNLOADING, PROGRESS (PROGRESS_BYTES, TOTAL_BYTES), then DOWNLOADED, CANCELLED or
 * ERROR (EXTRA_ERROR_MESSAGE), each with the extras of its request.
 * action.CANCEL, sent at once to the running service, cancels the downloads of its EXTRA_FROM_URI
 * requested before its TIMESTAMP; when none was left to cancel it is answered by CANCELLED itself.
 */
public class FileDownloader extends IntentService {

	public static final String ACTION_CANCEL = "com.ZenbeRel.QiroaahMummarLengkap.FileDownloader.action.CANCEL";
	private static final String BROADCAST = "com.ZenbeRel.QiroaahMummarLengkap.FileDownloader.broadcast.";
	private static final String EXTRA_TIMESTAMP = "com.ZenbeRel.QiroaahMummarLengkap.extra.TIMESTAMP";

	// Time of the latest cancel not yet carried out, by key
	private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Has the system make the app's own folders on external storage, where the cache folder is.
		getExternalFilesDir(null);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancels take effect here, on the main thread, while the worker may be downloading. They
		// are queued as well, to answer those that found nothing to cancel.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())
				&& intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI) != null) {
			cancelTimes.put(intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI),
					intent.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis()));
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String key = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
		if (key == null) {
			return;
		}
		if (ACTION_CANCEL.equals(intent.getAction())) {
			if (cancelTimes.remove(key) != null) {
				broadcast("CANCELLED", intent, null);
			}
			return;
		}
		String toPath = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
		long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
		if (isCancelled(key, timestamp)) {
			broadcast("CANCELLED", intent, null);
			return;
		}
		broadcast("DOWNLOADING", intent, null);
		File target = new File(toPath);
		if (target.exists() && !intent.getBooleanExtra(AudioCacheService.EXTRA_OVERWRITE, false)) {
			broadcast("ERROR", intent, "File exists: " + toPath);
			return;
		}
		File part = new File(toPath + ".part");
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(key).openConnection();
			String accept = intent.getStringExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.ACCEPT_HEADER");
			if (accept != null) {
				connection.setRequestProperty("Accept", accept);
			}
			int code = connection.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				broadcast("ERROR", intent, "HTTP " + code + " " + connection.getResponseMessage() + ": " + key);
				return;
			}
			String type = connection.getContentType();
			ArrayList<String> refused = intent.getStringArrayListExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.UNACCEPTABLE_MIME_TYPES");
			if (type != null && refused != null) {
				for (String refusedType : refused) {
					if (type.toLowerCase().startsWith(refusedType)) {
						broadcast("ERROR", intent, "Unacceptable content type " + type + ": " + key);
						return;
					}
				}
			}
			long total = Math.max(connection.getContentLengthLong(), 0);
			long done = 0;
			long lastProgress = 0;
			boolean cancelled = false;
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
				byte[] buffer = new byte[16384];
				for (int count; !cancelled && (count = in.read(buffer)) > 0; cancelled = isCancelled(key, timestamp)) {
					out.write(buffer, 0, count);
					done += count;
					if (System.currentTimeMillis() - lastProgress >= 250) {
						lastProgress = System.currentTimeMillis();
						broadcast("PROGRESS", new Intent(intent)
								.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.PROGRESS_BYTES", done)
								.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.TOTAL_BYTES", total), null);
					}
				}
			}
			if (cancelled) {
				part.delete();
				broadcast("CANCELLED", intent, null);
			} else if (part.renameTo(target)) {
				broadcast("DOWNLOADED", intent, null);
			} else {
				part.delete();
				broadcast("ERROR", intent, "Unable to write " + toPath);
			}
		} catch (IOException ex) {
			part.delete();
			broadcast("ERROR", intent, ex.toString());
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	// True when a cancel requested at or after the download's timestamp is pending. That cancel is
	// then carried out, so it is taken off.
	private boolean isCancelled(String key, long timestamp) {
		Long cancelTime = cancelTimes.get(key);
		return cancelTime != null && cancelTime >= timestamp && cancelTimes.remove(key) != null;
	}

	private void broadcast(String result, Intent request, String errorMessage) {
		Intent broadcastIntent = new Intent(BROADCAST + result);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtras(request);
		if (errorMessage != null) {
			broadcastIntent.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, errorMessage);
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
	}
}
