package com.ZenbeRel.QiroaahMummarLengkap;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Sets a track as the ringtone, notification sound or alarm: copies it (a bundled asset under the
 * playlist folder, or a file or URL) to the public folder of its type on external storage, as a
 * MediaStore.Audio entry with the flag of that type, and makes it the default sound of the type. The
 * outcome goes back as the local broadcast RINGTONE_SET, or ERROR with a MESSAGE extra.
 */
public class SetRingtoneService extends IntentService {

	public static final String PREFIX = "com.ZenbeRel.QiroaahMummarLengkap.SetRingtoneService.";
	public static final String AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
	public static final String AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
	public static final String RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
	public static final String RINGTONE_SET = PREFIX + "RINGTONE_SET";
	public static final String ERROR = PREFIX + "ERROR";
	public static final String MESSAGE = PREFIX + "MESSAGE";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
		String folder = intent.getStringExtra(AUDIO_FOLDER);
		int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
		InputStream in;
		try {
			if (item.isAsset()) {
				in = getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri);
			} else {
				in = new URL(item.uri).openStream();
			}
		} catch (IOException e) {
			sendError(getString(R.string.ringtone_error_unable_to_get_item_data));
			return;
		}
		try (InputStream input = in) {
			Uri uri = insert(input, item, type);
			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
			LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(RINGTONE_SET));
		} catch (IOException | RuntimeException e) {
			sendError(e.toString());
		}
	}

	/**
	 * Adds the track to MediaStore.Audio in the public folder of its type and writes its bytes
	 * there: through the new row from Android 10 on, where apps no longer name the file's path, or
	 * to the file itself before that.
	 */
	private Uri insert(InputStream in, AudioItem item, int type) throws IOException {
		String dirName = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
				: type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
		String name = Uri.parse(item.uri).getLastPathSegment();
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.TITLE, item.title);
		values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
		values.put(MediaStore.Audio.AudioColumns.ARTIST, item.artist);
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
		File file = null;
		if (Build.VERSION.SDK_INT >= 29) {
			values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
			values.put(MediaStore.MediaColumns.RELATIVE_PATH, dirName);
		} else {
			File dir = Environment.getExternalStoragePublicDirectory(dirName);
			dir.mkdirs();
			file = new File(dir, name);
			values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
		}
		Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
		if (uri == null) {
			throw new IOException("MediaStore refused " + name);
		}
		try (OutputStream out = file != null ? new FileOutputStream(file) : getContentResolver().openOutputStream(uri)) {
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
		}
		return uri;
	}

	private void sendError(String message) {
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(ERROR).putExtra(MESSAGE, message));
	}
}
