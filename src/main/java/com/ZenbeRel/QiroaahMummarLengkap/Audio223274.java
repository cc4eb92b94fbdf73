/*
 * Shows one audio playlist in a RecyclerView with play, seek, shuffle and repeat controls, and
 * drives playback through a bound AudioService. It tracks cache and download state through a bound
 * AudioCacheService. The playlist is either built at once from four resource arrays or, when it is
 * expandable, loaded or expanded by Audio223274_PlaylistManager, whose results come back as local
 * broadcasts. The playlist field is the activity's own copy: it is handed to the service on play,
 * or replaced by the service's copy when the two match, and the shuffle and repeat modes saved in
 * shared preferences override the modes in either copy. onStart binds both services and registers
 * three receivers, and onStop reverses this after saving an expandable playlist. Context menu
 * entries fetch track info through dialogs 3 and 2, share a track, change cache state, or set a
 * track as a system sound after a chain of permission steps.
 */
package com.ZenbeRel.QiroaahMummarLengkap;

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

public class Audio223274 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	private static boolean isFirstRun = true;
	private int toolbarColor;
	/**
	 * Last text passed to setTrackTitleText, stored even when the title view is not found. It is
	 * saved across recreation and compared with the no_track string to decide whether a fresh
	 * now-playing text may replace it.
	 */
	private String statusText;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheServiceBound;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	private CacheSyncTask cacheSyncTask;
	private View trackInfoView;
	/**
	 * The trackInfo fields hold what dialog 2 displays. fillTrackInfo sets them, onPrepareDialog
	 * reads them, and onSaveInstanceState keeps them so a visible dialog can be rebuilt after
	 * recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose track info is being fetched. It is set before showDialog(3), read in
	 * onPrepareDialog to start the fetch, cleared once a result is shown or the fetch is
	 * cancelled, and saved as a parcelable so a fetch in progress restarts after recreation.
	 */
	AudioItem gettingTrackInfoItem;
	/**
	 * Running metadata task. It is cancelled when the progress dialog is cancelled and in
	 * onDestroy.
	 */
	MetadataTask trackInfoTask;
	/**
	 * A live stream whose uri equals this value is not queried again. isNewLastBadHtml returns
	 * false for it, and its info dialog is shown at once with empty metadata.
	 */
	volatile String lastBadHtml;
	/**
	 * Set from Playlist.isExpandable. When true the playlist comes from the manager service (load
	 * or expand) and is saved in onStop and reloaded in onRestart. When false it is built
	 * synchronously from resources.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the first track is played once both the playlist and the service are ready. It is
	 * cleared after use, whether or not playback actually started.
	 */
	private boolean autoPlayFirst;
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Records that the refresh spinner was requested before the options menu existed, so
	 * onCreateOptionsMenu starts it later.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item. It is true only for expandable
	 * playlists.
	 */
	private boolean needRefreshAction;
	boolean showingTrackInfo;
	private Playlist playlist;
	private CacheStatus cacheStatus;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * String resource id of the app name. It is resolved once in onCreate and used for the
	 * fallback share text.
	 */
	int stationId = -1;
	/**
	 * Both pending fields carry a sound-setting request across the permission dialogs and the
	 * system settings screen. A value of -1 means no request is pending, and every exit path of
	 * the flow resets both fields.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Both colors start with the same value and are replaced in applyThemeColors: activeColor
	 * tints the main controls, dimColor tints inactive indicators.
	 */
	private int activeColor = -536870913;
	private int dimColor = -536870913;
	/**
	 * serviceBound is true once onServiceConnected has run. bindPending is set as soon as a bind
	 * is requested, so onStart does not bind a second time before the connection arrives. onStop
	 * clears both after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean bindPending = false;
	/**
	 * These flags decide which context menu entries are added and whether the share item keeps its
	 * toolbar icon.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareIconEnabled = true;
	private boolean blinkVisible = false;
	private static ParentChecker parentChecker = new ParentChecker();
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra, read only on a fresh start. It
	 * is consumed once by onServiceConnected or refreshPlaylistView, and -1 means none.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Connection to AudioService. Besides storing the service, it reconciles the activity's
	 * playlist with the one the service already holds and runs any pending autoplay.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
			// The binder carries a reference to the service; the result is checked for null below
			// before the playlist is touched.
			audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
			serviceBound = true;
			// Controls are refreshed first, so the seek bar and the title reflect the service
			// before blinking or autoplay start.
			refreshPlayerControls();
			// Blinking starts only when the service is paused on this activity's own playlist; any
			// other state leaves the time label steady.
			if ((audioService == null) || !isPlayingCurrentPlaylist() || (audioService.getState() != AudioService.PlaybackState.Paused)) {
			} else if (blinker != null) {
				blinker.start();
			}
			if ((playlist == null) || (audioService == null)) {
			} else {
				Playlist servicePlaylist = audioService.getPlaylist();
				// A service with no playlist, or an empty one, receives ours. A service whose
				// playlist matches ours has its instance adopted, so both share one object with
				// the same current index and shuffle order, and the adapter is repointed to it. A
				// service playing some other playlist is left alone.
				if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
					audioService.setPlaylist(playlist);
					audioService.errorCount = 0;
					audioService.setResumePending(false);
				} else if (playlist.matches(servicePlaylist)) {
					playlist = servicePlaylist;
					audioService.errorCount = 0;
					audioService.setResumePending(false);
					PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (playlistAdapter != null) {
						playlistAdapter.setPlaylist(servicePlaylist);
					}
				}
				// An explicit track from the launching intent wins over autoPlayFirst, and both
				// are consumed here so refreshPlaylistView does not play again.
				if (autoPlayTrack >= 0) {
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayFirst = false;
				} else if (autoPlayFirst) {
					playTrackAt(0);
					autoPlayFirst = false;
				}
			}
			// The indicators use the effective modes, in which saved preferences override whatever
			// the service or playlist carries.
			updateShuffleIndicator(getEffectiveShuffleMode());
			updateRepeatIndicator(getEffectiveRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName componentName) {
			serviceBound = false;
		}
	};
	/**
	 * Connection to AudioCacheService. A cache sync is started as soon as it connects, because the
	 * sync does nothing until the cache service is present.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
			cacheServiceBound = true;
			// The shared cache file is selected first, then the per-activity cache file is merged
			// into it and deleted, and only then does the sync start, so it sees the merged
			// entries.
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.mergeAndDeleteFile("Audio223274_cache.dat");
			startCacheSync();
		}

		@Override
		public final void onServiceDisconnected(ComponentName componentName) {
			cacheServiceBound = false;
			// Dropped together with the connection, so no cache status outlives the service it
			// came from.
			cacheStatus = null;
		}
	};
	// Toggles the current time label on and off while playback is paused
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				// INVISIBLE keeps the label's space, so
				// the controls do not shift while it blinks.
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}

				// Each tick flips the flag. Starting from false, the first tick hides the label
				// and the second shows it again.
				blinkVisible = !blinkVisible;
			}
		}
	});
	/**
	 * Updates the seek bar and the current time once a second. It reposts itself only while the
	 * service reports playing, so it stops on its own after a pause or stop. A position of -1 is
	 * shown as 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if ((audioService == null) || (seekBar == null)) {
			} else {
				int i = audioService.getCurrentPosition();
				if (i != -1) {
					seekBar.setProgress(i);
					setCurrentTimeText(TimeFormatter.format(i));
				} else {
					seekBar.setProgress(i);
					setCurrentTimeText("0:00");
				}

				// Posting on the seek bar ties the next tick to that view rather than to the
				// activity handler.
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000L);
				}

			}
		}
	};

	/**
	 * Builds the share text for one item. For example, title "Intro", album "Live" and year "1999"
	 * with no artist give "Intro (Live, 1999)". A remote item gets its uri appended after a space.
	 * Without a title only the uri is used, and with neither the text is empty. A non-empty text
	 * is formatted into the listening_to resource; an empty one is returned as it is.
	 */
	private String buildListeningText(AudioItem item) {
		String text = "";
		if (item != null) {
			String title = item.title;
			if ((title != null) && (title.length() > 0)) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = (artist != null) && (artist.length() > 0);
				boolean hasAlbum = (album != null) && (album.length() > 0);
				boolean hasYear = (year != null) && (year.length() > 0);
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
					} else if (hasAlbum) {
						details = details + album;
						if (hasYear) {
							details = details + ", " + year;
						}
					} else if (hasYear) {
						details = details + year;
					}
					title = details + ")";
				}
				text = item.isRemote() ? ((title.length() > 0) ? title + " " : title) + item.uri : title;
			} else {
				String uri = item.uri;
				if ((uri != null) && (uri.length() > 0)) {
					text = item.uri;
				}
			}
		}
		// The empty case is returned without formatting, so the callers can test its length and
		// fall back to the app name text.
		return (text.length() > 0) ? this.getString(R.string.listening_to, text) : text;
	}

	/**
	 * Second step of the sound-setting flow: it needs write access to external storage. Without
	 * the permission, it shows a rationale dialog or asks directly, and onRequestPermissionsResult
	 * finishes the request under the same code. With the permission, it goes straight to
	 * startSetRingtone.
	 */
	private void requestSoundPermission(int requestCode, int trackIndex) {
		this.pendingRequestCode = requestCode;
		this.pendingTrackIndex = trackIndex;
		// A result other than 0 means the permission is not granted (0 is PERMISSION_GRANTED).
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				this.showPermissionDialog(this.getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialogInterface, int which) {
								// -1 is the positive button. The negative button shares this
								// listener, so any other value abandons the pending request.
								if (which == -1) {
									ActivityCompat.requestPermissions(Audio223274.this,
											new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
											Audio223274.this.pendingRequestCode);
								} else {
									Audio223274.this.pendingRequestCode = -1;
									Audio223274.this.pendingTrackIndex = -1;
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialogInterface) {
								Audio223274.this.pendingRequestCode = -1;
								Audio223274.this.pendingTrackIndex = -1;
							}
						});
				return;
			}
			// Without a rationale the system dialog is shown directly. The pending fields stay set
			// so onRequestPermissionsResult can use the track index.
			ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
			return;
		}
		// Request codes 1, 2 and 3 map to sound types 1, 2 and 4, the values getSoundTypeName
		// names as ringtone, notification sound and alarm sound. For example, request code 3 for
		// track 5 calls startSetRingtone(5, 4).
		switch (requestCode) {
			case 1:
				this.startSetRingtone(trackIndex, 1);
				break;
			case 2:
				this.startSetRingtone(trackIndex, 2);
				break;
			case 3:
				this.startSetRingtone(trackIndex, 4);
				break;
			default:
				break;
		}
		// When the permission is already granted, the work is done at once and nothing stays
		// pending.
		this.pendingRequestCode = -1;
		this.pendingTrackIndex = -1;
	}

	/**
	 * Asks the playlist manager service to load the saved JSON playlist. The answer comes back as
	 * a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver, and the
	 * latter falls back to expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.ZenbeRel.QiroaahMummarLengkap.Audio223274.PlaylistManager.action.LOAD",
				null, this, Audio223274_PlaylistManager.class);
		intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.FILENAME",
				"Audio223274_playlist.json");
		// onCreate passes 0 here when a track info dialog is being restored; otherwise onCreate
		// and onRestart pass 86400000, which is 24 * 60 * 60 * 1000 ms, one day.
		intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		this.startService(intent);
	}

	/**
	 * Fills the fields that dialog 2 shows. Artist, album and year are always cleared here, so
	 * onPrepareDialog hides those three sections for every track info shown.
	 */
	private void fillTrackInfo(AudioItem item, TrackInfo2 info) {
		String shoutcast;
		// TrackInfo2.empty() is compared by reference. Its instance counts as "no metadata" and
		// gives only the item title with no listener block.
		if ((info != null) && (info != TrackInfo2.empty())) {
			String lineSeparator = System.getProperty("line.separator");
			// With a song title, the item title is followed by a blank line and the song, e.g.
			// "Radio" and "Morning Show" give "Radio", an empty line, then "Morning Show". An
			// empty song title leaves just the item title.
			this.trackInfoTitle = (info.getSongTitle().length() > 0)
					? item.title + lineSeparator + lineSeparator + info.getSongTitle() : item.title;
			// Builds five lines: online or offline (any non-zero streamStatus counts as online),
			// current and unique listeners, peak, maximum, and bitrate.
			shoutcast = this.getString((info.streamStatus != 0) ? R.string.metadata_status_online
					: R.string.metadata_status_offline) + lineSeparator
					+ this.getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
					+ lineSeparator
					+ this.getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSeparator
					+ this.getString(R.string.metadata_max_listeners, info.maxListeners) + lineSeparator
					+ this.getString(R.string.metadata_bitrate, info.bitrate);
		} else {
			this.trackInfoTitle = item.title;
			shoutcast = "";
		}
		this.trackInfoShoutcast = shoutcast;
		this.trackInfoArtist = "";
		this.trackInfoAlbum = "";
		this.trackInfoYear = "";
		this.trackInfoDescription = item.description;
	}

	/**
	 * Clears the fetch state at once, then on the handler, which was created with the activity,
	 * removes the progress dialog, fills the fields, resets the saved scroll offset and shows
	 * dialog 2.
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
		this.trackInfoTask = null;
		this.gettingTrackInfoItem = null;
		if (this.handler != null) {
			this.handler.post(new Runnable() {
				@Override
				public final void run() {
					Audio223274.this.removeDialog(3);
					Audio223274.this.fillTrackInfo(item, info);
					Audio223274.this.trackInfoScrollY = 0;
					Audio223274.this.showingTrackInfo = true;
					Audio223274.this.showDialog(2);
					Audio223274.this.isNewLastBadHtml(item.uri);
				}
			});
		}
	}

	/**
	 * SHUFFLE keeps whatever drawable the button already has and only applies the active tint.
	 * SEQUENTIAL and any other value reset the drawable and dim it.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton button = (ImageButton) this.findViewById(R.id.indicator_shuffle);
		if (button != null) {
			switch (shuffleMode) {
				case SEQUENTIAL:
					button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(this.dimColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					button.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(this.dimColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * The mode is applied to the activity's playlist and to the service's playlist, which may be a
	 * different object, and each is reshuffled when switching to SHUFFLE. The result is then
	 * persisted as PLAYLIST_MODE, which getEffectiveShuffleMode reads back before any playlist
	 * value.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		if (this.playlist != null) {
			this.playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				this.playlist.shuffle();
			}
		}
		// The service's playlist is reshuffled only when there is no activity playlist or
		// sameTracks reports false. When the service holds a copy with the same tracks, the
		// shuffle done just above is not repeated on it.
		Playlist servicePlaylist = (this.audioService != null) ? this.audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if ((shuffleMode == Playlist.ShuffleMode.SHUFFLE)
					&& ((this.playlist == null) || !servicePlaylist.sameTracks(this.playlist))) {
				servicePlaylist.shuffle();
			}
		}
		this.updateShuffleIndicator(shuffleMode);
		// commit() writes synchronously, so the new mode is stored before the toast appears.
		SharedPreferences preferences = this.getModePreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if ((message != null) && (message.length() > 0)) {
			this.showToast(message);
		}
	}

	/**
	 * OFF dims the repeat icon, ONE_TRACK switches to the repeat-one drawable with the active
	 * tint, and ALL_TRACKS uses the plain repeat drawable with the active tint applied last.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView view = (ImageView) this.findViewById(R.id.indicator_repeat);
		if (view != null) {
			switch (repeatMode) {
				case OFF:
					view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(this.dimColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					view.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
					view.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(this.dimColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * The service is told first, then the activity's playlist, the indicator and the REPEAT_MODE
	 * preference are updated. The toast is shown only for a non-empty message; menu selections
	 * pass null.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (this.audioService != null) {
			this.audioService.setRepeatMode(repeatMode);
		}
		if (this.playlist != null) {
			this.playlist.repeatMode = repeatMode;
		}
		this.updateRepeatIndicator(repeatMode);
		SharedPreferences preferences = this.getModePreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if ((message != null) && (message.length() > 0)) {
			this.showToast(message);
		}
	}

	/**
	 * Both buttons share clickListener and are told apart by the which argument; the cancel
	 * listener covers dismissal by back press or outside touch.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
			DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * The pause button is shown only while playing on this activity's own playlist; otherwise the
	 * play button is shown. 8 is GONE and 0 is VISIBLE, so when both views exist exactly one of
	 * the two is visible.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean showPause = playing && this.isPlayingCurrentPlaylist();
		if (this.playButton == null) {
			this.playButton = (ImageButton) this.findViewById(R.id.play);
		}
		if (this.playButton != null) {
			this.playButton.setVisibility(showPause ? 8 : 0);
		}
		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			this.pauseButton.setVisibility(showPause ? 0 : 8);
		}
	}

	/**
	 * Returns false without a cache service or with a null or empty name. Otherwise it checks for
	 * a file at the path the cache service gives for the name.
	 */
	private boolean cachedFileExists(String fileName) {
		return (this.audioCacheService != null) && (fileName != null) && (fileName.length() > 0)
				&& new File(this.audioCacheService.getItemPath(fileName)).exists();
	}

	/**
	 * Returns true for any non-null url that differs from lastBadHtml. A null url gives false.
	 */
	private boolean isNewLastBadHtml(String url) {
		return (url != null) && !url.equals(this.lastBadHtml);
	}

	/**
	 * First step of the sound-setting flow on devices where writing system settings needs user
	 * consent. It opens the system screen for this package with request code 50, and
	 * onActivityResult continues into requestSoundPermission when access was granted.
	 */
	private void requestWriteSettings(int requestCode, int trackIndex) {
		this.pendingRequestCode = requestCode;
		this.pendingTrackIndex = trackIndex;
		this.showPermissionDialog(this.getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialogInterface, int which) {
						if (which == -1) {
							// The intent carries this package's uri so the settings screen opens
							// for this app.
							Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
							intent.setData(Uri.parse("package:com.ZenbeRel.QiroaahMummarLengkap"));
							Audio223274.this.startActivityForResult(intent, 50);
						} else {
							Audio223274.this.pendingRequestCode = -1;
							Audio223274.this.pendingTrackIndex = -1;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						Audio223274.this.pendingRequestCode = -1;
						Audio223274.this.pendingTrackIndex = -1;
					}
				});
	}

	// Hands the loaded playlist to the service, keeping the current track position where possible
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Does nothing without a bound service or a new playlist. Otherwise the new playlist gets
		// the service's player state when the service already has a playlist, and it always
		// becomes the service's playlist with the error count reset.
		if ((this.audioService != null) && (newPlaylist != null)) {
			Playlist currentPlaylist = this.audioService.getPlaylist();
			if (currentPlaylist != null) {
				Playlist.prepareComparison();
				// If the service's playlist neither is the activity's playlist nor matches the new
				// one, the service is playing something else and is left untouched.
				if (!currentPlaylist.isSame(this.playlist)) {
					if (!currentPlaylist.matches(newPlaylist)) {
						return;
					}
					// The service's current index is kept when it still points at the service's
					// current item. Otherwise the current item is looked up in the new playlist,
					// first as an item and then by uri. For example, with the index at 2 but the
					// playing track found at 4 in the new playlist, the new current index becomes
					// 4.
					int index = currentPlaylist.getCurrentIndex();
					if ((index == -1) || !AudioItem.areSame(currentPlaylist.getItem(index), this.audioService.getCurrentItem())) {
						AudioItem currentTrack = this.audioService.getCurrentItem();
						if (currentTrack != null) {
							index = newPlaylist.indexOf(currentTrack);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentTrack.uri);
							}
						} else {
							index = -1;
						}
					}
					// An index of -1, or one beyond the new playlist, leaves the new playlist's
					// own current index unchanged.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				newPlaylist.playerState = this.audioService.getState();
			}
			this.audioService.setPlaylist(newPlaylist);
			this.audioService.errorCount = 0;
		}
	}

	/**
	 * A single Toast is created on first use and reused, with its text replaced for each message.
	 * Null or empty messages show nothing.
	 */
	private void showToast(String message) {
		if ((message != null) && (message.length() > 0)) {
			if (this.toast == null) {
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (this.toast != null) {
				this.toast.setText(message);
				this.toast.show();
			}
		}
	}

	/**
	 * Picks the two control colors and tints the music controls. A color of -1 asks for the
	 * toolbar theme's primary text color; if the theme attribute is missing, activeColor keeps its
	 * previous value. dimColor is the theme's secondary text color derived from activeColor, or
	 * activeColor itself without a theme.
	 */
	private void applyThemeColors(int color) {
		if (color == -1) {
			int themeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				color = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, themeId));
				this.activeColor = color;
			}
		} else {
			this.activeColor = color;
		}
		this.dimColor = this.activeColor;
		int themeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			this.dimColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, themeId), this.activeColor);
		}
		// Play, pause, previous, next, the title and both time labels take the active color; the
		// shuffle and repeat indicators take the dim color.
		ImageView play = (ImageView) this.findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = (ImageView) this.findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = (TextView) this.findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(this.activeColor);
		}
		TextView timeCurrent = (TextView) this.findViewById(R.id.time_current);
		if (timeCurrent != null) {
			timeCurrent.setTextColor(this.activeColor);
		}
		ImageView prev = (ImageView) this.findViewById(R.id.prev);
		if (prev != null) {
			prev.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView next = (ImageView) this.findViewById(R.id.next);
		if (next != null) {
			next.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffle = (ImageView) this.findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setColorFilter(this.dimColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeat = (ImageView) this.findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setColorFilter(this.dimColor, PorterDuff.Mode.SRC_IN);
		}
		TextView timeTotal = (TextView) this.findViewById(R.id.time_total);
		if (timeTotal != null) {
			timeTotal.setTextColor(this.activeColor);
		}
	}

	/**
	 * Checks, in this order, for mounted external storage, a playlist, a valid track index with an
	 * item, an item that is not a live stream, and telephony when the type is 1. Each failure
	 * shows a long toast and stops. On success, SetRingtoneService receives the item, the playlist
	 * folder and the type.
	 */
	private void startSetRingtone(int trackIndex, int soundType) {
		if (isExternalStorageMounted()) {
			if (this.playlist != null) {
				AudioItem item;
				if (this.playlist.isValidIndex(trackIndex)) {
					item = this.playlist.getItem(trackIndex);
				} else {
					item = null;
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream,
								this.getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
						return;
					}
					// Type 1 is the ringtone, which a device without telephony cannot use;
					// notification and alarm sounds are still allowed there.
					if (!this.hasTelephony() && (soundType == 1)) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.SetRingtoneService.AUDIO_FOLDER",
							this.playlist.folder);
					intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.SetRingtoneService.RINGTONE_TYPE",
							soundType);
					this.startService(intent);
					return;
				}
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage,
				this.getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
	}

	private void setTotalTimeText(String text) {
		if (this.totalTimeView == null) {
			this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
		}
		if (this.totalTimeView != null) {
			this.totalTimeView.setText(text);
		}
	}

	/**
	 * Plays one track. The playlist's current index is set first, so the playlist handed to the
	 * service already points at the track. Nothing else happens unless the adapter has an item at
	 * that index and a service is present.
	 */
	private void playTrackAt(int index) {
		if (this.playlist != null) {
			this.playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
		// The whole playlist is handed over with its error count and resume flag reset, then a
		// play command with TRACK_INDEX is sent. startService keeps the service running on its
		// own, not only while it is bound.
		if (((adapter != null) ? (AudioItem) adapter.getItem(index) : null) != null && (this.audioService != null)) {
			this.audioService.setPlaylist(this.playlist);
			this.audioService.errorCount = 0;
			this.audioService.setResumePending(false);
			Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
			intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.TRACK_INDEX", index);
			this.startService(intent);
			// Dropping the cached title view makes refreshPlayerControls treat the title as unset,
			// so it is replaced with the new now-playing text.
			this.trackTitleView = null;
			// When not yet bound, the same intent is used to bind, and onServiceConnected
			// refreshes the controls once the connection arrives.
			if (!this.serviceBound) {
				this.bindPending = true;
				this.bindService(intent, this.playerConnection, 1);
				return;
			}
			this.refreshPlayerControls();
		}
	}

	private void setCurrentTimeText(String text) {
		if (this.currentTimeView == null) {
			this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
		}
		if (this.currentTimeView != null) {
			this.currentTimeView.setText(text);
		}
	}

	/**
	 * Always yields "audio_event".
	 */
	private static String getAnalyticsEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Only the types 1, 2 and 4 are valid; any other value throws IllegalArgumentException.
	 */
	private String getSoundTypeName(int soundType) {
		int resId;
		switch (soundType) {
			case 1:
				resId = R.string.ringtone;
				break;
			case 2:
				resId = R.string.notification_sound;
				break;
			case 4:
				resId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(soundType)));
		}
		return this.getString(resId);
	}

	/**
	 * The text is stored even when the view is not found yet, so onSaveInstanceState can still
	 * keep it.
	 */
	private void setTrackTitleText(String text) {
		this.statusText = text;
		if (this.trackTitleView == null) {
			this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
		}
		if (this.trackTitleView != null) {
			this.trackTitleView.setText(text);
		}
	}

	/**
	 * The manager's current playlist is set to an empty builder playlist with the same name as the
	 * one built in onCreate and the current modes. The intent carries only resource ids and the
	 * file name. Completion arrives as PLAYLIST_EXPANDED, which stops the spinner started here.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.ZenbeRel.QiroaahMummarLengkap.Audio223274.PlaylistManager.action.EXPAND",
				null, this.getApplicationContext(), Audio223274_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.name = "Audio223274/playlist_35";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = this.getEffectiveShuffleMode();
		builder.repeatMode = this.getEffectiveRepeatMode();
		builder.activityClassName = this.getClass().getName();
		Audio223274_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio223274_track_files);
		intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio223274_track_titles);
		intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio223274_track_descriptions);
		intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio223274_track_types);
		intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.FILENAME",
				"Audio223274_playlist.json");
		intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);
		this.startService(intent);
		this.startRefreshAnimation();
	}

	/**
	 * Creates the adapter on first call, with this activity as its click and context menu
	 * listener; later calls just hand it the current playlist. It then restores the saved scroll
	 * position, starts a cache sync and handles any pending autoplay.
	 */
	private void refreshPlaylistView() {
		if (this.recyclerView == null) {
			return;
		}
		if (this.recyclerView.getAdapter() == null) {
			this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist,
					R.layout.audio_list_row_audio223274));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(this.playlist);
			}
		}
		this.restoreListPosition();
		this.startCacheSync();
		if ((this.playlist != null) && (this.audioService != null)) {
			if (this.autoPlayTrack >= 0) {
				boolean samePlaylist = this.playlist.matches(this.audioService.getPlaylist());
				// Autoplay starts only when the service is stopped, or paused on a different
				// playlist, so a session paused on this same playlist is not restarted.
				// autoPlayTrack takes priority over autoPlayFirst.
				if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
					this.playTrackAt(this.autoPlayTrack);
				}
				this.autoPlayTrack = -1;
			} else {
				if (!this.autoPlayFirst) {
					return;
				}
				boolean samePlaylist = this.playlist.matches(this.audioService.getPlaylist());
				if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
					this.playTrackAt(0);
				}
			}
			this.autoPlayFirst = false;
		}
	}

	/**
	 * The preference file name is fixed rather than derived from this activity, so the saved
	 * shuffle and repeat modes live under that one name.
	 */
	private SharedPreferences getModePreferences() {
		return this.getSharedPreferences("com.ZenbeRel.QiroaahMummarLengkap.AudioActivity", 0);
	}

	/**
	 * The saved preference decides the mode. getSavedRepeatMode falls back to OFF when nothing is
	 * stored, so the playlist and service values are used only if it returns null.
	 */
	private Playlist.RepeatMode getEffectiveRepeatMode() {
		Playlist.RepeatMode repeatMode = this.getSavedRepeatMode();
		if (repeatMode == null) {
			if (this.playlist != null) {
				repeatMode = this.playlist.repeatMode;
			} else if (this.audioService != null) {
				repeatMode = this.audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	private Playlist.ShuffleMode getEffectiveShuffleMode() {
		Playlist.ShuffleMode shuffleMode = this.getSavedShuffleMode();
		if (shuffleMode == null) {
			if (this.playlist != null) {
				shuffleMode = this.playlist.shuffleMode;
			} else if (this.audioService != null) {
				shuffleMode = this.audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Returns OFF when the key is absent. valueOf throws IllegalArgumentException if the stored
	 * text is not the name of a RepeatMode constant.
	 */
	private Playlist.RepeatMode getSavedRepeatMode() {
		SharedPreferences preferences = this.getModePreferences();
		return (preferences != null)
				? Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
				: null;
	}

	private Playlist.ShuffleMode getSavedShuffleMode() {
		SharedPreferences preferences = this.getModePreferences();
		return (preferences != null)
				? Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()))
				: null;
	}

	/**
	 * Uses this activity's own preferences, not the shared mode preferences. An index never saved
	 * gives 0, the top of the list.
	 */
	private void restoreListPosition() {
		SharedPreferences preferences = this.getPreferences(0);
		if (preferences != null) {
			int position = preferences.getInt("listIndex", 0);
			if (this.layoutManager != null) {
				this.layoutManager.scrollToPosition(position);
			}
		}
	}

	/**
	 * Saves the first fully visible row, falling back to 0 when none is fully visible (-1),
	 * together with the player state and current track index when a playlist exists.
	 */
	private void saveListState() {
		if (this.layoutManager != null) {
			int position = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == -1) {
				position = 0;
			}
			SharedPreferences preferences = this.getPreferences(0);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", position);
					if (this.playlist != null) {
						editor.putString("playerState", this.playlist.playerState.name());
						editor.putInt("currentTrack", this.playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * True only when both the service and the playlist exist and the service's playlist matches
	 * this one. It gates the broadcast handling, the seek bar and the previous and next buttons.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return (this.audioService != null) && (this.playlist != null)
				&& this.playlist.matches(this.audioService.getPlaylist());
	}

	/**
	 * Before API 23 this permission is granted at install, so the check always passes there.
	 */
	private boolean canWriteSettings() {
		return (Build.VERSION.SDK_INT >= 23) ? Settings.System.canWrite(this) : true;
	}

	/**
	 * A missing TelephonyManager counts as having telephony; otherwise any phone type other than 0
	 * (PHONE_TYPE_NONE) does.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService("phone");
		return (telephonyManager == null) || (telephonyManager.getPhoneType() != 0);
	}

	/**
	 * "mounted" is the value Environment reports for MEDIA_MOUNTED.
	 */
	private static boolean isExternalStorageMounted() {
		return "mounted".equals(Environment.getExternalStorageState());
	}

	/**
	 * Expands the refresh item's action view if the menu already exists. If not, it sets
	 * startProgressWhenReady so onCreateOptionsMenu starts it later.
	 */
	private void startRefreshAnimation() {
		boolean pending;
		if (this.refreshMenuItem != null) {
			MenuItemCompat.expandActionView(this.refreshMenuItem);
			pending = false;
		} else {
			// The menu is not created yet; start once it is
			pending = true;
		}
		this.startProgressWhenReady = pending;
	}

	/**
	 * Collapses the refresh item and also cancels a start that is still waiting for the menu.
	 */
	private void stopRefreshAnimation() {
		if (this.refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(this.refreshMenuItem);
		}
		this.startProgressWhenReady = false;
	}

	/**
	 * Brings the whole control bar in line with the service. The seek bar is looked up again on
	 * every call, because onStop drops the cached view. Nothing is updated when the layout has no
	 * seek bar.
	 */
	private void refreshPlayerControls() {
		this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
		if (this.seekBar != null) {
			if ((this.audioService != null) && this.isPlayingCurrentPlaylist()) {
				this.seekBar.setEnabled(true);
				if (this.audioService.isPrepared()) {
					this.seekBar.setMax(this.audioService.getDuration());
					// The now-playing text replaces the title only when no title view has been
					// found yet, no text has been set, or the text is no_track, so an error
					// message set by the receiver stays visible.
					if ((this.trackTitleView == null) || (this.statusText == null)
							|| this.statusText.equals(this.getString(R.string.no_track))) {
						this.setTrackTitleText(this.audioService.getNowPlayingText());
					}
					int position = this.audioService.getCurrentPosition();
					String positionText;
					if (position != -1) {
						this.seekBar.setProgress(position);
						positionText = TimeFormatter.format(position);
					} else {
						this.seekBar.setProgress(0);
						positionText = "0:00";
					}
					this.setCurrentTimeText(positionText);
					int duration = this.audioService.getDuration();
					this.setTotalTimeText((duration != -1) ? TimeFormatter.format(duration) : "0:00");
					// Starts the once-a-second updater only while playing; the updater stops
					// itself when playback ends.
					if (this.audioService.isPlaying()) {
						this.seekBar.postDelayed(this.progressUpdater, 1000L);
					}
				} else {
					this.seekBar.setProgress(0);
				}
				// Seeking follows user drags only, and only when the service is playing this
				// playlist. The time label follows the drag either way.
				this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
						if (fromUser && (Audio223274.this.audioService != null)) {
							if (Audio223274.this.isPlayingCurrentPlaylist()) {
								Audio223274.this.audioService.seekTo(progress);
							}
							Audio223274.this.setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar bar) {
					}

					@Override
					public final void onStopTrackingTouch(SeekBar bar) {
					}
				});
				this.updatePlayPauseButtons(this.audioService.isPlaying());
				return;
			}
			// Without a service playing this playlist, the controls are reset to an empty state
			// and blinking is stopped, so the time label is left visible.
			this.seekBar.setEnabled(false);
			this.seekBar.setProgress(0);
			this.updatePlayPauseButtons(false);
			this.setCurrentTimeText("0:00");
			this.setTotalTimeText("0:00");
			this.setTrackTitleText(this.getString(R.string.no_track));
			this.stopBlinking();
			RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Publishes the activity's playlist to the manager before the SAVE command, since only the
	 * file name travels in the intent. The PLAYLIST_SAVED reply is ignored by the receiver.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.ZenbeRel.QiroaahMummarLengkap.Audio223274.PlaylistManager.action.SAVE",
				null, this, Audio223274_PlaylistManager.class);
		intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.FILENAME",
				"Audio223274_playlist.json");
		Audio223274_PlaylistManager.setCurrentPlaylist(this.playlist);
		this.startService(intent);
	}

	/**
	 * The label is made visible again because the blinker may have stopped in its hidden phase.
	 */
	private void stopBlinking() {
		if ((this.blinker != null) && (this.currentTimeView != null)) {
			this.blinker.stop();
			this.currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Negative indices are ignored; RecyclerView uses -1 for a row without a position.
	 */
	@Override
	public final void onItemClick(int index) {
		if (index < 0) {
			return;
		}
		this.playTrackAt(index);
		getAnalyticsEventName();
		this.getActivityTitleForAnalytics();
	}

	/**
	 * The group id encodes the action and the item id carries the track index;
	 * onContextItemSelected reads both back. Group 6 is track info, 1 ringtone, 2 notification
	 * sound, 3 alarm sound, 4 share. Nothing is added for an invalid index.
	 */
	@Override
	public final void onCreateContextMenu(ContextMenu menu, int index) {
		if ((this.playlist != null) && this.playlist.isValidIndex(index)) {
			AudioItem item = this.playlist.getItem(index);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry also needs telephony, matching the check in startSetRingtone.
			if (this.ringtoneEnabled && this.hasTelephony()) {
				menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			}
			if (this.notificationEnabled) {
				menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			}
			if (this.alarmEnabled) {
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (this.shareEnabled) {
				menu.add(4, index, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return this.getString(R.string.Audio223274_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	public String[] getParentClassNamesArray() {
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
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

	/**
	 * Request code 50 comes back from the write settings screen. With access granted, the pending
	 * request continues with the storage permission step, which clears the pending fields itself;
	 * otherwise the request is dropped here.
	 */
	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
		if (requestCode == 50) {
			if (this.canWriteSettings()) {
				if ((this.pendingRequestCode != -1) && (this.pendingTrackIndex != -1)) {
					this.requestSoundPermission(this.pendingRequestCode, this.pendingTrackIndex);
				}
			} else {
				this.pendingRequestCode = -1;
				this.pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Routes clicks from the control bar. Play, pause and stop need a service. Previous and next
	 * talk to the service only when it plays this playlist; otherwise they only move the
	 * playlist's current index.
	 */
	@Override
	public void onClick(final View view) {
		if (view == null) {
			;
		} else {
			int viewId = view.getId();
			if (viewId == R.id.play) {
				if (this.audioService != null) {
					this.audioService.setPlaylist(this.playlist);
					this.audioService.errorCount = 0;
					Intent i = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
					// The play command carries the playlist's current index, or 0 without a
					// playlist, and player type 0.
					i.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.TRACK_INDEX",
							(this.playlist != null) ? this.playlist.getCurrentIndex() : 0);
					i.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.PLAYER_TYPE", 0);
					startService(i);
					getAnalyticsEventName();
					this.getActivityTitleForAnalytics();
				}
			} else if (viewId == R.id.pause) {
				if (this.audioService != null) {
					Intent i = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
					startService(i);
				}
			} else if (viewId == R.id.stop) {
				if (this.audioService != null) {
					Intent i = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
					startService(i);
				}
			} else if (viewId == R.id.prev) {
				// Without a service playing this playlist, previous and next just move the
				// selection in the local playlist and redraw the list, without starting playback.
				if (this.isPlayingCurrentPlaylist()) {
					Intent i = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
					startService(i);
				} else if (playlist == null) {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				} else if (this.playlist != null) {
					this.playlist.previous();
					RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			} else if (viewId == R.id.next) {
				if (this.isPlayingCurrentPlaylist()) {
					Intent i = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
					startService(i);
				} else if (this.playlist == null) {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				} else if (this.playlist != null) {
					this.playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			} else if (viewId == R.id.indicator_shuffle) {
				// Toggles between SEQUENTIAL and SHUFFLE, starting from the effective mode, so the
				// saved preference decides the current state.
				if (this.getEffectiveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
							this.getString(R.string.audio_shuffle_is_on));
				} else {
					this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
							this.getString(R.string.audio_shuffle_is_off));
				}
			} else if (viewId == R.id.indicator_repeat) {
				// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each step.
				Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
				switch (repeatMode) {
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
			}

		}
	}

	/**
	 * Runs the context menu action named by the group id, for the track whose index is the item
	 * id. An item id of -1 goes straight to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(final MenuItem menuItem) {
		boolean success = true;
		int itemId = menuItem.getItemId();
		if (itemId == -1) {
			success = super.onContextItemSelected(menuItem);
		} else {
			Intent i = null;
			int groupId = menuItem.getGroupId();
			// Group 6 only records the item and shows dialog 3; onPrepareDialog then starts the
			// right metadata task.
			if (groupId == 6) {
				if (this.playlist != null) {
					AudioItem audioItem = this.playlist.getItem(itemId);
					if (audioItem == null) {
						;
					} else {
						this.gettingTrackInfoItem = audioItem;
						this.showDialog(3);
					}
				}
				success = true;
			} else {
				// Groups 1 to 3 go through write settings first when that consent is missing, then
				// through the storage permission, and finally reach startSetRingtone.
				switch (groupId) {
					case 1:
						if (this.ringtoneEnabled) {
							if (this.canWriteSettings()) {
								this.requestSoundPermission(1, itemId);
							} else {
								this.requestWriteSettings(1, itemId);
							}
						}
						break;
					case 2:
						if (this.notificationEnabled) {
							if (this.canWriteSettings()) {
								this.requestSoundPermission(2, itemId);
							} else {
								this.requestWriteSettings(2, itemId);
							}
						}
						break;
					case 3:
						if (this.alarmEnabled) {
							if (this.canWriteSettings()) {
								this.requestSoundPermission(3, itemId);
							} else {
								this.requestWriteSettings(3, itemId);
							}
						}
						break;
					case 4:
						// Sharing sends a plain-text SEND intent. buildListeningText gives the
						// text, with the app name as the fallback when it comes back empty.
						if (this.shareEnabled) {
							if (this.playlist != null) {
								AudioItem audioItem = this.playlist.getItem(itemId);
								if (audioItem != null) {
									String text = this.buildListeningText(audioItem);
									if (text.length() == 0) {
										text = this.getString(R.string.listening_to,
												AppNames.getAppName(this, this.stationId));
									}
									i = new Intent("android.intent.action.SEND");
									i.setType("text/plain");
									i.putExtra("android.intent.extra.TEXT", text);
								} else {
									Toast.makeText(this, R.string.error_could_not_get_selected_item,
											Toast.LENGTH_LONG).show();
								}
							} else {
								Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
							}
							if (i != null) {
								this.startActivity(i);
							}
						}
						break;
					default:
						// Groups 11 to 19 act on cache and playback state of a single track.
						switch (groupId) {
							case 19:
								if (this.playlist != null) {
									AudioItem audioItem = this.playlist.getItem(itemId);
									if (audioItem == null) {
										;
									} else {
										// A bound cache service deletes the cached copy directly;
										// otherwise a DELETE intent starts the service with the
										// item's uri.
										if (this.audioCacheService == null) {
											i = new Intent("com.ZenbeRel.QiroaahMummarLengkap.AudioCache.action.DELETE",
													null, this.getApplicationContext(), AudioCacheService.class);
											i.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.FROM_URI", audioItem.uri);
											this.startService(i);
										} else {
											this.audioCacheService.deleteItem(audioItem.uri);
										}
									}
								}
								break;
							// Resets the saved progress of a track to 0. For the track currently
							// on the service's playlist, it also seeks the player to the start.
							// The list is redrawn only when something was reset.
							case 18:
								if ((this.audioService != null) && (this.playlist != null)) {
									boolean notify = false;
									Playlist pl = this.audioService.getPlaylist();
									if (this.playlist.matches(pl) && this.playlist.isCurrentIndex(itemId)) {
										this.audioService.errorCount = 0;
										this.audioService.setResumePending(false);
										this.audioService.seekTo(0);
										if (this.audioCacheService != null) {
											this.audioCacheService.setItemProgress(this.playlist.getItemUri(itemId), 0);
										}
										notify = true;
									} else {
										if (this.audioCacheService != null) {
											this.audioCacheService.setItemProgress(this.playlist.getItemUri(itemId), 0);
											notify = true;
										}
									}
									if (notify) {
										RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
										if (adapter != null) {
											adapter.notifyDataSetChanged();
										}
									}
								}
								break;
							// Stop (17) and pause (16) apply only when the chosen track is the
							// current one on the service's playlist, so they never stop a
							// different track.
							case 17:
								if ((this.audioService != null) && (this.playlist != null)) {
									Playlist pl = this.audioService.getPlaylist();
									if (this.playlist.matches(pl) && this.playlist.isCurrentIndex(itemId)) {
										this.audioService.errorCount = 0;
										this.audioService.setResumePending(false);
										i = new Intent(this.audioService.getStopAction(), null, this,
												this.audioService.getClass());
										this.startService(i);
									}
								}
								break;
							case 16:
								if ((this.audioService != null) && (this.playlist != null)) {
									Playlist pl = this.audioService.getPlaylist();
									if (this.playlist.matches(pl) && this.playlist.isCurrentIndex(itemId)) {
										this.audioService.errorCount = 0;
										this.audioService.setResumePending(false);
										i = new Intent(this.audioService.getPauseAction(), null, this,
												this.audioService.getClass());
										this.startService(i);
									}
								}
								break;
							// Groups 14 and 15 both just play the track.
							case 15:
							case 14:
								this.playTrackAt(itemId);
								getAnalyticsEventName();
								this.getActivityTitleForAnalytics();
								break;
							case 13:
								if (this.playlist != null) {
									if (this.audioCacheService != null) {
										AudioItem audioItem = this.playlist.getItem(itemId);
										if (audioItem == null) {
											;
										} else {
											this.audioCacheService.cancelDownload(audioItem.uri);
										}
									}
								}
								break;
							// Download without playing. Only cacheable items that are not live
							// streams are downloaded, directly when the cache service is bound or
							// through a DOWNLOAD intent with AUTOPLAY false.
							case 12:
								if (this.playlist != null) {
									AudioItem audioItem = this.playlist.getItem(itemId);
									if (audioItem == null) {
										;
									} else if (audioItem.isCacheable()) {
										if (!audioItem.type.isLiveStream()) {
											if (this.audioCacheService != null) {
												this.audioCacheService.download(audioItem.uri);
											} else {
												i = new Intent("com.ZenbeRel.QiroaahMummarLengkap.AudioCache.action.DOWNLOAD",
														null, this.getApplicationContext(), AudioCacheService.class);
												i.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.FROM_URI", audioItem.uri);
												i.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.AUTOPLAY", false);
												this.startService(i);
											}
										}
									}
								}
								break;
							// Download and then play. The play command is wrapped in a
							// PendingIntent that the cache service fires once the file is cached,
							// together with a second PendingIntent that loads this playlist's JSON
							// file.
							case 11:
								if (this.playlist != null) {
									AudioItem audioItem = this.playlist.getItem(itemId);
									if (audioItem == null) {
										;
									} else if (audioItem.isCacheable()) {
										if (!audioItem.type.isLiveStream()) {
											int requestCode = RequestCodes.next();
											Playlist playlist = this.playlist;
											String title = audioItem.title;
											// Download the track and start playing it once it is cached
											Intent playIntent
													= new Intent("com.ZenbeRel.QiroaahMummarLengkap.audio.action.PLAY",
													null, this, AudioService.class);
											playIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.TRACK_INDEX", itemId);
											playIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.PLAYER_TYPE", 0);
											if (playlist != null) {
												playIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.PLAYLIST_ID", playlist.id);
											}
											playIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.PLAYLIST_MANAGER_PREFIX",
													Audio223274_PlaylistManager.getPrefix());
											if ((title != null) && (!title.isEmpty())) {
												playIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.TITLE", title);
											}
											Intent loadIntent = Audio223274_PlaylistManager.createLoadIntent(this, "Audio223274_playlist.json");
											PendingIntent pendingPlayIntent = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
											playIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.PLAYLIST_LOAD_INTENT", pendingPlayIntent);
											// Every PendingIntent here gets its own request code
											// from RequestCodes.next(). With flags 0,
											// getService returns an already existing PendingIntent
											// that matches in action, component and request code,
											// and that one keeps its old extras. A shared code
											// would therefore let an earlier download's track
											// index and title be used for this one.
											PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
											if (pendingIntent == null) {
												Toast.makeText(this, R.string.error_unable_to_start_audio_service,
														Toast.LENGTH_LONG).show();
											} else {
												if (this.audioCacheService != null) {
													this.audioCacheService.downloadItem(audioItem.uri, false, true, pendingIntent);
												} else {
													i = new Intent("com.ZenbeRel.QiroaahMummarLengkap.AudioCache.action.DOWNLOAD",
															null, this.getApplicationContext(), AudioCacheService.class);
													i.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.FROM_URI", audioItem.uri);
													i.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.AUTOPLAY", true);
													i.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.AUTOPLAY_INTENT", pendingIntent);
													this.startService(i);
												}
												getAnalyticsEventName();
												this.getActivityTitleForAnalytics();
											}
										}
									}
								}
								break;
							default:
								success = super.onContextItemSelected(menuItem);
								break;
						}
						break;
				}
			}
		}
		return success;
	}

	/**
	 * Sets up the views first, then restores saved state, reads the autoplay extra, and finally
	 * decides where the playlist comes from. If the manager is already loading, only the flags are
	 * set and the result arrives later by broadcast; otherwise an expandable playlist is loaded
	 * and a fixed one is built at once from resources.
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
		this.setToolbarTitle(R.string.Audio223274_activity_title);
		boolean askedInfo = false;
		ViewStub musicControlsStub = (ViewStub) this.findViewById(R.id.music_controls);
		if (musicControlsStub != null) {
			musicControlsStub.setLayoutResource(R.layout.music_controls);
			// -1 is View.NO_ID, so the inflated controls keep the id from their own layout.
			musicControlsStub.setInflatedId(-1);
			View controlsView = musicControlsStub.inflate();
			if (controlsView == null) {
				musicControlsStub.setVisibility(View.GONE);
			}
		}
		if (playButton == null) {
			playButton = (ImageButton) this.findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) this.findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton) this.findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) this.findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton) this.findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}
		this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
		this.recyclerView.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(this.layoutManager);
		if (stationId == -1) {
			stationId = AppNames.getAppNameResId(this);
		}
		// These keys must match the ones written in onSaveInstanceState, including "LastBad7Html".
		if (savedInstanceState != null) {
			this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
			AudioItem item = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			this.gettingTrackInfoItem = item;
			if (item != null) {
				askedInfo = true;
			}
			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			this.statusText = savedInstanceState.getString("StatusText");
			if (this.statusText != null) {
				this.setTrackTitleText(statusText);
			}
			this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		Intent intent = this.getIntent();
		// The autoplay extra is read only on a fresh start, so a recreated activity does not start
		// the track again.
		if (intent != null && savedInstanceState == null) {
			this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		this.autoPlayFirst = false;
		if (!Audio223274_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio223274_track_types,
					R.array.Audio223274_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// A max age of 0 is passed when a track info dialog is being restored, and one day
				// otherwise.
				loadPlaylist((this.showingTrackInfo || askedInfo) ? 0L : 86400000L);
			} else {
				// A non-expandable playlist is built synchronously from the file, title,
				// description and type arrays, with the effective modes applied, and shown at
				// once.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.name = "Audio223274/playlist_35";
				Playlist.PlaylistBuilder tracksBuilder = builder.fromResources(this, R.array.Audio223274_track_files,
						R.array.Audio223274_track_titles, R.array.Audio223274_track_descriptions,
						R.array.Audio223274_track_types);
				tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				tracksBuilder.shuffleMode = this.getEffectiveShuffleMode();
				tracksBuilder.repeatMode = this.getEffectiveRepeatMode();
				tracksBuilder.activityClassName = this.getClass().getName();
				this.playlist = tracksBuilder.build();
				this.refreshPlaylistView();
			}
		} else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio223274_track_types,
						R.array.Audio223274_track_files);
				needRefreshAction = playlistExpandable;
			}
			// A refresh still running in the manager gets its spinner back after recreation.
			if (Audio223274_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		// The display rotation at creation time is recorded.
		Display display = ((WindowManager) this.getSystemService("window")).getDefaultDisplay();
		if (display != null) {
			this.displayRotation = display.getRotation();
		}
		// The initial tint comes from the toolbar theme; onToolbarSwatchReady may later replace
		// it.
		this.applyThemeColors(-1);
	}

	/**
	 * Managed dialogs. Dialog 2 shows track info and keeps its inflated view in trackInfoView for
	 * onPrepareDialog. Dialog 3 is the indeterminate progress shown while the info is fetched.
	 */
	@Override
	protected Dialog onCreateDialog(final int dialogId) {
		Dialog dialog;
		switch (dialogId) {
			case 2:
				// Closing the dialog either way clears showingTrackInfo, so it is not shown again
				// after recreation.
				this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new
						DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialogInterface, int which) {
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new
						DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						showingTrackInfo = false;
					}
				}).create();
				break;
			case 3:
				ProgressDialog pd = new ProgressDialog(this);
				dialog = pd;
				pd.setMessage(this.getString(R.string.getting_track_info));
				pd.setIndeterminate(true);
				pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						// Cancelling only acts when a task runs. Removing dialog 3 discards the
						// managed instance, so the next fetch creates a fresh one.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							gettingTrackInfoItem = null;
							removeDialog(3);
						}
					}
				});
				break;
			default:
				dialog = super.onCreateDialog(dialogId);
				break;
		}

		return dialog;
	}

	/**
	 * The share item is forced to always show with its icon when enabled, and removed otherwise.
	 * The refresh item is kept only when needRefreshAction is set, and a spinner that was waiting
	 * for the menu is started here.
	 */
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		MenuInflater menuInflater = this.getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		if (this.shareIconEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(2);
				if (item != null) {
					item.setShowAsAction(2);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (this.needRefreshAction) {
			this.refreshMenuItem = menu.findItem(R.id.refresh);
			if (this.startProgressWhenReady) {
				this.startRefreshAnimation();
			}
		} else {
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels a running metadata fetch, stops the blinker and drops the service reference before
	 * the superclass runs.
	 */
	@Override
	public void onDestroy() {
		if (this.trackInfoTask != null) {
			this.trackInfoTask.cancel(true);
			this.trackInfoTask = null;
		}
		this.gettingTrackInfoItem = null;
		if (this.blinker != null) {
			this.blinker.stop();
		}
		this.audioService = null;
		super.onDestroy();
	}

	/**
	 * Handles the options menu. Shuffle items and unknown ids also reach the superclass, since
	 * handled stays false for them; repeat items are handled only when a playlist exists.
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem menuItem) {
		Playlist.RepeatMode repeatMode;
		boolean handled = true;
		Playlist.ShuffleMode shuffleMode;
		switch (menuItem.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			case R.id.stop:
				if (this.audioService != null) {
					Intent i = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
					this.startService(i);
				}
				break;
			// With a prepared service, the text is the formatted now-playing line followed by the
			// uri for remote items. Otherwise it is the current playlist item's text. For example,
			// now-playing "Song" on a remote stream gives the formatted line, a space, then the
			// stream uri.
			case R.id.share:
				StringBuilder sb = new StringBuilder();
				if ((this.audioService != null) && (this.audioService.isPrepared())) {
					String nowPlaying = this.audioService.getNowPlayingText();
					if ((nowPlaying != null) && (nowPlaying.length() > 0) && (!nowPlaying.equals(this.getString(R.string.no_track)))) {
						sb.append(this.getString(R.string.listening_to, nowPlaying));
					}
					AudioItem audioItem = this.audioService.getCurrentItem();
					if ((audioItem != null) && (audioItem.isRemote())) {
						if (sb.length() > 0) {
							sb.append(" ");
						}

						sb.append(audioItem.uri);
					}
				} else if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1)) {
					sb.append(this.buildListeningText(this.playlist.getCurrentItem()));
				}

				// An empty text falls back to the listening_to line with the app name.
				String text = sb.toString();
				if (text.length() == 0) {
					text = this.getString(R.string.listening_to, AppNames.getAppName(this, this.stationId));
				}

				Intent i = new Intent("android.intent.action.SEND");
				i.setType("text/plain");
				i.putExtra("android.intent.extra.TEXT", text);
				this.startActivity(i);
				break;
			// The list position is saved first, so refreshPlaylistView can restore it after the
			// expanded playlist arrives.
			case R.id.refresh:
				this.saveListState();
				this.expandPlaylist();
				getAnalyticsEventName();
				this.getActivityTitleForAnalytics();
				break;
			case R.id.repeat_mode_all:
				if (this.playlist != null) {
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					this.setRepeatMode(repeatMode, null);
				} else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_single:
				if (this.playlist != null) {
					repeatMode = Playlist.RepeatMode.ONE_TRACK;
					this.setRepeatMode(repeatMode, null);
				} else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_off:
				if (this.playlist != null) {
					repeatMode = Playlist.RepeatMode.OFF;
					this.setRepeatMode(repeatMode, null);
				} else {
					handled = false;
				}
				break;
			case R.id.shuffle_mode_on:
				shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				this.setShuffleMode(shuffleMode, null);
				handled = false;
				break;
			case R.id.shuffle_mode_off:
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				this.setShuffleMode(shuffleMode, null);
				handled = false;
				break;
			default:
				handled = false;
				break;
		}

		return handled || super.onOptionsItemSelected(menuItem);
	}

	/**
	 * Saves the list position and current track each time the activity leaves the foreground.
	 */
	@Override
	public void onPause() {
		super.onPause();
		this.saveListState();
		this.retainingInstance = false;
	}

	/**
	 * Dialog 2 is filled from the trackInfo fields each time it is shown. Dialog 3 starts the
	 * fetch suited to the item: stream metadata for live streams, asset metadata for bundled
	 * files, file metadata otherwise.
	 */
	@Override
	protected void onPrepareDialog(final int dialogId, final Dialog dlg) {
		super.onPrepareDialog(dialogId, dlg);
		switch (dialogId) {
			case 2:
				String title;
				// Nothing is filled unless showingTrackInfo is set and the view has been inflated.
				if (this.showingTrackInfo && (this.trackInfoView != null)) {
					TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (titleText != null) {
						if ((this.trackInfoTitle != null) && (this.trackInfoTitle.length() > 0)) {
							title = this.trackInfoTitle;
						} else {
							title = this.getString(R.string.track_has_no_title);
						}

						titleText.setText(title);
					}
					View heading = this.trackInfoView.findViewById(R.id.artist_heading);
					View line = this.trackInfoView.findViewById(R.id.artist_line);
					TextView text = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
					// Each section, artist, album, year, shoutcast and description, shows its
					// heading, divider and text only when its field is non-empty, and is GONE
					// otherwise.
					if ((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0)) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}

						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}

						if (text != null) {
							text.setText(this.trackInfoArtist);
							text.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}

						if (line != null) {
							line.setVisibility(View.GONE);
						}

						if (text != null) {
							text.setVisibility(View.GONE);
						}
					}

					heading = this.trackInfoView.findViewById(R.id.album_heading);
					line = this.trackInfoView.findViewById(R.id.album_line);
					text = (TextView) this.trackInfoView.findViewById(R.id.album_text);
					if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0)) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}

						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}

						if (text != null) {
							text.setText(this.trackInfoAlbum);
							text.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}

						if (line != null) {
							line.setVisibility(View.GONE);
						}

						if (text != null) {
							text.setVisibility(View.GONE);
						}
					}

					heading = this.trackInfoView.findViewById(R.id.year_heading);
					line = this.trackInfoView.findViewById(R.id.year_line);
					text = (TextView) this.trackInfoView.findViewById(R.id.year_text);
					if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0)) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}

						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}

						if (text != null) {
							text.setText(this.trackInfoYear);
							text.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}

						if (line != null) {
							line.setVisibility(View.GONE);
						}

						if (text != null) {
							text.setVisibility(View.GONE);
						}
					}

					heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
					line = this.trackInfoView.findViewById(R.id.shoutcast_line);
					text = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
					if ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0)) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}

						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}

						if (text != null) {
							text.setText(this.trackInfoShoutcast);
							text.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}

						if (line != null) {
							line.setVisibility(View.GONE);
						}

						if (text != null) {
							text.setVisibility(View.GONE);
						}
					}

					heading = this.trackInfoView.findViewById(R.id.description_heading);
					line = this.trackInfoView.findViewById(R.id.description_line);
					text = (TextView) this.trackInfoView.findViewById(R.id.description_text);
					if ((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0)) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}

						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}

						if (text != null) {
							text.setText(this.trackInfoDescription);
							text.setVisibility(View.VISIBLE);
							// The saved scroll offset is applied in a posted runnable, so it runs
							// after the new text has been laid out and the ScrollView can scroll
							// that far.
							final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								scrollView.post(new Runnable() {
									@Override
									public final void run() {
										scrollView.scrollTo(0, Audio223274.this.trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}

						if (line != null) {
							line.setVisibility(View.GONE);
						}

						if (text != null) {
							text.setVisibility(View.GONE);
						}
					}
				}
				break;
			// default appears before case 3, but switch matching goes by label, so dialog 3 still
			// reaches its own case.
			default:
				return;
			case 3:
				final AudioItem item = this.gettingTrackInfoItem;
				// Without an item, for example after it was cleared, a task is posted to report
				// that no track info can be shown.
				if (item == null) {
					if (this.handler != null) {
						this.handler.post(new Audio223274UnableTrackInfoTask(this));
					}
				} else {
					// A stream whose uri equals lastBadHtml is not queried; it is shown at once
					// with TrackInfo2.empty(), which fillTrackInfo treats as no metadata.
					if (item.type.isLiveStream()) {
						if (this.isNewLastBadHtml(item.uri)) {
							this.gettingTrackInfoItem = item;
							MetadataTask.OnTrackInfoListener listener = new Audio223274MetadataListener(this, item);
							MetadataTask2 streamMetadataTask = new MetadataTask2(listener);
							this.trackInfoTask = streamMetadataTask;
							streamMetadataTask.execute(new String[]{item.uri});
						} else {
							this.showTrackInfo(item, TrackInfo2.empty());
						}
					} else {
						this.gettingTrackInfoItem = item;
						TrackInfoCallback listener = new Audio223274TrackInfoCallback(this, item);
						if (item.isAsset()) {
							AssetInfoTask assetMetadataTask = new AssetInfoTask(listener);
							this.trackInfoTask = assetMetadataTask;
							try {
								// Assets are opened relative to the playlist folder when it is
								// set: folder "audio" and uri "a.mp3" open "audio/a.mp3".
								String path = item.uri;
								String folder = (this.playlist != null) ? this.playlist.folder : null;
								if ((folder != null) && (!"".equals(folder))) {
									path = folder + "/" + path;
								}
								assetMetadataTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
							} catch (IOException ex) {
								ex.printStackTrace();
								this.trackInfoTask = null;
								this.gettingTrackInfoItem = null;
								if (this.handler != null) {
									this.handler.post(new Audio223274ShowTrackInfoTask(this, item));
								}
							}
						} else {
							FileMetadataTask fileMetadataTask = new FileMetadataTask(listener);
							this.trackInfoTask = fileMetadataTask;
							fileMetadataTask.execute(new String[]{item.uri});
						}
					}
				}
		}
	}

	/**
	 * Checks the submenu entries that match the effective shuffle and repeat modes, so the menu
	 * agrees with the preferences even when no playlist is loaded.
	 */
	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		SubMenu submenu;
		if (item != null) {
			submenu = item.getSubMenu();
			if (submenu != null) {
				Playlist.ShuffleMode shuffleMode = this.getEffectiveShuffleMode();
				int shuffleId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off :
						R.id.shuffle_mode_on;
				item = submenu.findItem(shuffleId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			submenu = item.getSubMenu();
			if (submenu != null) {
				Playlist.RepeatMode repeatMode = this.getEffectiveRepeatMode();
				int repeatId;
				switch (repeatMode) {
					case OFF:
						repeatId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						repeatId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						repeatId = R.id.repeat_mode_all;
						break;
					default:
						repeatId = R.id.repeat_mode_off;
						break;
				}

				item = submenu.findItem(repeatId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Codes 1, 2 and 3 map to sound types 1, 2 and 4, as in requestSoundPermission, and run only
	 * when the first result is granted (0). The pending fields are cleared afterwards in every
	 * case, including codes handled by the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
		switch (requestCode) {
			case 1:
				if ((grantResults.length > 0) && (grantResults[0] == 0)) {
					this.startSetRingtone(this.pendingTrackIndex, 1);
				}
				break;
			case 2:
				if ((grantResults.length > 0) && (grantResults[0] == 0)) {
					this.startSetRingtone(this.pendingTrackIndex, 2);
				}
				break;
			case 3:
				if ((grantResults.length > 0) && (grantResults[0] == 0)) {
					this.startSetRingtone(this.pendingTrackIndex, 4);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		this.pendingRequestCode = -1;
		this.pendingTrackIndex = -1;
	}

	/**
	 * After returning from stopped, an expandable playlist is refreshed by the manager's status:
	 * EXPANDED expands again, SAVED reloads with a one-day max age, and any other status does
	 * nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (this.playlistExpandable) {
			AdHelper.reset();
			PlaylistStatus status = Audio223274_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				this.expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				this.loadPlaylist(86400000L);
			}
		}

	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Marks that the activity is being recreated with retained state; onPause resets the flag.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		this.retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Writes the keys onCreate reads back. The scroll offset is taken from the live dialog view,
	 * and only while the info dialog is showing.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (gettingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
		}
		outState.putString("LastBad7Html", this.lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		if (showingTrackInfo && (trackInfoView != null)) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				this.trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		outState.putString("StatusText", this.statusText);

	}

	/**
	 * Binds the services and registers the receivers each time the activity becomes visible. The
	 * player bind uses a START action intent with BIND_AUTO_CREATE (1). Each receiver is created
	 * only when its field is null, which onStop resets after unregistering.
	 */
	@Override
	public void onStart() {
		super.onStart();
		this.playerType = PodcastPreferences.getPlayerType(this);
		if (!this.serviceBound && !this.bindPending) {
			this.bindPending = true;
			Intent i = new Intent("com.ZenbeRel.QiroaahMummarLengkap.audio.action.START", null, this,
					AudioService.class);
			i.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.PLAYER_TYPE", 0);
			this.bindService(i, playerConnection, 1);
		}
		// The return value of bindService marks the cache service as bound even before the
		// connection arrives, so onStop unbinds it either way.
		if (!this.cacheServiceBound) {
			this.cacheServiceBound = this.bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		if (this.audioServiceReceiver == null) {
			IntentFilter intFilt = new IntentFilter(
					"com.ZenbeRel.QiroaahMummarLengkap.broadcast.STATE_CHANGED");
			intFilt.addAction("com.ZenbeRel.QiroaahMummarLengkap.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intFilt.addAction("com.ZenbeRel.QiroaahMummarLengkap.broadcast.POSITION_CHANGED");
			intFilt.addAction("com.ZenbeRel.QiroaahMummarLengkap.broadcast.TRACK_CHANGED");
			intFilt.addAction("com.ZenbeRel.QiroaahMummarLengkap.broadcast.ERROR");
			intFilt.addCategory("android.intent.category.DEFAULT");
			this.audioServiceReceiver = new AudioServiceReceiver();
			if (this.audioServiceReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, intFilt);
			}
		}

		if (this.setRingtoneReceiver == null) {
			IntentFilter intFilt = new IntentFilter(
					"com.ZenbeRel.QiroaahMummarLengkap.SetRingtoneService.RINGTONE_SET");
			intFilt.addAction("com.ZenbeRel.QiroaahMummarLengkap.SetRingtoneService.ERROR");
			intFilt.addCategory("android.intent.category.DEFAULT");
			this.setRingtoneReceiver = new SetRingtoneReceiver();
			if (this.setRingtoneReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, intFilt);
			}
		}

		if (this.playlistManagerReceiver == null) {
			IntentFilter intFilt = new IntentFilter(
					"com.ZenbeRel.QiroaahMummarLengkap.Audio223274.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intFilt.addAction(
					"com.ZenbeRel.QiroaahMummarLengkap.Audio223274.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intFilt.addAction(
					"com.ZenbeRel.QiroaahMummarLengkap.Audio223274.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intFilt.addAction(
					"com.ZenbeRel.QiroaahMummarLengkap.Audio223274.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intFilt.addAction(
					"com.ZenbeRel.QiroaahMummarLengkap.Audio223274.PlaylistManager.broadcast.ERROR");
			intFilt.addCategory("android.intent.category.DEFAULT");
			this.playlistManagerReceiver = new PlaylistManagerReceiver();
			if (this.playlistManagerReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, intFilt);
			}
		}

		// Runs before the connections arrive, so the controls usually show the empty state first;
		// onServiceConnected refreshes them again.
		this.refreshPlayerControls();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving. It then stops the cache
	 * sync, unbinds both services and unregisters all three receivers.
	 */
	@Override
	public void onStop() {
		super.onStop();

		if (this.playlistExpandable) {
			boolean saving = Audio223274_PlaylistManager.isSaving(this);
			if (!saving) {
				savePlaylist();
			}
		}
		if (this.cacheSyncTask != null) {
			this.cacheSyncTask.cancel(true);
			this.cacheSyncTask = null;
		}
		// A bind that was requested but has not connected yet is released too, since bindPending
		// covers that case.
		if (this.serviceBound || this.bindPending) {
			this.unbindService(playerConnection);
			this.serviceBound = false;
			this.bindPending = false;
		}
		if (this.cacheServiceBound) {
			this.unbindService(cacheConnection);
			this.cacheServiceBound = false;
		}
		if (this.audioServiceReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}
		if (this.setRingtoneReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
			this.setRingtoneReceiver = null;
		}
		if (this.playlistManagerReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
			this.playlistManagerReceiver = null;
		}
		// Cached views are dropped so they are looked up again after the next start.
		this.trackTitleView = null;
		this.seekBar = null;
		this.stopRefreshAnimation();
	}

	/**
	 * A color of -1 leaves the control background unchanged; the text color always goes to
	 * applyThemeColors, where -1 again means the theme's text color.
	 */
	@Override
	protected void onToolbarSwatchReady(int color, int textColor) {
		if (color != -1) {
			this.toolbarColor = color;
			LinearLayout musicControls = (LinearLayout) this.findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(this.toolbarColor);
			}
		}
		this.applyThemeColors(textColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Supplies the main layout to the base activity.
	 */
	@Override
	protected void setContentView() {
		this.setContentView(R.layout.audio_main);
	}

	/**
	 * Runs a cache sync once both the cache service and the playlist are there, unless one is
	 * still running.
	 */
	private void startCacheSync() {
		if (this.audioCacheService != null && this.playlist != null && (this.cacheSyncTask == null || this.cacheSyncTask.getStatus() == AsyncTask.Status.FINISHED)) {
			this.cacheSyncTask = new CacheSyncTask();
			this.cacheSyncTask.activity = this;
			this.cacheSyncTask.execute();
		}
	}

	// Brings the cache states of the playlist items in line with the files on disk and the player state
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Set before execute(). The background work reads the activity's playlist and service
		 * fields directly.
		 */
		Audio223274 activity;

		/**
		 * Returns true when any cache entry was changed, so onPostExecute redraws the list. The
		 * loops stop early once the task is cancelled, which onStop does.
		 */
		@Override
		protected final Object doInBackground(final Object[] params) {
			boolean updated = false;
			Playlist list = this.activity.playlist;
			AudioService player = this.activity.audioService;

			// Nothing is done without both a playlist and a bound cache service.
			if ((list != null) && (this.activity.audioCacheService != null)) {
				boolean cacheEnabled = CachePolicy.isCachingEnabled();
				boolean autoDownloadEnabled = CachePolicy.isAutoDownloadEnabled();
				if (player != null) {
					// The current track counts only when the service is playing this playlist;
					// otherwise a placeholder item stands in for it.
					boolean playlistActive = list.matches(player.getPlaylist());
					AudioItem currentTrack = playlistActive ? player.getCurrentItem() : AudioItem.empty();
					int trackCount = list.size();

					for (int j = 0; (j < trackCount) && !this.isCancelled(); ++j) {
						AudioItem trackItem = list.getItem(j);
						if (trackItem != null) {
							String uri = trackItem.uri;
							boolean isCurrentTrack = trackItem.matches(currentTrack);
							if (this.activity.audioCacheService.isItemAvailable(uri)) {
								CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
								// An entry flagged as downloaded loses the flag when caching is
								// off or its file is gone. An entry in DOWNLOADED status without
								// the flag gets it when the file exists, or is reset to NONE
								// otherwise.
								if (cacheItem.downloaded) {
									if (!(cacheEnabled && this.activity.cachedFileExists(cacheItem.fileName))) {
										this.activity.audioCacheService.setItemFlag(uri, false);
										updated = true;
									}
								} else if (cacheItem.status == CacheItem.CacheState.DOWNLOADED) {
									if (cacheEnabled && this.activity.cachedFileExists(cacheItem.fileName)) {
										this.activity.audioCacheService.setItemFlag(uri, true);
									} else {
										this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}

									updated = true;
								}

								// Queued entries are downloaded when auto-download is on, unless
								// the item is live or not cacheable. Entries marked PLAYING or
								// STREAMING that are not the current track of the active playlist
								// become STOPPED.
								CacheItem.CacheState cacheState = cacheItem.status;
								if (autoDownloadEnabled && (cacheState == CacheItem.CacheState.QUEUED)) {
									if (trackItem.isCacheable() && !trackItem.type.isLiveStream()) {
										this.activity.audioCacheService.download(trackItem.uri);
									}
								} else if (((cacheState == CacheItem.CacheState.PLAYING)
										|| (cacheState == CacheItem.CacheState.STREAMING))
										&& (!playlistActive || !isCurrentTrack)) {
									this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
									updated = true;
								}
							}

							// The current track's entry follows the player: STREAMING or PLAYING
							// while playing, PAUSED while paused.
							if (playlistActive && isCurrentTrack) {
								if (player.isPlaying()) {
									if (player.isStreaming()) {
										this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
									} else {
										this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
									}

									updated = true;
								} else if (player.isPaused()) {
									this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
									updated = true;
								}
							}
						}
					}
				} else {
					// Without a player, only the downloaded flag and the DOWNLOADED status are
					// reconciled with the files on disk.
					int trackCount = list.size();

					for (int j = 0; (j < trackCount) && !this.isCancelled(); ++j) {
						AudioItem trackItem = list.getItem(j);
						if (trackItem != null) {
							String uri = trackItem.uri;
							if (this.activity.audioCacheService.isItemAvailable(uri)) {
								CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
								if (cacheItem.downloaded) {
									if (cacheEnabled && this.activity.cachedFileExists(cacheItem.fileName)) {
										continue;
									}
									this.activity.audioCacheService.setItemFlag(uri, false);
								} else {
									if (cacheItem.status != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}

									if (cacheEnabled && this.activity.cachedFileExists(cacheItem.fileName)) {
										this.activity.audioCacheService.setItemFlag(uri, true);
									} else {
										this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
								}
								updated = true;
							}
						}
					}
				}
			} else if (list != null) {
				AudioCacheService audioCacheService = this.activity.audioCacheService;
			}

			return updated;
		}

		@Override
		protected final void onCancelled() {
		}

		/**
		 * The list is redrawn only when the task was not cancelled and something changed.
		 */
		@Override
		protected final void onPostExecute(final Object result) {
			Boolean updated = (Boolean) result;
			if ((!this.isCancelled()) && (updated) && (this.activity.recyclerView != null)) {
				RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			String action = intent.getAction();
			boolean finished = false;
			if ("com.ZenbeRel.QiroaahMummarLengkap.SetRingtoneService.RINGTONE_SET".equals(action)) {
				finished = true;
			} else if ("com.ZenbeRel.QiroaahMummarLengkap.SetRingtoneService.ERROR".equals(action)) {
				finished = true;
			}
		}
	}

	/**
	 * Reacts to the playlist manager's broadcasts: a loaded or expanded playlist replaces the
	 * activity's playlist, a failed load falls back to expanding, and an expansion error stops the
	 * spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			String intentAction = intent.getAction();
			if ("com.ZenbeRel.QiroaahMummarLengkap.Audio223274.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(intentAction)) {
				// Checked before the playlist field is replaced, because the service is compared
				// against the old playlist. It is true when the service has no playlist or is on
				// the old one.
				boolean serviceUsesPlaylist = (Audio223274.this.audioService != null)
						&& ((Audio223274.this.audioService.getPlaylist() == null)
						|| Audio223274.this.audioService.getPlaylist().matches(Audio223274.this.playlist));
				Playlist.RepeatMode repeatMode = Audio223274.this.getEffectiveRepeatMode();
				Playlist.ShuffleMode shuffleMode = Audio223274.this.getEffectiveShuffleMode();
				Playlist loadedPlaylist = Audio223274_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist == null) {
					return;
				}

				// The loaded playlist keeps the effective modes instead of those stored in the
				// file, so the saved preferences still win.
				Audio223274.this.playlist = loadedPlaylist;
				Audio223274.this.playlist.repeatMode = repeatMode;
				Audio223274.this.playlist.shuffleMode = shuffleMode;
				Audio223274.this.syncServicePlaylist(Audio223274.this.playlist);
				Audio223274.this.refreshPlaylistView();
				Audio223274.this.updateShuffleIndicator(Audio223274.this.getEffectiveShuffleMode());
				Audio223274.this.updateRepeatIndicator(Audio223274.this.getEffectiveRepeatMode());
				// The loaded playlist is saved back right away.
				Audio223274.this.savePlaylist();
				// A service that had no playlist or was on the old one now gets the new playlist,
				// even if syncServicePlaylist left it unchanged.
				if (serviceUsesPlaylist) {
					Audio223274.this.audioService.setPlaylist(Audio223274.this.playlist);
					Audio223274.this.audioService.errorCount = 0;
				}
				Audio223274.this.refreshPlayerControls();
				if ((Audio223274.this.audioService == null) || !Audio223274.this.isPlayingCurrentPlaylist()
						|| (Audio223274.this.audioService
						.getState() != AudioService.PlaybackState.Paused)) {
				} else if (Audio223274.this.blinker != null) {
					Audio223274.this.blinker.start();
				}
			} else if ("com.ZenbeRel.QiroaahMummarLengkap.Audio223274.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(intentAction)) {
				// No saved playlist could be loaded, so it is rebuilt from the resource arrays.
				Audio223274.this.expandPlaylist();
			} else if ("com.ZenbeRel.QiroaahMummarLengkap.Audio223274.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(intentAction)) {
				// Same takeover as for a loaded playlist, without saving here; the expand request
				// already asked the manager to save after expanding. The spinner stops even when
				// no playlist came back.
				boolean serviceUsesPlaylist = (Audio223274.this.audioService != null)
						&& ((Audio223274.this.audioService.getPlaylist() == null)
						|| Audio223274.this.audioService.getPlaylist().matches(Audio223274.this.playlist));
				Playlist.RepeatMode repeatMode = Audio223274.this.getEffectiveRepeatMode();
				Playlist.ShuffleMode shuffleMode = Audio223274.this.getEffectiveShuffleMode();
				Playlist expandedPlaylist = Audio223274_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null) {
					Audio223274.this.playlist = expandedPlaylist;
					Audio223274.this.playlist.repeatMode = repeatMode;
					Audio223274.this.playlist.shuffleMode = shuffleMode;
					Audio223274.this.syncServicePlaylist(Audio223274.this.playlist);
					Audio223274.this.refreshPlaylistView();
					Audio223274.this.updateShuffleIndicator(Audio223274.this.getEffectiveShuffleMode());
					Audio223274.this.updateRepeatIndicator(Audio223274.this.getEffectiveRepeatMode());
					if (serviceUsesPlaylist) {
						Audio223274.this.audioService.setPlaylist(Audio223274.this.playlist);
						Audio223274.this.audioService.errorCount = 0;
					}

				}
				Audio223274.this.stopRefreshAnimation();
			} else if ("com.ZenbeRel.QiroaahMummarLengkap.Audio223274.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(intentAction)) {
				;
			} else if ("com.ZenbeRel.QiroaahMummarLengkap.Audio223274.PlaylistManager.broadcast.ERROR"
					.equals(intentAction)) {
				// The status travels as an enum name; valueOf throws IllegalArgumentException for
				// any other text.
				String statusStr = intent
						.getStringExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra" +
								".STATUS");
				if (statusStr != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
					switch (status) {
						case ERROR_EXPANDING:
							Audio223274.this.stopRefreshAnimation();
							break;
						default:
							;
					}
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
	 * Mirrors AudioService broadcasts in the control bar.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			String action = intent.getAction();
			// Every broadcast is ignored unless the service is playing this activity's playlist.
			if (Audio223274.this.isPlayingCurrentPlaylist()) {
				if ("com.ZenbeRel.QiroaahMummarLengkap.broadcast.STATE_CHANGED".equals(action)) {
					String stateStr = intent.getStringExtra("com.ZenbeRel.QiroaahMummarLengkap.extra" +
							".STATE");
					intent.getIntExtra("com.ZenbeRel.QiroaahMummarLengkap.extra" +
							".PLAYER_TYPE", 0);
					// Preparing shows the new title and the pause button with the position reset.
					// Stopped resets the bar. Playing refreshes everything. Paused switches to the
					// play button and starts blinking. The list is redrawn after any state change.
					switch (AudioService.PlaybackState.valueOf(stateStr)) {
						case Preparing:
							if (Audio223274.this.audioService != null) {
								Audio223274.this.setTrackTitleText(audioService.getNowPlayingText());
							}
							Audio223274.this.updatePlayPauseButtons(true);
							Audio223274.this.stopBlinking();
							if (Audio223274.this.seekBar != null) {
								Audio223274.this.seekBar.setProgress(0);
							}
							Audio223274.this.setCurrentTimeText("0:00");
							break;
						case Stopped:
							if (Audio223274.this.seekBar == null) {
								Audio223274.this.seekBar = (SeekBar) Audio223274.this
										.findViewById(R.id.seekbar);
							}
							if (Audio223274.this.seekBar != null) {
								Audio223274.this.seekBar.setProgress(0);
							}
							Audio223274.this.setCurrentTimeText("0:00");
							Audio223274.this.updatePlayPauseButtons(false);
							Audio223274.this.stopBlinking();
							// After a stop the title is cleared, except when it already reads
							// no_track.
							if ((Audio223274.this.statusText != null) && (!Audio223274.this.statusText
									.equals(Audio223274.this
											.getString(R.string.no_track)))) {
								Audio223274.this.setTrackTitleText("");
							}
							break;
						case Playing:
							Audio223274.this.refreshPlayerControls();
							Audio223274.this.updatePlayPauseButtons(true);
							Audio223274.this.stopBlinking();
							break;
						case Paused:
							Audio223274.this.updatePlayPauseButtons(false);
							if (Audio223274.this.blinker != null) {
								Audio223274.this.blinker.start();
							}
							break;
						default:
							break;
					}

					RecyclerView.Adapter adapter = Audio223274.this.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
					return;
				}
				// The broadcast position is used directly for both the seek bar and the time
				// label.
				if ("com.ZenbeRel.QiroaahMummarLengkap.broadcast.POSITION_CHANGED".equals(action)) {
					if (Audio223274.this.seekBar != null) {
						int seekPosition = intent.getIntExtra("com.ZenbeRel.QiroaahMummarLengkap.extra" +
								".SEEK_POSITION", 0);
						Audio223274.this.seekBar.setProgress(seekPosition);
						Audio223274.this.setCurrentTimeText(TimeFormatter.format(seekPosition));
					}
				} else {
					String errorMessage;
					// An empty now-playing text shows no_track. A stopped service clears the title
					// instead, unless it already reads no_track, matching the Stopped case above.
					if ("com.ZenbeRel.QiroaahMummarLengkap.broadcast.NOW_PLAYING_TEXT_CHANGED"
							.equals(action)) {
						errorMessage = intent.getStringExtra(
								"com.ZenbeRel.QiroaahMummarLengkap.extra.NOW_PLAYING_TEXT");
						if ((errorMessage == null) || (errorMessage.length() == 0)) {
							errorMessage = Audio223274.this
									.getString(R.string.no_track);
						} else if ((Audio223274.this.audioService != null) && (Audio223274.this.audioService
								.getState() == AudioService.PlaybackState.Stopped) && (Audio223274.this
								.statusText != null) && (!Audio223274.this.statusText.equals(Audio223274.this
								.getString(R.string.no_track)))) {
							errorMessage = "";
						}

						Audio223274.this.setTrackTitleText(errorMessage);
						return;
					}
					// TRACK_CHANGED needs no action here; ERROR shows its message in the title
					// when one is given.
					if ("com.ZenbeRel.QiroaahMummarLengkap.broadcast.TRACK_CHANGED".equals(action)) {
						;
					} else if ("com.ZenbeRel.QiroaahMummarLengkap.broadcast.ERROR".equals(action)) {
						errorMessage = intent.getStringExtra(
								"com.ZenbeRel.QiroaahMummarLengkap.extra.ERROR_MESSAGE");
						if (errorMessage != null) {
							Audio223274.this.setTrackTitleText(errorMessage);
						}
					}
				}
			}
		}
	}
}
