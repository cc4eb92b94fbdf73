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
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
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

/**
 * Listens for clicks on its own control buttons and for the PlaylistAdapter rows, so a row tap
 * arrives in onItemClick with the row index, and a long press builds its menu in
 * onCreateContextMenu(ContextMenu, int) with that index stored as each menu item's id.
 */
public class Audio223108 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * Named preferences file that holds the shuffle and repeat modes (PLAYLISTMODE_KEY,
	 * REPEATMODE_KEY). List position, player state and track index go to the activity-private
	 * getPreferences file instead, under LISTINDEX_KEY, PLAYERSTATE_KEY and TRACKINDEX_KEY.
	 */
	static final String PREFS_NAME = "com.ZenbeRel.QiroaahMummarLengkap.AudioActivity";
	static final String LISTINDEX_KEY = "listIndex";
	static final String PLAYERSTATE_KEY = "playerState";
	static final String TRACKINDEX_KEY = "currentTrack";
	static final String PLAYLISTMODE_KEY = "PLAYLIST_MODE";
	static final String REPEATMODE_KEY = "REPEAT_MODE";
	/**
	 * Ids for the managed dialogs. The progress dialog (3) is shown while metadata is fetched, and
	 * the track info dialog (2) shows the result. onCreateDialog builds each one and
	 * onPrepareDialog fills it each time it is shown.
	 */
	private static final int DIALOG_GET_INFO_MODAL = 3;
	private static final int DIALOG_TRACK_INFO = 2;
	// Permission request codes
	private static final int RINGTONE = 1;
	private static final int NOTIFICATION_SOUND = 2;
	private static final int ALARM_SOUND = 3;
	/**
	 * Activity result code for the system write-settings screen. It is kept apart from the
	 * permission codes 1 to 3 above, which onContextItemSelected also uses as the ringtone,
	 * notification and alarm choices. onRequestPermissionsResult turns them into the matching
	 * RingtoneManager sound type.
	 */
	private static final int REQUEST_MANAGE_WRITE_SETTINGS_PERMISSION = 50;
	/**
	 * Intent extras read by the playback service: the row to play, the player type (this class
	 * always sends 0) and the id of the playlist to play.
	 */
	static final String EXTRA_TRACK_INDEX = "com.ZenbeRel.QiroaahMummarLengkap.extra.TRACK_INDEX";
	static final String EXTRA_PLAYER_TYPE = "com.ZenbeRel.QiroaahMummarLengkap.extra.PLAYER_TYPE";
	static final String EXTRA_PLAYLIST_ID = "com.ZenbeRel.QiroaahMummarLengkap.extra.PLAYLIST_ID";
	/**
	 * Resource id of the app name. -1 means it has not been looked up yet; onCreate resolves it
	 * once. Share text built from it is the fallback when a track gives no text.
	 */
	int appNameResId = -1;
	/**
	 * Pending set-as-sound request, kept while the permission dialogs or the settings screen are
	 * up. The code is one of RINGTONE, NOTIFICATION_SOUND or ALARM_SOUND, and the index is the
	 * playlist row. Both are -1 when nothing is pending, and every outcome path (grant, denial,
	 * cancel, negative button) puts them back to -1.
	 */
	private int permissionRequestCode = -1;
	private int permissionItemIndex = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	private Playlist playlist;
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private int primaryColor = -536870913;
	private int secondaryColor = -536870913;
	private int toolbarColor;
	private CacheStatus cacheStatus;
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	/**
	 * serviceBound is true only between onServiceConnected and a disconnect or unbind.
	 * bindRequested is set as soon as bindService is called, so onStart does not bind a second
	 * time while a connection is still on its way. onStop unbinds when either flag is set.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean showShareAction = true;
	/**
	 * Whether the next blink tick makes the current time visible. The blinker flips it on each
	 * run.
	 */
	private boolean timerVisible = false;
	private final Handler handler = new Handler();
	/**
	 * Set when showRefreshAction is called before the options menu exists. onCreateOptionsMenu
	 * then replays the call once refreshItem has been found. The flag is saved in the instance
	 * state.
	 */
	private boolean progressPending;
	/**
	 * Whether the options menu keeps its refresh item. onCreate sets it only for an expandable
	 * playlist.
	 */
	private boolean needRefresh;
	/**
	 * Last text given to setTrackTitle, kept even when the view is missing. It is saved across
	 * recreation, and several places compare it with the no_track string to tell whether a real
	 * title is on screen.
	 */
	private String statusText;
	private boolean playlistExpandable;
	private MenuItem refreshItem;
	/**
	 * Row to start playing once both the playlist and the service are ready. It comes from the
	 * "AutoPlayTrack" launch extra on a fresh start, and -1 means none. Whichever of
	 * onServiceConnected and refreshTrackList runs with both ready uses it and clears it, so it
	 * plays once.
	 */
	private int autoPlayTrack = -1;
	private boolean autoPlayPending;
	private static boolean isFirstRun = true;
	private int rotation = -1;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private boolean cacheBound;
	private AudioCacheService cacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private CacheSyncTask cacheTask;
	private LocalBroadcastManager broadcastManager;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Content view of the track info dialog. It is inflated in onCreateDialog, filled in
	 * onPrepareDialog, and read in onSaveInstanceState for its scroll position.
	 */
	private View trackInfoView;
	/**
	 * Contents of the track info dialog. They are all written to the instance state, so a dialog
	 * open during recreation is shown again with the same text and scroll offset.
	 */
	int trackInfoScrollY;
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;
	/**
	 * Item whose details are being fetched. It is saved as a parcelable, so after recreation
	 * onPrepareDialog finds it again and restarts the lookup. Every completion or cancel path sets
	 * it back to null.
	 */
	AudioItem gettingItem;
	MetadataTask infoTask;
	/**
	 * URI of the last live stream whose lookup returned no info, or failed with code -3 or -1. A
	 * later lookup of that same URI shows the empty result at once instead of fetching again. It
	 * is saved under "LastBad7Html".
	 */
	volatile String lastBadHtml;
	boolean showingTrackInfo;
	/**
	 * Reconciles the activity with the playback service each time the binding comes up. If the
	 * service has no tracks, it is given this playlist. If the service already plays a matching
	 * playlist, the activity adopts the service's instance, so both share one current index and
	 * state. A deferred auto-play then starts, and the shuffle and repeat buttons are redrawn from
	 * the saved modes.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;

			updateSeekBarState();
			// A reconnect while this playlist is paused starts the blinking time display again,
			// since the Paused broadcast that would start it may have been missed while unbound.
			if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinker != null) {
					blinker.start();
				}
			}

			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.errorCount = 0;
					audioService.setResumePending(false);
				} else if (playlist.matches(servicePlaylist)) {
					playlist = servicePlaylist;
					audioService.errorCount = 0;
					audioService.setResumePending(false);

					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if(adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}

				// The row from the launch intent takes priority. autoPlayPending instead starts
				// the first row. Both are cleared afterwards, so a later reconnect does not
				// restart playback.
				if (autoPlayTrack >= 0) {
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrackAt(0);
					autoPlayPending = false;
				}
			}

			Playlist.ShuffleMode shuffleMode = getShuffleMode();
			updateShuffleIndicator(shuffleMode);

			Playlist.RepeatMode repeatMode = getRepeatMode();
			updateRepeatIndicator(repeatMode);
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};
	/**
	 * Once the cache service connects, it switches to the shared cache file "audio_cache.dat" and
	 * merges in the older per-screen file "Audio223108_cache.dat". It then starts a sync. The sync
	 * needs both the service and the playlist, so whichever arrives last (this callback or
	 * refreshTrackList) actually starts it.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();

			cacheBound = true;
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.mergeAndDeleteFile("Audio223108_cache.dat");
			startCacheSync();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheStatus = null;
		}
	};
	// Blinks the current time while playback is paused
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			// Each tick applies timerVisible and then flips it, so the time alternates between
			// visible and invisible while the timer runs. stopBlinking makes the view visible
			// again, because the view may have been left hidden.
			if (currentTimeView != null) {
				if (timerVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				timerVisible = !timerVisible;
			}
		}
	});

	// Builds the share text for a track from its title, artist, album and year.
	private String buildNowPlayingText(AudioItem item) {
		String text = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				// Details go in parentheses after the title, joined by ", " in the order artist,
				// album, year. For example, title "Song" with artist "A" and year "1999" but no
				// album gives "Song (A, 1999)". Album "B" alone gives "Song (B)". With none of the
				// three, the title stays bare.
				if (hasArtist || hasAlbum || hasYear) {
					String details = title + " (";
					if (hasArtist) {
						details = details + artist;
						if (hasAlbum) {
							details = details + ", " + album;
						}
						if (hasYear) {
							details = details + ", " + year;
						}
					} else if (!hasAlbum) {
						if (hasYear) {
							details = details + year;
						}
					} else {
						details = details + album;
						if (hasYear) {
							details = details + ", " + year;
						}
					}
					title = details + ")";
				}

				// Remote items get their URI after a space, so the shared text can be opened.
				// Local items share only the title text.
				if (item.isRemote()) {
					text = (title.length() > 0 ? title + " " : title) + item.uri;
				} else {
					text = title;
				}
			} else {
				// Without a title, the URI alone is used. An item with neither leaves text empty.
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					text = item.uri;
				}
			}
		}
		// An empty text stays empty, so the callers fall back to the app name.
		return text.length() > 0 ? getString(R.string.listening_to, text) : "";
	}

	/**
	 * Second step of setting a sound, after write-settings access is confirmed. The request is
	 * stored first, because the grant arrives later in onRequestPermissionsResult, which reads
	 * permissionItemIndex. If the storage permission is missing, a rationale dialog may come
	 * first, and only its OK button goes on to the system request. If the permission is already
	 * granted, the sound is set here and the pending request is cleared.
	 */
	private void requestStoragePermissionAndSet(int requestCode, int menuItemIndex) {
		permissionRequestCode = requestCode;
		permissionItemIndex = menuItemIndex;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, int which) {
							boolean handled = false;

							switch(which) {
								case DialogInterface.BUTTON_POSITIVE:
									handled = true;
									ActivityCompat.requestPermissions(Audio223108.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
									break;
								default:
									break;
							}

							// Any button other than OK drops the pending request, so a later
							// unrelated permission result cannot act on it.
							if (!handled) {
								permissionRequestCode = -1;
								permissionItemIndex = -1;
							}
						}
					},
					new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog) {
							permissionRequestCode = -1;
							permissionItemIndex = -1;
						}
					});
			} else {
				ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
			}
		} else {
			switch (requestCode) {
				case RINGTONE:
					setAsSound(menuItemIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case NOTIFICATION_SOUND:
					setAsSound(menuItemIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case ALARM_SOUND:
					setAsSound(menuItemIndex, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			permissionRequestCode = -1;
			permissionItemIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager service to read the stored playlist file. The argument goes out as
	 * the maximum age in milliseconds that the stored copy may have. The answer comes back as a
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver, and the second
	 * one starts an expansion.
	 */
	private void loadPlaylist(long delayMillis) {
		Intent intent = new Intent("com.ZenbeRel.QiroaahMummarLengkap.Audio223108.PlaylistManager.action.LOAD", null, this, Audio223108_PlaylistManager.class);
		intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.FILENAME", "Audio223108_playlist.json");
		intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.MAX_AGE_MILLISECS", delayMillis);
		startService(intent);
	}

	/**
	 * Final step of a live-stream lookup, called through MetadataLoadListener. infoTask and
	 * gettingItem are cleared first, so a recreation after this point does not start the fetch
	 * again. The dialog work is posted to the handler, which was created with the activity and
	 * runs on its thread, so the progress dialog is removed and the info dialog shown there.
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
		infoTask = null;
		gettingItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(DIALOG_GET_INFO_MODAL);

					String shoutcastDescription;
					// With info returned, the title gets the stream's song title after a blank
					// line, and the description lists the online status, current and unique
					// listeners, peak, maximum and bitrate, one per line. Artist, album and year
					// are blanked, so those sections are hidden.
					if (info != null && info != TrackInfo2.empty()) {
						String newline = System.getProperty("line.separator");

						if (info.getSongTitle().length() > 0) {
							trackTitle = item.title + newline + newline + info.getSongTitle();
						} else {
							trackTitle = item.title;
						}

						StringBuilder sb = new StringBuilder();
						sb.append(getString(info.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
						sb.append(newline);
						sb.append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners));
						sb.append(newline);
						sb.append(getString(R.string.metadata_peak_listeners, info.peakListeners));
						sb.append(newline);
						sb.append(getString(R.string.metadata_max_listeners, info.maxListeners));
						sb.append(newline);
						sb.append(getString(R.string.metadata_bitrate, info.bitrate));
						shoutcastDescription = sb.toString();
					} else {
						trackTitle = item.title;
						shoutcastDescription = "";
						// The stream gave nothing, so it isn't asked again.
						lastBadHtml = item.uri;
					}

					trackShoutcast = shoutcastDescription;
					trackArtist = "";
					trackAlbum = "";
					trackYear = "";
					trackDescription = item.description;

					trackInfoScrollY = 0;
					showingTrackInfo = true;

					showDialog(DIALOG_TRACK_INFO);
				}
			});
		}
	}

	/**
	 * SHUFFLE only changes the tint and keeps whatever drawable is set. SEQUENTIAL and any other
	 * mode reset the shuffle drawable and use the secondary tint. Nothing happens when the button
	 * is not in the layout.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			switch(mode) {
				case SEQUENTIAL:
					shuffle.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					shuffle.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					shuffle.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Applies a shuffle mode everywhere it matters: the activity's playlist, the service's
	 * playlist, the button, and the preferences file. commit writes synchronously, so
	 * getShuffleMode reads the new value straight away. A null or empty message skips the toast,
	 * as the menu entries do.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode playlistMode, String message) {
		Playlist svcPlaylist = null;

		if (playlist != null) {
			playlist.shuffleMode = playlistMode;

			if (playlistMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		if (audioService != null) {
			svcPlaylist = audioService.getPlaylist();
		}

		if (svcPlaylist != null) {
			svcPlaylist.shuffleMode = playlistMode;

			// The service playlist is shuffled on its own only when this screen has no playlist,
			// or when sameTracks reports a difference. Otherwise the order just produced on
			// playlist is not reshuffled a second time.
			if (playlistMode == Playlist.ShuffleMode.SHUFFLE) {
				boolean shuffleSvcPlaylist = false;

				if (playlist == null) {
					shuffleSvcPlaylist = true;
				} else if (svcPlaylist.sameTracks(playlist) == false) {
					shuffleSvcPlaylist = true;
				}

				if (shuffleSvcPlaylist) {
					svcPlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(playlistMode);

		SharedPreferences prefs = this.getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PLAYLISTMODE_KEY, playlistMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * OFF, and any other value, shows the plain repeat icon in the secondary tint. ONE_TRACK shows
	 * the repeat-one icon and ALL_TRACKS the plain icon, both in the primary tint, so the user can
	 * tell all three states apart.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			switch(mode) {
				case OFF:
					repeat.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					repeat.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeat.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeat.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeat.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
					repeat.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeat.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Applies a repeat mode to the service and the activity's playlist, redraws the button, and
	 * saves the mode's name. getRepeatMode then returns this value on later calls.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}

		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		updateRepeatIndicator(mode);

		SharedPreferences prefs = this.getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(REPEATMODE_KEY, mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Resolves a cache file name to its path through the cache service and checks that the file is
	 * there. It returns false when the service is not bound or the name is null or empty, so
	 * callers treat the file as missing.
	 */
	private boolean cacheFileExists(String path) {
		return cacheService != null && path != null && path.length() > 0 && new File(cacheService.getItemPath(path)).exists();
	}

	/**
	 * Runs a cache sync once both the cache service and the playlist are there, unless one is
	 * still running.
	 */
	private void startCacheSync() {
		// A task that is pending or running blocks a new one, and only a FINISHED or absent task
		// is replaced. onStop cancels and nulls the task, so the first call after a restart always
		// creates a new one.
		if (cacheService != null && playlist != null && (cacheTask == null || cacheTask.getStatus() == AsyncTask.Status.FINISHED)) {
			cacheTask = new CacheSyncTask();
			cacheTask.activity = this;
			cacheTask.execute();
		}
	}

	/**
	 * True when uri differs from the last stored value, including when none is stored. False
	 * for null.
	 */
	private boolean isDifferentFromLastHtml(String uri) {
		if (uri != null) {
			return !uri.equals(lastBadHtml);
		}
		return false;
	}

	/**
	 * Uses one Toast, created on first use and kept, and replaces its text on each call, so a fast
	 * series of mode changes updates one message instead of queuing several.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * First step of setting a sound when the app may not write system settings. OK opens the
	 * system write-settings screen for this package, and onActivityResult then continues to the
	 * storage step with the stored request. Any other button, or cancelling, clears the request.
	 */
	private void requestWriteSettingsPermission(int permissionCode, int menuItemIndex) {
		permissionRequestCode = permissionCode;
		permissionItemIndex = menuItemIndex;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(DialogInterface dialog, int which) {
					boolean intentStarted = true;

					switch(which) {
						case DialogInterface.BUTTON_POSITIVE: {
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.ZenbeRel.QiroaahMummarLengkap"));
							startActivityForResult(intent, REQUEST_MANAGE_WRITE_SETTINGS_PERMISSION);
							break;
						}
						default:
							intentStarted = false;
							break;
					}

					if (!intentStarted) {
						permissionRequestCode = -1;
						permissionItemIndex = -1;
					}
				}
			},
			new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					permissionRequestCode = -1;
					permissionItemIndex = -1;
				}
			});
	}

	// Keeps the service playlist in sync with a newly loaded playlist.
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				// If the service is not on this screen's current playlist, the service's playlist
				// must at least match the new one; otherwise the service keeps its own list and
				// nothing is handed over. When it does match, the new playlist's current index is
				// rebuilt from the track the service is actually playing.
				Playlist.prepareComparison();
				boolean matchingPlaylists = servicePlaylist.isSame(playlist);
				if (!matchingPlaylists) {
					if (!servicePlaylist.matches(newPlaylist)) {
						return;
					}

					int updatedTrackIndex = servicePlaylist.getCurrentIndex();
					// Index -1, or a stored index that no longer points at the service's current
					// item, triggers a search. The search looks in the new playlist by item first
					// and by URI second. With no current item, the index stays at -1 and
					// setCurrentIndex is skipped.
					if (updatedTrackIndex == -1 || AudioItem.areSame(servicePlaylist.getItem(updatedTrackIndex), audioService.getCurrentItem()) == false) {
						AudioItem svcCurrentItem = audioService.getCurrentItem();
						if (svcCurrentItem != null) {
							updatedTrackIndex = newPlaylist.indexOf(svcCurrentItem);
							if (updatedTrackIndex == -1) {
								updatedTrackIndex = newPlaylist.indexOfUri(svcCurrentItem.uri);
							}
						} else {
							updatedTrackIndex = -1;
						}
					}

					if (newPlaylist.isValidIndex(updatedTrackIndex)) {
						newPlaylist.setCurrentIndex(updatedTrackIndex);
					}
				}

				// The new playlist takes over the service's live state, so the list rows show the
				// right playing or paused mark once the service holds it.
				newPlaylist.playerState = audioService.getState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.errorCount = 0;
		}
	}

	/**
	 * Both buttons share one listener, which tells them apart by the which argument. Back or a tap
	 * outside the dialog goes to cancelHandler instead, so callers must reset their state in both
	 * places.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener yesNoHandler, DialogInterface.OnCancelListener cancelHandler) {
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, yesNoHandler)
			.setNegativeButton(android.R.string.cancel, yesNoHandler)
			.setOnCancelListener(cancelHandler)
			.create()
			.show();
	}

	/**
	 * swatchColor -1 means no palette color. The primary tint then comes from the toolbar theme's
	 * primary text color, or keeps its old value when the theme attribute is not set. The
	 * secondary tint is derived from the primary through the same theme, or equals it. Play,
	 * pause, previous, next, the title and both times get the primary tint, and the shuffle and
	 * repeat icons get the secondary one.
	 */
	private void applyThemeColors(int swatchColor) {
		if (swatchColor == -1) {
			int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				primaryColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, toolbarTheme));
			}
		} else {
			primaryColor = swatchColor;
		}

		secondaryColor = primaryColor;
		int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, toolbarTheme), primaryColor);
		}

		ImageView playButton = (ImageView) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseButton = (ImageView) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		TextView titleText = (TextView) findViewById(R.id.track_title);
		if (titleText != null) {
			titleText.setTextColor(primaryColor);
		}
		TextView currentTimeText = (TextView) findViewById(R.id.time_current);
		if (currentTimeText != null) {
			currentTimeText.setTextColor(primaryColor);
		}

		ImageView prevIcon = (ImageView) findViewById(R.id.prev);
		if (prevIcon != null) {
			prevIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextIcon = (ImageView) findViewById(R.id.next);
		if (nextIcon != null) {
			nextIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleIcon != null) {
			shuffleIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIcon != null) {
			repeatIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}

		TextView totalTimeText = (TextView) findViewById(R.id.time_total);
		if (totalTimeText != null) {
			totalTimeText.setTextColor(primaryColor);
		}
	}

	/**
	 * Checks run in order, and each failure gets its own long toast: storage not mounted, no
	 * playlist, row index invalid or item null, live stream, or a ringtone request on a device
	 * without telephony. Only then is the item, the playlist folder and the sound type handed to
	 * SetRingtoneService. Its replies arrive as broadcasts at SetRingtoneReceiver.
	 */
	private void setAsSound(int itemIndex, int soundTypeId) {
		if (isExternalStorageMounted()) {
			AudioItem item = null;

			if (playlist != null) {
				if (playlist.isValidIndex(itemIndex)) {
					item = playlist.getItem(itemIndex);
				}

				if (item != null) {
					if (item.type.isLiveStream()) {
						String soundTypeName = getSoundTypeName(soundTypeId);
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName), Toast.LENGTH_LONG).show();
					} else {
						if (!hasTelephony() && soundTypeId == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						} else {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.SetRingtoneService.RINGTONE_TYPE", soundTypeId);
							startService(intent);
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			String soundTypeName = getSoundTypeName(soundTypeId);
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * The view is looked up once and cached. onStop does not clear totalTimeView, unlike titleView
	 * and seekBar.
	 */
	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * Sets the row as current, then plays it only if the adapter has that row and the service is
	 * connected. Without a service, the call changes nothing but the index. The playlist goes to
	 * the service with its error count and resume flag reset, before the play intent names the
	 * row.
	 */
	private void playTrackAt(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;

		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.errorCount = 0;
			audioService.setResumePending(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra(EXTRA_TRACK_INDEX, trackIndex);
			startService(intent);

			// Clearing titleView makes updateSeekBarState fetch the service's now-playing text
			// again instead of keeping the old title.
			titleView = null;
			if (serviceBound == false) {
				bindRequested = true;
				bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateSeekBarState();
			}
		}
	}

	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * Builds the lower-case event name "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Maps a RingtoneManager type to its display name for toasts. Any other value throws
	 * IllegalArgumentException. The callers here pass only TYPE_RINGTONE, TYPE_NOTIFICATION or
	 * TYPE_ALARM.
	 */
	private String getSoundTypeName(int soundTypeId) {
		int typeNameId = 0;
		switch (soundTypeId) {
			case RingtoneManager.TYPE_RINGTONE:
				typeNameId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				typeNameId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				typeNameId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + soundTypeId);
		}
		return getString(typeNameId);
	}

	private void setTrackTitle(String titleText) {
		// statusText is recorded before the view lookup, so the text survives in the saved state
		// even when the title view is not in the layout.
		statusText = titleText;

		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(titleText);
		}
	}

	/**
	 * Hands the playlist manager a playlist shell that has a name and the saved modes but no
	 * tracks. The manager then expands it from the four track resource arrays and saves the result
	 * to the JSON file. The refresh progress stays until PLAYLIST_EXPANDED, or an ERROR broadcast
	 * with ERROR_EXPANDING, hides it.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.ZenbeRel.QiroaahMummarLengkap.Audio223108.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio223108_PlaylistManager.class);

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.name = "Audio223108/playlist_20";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.activityClassName = getClass().getName();
		Audio223108_PlaylistManager.setCurrentPlaylist(builder.build());

		intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.FILES_RES_ID", R.array.Audio223108_track_files);
		intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio223108_track_titles);
		intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio223108_track_descriptions);
		intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio223108_track_types);
		intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.FILENAME", "Audio223108_playlist.json");

		intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshAction();
	}

	/**
	 * Binds the current playlist to the list, creating the adapter the first time and swapping its
	 * playlist after that. It then restores the scroll position and starts a cache sync. A pending
	 * auto-play starts only when the service is stopped, or paused on a different playlist, so a
	 * session already playing or paused on this list is left alone. For example, with the service
	 * paused on this playlist and autoPlayTrack 3, nothing plays, and autoPlayTrack still becomes
	 * -1.
	 */
	private void refreshTrackList() {
		if(recyclerView != null) {
			if(recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio223108));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if(adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
		} else {
			return;
		}

		restoreListPosition();
		startCacheSync();

		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean playlistsMatch = playlist.matches(audioService.getPlaylist());
				boolean playService = audioService.isStopped() ||
					(audioService.isPaused() && !playlistsMatch);

				if (playService) {
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (autoPlayPending) {
				boolean playlistsMatch = playlist.matches(audioService.getPlaylist());
				boolean playService = audioService.isStopped() ||
					(audioService.isPaused() && !playlistsMatch);

				if (playService) {
					playTrackAt(0);
				}
			} else {
				// With nothing pending, it returns before clearing autoPlayPending, which is
				// already false.
				return;
			}
			autoPlayPending = false;
		}
	}

	/**
	 * Opens the named private preferences file shared by the mode getters and setters.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences(PREFS_NAME, android.content.Context.MODE_PRIVATE);
	}

	/**
	 * The saved preference wins. loadSavedRepeatMode falls back to OFF when nothing is stored, so
	 * the playlist and service fallbacks below run only when getPrefs gives null. A stored name
	 * that is not a RepeatMode constant makes valueOf throw IllegalArgumentException.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = loadSavedRepeatMode();
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * Same order as getRepeatMode: the saved preference, which defaults to SEQUENTIAL when absent,
	 * and then the playlist, the service, and finally SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = loadSavedShuffleMode();
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	private Playlist.RepeatMode loadSavedRepeatMode() {
		SharedPreferences prefs = getPrefs();
		return prefs != null
			? Playlist.RepeatMode.valueOf(prefs.getString(REPEATMODE_KEY, Playlist.RepeatMode.OFF.name()))
			: null;
	}

	private Playlist.ShuffleMode loadSavedShuffleMode() {
		SharedPreferences prefs = getPrefs();
		return prefs != null
			? Playlist.ShuffleMode.valueOf(prefs.getString(PLAYLISTMODE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name()))
			: null;
	}

	/**
	 * Reads the activity-private preferences, not PREFS_NAME, and scrolls to the saved first row,
	 * or to row 0 when none is saved. It does nothing before layoutManager exists.
	 */
	private void restoreListPosition() {
		SharedPreferences prefs = this.getPreferences(android.content.Context.MODE_PRIVATE);
		if (prefs != null) {
			int index = prefs.getInt(LISTINDEX_KEY, 0);
			if(layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}

	/**
	 * Stores the first fully visible row, using 0 when none is fully visible (NO_POSITION). When a
	 * playlist exists, it also stores the player state's name and the current track index. It runs
	 * from onPause and before a manual refresh.
	 */
	private void saveListPosition() {
		if(layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION) {
				index = 0;
			}

			SharedPreferences prefs = this.getPreferences(android.content.Context.MODE_PRIVATE);
			if (prefs != null) {
				android.content.SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt(LISTINDEX_KEY, index);
					if (playlist != null) {
						String state = playlist.playerState.name();
						editor.putString(PLAYERSTATE_KEY, state);

						int trackIndex = playlist.getCurrentIndex();
						editor.putInt(TRACKINDEX_KEY, trackIndex);
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * True only when both the service and a playlist exist and the service's playlist matches this
	 * one. Seek handling, button state, broadcasts and prev/next routing all check it, so a
	 * service playing another screen's list leaves this screen's controls idle.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}

	/**
	 * Below API 23 there is no per-app write-settings grant to ask for, so the result is true
	 * there.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
			? Settings.System.canWrite(this)
			: true;
	}

	/**
	 * Only PHONE_TYPE_NONE counts as no telephony. A missing TelephonyManager counts as having it.
	 */
	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * When the refresh item is not available yet, because the menu has not been created,
	 * progressPending records the request for onCreateOptionsMenu. When the item exists, its
	 * action view is expanded at once and the flag is cleared.
	 */
	private void showRefreshAction() {
		boolean deferStart = true;
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			deferStart = false;
		}
		progressPending = deferStart;
	}

	private void hideRefreshAction() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		progressPending = false;
	}

	/**
	 * Puts the controls in one of two states. If the service is missing or on another playlist, it
	 * resets everything: the bar is disabled, the time reads 0:00, the title reads no_track and
	 * blinking stops. Otherwise it copies duration, position and play state from a prepared
	 * service, starts the once-a-second progress updates while playing, and installs a seek
	 * listener.
	 */
	private void updateSeekBarState() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if ((seekBar != null)) {
			AudioService audio = audioService;

			if (audio == null || isPlayingThisPlaylist() == false) {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);

				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				seekBar.setEnabled(true);

				if (audio.isPrepared()) {
					int seekMax = audio.getDuration();
					seekBar.setMax(seekMax);

					// The title is replaced only when the view was just dropped or no real title
					// is shown yet, so a title set by a NOW_PLAYING_TEXT_CHANGED broadcast is not
					// overwritten here.
					if (titleView == null ||
						statusText == null ||
						statusText.equals(getString(R.string.no_track))) {

						String title = audio.getNowPlayingText();

						setTrackTitle(title);
					}

					int position = audio.getCurrentPosition();
					String text = null;

					// A position or duration of -1, meaning none is known, shows as 0:00 rather
					// than a formatted time.
					if (position != -1) {
						seekBar.setProgress(position);
						text = TimeFormatter.format(position);
					} else {
						seekBar.setProgress(0);
						text = "0:00";
					}
					setCurrentTimeText(text);

					int duration = audio.getDuration();
					text = "0:00";
					if (duration != -1) {
						text = TimeFormatter.format(duration);
					}
					setTotalTimeText(text);

					if (audio.isPlaying()) {
						// Starts the progress loop. progressUpdater posts itself again every 1000
						// ms for as long as the service reports playing.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only drags by the user seek, so progress set by code does not feed back
						// into the service. The time text follows the drag even when the service
						// is on another playlist, but the seek itself is sent only for this
						// playlist.
						if (fromUser) {
							if (audioService != null) {
								if (isPlayingThisPlaylist()) {
									audioService.seekTo(progress);
								}
								setCurrentTimeText(TimeFormatter.format(progress));
							}
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar) {
					}
				});

				updatePlayPauseButtons(audio.isPlaying());
			}
		}
	}

	private void savePlaylist() {
		Intent intent = new Intent("com.ZenbeRel.QiroaahMummarLengkap.Audio223108.PlaylistManager.action.SAVE", null, this, Audio223108_PlaylistManager.class);
		intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.FILENAME", "Audio223108_playlist.json");

		Audio223108_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void updatePlayPauseButtons(boolean isPlaying) {
		// The pause button shows only while playing this playlist; in every other case the play
		// button shows instead. The two are toggled between VISIBLE and GONE, so exactly one of
		// them takes space.
		boolean showPause = isPlaying && isPlayingThisPlaylist();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void stopBlinking() {
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Moves the seek bar and the current time on from the service's position each second, then
	 * posts itself again only while the service still reports playing. When playback stops, the
	 * loop ends until updateSeekBarState starts it again.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					AudioService audio = audioService;
					int position = audio.getCurrentPosition();
					String text = null;
					if (position != -1) {
						seekBar.setProgress(position);
						text = TimeFormatter.format(position);
					} else {
						seekBar.setProgress(position);
						text = "0:00";
					}
					setCurrentTimeText(text);

					audio = audioService;
					if (audio.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	@Override
	public final void onItemClick(int i) {
		// A negative index means no row, and is ignored before anything is changed.
		if (i < 0) {
			return;
		}

		playTrackAt(i);

		String theEvent = getEventName();
		String theScreen = getActivityTitleForAnalytics();
	}

	@Override
	public final void onCreateContextMenu(ContextMenu menu, int index) {
		// Encodes the choice in the menu item: the group id picks the action and the item id is
		// the row index, which onContextItemSelected decodes. For example, choosing the alarm
		// entry on row 5 gives group 3 and id 5. The ringtone entry appears only on devices with
		// telephony, and the info entry only when the row has an item.
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);

			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneEnabled && hasTelephony()) {
				menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			}

			if (notificationEnabled) {
				menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			}

			if (alarmEnabled) {
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareEnabled) {
				menu.add(4, index, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Returning from the write-settings screen. If access was granted and a request is still
		// stored, it goes on to the storage permission step with the same code and row. If not,
		// the request is dropped.
		switch (requestCode) {
			case REQUEST_MANAGE_WRITE_SETTINGS_PERMISSION: {
				if (canWriteSettings()) {
					if (permissionRequestCode != -1 && permissionItemIndex != -1) {
						requestStoragePermissionAndSet(permissionRequestCode, permissionItemIndex);
					}
				} else {
					permissionRequestCode = -1;
					permissionItemIndex = -1;
				}
				break;
			}
			default:
				break;
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio223108_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected void onToolbarSwatchReady(int toolbar, int text) {
		// A toolbar color of -1 leaves the controls bar background as it is. The text color goes
		// to applyThemeColors, where -1 falls back to the toolbar theme's text color.
		if (toolbar != -1) {
			toolbarColor = toolbar;

			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColors(text);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public String[] getParentClassNamesArray() {
		Resources res = getResources();
		String[] parentClassNames = res.getStringArray(R.array.activity_000_classes);
		return parentClassNames;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio223108_activity_title);

		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// NO_ID leaves the inflated root with the id from its own layout, which
			// onToolbarSwatchReady later looks up. The control buttons are looked up after
			// inflation so they exist.
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appNameResId == -1) {
			appNameResId = AppNames.getAppNameResId(this);
		}

		boolean restoringTrackInfo;
		// A non-null gettingItem also counts as restoring track info: the progress dialog is
		// re-prepared after recreation and restarts the fetch.
		if (savedInstanceState != null) {
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			gettingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (gettingItem != null) {
				restoringTrackInfo = true;
			}
			trackTitle = savedInstanceState.getString("TrackInfoTitle");
			trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackArtist = savedInstanceState.getString("TrackInfoArtist");
			trackYear = savedInstanceState.getString("TrackInfoYear");
			trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			restoringTrackInfo = false;
		}

		Intent intent = getIntent();
		// Auto-play is read only on a fresh start, so a rotation does not start the track again.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;

		// If the manager is not already working on this playlist, an expandable playlist is
		// requested from storage and any other is built at once from the track arrays. If the
		// manager is busy, its broadcast delivers the result later; on a fresh start the
		// expandable flags are worked out here, and the refresh progress shows while it expands.
		if (!Audio223108_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio223108_track_types, R.array.Audio223108_track_files);
			if (playlistExpandable) {
				needRefresh = true;
				// Reload immediately when restoring track info, otherwise accept a playlist up to a day old
				loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
			} else {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.name = "Audio223108/playlist_20";
				Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Audio223108_track_files, R.array.Audio223108_track_titles, R.array.Audio223108_track_descriptions, R.array.Audio223108_track_types);
				resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.activityClassName = getClass().getName();
				playlist = resourceBuilder.build();
				refreshTrackList();
			}
		} else {
			if (savedInstanceState == null) {
				needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio223108_track_types, R.array.Audio223108_track_files);
			}
			if (Audio223108_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}

		// Hardware volume keys on this screen adjust the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (defaultDisplay != null) {
			rotation = defaultDisplay.getRotation();
		}

		applyThemeColors(-1);
	}

	@Override
	public void onClick(View v) {
		if (v == null) {
			return;
		}

		int id = v.getId();

		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.errorCount = 0;

				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
				intent.putExtra(EXTRA_TRACK_INDEX, trackIndex);
				intent.putExtra(EXTRA_PLAYER_TYPE, 0);
				startService(intent);

				String theEvent = getEventName();
				String theScreen = getActivityTitleForAnalytics();
			}

		} else if (id == R.id.pause) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}

		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}

		} else if (id == R.id.prev) {
			if (isPlayingThisPlaylist()) {
				Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);

			} else if (playlist != null) {
				playlist.previous();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}

		} else if (id == R.id.next) {
			if (isPlayingThisPlaylist()) {
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.advance(Playlist.AdvanceReason.MANUAL);

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}

		} else if (id == R.id.indicator_shuffle) {
			Playlist.ShuffleMode pm = getShuffleMode();

			if (pm == Playlist.ShuffleMode.SEQUENTIAL) {
				pm = Playlist.ShuffleMode.SHUFFLE;

				setPlaylistMode(pm, getString(R.string.audio_shuffle_is_on));
			} else {
				pm = Playlist.ShuffleMode.SEQUENTIAL;

				setPlaylistMode(pm, getString(R.string.audio_shuffle_is_off));
			}

		} else if (id == R.id.indicator_repeat) {
			Playlist.RepeatMode rm = getRepeatMode();

			switch (rm) {
				case OFF:
					rm = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(rm, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					rm = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(rm, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					rm = Playlist.RepeatMode.OFF;
					setRepeatMode(rm, getString(R.string.repeat_is_off));
					break;
				default:
					break;
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the playlist row and the group id is the action. An id of -1 goes to the
		// superclass, and so does any unknown group. Every handled group returns true, even when a
		// null check skipped the action.
		int position = item.getItemId();
		if (position != -1) {
			int menuId = item.getGroupId();

			switch (menuId) {
				case 1: {
					if (ringtoneEnabled) {
						// With write-settings access, this goes straight to the storage permission
						// step. Without it, the settings dialog comes first and onActivityResult
						// resumes the chain. The same pattern repeats for notification (2) and
						// alarm (3).
						if (canWriteSettings()) {
							requestStoragePermissionAndSet(RINGTONE, position);
						} else {
							requestWriteSettingsPermission(RINGTONE, position);
						}
					}
					break;
				}
				case 2: {
					if (notificationEnabled) {
						if (canWriteSettings()) {
							requestStoragePermissionAndSet(NOTIFICATION_SOUND, position);
						} else {
							requestWriteSettingsPermission(NOTIFICATION_SOUND, position);
						}
					}
					break;
				}
				case 3: {
					if (alarmEnabled) {
						if (canWriteSettings()) {
							requestStoragePermissionAndSet(ALARM_SOUND, position);
						} else {
							requestWriteSettingsPermission(ALARM_SOUND, position);
						}
					}
					break;
				}
				case 4: {
					// Shares the long-pressed row, not the playing track. An empty text from
					// buildNowPlayingText becomes "listening to" plus the app name.
					if (shareEnabled) {
						Intent intent = null;

						if (playlist != null) {
							AudioItem currentItem = playlist.getItem(position);
							if (currentItem != null) {
								String title = buildNowPlayingText(currentItem);
								if (title.length() == 0) {
									title = getString(R.string.listening_to, AppNames.getAppName(this, appNameResId));
								}

								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, title);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

						if (intent != null) {
							startActivity(intent);
						}
					}
					break;
				}
				case 6: {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							gettingItem = audioItem;
							showDialog(DIALOG_GET_INFO_MODAL);
						}
					}
					break;
				}
				// Downloads the row to the cache for keeping and plays it afterwards. The play
				// intent is wrapped in a PendingIntent with a fresh request code from
				// RequestCodes.next(), so it does not replace another pending one. It carries the
				// row, the playlist id, the manager prefix, the title and a pending load intent
				// for the playlist file, so the service can start the right track later. Live
				// streams and items that cannot be cached are ignored.
				case 11: {
					if (playlist != null) {
						AudioItem permanentCacheItem = playlist.getItem(position);
						if (permanentCacheItem != null &&
							permanentCacheItem.isCacheable() &&
							!permanentCacheItem.type.isLiveStream()) {

							int requestCode = RequestCodes.next();
							Playlist currentPlaylist = playlist;
							String itemTitle = permanentCacheItem.title;

							Intent playIntent = new Intent("com.ZenbeRel.QiroaahMummarLengkap.audio.action.PLAY", null, this, AudioService.class);
							playIntent.putExtra(EXTRA_TRACK_INDEX, position);
							playIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
							if (currentPlaylist != null) {
								playIntent.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist.id);
							}
							playIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.PLAYLIST_MANAGER_PREFIX", Audio223108_PlaylistManager.actionPrefix());
							if (itemTitle != null && !itemTitle.isEmpty()) {
								playIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.TITLE", itemTitle);
							}
							Intent loadIntent = Audio223108_PlaylistManager.createLoadIntent(this, "Audio223108_playlist.json");
							playIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

							PendingIntent pi = PendingIntent.getService(this, requestCode, playIntent, 0);

							if (pi != null) {
								// A bound cache service takes the request directly. Otherwise a
								// DOWNLOAD intent with AUTOPLAY true and the same pending play
								// intent starts the cache service.
								if (cacheService != null) {
									cacheService.downloadItem(permanentCacheItem.uri, false, true, pi);
								} else {
									Intent permanentCacheIntent = new Intent("com.ZenbeRel.QiroaahMummarLengkap.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									permanentCacheIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.FROM_URI", permanentCacheItem.uri);
									permanentCacheIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.AUTOPLAY", true);
									permanentCacheIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.AUTOPLAY_INTENT", pi);

									startService(permanentCacheIntent);
								}

								String theEvent = getEventName();
								String theScreen = getActivityTitleForAnalytics();
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				}
				case 12: {
					if (playlist != null) {
						AudioItem cacheItem = playlist.getItem(position);
						if (cacheItem != null &&
							cacheItem.isCacheable() &&
							!cacheItem.type.isLiveStream()) {

							// Plain download with no auto-play, either through the bound service
							// or through a started DOWNLOAD intent when the service is not bound.
							if (cacheService == null) {
								Intent cacheIntent = new Intent("com.ZenbeRel.QiroaahMummarLengkap.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.FROM_URI", cacheItem.uri);
								cacheIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.AUTOPLAY", false);
								startService(cacheIntent);
							} else {
								cacheService.download(cacheItem.uri);
							}
						}
					}
					break;
				}
				case 13: {
					// Cancelling a download needs the bound service; without it the choice does
					// nothing.
					if (playlist != null && cacheService != null) {
						AudioItem cacheItem = playlist.getItem(position);
						if (cacheItem != null) {
							cacheService.cancelDownload(cacheItem.uri);
						}
					}
					break;
				}
				case 19: {
					if (playlist != null) {
						AudioItem cacheItem = playlist.getItem(position);
						if (cacheItem != null) {
							// Deletes the cached copy, through the bound service or through a
							// started DELETE intent.
							if (cacheService == null) {
								Intent cacheIntent = new Intent("com.ZenbeRel.QiroaahMummarLengkap.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.FROM_URI", cacheItem.uri);

								startService(cacheIntent);
							} else {
								cacheService.deleteItem(cacheItem.uri);
							}
						}
					}
					break;
				}
				case 15:
				case 14: {
					// Groups 14 and 15 both just play the row.
					playTrackAt(position);

					String theEvent = getEventName();
					String theScreen = getActivityTitleForAnalytics();
					break;
				}
				case 16: {
					if (audioService != null && playlist != null) {
						// Pause (16) and stop (17) act only when the row is the current track of
						// the playlist the service is playing. Other rows are ignored, so a menu
						// on an idle row cannot stop another track.
						boolean isPlayingIndex = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
						if (isPlayingIndex) {
							audioService.errorCount = 0;
							audioService.setResumePending(false);

							Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
					break;
				}
				case 17: {
					if (audioService != null && playlist != null) {
						boolean isPlayingIndex = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
						if (isPlayingIndex) {
							audioService.errorCount = 0;
							audioService.setResumePending(false);

							Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
					break;
				}
				case 18: {
					if (audioService != null && playlist != null) {
						boolean updateUI = false;
						// Restart: the playing row is sought to 0 and its stored cache progress
						// reset. Any other row has only its stored progress reset, and only when
						// the cache service is bound. The list is redrawn only if one of these
						// ran.
						boolean isPlayingIndex = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
						if (isPlayingIndex) {
							audioService.errorCount = 0;
							audioService.setResumePending(false);

							audioService.seekTo(0);
							if (cacheService != null) {
								cacheService.setItemProgress(playlist.getItemUri(position), 0);
							}
							updateUI = true;
						}
						else if(cacheService != null) {
							cacheService.setItemProgress(playlist.getItemUri(position), 0);
							updateUI = true;
						}

						if(updateUI) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if(adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				}
				default:
					return super.onContextItemSelected(item);
			}
			return true;
		}

		return super.onContextItemSelected(item);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case DIALOG_TRACK_INFO: {
				LayoutInflater layoutInflater = LayoutInflater.from(this);
				trackInfoView = layoutInflater.inflate(R.layout.audio_track_info, null);

				return new android.support.v7.app.AlertDialog.Builder(this)
					.setCancelable(true)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, int which) {
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					})
					.create();
			}
			case DIALOG_GET_INFO_MODAL: {
				ProgressDialog dialog =  new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;

							gettingItem = null;
							removeDialog(DIALOG_GET_INFO_MODAL);
						}
					}
				});
				return dialog;
			}
		}
		return super.onCreateDialog(id);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);

		if (showShareAction) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (needRefresh) {
			refreshItem = menu.findItem(R.id.refresh);

			if (progressPending) {
				showRefreshAction();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {
			case R.id.refresh: {
				saveListPosition();
				expandPlaylist();

				String theEvent = getEventName();
				String theScreen = getActivityTitleForAnalytics();

				handled = true;
				break;
			}
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}
			case R.id.shuffle_mode_off: {
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				setPlaylistMode(shuffleMode, null);
				break;
			}
			case R.id.shuffle_mode_on: {
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				setPlaylistMode(shuffleMode, null);
				break;
			}
			case R.id.repeat_mode_all: {
				if (playlist != null) {
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_single: {
				if (playlist != null) {
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_off: {
				if (playlist != null) {
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
			}
			case R.id.stop: {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			}
			case R.id.share: {
				// Share text comes from the service's now-playing text when the service is
				// prepared, skipping the no_track placeholder, with the URI of a remote current
				// item added. Otherwise it is built from the playlist's current row. When both are
				// empty, it falls back to "listening to" plus the app name.
				String title = "";
				if (audioService != null && audioService.isPrepared()) {
					String itemTitle = audioService.getNowPlayingText();
					if (itemTitle != null && itemTitle.length() > 0 && !itemTitle.equals(getString(R.string.no_track))) {
						title = getString(R.string.listening_to, new Object[]{itemTitle});
					}

					AudioItem shareItem = audioService.getCurrentItem();
					if (shareItem != null && shareItem.isRemote()) {
						if (title.length() > 0) {
							title += " ";
						}
						title += shareItem.uri;
					}
				} else if (playlist != null &&
					playlist.getCurrentIndex() != -1) {

					AudioItem currentItem = playlist.getCurrentItem();
					title = buildNowPlayingText(currentItem);
				}

				if (title.length() == 0) {
					title = getString(R.string.listening_to, AppNames.getAppName(this, appNameResId));
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, title);

				startActivity(intent);
				handled = true;

				break;
			}
		}

		if (handled == false) {
			return super.onOptionsItemSelected(item);
		}

		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu shuffleMenu = shuffleItem.getSubMenu();
			if (shuffleMenu != null) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				int menuItemId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL
					? R.id.shuffle_mode_off
					: R.id.shuffle_mode_on;
				MenuItem childItem = shuffleMenu.findItem(menuItemId);
				if (childItem != null) {
					childItem.setChecked(true);
				}
			}
		}

		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu repeatMenu = repeatItem.getSubMenu();
			if (repeatMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int menuItemId = R.id.repeat_mode_off;
				switch (repeatMode) {
					case ONE_TRACK:
						menuItemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						menuItemId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem childItem = repeatMenu.findItem(menuItemId);
				if (childItem != null) {
					childItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case DIALOG_TRACK_INFO: {
				if (showingTrackInfo == false || trackInfoView == null) {
					return;
				}
				View view = trackInfoView;

				TextView titleText = (TextView) view.findViewById(R.id.title_text);
				if (titleText != null) {
					String text = (trackTitle != null && trackTitle.length() > 0)
						? trackTitle
						: getString(R.string.track_has_no_title);
					titleText.setText(text);
				}
				View artistHeading = view.findViewById(R.id.artist_heading);
				View artistLine = view.findViewById(R.id.artist_line);
				TextView artistText = (TextView) view.findViewById(R.id.artist_text);
				if ((trackArtist != null) && trackArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}

					if (artistText != null) {
						artistText.setText(trackArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}
				View albumHeading = view.findViewById(R.id.album_heading);
				View albumLine = view.findViewById(R.id.album_line);
				TextView albumText = (TextView) view.findViewById(R.id.album_text);
				if ((trackAlbum != null) && (trackAlbum.length() > 0)) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(trackAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}
				View yearHeading = view.findViewById(R.id.year_heading);
				View yearLine = view.findViewById(R.id.year_line);
				TextView yearText = (TextView) view.findViewById(R.id.year_text);
				if ((trackYear != null) && trackYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(trackYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}

				View shoutcastHeading = view.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = view.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) view.findViewById(R.id.shoutcast_text);
				if ((trackShoutcast != null) && trackShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(trackShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}

				View descriptionHeading = view.findViewById(R.id.description_heading);
				View descriptionLine = view.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) view.findViewById(R.id.description_text);
				if ((trackDescription != null) && trackDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackDescription);
						descriptionText.setVisibility(View.VISIBLE);

						final ScrollView scrollView = (ScrollView) view.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
				return;
			}
			// The lookup starts whenever the progress dialog is prepared, including after
			// recreation when gettingItem came back from saved state. With nothing to look up, the
			// dialog is removed through a post and the user is told so.
			case DIALOG_GET_INFO_MODAL: {
				AudioItem item = gettingItem;
				if (item == null) {
					if (handler != null) {
						handler.post(new TrackInfoErrorRunnable(this));
					}
					return;
				}

				// Live streams go through the stream metadata task. A URI equal to lastBadHtml
				// skips the fetch and shows the empty info straight away, and lastBadHtml also
				// covers the first lookup after recreation, since it is saved.
				if (item.type.isLiveStream()) {
					boolean hasHtml = isDifferentFromLastHtml(item.uri);
					if (hasHtml) {
						final AudioItem liveItem = item;

						gettingItem = liveItem;

						MetadataTask.OnTrackInfoListener metadataHandler = new MetadataLoadListener(this, liveItem);

						MetadataTask2 downloadTask = new MetadataTask2(metadataHandler);
						infoTask = downloadTask;
						downloadTask.execute(new String[]{liveItem.uri});
					} else {
						showTrackInfo(item, TrackInfo2.empty());
					}
					return;
				}

				gettingItem = item;
				final AudioItem fileItem = item;

				TrackInfoCallback fileMetadataHandler = new TrackInfoDialogCallback(this, fileItem);

				// Bundled assets are opened from the playlist folder when one is set. For example,
				// folder "audio" and URI "a.mp3" give "audio/a.mp3", while an empty folder uses
				// the URI alone. If the file cannot be opened, the lookup is dropped and a basic
				// dialog with only the title and description is posted.
				if (item.isAsset()) {
					AssetInfoTask assetTask = new AssetInfoTask(fileMetadataHandler);
					infoTask = assetTask;
					try {
						String fileName = item.uri;
						String folder = playlist != null ? playlist.folder : null;
						String filePath = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
						assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filePath)});
					} catch (IOException e) {
						e.printStackTrace();
						infoTask = null;
						gettingItem = null;
						if (handler != null) {
							handler.post(new ShowTrackInfoRunnable(this, fileItem));
						}
					}
					return;
				}

				// Other files are read by FileMetadataTask from the item URI.
				// TrackInfoDialogCallback then closes the progress dialog and shows the tags.
				FileMetadataTask fileTask = new FileMetadataTask(fileMetadataHandler);
				infoTask = fileTask;
				fileTask.execute(new String[]{item.uri});
				return;
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case RINGTONE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(permissionItemIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case NOTIFICATION_SOUND:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(permissionItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case ALARM_SOUND:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(permissionItemIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		permissionRequestCode = -1;
		permissionItemIndex = -1;
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (gettingItem != null) {
			outState.putParcelable("GettingTrackInfo", gettingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackTitle);
		outState.putString("TrackInfoAlbum", trackAlbum);
		outState.putString("TrackInfoArtist", trackArtist);
		outState.putString("TrackInfoYear", trackYear);
		outState.putString("TrackInfoShoutcast", trackShoutcast);
		outState.putString("TrackInfoDescription", trackDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	public void onDestroy() {
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		gettingItem = null;
		if (blinker != null) {
			blinker.stop();
		}
		audioService = null;
		super.onDestroy();
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdHelper.reset();

			PlaylistStatus status = Audio223108_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	public void onStop() {
		super.onStop();

		// An expandable playlist is written out unless the manager is saving or expanding it.
		if (playlistExpandable) {
			boolean needSave = !Audio223108_PlaylistManager.isSavingOrExpanding(this);
			if (needSave) {
				savePlaylist();
			}
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		if (serviceBound || bindRequested) {
			unbindService(serviceConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}

		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		stopBlinking();

		titleView = null;
		seekBar = null;

		hideRefreshAction();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Saves the scroll position and current track here rather than in onStop, so they are
		// written before another screen can take over.
		saveListPosition();
		retainingInstance = false;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if (serviceBound == false && bindRequested == false) {
			bindRequested = true;

			Intent intent = new Intent("com.ZenbeRel.QiroaahMummarLengkap.audio.action.START", null, this, AudioService.class);
			intent.putExtra(Audio223108.EXTRA_PLAYER_TYPE, 0);

			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.ZenbeRel.QiroaahMummarLengkap.broadcast.STATE_CHANGED");
			filter.addAction("com.ZenbeRel.QiroaahMummarLengkap.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.ZenbeRel.QiroaahMummarLengkap.broadcast.POSITION_CHANGED");
			filter.addAction("com.ZenbeRel.QiroaahMummarLengkap.broadcast.TRACK_CHANGED");
			filter.addAction("com.ZenbeRel.QiroaahMummarLengkap.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.ZenbeRel.QiroaahMummarLengkap.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.ZenbeRel.QiroaahMummarLengkap.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.ZenbeRel.QiroaahMummarLengkap.Audio223108.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.ZenbeRel.QiroaahMummarLengkap.Audio223108.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.ZenbeRel.QiroaahMummarLengkap.Audio223108.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.ZenbeRel.QiroaahMummarLengkap.Audio223108.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.ZenbeRel.QiroaahMummarLengkap.Audio223108.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		updateSeekBarState();
	}

	// Brings the cache states of the playlist items in line with the files and the player.
	final class CacheSyncTask extends AsyncTask {
		Audio223108 activity;

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist currentPlaylist = activity.playlist;
			AudioService audioService = activity.audioService;
			boolean syncChanges = false;
			if (currentPlaylist != null && activity.cacheService != null) {
				boolean keepCacheOnExternalStorage = CachePolicy.isCachingEnabled();
				boolean autoDownloadEnabled = CachePolicy.isAutoDownloadEnabled();
				if (audioService != null) {
					boolean playlistsMatch = currentPlaylist.matches(audioService.getPlaylist());
					// When the service plays another playlist, an empty item stands in as the
					// current one, so no row here matches it and any leftover playing status is
					// stopped.
					AudioItem currentItem = playlistsMatch ? audioService.getCurrentItem() : AudioItem.empty();
					int playlistSize = currentPlaylist.size();
					syncChanges = false;
					for (int trackIndex = 0; trackIndex < playlistSize && !isCancelled(); trackIndex++) {
						AudioItem parentItem = currentPlaylist.getItem(trackIndex);
						if (parentItem != null) {
							String parentItemUrl = parentItem.uri;
							boolean isCurrentItem = parentItem.matches(currentItem);
							if (activity.cacheService.isItemAvailable(parentItemUrl)) {
								CacheItem parentCacheItem = activity.cacheService.getItem(parentItemUrl);
								if (parentCacheItem.downloaded) {
									if (!(keepCacheOnExternalStorage && activity.cacheFileExists(parentCacheItem.fileName))) {
										activity.cacheService.setItemFlag(parentItemUrl, false);
										syncChanges = true;
									}
								} else if (parentCacheItem.status == CacheItem.CacheState.DOWNLOADED) {
									if (keepCacheOnExternalStorage && activity.cacheFileExists(parentCacheItem.fileName)) {
										activity.cacheService.setItemFlag(parentItemUrl, true);
									} else {
										activity.cacheService.setItemStatus(parentItemUrl, CacheItem.CacheState.NONE);
									}
									syncChanges = true;
								}

								CacheItem.CacheState itemStatus = parentCacheItem.status;
								// Queued items are downloaded only when auto-download is enabled.
								// Items marked PLAYING or STREAMING that are not the service's
								// current track are set to STOPPED.
								if (autoDownloadEnabled && itemStatus == CacheItem.CacheState.QUEUED) {
									if (parentItem.isCacheable() && !parentItem.type.isLiveStream()) {
										activity.cacheService.download(parentItem.uri);
									}
								} else if ((itemStatus == CacheItem.CacheState.PLAYING || itemStatus == CacheItem.CacheState.STREAMING) &&
									(!playlistsMatch || !isCurrentItem)) {

									activity.cacheService.setItemStatus(parentItemUrl, CacheItem.CacheState.STOPPED);
									syncChanges = true;
								}
							}

							// The current track's status follows the service: STREAMING or PLAYING
							// while playing, PAUSED while paused. A stopped service leaves the
							// status unchanged.
							if (playlistsMatch && isCurrentItem) {
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										activity.cacheService.setItemStatus(parentItemUrl, CacheItem.CacheState.STREAMING);
									} else {
										activity.cacheService.setItemStatus(parentItemUrl, CacheItem.CacheState.PLAYING);
									}
									syncChanges = true;
								} else if (audioService.isPaused()) {
									activity.cacheService.setItemStatus(parentItemUrl, CacheItem.CacheState.PAUSED);
									syncChanges = true;
								}
							}
						}
					}
				} else {
					// Without a playback service, only the file checks run. Items whose state
					// already agrees with the disk are skipped with continue, so syncChanges is
					// set only for items that actually changed.
					int playlistSize = currentPlaylist.size();
					syncChanges = false;
					for (int i = 0; i < playlistSize && !isCancelled(); i++) {
						AudioItem item = currentPlaylist.getItem(i);
						if (item != null) {
							String itemUrl = item.uri;
							if (activity.cacheService.isItemAvailable(itemUrl)) {
								CacheItem cacheItem = activity.cacheService.getItem(itemUrl);
								if (cacheItem.downloaded) {
									if (keepCacheOnExternalStorage && activity.cacheFileExists(cacheItem.fileName)) {
										continue;
									}
									activity.cacheService.setItemFlag(itemUrl, false);
								} else {
									if (cacheItem.status != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (keepCacheOnExternalStorage && activity.cacheFileExists(cacheItem.fileName)) {
										activity.cacheService.setItemFlag(itemUrl, true);
									} else {
										activity.cacheService.setItemStatus(itemUrl, CacheItem.CacheState.NONE);
									}
								}
								syncChanges = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService audioCacheService = activity.cacheService;
			}

			return syncChanges;
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean isPlaylistStateModified = (Boolean) result;
			// A cancelled task does not touch the list, since onStop may already have detached it.
			if (!isCancelled() && isPlaylistStateModified && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean handled = "com.ZenbeRel.QiroaahMummarLengkap.SetRingtoneService.RINGTONE_SET".equals(action);
			if (!handled) {
				handled = "com.ZenbeRel.QiroaahMummarLengkap.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Updates the controls from the playback service's local broadcasts. Every action is ignored
	 * unless the service is playing this screen's playlist. STATE_CHANGED updates the buttons,
	 * time, title and blinking for each playback state. POSITION_CHANGED moves the seek bar.
	 * NOW_PLAYING_TEXT_CHANGED and ERROR replace the title text.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!isPlayingThisPlaylist()) {
				return;
			}

			if ("com.ZenbeRel.QiroaahMummarLengkap.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.STATE");
				int playerType = intent.getIntExtra(Audio223108.EXTRA_PLAYER_TYPE, 0);
				AudioService.PlaybackState status = AudioService.PlaybackState.valueOf(state);
				switch (status) {
					// Preparing shows the pause button at once and resets the time, before any
					// position is known. Stopped resets the time and blanks the title unless
					// no_track is shown. Playing runs a full updateSeekBarState, which also
					// restarts the progress loop. Paused starts the blinking time.
					case Preparing: {
						if (audioService != null) {
							String title = audioService.getNowPlayingText();
							setTrackTitle(title);
						}
						updatePlayPauseButtons(true);
						stopBlinking();

						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					}
					case Stopped: {
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						stopBlinking();
						if (statusText != null &&
							!statusText.equals(getString(R.string.no_track))) {

							String text = "";
							setTrackTitle(text);
						}
						break;
					}
					case Playing: {
						updateSeekBarState();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					}
					case Paused: {
						updatePlayPauseButtons(false);
						if (blinker != null) {
							blinker.start();
						}
						break;
					}
					default:
						break;
				}

				// Each state change redraws the list, so the row marks for the playing track
				// follow the service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

			} else if ("com.ZenbeRel.QiroaahMummarLengkap.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			} else if ("com.ZenbeRel.QiroaahMummarLengkap.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlaying = intent.getStringExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.NOW_PLAYING_TEXT");

				// An empty text shows no_track. With the service stopped and a real title on
				// screen, the new text is replaced by an empty one, so a stopped player does not
				// show a track name.
				if (nowPlaying != null && nowPlaying.length() != 0) {
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							nowPlaying = "";
						}
					}
				} else {
					nowPlaying = getString(R.string.no_track);
				}

				setTrackTitle(nowPlaying);
			} else if ("com.ZenbeRel.QiroaahMummarLengkap.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.ZenbeRel.QiroaahMummarLengkap.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Takes in the playlist manager's results. LOADED and EXPANDED adopt the manager's playlist
	 * with the saved modes, reconcile it with the service, redraw the list and buttons, and give
	 * it to the service when the service had no playlist or matched the old one. LOADED also saves
	 * the file and restarts blinking when paused. NOT_LOADED starts an expansion, and EXPANDED or
	 * an expansion error hides the refresh progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.ZenbeRel.QiroaahMummarLengkap.Audio223108.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean isPlayingThisPlaylist = false;
				if (audioService != null) {
					// Worked out against the old playlist, before it is replaced, because the new
					// object may not match the service's playlist yet even when it holds the same
					// list.
					isPlayingThisPlaylist = audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist);
				}

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist pl = Audio223108_PlaylistManager.getCurrentPlaylist();
				if (pl != null) {
					playlist = pl;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshTrackList();
					updateShuffleIndicator(getShuffleMode());

					updateRepeatIndicator(getRepeatMode());
					savePlaylist();

					if (isPlayingThisPlaylist) {
						AudioService audio = audioService;

						audio.setPlaylist(playlist);
						audio.errorCount = 0;
					}

					updateSeekBarState();
					if (audioService != null) {
						if (isPlayingThisPlaylist()) {
							if (audioService.getState() == AudioService.PlaybackState.Paused) {

								if (blinker != null) {
									blinker.start();
								}
							}
						}
					}
				}
			} else if ("com.ZenbeRel.QiroaahMummarLengkap.Audio223108.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.ZenbeRel.QiroaahMummarLengkap.Audio223108.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean isPlayingThisPlaylist = false;
				if (audioService != null) {
					isPlayingThisPlaylist = audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist);
				}

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist pl = Audio223108_PlaylistManager.getCurrentPlaylist();
				if (pl != null) {
					playlist = pl;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshTrackList();
					updateShuffleIndicator(getShuffleMode());

					updateRepeatIndicator(getRepeatMode());

					if (isPlayingThisPlaylist) {
						AudioService audio = audioService;

						audio.setPlaylist(playlist);
						audio.errorCount = 0;
					}
				}
				hideRefreshAction();
			} else if ("com.ZenbeRel.QiroaahMummarLengkap.Audio223108.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.ZenbeRel.QiroaahMummarLengkap.Audio223108.PlaylistManager.broadcast.ERROR".equals(action)) {
				String errorStatus = intent.getStringExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.STATUS");

				if (errorStatus != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(errorStatus);
					switch (status) {
						case ERROR_EXPANDING:
							hideRefreshAction();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Listener for the live-stream metadata task. Only error codes -3 and -1 record the URI in
	 * lastBadHtml, so only those make later lookups skip the fetch. onTrackInfo passes the result
	 * to showTrackInfo, which does the dialog work through the handler.
	 */
	final class MetadataLoadListener
	implements MetadataTask.OnTrackInfoListener {
		final AudioItem item;
		final Audio223108 owner;

		MetadataLoadListener(Audio223108 activity, AudioItem audioItem) {
			this.owner = activity;
			this.item = audioItem;
		}

		@Override
		public final void onError(String html, int code) {
			if (code == -3 || code == -1) {
				this.owner.lastBadHtml = html;
			}
		}

		@Override
		public final void onTrackInfo(TrackInfo2 info) {
			this.owner.showTrackInfo(this.item, info);
		}
	}

	/**
	 * Posted when a bundled asset cannot be opened. It closes the progress dialog, clears the
	 * lookup state, and shows the info dialog with only the item's title and description, since
	 * every other section is blank.
	 */
	final class ShowTrackInfoRunnable
	implements Runnable {
		final AudioItem item;
		final Audio223108 owner;

		ShowTrackInfoRunnable(Audio223108 activity, AudioItem audioItem) {
			this.owner = activity;
			this.item = audioItem;
		}

		@Override
		public final void run() {
			this.owner.removeDialog(DIALOG_GET_INFO_MODAL);
			this.owner.infoTask = null; this.owner.gettingItem = null;
			this.owner.trackInfoScrollY = 0;
			this.owner.trackTitle = this.item.title;
			this.owner.trackArtist = "";
			this.owner.trackAlbum = "";
			this.owner.trackYear = "";
			this.owner.trackShoutcast = "";
			this.owner.trackDescription = this.item.description;
			this.owner.showingTrackInfo = true;
			this.owner.showDialog(DIALOG_TRACK_INFO);
		}
	}

	/**
	 * Callback for asset and file tag reads. It closes the progress dialog, clears the lookup,
	 * fills artist, album and year from the tags, and opens the info dialog. With null info those
	 * three become empty strings, so their sections are hidden; the stream section is always
	 * blanked here.
	 */
	final class TrackInfoDialogCallback
	implements TrackInfoCallback {
		final AudioItem item;
		final Audio223108 owner;

		TrackInfoDialogCallback(Audio223108 activity, AudioItem audioItem) {
			this.owner = activity;
			this.item = audioItem;
		}

		@Override
		public final void onTrackInfo(TrackInfo trackInfo) {
			this.owner.removeDialog(DIALOG_GET_INFO_MODAL);
			this.owner.infoTask = null; this.owner.gettingItem = null;
			this.owner.trackTitle = this.item.title;
			if (trackInfo != null) {
				this.owner.trackArtist = trackInfo.artist;
				this.owner.trackAlbum = trackInfo.album;
				this.owner.trackYear = trackInfo.year;
			} else {
				this.owner.trackArtist = "";
				this.owner.trackAlbum = "";
				this.owner.trackYear = "";
			}
			this.owner.trackShoutcast = "";
			this.owner.trackDescription = this.item.description;
			this.owner.showingTrackInfo = true;
			this.owner.trackInfoScrollY = 0;
			this.owner.showDialog(DIALOG_TRACK_INFO);
		}
	}

	/**
	 * Posted when the progress dialog is prepared with no item to look up. It removes the dialog
	 * and tells the user the info could not be read.
	 */
	final class TrackInfoErrorRunnable
	implements Runnable {
		final Audio223108 owner;

		TrackInfoErrorRunnable(Audio223108 activity) {
			this.owner = activity;
		}

		@Override
		public final void run() {
			this.owner.removeDialog(DIALOG_GET_INFO_MODAL);
			Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
		}
	}
}
