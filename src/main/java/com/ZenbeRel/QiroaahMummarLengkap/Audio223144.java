/*
 * Shows one fixed playlist of audio tracks in a list and plays them through a bound audio service,
 * while a bound cache service tracks downloads of remote tracks. onCreate builds the playlist
 * straight from resource arrays or, when it needs expanding, asks a playlist-manager service to
 * load it; the manager answers with local broadcasts that PlaylistManagerReceiver turns into a new
 * playlist shared with the audio service. onStart binds both services and registers three
 * receivers, and onStop saves, unbinds and unregisters, so service calls and broadcasts reach this
 * screen only while it is started. Playback state returns through AudioServiceReceiver and a
 * once-per-second progress runnable.
 */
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
import android.graphics.drawable.Drawable;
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

/**
 * Receives row clicks and context-menu requests from PlaylistAdapter, which reports rows by their
 * position in the playlist, and handles taps on the control bar buttons through
 * View.OnClickListener.
 */
public class Audio223144 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	private static boolean initialized = true;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Shared by all instances of this screen; isParentReachable passes it this activity and the
	 * "material" key.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * True when the track arrays must be expanded by the playlist manager instead of built in
	 * place; it selects the load path in onCreate, the save in onStop and the reload in onRestart,
	 * and it is kept across recreation.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the first track is played as soon as both the service and the playlist are ready;
	 * each path that acts on it sets it back to false so it fires once.
	 */
	private boolean autoPlayPending;
	/**
	 * Set while the activity hands over a non-configuration instance and cleared again in onPause.
	 */
	private boolean retainingInstance;

	/**
	 * True while the track-info dialog (id 2) is up; both of its exits reset it, and it is saved
	 * so the dialog's fields can be refilled after recreation.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;
	/**
	 * The five trackInfo strings hold the text shown by dialog 2; onTrackInfoLoaded or the
	 * track-info callbacks fill them before showDialog(2), and onPrepareDialog hides the row of
	 * any that is null or empty.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Vertical scroll of the dialog's scroll view, read in onSaveInstanceState and reapplied after
	 * layout in onPrepareDialog.
	 */
	int trackInfoScrollY;
	/**
	 * Item whose info is being fetched; onContextItemSelected sets it before showDialog(3), and it
	 * is cleared once info arrives, when opening fails, or on cancel.
	 */
	AudioItem pendingItem;
	/**
	 * The running info fetch, kept so cancelling dialog 3 or destroying the activity can cancel
	 * it.
	 */
	MetadataTask trackInfoTask;
	/**
	 * A URL compared with each live stream's URL in isDifferentFromLastBad; a match skips the
	 * network fetch and shows empty info at once. It is carried through the saved state.
	 */
	volatile String lastBadHtml;

	/**
	 * Copy of the text last given to setTrackTitle, kept even when the title view is missing so it
	 * survives recreation and can be compared against the no_track string.
	 */
	private String statusText;

	/**
	 * Refresh action from the options menu; null until onCreateOptionsMenu finds it, and null
	 * again when the refresh item is removed.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records a spinner request made before the menu existed so onCreateOptionsMenu can start it
	 * later.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the options menu keeps its refresh item; true for expandable playlists.
	 */
	private boolean needRefreshAction;

	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Latest cache reconciliation pass; startCacheSync makes a new one only when this is null or
	 * finished, and onStop cancels it.
	 */
	private CacheSyncTask cacheSyncTask;

	private PlaylistManagerReceiver playlistReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private AudioServiceReceiver audioReceiver;

	/**
	 * Bound to the audio service in onStart and playTrack. On connect it adopts the service's copy
	 * of our playlist if the two match, hands ours over if the service has none, and then runs any
	 * pending autoplay. Example: launched with AutoPlayTrack 2 and the service holding no
	 * playlist, ours is set on the service and track 2 starts.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		// Called when the connection with the service is established
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			// The binder carries a reference to the service; the checks below allow for it being
			// null.
			audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
			serviceBound = true;

			// Runs before the playlist is reconciled, so it compares our current playlist with the
			// service's.
			updateSeekBar();

			if (audioService != null) {
				// A paused track from this playlist makes the elapsed time blink, as the Paused
				// broadcast does.
				if (isPlayingCurrentPlaylist()) {
					if (audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinker != null) {
							blinker.start();
						}
					}
				}
			}

			if (playlist != null && audioService != null) {
				Playlist currentPlaylist = audioService.getPlaylist();
				// If the service already holds a non-empty playlist that does not match ours,
				// neither side is changed and the service keeps its own list.
				if (currentPlaylist != null &&
					currentPlaylist.size() != 0) {
					// Prefer the service's copy of the same playlist.
					if (playlist.matches(currentPlaylist)) {
						// From here the list shows the service's instance, so its current index
						// and player state are the live ones.
						playlist = currentPlaylist;

						// Clears the service's error count and resume flag before our playlist is
						// used; playTrack and the play button do the same.
						audioService.errorCount = 0;
						audioService.setResumePending(false);

						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(currentPlaylist);
						}
					}
				} else {
					// The service has no playlist yet: hand it ours.
					audioService.setPlaylist(playlist);

					audioService.errorCount = 0;
					audioService.setResumePending(false);
				}
				// A track from the launch intent wins over autoPlayPending; either one is reset
				// after use so a later reconnect does not play it again.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else {
					if (autoPlayPending) {
						playTrack(0);
						autoPlayPending = false;
					}
				}
			}
			// Shuffle and repeat indicators are redrawn now that the service is known.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		// Called when the connection with the service disconnects unexpectedly
		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared; audioService still holds the old reference.
			serviceBound = false;
		}
	};

	/**
	 * Bound in onStart. On connect it points the cache service at the shared cache file, passes it
	 * this screen's own cache file name to merge and delete, and then starts a reconciliation pass
	 * now that the cache can be queried.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		// Called when the connection with the service is established
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			cacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
			cacheBound = true;

			cacheService.setCurrentFile(AUDIO_CACHE_FILENAME);
			cacheService.mergeAndDeleteFile(CACHE_SERVICE_FILENAME);
			startCacheSync();
		}

		// Called when the connection with the service disconnects unexpectedly
		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			// Dropped together with the binding.
			cacheStatus = null;
		}
	};

	// Blink state of the current time display: true means it is shown next.
	private boolean blinkVisible = false;
	/**
	 * Each tick shows or hides the elapsed-time label and flips blinkVisible, so the label
	 * alternates while playback is paused; stopBlink ends it with the label visible.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ?
					View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Updates the seek bar and elapsed time from the service, then reposts itself one second later
	 * only while the service is playing, so pausing or stopping ends the loop and updateSeekBar
	 * starts it again. A position of -1 shows "0:00".
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int currentTime = audioService.getCurrentPosition();
					String currentTimeString;

					if (currentTime != -1) {
						seekBar.setProgress(currentTime);
						currentTimeString = TimeFormatter.format(currentTime);
					} else {
						seekBar.setProgress(currentTime);
						currentTimeString = "0:00";
					}
					setCurrentTime(currentTimeString);
					if (audioService.isPlaying()) {
						seekBar.postDelayed(this, 1000);
					}
				}
			}
		}
	};

	/**
	 * Builds the event name "audio_event".
	 */
	private static String getEventName() {
		return ("Audio".toLowerCase() + "_event");
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		// Title resource of this screen, also reported to analytics.
		return getString(R.string.Audio223144_activity_title);
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Candidate parent activities come from the activity_000_classes resource array.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;

	}

	/**
	 * Resource id of the app name, -1 until onCreate looks it up; used as the app name in the
	 * share fallback text.
	 */
	int defaultTitleRes = -1;

	private SeekBar seekBar;

	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;

	private Playlist playlist;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Shared cache file handed to the cache service on connect.
	 */
	private static final String AUDIO_CACHE_FILENAME = "audio_cache.dat";

	/**
	 * This screen's own cache file, passed for merging into the shared one on connect.
	 */
	private static final String CACHE_SERVICE_FILENAME = "Audio223144_cache.dat";

	/**
	 * Pending ringtone request kept across permission dialogs and the system settings screen: the
	 * code is the context-menu group (1 ringtone, 2 notification sound, 3 alarm sound) and the
	 * argument is the row position; -1 in either means none.
	 */
	private int permissionRequestCode = -1;
	private int permissionRequestArg = -1;

	/**
	 * Refreshed from PodcastPreferences in each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;

	/**
	 * Tints for the controls; applyToolbarColors replaces both from the toolbar theme or swatch.
	 * activeColor marks controls and enabled modes, inactiveColor disabled modes.
	 */
	private int activeColor = 0xDFFFFFFF;
	private int inactiveColor = 0xDFFFFFFF;
	/**
	 * Background colour taken from the toolbar swatch for the control bar.
	 */
	private int toolbarColor;

	/**
	 * serviceBound flips in the connection callbacks; bindRequested is set as soon as bindService
	 * is called, so onStart does not bind twice while a connection is pending and onStop still
	 * unbinds a binding that has not connected yet.
	 */
	private boolean serviceBound = false;
	/**
	 * Holds the result of bindService, so a failed bind leaves it false and the next onStart tries
	 * again.
	 */
	private boolean cacheBound;
	private boolean bindRequested = false;

	private AudioService audioService;
	private AudioCacheService cacheService;
	private CacheStatus cacheStatus;

	/**
	 * The ringtone, notification, alarm and share switches gate both their context-menu entries
	 * and their handlers; showShareAction decides whether the toolbar share action is pinned or
	 * removed. All are true here.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean showShareAction = true;

	/**
	 * Created with the activity on the main thread; posting through it moves dialog work out of
	 * the call that triggered it.
	 */
	private final Handler handler = new Handler();

	/**
	 * Display rotation captured in onCreate; -1 until then.
	 */
	private int displayRotation = -1;
	/**
	 * Track index from the launch intent's AutoPlayTrack extra, -1 when none; consumed by
	 * updateAdapter or the service connection, whichever sees both the service and the playlist
	 * first.
	 */
	private int autoPlayTrack = -1;

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Wires the controls, restores saved state, then picks how to get the playlist: wait for a
	 * load already under way, ask the playlist manager to load a saved expandable playlist, or
	 * build a plain one from resources and show it at once. The services are bound in onStart, not
	 * here.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio223144_activity_title);

		// Inflates the control bar into the stub; View.NO_ID makes the inflated root keep the id
		// from its own layout instead of taking one from the stub.
		ViewStub ctrl = (ViewStub)findViewById(R.id.music_controls);
		if (ctrl != null) {
			ctrl.setLayoutResource(R.layout.music_controls);
			ctrl.setInflatedId(View.NO_ID);
			View inflated = ctrl.inflate();
			if (inflated == null) {
				ctrl.setVisibility(View.GONE);
			}
		}

		// Buttons may already have been looked up by updatePlayPauseButtons, hence the null checks
		// before findViewById.
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevSkip = (ImageButton)findViewById(R.id.prev);
		if (prevSkip != null) {
			prevSkip.setOnClickListener(this);
		}
		ImageButton nextSkip = (ImageButton)findViewById(R.id.next);
		if (nextSkip != null) {
			nextSkip.setOnClickListener(this);
		}
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		// Several later calls use recyclerView without null checks, so this lookup must succeed.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (defaultTitleRes == -1) {
			defaultTitleRes = AppNames.getAppNameResId(this);
		}
		// Set when a track-info fetch was in progress at save time; it makes the playlist load
		// below use a maximum age of 0.
		boolean starting = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// Each key read here must match the one written in onSaveInstanceState.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				starting = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString(
				"TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString(
				"TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			// The saved title text is shown again right away, before the service is connected.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean(
				"StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean(
				"NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean(
				"PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		// Launch extras are read only on a fresh start, so recreation after rotation does not
		// autoplay again.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;

		// A load or expansion still running in the playlist manager is not started twice; its
		// result arrives through PlaylistManagerReceiver, and the spinner is shown if it is an
		// expansion.
		if (Audio223144_PlaylistManager.
			isLoading(this)) {

			// On recreation these flags come from the saved state instead.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(
					this,
					R.array.Audio223144_track_types,
					R.array.Audio223144_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio223144_PlaylistManager.
				isExpanding(this)) {
				showRefreshSpinner();
			}
		} else {
			// Expandable track arrays go through the manager's saved file; others are turned into
			// a playlist here and shown immediately.
			playlistExpandable = Playlist.isExpandable(
				this,
				R.array.Audio223144_track_types,
				R.array.Audio223144_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// Use the cached playlist unless it is older than one day.
				long maxAgeMillis = (showingTrackInfo || starting ?
					0 : 86400000L);
				// While track info is shown or being fetched, the age passed is 0 instead of
				// 86400000 ms.
				loadPlaylist(maxAgeMillis);
			} else {
				// Same name, source and activity class as the shell built in expandPlaylist;
				// shuffle and repeat come from the saved preferences.
				Playlist.PlaylistBuilder pb = new Playlist.PlaylistBuilder(this);
				pb.name = "Audio223144/playlist_26";
				Playlist.PlaylistBuilder tracks = pb.fromResources(
					this,
					R.array.Audio223144_track_files,
					R.array.Audio223144_track_titles,
					R.array.Audio223144_track_descriptions,
					R.array.Audio223144_track_types);
				tracks.source = Playlist.PlaylistSource.AUTOMATIC;
				tracks.shuffleMode = getShuffleMode();
				tracks.repeatMode = getRepeatMode();
				tracks.activityClassName = getClass().getName();
				playlist = tracks.build();
				// Creates the adapter and attempts autoplay and a cache pass with the new
				// playlist.
				updateAdapter();
			}
		}
		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 asks applyToolbarColors to take the foreground colour from the toolbar theme.
		applyToolbarColors(-1);
	}

	/**
	 * A bgColor of -1 leaves the control bar background unchanged; fgColor is passed on as is, so
	 * -1 again means the theme colour.
	 */
	@Override
	protected void onToolbarSwatchReady(int bgColor, int fgColor) {
		if (bgColor != -1) {
			toolbarColor = bgColor;
			LinearLayout audioControls = (LinearLayout)
				findViewById(R.id.music_controls);
			if (audioControls != null) {
				audioControls.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColors(fgColor);
	}

	/**
	 * Builds the two managed dialogs: 2 shows track details and 3 is the indeterminate wait while
	 * details are fetched. Dialog 2's view is kept in trackInfoView so onPrepareDialog can refill
	 * it before every show.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch(id) {
		case 2: // Track info details
			LayoutInflater factory = LayoutInflater.from(this);
			trackInfoView = factory.inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this).
				setCancelable(true).
				setView(trackInfoView).
				setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						showingTrackInfo = false;
					}
				}).
				setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				}).
				create();
			break;
		case 3: // Getting track info
			dialog = new ProgressDialog(this);
			((ProgressDialog)dialog).setMessage(getString(R.string.getting_track_info));
			((ProgressDialog)dialog).setIndeterminate(true);
			// Cancelling the wait while a fetch runs cancels it and removes the dialog, so the
			// next showDialog(3) creates and prepares it anew and starts a new fetch.
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingItem = null;
						removeDialog(3);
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

	/**
	 * For dialog 2, fills each of the five fields and shows or hides its heading, divider and text
	 * together. For dialog 3, starts the fetch that will later close it and open dialog 2; since
	 * preparation runs before each show, every showDialog(3) starts one fetch.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView title = (TextView)trackInfoView.
					findViewById(R.id.title_text);
				if (title != null) {
					String t;
					// An empty or missing title shows the track_has_no_title string rather than a
					// blank line.
					if (trackInfoTitle != null &&
						trackInfoTitle.length() > 0) {
						t = trackInfoTitle;
					} else {
						t = getString(R.string.track_has_no_title);
					}
					title.setText(t);
				}
				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				TextView artist = (TextView)trackInfoView.
					findViewById(R.id.artist_text);
				// Artist, album, year, stream status and description follow one pattern: non-empty
				// text shows all three views, otherwise all three are hidden, so a field blanked
				// by onTrackInfoLoaded leaves no empty heading.
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (artist != null) {
						artist.setText(trackInfoArtist);
						artist.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (artist != null) {
						artist.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				TextView album = (TextView)trackInfoView.
					findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (album != null) {
						album.setText(trackInfoAlbum);
						album.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (album != null) {
						album.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				TextView year = (TextView)trackInfoView.
					findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (year != null) {
						year.setText(trackInfoYear);
						year.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (year != null) {
						year.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcast = (TextView)trackInfoView.
					findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null &&
					trackInfoShoutcast.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (shoutcast != null) {
						shoutcast.setText(trackInfoShoutcast);
						shoutcast.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (shoutcast != null) {
						shoutcast.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(
					R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				TextView description = (TextView)trackInfoView.
					findViewById(R.id.description_text);
				if (trackInfoDescription != null &&
					trackInfoDescription.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (description != null) {
						 description.setText(trackInfoDescription);
						 description.setVisibility(View.VISIBLE);
						 // Restore scroll position once the view has been laid out.
						 final ScrollView scrollView = (ScrollView)
							trackInfoView.findViewById(R.id.scrollview);
						 // Posting defers the scroll until after the dialog lays out; scrolling
						 // before that would have no content height to move within.
						 if (scrollView != null) {
							 scrollView.post(new Runnable() {

								 @Override
								 public void run() {
									 scrollView.scrollTo(0, trackInfoScrollY);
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
					if (description != null) {
						description.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			// The info source depends on the item: a network fetch for live streams, a file
			// descriptor for bundled assets, and a file path for anything else. The stream task
			// reports back through onTrackInfoLoaded, the file tasks with the file's tags.
			final AudioItem item = pendingItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					// A live stream matching lastBadHtml is answered at once with empty info,
					// which shows only the item's title and description.
					if (isDifferentFromLastBad(item.uri)) {
						pendingItem = item;
						// The listener routes the result back into onTrackInfoLoaded.
						MetadataTask2 task = new MetadataTask2(new Audio223144MetadataListener(this, item));
						trackInfoTask = task;
						task.execute(item.uri);
					} else {
						onTrackInfoLoaded(item, TrackInfo2.empty());
					}
				} else if (item.isAsset()) {
					TrackInfoCallback callback = new Audio223144TrackInfoCallback(this, item);
					AssetInfoTask task = new AssetInfoTask(callback);
					trackInfoTask = task;
					try {
						String path;
						// Asset files live under the playlist folder when it is set. Example:
						// folder "audio" and uri "a.mp3" open "audio/a.mp3"; a null or empty
						// folder opens "a.mp3".
						if (playlist == null || playlist.folder == null ||
							"".equals(playlist.folder)) {
							path = item.uri;
						} else {
							path = playlist.folder + "/" +
								item.uri;
						}
						// openFd throws IOException when the asset cannot be opened; the catch
						// then clears the fetch state and shows the item's own info.
						task.execute(getAssets().openFd(path));
					} catch (IOException e) {
						e.printStackTrace();
						trackInfoTask = null;
						pendingItem = null;
						if (handler != null) {
							// The item's own info is posted so it replaces the dialog now being
							// prepared after it has been shown, not during its own preparation.
							handler.post(new Audio223144ShowTrackInfoTask(this, item));
						}
					 }
				} else {
					// Reports to the same callback type as the asset path.
					TrackInfoCallback callback = new Audio223144TrackInfoCallback(this, item);
					FileMetadataTask task = new FileMetadataTask(callback);
					trackInfoTask = task;
					task.execute(item.uri);
				}
			}
			else {
				// With no item, the failure message is posted rather than shown while dialog 3 is
				// still being prepared.
				if (handler != null) {
					handler.post(new Audio223144UnableTrackInfoTask(this));
				}
			}
		}
	}

	/**
	 * Clears the fetch state on the calling thread and then, on the main thread, closes the wait
	 * dialog, composes the detail text and opens dialog 2. Album, artist and year are blanked, so
	 * only the title, stream status and description rows appear.
	 */
	void onTrackInfoLoaded(final AudioItem item,
		final TrackInfo2 info) {
		trackInfoTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {

				@Override
				public void run() {
					removeDialog(3);

					String title;
					String shoutcast;
					// TrackInfo2.empty() is compared by identity and counts as no info. Only the
					// item title and description are then shown.
					if (info != null && info != TrackInfo2.empty()) {
						// Example: item "Radio" with song "News" gives "Radio", a blank line, then
						// "News"; an empty song title leaves just "Radio".
						String newline =
							System.getProperty("line.separator");
						if (info.getSongTitle().length() > 0) {
							title = item.title +
								 newline + newline +
								 info.getSongTitle();
						} else {
							title = item.title;
						}
						// A streamStatus of 0 shows the offline label and any other value the
						// online one, followed by one line each for current and unique listeners,
						// peak, maximum and bitrate.
						shoutcast = (info.streamStatus == 0 ?
							getString(
								R.string.metadata_status_offline) :
							getString(
								R.string.metadata_status_online)) +
							newline +
							getString(
								R.string.metadata_current_listeners,
								 info.currentListeners,
								 info.uniqueListeners) +
							newline +
							getString(
								R.string.metadata_peak_listeners,
								info.peakListeners) +
							newline +
							getString(
								R.string.metadata_max_listeners,
								info.maxListeners) +
							newline +
							getString(
								R.string.metadata_bitrate,
								info.bitrate);
					} else {
						title = item.title;
						shoutcast = "";
					}

					trackInfoTitle = title;
					trackInfoAlbum = "";
					trackInfoArtist = "";
					trackInfoYear = "";
					trackInfoShoutcast = shoutcast;
					trackInfoDescription = item.description;
					// Newly loaded info starts scrolled to the top.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isDifferentFromLastBad(item.uri);
				}
			});
		}
	}

	/**
	 * Runs a cache sync once both the cache service and the playlist are there, unless one is
	 * still running.
	 */
	private void startCacheSync() {
		// An AsyncTask instance can execute only once, so each pass needs a new task object.
		if (cacheService != null && playlist != null && (cacheSyncTask == null || cacheSyncTask.getStatus() == AsyncTask.Status.FINISHED)) {
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = this;
			cacheSyncTask.execute();
		}
	}

	/**
	 * A null url counts as not different, so a live stream without a uri never starts a network
	 * fetch.
	 */
	private boolean isDifferentFromLastBad(String url) {
		boolean rc;
		if (url != null && !url.equals(lastBadHtml)) {
			rc = true;
		} else {
			rc = false;
		}
		return rc;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * Private preference file holding this screen's shuffle and repeat modes under PLAYLIST_MODE
	 * and REPEAT_MODE; the list position uses getPreferences instead.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences(
			"com.ZenbeRel.QiroaahMummarLengkap.AudioActivity",
			Context.MODE_PRIVATE);
	}

	/**
	 * The saved preference wins. Because a missing key defaults to SEQUENTIAL, the playlist,
	 * service and final SEQUENTIAL fallbacks are reached only when getPrefs returns null.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = getSavedShuffleMode();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	private Playlist.ShuffleMode getSavedShuffleMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			// valueOf throws IllegalArgumentException if the stored name is not a ShuffleMode
			// constant.
			mode = Playlist.ShuffleMode.valueOf(prefs.getString(
				"PLAYLIST_MODE",
				Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		return mode;
	}

	/**
	 * Same order as getShuffleMode: saved preference, then playlist, then service, then OFF.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = getSavedRepeatMode();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	private Playlist.RepeatMode getSavedRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			mode = Playlist.RepeatMode.valueOf(prefs.getString(
				"REPEAT_MODE",
				Playlist.RepeatMode.OFF.name()));
		}
		return mode;
	}

	/**
	 * Asks the playlist manager to read this screen's JSON playlist within maxAgeMillis. The
	 * answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast; the latter starts
	 * an expansion.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent(
			"com.ZenbeRel.QiroaahMummarLengkap.Audio223144.PlaylistManager.action.LOAD",
			null, this,
			Audio223144_PlaylistManager.class);
		intent.putExtra(
			"com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.FILENAME",
			"Audio223144_playlist.json");
		intent.putExtra(
			"com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.MAX_AGE_MILLISECS",
			maxAgeMillis);
		startService(intent);
	}

	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
	}

	/**
	 * Saves the track-info dialog text, the title text and the refresh flags that onCreate reads
	 * back under the same keys.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Only a fetch in progress is saved; onCreate uses its presence to choose a maximum
		// playlist age of 0.
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is taken from the live view only while dialog 2 is up; otherwise the
		// key is left out and onCreate falls back to 0.
		if (showingTrackInfo && trackInfoView != null) {
			// Save scroll position
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				trackInfoScrollY = view.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady",
			startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves the list position and playlist state at each pause, so restoreListPosition finds them
	 * current.
	 */
	@Override
	public void onPause() {
		super.onPause();
		saveListPosition();
		retainingInstance = false;
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Binds the audio and cache services and registers the three local receivers; onStop reverses
	 * each step. The seek bar is refreshed last from whatever service state is known.
	 */
	@Override
	public void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);
		// bindRequested stops a second bind while the first connection is still pending.
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent intent = new Intent(
				"com.ZenbeRel.QiroaahMummarLengkap.audio.action.START",
				null,
				this,
				AudioService.class);
			intent.putExtra(
				"com.ZenbeRel.QiroaahMummarLengkap.extra.PLAYER_TYPE",
				0);
			// BIND_AUTO_CREATE creates the service if needed; the connection callback then fills
			// audioService.
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Receivers go through LocalBroadcastManager, so only broadcasts sent inside this app
		// reach them, and only between onStart and onStop.
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter(
				"com.ZenbeRel.QiroaahMummarLengkap.broadcast.STATE_CHANGED");
			filter.addAction(
				"com.ZenbeRel.QiroaahMummarLengkap.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction(
				"com.ZenbeRel.QiroaahMummarLengkap.broadcast.POSITION_CHANGED");
			filter.addAction(
				"com.ZenbeRel.QiroaahMummarLengkap.broadcast.TRACK_CHANGED");
			filter.addAction(
				"com.ZenbeRel.QiroaahMummarLengkap.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				localBroadcastManager.registerReceiver(audioReceiver, filter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(
				"com.ZenbeRel.QiroaahMummarLengkap.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.ZenbeRel.QiroaahMummarLengkap.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter(
				"com.ZenbeRel.QiroaahMummarLengkap.Audio223144.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction(
				"com.ZenbeRel.QiroaahMummarLengkap.Audio223144.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction(
				"com.ZenbeRel.QiroaahMummarLengkap.Audio223144.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction(
				"com.ZenbeRel.QiroaahMummarLengkap.Audio223144.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction(
				"com.ZenbeRel.QiroaahMummarLengkap.Audio223144.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				localBroadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		updateSeekBar();
	}

	/**
	 * Saves an expandable playlist unless a save is already running, cancels the cache pass,
	 * unbinds both services and unregisters the receivers. Broadcasts sent while stopped are lost,
	 * which is why onRestart reads the playlist manager's status.
	 */
	@Override
	public void onStop() {
		// Called when the activity is no longer visible.

		super.onStop();

		if (playlistExpandable) {
			if (!Audio223144_PlaylistManager.
				isSaving(this)) {

				savePlaylist();
			}
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// A requested or completed binding is unbound. bindRequested is reset so the next onStart
		// binds again.
		if (serviceBound || bindRequested) {
			unbindService(serviceConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}

		if (audioReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// A null titleView also makes the next updateSeekBar replace the title with the service's
		// now-playing text.
		titleView = null;
		seekBar = null;
		hideRefreshSpinner();
	}

	/**
	 * Brings the control bar in line with the service. If the service does not hold this playlist,
	 * everything resets to zero and no_track; otherwise the bar is enabled and, once the service
	 * is prepared, gets the duration as its maximum, the current position and, while playing, the
	 * progress loop.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService == null || !isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(
					R.string.no_track));
				stopBlink();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					// The now-playing text replaces the title only when no title view is cached,
					// nothing was shown yet, or no_track is showing, so an error line set by a
					// broadcast stays. Example: after playTrack clears titleView the new track's
					// text is shown.
					if (titleView == null ||
						statusText == null ||
						statusText.equals(getString(
							R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					String currentTimeString;
					int currentTime = audioService.getCurrentPosition();
					if (currentTime != -1) {
						seekBar.setProgress(currentTime);
						currentTimeString = TimeFormatter.format(currentTime);
					} else {
						seekBar.setProgress(0);
						currentTimeString = "0:00";
					}
					setCurrentTime(currentTimeString);

					// A duration of -1 shows "0:00" as the total.
					int duration = audioService.getDuration();
					String durationString = "0:00";
					if (duration != -1) {
						durationString = TimeFormatter.format(duration);
					}

					setTotalTime(durationString);

					if (audioService.isPlaying()) {
						seekBar.postDelayed(
							progressRunnable, 1000);
					}
				}  else {
					seekBar.setProgress(0);
				}
				// Only drags by the user seek, and only while the service still plays this
				// playlist; while the service is bound the elapsed label follows the drag either
				// way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar sb, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingCurrentPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar sb) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar sb) {
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			}
		}

	}

	/**
	 * Play and pause swap visibility: pause shows only when playing is true and the service holds
	 * this playlist.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		// The pause button is only shown while this playlist is playing.
		boolean showPause = playing && isPlayingCurrentPlaylist();
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * The view is looked up lazily and the call does nothing if the layout has no such view.
	 */
	private void setCurrentTime(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	private void setTotalTime(String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	private void setTrackTitle(String title) {
		// statusText is updated even when no title view exists, so the text is still saved and
		// compared.
		statusText = title;
		if (titleView == null) {
			titleView = (TextView)findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(title);
		}
	}

	/**
	 * Leaves the label visible so stopping mid-blink does not leave it hidden.
	 */
	private void stopBlink() {
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Decides whether this screen controls playback: false when the service is not bound or there
	 * is no playlist, otherwise the result of matches against the service's playlist.
	 */
	private boolean isPlayingCurrentPlaylist() {
		boolean playingThisActivity = false;
		if (audioService != null && playlist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (playlist.matches(servicePlaylist)) {
				playingThisActivity = true;
			}
		}
		return playingThisActivity;
	}

	/**
	 * From API 23 writing system settings needs a separate user grant that canWrite reports; older
	 * versions return true here.
	 */
	private boolean canWriteSettings() {
		boolean rc;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			rc = Settings.System.canWrite(this);
		} else {
			rc = true;
		}
		return rc;
	}

	/**
	 * A device without a telephony manager is treated as having a phone; only PHONE_TYPE_NONE
	 * returns false.
	 */
	private boolean hasTelephony()
    {
		TelephonyManager telephonyManager =
			(TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return (telephonyManager == null ||
			telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

	private static boolean isExternalStorageMounted() {
		return android.os.Environment.MEDIA_MOUNTED.equals(
			Environment.getExternalStorageState());
	}

	// Ringtone types: 1 ringtone, 2 notification sound, 4 alarm sound.
	private String getSetTypeLabel(int type) {
		// Any other type throws IllegalArgumentException; callers map the alarm menu group 3 to
		// type 4 first.
		int labelResId;
		switch (type) {
		case 1:
			labelResId = R.string.ringtone;
			break;
		case 2:
			labelResId = R.string.notification_sound;
			break;
		case 4:
			labelResId = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(labelResId);
	}

	/**
	 * A non-empty result is wrapped in listening_to, and an empty one is returned as "". For
	 * example, title "Song", artist "A" and album "B" give "Song (A, B)", and a shareable item
	 * appends " " plus its URL. An empty title falls back to the URL.
	 */
	private String getNowPlayingText(AudioItem item) {
		// More cases: no artist with album "B" and year "Y" gives "Song (B, Y)", year alone gives
		// "Song (Y)", and a remote item gets the title, a space and its uri.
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
				if (item.isRemote()) {
					text = (title.length() > 0 ? title + " " : title) + item.uri;
				} else {
					text = title;
				}
			} else {
				String url = item.uri;
				if (url != null && url.length() > 0) {
					text = item.uri;
				}
			}
		}
		return text.length() > 0 ? getString(R.string.listening_to, text) : "";
	}

	/**
	 * With tc -1 the active colour is the toolbar theme's primary text colour, or stays as it was
	 * if the theme attribute is missing. The inactive colour is the theme's secondary text colour
	 * derived from it, or equal to it. Transport buttons and texts use the active colour; shuffle
	 * and repeat start inactive until their update methods mark them.
	 */
	private void applyToolbarColors(int tc) {
		if (tc == -1) {
			int attribute = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			if (attribute != 0) {
				tc = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, attribute));
				activeColor = tc;
			}
		} else {
			activeColor = tc;
		}
		inactiveColor = activeColor;
		int attribute = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
		if (attribute != 0) {
			inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, attribute), activeColor);
		}

		ImageView image = (ImageView)findViewById(R.id.play);
		if (image != null) {
			image.setColorFilter( activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		image = (ImageView)findViewById(R.id.pause);
		if (image != null) {
			image.setColorFilter( activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor( activeColor);
		}
		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor( activeColor);
		}
		image = (ImageView)findViewById(R.id.prev);
		if (image != null) {
			image.setColorFilter( activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		image = (ImageView)findViewById(R.id.next);
		if (image != null) {
			image.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		image = (ImageView)findViewById(R.id.indicator_shuffle);
		if (image != null) {
			image.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		image = (ImageView)findViewById(R.id.indicator_repeat );
		if (image != null) {
			image.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView)findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor( activeColor);
		}
	}

	/**
	 * Applies the mode to our playlist and the service's, redraws the indicator, saves the mode
	 * and shows the message if one is given. Turning shuffle on reorders our playlist at once.
	 */
	private void setShuffleMode(Playlist.ShuffleMode newMode, String message) {
		Playlist servicePlaylist;
		if (playlist != null) {
			playlist.shuffleMode = newMode;
			if (newMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = newMode;
			if (newMode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist != null) {
					// The service's list is shuffled only when sameTracks reports it differs from
					// ours, which was just shuffled above.
					if (!servicePlaylist.sameTracks(playlist)) {
						servicePlaylist.shuffle();
					}
				} else {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(newMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", newMode.name());
				// commit writes synchronously, so the mode is stored before the toast appears.
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton image = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (image != null) {
			// SHUFFLE only retints the current icon; every other mode resets the icon and uses the
			// inactive tint.
			switch (shuffleMode) {
			case SHUFFLE:
				image.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
				break;
			case SEQUENTIAL:
				Drawable drawable = getResources().getDrawable(
					R.drawable.ic_shuffle_black_24dp);
				image.setImageDrawable(drawable);
				image.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
				break;
			default:
				drawable = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
				image.setImageDrawable(drawable);
				image.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * The service receives the mode through its setter, our playlist gets it as a field, and the
	 * preference stores its name for getRepeatMode.
	 */
	private void setRepeatMode(Playlist.RepeatMode newMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(newMode);
		}

		if (playlist != null) {
			playlist.repeatMode = newMode;
		}

		updateRepeatIndicator(newMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", newMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView image = (ImageView)findViewById(R.id.indicator_repeat);
		if (image != null) {
			Drawable drawable;
			// ONE_TRACK and ALL_TRACKS use the active tint with their own icons; OFF and anything
			// else show the plain repeat icon in the inactive tint.
			switch (repeatMode) {
			case ONE_TRACK:
				drawable = getResources().getDrawable(
					R.drawable.ic_repeat_one_black_24dp);
				image.setImageDrawable(drawable);
				image.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				drawable = getResources().getDrawable(
					R.drawable.ic_repeat_black_24dp);
				image.setImageDrawable(drawable);
				image.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
				image.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
				break;
			case OFF:
			default:
				drawable = getResources().getDrawable(
					R.drawable.ic_repeat_black_24dp);
				image.setImageDrawable(drawable);
				image.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Registers an empty playlist shell with the manager through setCurrentPlaylist, then sends
	 * EXPAND with the four track resource arrays and the file to save to. The spinner stays until
	 * PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent(
			"com.ZenbeRel.QiroaahMummarLengkap.Audio223144.PlaylistManager.action.EXPAND",
			null, getApplicationContext(),
			Audio223144_PlaylistManager.class);
		Playlist.PlaylistBuilder pb = new Playlist.PlaylistBuilder(this);
		pb.name = "Audio223144/playlist_26";
		pb.source = Playlist.PlaylistSource.AUTOMATIC;
		pb.shuffleMode = getShuffleMode();
		pb.repeatMode = getRepeatMode();
		pb.activityClassName = getClass().getName();
		// The shell goes into the manager's static slot before the intent is sent, so it is there
		// when the intent is handled.
		Audio223144_PlaylistManager.setCurrentPlaylist(pb.build());
		intent.putExtra(
			"com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.FILES_RES_ID",
			R.array.Audio223144_track_files);
		intent.putExtra(
			"com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Audio223144_track_titles);
		intent.putExtra(
			"com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Audio223144_track_descriptions);
		intent.putExtra(
			"com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Audio223144_track_types);
		intent.putExtra(
			"com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.FILENAME",
			"Audio223144_playlist.json");
		// Asks the manager to save the expanded list, so a later start can load it instead of
		// expanding again.
		intent.putExtra(
			"com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshSpinner();
	}

	/**
	 * Scrolls to the row saved by saveListPosition in this activity's own preferences, or to row 0
	 * if none was saved.
	 */
	private void restoreListPosition() {
 		int listIndex = 0;
		SharedPreferences prefs = getPreferences(0);
		if (prefs != null) {
			listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * Stores the first fully visible row, or 0 when no row is fully visible, together with the
	 * playlist's player state and current track.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}
			SharedPreferences prefs = getPreferences(0);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Creates the adapter on the first call and afterwards only swaps its playlist, then restores
	 * the scroll position and starts a cache pass. A pending autoplay runs only when the service
	 * is stopped or paused on another playlist; example: paused on this playlist, the request is
	 * dropped and the paused position kept. Without a bound service nothing is consumed here.
	 */
	private void updateAdapter() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(
					this,
					this,
					this,
					playlist,
					R.layout.audio_list_row_audio223144));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter)
					recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			restoreListPosition();
			startCacheSync();
			if (playlist != null) {
				if (audioService != null) {
					if (autoPlayTrack >= 0) {
						boolean samePlaylist = playlist.matches(audioService.getPlaylist());
						if (audioService.isStopped() ||
							(audioService.isPaused() && !samePlaylist)) {
							playTrack(autoPlayTrack);
						}
						// Reset even when the track was not started, so the request is used at
						// most once.
						autoPlayTrack = -1;
					} else {
						if (autoPlayPending) {
							boolean samePlaylist = playlist.matches(audioService.getPlaylist());
							if (audioService.isStopped() ||
								(audioService.isPaused() && !samePlaylist)) {
								playTrack(0);
							}
						}
					}
					autoPlayPending = false;
				}
			}
		}
	}

	@Override
	public void onItemClick(int position) {
		if (position >= 0) {
			playTrack(position);

			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);

					audioService.errorCount = 0;

					Intent intent = new Intent(
						audioService.getPlayAction(),
						null,
						this,
						audioService.getClass());
					// With no playlist the service is told to start track 0.
					intent.putExtra(
						"com.ZenbeRel.QiroaahMummarLengkap.extra.TRACK_INDEX",
						playlist != null ?
							playlist.getCurrentIndex() :
							0);
					intent.putExtra(
						"com.ZenbeRel.QiroaahMummarLengkap.extra.PLAYER_TYPE",
						0);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(
						audioService.getPauseAction(),
						null,
						this,
						audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(
						audioService.getStopAction(),
						null,
						this,
						audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				if (isPlayingCurrentPlaylist()) {
					startService(new Intent(
						audioService.getPreviousAction(),
						null,
						this,
						audioService.getClass()));
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					startService(new Intent(
						audioService.getNextAction(),
						null,
						this,
						audioService.getClass()));
				} else {
					if (playlist != null) {
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				// Shuffle toggles between SEQUENTIAL and SHUFFLE, each with its own toast.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(
						Playlist.ShuffleMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(
						Playlist.ShuffleMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
				switch (repeatMode) {
				case ALL_TRACKS:
					setRepeatMode(
						Playlist.RepeatMode.OFF,
						getString(R.string.repeat_is_off));
					break;
				case OFF:
					setRepeatMode(
						Playlist.RepeatMode.ONE_TRACK,
						getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(
						Playlist.RepeatMode.ALL_TRACKS,
						getString(R.string.repeating_all_songs));
					break;
				}
			}
		}
	}

	/**
	 * Selects the row in our playlist and, if the adapter has an item there and the service is
	 * bound, sends the service our playlist and a play intent for that index. If the binding was
	 * lost the same intent binds again; otherwise the controls are refreshed at once.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null) {
			item = (AudioItem)adapter.getItem(position);
		}
	    if (item != null) {
	    	if (audioService != null) {
				audioService.setPlaylist(playlist);

				audioService.errorCount = 0;
				audioService.setResumePending(false);

				Intent startIntent = new Intent(
					audioService.getPlayAction(), null, this,
					audioService.getClass());
				startIntent.putExtra(
					"com.ZenbeRel.QiroaahMummarLengkap.extra.TRACK_INDEX", position);
				startService(startIntent);
				// Clearing titleView lets updateSeekBar show the new track's now-playing text.
				titleView = null;
				if (!serviceBound) {
					bindRequested = true;
					bindService(startIntent, serviceConnection, Context.BIND_AUTO_CREATE);
				} else {
					updateSeekBar();
				}
			}
		}
	}

	// Context menu groups: 6 track info, 1 ringtone, 2 notification sound,
	// 3 alarm sound, 4 share.
	@Override
	public void onCreateContextMenu(ContextMenu menu, final int position) {
		// Each entry carries the row position as its item id, which onContextItemSelected reads
		// back. An invalid position yields no entries, and the ringtone entry also needs
		// telephony.
		if (playlist != null) {
			if (playlist.isValidIndex(position)) {
				AudioItem item = playlist.getItem(position);
				if (item != null) {
					menu.setHeaderTitle(item.title);
					menu.add(6,
						position, 0,
						R.string.audio_context_menu_track_info);
				} else {
					menu.setHeaderTitle(
						R.string.audio_context_menu_title);
				}

				if (ringtoneEnabled && hasTelephony()) {
					menu.add(
						1,
						position, 0, R.string.audio_context_menu_ringtone);
				}
				if (notificationEnabled) {
					menu.add(
						2,
						position, 0,
						R.string.audio_context_menu_notification_sound);
				}
				if (alarmEnabled) {
					menu.add(
						3,
						position, 0, R.string.audio_context_menu_alarm_sound);
				}
				if (shareEnabled) {
					menu.add(
						4,
						position, 0, R.string.audio_context_menu_share);
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		final int position = item.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(item);
		}

		switch (item.getGroupId()) {
		case 6: // Track info
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null) {
					// pendingItem must be set before showDialog(3), whose prepare step reads it to
					// start the fetch.
					pendingItem = audioItem;
					showDialog(3);
				}
			}
			break;
		case 1: // Ringtone
			if (ringtoneEnabled) {
				// With settings writable the storage permission is checked next; otherwise the
				// user is first sent to grant write-settings access, which returns through
				// onActivityResult.
				if (canWriteSettings()) {
					checkPermissionAndSetRingtone(
						1, position);
				} else {
					requestWriteSettingsAndSet(
						1, position);
				}
			}
			break;
		case 3: // Alarm sound
			if (alarmEnabled) {
				if (canWriteSettings()) {
					checkPermissionAndSetRingtone(
						3, position);
				} else {
					requestWriteSettingsAndSet(
						3, position);
				}
			}
			break;
		case 2: // Notification sound
			if (notificationEnabled) {
				if (canWriteSettings()) {
					checkPermissionAndSetRingtone(
						2, position);
				} else {
					requestWriteSettingsAndSet(
						2, position);
				}
			}
			break;
		case 4: // Share
			if (shareEnabled) {
				Intent intent = null;
				int stringId = 0;
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						// The share text comes from the row's item, not from the service, so any
						// row can be shared.
						String text = getNowPlayingText(audioItem);
						if (text.length() == 0) {
							text = getString(
								R.string.listening_to,
								AppNames.getAppName(this, defaultTitleRes));
						}
						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, text);
					} else {
						stringId = R.string.error_could_not_get_selected_item;
					}
				} else {
					stringId = R.string.error_no_playlist;
				}
				if (stringId != 0) {
					Toast.makeText(this, stringId, Toast.LENGTH_LONG).show();
				}
				if (intent != null) {
					startActivity(intent);
				}
			}
			break;
		case 11: // Download and play
			if (playlist != null) {
				final AudioItem audioItem = playlist.getItem(position);
				// Only remote items that are not live streams can be downloaded and then played.
				if (audioItem != null && audioItem.isRemote() &&
					!audioItem.type.isLiveStream()) {
					// Separate request codes keep the play and load PendingIntents apart, since
					// PendingIntents differing only in extras are treated as the same.
					int requestCode = RequestCodes.next();
					String title = audioItem.title;
					Intent intent = new Intent(
						"com.ZenbeRel.QiroaahMummarLengkap.audio.action.PLAY", null,
						this,
						AudioService.class);
					intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.TRACK_INDEX", position);
					intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.PLAYER_TYPE", 0);
					if (playlist != null) {
						intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.PLAYLIST_ID", playlist.id);
					}

					intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.PLAYLIST_MANAGER_PREFIX", Audio223144_PlaylistManager.getActionPrefix());

					if (title != null && !title.isEmpty()) {
						intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.TITLE", title);
					}
					final Intent loadIntent = Audio223144_PlaylistManager.
						createLoadIntent(
							this,
							"Audio223144_playlist.json");
					// The play intent also carries a PendingIntent that loads this playlist's
					// saved JSON file.
					intent.putExtra(
						"com.ZenbeRel.QiroaahMummarLengkap.extra.PLAYLIST_LOAD_INTENT",
						PendingIntent.getService(
							this,
							RequestCodes.next(),
							loadIntent, 0));
					final PendingIntent autoplayIntent = PendingIntent.
						getService(
							this,
							requestCode,
							intent, 0);
					if (autoplayIntent != null) {
						// A bound cache service is called directly; otherwise the same request
						// goes out as a DOWNLOAD intent with the autoplay PendingIntent.
						if (cacheService != null) {
							cacheService.downloadItem(
								audioItem.uri, false,
								true, autoplayIntent);
						} else {
							Intent downloadIntent = new Intent(
								"com.ZenbeRel.QiroaahMummarLengkap.AudioCache.action.DOWNLOAD",
								null,
								getApplicationContext(),
								AudioCacheService.class);
							downloadIntent.putExtra(
								"com.ZenbeRel.QiroaahMummarLengkap.extra.FROM_URI",
								audioItem.uri);
							downloadIntent.putExtra(
								"com.ZenbeRel.QiroaahMummarLengkap.extra.AUTOPLAY", true);
							downloadIntent.putExtra(
								"com.ZenbeRel.QiroaahMummarLengkap.extra.AUTOPLAY_INTENT",
								autoplayIntent);
							startService(downloadIntent);
						}

						getEventName();
						getActivityTitleForAnalytics();
					} else {
						Toast.makeText(this,
							R.string.error_unable_to_start_audio_service,
							Toast.LENGTH_LONG).show();
					}
				}
			}
			break;
		case 12: // Download
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null) {
					if (audioItem.isRemote()) {
						if (!audioItem.type.isLiveStream()) {
							// Download only: remote, non-live items go through the bound service
							// or a DOWNLOAD intent with AUTOPLAY false.
							if (cacheService != null) {
								cacheService.download(audioItem.uri);
							} else {
								Intent intent = new Intent(
									"com.ZenbeRel.QiroaahMummarLengkap.AudioCache.action.DOWNLOAD",
									null,
									getApplicationContext(),
									AudioCacheService.class);
								intent.putExtra(
									"com.ZenbeRel.QiroaahMummarLengkap.extra.FROM_URI",
									audioItem.uri);
								intent.putExtra(
									"com.ZenbeRel.QiroaahMummarLengkap.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
				}
			}
			break;
		case 13: // Cancel download
			// Cancelling needs the bound cache service; without it the request is dropped.
			if (playlist != null && cacheService != null) {
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null) {
					cacheService.cancelDownload(audioItem.uri);
				}
			}
			break;
		case 14:
		case 15: // Play
			playTrack(position);
			getEventName();
			getActivityTitleForAnalytics();
			break;
		case 19: // Delete
			if (playlist != null) {
				// Delete goes through the bound cache service, or through a DELETE intent when it
				// is not bound.
				if (cacheService != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						cacheService.deleteItem(audioItem.uri);
					}
				} else {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						Intent intent = new Intent(
							"com.ZenbeRel.QiroaahMummarLengkap.AudioCache.action.DELETE",
							null,
							getApplicationContext(),
							AudioCacheService.class);
						intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.FROM_URI",
							audioItem.uri);
						startService(intent);
					}
				}
			}
			break;
		case 16: // Pause
			// Pause and stop act only when our playlist matches the service's and the row is our
			// current one.
			if (audioService != null && playlist != null) {
				if (playlist.matches(audioService.getPlaylist()) &&
					playlist.isCurrentIndex(position)) {
					audioService.errorCount = 0;
					audioService.setResumePending(false);
					Intent startIntent = new Intent(
						audioService.getPauseAction(), null, this,
						audioService.getClass());
					startService(startIntent);
				}
			}
			break;
		case 17: // Stop
			if (audioService != null && playlist != null) {
				if (playlist.matches(audioService.getPlaylist()) &&
					playlist.isCurrentIndex(position)) {
					audioService.errorCount = 0;
					audioService.setResumePending(false);
					Intent startIntent = new Intent(
						audioService.getStopAction(), null, this,
						audioService.getClass());
					startService(startIntent);
				}
			}
			break;
		case 18: // Rewind to start
			// Rewind seeks to 0 when the row is current in the playlist the service holds and
			// resets its stored progress; other rows only get the stored progress reset, and the
			// list is redrawn when something changed.
			if (audioService != null && playlist != null) {
				boolean refreshList = false;
				if (playlist.matches(audioService.getPlaylist()) &&
					playlist.isCurrentIndex(position)) {
					audioService.errorCount = 0;
					audioService.setResumePending(false);
					audioService.seekTo(0);
					if (cacheService != null) {
						cacheService.setItemProgress(
							playlist.getItemUri(position), 0);
					}
					refreshList = true;
				} else {
					if (cacheService != null) {
						cacheService.setItemProgress(
							playlist.getItemUri(position), 0);
						refreshList = true;
					}
				}
				if (refreshList) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;
		default:
			return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * Stores the request and checks storage permission. Granted: the group maps to a ringtone type
	 * (1 to 1, 2 to 2, 3 to 4) and the request is cleared. Not granted: a permission request goes
	 * out with the group as its request code, after an explanation dialog when the platform asks
	 * for one, and onRequestPermissionsResult finishes it.
	 */
	private void checkPermissionAndSetRingtone(int type, int position) {
		permissionRequestCode = type;
		permissionRequestArg = position;
		String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
		int permissionCheck = ContextCompat.checkSelfPermission(
			this,
			permission);
		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
				permission)) {
				showConfirmDialog(
					getString(
						R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(
									Audio223144.this,
									new String [] {
										Manifest.permission.
											WRITE_EXTERNAL_STORAGE},
									permissionRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								permissionRequestCode = -1;
								permissionRequestArg = -1;
								break;
							}
						}

					},
					new DialogInterface.OnCancelListener() {

						@Override
						public void onCancel(DialogInterface dialogInterface) {
							permissionRequestCode = -1;
							permissionRequestArg = -1;
						}

					});
			} else {
				ActivityCompat.requestPermissions(this,
					new String [] { permission },
					type);
			}
		} else {
			switch (type) {
			case 1:
				setRingtone(position, 1);
				break;
			case 2:
				setRingtone(position, 2);
				break;
			case 3:
				setRingtone(position, 4);
				break;
			default:
				break;
			}
			permissionRequestCode = -1;
			permissionRequestArg = -1;
		}
	}

	/**
	 * After the user confirms, opens the system write-settings screen for this package with
	 * request code 50; onActivityResult resumes with the stored request. Cancel or dismissal
	 * clears it.
	 */
	private void requestWriteSettingsAndSet(int type, int position) {
		permissionRequestCode = type;
		permissionRequestArg = position;
		showConfirmDialog(
			getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(
							android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:" + "com.ZenbeRel.QiroaahMummarLengkap"));
						startActivityForResult(intent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						permissionRequestCode = -1;
						permissionRequestArg = -1;
						break;
					}
				}

			},
			new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialogInterface) {
					permissionRequestCode = -1;
					permissionRequestArg = -1;
				}

			});
	}

	/**
	 * The same listener handles both buttons and tells them apart by its which argument.
	 */
	private void showConfirmDialog(String message,
		DialogInterface.OnClickListener onClickListener,
		DialogInterface.OnCancelListener onCancelListener) {

		new AlertDialog.Builder(this).setMessage(message).
			setPositiveButton(android.R.string.ok, onClickListener).
			setNegativeButton(android.R.string.cancel, onClickListener).
			setOnCancelListener(onCancelListener).
			create().
			show();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
		case 1:
			if (grantResults.length > 0 && grantResults[0]
				== PackageManager.PERMISSION_GRANTED) {
				setRingtone(permissionRequestArg, 1);
			}
			break;
		case 2:
			if (grantResults.length > 0 && grantResults[0]
				== PackageManager.PERMISSION_GRANTED) {
				setRingtone(permissionRequestArg, 2);
			}
			break;
		case 3:
			if (grantResults.length > 0 && grantResults[0]
				== PackageManager.PERMISSION_GRANTED) {
				setRingtone(permissionRequestArg, 4);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode,
				permissions, grantResults);
			break;
		}
		permissionRequestCode = -1;
		permissionRequestArg = -1;
	}

	@Override
	public void onActivityResult(int code, int resultCode,
			Intent intent) {
		switch (code) {
		case 50: // Write settings request
			if (canWriteSettings()) {
				if (permissionRequestCode != -1 &&
					permissionRequestArg != -1) {
					checkPermissionAndSetRingtone(
						permissionRequestCode, permissionRequestArg);
				}
			} else {
				permissionRequestCode = -1;
				permissionRequestArg = -1;
			}
			break;
		}

		super.onActivityResult(code, resultCode, intent);
	}

	/**
	 * Checks in order: external storage mounted, playlist present, valid row, not a live stream,
	 * and telephony for a phone ringtone, each failure with its own toast. On success
	 * SetRingtoneService receives the item, the playlist folder and the type, and reports back
	 * with RINGTONE_SET or ERROR.
	 */
	private void setRingtone(int position, int ringtoneType) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem selectedItem = null;
				if (playlist.isValidIndex(position)) {
					selectedItem = playlist.getItem(position);
				}
				if (selectedItem != null) {
					if (selectedItem.type.isLiveStream()) {
						Toast.makeText(this, getString(
							R.string.unable_to_set_live_stream,
							getSetTypeLabel(ringtoneType)),
							Toast.LENGTH_LONG).show();
					} else {
						// Notification and alarm sounds (types 2 and 4) need no telephony; only
						// type 1 does.
						boolean canSetCellRingtone =
							hasTelephony() ||
							ringtoneType != 1;

						if (canSetCellRingtone) {
							Intent intent = new Intent(
								this,
								SetRingtoneService.class);
							intent.putExtra(
								"com.ZenbeRel.QiroaahMummarLengkap.SetRingtoneService.AUDIO_ITEM",
								selectedItem);
							intent.putExtra(
								"com.ZenbeRel.QiroaahMummarLengkap.SetRingtoneService.AUDIO_FOLDER",
								playlist.folder);
							intent.putExtra(
								"com.ZenbeRel.QiroaahMummarLengkap.SetRingtoneService.RINGTONE_TYPE",
								ringtoneType);
							startService(intent);
						} else {
							Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
						}
					}
				} else {
					Toast.makeText(this,
						R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this,
					R.string.error_no_playlist,
					Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this,
				getString(
					R.string.unable_to_set_no_external_storage,
					getSetTypeLabel(ringtoneType)),
				Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * One Toast is reused, so fast repeated toggles replace its text instead of queuing several.
	 */
	private void showToast(String newText) {
		if (newText != null && newText.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(newText);
				toast.show();
			}
		}
	}

	/**
	 * Expands the refresh action at once when the menu exists; otherwise startProgressWhenReady
	 * makes onCreateOptionsMenu do it.
	 */
	private void showRefreshSpinner() {
		boolean pendingStart = true;
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			pendingStart = false;
		}
		startProgressWhenReady = pendingStart;
	}

	private void hideRefreshSpinner() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * The manager takes the playlist from its static slot, so it is set just before the SAVE
	 * intent goes out.
	 */
	private void savePlaylist() {
		Intent intent = new Intent(
			"com.ZenbeRel.QiroaahMummarLengkap.Audio223144.PlaylistManager.action.SAVE",
			null, this,
			Audio223144_PlaylistManager.class);
		intent.putExtra(
			"com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.FILENAME",
			"Audio223144_playlist.json");
		Audio223144_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	// Hands a freshly loaded playlist to the audio service, keeping the
	// track that is currently playing selected.
	private void syncServicePlaylist(Playlist newPlaylist) {
		// When the service holds a different instance that matches the new list, its current track
		// carries over: the service's index is kept when it still names the playing item,
		// otherwise the playing item is searched by identity, then by uri. Example: index -1 while
		// X plays and X at 5 in the new list selects 5. A service list matching neither is left
		// untouched.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepareComparison();
				if (!servicePlaylist.isSame(playlist)) {
					if (!servicePlaylist.matches(newPlaylist)) {
						return;
					}
					int trackIndex = servicePlaylist.getCurrentIndex();
					if (trackIndex == -1 || !AudioItem.areSame(
						servicePlaylist.getItem(trackIndex),
						audioService.getCurrentItem())) {
						AudioItem nowPlaying = audioService.getCurrentItem();
						if (nowPlaying != null) {
							trackIndex = newPlaylist.indexOf(nowPlaying);
							if (trackIndex == -1) {
								trackIndex = newPlaylist.indexOfUri(nowPlaying.uri);
							}
						} else {
							trackIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(trackIndex)) {
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}
				// The service's playback state is copied so the list shows the right state for the
				// current row.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.errorCount = 0;
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdHelper.reset();
			PlaylistStatus playlistStatus = Audio223144_PlaylistManager.
				readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	public void onDestroy() {
		// Called before the activity is destroyed
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		pendingItem = null;
		if (blinker != null) {
			blinker.stop();
		}
		audioService = null;

		super.onDestroy(); // Always call the superclass
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem subMenuItem = menu.findItem(R.id.shuffle_mode);
		if (subMenuItem != null) {
			SubMenu subMenu = subMenuItem.getSubMenu();
			if (subMenu != null) {
				int itemId;
				Playlist.ShuffleMode mode = getShuffleMode();
				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
					itemId = R.id.shuffle_mode_off;
				} else {
					itemId = R.id.shuffle_mode_on;
				}
				subMenuItem = subMenu.findItem(itemId);
				if (subMenuItem != null) {
					subMenuItem.setChecked(true);
				}
			}
		}

		subMenuItem = menu.findItem(R.id.repeat_mode);
		if (subMenuItem != null) {
			SubMenu subMenu = subMenuItem.getSubMenu();
			if (subMenu != null) {
				int itemId = R.id.repeat_mode_off;
				Playlist.RepeatMode mode = getRepeatMode();
				switch (mode) {
				case ONE_TRACK:
					itemId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					itemId = R.id.repeat_mode_all;
					break;
				}
				subMenuItem = subMenu.findItem(itemId);
				if (subMenuItem != null) {
					subMenuItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (showShareAction) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(
						MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(
						R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshSpinner();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean rc = true;
		Playlist.RepeatMode rm;
		Playlist.ShuffleMode sm;
		switch (item.getItemId()) {
		case R.id.refresh:
			saveListPosition();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			break;
		case R.id.goto_current_track:
			Toast.makeText(this,
				R.string.no_current_track,
				Toast.LENGTH_LONG).show();
			break;
		case R.id.shuffle_mode_off:
			sm = Playlist.ShuffleMode.SEQUENTIAL;
			setShuffleMode(sm, null);
			rc = false;
			break;
		case R.id.shuffle_mode_on:
			sm = Playlist.ShuffleMode.SHUFFLE;
			setShuffleMode(sm, null);
			rc = false;
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				rm = Playlist.RepeatMode.OFF;
				setRepeatMode(rm, null);
			} else {
				rc = false;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				rm = Playlist.RepeatMode.ONE_TRACK;
				setRepeatMode(rm, null);
			} else {
				rc = false;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				rm = Playlist.RepeatMode.ALL_TRACKS;
				setRepeatMode(rm, null);
			} else {
				rc = false;
			}
			break;
		case R.id.share:
			String text = "";
			// Prefers the service's now-playing text while it is prepared, adding the uri of a
			// remote track; otherwise our playlist's current item is described, and the app name
			// is the last fallback.
			if (audioService != null && audioService.isPrepared()) {
				String title = audioService.getNowPlayingText();
				if (title != null && title.length() > 0 &&
					!title.equals(getString(R.string.no_track))) {
					text = getString(R.string.listening_to, title);
				}
				AudioItem audioItem = audioService.getCurrentItem();
				if (audioItem != null) {
					if (audioItem.isRemote()) {
						if (text.length() > 0) {
							text += " ";
						}
						text += audioItem.uri;
					}
				}
			} else {
				if (playlist != null) {
					if (playlist.getCurrentIndex() != -1) {
						AudioItem audioItem = playlist.getCurrentItem();
						text = getNowPlayingText(audioItem);
					}
				}
			}

			if (text.length() == 0) {
				text = getString(R.string.listening_to, AppNames.getAppName(this, defaultTitleRes));
			}

			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, text);
			startActivity(intent);
			break;
		case R.id.stop:
			if (audioService != null) {
				startService(new Intent(
					audioService.getStopAction(), null,
					this, audioService.getClass()));
			}
			break;
		 default:
			rc = false;
			break;
		}
		return rc ? rc : super.onOptionsItemSelected(item);
	}

	/*
	 * Receives broadcasts from the playlist manager.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		/**
		 * LOADED and EXPANDED replace our playlist with the manager's, keep the saved modes, sync
		 * the service and redraw; LOADED also saves and restarts the pause blink, EXPANDED hides
		 * the spinner. NOT_LOADED starts an expansion.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.ZenbeRel.QiroaahMummarLengkap.Audio223144.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Decided before the swap: the service is updated only if bound and holding either
				// no playlist or one matching the old list, so playback of another list is left
				// alone.
				boolean updateService = true;
				if (audioService == null ||
					(audioService.getPlaylist() != null &&
					!audioService.getPlaylist().matches(playlist))) {
					updateService = false;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist =
					Audio223144_PlaylistManager.
					getCurrentPlaylist();

				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					updateAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// Writes the loaded list back with the current modes.
					savePlaylist();
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.errorCount = 0;
					}
					updateSeekBar();
					if (audioService != null) {
						if (isPlayingCurrentPlaylist()) {
							if (audioService.getState() == AudioService.PlaybackState.Paused) {
								if (blinker != null) {
									blinker.start();
								}
							}
						}
					}
				}
			} else if ("com.ZenbeRel.QiroaahMummarLengkap.Audio223144.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved playlist yet: expand it so it gets saved.
				expandPlaylist();
			} else if ("com.ZenbeRel.QiroaahMummarLengkap.Audio223144.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean updateService = true;
				if (audioService == null ||
					(audioService.getPlaylist() != null &&
					!audioService.getPlaylist().matches(playlist))) {
					updateService = false;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio223144_PlaylistManager.
					getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					updateAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.errorCount = 0;
					}
				}
				hideRefreshSpinner();
			} else if (!"com.ZenbeRel.QiroaahMummarLengkap.Audio223144.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
				&& "com.ZenbeRel.QiroaahMummarLengkap.Audio223144.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only the ERROR action reaches here; its status extra must name a PlaylistStatus
				// constant, and only ERROR_EXPANDING stops the spinner.
				String statusString = intent.getStringExtra(
					"com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(
						statusString);
					switch (status) {
					case ERROR_EXPANDING:
						hideRefreshSpinner();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	/*
	 * Receives broadcasts from the cache service.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}

	}

 	/**
 	 * Background pass that reconciles the cache record of each playlist item with files on disk
 	 * and with what the service plays, returning whether any record changed so the list is
 	 * redrawn. The activity field must be set before execute, and the loop stops early once the
 	 * task is cancelled.
 	 */
 	final class CacheSyncTask extends AsyncTask {
		Audio223144 activity;

		@Override
		protected void onCancelled() {
		}

		@Override
		protected Object doInBackground(Object[] params) {
			boolean itemFound = false;
			// Snapshots of the activity's fields; the background thread works on these while the
			// UI may replace them.
			Playlist playlist = activity.playlist;
			AudioService audioService = activity.audioService;
			if (playlist != null && activity.cacheService != null) {
				boolean cacheAvailable =
					CachePolicy.isCachingEnabled();
				boolean downloadingAllowed = CachePolicy.isDownloadAllowed();
				if (audioService != null) {
					boolean isCurrentPlaylist = playlist.
						matches(audioService.getPlaylist());
					AudioItem nowPlaying;
					if (isCurrentPlaylist) {
						nowPlaying = audioService.getCurrentItem();
					} else {
						// When the service plays another playlist, the empty item matches no row,
						// so nothing counts as now playing.
						nowPlaying = AudioItem.empty();
					}
					int playlistLength = playlist.size();
					for (int i = 0; i < playlistLength && !isCancelled(); i++) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							boolean isNowPlaying = item.matches(nowPlaying);
							boolean exists = activity.cacheService.isItemAvailable(item.uri);
							if (exists) {
								CacheItem cacheItem = activity.cacheService.getItem(item.uri);
								// A downloaded flag is kept only while caching is enabled and the
								// named file exists; otherwise it is cleared.
								if (cacheItem.downloaded) {
									boolean removeFromCurrentList = true;
									if (cacheAvailable) {
										if (activity.cacheService != null) {
											if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
												File existingLocalFile = new
													File(activity.cacheService.
													getItemPath(cacheItem.fileName));
												if (existingLocalFile.exists()) {
													// File is in the cache dir.
													removeFromCurrentList = false;
												}
											}
										}
									}
									if (removeFromCurrentList) {
										activity.cacheService.setItemFlag(item.uri, false);
										itemFound = true;
									}
								} else if (cacheItem.status == CacheItem.CacheState.DOWNLOADED) {
									boolean fileExists = false;
									if (cacheAvailable) {
										if (activity.cacheService != null) {
											if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
												File existingLocalFile = new
													File(activity.cacheService.
													getItemPath(cacheItem.fileName));
												if (existingLocalFile.exists()) {
													// File is in the cache dir.
													fileExists = true;
												}
											}
										}
									}
									if (fileExists) {
										activity.cacheService.setItemFlag(item.uri, true);
									} else {
										activity.cacheService.setItemStatus(item.uri, CacheItem.CacheState.NONE);
									}
									itemFound = true;
								}
								CacheItem.CacheState status = cacheItem.status;
								// Queued items start downloading when downloads are allowed and
								// the item is remote and not live; otherwise a PLAYING or
								// STREAMING record on a row that is not now playing becomes
								// STOPPED.
								if (downloadingAllowed && status == CacheItem.CacheState.QUEUED) {
									if (item.isRemote()) {
										if (!item.type.isLiveStream()) {
											activity.cacheService.download(item.uri);
										}
									}
								} else {
									if (status == CacheItem.CacheState.PLAYING ||
										status == CacheItem.CacheState.STREAMING) {
										if (!isCurrentPlaylist || !isNowPlaying) {
											activity.cacheService.setItemStatus(item.uri, CacheItem.CacheState.STOPPED);
											itemFound = true;
										}
									}
								}
							}
							// The now-playing row gets STREAMING, PLAYING or PAUSED from the
							// service; a stopped service leaves it unchanged.
							if (isCurrentPlaylist && isNowPlaying) {
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										activity.cacheService.setItemStatus(item.uri, CacheItem.CacheState.STREAMING);
										itemFound = true;
									} else {
										activity.cacheService.setItemStatus(item.uri, CacheItem.CacheState.PLAYING);
										itemFound = true;
									}
								} else {
									if (audioService.isPaused()) {
										activity.cacheService.setItemStatus(item.uri, CacheItem.CacheState.PAUSED);
										itemFound = true;
									}
								}
							}
						}
					}
				} else {
					// Without a service only the file checks run; continue skips marking a change
					// for rows whose file is present or whose status needs no fix.
					int playlistLength = playlist.size();
					for (int i = 0; i < playlistLength && !isCancelled(); i++) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							boolean exists = activity.cacheService.isItemAvailable(item.uri);
							if (exists) {
								CacheItem cacheItem = activity.cacheService.getItem(item.uri);
								if (cacheItem.downloaded) {
									boolean removeFromCurrentList = true;
									if (cacheAvailable) {
										if (activity.cacheService != null) {
											if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
												File existingLocalFile = new
													File(activity.cacheService.
													getItemPath(cacheItem.fileName));
												if (existingLocalFile.exists()) {
													// File is in the cache dir.
													removeFromCurrentList = false;
												}
											}
										}
									}
									if (removeFromCurrentList) {
										activity.cacheService.setItemFlag(item.uri, false);
									} else {
										continue;
									}
								} else if (cacheItem.status == CacheItem.CacheState.DOWNLOADED) {
									boolean fileExists = false;
									if (cacheAvailable) {
										if (activity.cacheService != null) {
											if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
												File existingLocalFile = new
													File(activity.cacheService.
													getItemPath(cacheItem.fileName));
												if (existingLocalFile.exists()) {
													// File is in the cache dir.
													fileExists = true;
												}
											}
										}
									}
									if (fileExists) {
										activity.cacheService.setItemFlag(item.uri, true);
									} else {
										activity.cacheService.setItemStatus(item.uri, CacheItem.CacheState.NONE);
									}
								} else {
									continue;
								}
								itemFound = true;
							}
						}
					}
				}
			} else if (playlist != null) {
				AudioCacheService service = activity.cacheService;
			}
			return itemFound;
		}

		@Override
		protected void onPostExecute(Object result) {
			boolean itemFound = ((Boolean)result).booleanValue();

			if (!isCancelled() && itemFound) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	/*
	 * Receives broadcasts from the audio service.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		/**
		 * Ignores every broadcast while the service holds another playlist. State changes adjust
		 * buttons, seek bar, blink and title and then redraw the list; position, text and error
		 * broadcasts update one view each.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingCurrentPlaylist()) {
				return;
			}

			if ("com.ZenbeRel.QiroaahMummarLengkap.broadcast.STATE_CHANGED".equals(action)) {
				String newState = intent.getStringExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.STATE");
				intent.getIntExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.PLAYER_TYPE", 0);
				// valueOf expects the STATE extra to hold a PlaybackState name.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(newState);

				switch (state) {
				case Stopped: {
						if (seekBar == null) {
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						stopBlink();
						// On stop the title is blanked unless no_track is showing.
						String t = statusText;
						if (t != null &&
							!t.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
					}
					break;

				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					// The pause button shows while the track is still preparing.
					updatePlayPauseButtons(true);
					stopBlink();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					break;

				case Playing:
					// updateSeekBar also starts the progress loop now that playback runs.
					updateSeekBar();
					updatePlayPauseButtons(true);
					stopBlink();
					break;

				case Paused:
					updatePlayPauseButtons(false);
					if (blinker != null) {
						blinker.start();
					}
					break;

				default:
					break;
				}

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.ZenbeRel.QiroaahMummarLengkap.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// A broadcast without the extra moves the bar to 0.
					int progress = intent.getIntExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.SEEK_POSITION", 0);
					seekBar.setProgress(progress);
					setCurrentTime(TimeFormatter.format(progress));
				}
			} else if ("com.ZenbeRel.QiroaahMummarLengkap.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.NOW_PLAYING_TEXT");
				// Empty text falls back to no_track; with the service stopped and another title
				// showing, the title is blanked instead. Example: stopped with "Song" shown, a new
				// text blanks the title.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else {
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
						String t = statusText;
						if (t != null &&
							!t.equals(getString(R.string.no_track))) {
							nowPlayingText = "";
						}
					}
				}
				setTrackTitle(nowPlayingText);
			} else if (!"com.ZenbeRel.QiroaahMummarLengkap.broadcast.TRACK_CHANGED".equals(action)
				&& "com.ZenbeRel.QiroaahMummarLengkap.broadcast.ERROR".equals(action)) {
				String displayText = intent.getStringExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.ERROR_MESSAGE");
				// A missing message leaves the title unchanged.
				if (displayText != null) {
					setTrackTitle(displayText);
				}
			}
		}

	}

	/*
	 * Receives broadcasts from the ringtone setup service.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.ZenbeRel.QiroaahMummarLengkap.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.ZenbeRel.QiroaahMummarLengkap.SetRingtoneService.ERROR".equals(action);
			}
		}
	}
}
