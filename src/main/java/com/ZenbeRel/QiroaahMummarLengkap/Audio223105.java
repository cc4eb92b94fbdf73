package com.ZenbeRel.QiroaahMummarLengkap;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio223105 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	// Request code of the write settings screen
	private static final int REQUEST_WRITE_SETTINGS = 50;

	// Permission request codes
	private static final int PERMISSION_WRITE_EXTERNAL_STORAGE_RINGTONE = 1;
	private static final int PERMISSION_WRITE_EXTERNAL_STORAGE_NOTIFICATION = 2;
	private static final int PERMISSION_WRITE_EXTERNAL_STORAGE_ALARM = 3;

	/**
	 * These showDialog ids share values with the permission codes, but the two sets are never
	 * compared with each other.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	private static boolean sFirstRun = true;

	private LocalBroadcastManager localBroadcastManager;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	private CacheSyncTask cacheSyncTask;		// synchronizes the cache state of the playlist items with the cache service

	private View trackInfoView;			// the track info dialog view, if any
	int trackInfoScrollY;					// track info dialog scroll position on orientation change
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	AudioItem pendingItem;					// item whose track info is being loaded

	MetadataTask metadataTask;

	volatile String lastBadHtml;

	private boolean playlistExpandable;
	private boolean pendingAutoPlay;

	private boolean resumingFromConfig;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private String statusText;					// audio player status text
	private CacheStatus cacheStatus;

	private MenuItem refreshItem;
	private boolean progressNeeded;
	private boolean needRefreshAction;

	boolean showingTrackInfo;

	private Playlist playlist;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	int appNameResId = -1;
	private int toolbarColor;
	private int primaryColor = -0x20000001;
	private int accentColor = -0x20000001;

	/**
	 * permRequestCode holds the pending PERMISSION_* code and permRequestPosition the playlist
	 * position it applies to. Both are -1 when nothing is pending. They carry the request across
	 * the rationale dialog, the runtime permission prompt and the write settings screen.
	 */
	private int permRequestCode = -1;
	private int permRequestPosition = -1;
	private PlayerType playerType = PlayerType.STREAM;

	private Toast toast = null;

	private boolean serviceBound = false;
	private boolean bindRequested = false;

	private boolean ringtoneAllowed = true;
	private boolean notificationAllowed = true;
	private boolean alarmAllowed = true;
	private boolean shareAllowed = true;
	private boolean shareAsAction = true;

	private AudioService audioService;
	private AudioCacheService audioCacheService;

	private boolean cacheBound;

	private boolean titleBlinkOn = false;

	private final Handler handler = new Handler();

	private int rotation = -1;

	private int autoPlayTrack = -1;

	/**
	 * On connect, when both playlists are the same one, the service's playlist replaces ours so
	 * its current index and order are kept. When the service has no items, ours is handed to it. A
	 * pending track request then plays once: autoPlayTrack takes precedence over pendingAutoPlay,
	 * and both are cleared. On disconnect only serviceBound is cleared; audioService keeps its
	 * reference.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection()
	{
		// Called when the connection is made.
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// get the service we want to communicate with
			audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
			serviceBound = true;

			// update controls
			updateControls();

			// If audio service is paused on the current playlist, blink the time
			if (audioService != null && isCurrentPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused)
				startTitleBlink();

			// Determine what to do about the passed playlist
			if (playlist != null && audioService != null)
			{
				// Get the last playlist from the service
				Playlist lastPlaylist = audioService.getPlaylist();
				// A non-empty service playlist that is a different playlist keeps running
				// untouched, and the activity keeps showing its own list.
				if (lastPlaylist != null && lastPlaylist.size() != 0)
				{
					// The last playlist from the service contains audio items
					if (playlist.matches(lastPlaylist))
					{
						// Replace our playlist with the service's one
						playlist = lastPlaylist;

						audioService.errorCount = 0;			// a new playlist starts with no errors counted
						audioService.setResumePending(false);

						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(lastPlaylist);
					}
				}
				else
				{
					// The last playlist from the service doesn't have audio items
					audioService.setPlaylist(playlist);

					audioService.errorCount = 0;			// a new playlist starts with no errors counted
					audioService.setResumePending(false);
				}

				// autoPlayTrack comes from the launching intent's AutoPlayTrack extra; -1 means
				// none requested.
				if (autoPlayTrack >= 0)
				{
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					pendingAutoPlay = false;
				}
				else if (pendingAutoPlay)
				{
					playTrackAt(0);
					pendingAutoPlay = false;
				}
			}

			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			serviceBound = false;
		}
	};

	/**
	 * On every bind the cache service is pointed at the shared audio_cache.dat file, and this
	 * activity's own Audio223105_cache.dat entries are merged into it and that file is deleted.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		// Called when the connection is made.
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// get the service we want to communicate with
			audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
			cacheBound = true;

			// Tell service to track the specified cache file
			audioCacheService.setCurrentFile("audio_cache.dat");

			// Merge and delete the activity's own cache file
			audioCacheService.mergeAndDeleteFile("Audio223105_cache.dat");
			startCacheSync();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			cacheBound = false;

			cacheStatus = null;
		}
	};

	// Blinks the current time while playback is paused
	private BlinkTimer titleBlinker = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			// Each tick flips the current time's visibility; stopTitleBlink leaves it visible.
			if (currentTimeView != null)
			{
				if (titleBlinkOn)
					currentTimeView.setVisibility(View.VISIBLE);
				else
					currentTimeView.setVisibility(View.INVISIBLE);

				titleBlinkOn = !titleBlinkOn;
			}
		}
	});

	// Updates the seek bar and current time every second while playing
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			// The updater reschedules itself every 1000 ms only while the service reports playing,
			// so a pause or stop ends the updates. A position of -1 shows as 0:00.
			if (audioService != null && seekBar != null)
			{
				int pos = audioService.getCurrentPosition();
				seekBar.setProgress(pos);
				if (pos != -1)
					setCurrentTimeText(TimeFormatter.format(pos));
				else
					setCurrentTimeText("0:00");

				if (audioService.isPlaying())
					seekBar.postDelayed(this, 1000);
			}
		}
	};

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio223105_activity_title);
	}

	/**
	 * Builds the share text: the title, then whichever of artist, album and year exist in
	 * parentheses, then the URL if it is shareable. Title "T", artist "A", no album and year "Y"
	 * give "T (A, Y)". A non-empty result goes through R.string.listening_to; an empty one is "".
	 */
	private String describeItem(AudioItem item)
	{
		String text = "";
		//noinspection IfMayBeConditional
		if (item != null)
		{
			// we have an item so proceed
			String title = item.title;
			if (title != null && title.length() > 0)
			{
				// we have an item title; get any artist, album, or year info
				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				if (hasArtist || hasAlbum || hasYear)
				{
					// artist, album, or year info is present; begin creating the description for audio item
					text = title + " (";

					// Since items won't have all possible properties, we try a variety of possibilities for construction
					if (hasArtist)
					{
						text += artist;

						if (hasAlbum)
						{
							text += ", " + album;

							if (hasYear)
								text += ", " + year;
						}
						else if (hasYear)
							text += ", " + year;
					}
					else if (hasAlbum)
					{
						text += album;

						if (hasYear)
							text += ", " + year;
					}
					else if (hasYear)
						text += year;

					// close out the description
					text += ")";
				}
				else
					text = title;

				// An untitled item contributes its URL below even when hasShareableUrl is false;
				// for titled items the URL is added only when shareable.
				if (item.isRemote())
				{
					// include the item's url
					if (text.length() > 0)
						text += " " + item.uri;
					else
						text = item.uri;
				}
			}
			else
			{
				// audio item has no title; just url
				String url = item.uri;
				if (url != null && url.length() > 0)
					text = item.uri;
			}
		}

		// Return the audio item string
		return text.length() > 0 ? getString(R.string.listening_to, text) : "";
	}

	@Override
	public void onItemClick(int position)
	{
		// A negative position means nothing is selected.
		if (position < 0)
			// no item selected
			return;

		playTrackAt(position);

		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Selects position in the local playlist, then asks the service to play it. The same position
	 * goes into the playlist's current index and the TRACK_INDEX extra. Nothing is sent when the
	 * adapter has no item there or the service is not connected, but the playlist index has
	 * already moved by then.
	 */
	private void playTrackAt(int position)
	{
		PlaylistAdapter adapter;

		// Try to select specified track
		if (playlist != null)
			playlist.setCurrentIndex(position);

		// Try to get item at position
		AudioItem item = null;
		adapter = (PlaylistAdapter)recyclerView.getAdapter();
		if (adapter != null)
			item = adapter.getItem(position);

		if (item != null)
		{
			// item found; select track and start playback
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.errorCount = 0;			// a new playlist starts with no errors counted
				audioService.setResumePending(false);

				Intent intent = new Intent(audioService.getPlayAction(),
											null,
											this,
											audioService.getClass());
				intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.TRACK_INDEX", position);
				startService(intent);

				titleView = null;			// force lookup of the title view

				// Binding with the play intent reconnects after onStop. bindRequested keeps
				// onStart from issuing a second bind while this one is pending.
				if (!serviceBound)
				{
					bindRequested = true;
					bindService(intent, serviceConnection, BIND_AUTO_CREATE);
				}
				else
				{
					updateControls();
				}
			}
		}
	}

	private boolean isCurrentPlaylistPlaying()
	{
		if (audioService != null && playlist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			return playlist.matches(servicePlaylist);
		}
		else
			return false;
	}

	/**
	 * The dialog work is posted to handler, which was created on the activity's thread, so
	 * metadata callbacks update the UI there. metadataTask and pendingItem are cleared first, so
	 * onSaveInstanceState no longer records a pending fetch.
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo2 info)
	{
		metadataTask = null;
		pendingItem = null;

		if (handler != null)
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					// Dismiss the progress dialog
					removeDialog(DIALOG_GETTING_TRACK_INFO);

					String shoutcastResult = "";
					if (info != null && info != TrackInfo2.empty())
					{
						String line = System.getProperty("line.separator");

						// With a stream title, the title becomes item title, two line separators,
						// then the stream title: "Name", blank line, "Now".
						if (info.getSongTitle().length() > 0)
							trackInfoTitle = item.title + line + line + info.getSongTitle();
						else
							trackInfoTitle = item.title;

						shoutcastResult = getString(info.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + line + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + line + getString(R.string.metadata_peak_listeners, info.peakListeners) + line + getString(R.string.metadata_max_listeners, info.maxListeners) + line + getString(R.string.metadata_bitrate, info.bitrate);
					}
					else
						trackInfoTitle = item.title;

					trackInfoShoutcast = shoutcastResult;
					// Artist, album and year are always reset to empty here, so only the title,
					// Shoutcast and description rows can show.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;

					showDialog(DIALOG_TRACK_INFO);

					isNewStatus(item.uri);
				}
			});
	}

	private static boolean isExternalStorageMounted()
	{
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	/**
	 * SHUFFLE keeps the drawable already shown and only recolors it with the primary color.
	 * SEQUENTIAL uses the accent.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton image = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (image != null)
		{
			int state;
			switch (shuffleMode)
			{
				case SEQUENTIAL:
					image.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					state = accentColor;
					break;

				case SHUFFLE:
					state = primaryColor;
					break;

				default:
					image.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			image.setColorFilter(state, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies the mode to the local playlist and to the service's playlist, stores it under
	 * PLAYLIST_MODE, and shows a non-empty toast. Turning shuffle on always reshuffles the local
	 * playlist. The service playlist is reshuffled only when it is not similar to the local one.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toast)
	{
		// save given shuffle mode
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
				// generate a randomized play order
				playlist.shuffle();
		}

		// if service has a playlist, update its shuffle mode too
		Playlist servicePlaylist = null;
		if (audioService != null)
			servicePlaylist = audioService.getPlaylist();

		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
				// generate a new randomized play order only if service playlist isn't similar to current playlist
				if (playlist == null || !servicePlaylist.sameTracks(playlist))
					servicePlaylist.shuffle();
		}

		// Update shuffle icon
		updateShuffleIcon(shuffleMode);

		// save the shuffle mode in preferences
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		// show any toast provided
		if (toast != null && toast.length() > 0)
			showToast(toast);
	}

	/**
	 * ONE_TRACK swaps in the repeat-one drawable. Otherwise on and off differ only by color:
	 * primary while repeating, accent when off.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
	{
		ImageView image = (ImageView)findViewById(R.id.indicator_repeat);
		if (image != null)
		{
			int state;
			switch (repeatMode)
			{
				case OFF:
					image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					state = accentColor;
					break;

				case ONE_TRACK:
					image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					state = primaryColor;
					break;

				case ALL_TRACKS:
					image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					image.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
					state = primaryColor;
					break;

				default:
					image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			image.setColorFilter(state, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies the mode to the service and the local playlist and stores it under REPEAT_MODE,
	 * which getRepeatMode reads first.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toast)
	{
		// Change mode on service
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);

		// Change mode on playlist
		if (playlist != null)
			playlist.repeatMode = repeatMode;

		// Update icon
		updateRepeatIcon(repeatMode);

		// save repeat mode
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		// show any toast provided
		if (toast != null && toast.length() > 0)
			showToast(toast);
	}

	private void showPermissionDialog(String message, DialogInterface.OnClickListener dialogOnClickListener, DialogInterface.OnCancelListener dialogOnCancelListener)
	{
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, dialogOnClickListener).setNegativeButton(android.R.string.cancel, dialogOnClickListener).setOnCancelListener(dialogOnCancelListener).create().show();
	}

	/**
	 * Sets the item at position as the sound chosen by code once storage write permission is held.
	 * If the permission is missing, the operation is recorded and finished in
	 * onRequestPermissionsResult. If it is held, the operation runs at once and the record is
	 * cleared.
	 */
	private void requestSoundPermission(int code, int position)
	{
		// Record pending operation
		permRequestCode = code;
		permRequestPosition = position;

		// If this is not granted
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// Show an explanation asynchronously
				showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							// Requesting under permRequestCode makes the result arrive in one of
							// the PERMISSION_* cases.
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio223105.this,
																	new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
																	permRequestCode);

								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								permRequestCode = -1;
								permRequestPosition = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						permRequestCode = -1;
						permRequestPosition = -1;
					}
				});
			}
			else
			{
				// No explanation needed, so simply request the permission.  The result is received in a callback.
				ActivityCompat.requestPermissions(this,
													new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
													code);
			}
		}
		else
		{
			// Permission already granted, so process it
			int soundType;
			// An unknown code sets nothing, and the pending record is still cleared.
			switch (code)
			{
				case PERMISSION_WRITE_EXTERNAL_STORAGE_RINGTONE:
					soundType = android.media.RingtoneManager.TYPE_RINGTONE;
					setItemAsSound(position, soundType);
					break;

				case PERMISSION_WRITE_EXTERNAL_STORAGE_NOTIFICATION:
					soundType = android.media.RingtoneManager.TYPE_NOTIFICATION;
					setItemAsSound(position, soundType);
					break;

				case PERMISSION_WRITE_EXTERNAL_STORAGE_ALARM:
					soundType = android.media.RingtoneManager.TYPE_ALARM;
					setItemAsSound(position, soundType);
					break;
			}

			permRequestCode = -1;
			permRequestPosition = -1;
		}
	}

	/**
	 * The pending record is cleared after every result, granted or denied, including codes passed
	 * to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
	{
		// Process permission request result
		switch (requestCode)
		{
			case PERMISSION_WRITE_EXTERNAL_STORAGE_RINGTONE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					// permission was granted so ringtone can be set
					setItemAsSound(permRequestPosition, android.media.RingtoneManager.TYPE_RINGTONE);

				break;

			case PERMISSION_WRITE_EXTERNAL_STORAGE_NOTIFICATION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					// permission was granted so notification sound can be set
					setItemAsSound(permRequestPosition, android.media.RingtoneManager.TYPE_NOTIFICATION);

				break;

			case PERMISSION_WRITE_EXTERNAL_STORAGE_ALARM:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					// permission was granted so alarm sound can be set
					setItemAsSound(permRequestPosition, android.media.RingtoneManager.TYPE_ALARM);

				break;

			default:
				// other request code
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);

				break;
		}

		// Clear pending operation
		permRequestCode = -1;
		permRequestPosition = -1;
	}

	/**
	 * The checks run in this order: external storage mounted, playlist present, position valid,
	 * item not a live stream, and telephony for ringtones. Each failure shows a long toast and
	 * starts nothing. The service receives the item, the playlist folder and the RingtoneManager
	 * type.
	 */
	private void setItemAsSound(int position, int type)
	{
		if (!isExternalStorageMounted())
		{
			// external storage isn't mounted which is necessary for setting the sound
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(type)), Toast.LENGTH_LONG).show();
			return;
		}

		// External storage is mounted, so try setting sound using the set sound service
		if (playlist != null)
		{
			// playlist exists
			AudioItem item = null;
			if (playlist.isValidIndex(position))
			{
				// item exists at the given position
				item = playlist.getItem(position);
			}

			if (item != null)
			{
				// item exists
				if (item.type.isLiveStream())
				{
					// is a live stream, so can't set it
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(type)), Toast.LENGTH_LONG).show();
				}
				else
				{
					// is valid, so call service to set it

					if (!hasTelephony() && type == android.media.RingtoneManager.TYPE_RINGTONE)
					{
						// device has no telephony, so cannot set a ringtone
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}

					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.SetRingtoneService.RINGTONE_TYPE", type);

					startService(intent);
				}
			}
			else
			{
				// item doesn't exist
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			// playlist is null
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Always yields "audio_event".
	 */
	private static String getAnalyticsEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Returns false for null, or for the URL recorded in lastBadHtml; onPrepareDialog then skips
	 * the Shoutcast reader for that URL.
	 */
	private boolean isNewStatus(String url)
	{
		if (url != null)
		{
			if (!url.equals(lastBadHtml))
				return true;
			else
				return false;
		}
		else
			return false;
	}

	/**
	 * Returns false while the cache service is unbound or the name is empty. Otherwise it checks
	 * for the file at the service's item path.
	 */
	private boolean isCacheFilePresent(String fileName)
	{
		return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getItemPath(fileName)).exists();
	}

	/**
	 * Before the options menu exists refreshItem is null, so the request is kept in progressNeeded
	 * and replayed by onCreateOptionsMenu. progressNeeded is also saved across config changes.
	 */
	private void startRefreshAnimation()
	{
		if (refreshItem != null)
		{
			MenuItemCompat.expandActionView(refreshItem);
			progressNeeded = false;
		}
		else
			progressNeeded = true;
	}

	private void stopRefreshAnimation()
	{
		if (refreshItem != null)
			MenuItemCompat.collapseActionView(refreshItem);

		progressNeeded = false;
	}

	/**
	 * The default playlist goes into the manager's static slot before startService, so it is in
	 * place when the EXPAND intent is handled. The FILENAME matches the one used by
	 * startPlaylistLoad and savePlaylist.
	 */
	private void expandPlaylist()
	{
		// Start intent to manage playlist expansion
		Intent intent = new Intent("com.ZenbeRel.QiroaahMummarLengkap.Audio223105.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio223105_PlaylistManager.class);

		// Build default playlist
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.name = "Audio223105/playlist_17";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.activityClassName = getClass().getName();
		Audio223105_PlaylistManager.setLoadedPlaylist(builder.build());

		// Tell the playlist manager where to get its info for expanding
		intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.FILES_RES_ID", R.array.Audio223105_track_files);
		intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio223105_track_titles);
		intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio223105_track_descriptions);
		intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio223105_track_types);

		// Pass it the name of our playlist
		intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.FILENAME", 				"Audio223105_playlist.json");

		// Set save mode
		intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING",				true);

		// Start the service
		startService(intent);

		// Show a progress icon
		startRefreshAnimation();
	}

	private void setTrackTitle(String title)
	{
		statusText = title;
		if (titleView == null)
			titleView = (TextView)findViewById(R.id.track_title);

		if (titleView != null)
			titleView.setText(title);
	}

	private String getSoundTypeLabel(int type)
	{
		int resId;
		switch (type)
		{
			case android.media.RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;

			case android.media.RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;

			case android.media.RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
		}

		return getString(resId);
	}

	/**
	 * Before Android M, writing system settings needs no runtime grant, so this is always true
	 * there.
	 */
	private boolean canWriteSettings()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			return Settings.System.canWrite(this);
		else
			return true;
	}

	/**
	 * Every entry uses the position as its item id, and the ringtone entry also needs telephony.
	 * Nothing is added for an invalid position.
	 */
	@Override
	public void onCreateContextMenu(@NonNull ContextMenu menu, int position)
	{
		if (playlist != null && playlist.isValidIndex(position))
		{
			AudioItem item = playlist.getItem(position);
			if (item != null)
			{
				// item isn't null
				menu.setHeaderTitle(item.title);
				menu.add(ContextMenuGroups.TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
			}
			else
				// item is null
				menu.setHeaderTitle(R.string.audio_context_menu_title);

			if (ringtoneAllowed && hasTelephony())
				menu.add(ContextMenuGroups.SET_AS_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);

			if (notificationAllowed)
				menu.add(ContextMenuGroups.SET_AS_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);

			if (alarmAllowed)
				menu.add(ContextMenuGroups.SET_AS_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);

			if (shareAllowed)
				menu.add(ContextMenuGroups.SHARE, position, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * Group ids select the action in onContextItemSelected, while each menu item's id carries the
	 * playlist position. The values must stay distinct from each other; unknown groups fall
	 * through to the superclass.
	 */
	private static class ContextMenuGroups
	{
		static final int   TRACK_INFO = 6;
		final static int   SET_AS_RINGTONE = 1;
		final static int   SET_AS_NOTIFICATION = 2;
		final static int   SET_AS_ALARM = 3;
		final static int   SHARE = 4;
		final static int   START_PLAYING = 11;
		final static int   CACHE_TRACK = 12;
		final static int   UNCACHE_TRACK = 13;
		final static int   PLAY_TRACK = 14;
		final static int   CUE_TRACK = 15;
		static final int   PAUSE_PLAYBACK = 16;
		final static int   STOP_PLAYBACK = 17;
		final static int   RESET_PLAYBACK = 18;
		final static int   DELETE_CACHED = 19;
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// An item id of -1 carries no playlist position, so the superclass handles it.
		int index = item.getItemId();
		if (index == -1)
			return super.onContextItemSelected(item);

		switch (item.getGroupId())
		{
			case ContextMenuGroups.TRACK_INFO:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null)
					{
						// got the item
						pendingItem = audioItem;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}

				break;

			case ContextMenuGroups.SET_AS_RINGTONE:
				if (ringtoneAllowed)
				{
					if (canWriteSettings())
						requestSoundPermission(PERMISSION_WRITE_EXTERNAL_STORAGE_RINGTONE, index);
					else
						requestWriteSettingsPermission(PERMISSION_WRITE_EXTERNAL_STORAGE_RINGTONE, index);
				}

				break;

			case ContextMenuGroups.SET_AS_NOTIFICATION:
				if (notificationAllowed)
				{
					// See if we have the permission
					if (canWriteSettings())
						requestSoundPermission(PERMISSION_WRITE_EXTERNAL_STORAGE_NOTIFICATION, index);
					else
						requestWriteSettingsPermission(PERMISSION_WRITE_EXTERNAL_STORAGE_NOTIFICATION, index);
				}

				break;

			case ContextMenuGroups.SET_AS_ALARM:
				if (alarmAllowed)
				{
					// See if we have the permission
					if (canWriteSettings())
						requestSoundPermission(PERMISSION_WRITE_EXTERNAL_STORAGE_ALARM, index);
					else
						requestWriteSettingsPermission(PERMISSION_WRITE_EXTERNAL_STORAGE_ALARM, index);
				}

				break;

			case ContextMenuGroups.SHARE:
				if (shareAllowed)
				{
					Intent sendIntent = null;
					String url;

					if (playlist == null)
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					else
					{
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null)
						{
							url = describeItem(audioItem);
							if (url.length() == 0)
								url = getString(R.string.listening_to, AppNames.getAppName(this, appNameResId));

							sendIntent = new Intent(Intent.ACTION_SEND);
							sendIntent.setType("text/plain");
							sendIntent.putExtra(Intent.EXTRA_TEXT, url);
						}
						else
						{
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}

					if (sendIntent != null)
						startActivity(sendIntent);
				}

				break;

			case ContextMenuGroups.START_PLAYING:
				{
					// Load and play item
					if (playlist == null)
						break;

					AudioItem audioItem = playlist.getItem(index);
					// Positions without an item, items that are not cacheable and live streams are
					// ignored.
					if (audioItem == null || !audioItem.isCacheable() || audioItem.type.isLiveStream())
						break;

					Intent intent;

					// Create the direct play intent
					int intentSerial = RequestCodes.next();
					Playlist intentPlaylist = playlist;
					String title = audioItem.title;
					intent = new Intent("com.ZenbeRel.QiroaahMummarLengkap.audio.action.PLAY", null, this, AudioService.class);
					intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.TRACK_INDEX", index);
					intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.PLAYER_TYPE", 0);

					// Add the extras
					if (intentPlaylist != null)
						intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.PLAYLIST_ID", intentPlaylist.id);

					intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.PLAYLIST_MANAGER_PREFIX", Audio223105_PlaylistManager.getActionPrefix());
					if (title != null && !title.isEmpty())
						intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.TITLE", title);

					// Create the pending intent the service uses to load the playlist
					Intent loadIntent = Audio223105_PlaylistManager.createLoadIntent(this, "Audio223105_playlist.json");
					// Each call draws fresh request codes. With flags 0, an earlier PendingIntent
					// that matched would be returned with its old extras, such as another track's
					// index.
					PendingIntent loadPendingIntent = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
					intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

					// Create the pending intent for the cache service to send when the download finishes
					PendingIntent pendingIntent = PendingIntent.getService(this, intentSerial, intent, 0);
					if (pendingIntent == null)
					{
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						break;
					}

					// Start the download
					if (audioCacheService != null)
						// cache service is running, so use it directly
						audioCacheService.downloadItem(audioItem.uri, false, true, pendingIntent);
					else
					{
						// cache service not running, so start it with an intent
						Intent cacheIntent = new Intent("com.ZenbeRel.QiroaahMummarLengkap.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						// AUTOPLAY true with the PendingIntent matches the direct downloadItem
						// call above, so playback follows the finished download either way.
						cacheIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.FROM_URI", audioItem.uri);
						cacheIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.AUTOPLAY", true);
						cacheIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.AUTOPLAY_INTENT", pendingIntent);
						startService(cacheIntent);
					}

					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}

				break;

			case ContextMenuGroups.CACHE_TRACK:
				{
					// Start intent to cache item at given index
					if (playlist == null)
						break;

					AudioItem audioItem = playlist.getItem(index);
					if (audioItem == null || !audioItem.isCacheable() || audioItem.type.isLiveStream())
						break;

					if (audioCacheService == null)
					{
						// cache service not running, so start it with an intent
						Intent cacheIntent = new Intent("com.ZenbeRel.QiroaahMummarLengkap.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						cacheIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.FROM_URI", audioItem.uri);
						cacheIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.AUTOPLAY", false);
						startService(cacheIntent);
					}
					else
						audioCacheService.download(audioItem.uri);
				}

				break;

			case ContextMenuGroups.UNCACHE_TRACK:
				{
					if (playlist == null || audioCacheService == null)
						break;

					AudioItem audioItem = playlist.getItem(index);
					if (audioItem == null)
						break;

					audioCacheService.cancelDownload(audioItem.uri);
				}

				break;

			case ContextMenuGroups.PLAY_TRACK:
			case ContextMenuGroups.CUE_TRACK:
				// Start playing track at given position
				playTrackAt(index);

				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;

			case ContextMenuGroups.PAUSE_PLAYBACK:
				if (audioService != null && playlist != null)
				{
					// Pause and stop act only on the track the service is playing from this
					// playlist; other rows do nothing.
					boolean isCurrent = playlist.matches(audioService.getPlaylist());
					if (isCurrent && playlist.isCurrentIndex(index))
					{
						// is the playing item, so pause via service
						audioService.errorCount = 0;
						audioService.setResumePending(false);

						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}

				break;

			case ContextMenuGroups.STOP_PLAYBACK:
				if (audioService != null && playlist != null)
				{
					boolean isCurrent = playlist.matches(audioService.getPlaylist());
					if (isCurrent && playlist.isCurrentIndex(index))
					{
						// is the playing item, so stop via service
						audioService.errorCount = 0;			// the track starts with no errors counted
						audioService.setResumePending(false);

						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}

				break;

			case ContextMenuGroups.RESET_PLAYBACK:
				{
					if (audioService != null && playlist != null)
					{
						// For the track the service is on, the service also seeks to 0. Any other
						// track only has its stored cache position reset, which needs the cache
						// service. The list is redrawn only when something was reset.
						boolean refreshList = false;

						if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
						{
							// is the playing item, so stop and reset via service
							audioService.errorCount = 0;			// the track starts with no errors counted
							audioService.setResumePending(false);
							audioService.seekTo(0);

							if (audioCacheService != null)
								audioCacheService.setItemProgress(playlist.getItemUri(index), 0);

							refreshList = true;
						}
						else if (audioCacheService != null)
						{
							// not playing item, so directly reset it
							audioCacheService.setItemProgress(playlist.getItemUri(index), 0);
							refreshList = true;
						}

						if (refreshList)
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
								adapter.notifyDataSetChanged();
						}
					}
				}

				break;

			case ContextMenuGroups.DELETE_CACHED:
				{
					if (playlist == null)
						break;

					AudioItem audioItem = playlist.getItem(index);
					if (audioItem == null)
						break;

					if (audioCacheService == null)
					{
						// cache service not running, so start it with an intent
						Intent cacheIntent = new Intent("com.ZenbeRel.QiroaahMummarLengkap.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						cacheIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.FROM_URI", audioItem.uri);
						startService(cacheIntent);
					}
					else
						audioCacheService.deleteItem(audioItem.uri);
				}

				break;

			default:
				return super.onContextItemSelected(item);
		}

		return true;
	}

	/**
	 * bindRequested stays true until onStop unbinds, so repeated onStart calls before the
	 * connection arrives do not bind again. Each receiver is registered once here and unregistered
	 * in onStop.
	 */
	@Override
	public void onStart()
	{
		super.onStart();

		// Get player type
		playerType = PodcastPreferences.getPlayerType(this);

		// Start and bind services
		if (!serviceBound && !bindRequested)
		{
			// not bound and not waiting for bind result, so initiate bind
			bindRequested = true;

			Intent intent = new Intent("com.ZenbeRel.QiroaahMummarLengkap.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.PLAYER_TYPE", 0);
			bindService(intent, serviceConnection, BIND_AUTO_CREATE);
		}
		if (!cacheBound)
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);

		// Create intent receiver for audio service messages
		if (audioReceiver == null)
		{
			IntentFilter filter;

			filter = new IntentFilter("com.ZenbeRel.QiroaahMummarLengkap.broadcast.STATE_CHANGED");
			filter.addAction("com.ZenbeRel.QiroaahMummarLengkap.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.ZenbeRel.QiroaahMummarLengkap.broadcast.POSITION_CHANGED");
			filter.addAction("com.ZenbeRel.QiroaahMummarLengkap.broadcast.TRACK_CHANGED");
			filter.addAction("com.ZenbeRel.QiroaahMummarLengkap.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
				localBroadcastManager.registerReceiver(audioReceiver, filter);
		}

		// Create intent receiver for set ringtone service messages
		if (ringtoneReceiver == null)
		{
			IntentFilter filter;

			filter = new IntentFilter("com.ZenbeRel.QiroaahMummarLengkap.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.ZenbeRel.QiroaahMummarLengkap.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
		}

		// Create intent receiver for playlist manager service messages
		if (playlistReceiver == null)
		{
			IntentFilter filter;

			filter = new IntentFilter("com.ZenbeRel.QiroaahMummarLengkap.Audio223105.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.ZenbeRel.QiroaahMummarLengkap.Audio223105.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.ZenbeRel.QiroaahMummarLengkap.Audio223105.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.ZenbeRel.QiroaahMummarLengkap.Audio223105.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.ZenbeRel.QiroaahMummarLengkap.Audio223105.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				localBroadcastManager.registerReceiver(playlistReceiver, filter);
		}

		// Enable the controls and show what's playing
		updateControls();
	}

	/**
	 * When the service plays this playlist, the seek bar is enabled, sized to the duration and
	 * kept moving. Otherwise every control returns to the no_track state and blinking stops.
	 * seekBar is looked up on each call because onStop drops it.
	 */
	private void updateControls()
	{
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			// Seekbar exists, so try to set its status
			if (audioService != null && isCurrentPlaylistPlaying())
			{
				// Audio service is playing the current playlist, so show what is being played

				// Enable seekbar
				seekBar.setEnabled(true);
				// Once a stream is prepared, the title comes from the service only when none is
				// shown yet or it reads no_track; otherwise the title already shown is kept.
				if (audioService.isPrepared())
				{
					// A stream has been prepared

					// Tell the seek bar about the duration of the stream
					seekBar.setMax(audioService.getDuration());

					// Set the song name
					if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
						setTrackTitle(audioService.getNowPlayingText());

					// Set the current position and time
					String timeText;

					int pos = audioService.getCurrentPosition();
					if (pos != -1)
					{
						seekBar.setProgress(pos);
						timeText = TimeFormatter.format(pos);
					}
					else
					{
						seekBar.setProgress(0);
						timeText = "0:00";
					}

					setCurrentTimeText(timeText);

					// Set the total track time
					int duration = audioService.getDuration();
					timeText = duration != -1 ? TimeFormatter.format(duration) : "0:00";
					setTotalTimeText(timeText);

					// Update the progress bar every second while playing
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				}
				else
				{
					// No stream prepared
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						// Only user drags seek, and only when the service is on this playlist.
						// setProgress calls from the updater arrive with fromUser false.
						if (fromUser && audioService != null)
						{
							if (isCurrentPlaylistPlaying())
								audioService.seekTo(progress);

							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar)
					{
					}
				});

				// Update controls
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				// Reset player status and controls
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopTitleBlink();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	private void setCurrentTimeText(String s)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);

		if (currentTimeView != null)
			currentTimeView.setText(s);
	}

	private void setTotalTimeText(String s)
	{
		if (totalTimeView == null)
			totalTimeView = (TextView)findViewById(R.id.time_total);

		if (totalTimeView != null)
			totalTimeView.setText(s);
	}

	/**
	 * Exactly one of play and pause is visible. Pause shows only when isPlaying is true and the
	 * service is on this playlist.
	 */
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		// Determine whether to show play or pause button based on service status AND current playlist
		boolean show = isPlaying && isCurrentPlaylistPlaying();

		// Deal with play button
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);

		if (playButton != null)
		{
			if (show)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}

		// and pause button
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);

		if (pauseButton != null)
		{
			if (show)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	private void startTitleBlink()
	{
		if (titleBlinker != null)
			titleBlinker.start();
	}

	private void stopTitleBlink()
	{
		if (titleBlinker != null && currentTimeView != null)
		{
			titleBlinker.stop();

			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void resetSeekBar()
	{
		if (seekBar == null)
			seekBar = (SeekBar)findViewById(R.id.seekbar);

		if (seekBar != null)
			seekBar.setProgress(0);

		setCurrentTimeText("0:00");
	}

	@Override
	public void onStop()
	{
		super.onStop();

		// Save the current playlist to preserve the repeat/shuffle modes and current track
		if (playlistExpandable && !Audio223105_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();

		// Cancel any synchronization tasks
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbind any bound service
		if (serviceBound || bindRequested)
		{
			// Clearing bindRequested together with the binding lets the next onStart bind again.
			unbindService(serviceConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (cacheBound)
		{
			unbindService(cacheConnection);
			cacheBound = false;
		}

		// Release intent receiver for audio service messages
		if (audioReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		// Release intent receiver for set ringtone service messages
		if (ringtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		// Release intent receiver for playlist manager service messages
		if (playlistReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Cached view references are dropped so later calls look them up again.
		titleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	/**
	 * A swatch of -1 leaves the controls background unchanged; the theme colors are applied either
	 * way.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatch, int primaryColor)
	{
		if (swatch != -1)
		{
			// Swatch is valid so colorize the music controls
			toolbarColor = swatch;

			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			if (layout != null)
				layout.setBackgroundColor(toolbarColor);
		}

		// Colorize UI for the given primary color
		applyThemeColors(primaryColor);
	}

	@Override
	public void onPause()
	{
		super.onPause();

		saveListScroll();

		resumingFromConfig = false;
	}

	@Override
	public void onDestroy()
	{
		if (metadataTask != null)
		{
			metadataTask.cancel(true);
			metadataTask = null;
		}

		pendingItem = null;

		if (titleBlinker != null)
			titleBlinker.stop();

		audioService = null;

		super.onDestroy();
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * Runs a cache sync once both the cache service and the playlist are there, unless one is
	 * still running.
	 */
	private void startCacheSync()
	{
		if (audioCacheService != null && playlist != null && (cacheSyncTask == null || cacheSyncTask.getStatus() == AsyncTask.Status.FINISHED))
		{
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = this;
			cacheSyncTask.execute();
		}
	}

	/**
	 * Reconciles each playlist item's cache record with the files on disk and with the audio
	 * service's current track, and returns true when any record changed. The activity field must
	 * be assigned before execute, because doInBackground dereferences it without a null check.
	 * Cancelling the task, as onStop does, ends the loops between items.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
	{
		Audio223105 activity;

		@Override
		protected Boolean doInBackground(Void... args)
		{
			boolean somethingChanged = false;
			boolean currentItem;
			AudioCacheService cacheService;
			Playlist playlist = activity.playlist;
			AudioService audioService = activity.audioService;

			if (playlist != null && activity.audioCacheService != null)
			{
				// Synchronize the cache state of every item in the playlist to its entry in the caching service
				boolean canCache = CachePolicy.isCachingEnabled();
				boolean autoDownload = CachePolicy.isAutoDownloadEnabled();

				if (audioService != null)
				{
					// Audio service is available, so get info about current track if this is the current playlist
					boolean isCurrentPlaylist = playlist.matches(audioService.getPlaylist());
					// When the service is on another playlist, AudioItem.empty() is compared
					// against instead. isCurrentPlaylist also gates the current-track update
					// below.
					AudioItem currentAudioItem = isCurrentPlaylist ? audioService.getCurrentItem() : AudioItem.empty();

					int totalItems = playlist.size();
					for (int i = 0; i < totalItems && !isCancelled(); i++)
					{
						AudioItem playlistItem = playlist.getItem(i);
						if (playlistItem == null)
							continue;

						String url = playlistItem.uri;
						currentItem = playlistItem.matches(currentAudioItem);

						if (activity.audioCacheService.isItemAvailable(url))
						{
							// Get the cache info for this item
							CacheItem cacheItem = activity.audioCacheService.getItem(url);

							// A record flagged as cached loses the flag when caching is disallowed
							// or its file is gone. A DOWNLOADED record becomes cached when its
							// file exists and caching is allowed; otherwise it is reset to NONE.
							// Both DOWNLOADED outcomes count as a change.
							if (cacheItem.downloaded)
							{
								if (!(canCache && activity.isCacheFilePresent(cacheItem.fileName)))
								{
									// marked as cached, but the cache file is missing
									activity.audioCacheService.setItemFlag(url, false);
									somethingChanged = true;
								}
							}
							else if (cacheItem.status == CacheItem.CacheState.DOWNLOADED)
							{
								// downloaded, so mark as cached if its file exists
								if (canCache && activity.isCacheFilePresent(cacheItem.fileName))
									activity.audioCacheService.setItemFlag(url, true);
								else
									activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
								somethingChanged = true;
							}

							CacheItem.CacheState itemState = cacheItem.status;

							// Queued items are downloaded only while auto download is on, and only
							// if they are cacheable and not live streams. A PLAYING or STREAMING
							// record that is not the service's current track of this playlist is
							// reset to STOPPED.
							if (autoDownload && itemState == CacheItem.CacheState.QUEUED)
							{
								// queued item, so download it if it can be cached
								if (playlistItem.isCacheable() && !playlistItem.type.isLiveStream())
									activity.audioCacheService.download(playlistItem.uri);
							}
							else if ((itemState == CacheItem.CacheState.PLAYING || itemState == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !currentItem))
							{
								// Caching state is not reflecting reality, so update it
								activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
								somethingChanged = true;
							}
						}

						// If this is the current track, update its cache state with the current service state
						if (isCurrentPlaylist && currentItem)
						{
							// The current track's record follows the service: STREAMING or PLAYING
							// while playing, PAUSED while paused. Any other service state leaves
							// the record as set above.
							cacheService = activity.audioCacheService;
							if (audioService.isPlaying())
							{
								cacheService.setItemStatus(url, audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
								somethingChanged = true;
							}
							else if (audioService.isPaused())
							{
								cacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
								somethingChanged = true;
							}
						}
					}
				}
				else
				{
					// Without the audio service, only the cached and downloaded checks run, and
					// playback states stay as recorded.
					int totalItems = playlist.size();
					for (int i = 0; i < totalItems && !isCancelled(); ++i)
					{
						AudioItem itemToSynchronize = playlist.getItem(i);

						if (itemToSynchronize == null)
							continue;

						String itemUrl = itemToSynchronize.uri;

						if (activity.audioCacheService.isItemAvailable(itemUrl))
						{
							CacheItem cacheItem = activity.audioCacheService.getItem(itemUrl);

							if (cacheItem.downloaded)
							{
								if (!(canCache && activity.isCacheFilePresent(cacheItem.fileName)))
								{
									// marked as cached, but the cache file is missing
									activity.audioCacheService.setItemFlag(itemUrl, false);
									somethingChanged = true;
								}
							}
							else if (cacheItem.status == CacheItem.CacheState.DOWNLOADED)
							{
								// downloaded, so mark as cached if its file exists
								if (canCache && activity.isCacheFilePresent(cacheItem.fileName))
									activity.audioCacheService.setItemFlag(itemUrl, true);
								else
									activity.audioCacheService.setItemStatus(itemUrl, CacheItem.CacheState.NONE);
								somethingChanged = true;
							}
						}
					}
				}
			}
			else if (playlist != null)
			{
				cacheService = activity.audioCacheService;
			}

			return somethingChanged;
		}

		@Override
		protected void onPostExecute(Boolean result)
		{
			// if anything was changed notify the adapter that data has changed
			if (!isCancelled() && result)
			{
				if (activity.recyclerView != null)
				{
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected void onCancelled()
		{
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(@NonNull Context context, @NonNull Intent intent)
		{
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(@NonNull Context context, @NonNull Intent intent)
		{
			String action = intent.getAction();

			if (!"com.ZenbeRel.QiroaahMummarLengkap.SetRingtoneService.RINGTONE_SET".equals(action))
				"com.ZenbeRel.QiroaahMummarLengkap.SetRingtoneService.ERROR".equals(action);
		}
	}

	/**
	 * Service broadcasts are mirrored into the controls only while the service plays this
	 * activity's playlist; others are dropped.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(@NonNull Context context, @NonNull Intent intent)
		{
			String action = intent.getAction();
			if (!isCurrentPlaylistPlaying())
				// not the playlist the service is currently playing
				return;

			if ("com.ZenbeRel.QiroaahMummarLengkap.broadcast.STATE_CHANGED".equals(action))
			{
				String stateStr = intent.getStringExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.STATE");
				intent.getIntExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.PLAYER_TYPE", 0);

				// valueOf throws for a missing or unknown STATE extra.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
				switch (state)
				{
					case Preparing:
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());

						updatePlayPauseButtons(true);
						stopTitleBlink();

						if (seekBar != null)
							seekBar.setProgress(0);

						setCurrentTimeText("0:00");
						break;

					// After a stop, the title is blanked unless it already reads no_track.
					case Stopped:
						resetSeekBar();
						updatePlayPauseButtons(false);
						stopTitleBlink();
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");

						break;

					case Playing:
						updateControls();
						updatePlayPauseButtons(true);
						stopTitleBlink();

						break;

					case Paused:
						updatePlayPauseButtons(false);
						startTitleBlink();

						break;

					default:
						break;
				}

				// Every state change redraws the list so the row indicators follow the service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.ZenbeRel.QiroaahMummarLengkap.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					int seekPos = intent.getIntExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.SEEK_POSITION", 0);

					seekBar.setProgress(seekPos);
					setCurrentTimeText(TimeFormatter.format(seekPos));
				}
			}
			else if ("com.ZenbeRel.QiroaahMummarLengkap.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlaying = intent.getStringExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.NOW_PLAYING_TEXT");
				if (nowPlaying == null || nowPlaying.length() == 0)
					nowPlaying = getString(R.string.no_track);
				else
				{
					if (audioService != null && (audioService.getState() == AudioService.PlaybackState.Stopped &&
							statusText != null && !statusText.equals(getString(R.string.no_track))))
					{
						// audio service is stopped, but the previous status is not "no track", so clear the status
						nowPlaying = "";
					}
				}

				setTrackTitle(nowPlaying);
			}
			else if ("com.ZenbeRel.QiroaahMummarLengkap.broadcast.ERROR".equals(action))
			{
				String errorMessage = intent.getStringExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.ERROR_MESSAGE");
				if (errorMessage != null)
					setTrackTitle(errorMessage);
			}
		}
	}

	/**
	 * The new list is read from the manager's static getLoadedPlaylist slot, not from the
	 * broadcast intent.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(@NonNull Context context, @NonNull Intent intent)
		{
			String action = intent.getAction();
			if ("com.ZenbeRel.QiroaahMummarLengkap.Audio223105.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Playlist was loaded
				boolean autoPlay = false;
				// autoPlay is decided against the playlist held before the replacement below, and
				// only while the service is connected, which the setPlaylist call further down
				// relies on.
				if (audioService != null)
				{
					Playlist audioServicePlaylist = audioService.getPlaylist();
					if (audioServicePlaylist == null)
						// audio service doesn't have a playlist
						autoPlay = true;
					else
					{
						// Audio service has a playlist; use ours if it is the same one
						if (audioServicePlaylist.matches(Audio223105.this.playlist))
							autoPlay = true;
					}
				}

				// Keep repeat/shuffle modes, which are not stored with the playlist
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// Use the newly loaded playlist
				Playlist playlist = Audio223105_PlaylistManager.getLoadedPlaylist();
				if (playlist != null)
				{
					Audio223105.this.playlist = playlist;

					Audio223105.this.playlist.repeatMode = repeatMode;
					Audio223105.this.playlist.shuffleMode = shuffleMode;

					// reconcile with audio service, which may be running a different playlist
					reconcileWithService(Audio223105.this.playlist);

					// Refresh playlist in the recycler view
					showPlaylist();

					// Update the repeat/shuffle indicators
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					// Save it again so the repeat/shuffle modes are saved
					savePlaylist();

					if (autoPlay)
					{
						audioService.setPlaylist(Audio223105.this.playlist);
						audioService.errorCount = 0;			// a new playlist starts with no errors counted
					}

					// Update controls with either current status or info from playlist
					updateControls();

					if (audioService != null && isCurrentPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused)
						startTitleBlink();
				}
			}
			else if ("com.ZenbeRel.QiroaahMummarLengkap.Audio223105.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// When no saved playlist is loaded, the list is rebuilt by expanding from the
				// resource arrays.
				expandPlaylist();
			}
			else if ("com.ZenbeRel.QiroaahMummarLengkap.Audio223105.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Playlist was expanded
				boolean autoPlay = false;
				if (audioService != null)
				{
					Playlist servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist == null)
						// audio service doesn't have a playlist
						autoPlay = true;
					else
					{
						// Audio service has a playlist; use ours if it is the same one
						if (servicePlaylist.matches(Audio223105.this.playlist))
							autoPlay = true;
					}
				}

				// Keep repeat/shuffle modes, which are not stored with the playlist
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// Use the newly expanded playlist
				Playlist playlist = Audio223105_PlaylistManager.getLoadedPlaylist();
				if (playlist != null)
				{
					Audio223105.this.playlist = playlist;

					Audio223105.this.playlist.repeatMode = repeatMode;
					Audio223105.this.playlist.shuffleMode = shuffleMode;

					// reconcile with audio service, which may be running a different playlist
					reconcileWithService(Audio223105.this.playlist);

					// Show the expanded playlist
					showPlaylist();

					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					if (autoPlay)
					{
						audioService.setPlaylist(Audio223105.this.playlist);
						audioService.errorCount = 0;			// a new playlist starts with no errors counted
					}
				}

				// Stop the refresh animation
				stopRefreshAnimation();
			}
			else if (!"com.ZenbeRel.QiroaahMummarLengkap.Audio223105.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.ZenbeRel.QiroaahMummarLengkap.Audio223105.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// Playlist error was received
				String statusText = intent.getStringExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.STATUS");
				if (statusText != null)
				{
					// Only ERROR_EXPANDING needs handling here; it ends the refresh animation
					// started by expandPlaylist. valueOf throws on a status name that
					// PlaylistStatus does not define.
					PlaylistStatus status = PlaylistStatus.valueOf(statusText);
					switch (status)
					{
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;

						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * When the service runs a different playlist, nothing changes. When it runs the same playlist,
	 * the service's current track is located in the given playlist and selected, and the player
	 * state is copied over. In every other case, and after that, the given playlist is handed to
	 * the service starting from position 0.
	 */
	private void reconcileWithService(Playlist playlist)
	{
		if (audioService != null && playlist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.prepareComparison();
				if (!servicePlaylist.isSame(this.playlist))
				{
					if (!servicePlaylist.matches(playlist))
						return;

					// Select the track the service is on
					int index = servicePlaylist.getCurrentIndex();
					// The service index is used only if the item there is the service's current
					// item. Otherwise the lookup falls back to the item itself, then its URL; a
					// result of -1 leaves the selection unchanged.
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							index = playlist.indexOf(currentItem);
							if (index == -1)
								index = playlist.indexOfUri(currentItem.uri);
						}
						else
							index = -1;
					}

					if (playlist.isValidIndex(index))
						playlist.setCurrentIndex(index);
				}

				playlist.playerState = audioService.getState();
			}

			audioService.setPlaylist(playlist);
			audioService.errorCount = 0;
		}
	}

	/**
	 * A primaryColor of -1 means read it from the toolbar theme. If that attribute is absent, the
	 * stored primaryColor is kept. The accent equals the primary color unless the toolbar theme
	 * yields a contrast color. Shuffle and repeat indicators take the accent; the other controls
	 * take the primary color.
	 */
	private void applyThemeColors(int primaryColor)
	{
		// Save the primary color
		if (primaryColor == -1)
		{
			// We need to get the primary color from the toolbar theme
			int toolbarThemeResId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			if (toolbarThemeResId != 0)
			{
				primaryColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, toolbarThemeResId));
				this.primaryColor = primaryColor;
			}
		}
		else
			this.primaryColor = primaryColor;

		// Use the primary color as accent color by default
		accentColor = this.primaryColor;

		// Generate the accent color from the toolbar theme, if any
		int toolbarThemeResId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
		if (toolbarThemeResId != 0)
			accentColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, toolbarThemeResId), this.primaryColor);

		// Set the button colors
		ImageView image = (ImageView)findViewById(R.id.play);
		if (image != null)
			image.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);

		image = (ImageView)findViewById(R.id.pause);
		if (image != null)
			image.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);

		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null)
			textView.setTextColor(this.primaryColor);

		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null)
			textView.setTextColor(this.primaryColor);

		image = (ImageView)findViewById(R.id.prev);
		if (image != null)
			image.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);

		image = (ImageView)findViewById(R.id.next);
		if (image != null)
			image.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);

		image = (ImageView)findViewById(R.id.indicator_shuffle);
		if (image != null)
			image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

		image = (ImageView)findViewById(R.id.indicator_repeat);
		if (image != null)
			image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

		textView = (TextView)findViewById(R.id.time_total);
		if (textView != null)
			textView.setTextColor(this.primaryColor);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio223105_activity_title);

		// Inflate the music controls
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			// NO_ID (-1) keeps the id the inflated layout already has.
			stub.setInflatedId(-1);
			View inflated = stub.inflate();
			if (inflated == null)
				stub.setVisibility(View.GONE);
		}

		// Set the player mode buttons
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);

		if (playButton != null)
			playButton.setOnClickListener(this);

		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);

		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		ImageButton button = (ImageButton)findViewById(R.id.prev);
		if (button != null)
			button.setOnClickListener(this);

		button = (ImageButton)findViewById(R.id.next);
		if (button != null)
			button.setOnClickListener(this);

		ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (indicator != null)
			indicator.setOnClickListener(this);

		indicator = (ImageButton)findViewById(R.id.indicator_repeat);
		if (indicator != null)
			indicator.setOnClickListener(this);

		// Set up the audio list
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appNameResId == -1)
			appNameResId = AppNames.getAppNameResId(this);

		// Restore the previous state if this is a config change
		boolean gettingTrackInfo = false;
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// A restored track info dialog, or a pending metadata item, counts as track info in
			// progress, which changes the load age below.
			gettingTrackInfo = showingTrackInfo;

			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null)
				gettingTrackInfo = true;

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");

			if (statusText != null)
			{
				setTrackTitle(statusText);
			}

			progressNeeded = savedInstanceState.getBoolean("StartProgressWhenActionReady");

			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Get any track to auto play from the intent
		Intent intent = getIntent();
		if (intent != null && savedInstanceState == null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		pendingAutoPlay = false;

		// If the playlist manager is still loading or expanding the playlist, wait for its broadcast
		if (!Audio223105_PlaylistManager.isLoadingOrExpanding(this))
		{
			// While the manager is already loading or expanding, no second request is sent; its
			// PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast delivers the list.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio223105_track_types, R.array.Audio223105_track_files);
			if (playlistExpandable)
			{
				// Playlist is expandable, so try to load the saved expanded playlist
				needRefreshAction = true;

				// 24 × 60 × 60 × 1000 = 86,400,000 ms, one day, is the oldest saved playlist
				// accepted. 0 is passed instead while track info is shown or being fetched.
				startPlaylistLoad(!showingTrackInfo && !gettingTrackInfo ? 24L * 60L * 60L * 1000L : 0L);
			}
			else
			{
				// Build default audio playlist from the resource arrays
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.name = "Audio223105/playlist_17";
				Playlist.PlaylistBuilder tracksBuilder = builder.fromResources(this, R.array.Audio223105_track_files, R.array.Audio223105_track_titles, R.array.Audio223105_track_descriptions, R.array.Audio223105_track_types);
				tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				tracksBuilder.shuffleMode = getShuffleMode();
				tracksBuilder.repeatMode = getRepeatMode();
				tracksBuilder.activityClassName = getClass().getName();
				playlist = tracksBuilder.build();

				// Refresh playlist in the recycler view
				showPlaylist();
			}
		}
		else
		{
			// After a config change these flags were already restored from the bundle, so they are
			// recomputed only on a fresh start.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio223105_track_types, R.array.Audio223105_track_files);
				needRefreshAction = playlistExpandable;
			}

			// Start the refresh animation if the playlist manager is expanding
			if (Audio223105_PlaylistManager.isExpanding(this))
				startRefreshAnimation();
		}

		// Let the volume buttons change the music volume
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Maybe show a banner ad
		LinearLayout contentLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdHelper.loadContentAd(this, contentLayout);

		// Save rotation for later comparison
		Display defaultDisplay = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (defaultDisplay != null)
			rotation = defaultDisplay.getRotation();

		// Apply theme colors
		applyThemeColors(-1);
	}

	/**
	 * A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE reports none.
	 */
	private boolean hasTelephony()
	{
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		//noinspection RedundantIfStatement
		if (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)
			return true;
		else
			return false;
	}

	private Playlist.RepeatMode loadRepeatMode()
	{
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			String s = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			mode = Playlist.RepeatMode.valueOf(s);
		}

		return mode;
	}

	private Playlist.ShuffleMode loadShuffleMode()
	{
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			String s = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			mode = Playlist.ShuffleMode.valueOf(s);
		}

		return mode;
	}

	/**
	 * Shuffle and repeat modes live in this named file. The scroll index and player state go to
	 * the activity's own preferences in saveListScroll.
	 */
	private SharedPreferences getPrefs()
	{
		return getSharedPreferences("com.ZenbeRel.QiroaahMummarLengkap.AudioActivity", MODE_PRIVATE);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Only called when the activity is finished because of a config change
		resumingFromConfig = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * These keys must match the ones read in onCreate, including the spelling LastBad7Html. The
	 * scroll offset is written only while the track info dialog is shown and its scroll view
	 * exists; otherwise onCreate restores 0.
	 */
	@Override
	public void onSaveInstanceState(@NonNull Bundle outState)
	{
		// Save any state of interest
		super.onSaveInstanceState(outState);

		if (pendingItem != null)
			outState.putParcelable("GettingTrackInfo", pendingItem);

		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", progressNeeded);

		outState.putBoolean("NeedRefreshAction", needRefreshAction);

		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	/**
	 * This method is called after onStop() when the activity is being re-displayed.
	 */
	@Override
	protected void onRestart()
	{
		// An EXPANDED status means a fresh expansion is waiting, so expansion is requested again.
		// SAVED reloads the saved list with the one-day age limit. AdHelper.reset runs only for
		// expandable playlists.
		super.onRestart();

		// Update playlist
		if (playlistExpandable)
		{
			// playlist is expandable, so see where we are with it
			AdHelper.reset();

			PlaylistStatus status = Audio223105_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
				// playlist is newly expanded, so refresh list
				expandPlaylist();
			else if (status == PlaylistStatus.SAVED)
				// playlist is newly saved
				startPlaylistLoad(24L * 60L * 60L * 1000L);
		}
	}

	/**
	 * The operation is recorded before asking, because the user leaves for the system settings
	 * screen and the outcome returns through onActivityResult.
	 */
	private void requestWriteSettingsPermission(final int code, final int position)
	{
		// Set request code and request information
		permRequestCode = code;
		permRequestPosition = position;

		showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The package URI opens this app's own write settings page.
						intent.setData(Uri.parse("package:com.ZenbeRel.QiroaahMummarLengkap"));
						startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
						break;

					case DialogInterface.BUTTON_NEGATIVE:
					default:
						permRequestCode = -1;
						permRequestPosition = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				permRequestCode = -1;
				permRequestPosition = -1;
			}
		});
	}

	/**
	 * The write settings screen reports no grant, so the permission is checked again on return.
	 * When it is granted, the recorded operation continues with the storage permission step;
	 * otherwise the record is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		if (requestCode == REQUEST_WRITE_SETTINGS)
		{
			// result is from the write settings screen
			if (canWriteSettings())
			{
				// Permission granted, so continue with the pending operation
				if (permRequestCode != -1 && permRequestPosition != -1)
					requestSoundPermission(permRequestCode, permRequestPosition);
			}
			else
			{
				// No permission, so clear the pending operation
				permRequestCode = -1;
				permRequestPosition = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareAsAction)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
			menu.removeItem(R.id.share);

		// Only expandable playlists get a refresh action. refreshItem is nulled when the action is
		// removed, so the animation calls then do nothing.
		if (needRefreshAction)
		{
			refreshItem = menu.findItem(R.id.refresh);
			if (progressNeeded)
				// finish starting the refresh animation requested before the menu existed
				startRefreshAnimation();
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null)
		{
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null)
			{
				int id;
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
					id = R.id.shuffle_mode_off;
				else
					id = R.id.shuffle_mode_on;

				item = subMenu.findItem(id);
				if (item != null)
					item.setChecked(true);
			}
		}

		item = menu.findItem(R.id.repeat_mode);
		if (item != null)
		{
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null)
			{
				int id = R.id.repeat_mode_off;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode)
				{
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;

					default:
						break;
				}

				item = subMenu.findItem(id);
				if (item != null)
					item.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * loadRepeatMode returns OFF when nothing is stored, so the playlist and service fallbacks are
	 * reached only if getPrefs returns null. A stored name that RepeatMode does not define makes
	 * valueOf throw.
	 */
	@SuppressWarnings("ConstantConditions")
	private Playlist.RepeatMode getRepeatMode()
	{
		// Try last selected repeat mode
		Playlist.RepeatMode repeatMode = loadRepeatMode();

		// if not, try to get repeat mode of playlist
		if (repeatMode == null)
		{
			if (playlist != null)
				repeatMode = playlist.repeatMode;
			else if (audioService != null)
				repeatMode = audioService.getRepeatMode();
			else
				repeatMode = Playlist.RepeatMode.OFF;
		}

		// return repeat mode
		return repeatMode;
	}

	/**
	 * loadShuffleMode returns SEQUENTIAL when nothing is stored, so the fallbacks are reached only
	 * if getPrefs returns null. An undefined stored name makes valueOf throw.
	 */
	@SuppressWarnings("ConstantConditions")
	private Playlist.ShuffleMode getShuffleMode()
	{
		// Try last selected shuffle mode
		Playlist.ShuffleMode shuffleMode = loadShuffleMode();

		// if not, try to get shuffle mode of playlist
		if (shuffleMode == null)
		{
			if (playlist != null)
				shuffleMode = playlist.shuffleMode;
			else if (audioService != null)
				shuffleMode = audioService.getShuffleMode();
			else
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}

		// return shuffle mode
		return shuffleMode;
	}

	private void saveListScroll()
	{
		// Get the current list index (first completely visible item)
		if (layoutManager != null)
		{
			int currentIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			// -1 means no row is fully visible and is stored as 0. restoreListScroll reads back
			// only listIndex.
			if (currentIndex == -1)
				currentIndex = 0;

			// Save it
			SharedPreferences prefs = getPreferences(0);

			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();

				if (editor != null)
				{
					// Set index
					editor.putInt("listIndex", currentIndex);

					if (playlist != null)
					{
						// Save player state and current track
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	private void restoreListScroll()
	{
		// Restore prior scroll position, if any
		SharedPreferences prefs = getPreferences(0);
		if (prefs != null)
		{
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;

		switch (id)
		{
			// The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
			// onSaveInstanceState can read its scroll offset.
			case DIALOG_TRACK_INFO:
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				dialog = new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							showingTrackInfo = false;
						}
					}).setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							showingTrackInfo = false;
						}
					}).create();

				break;

			case DIALOG_GETTING_TRACK_INFO:
				ProgressDialog progress = new ProgressDialog(this);
				dialog = progress;
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);

				progress.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// cancel the metadata read task
						if (metadataTask != null)
						{
							metadataTask.cancel(true);
							metadataTask = null;
							pendingItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});

				break;

			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, final Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		// Fill in the dialog based on the current settings

		switch (id)
		{
			case DIALOG_TRACK_INFO:
				// Each row (heading, separator and text) shows only when its value is non-empty.
				// The saved scroll offset is reapplied after layout through post, and only when a
				// description is present.
				if (showingTrackInfo && trackInfoView != null)
				{
					// Set the track title
					TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (textView != null)
						textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));

					// ARTIST
					View headingView = trackInfoView.findViewById(R.id.artist_heading);
					View lineView = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						// Field exists, so show its heading, separator and value
						if (headingView != null)
							headingView.setVisibility(View.VISIBLE);

						if (lineView != null)
							lineView.setVisibility(View.VISIBLE);

						if (textView != null)
						{
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						// Field is missing, so hide its heading, separator and value
						if (headingView != null)
							headingView.setVisibility(View.GONE);

						if (lineView != null)
							lineView.setVisibility(View.GONE);

						if (textView != null)
							textView.setVisibility(View.GONE);
					}

					// ALBUM
					headingView = trackInfoView.findViewById(R.id.album_heading);
					lineView = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						// Field exists, so show its heading, separator and value
						if (headingView != null)
							headingView.setVisibility(View.VISIBLE);

						if (lineView != null)
							lineView.setVisibility(View.VISIBLE);

						if (textView != null)
						{
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						// Field is missing, so hide its heading, separator and value
						if (headingView != null)
							headingView.setVisibility(View.GONE);

						if (lineView != null)
							lineView.setVisibility(View.GONE);

						if (textView != null)
							textView.setVisibility(View.GONE);
					}

					// YEAR
					headingView = trackInfoView.findViewById(R.id.year_heading);
					lineView = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0)
					{
						// Field exists, so show its heading, separator and value
						if (headingView != null)
							headingView.setVisibility(View.VISIBLE);

						if (lineView != null)
							lineView.setVisibility(View.VISIBLE);

						if (textView != null)
						{
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						// field is missing, so hide its heading, separator and value
						if (headingView != null)
							headingView.setVisibility(View.GONE);

						if (lineView != null)
							lineView.setVisibility(View.GONE);

						if (textView != null)
							textView.setVisibility(View.GONE);
					}

					// SHOUTCAST
					headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
					lineView = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
						// Field exists, so show its heading, separator and value
						if (headingView != null)
							headingView.setVisibility(View.VISIBLE);

						if (lineView != null)
							lineView.setVisibility(View.VISIBLE);

						if (textView != null)
						{
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						// field is missing, so hide its heading, separator and value
						if (headingView != null)
							headingView.setVisibility(View.GONE);

						if (lineView != null)
							lineView.setVisibility(View.GONE);

						if (textView != null)
							textView.setVisibility(View.GONE);
					}

					// DESCRIPTION
					headingView = trackInfoView.findViewById(R.id.description_heading);
					lineView = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
						// Field exists, so show its heading, separator and value
						if (headingView != null)
							headingView.setVisibility(View.VISIBLE);

						if (lineView != null)
							lineView.setVisibility(View.VISIBLE);

						if (textView != null)
						{
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);

							// restore the scroll position
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
								scrollView.post(new Runnable()
								{
									@Override
									public void run()
									{
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
						}
					}
					else
					{
						// field is missing, so hide its heading, separator and value
						if (headingView != null)
							headingView.setVisibility(View.GONE);

						if (lineView != null)
							lineView.setVisibility(View.GONE);

						if (textView != null)
							textView.setVisibility(View.GONE);
					}
				}

				break;

			// The metadata reader depends on the item kind. Live streams use the Shoutcast reader
			// unless their URL equals lastBadHtml, bundled assets are read through an asset file
			// descriptor, and anything else is read by URL. Every path ends in showTrackInfo,
			// which removes this progress dialog.
			case DIALOG_GETTING_TRACK_INFO:
				{
					final AudioItem item = pendingItem;
					if (item != null)
					{
						if (item.type.isLiveStream())
						{
							// live stream, so read its metadata unless its status page failed before
							if (isNewStatus(item.uri))
							{
								pendingItem = item;
								MetadataTask2 task = new MetadataTask2(new Audio223105MetadataListener(this, item));
								metadataTask = task;
								task.execute(new String[]{item.uri});
								return;
							}

							showTrackInfo(item, TrackInfo2.empty());
							return;
						}

						pendingItem = item;
						TrackInfoCallback listener = new Audio223105TrackInfoCallback(this, item);

						if (item.isAsset())
						{
							// read the metadata from the bundled asset
							AssetInfoTask task = new AssetInfoTask(listener);
							metadataTask = task;
							try
							{
								String url = item.uri;
								String folder = playlist != null ? playlist.folder : null;
								// The asset path joins the playlist folder and the item URL:
								// folder "audio" and URL "a.mp3" give "audio/a.mp3". A null or
								// empty folder uses the URL alone.
								String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
								task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
							}
							catch (IOException e)
							{
								// An asset that cannot be opened still shows the dialog with empty
								// info, posted so it runs after this prepare call returns.
								e.printStackTrace();
								metadataTask = null;
								pendingItem = null;
								if (handler != null)
									handler.post(new Audio223105ShowTrackInfoTask(this, item));
							}
							return;
						}

						FileMetadataTask task = new FileMetadataTask(listener);
						metadataTask = task;
						task.execute(new String[]{item.uri});
						return;
					}

					// With no pending item, removal and a toast are posted so the dialog is not
					// removed while it is being prepared.
					if (handler != null)
						handler.post(new Audio223105UnableTrackInfoTask(this));
				}

				break;

			default:
				break;
		}
	}

	/**
	 * Items left with processed false are also offered to the superclass. The shuffle choices
	 * always are; the repeat choices only when there is no playlist.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean processed = true;

		switch (item.getItemId())
		{
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

				break;

			case R.id.refresh:
				// remember current list scroll position and get the latest playlist
				saveListScroll();

				expandPlaylist();

				getAnalyticsEventName();
				getActivityTitleForAnalytics();

				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				processed = false;
				break;

			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				processed = false;
				break;

			case R.id.repeat_mode_all:
				if (playlist != null)
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				else
					processed = false;

				break;

			case R.id.repeat_mode_single:
				if (playlist != null)
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				else
					processed = false;

				break;

			case R.id.repeat_mode_off:
				if (playlist != null)
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				else
					processed = false;

				break;

			case R.id.share:
				// Create and send an intent to share the currently playing track

				// Set the audio item description
				String audioDescription = "";

				// While prepared, the service's now-playing text is preferred. Otherwise the
				// playlist's current item is described. With neither, the app name is shared.
				if (audioService != null && audioService.isPrepared())
				{
					String title = audioService.getNowPlayingText();
					if (title != null)
					{
						if (title.length() > 0 && !title.equals(getString(R.string.no_track)))
							audioDescription = getString(R.string.listening_to, title);
					}

					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.isRemote())
					{
						if (audioDescription.length() > 0)
							audioDescription += " ";
						audioDescription += audioItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					audioDescription = describeItem(playlist.getCurrentItem());
				}

				if (audioDescription.length() == 0)
					audioDescription = getString(R.string.listening_to, AppNames.getAppName(this, appNameResId));

				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, audioDescription);

				startActivity(sendIntent);

				break;

			case R.id.stop:
				if (audioService != null)
				{
					Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				}

				break;

			default:
				processed = false;
				break;
		}

		if (!processed)
			processed = super.onOptionsItemSelected(item);

		return processed;

	}

	/**
	 * One Toast is reused, so quick toggles replace the shown text instead of queueing several
	 * toasts.
	 */
	private void showToast(String text)
	{
		if (text != null && text.length() > 0)
		{
			// text is not null or empty string, so show the toast
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

			if (toast != null)
			{
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * The current playlist is handed over through the same static slot that expandPlaylist uses; a
	 * null playlist is passed as is.
	 */
	private void savePlaylist()
	{
		// Start the service intent
		Intent intent = new Intent("com.ZenbeRel.QiroaahMummarLengkap.Audio223105.PlaylistManager.action.SAVE", null, Audio223105.this, Audio223105_PlaylistManager.class);
		intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.FILENAME", "Audio223105_playlist.json");

		Audio223105_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}

	/**
	 * The first call creates the adapter. Later calls swap the playlist into the existing adapter,
	 * which may survive a config change. Then the saved scroll position is restored and any
	 * requested auto play runs.
	 */
	private void showPlaylist()
	{
		PlaylistAdapter adapter;

		// The recycler adapter may still be intact after a config change
		if (recyclerView == null)
			return;

		if (recyclerView.getAdapter() == null)
		{
			// First call, so connect the adapter to the recycler
			adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio223105);
			recyclerView.setAdapter(adapter);
		}
		else
		{
			// Later call, so replace the adapter's playlist with the new one
			adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}

		// Restore prior scroll position, if any
		restoreListScroll();
		startCacheSync();

		// Reconcile with audio service
		if (playlist != null && audioService != null)
		{
			// playlist and service exist
			if (autoPlayTrack >= 0)
			{
				// auto play is set
				boolean samePlaylist = playlist.matches(audioService.getPlaylist());
				// A requested track starts only when the service is stopped, or paused on another
				// playlist, so audio already playing is not interrupted. autoPlayTrack is cleared
				// either way.
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
					playTrackAt(autoPlayTrack);

				autoPlayTrack = -1;
			}
			else
			{
				if (!pendingAutoPlay)
					return;

				boolean samePlaylist = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
					playTrackAt(0);
			}

			pendingAutoPlay = false;
		}
	}

	private void startPlaylistLoad(long maxAge)
	{
		// Try to load the saved playlist
		Intent intent = new Intent("com.ZenbeRel.QiroaahMummarLengkap.Audio223105.PlaylistManager.action.LOAD", null, Audio223105.this, Audio223105_PlaylistManager.class);
		intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.FILENAME", "Audio223105_playlist.json");

		// Only load the saved playlist if it isn't older than the given age
		intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			switch (view.getId())
			{
				case R.id.play:
					if (audioService != null)
					{
						audioService.setPlaylist(playlist);
						audioService.errorCount = 0;			// a new playlist starts with no errors counted

						Intent intent = new Intent(audioService.getPlayAction(), null, Audio223105.this, audioService.getClass());
						// TRACK_INDEX falls back to 0 when there is no playlist.
						intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
						intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.PLAYER_TYPE", 0);
						startService(intent);

						getAnalyticsEventName();
						getActivityTitleForAnalytics();
					}

					break;

				case R.id.pause:
					if (audioService != null)
					{
						Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(serviceIntent);
					}

					break;

				case R.id.stop:
					if (audioService != null)
					{
						Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(serviceIntent);
					}

					break;

				// When the service is on another playlist, prev and next only move the local
				// selection and redraw the list, without starting playback.
				case R.id.prev:
					if (isCurrentPlaylistPlaying())
					{
						Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
						startService(serviceIntent);
					}
					else if (playlist != null)
					{
						playlist.previous();

						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					break;

				case R.id.next:
					if (isCurrentPlaylistPlaying())
					{
						Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
						startService(serviceIntent);
					}
					else if (playlist != null)
					{
						playlist.advance(Playlist.AdvanceReason.MANUAL);

						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					break;

				case R.id.indicator_shuffle:
					Playlist.ShuffleMode mode = getShuffleMode();
					if (mode == Playlist.ShuffleMode.SEQUENTIAL)
					{
						// currently off, so turn it on
						setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
					}
					else
					{
						// currently on, so turn it off
						setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
					}

					break;

				// Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF.
				case R.id.indicator_repeat:
					Playlist.RepeatMode repeatMode = getRepeatMode();
					switch (repeatMode)
					{
						case OFF:
							setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
							break;

						case ONE_TRACK:
							setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
							break;

						case ALL_TRACKS:
							setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
							break;

						default:
							break;
					}

					break;

				default:
					break;
			}
		}
	}
}
