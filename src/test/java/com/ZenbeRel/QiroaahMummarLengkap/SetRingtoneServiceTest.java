/*
 * Checks that the ringtone service, run under Robolectric, answers each request with exactly one
 * local broadcast, and that a bundled asset ends up as the default notification sound. The run
 * helper builds the service, listens for both result actions, hands it one audio item and drains
 * the main looper. The tests then read the broadcast action, the media row's notification flag and
 * the copied bytes.
 */
package com.ZenbeRel.QiroaahMummarLengkap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
	/**
	 * Holds every broadcast the receiver got; JUnit makes a new test instance per method, so each
	 * test starts with an empty list.
	 */
	private final List<Intent> received = new ArrayList<>();

	private SetRingtoneService run(String uri) {
		SetRingtoneService service = Robolectric.buildIntentService(SetRingtoneService.class).create().get();
		// Both the success and the error action are accepted, so either outcome counts toward the
		// single expected broadcast.
		IntentFilter filter = new IntentFilter(SetRingtoneService.RINGTONE_SET);
		filter.addAction(SetRingtoneService.ERROR);
		LocalBroadcastManager.getInstance(service).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				received.add(intent);
			}
		}, filter);
		Intent intent = new Intent(service, SetRingtoneService.class);
		intent.putExtra(SetRingtoneService.AUDIO_ITEM, new AudioItem(uri, "Track", null, AudioItem.Type.FILE));
		intent.putExtra(SetRingtoneService.AUDIO_FOLDER, "");
		intent.putExtra(SetRingtoneService.RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
		// Called directly, so the work runs synchronously on the test thread.
		service.onHandleIntent(intent);
		// LocalBroadcastManager delivers through a main-looper handler; without idling, no
		// broadcast would arrive and the size check would fail.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, received.size());
		return service;
	}

	@Test
	public void setsAnAssetAsNotificationSound() throws Exception {
		SetRingtoneService service = run("track1.wav");
		// The service's message extra is the failure text, so a wrong action shows the service's
		// own reason.
		assertEquals(received.get(0).getStringExtra(SetRingtoneService.MESSAGE), SetRingtoneService.RINGTONE_SET, received.get(0).getAction());
		Uri uri = RingtoneManager.getActualDefaultRingtoneUri(service, RingtoneManager.TYPE_NOTIFICATION);
		try (Cursor cursor = service.getContentResolver().query(uri, new String[] { MediaStore.Audio.AudioColumns.IS_NOTIFICATION }, null, null, null)) {
			cursor.moveToFirst();
			assertEquals(1, cursor.getInt(0));
		}
		// The stream at the default notification URI must match the asset byte for byte.
		try (InputStream asset = service.getAssets().open("track1.wav"); InputStream copy = service.getContentResolver().openInputStream(uri)) {
			assertArrayEquals(asset.readAllBytes(), copy.readAllBytes());
		}
	}

	@Test
	public void aMissingAssetEndsInError() {
		// Even a missing asset yields exactly one broadcast, which run checks before this line.
		run("missing.wav");
		assertEquals(SetRingtoneService.ERROR, received.get(0).getAction());
	}
}
