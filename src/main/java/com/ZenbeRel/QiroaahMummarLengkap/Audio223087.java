/*
 * Drives a playlist screen for audio tracks: it builds or loads a Playlist, shows it in a
 * RecyclerView, and sends play, pause, stop, next and previous requests to a bound AudioService as
 * started-service intents that carry an action and a track index. A playlist comes straight from
 * the resource arrays, or, when it is expandable, from a playlist-manager service that loads,
 * expands and saves a JSON file and answers with local broadcasts handled by
 * PlaylistManagerReceiver. onStart binds the audio and cache services and registers three
 * receivers, and onStop undoes each of those, so those references are only live between the two
 * calls. Shuffle and repeat choices persist in private SharedPreferences and are pushed to both
 * the local playlist and the service's playlist. Context-menu groups lead to ringtone setting
 * behind storage and system-settings permission flows, sharing, track info dialogs and cache
 * downloads.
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
import android.content.res.AssetFileDescriptor;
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
 * Activity that serves as the click listener for the transport buttons and as the item-click and
 * context-menu listener for its PlaylistAdapter; the playlist field is the list shown, and it is
 * replaced when the service already holds a matching playlist or the manager delivers a new one.
 */
public class Audio223087 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * Name of the SharedPreferences file that holds the shuffle and repeat modes; the list
	 * position and player state go instead to getPreferences(MODE_PRIVATE), a separate
	 * per-activity file.
	 */
	private static final String PREFERENCES_NAME
			= "com.ZenbeRel.QiroaahMummarLengkap.AudioActivity";
	/**
	 * Keys inside that file; the values are enum names read back with valueOf, so a stored name
	 * that no longer matches a constant would throw when read.
	 */
	private static final String PREFS_PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String PREFS_REPEAT_MODE = "REPEAT_MODE";
	/**
	 * Key in the activity preferences for the first fully visible list row, written in
	 * saveListPosition and scrolled back to on each refreshTrackList.
	 */
	private static final String KEY_LIST_INDEX = "listIndex";
	/**
	 * Bundle keys written in onSaveInstanceState and read back in onCreate with the matching
	 * getter, so a key, its put call and its get call must change together.
	 */
	private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String KEY_LAST_BAD_HTML = "LastBad7Html";
	private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String KEY_PROGRESS_ACTION_READY = "StartProgressWhenActionReady";
	private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String KEY_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
	private static final String KEY_NOW_PLAYING_STATUS_TEXT = "StatusText";

	/**
	 * File the playlist manager loads from and saves to; the same name goes into the load, save
	 * and expand intents and into the reload intent built for cached auto-play.
	 */
	private static final String PLAYLIST_FILENAME = "Audio223087_playlist.json";

	/**
	 * Managed-dialog ids handled by onCreateDialog and onPrepareDialog; showing the progress
	 * dialog starts the metadata fetch, and the info dialog displays the result.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_PROGRESS_GETTING_TRACK_INFO = 3;

	/**
	 * Request codes for the storage permission request; each also selects the RingtoneManager type
	 * when the grant comes back, and their values 1 to 3 equal the context-menu group ids for
	 * ringtone, notification and alarm.
	 */
	private static final int RINGTONE_PERMISSION_REQUEST_RINGTONE = 1;
	private static final int RINGTONE_PERMISSION_REQUEST_NOTIFICATION_SOUND = 2;
	private static final int RINGTONE_PERMISSION_REQUEST_ALARM_SOUND = 3;
	/**
	 * Request code for the system write-settings screen; onActivityResult checks for it to resume
	 * a parked ringtone request.
	 */
	private static final int WRITE_SETTINGS_ACTIVITY_REQUEST_CODE = 50;

	private static boolean sFirstRun = true;
	/**
	 * Shared by every instance of this screen; isParentReachable delegates to it.
	 */
	private static AndromoActivity.ParentChecker andromoHelper = new AndromoActivity.ParentChecker();

	/**
	 * -1 means unset; onCreate replaces it with AppNames.getAppNameResId, the label's string
	 * resource that the share text passes to AppNames.getAppName.
	 */
	int startTrackIndex = -1;

	/**
	 * Request code and playlist position of a ringtone request that waits on a dialog, the
	 * settings screen or the permission result; -1 in either means nothing is pending, and each
	 * outcome path resets both.
	 */
	private int pendingRequestCode = -1;
	private int pendingRequestType = -1;

	/**
	 * Track info dialog state; these strings fill the dialog in onPrepareDialog and go into the
	 * saved instance state, so the dialog can be rebuilt after recreation.
	 */
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * Item whose info is being fetched; it is set by the context-menu choice, cleared by
	 * showTrackInfo, a cancel or a load error, and saved so a recreated activity knows a fetch was
	 * under way.
	 */
	AudioItem pendingTrackItem;

	private int toolbarColor;
	/**
	 * Scroll offset of the info dialog's ScrollView, captured in onSaveInstanceState while the
	 * dialog shows and reapplied after the description text is set.
	 */
	int trackInfoScrollY;
	/**
	 * Last text given to setTrackTitleText, kept even when the view is missing, so it can be
	 * restored after recreation and compared with the no_track string.
	 */
	private String statusText;

	/**
	 * Uri that isTrackChanged compares against; a live stream whose uri equals it skips the
	 * metadata fetch and shows the empty info instead. It is saved and restored with the instance
	 * state.
	 */
	volatile String lastBadHtml;

	private View trackInfoView;
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Set when progress should show but the refresh menu item does not exist yet;
	 * onCreateOptionsMenu checks it and starts the progress then.
	 */
	private boolean progressWhenReady;
	/**
	 * Running metadata task, kept so the progress dialog's cancel listener and onDestroy can
	 * cancel it.
	 */
	MetadataTask trackInfoTask;
	private CacheStatus cacheStatus;

	private Playlist playlist;

	/**
	 * Decides in onCreateOptionsMenu whether the refresh item stays in the menu; it only becomes
	 * true when the playlist was found to be expandable.
	 */
	private boolean needRefreshAction;

	protected LinearLayoutManager layoutManager;
	protected RecyclerView recyclerView;

	/**
	 * Set from the binder in onServiceConnected and cleared in onDestroy; many paths check it for
	 * null because the bind completes asynchronously after onStart.
	 */
	private AudioService audioService;
	/**
	 * Holds bindService's return value, then is set true again on connect; onStop unbinds only
	 * while it is true.
	 */
	private boolean cacheBound;
	private AudioCacheService audioCacheService;

	private PlaylistManagerReceiver playlistManagerReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private CacheSyncTask cacheSyncTask;
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * True when the track arrays describe a folder that the playlist manager can expand; it
	 * switches between the manager-driven flow and the in-memory build in onCreate, and gates
	 * saving in onStop and reloading in onRestart.
	 */
	private boolean playlistExpandable;
	private boolean retainingInstance;
	private SeekBar seekBar;
	private TextView totalTimeView;
	private TextView currentTimeView;
	private TextView trackTitleView;
	/**
	 * Null until onCreateOptionsMenu keeps the refresh item; expanding its action view is the
	 * progress display for playlist expansion.
	 */
	private MenuItem refreshMenuItem;

	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Reused by showToast, which only swaps its text before each show.
	 */
	private Toast toast = null;

	/**
	 * Colors for active and inactive controls; the initial constant is replaced when onCreate
	 * calls applyToolbarTheme, and again on each toolbar swatch.
	 */
	private int tintColor = -536870913;
	private int accentColor = -536870913;

	/**
	 * bindRequested stops onStart and playTrackAt from binding a second time before
	 * onServiceConnected sets serviceBound; onStop clears both after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;

	/**
	 * Switches for which context-menu entries appear and which selections act; nothing in this
	 * class changes them from true.
	 */
	private boolean ringtoneAllowed = true;
	private boolean notificationAllowed = true;
	private boolean alarmAllowed = true;

	private boolean shareAllowed = true;
	private boolean showShareAction = true;

	/**
	 * Flipped by each blink run; the run shows the time view when it is true, so successive runs
	 * alternate the view between visible and invisible.
	 */
	private boolean progressVisible = false;
	private boolean autoPlayPending;
	/**
	 * Track index from the AutoPlayTrack intent extra on a fresh start, -1 meaning none; it is
	 * consumed by whichever of onServiceConnected or refreshTrackList first has both a playlist
	 * and the service.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Created while the activity is constructed on the main thread, so runnables posted to it
	 * touch views on that thread.
	 */
	private final Handler mainHandler = new Handler();
	private int lastRotation = -1;

	/**
	 * Wires the transport buttons and the list, restores dialog and title state from the bundle,
	 * then either builds the playlist in memory from the resource arrays or leaves it to the
	 * playlist manager. For an expandable playlist the list stays empty until the manager
	 * broadcasts a loaded or expanded playlist. Auto-play is read from the intent only on a fresh
	 * start, so a rotation does not restart playback.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Perform standard create procedure
		super.onCreate(savedInstanceState);

		// Get local broadcast manager
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		// Set toolbar title
		setToolbarTitle(R.string.Audio223087_activity_title);

		// Set up music control buttons
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);

		// Inflating swaps the stub for the music_controls layout; with NO_ID the inflated root
		// keeps the id from its own layout rather than taking one from the stub.
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);

			View inflated = stub.inflate();

			if (inflated == null)
			{
				stub.setVisibility(View.GONE);
			}
		}

		// Buttons are looked up lazily and cached; updatePlayPauseButtons repeats the same lookup,
		// so either may run first.
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		// Each control gets this activity as listener, and onClick tells them apart by view id; a
		// control missing from the layout is simply skipped.
		ImageButton prev = (ImageButton) findViewById(R.id.prev);

		if (prev != null)
		{
			prev.setOnClickListener(this);
		}

		ImageButton next = (ImageButton) findViewById(R.id.next);

		if (next != null)
		{
			next.setOnClickListener(this);
		}

		ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);

		if (shuffle != null)
		{
			shuffle.setOnClickListener(this);
		}

		ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);

		if (repeat != null)
		{
			repeat.setOnClickListener(this);
		}

		// Set up recycler view
		recyclerView = (RecyclerView)findViewById(R.id.recycler);

		// Set up recycler view properties
		recyclerView.setHasFixedSize(true);

		// Set up recycler view layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (startTrackIndex == -1)
		{
			startTrackIndex = AppNames.getAppNameResId(this);
		}

		// Restore previous instance state
		boolean needTrackInfo = false;

		// Restored fields mirror onSaveInstanceState; needTrackInfo becomes true if the info
		// dialog was open or a fetch was still pending, which changes the maximum playlist age
		// used below.
		if (savedInstanceState != null)
		{
			// Restore views
			showingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
			needTrackInfo = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString(KEY_LAST_BAD_HTML);
			pendingTrackItem = savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);

			if (pendingTrackItem != null)
			{
				needTrackInfo = true;
			}

			trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);

			statusText = savedInstanceState.getString(KEY_NOW_PLAYING_STATUS_TEXT);

			// The title view may not be found yet; setTrackTitleText stores the text in statusText
			// either way.
			if (statusText != null)
			{
				setTrackTitleText(statusText);
			}

			// Restored so a menu created after recreation can still show progress for an expansion
			// that is still running.
			progressWhenReady = savedInstanceState.getBoolean(KEY_PROGRESS_ACTION_READY);
			needRefreshAction = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_EXPANDABLE);
		}

		// Get intent data
		Intent intent = getIntent();

		// Reading the extras only when there is no saved state means a recreated activity does not
		// auto-play the same track again.
		if (intent != null && savedInstanceState == null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		// Assume that track auto play not pending
		autoPlayPending = false;

		// If we don't have the JSON playlist file...
		if (!Audio223087_PlaylistManager.isLoadingOrExpanding(this))
		{
			// See if a folder playlist is expandable
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio223087_track_types, R.array.Audio223087_track_files);

			// The list fills only when the manager later broadcasts PLAYLIST_LOADED, or
			// PLAYLIST_NOT_LOADED followed by an expansion. The maximum age passed is 86400000 ms,
			// 24 hours, unless track info is showing or pending, in which case it is 0.
			if (playlistExpandable)
			{
				// Need the refresh button
				needRefreshAction = true;

				// Generate playlist from folder
				startPlaylistLoad(!showingTrackInfo && !needTrackInfo ? 86400000L : 0L);
			}
			else
			{
				// If we can't expand a playlist, build one from the arrays
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				// expandPlaylist builds with the same name, source, modes and class name as this
				// builder.
				builder.name = "Audio223087/playlist_1";

				builder = builder.fromResources(this, R.array.Audio223087_track_files, R.array.Audio223087_track_titles,
						R.array.Audio223087_track_descriptions, R.array.Audio223087_track_types);

				builder.source = Playlist.PlaylistSource.AUTOMATIC;
				// The modes come from preferences when they exist, so the user's last choice
				// carries over into a newly built playlist.
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.activityClassName = getClass().getName();

				playlist = builder.build();

				// Refresh track list now
				refreshTrackList();
			}
		}
		else
		{
			// The manager is already loading or expanding, so only the flags are set here; on
			// recreation they come from the bundle instead.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio223087_track_types, R.array.Audio223087_track_files);

				// We need the refresh button
				needRefreshAction = playlistExpandable;
			}

			// If the playlist is still being expanded...
			if (Audio223087_PlaylistManager.isExpanding(this))
			{
				// We need the refresh button (progress indicator)
				startProgressUpdates();
			}
		}

		// The hardware volume keys then adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// onDelayedAdLoad repeats this into the same layout.
		AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display defaultDisplay = windowManager.getDefaultDisplay();

		if (defaultDisplay != null)
		{
			lastRotation = defaultDisplay.getRotation();
		}

		// -1 tells applyToolbarTheme to derive the colors from the toolbar theme rather than use
		// an override.
		applyToolbarTheme(-1);
	}

	/**
	 * audio_main must contain the recycler id, which onCreate uses without a null check; the other
	 * control ids are optional.
	 */
	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	/**
	 * Parent activity class names come from the activity_000_classes array.
	 */
	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		return andromoHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * Resolves the repeat mode from preferences, then the local playlist, then the service, then
	 * OFF. Because loadRepeatMode returns a value whenever the preferences object exists,
	 * defaulting to OFF, the later fallbacks only apply when getSharedPreferences yields null.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode repeatMode = loadRepeatMode();

		if (repeatMode == null)
		{
			if (playlist != null)
			{
				repeatMode = playlist.repeatMode;
			}
			else
			{
				if (audioService != null)
				{
					repeatMode = audioService.getRepeatMode();
				}
				else
				{
					repeatMode = Playlist.RepeatMode.OFF;
				}
			}
		}

		return repeatMode;
	}

	/**
	 * Same order as getRepeatMode: preferences, local playlist, service, and SEQUENTIAL last.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = loadShuffleMode();

		if (shuffleMode == null)
		{
			if (playlist != null)
			{
				shuffleMode = playlist.shuffleMode;
			}
			else
			{
				if (audioService != null)
				{
					shuffleMode = audioService.getShuffleMode();
				}
				else
				{
					shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				}
			}
		}

		return shuffleMode;
	}

	/**
	 * Reads the stored enum name; with no stored value the OFF default applies, and a stored name
	 * that is not a RepeatMode constant makes valueOf throw IllegalArgumentException.
	 */
	private Playlist.RepeatMode loadRepeatMode()
	{
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences preferences = getAudioPreferences();

		if (preferences != null)
		{
			repeatMode = Playlist.RepeatMode.valueOf(preferences.getString(PREFS_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
		}

		return repeatMode;
	}

	/**
	 * As loadRepeatMode, with SEQUENTIAL as the default when nothing is stored.
	 */
	private Playlist.ShuffleMode loadShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences preferences = getAudioPreferences();

		if (preferences != null)
		{
			shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString(PREFS_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
		}

		return shuffleMode;
	}

	/**
	 * Scrolls to the row saved by saveListPosition, or to row 0 if nothing was saved;
	 * scrollToPosition takes effect on the next layout, so it can run right after the adapter is
	 * set.
	 */
	private void restoreListPosition()
	{
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);

		if (preferences != null)
		{
			int listIndex = preferences.getInt(KEY_LIST_INDEX, 0);

			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * Stores the first fully visible row, plus the playlist's player state name and current index,
	 * in the activity preferences; commit writes synchronously, so the values are stored before
	 * the method returns.
	 */
	private void saveListPosition()
	{
		if (layoutManager != null)
		{
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

			// Fall back to the top if no item is completely visible
			if (listIndex == -1)
			{
				listIndex = 0;
			}

			SharedPreferences preferences = getPreferences(MODE_PRIVATE);

			if (preferences != null)
			{
				SharedPreferences.Editor editor = preferences.edit();

				if (editor != null)
				{
					editor.putInt(KEY_LIST_INDEX, listIndex);

					if (playlist != null)
					{
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * It does not look at the playback state: a paused or stopped service whose playlist matches
	 * this one also yields true, and a null service or playlist yields false.
	 */
	private boolean isCurrentPlaylistPlaying()
	{
		boolean playing = (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));

		return playing;
	}

	/**
	 * Before API 23 writing system settings needs no runtime grant, so the answer is true; from
	 * API 23 Settings.System.canWrite decides.
	 */
	private boolean canWriteSettings()
	{
		boolean canWriteSettings = true;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			canWriteSettings = Settings.System.canWrite(this);
		}

		return canWriteSettings;
	}

	/**
	 * Assumes a phone when no TelephonyManager is available; only PHONE_TYPE_NONE counts as no
	 * telephony, which hides the ringtone entry and blocks setting a ringtone.
	 */
	private boolean hasTelephony()
	{
		boolean has = true;

		TelephonyManager manager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);

		if (manager != null)
		{
			int phoneType = manager.getPhoneType();

			if (phoneType == TelephonyManager.PHONE_TYPE_NONE)
			{
				has = false;
			}
		}

		return has;
	}

	/**
	 * Only MEDIA_MOUNTED counts; read-only mounts and every other state are treated as having no
	 * storage.
	 */
	private static boolean isExternalStorageMounted()
	{
		boolean mounted = false;

		String state = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(state))
		{
			mounted = true;
		}

		return mounted;
	}

	/**
	 * SHUFFLE tints the icon with the accent color; any other mode restores the shuffle drawable
	 * with the secondary tint color.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode)
	{
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);

		if (shuffleIndicator != null)
		{
			switch (mode)
			{
				case SHUFFLE:
				{
					shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

					break;
				}

				case SEQUENTIAL:
				default:
				{
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

					break;
				}
			}
		}
	}

	/**
	 * Applies the mode to the local playlist and to the service's playlist, shuffling each when
	 * shuffle is turned on. The service copy skips its own shuffle when sameTracks says it holds
	 * the same tracks as the local playlist, so those tracks are not shuffled a second time. The
	 * indicator, preferences and optional toast follow.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;

			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}

		Playlist playlistToSet = null;

		if (audioService != null)
		{
			playlistToSet = audioService.getPlaylist();
		}

		if (playlistToSet != null)
		{
			playlistToSet.shuffleMode = shuffleMode;

			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				if (playlist != null)
				{
					if (!playlistToSet.sameTracks(playlist))
					{
						playlistToSet.shuffle();
					}
				}
				else
				{
					playlistToSet.shuffle();
				}
			}
		}

		updateShuffleIndicator(shuffleMode);

		// Persisted so getShuffleMode returns it next time, including in a newly created activity.
		SharedPreferences preferences = getAudioPreferences();

		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();

			if (editor != null)
			{
				editor.putString(PREFS_PLAYLIST_MODE, shuffleMode.name());
				editor.commit();
			}
		}

		// The menu choices pass null text, so only the indicator buttons show a toast.
		if (toastText != null && toastText.length() > 0)
		{
			showToast(toastText);
		}
	}

	/**
	 * ALL_TRACKS uses the repeat icon and ONE_TRACK the repeat-one icon, both in the accent color;
	 * OFF and anything else use the repeat icon in the secondary tint color.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode)
	{
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);

		if (repeatIndicator != null)
		{
			switch (mode)
			{
				case ALL_TRACKS:
				{
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
					repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

					break;
				}

				case ONE_TRACK:
				{
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

					break;
				}

				case OFF:
				default:
				{
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

					break;
				}
			}
		}
	}

	/**
	 * Pushes the mode to the service first, then to the local playlist, the indicator and
	 * preferences, so a playlist that is not loaded in the service still keeps the choice.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText)
	{
		// Update any paused/playing service
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}

		// And the playlist and indicator
		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIndicator(repeatMode);

		SharedPreferences preferences = getAudioPreferences();

		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();

			if (editor != null)
			{
				editor.putString(PREFS_REPEAT_MODE, repeatMode.name());
				editor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0)
		{
			showToast(toastText);
		}
	}

	/**
	 * Runs when the bind started in onStart or playTrackAt completes; the cast and
	 * serviceRef.get() give the service object directly, so the service must run in this process.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service)
		{
			// Save reference to binder so we can access the service
			ServiceBinder binder = (ServiceBinder) service;

			audioService = (AudioService) binder.serviceRef.get();

			serviceBound = true;

			updateControls();

			// See if we have a playlist and service...
			if (audioService != null && isCurrentPlaylistPlaying())
			{
				// See if we're paused
				AudioService.PlaybackState state = audioService.getState();

				// A paused track on this playlist restarts the blinking time display, the same way
				// a Paused broadcast would.
				if (state == AudioService.PlaybackState.Paused)
				{
					// Start blinking the text view
					if (blinkHelper != null)
					{
						blinkHelper.start();
					}
				}
			}

			// Check to see if we need to auto-play a track or initialize the service playlist...
			if (playlist != null && audioService != null)
			{
				// A non-empty service playlist that matches this one replaces it, so both share
				// the index and state; a non-empty one that does not match is left alone; a
				// missing or empty one is replaced by this playlist.
				Playlist playlistToSet = audioService.getPlaylist();

				if (playlistToSet != null && playlistToSet.size() != 0)
				{
					// If the service holds this playlist, use its instance
					if (playlist.matches(playlistToSet))
					{
						// Use the service playlist
						playlist = playlistToSet;

						// The error count and the resume-pending flag are reset whenever the
						// activity hands over or adopts a playlist.
						audioService.errorCount = 0;
						audioService.setResumePending(false);

						// Get adapter for list view
						final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

						if (adapter != null)
						{
							// Update adapter's playlist
							adapter.setPlaylist(playlistToSet);
						}
					}
				}
				else
				{
					audioService.setPlaylist(playlist);

					audioService.errorCount = 0;
					audioService.setResumePending(false);
				}

				// Were we supposed to auto-play a track?
				if (autoPlayTrack >= 0)
				{
					// autoPlayTrack wins over autoPlayPending, and both are cleared after use, so
					// auto-play fires at most once per fresh start.
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending)
				{
					playTrackAt(0);
					autoPlayPending = false;
				}
			}

			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		// Only called when the connection is lost; audioService is left as it is and bindRequested
		// stays set, so onStart does not bind again until onStop has cleared it.
		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			serviceBound = false;
		}
	};

	/**
	 * Points the cache service at audio_cache.dat and merges, then deletes, the cache file named
	 * after this screen before the first sync runs.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service)
		{
			// Save reference to binder so we can access the service
			ServiceBinder binder = (ServiceBinder) service;

			audioCacheService = (AudioCacheService) binder.serviceRef.get();

			cacheBound = true;

			audioCacheService.setCurrentFile("audio_cache.dat");

			// Merge any existing cache file with current
			audioCacheService.mergeAndDeleteFile("Audio223087" + "_cache.dat");
			startCacheSync();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			cacheStatus = null;
		}
	};

	/**
	 * Builds "title (artist, album, year)", leaving out empty parts and their commas, appends the
	 * uri for remote items, or uses the uri alone when there is no title. Example: title Intro
	 * with album Live and no artist or year gives Intro (Live); if remote, a space and the uri
	 * follow.
	 */
	private String describeTrack(AudioItem track)
	{
		String description = "";

		if (track != null)
		{
			String title = track.title;

			if (title != null && title.length() > 0)
			{
				String artist = track.artist;
				String album = track.album;
				String year = track.year;
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);

				String fullTitle;

				// If we have any details at all...
				if (hasArtist || hasAlbum || hasYear)
				{
					fullTitle = title + " (";

					if (hasArtist)
					{
						fullTitle += artist;

						if (hasAlbum)
						{
							fullTitle += ", " + album;
						}

						if (hasYear)
						{
							fullTitle += ", " + year;
						}
					}
					else if (hasAlbum)
					{
						fullTitle += album;

						if (hasYear)
						{
							fullTitle += ", " + year;
						}
					}
					else if (hasYear)
					{
						fullTitle += year;
					}

					fullTitle += ")";
				}
				else
				{
					fullTitle = title;
				}

				// The uri is appended after a space, so a shared text for a remote item carries
				// the stream address.
				if (track.isRemote())
				{
					if (fullTitle.length() > 0)
					{
						fullTitle += " ";
					}

					fullTitle += track.uri;
				}

				description = fullTitle;
			}
			else
			{
				// Without a title the uri is the whole description; with neither, it stays empty.
				String fileName = track.uri;

				if (fileName != null && fileName.length() > 0)
				{
					description = track.uri;
				}
			}
		}

		// The listening_to format is applied only to a non-empty description, so callers can fall
		// back to generic text.
		description = description.length() > 0 ? getString(R.string.listening_to, description) : description;

		return description;
	}

	/**
	 * Remembers the request, then shows a rationale dialog, asks for WRITE_EXTERNAL_STORAGE, or,
	 * when already granted, sets the sound at once. requestType is the playlist position and
	 * requestCode picks ringtone, notification or alarm; a grant arriving later continues in
	 * onRequestPermissionsResult, which reads the position back from pendingRequestType.
	 */
	private void requestRingtonePermission(int requestCode, int requestType)
	{
		// Save values for later use
		pendingRequestCode = requestCode;
		pendingRequestType = requestType;

		// See if we have write permission
		int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

		// Do we have permission?
		if (permissionCheck != PackageManager.PERMISSION_GRANTED)
		{
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// Explain why the permission is needed before asking
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_NEGATIVE:
							{
								// User declined - we're done
								pendingRequestCode = -1;
								pendingRequestType = -1;

								break;
							}

							case DialogInterface.BUTTON_POSITIVE:
							{
								// User agreed - ask
								ActivityCompat.requestPermissions(Audio223087.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);

								break;
							}

							default:
							{
								// Anything else - we're done
								pendingRequestCode = -1;
								pendingRequestType = -1;

								break;
							}
						}
					}
				},

				new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// Dialog cancelled - we're done
						pendingRequestCode = -1;
						pendingRequestType = -1;
					}
				});
			}
			else
			{
				// No rationale is needed; the answer arrives in onRequestPermissionsResult with
				// this request code.
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		}
		else
		{
			// We're good - set the ringtone
			switch (requestCode)
			{
				case RINGTONE_PERMISSION_REQUEST_RINGTONE:
				{
					setRingtoneFromItem(pendingRequestType, RingtoneManager.TYPE_RINGTONE);
					break;
				}

				case RINGTONE_PERMISSION_REQUEST_NOTIFICATION_SOUND:
				{
					setRingtoneFromItem(pendingRequestType, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}

				case RINGTONE_PERMISSION_REQUEST_ALARM_SOUND:
				{
					setRingtoneFromItem(pendingRequestType, RingtoneManager.TYPE_ALARM);
					break;
				}
			}

			// Cleared here because on this path no asynchronous callback follows.
			pendingRequestCode = -1;
			pendingRequestType = -1;
		}
	}

	/**
	 * Checks storage, playlist, a valid position, a non-live item and, for ringtones only,
	 * telephony, then hands the item, the playlist folder and the RingtoneManager type to
	 * SetRingtoneService. Each failed check shows a long toast instead.
	 */
	private void setRingtoneFromItem(final int itemID, final int ringtoneType)
	{
		// Make sure we have external storage
		if (isExternalStorageMounted())
		{
			// See if we have a playlist
			if (playlist != null)
			{
				AudioItem item = null;

				// See if we can get the specified item
				if (playlist.isValidIndex(itemID))
				{
					item = playlist.getItem(itemID);
				}

				if (item != null)
				{
					// Make sure we don't have a live stream
					boolean liveStream = item.type.isLiveStream();

					if (!liveStream)
					{
						// If we can have a telephone...
						if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE)
						{
							// Launch service to set ringtone
							Intent intent = new Intent(this, SetRingtoneService.class);

							intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(intent);
						}
						else
						{
							// Nope - show warning
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						// Live streams are refused; the message includes the label from
						// getRingtoneTypeLabel, such as the alarm sound label.
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
								getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					// We didn't get an item
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				// No playlist
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			// Nope - show reason
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
					getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Returns the lower-cased type name followed by _event, which gives audio_event.
	 */
	private static String getEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Maps a RingtoneManager type to its label for error toasts; any other type throws, so callers
	 * may only pass the three types used in this class.
	 */
	private String getRingtoneTypeLabel(int ringtoneType)
	{
		int resID;

		switch (ringtoneType)
		{
			case RingtoneManager.TYPE_RINGTONE:
			{
				resID = R.string.ringtone;

				break;
			}

			case RingtoneManager.TYPE_NOTIFICATION:
			{
				resID = R.string.notification_sound;

				break;
			}

			case RingtoneManager.TYPE_ALARM:
			{
				resID = R.string.alarm_sound;

				break;
			}

			default:
			{
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
			}
		}

		return getString(resID);
	}

	/**
	 * Stores the request and asks whether to open the system screen for this package's
	 * write-settings grant; on return onActivityResult checks canWriteSettings again and, if it is
	 * now granted, continues with requestRingtonePermission.
	 */
	private void requestWriteSettingsPermission(int requestCode, int requestType)
	{
		// Save values for later use
		pendingRequestCode = requestCode;
		pendingRequestType = requestType;

		// Ask the user to allow changing system settings
		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_NEGATIVE:
					{
						// User does not wish to proceed
						pendingRequestCode = -1;
						pendingRequestType = -1;

						break;
					}

					case DialogInterface.BUTTON_POSITIVE:
					{
						// User does wish to proceed - thus, must allow to change system settings
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The package: uri opens the settings page for this app instead of the
						// general list.
						intent.setData(Uri.parse("package:" + "com.ZenbeRel.QiroaahMummarLengkap"));
						startActivityForResult(intent, WRITE_SETTINGS_ACTIVITY_REQUEST_CODE);

						break;
					}

					default:
					{
						// Anything else means "no"
						pendingRequestCode = -1;
						pendingRequestType = -1;

						break;
					}
				}
			}
		},

		new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				// Dialog cancelled - this means "no"
				pendingRequestCode = -1;
				pendingRequestType = -1;
			}
		});
	}

	/**
	 * Both buttons share one listener, which tells them apart by its which argument; the cancel
	 * listener covers back presses and outside touches, which need the same reset as Cancel.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener,
			DialogInterface.OnCancelListener onCancelListener)
	{
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, onClickListener)
				.setNegativeButton(android.R.string.cancel, onClickListener)
				.setOnCancelListener(onCancelListener)
				.create()
				.show();
	}

	/**
	 * Clears the task references at once, then posts the dialog work through mainHandler so views
	 * are touched on the main thread. Details other than TrackInfo2.empty() append the current
	 * song to the title after a blank line and build a stream-status summary; otherwise only the
	 * item title is used. Artist, album and year are always reset to empty, and the description
	 * comes from the item.
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo2 details)
	{
		// Clear task
		trackInfoTask = null;
		pendingTrackItem = null;

		if (mainHandler != null)
		{
			mainHandler.post(new Runnable()
			{
				@Override
				public void run()
				{
					// The progress dialog is removed rather than dismissed, so the next request
					// builds it afresh.
					removeDialog(DIALOG_PROGRESS_GETTING_TRACK_INFO);

					String shoutcastInfo = "";

					// See if we have track info
					if (details != null && details != TrackInfo2.empty())
					{
						String newLine = System.getProperty("line.separator");

						// Save extended track info
						String title = details.getSongTitle();

						// Example: item title Morning Show with song Track A gives Morning Show, a
						// blank line, then Track A; an empty song title leaves just Morning Show.
						if (title.length() > 0)
						{
							trackInfoTitle = item.title + newLine + newLine + details.getSongTitle();
						}
						else
						{
							trackInfoTitle = item.title;
						}

						StringBuilder shoutcastBuilder = new StringBuilder();

						// streamStatus 0 reads as offline and any other value as online; the
						// status, listener counts, peak, maximum and bitrate lines are joined with
						// the platform line separator.
						shoutcastBuilder

								.append(
								getString(details.streamStatus != 0 ? R.string.metadata_status_online
										: R.string.metadata_status_offline))

								.append(newLine)

								.append(getString(R.string.metadata_current_listeners,
										details.currentListeners, details.uniqueListeners))

								.append(newLine)

								.append(getString(R.string.metadata_peak_listeners,
										details.peakListeners))

								.append(newLine)

								.append(getString(R.string.metadata_max_listeners,
										details.maxListeners))

								.append(newLine)

								.append(getString(R.string.metadata_bitrate,
										details.bitrate));

						shoutcastInfo = shoutcastBuilder.toString();
					}
					else
					{
						// Just use passed title
						trackInfoTitle = item.title;
					}

					trackInfoShoutcast = shoutcastInfo;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isTrackChanged(item.uri);
				}
			});
		}
	}

	/**
	 * True for a non-null uri that differs from lastBadHtml; a null uri counts as unchanged, so a
	 * live stream without a uri gets the empty info dialog without a fetch.
	 */
	private boolean isTrackChanged(String uri)
	{
		return uri != null && !uri.equals(lastBadHtml);
	}

	/**
	 * Runs a cache sync once both the cache service and the playlist are there, unless one is
	 * still running.
	 */
	private void startCacheSync()
	{
		// getStatus() other than FINISHED also covers a task that is still PENDING, so repeated
		// refreshes never start a second scan.
		if (audioCacheService != null && playlist != null && (cacheSyncTask == null || cacheSyncTask.getStatus() == AsyncTask.Status.FINISHED))
		{
			cacheSyncTask = new CacheSyncTask();
			// owner is how the background task reaches playlist, audioService and
			// audioCacheService.
			cacheSyncTask.owner = this;
			cacheSyncTask.execute();
		}
	}

	// Brings the service's playlist in line with a freshly loaded playlist
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// When the service's playlist is not the same as the shown one but matches the new one,
		// the new playlist's current index is set to the service's current track; a service
		// playlist that matches neither makes the method return without handing anything over.
		// With no service playlist, the new playlist is handed over with no index or state copied.
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();

			if (servicePlaylist != null)
			{
				Playlist.prepareComparison();

				if (!servicePlaylist.isSame(playlist))
				{
					if (!servicePlaylist.matches(newPlaylist))
					{
						return;
					}

					// Find the service's current track within the new playlist
					int index = servicePlaylist.getCurrentIndex();

					// The service's index is kept only if the item there is the service's current
					// item; otherwise the current item is searched for in the new list by item,
					// then by uri. Example: the service is at index 3, but its current item X is
					// not there and sits at 5 in the new list, so 5 is used.
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();

						if (currentItem != null)
						{
							index = newPlaylist.indexOf(currentItem);

							if (index == -1)
							{
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else
						{
							index = -1;
						}
					}

					// An index of -1 or out of range leaves the new playlist's own current index.
					if (newPlaylist.isValidIndex(index))
					{
						newPlaylist.setCurrentIndex(index);
					}
				}

				// The playback state is copied so the list rows reflect the service's play or
				// pause state.
				newPlaylist.playerState = audioService.getState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.errorCount = 0;
		}
	}

	private SharedPreferences getAudioPreferences()
	{
		return getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
	}

	/**
	 * Asks the manager service to load PLAYLIST_FILENAME within the given maximum age; the outcome
	 * arrives as PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which makes PlaylistManagerReceiver call
	 * expandPlaylist.
	 */
	private void startPlaylistLoad(long maxPlaylistAgeMillis)
	{
		// Load playlist from file
		Intent loadIntent = new Intent("com.ZenbeRel.QiroaahMummarLengkap.Audio223087.PlaylistManager.action.LOAD",
				null, this, Audio223087_PlaylistManager.class);

		loadIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		loadIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.MAX_AGE_MILLISECS", maxPlaylistAgeMillis);

		startService(loadIntent);
	}

	/**
	 * The intent carries only the file name; the playlist itself is handed over through the
	 * manager's static setCurrentPlaylist, which is set before the intent is sent.
	 */
	private void savePlaylist()
	{
		// Save playlist to file
		Intent saveIntent = new Intent("com.ZenbeRel.QiroaahMummarLengkap.Audio223087.PlaylistManager.action.SAVE",
				null, this, Audio223087_PlaylistManager.class);

		saveIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

		Audio223087_PlaylistManager.setCurrentPlaylist(playlist);

		startService(saveIntent);
	}

	/**
	 * Seeds the manager with a playlist carrying only this screen's name, source, modes and class
	 * name, then asks it to fill that playlist from the four resource arrays and save it to
	 * PLAYLIST_FILENAME afterwards. Progress shows until PLAYLIST_EXPANDED or an ERROR_EXPANDING
	 * status arrives.
	 */
	private void expandPlaylist()
	{
		// Generate playlist from folder
		Intent expandIntent = new Intent("com.ZenbeRel.QiroaahMummarLengkap.Audio223087.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio223087_PlaylistManager.class);

		// Initialize the service
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.name = "Audio223087/playlist_1";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.activityClassName = getClass().getName();

		Audio223087_PlaylistManager.setCurrentPlaylist(builder.build());

		expandIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.FILES_RES_ID", R.array.Audio223087_track_files);
		expandIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio223087_track_titles);
		expandIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio223087_track_descriptions);
		expandIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio223087_track_types);
		expandIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		expandIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(expandIntent);

		startProgressUpdates();
	}

	/**
	 * Expanding the refresh item's action view is the progress display; before the menu exists,
	 * the request is parked in progressWhenReady and replayed by onCreateOptionsMenu.
	 */
	private void startProgressUpdates()
	{
		// If the refresh action is visible...
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			progressWhenReady = false;
		}
		else
		{
			// Start when ready
			progressWhenReady = true;
		}
	}

	/**
	 * Also clears a parked request, so a menu created later does not start the progress display.
	 */
	private void stopProgressUpdates()
	{
		// If the refresh action is visible...
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		progressWhenReady = false;
	}

	/**
	 * Binds the current playlist to the list, creating the adapter on first use, then restores the
	 * scroll position and starts a cache sync. A pending auto-play starts only if the service is
	 * stopped, or paused on a different playlist; otherwise the request is dropped.
	 */
	private void refreshTrackList()
	{
		if (recyclerView == null)
		{
			// Probably in the process of stopping
			return;
		}

		if (recyclerView.getAdapter() == null)
		{
			final PlaylistAdapter adapter = new PlaylistAdapter(this,
					this, this, playlist, R.layout.audio_list_row_audio223087);

			recyclerView.setAdapter(adapter);
		}
		else
		{
			// Get adapter for list view
			final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

			if (adapter != null)
			{
				// Update adapter's playlist
				adapter.setPlaylist(playlist);
			}
		}

		restoreListPosition();
		startCacheSync();

		// See if we need to auto-play a track
		if (playlist != null && audioService != null)
		{
			// Were we supposed to auto-play a track?
			if (autoPlayTrack >= 0)
			{
				// When auto-playing, see if we're stopped or paused on a different playlist
				Playlist otherPlaylist = audioService.getPlaylist();
				// newList is true when the two playlists match, so the paused case only plays when
				// they do not.
				boolean newList = playlist.matches(otherPlaylist);

				// Example: a service paused on this same playlist keeps its paused track; paused
				// on another playlist, or stopped, it plays the requested track.
				if (audioService.isStopped() || (audioService.isPaused() && !newList))
				{
					playTrackAt(autoPlayTrack);
				}

				autoPlayTrack = -1;
				autoPlayPending = false;
			}
			else if (autoPlayPending)
			{
				// When auto-playing, see if we're stopped or paused on a different playlist
				Playlist otherPlaylist = audioService.getPlaylist();
				boolean newList = playlist.matches(otherPlaylist);

				if (audioService.isStopped() || (audioService.isPaused() && !newList))
				{
					playTrackAt(0);
				}

				autoPlayPending = false;
			}
		}
	}

	/**
	 * Sets the local current index, hands the playlist to the service and starts playback at that
	 * index through an intent. Nothing is sent unless the adapter has an item at that position,
	 * and without a bound service only the local index moves.
	 */
	private void playTrackAt(int playlistIndex)
	{
		if (playlist != null)
		{
			// The local index moves even when nothing can be played.
			playlist.setCurrentIndex(playlistIndex);
		}

		final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

		AudioItem item = null;

		if (adapter != null)
		{
			item = adapter.getItem(playlistIndex);
		}

		if (item != null)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);

				audioService.errorCount = 0;
				audioService.setResumePending(false);

				// Create an intent to start the specified index within this playlist
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

				// Set playlist to play at index
				intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.TRACK_INDEX", playlistIndex);

				// Start playing the track
				startService(intent);

				// Remove title from text view so it will be updated when service starts
				trackTitleView = null;

				// If the service isn't bound...
				if (!serviceBound)
				{
					// Setting bindRequested stops onStart from binding again; when the connection
					// arrives, its callback runs updateControls.
					bindRequested = true;

					// Bind so controls will be updated
					bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
				}
				else
				{
					updateControls();
				}
			}
		}
	}

	/**
	 * Polls the service once a second while it plays: it sets the seek bar progress and the
	 * elapsed text, then reposts itself. It stops rescheduling once the service is not playing,
	 * and after onStop has nulled seekBar the next run finds it null and ends the loop.
	 */
	private Runnable progressRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					final int currentPosition = audioService.getCurrentPosition();
					String currentText;

					// If the service has current position...
					if (currentPosition != -1)
					{
						// Set current position in seek bar
						seekBar.setProgress(currentPosition);

						// Set current position time text
						currentText = TimeFormatter.format(currentPosition);
					}
					else
					{
						// Reset seek bar
						seekBar.setProgress(currentPosition);
						// -1 means the service has no position, so the text falls back to 0:00.
						currentText = "0:00";
					}

					setCurrentTimeText(currentText);

					// updateControls starts this loop again when playback resumes.
					if (audioService.isPlaying())
					{
						// Playing - update again in a second
						seekBar.postDelayed(progressRunnable, 1000);
					}
				}
			}
		}
	};

	/**
	 * -1 takes the accent from the toolbar theme's primary text color, keeping the previous accent
	 * when no toolbar theme is set; any other value is used as the accent. The tint for inactive
	 * indicators is the theme's secondary text color, or the accent without a theme. Play, pause,
	 * prev, next and the time texts get the accent; shuffle and repeat get the tint until their
	 * update methods recolor active modes.
	 */
	private void applyToolbarTheme(int overrideForeColor)
	{
		if (overrideForeColor == -1)
		{
			// Set controls, etc. to appropriate foreground color
			int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);

			if (toolbarTheme != 0)
			{
				accentColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, toolbarTheme));
			}
		}
		else
		{
			accentColor = overrideForeColor;
		}

		// Update potentially hidden indicators
		tintColor = accentColor;

		int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);

		if (toolbarTheme != 0)
		{
			tintColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, toolbarTheme), accentColor);
		}

		ImageView view = (ImageView) findViewById(R.id.play);

		if (view != null)
		{
			view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		view = (ImageView) findViewById(R.id.pause);

		if (view != null)
		{
			view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView) findViewById(R.id.track_title);

		if (textView != null)
		{
			textView.setTextColor(accentColor);
		}

		textView = (TextView) findViewById(R.id.time_current);

		if (textView != null)
		{
			textView.setTextColor(accentColor);
		}

		view = (ImageView) findViewById(R.id.prev);

		if (view != null)
		{
			view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		view = (ImageView) findViewById(R.id.next);

		if (view != null)
		{
			view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		view = (ImageView) findViewById(R.id.indicator_shuffle);

		if (view != null)
		{
			view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}

		view = (ImageView) findViewById(R.id.indicator_repeat);

		if (view != null)
		{
			view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView) findViewById(R.id.time_total);

		if (textView != null)
		{
			textView.setTextColor(accentColor);
		}
	}

	/**
	 * Stops the blinking and forces the time visible; if currentTimeView has not been looked up
	 * yet, it does nothing.
	 */
	private void resetTimeOverlay()
	{
		if (blinkHelper != null)
		{
			if (currentTimeView != null)
			{
				blinkHelper.stop();
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Each run applies progressVisible and then flips it, so successive runs alternate the time
	 * view between visible and invisible while paused.
	 */
	private BlinkTimer blinkHelper = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				int vis = progressVisible ? View.VISIBLE : View.INVISIBLE;
				currentTimeView.setVisibility(vis);
				progressVisible = !progressVisible;
			}
		}
	});

	/**
	 * Looks the view up once and caches it; when the view is absent, the text is dropped.
	 */
	private void setCurrentTimeText(String timeText)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}

		if (currentTimeView != null)
		{
			currentTimeView.setText(timeText);
		}
	}

	private void setTotalTimeText(String timeText)
	{
		if (totalTimeView == null)
		{
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}

		if (totalTimeView != null)
		{
			totalTimeView.setText(timeText);
		}
	}

	private void setTrackTitleText(String trackTitle)
	{
		// Save this so we can restore title text when orientation changes, etc.
		statusText = trackTitle;

		// Set title at runtime
		if (trackTitleView == null)
		{
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}

		if (trackTitleView != null)
		{
			trackTitleView.setText(trackTitle);
		}
	}

	/**
	 * show asks for the pause button, but it is honoured only when this playlist is the service's;
	 * otherwise play shows. Exactly one of the two buttons is visible when both exist.
	 */
	private void updatePlayPauseButtons(boolean show)
	{
		// Show appropriate button if we're playing this playlist
		boolean isPlaying = show && isCurrentPlaylistPlaying();

		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null)
		{
			if (isPlaying)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null)
		{
			if (isPlaying)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Re-fetches the seek bar each time and syncs it with the service. When this playlist is
	 * loaded there, the bar is enabled with max, position, time texts and a seek listener;
	 * otherwise it is disabled and reset to 0:00 with the no_track title. Seeking only reaches the
	 * service when this playlist is current, while the time text follows the thumb whenever the
	 * service is bound.
	 */
	private void updateControls()
	{
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar != null)
		{
			// If the service is valid and this playlist is playing...
			if (audioService != null && isCurrentPlaylistPlaying())
			{
				// Enable seekbar
				seekBar.setEnabled(true);

				if (audioService.isPrepared())
				{
					// Set seekbar max
					final int maxPosition = audioService.getDuration();
					// Max is set before progress, so setProgress is not clamped to an older,
					// smaller max.
					seekBar.setMax(maxPosition);

					// Set play title if none is shown yet
					if (trackTitleView == null || statusText == null
							|| statusText.equals(getString(R.string.no_track)))
					{
						setTrackTitleText(audioService.getNowPlayingText());
					}

					String currentTime;
					int currentPosition = audioService.getCurrentPosition();

					// If the service has current position...
					if (currentPosition != -1)
					{
						// Set current position in seek bar
						seekBar.setProgress(currentPosition);

						// Set current position time text
						currentTime = TimeFormatter.format(currentPosition);
					}
					else
					{
						// Reset seek bar
						seekBar.setProgress(0);
						currentTime = "0:00";
					}

					setCurrentTimeText(currentTime);

					String totalTime;
					int total = audioService.getDuration();

					// If we got the total duration...
					if (total != -1)
					{
						// Set total text
						totalTime = TimeFormatter.format(total);
					}
					else
					{
						// Set total text
						totalTime = "0:00";
					}

					setTotalTimeText(totalTime);

					if (audioService.isPlaying())
					{
						// Playing - update again in a second
						seekBar.postDelayed(progressRunnable, 1000);
					}
				}
				else
				{
					// Reset seek bar
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public final void onProgressChanged(SeekBar seekBar, int position, boolean fromUser)
					{
						if (fromUser)
						{
							if (audioService != null)
							{
								// See if we're playing this playlist
								if (isCurrentPlaylistPlaying())
								{
									// Yes - seek to new position
									audioService.seekTo(position);
								}

								// Update current time view with position
								setCurrentTimeText(TimeFormatter.format(position));
							}
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar) {}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar) {}
				});

				// Show appropriate button if we're playing this playlist
				boolean isPlaying = audioService.isPlaying();
				// Passing isPlaying makes a paused service show the play button.
				updatePlayPauseButtons(isPlaying);
			}
			else
			{
				// Disable and reset seekbar
				seekBar.setEnabled(false);
				seekBar.setProgress(0);

				// Show play button
				updatePlayPauseButtons(false);

				// Reset current time
				setCurrentTimeText("0:00");

				// Reset total time
				setTotalTimeText("0:00");

				// Reset title
				setTrackTitleText(getString(R.string.no_track));

				// Also stops any pause blinking left over from this playlist.
				resetTimeOverlay();

				// Force adapter to update "selected item"
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Null or empty text shows nothing.
	 */
	private void showToast(String text)
	{
		if (text != null && text.length() > 0)
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null)
			{
				toast.setText(text);
				toast.show();
			}
		}
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * Only the write-settings screen is handled here: if the grant now exists, the parked request
	 * goes on to the storage permission step, otherwise it is dropped. Every code also reaches the
	 * base class.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == WRITE_SETTINGS_ACTIVITY_REQUEST_CODE)
		{
			if (canWriteSettings())
			{
				// Continue the pending ringtone request
				if (pendingRequestCode != -1 && pendingRequestType != -1)
				{
					requestRingtonePermission(pendingRequestCode, pendingRequestType);
				}
			}
			else
			{
				pendingRequestCode = -1;
				pendingRequestType = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * The request code picks the ringtone type and pendingRequestType supplies the playlist
	 * position; a denial or empty result does nothing but still clears the pending pair. Unknown
	 * codes go to the base class and clear it too.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		switch (requestCode)
		{
			case RINGTONE_PERMISSION_REQUEST_RINGTONE:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtoneFromItem(pendingRequestType, RingtoneManager.TYPE_RINGTONE);
				}

				break;
			}

			case RINGTONE_PERMISSION_REQUEST_NOTIFICATION_SOUND:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtoneFromItem(pendingRequestType, RingtoneManager.TYPE_NOTIFICATION);
				}

				break;
			}

			case RINGTONE_PERMISSION_REQUEST_ALARM_SOUND:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtoneFromItem(pendingRequestType, RingtoneManager.TYPE_ALARM);
				}

				break;
			}

			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}

		// Reset the pending request either way
		pendingRequestCode = -1;
		pendingRequestType = -1;
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio223087_activity_title);
	}

	/**
	 * Builds the two managed dialogs; their contents are filled in onPrepareDialog, which runs on
	 * every showDialog. OK and cancel on the info dialog both clear showingTrackInfo, so the
	 * dialog is not restored after recreation.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dlgInfo = null;

		switch (id)
		{
			case DIALOG_TRACK_INFO:
			{
				LayoutInflater inflater = LayoutInflater.from(this);
				// trackInfoView is kept so onPrepareDialog and onSaveInstanceState can reach its
				// text and scroll views.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				dlgInfo = new AlertDialog.Builder(this)
						.setCancelable(true)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int id)
							{
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								showingTrackInfo = false;
							}
						})
						.create();

				break;
			}

			case DIALOG_PROGRESS_GETTING_TRACK_INFO:
			{
				ProgressDialog dlg = new ProgressDialog(this);
				dlg.setMessage(getString(R.string.getting_track_info));
				dlg.setIndeterminate(true);
				// Cancelling the progress dialog cancels the running fetch and removes the dialog,
				// so a later request starts clean; with no task running, the cancel does nothing
				// more.
				dlg.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;
							removeDialog(DIALOG_PROGRESS_GETTING_TRACK_INFO);
						}
					}
				});

				dlgInfo = dlg;

				break;
			}

			default:
			{
				dlgInfo = super.onCreateDialog(id);
				break;
			}
		}

		return dlgInfo;
	}

	/**
	 * Keeps or removes the share and refresh items; keeping refresh also stores it as the progress
	 * indicator and replays any parked progress request.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// Fix up share menu item
		if (showShareAction)
		{
			MenuItem shareMenuItem = menu.findItem(R.id.share);

			if (shareMenuItem != null)
			{
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareMenuItem != null)
				{
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);

			// Replays a progress request made before the menu existed, such as one from onCreate
			// while the manager was expanding.
			if (progressWhenReady)
			{
				startProgressUpdates();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Play hands this playlist to the service and starts it at the playlist's current index, or 0
	 * without a playlist. Prev and next go to the service only when this playlist is loaded there;
	 * otherwise they only move the local selection. Shuffle toggles between its two modes, and
	 * repeat cycles OFF, ONE_TRACK, ALL_TRACKS with a toast for each step.
	 */
	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			int id = view.getId();

			if (id == R.id.play)
			{
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);

					audioService.errorCount = 0;

					// Create an intent with the specified track
					Intent service = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// prev and next move this index while the service holds another playlist, so
					// play starts at the row chosen there.
					service.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					service.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.PLAYER_TYPE", 0);
					startService(service);

					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					Intent service = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(service);
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					Intent service = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(service);
				}
			}
			else if (id == R.id.prev)
			{
				// See if the current playlist is playing
				if (isCurrentPlaylistPlaying())
				{
					// isCurrentPlaylistPlaying being true guarantees audioService is not null
					// here.
					Intent service = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(service);
				}
				else
				{
					// Update playlist first
					if (playlist != null)
					{
						// previous only moves the selection; the adapter refresh redraws the
						// marked row.
						playlist.previous();

						// Refresh track display
						final RecyclerView.Adapter adapter = recyclerView.getAdapter();

						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.next)
			{
				// See if the current playlist is playing
				if (isCurrentPlaylistPlaying())
				{
					Intent service = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(service);
				}
				else
				{
					// Update playlist first
					if (playlist != null)
					{
						playlist.advance(Playlist.AdvanceReason.MANUAL);

						// Refresh track display
						RecyclerView.Adapter adapter = recyclerView.getAdapter();

						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.indicator_shuffle)
			{
				// Any mode other than SEQUENTIAL counts as on, so a tap turns it off.
				Playlist.ShuffleMode mode = getShuffleMode();
				String toastText = null;

				if (mode == Playlist.ShuffleMode.SEQUENTIAL)
				{
					mode = Playlist.ShuffleMode.SHUFFLE;
					toastText = getString(R.string.audio_shuffle_is_on);
				}
				else
				{
					mode = Playlist.ShuffleMode.SEQUENTIAL;
					toastText = getString(R.string.audio_shuffle_is_off);
				}

				// Update shuffle mode with new shuffle and indicator and preferences
				setShuffleMode(mode, toastText);
			}
			else if (id == R.id.indicator_repeat)
			{
				Playlist.RepeatMode mode = getRepeatMode();
				String toastText = null;

				switch (mode)
				{
					case OFF:
					{
						mode = Playlist.RepeatMode.ONE_TRACK;
						toastText = getString(R.string.repeating_current_song);

						break;
					}

					case ONE_TRACK:
					{
						mode = Playlist.RepeatMode.ALL_TRACKS;
						toastText = getString(R.string.repeating_all_songs);

						break;
					}

					case ALL_TRACKS:
					{
						mode = Playlist.RepeatMode.OFF;
						toastText = getString(R.string.repeat_is_off);

						break;
					}
				}

				// Update repeat mode with new repeat and indicator and preferences
				setRepeatMode(mode, toastText);
			}
		}
	}

	/**
	 * Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored; otherwise the
	 * tapped row plays.
	 */
	@Override
	public void onItemClick(int position)
	{
		if (position < 0)
		{
			return;
		}

		playTrackAt(position);

		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Group ids choose the action and item ids carry the playlist position, which
	 * onContextItemSelected reads back with getItemId. The track info entry is added only for a
	 * non-null item, and the ringtone entry only on devices with telephony.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, int position)
	{
		// If we have a playlist and the specified itemId is valid...
		if (playlist != null && playlist.isValidIndex(position))
		{
			// Extract playlist item based on passed position
			AudioItem item = playlist.getItem(position);

			if (item != null)
			{
				String menuTitle = item.title;
				menu.setHeaderTitle(menuTitle);

				// Group 6 = track info
				menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// Group 1 = ringtone, 2 = notification, 3 = alarm, 4 = share
			if (ringtoneAllowed)
			{
				if (hasTelephony())
				{
					menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
				}
			}

			if (notificationAllowed)
			{
				menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}

			if (alarmAllowed)
			{
				menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}

			if (shareAllowed)
			{
				menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Dispatches on the group id, with the item id as the playlist position; an id of -1 and
	 * unknown groups go to the base class. Ringtone, notification and alarm first need the
	 * write-settings grant, then the storage permission. Groups 11 to 19 cover download with or
	 * without auto-play, download cancel, play, pause, stop, restart and deletion.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		boolean handled = true;

		int id = item.getItemId();
		int groupId = item.getGroupId();

		if (id != -1)
		{
			// Take action based on menu group ID
			switch (groupId)
			{
				case 1:
				{
					if (ringtoneAllowed)
					{
						// Without the settings grant, the request goes through the system settings
						// screen first and continues in onActivityResult.
						boolean canWriteSettings = canWriteSettings();

						// If we can write settings...
						if (canWriteSettings)
						{
							requestRingtonePermission(RINGTONE_PERMISSION_REQUEST_RINGTONE, id);
						}
						else
						{
							requestWriteSettingsPermission(RINGTONE_PERMISSION_REQUEST_RINGTONE, id);
						}
					}

					break;
				}

				case 2:
				{
					if (notificationAllowed)
					{
						boolean canWriteSettings = canWriteSettings();

						// If we can write settings...
						if (canWriteSettings)
						{
							requestRingtonePermission(RINGTONE_PERMISSION_REQUEST_NOTIFICATION_SOUND, id);
						}
						else
						{
							requestWriteSettingsPermission(RINGTONE_PERMISSION_REQUEST_NOTIFICATION_SOUND, id);
						}
					}

					break;
				}

				case 3:
				{
					if (alarmAllowed)
					{
						boolean canWriteSettings = canWriteSettings();

						// If we can write settings...
						if (canWriteSettings)
						{
							requestRingtonePermission(RINGTONE_PERMISSION_REQUEST_ALARM_SOUND, id);
						}
						else
						{
							requestWriteSettingsPermission(RINGTONE_PERMISSION_REQUEST_ALARM_SOUND, id);
						}
					}

					break;
				}

				case 4:
				{
					if (shareAllowed)
					{
						Intent intent = null;

						// If we have a playlist...
						if (playlist != null)
						{
							// Try the specified item
							AudioItem audioItem = playlist.getItem(id);

							// If we got the specified item...
							if (audioItem != null)
							{
								// Generate default text
								String shareText = describeTrack(audioItem);

								// If we don't have any text...
								if (shareText.length() == 0)
								{
									// Use generic text
									shareText = getString(R.string.listening_to,
											AppNames.getAppName(this, startTrackIndex));
								}

								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");

								// Add text
								intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
							}
							else
							{
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else
						{
							// No playlist
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

						if (intent != null)
						{
							startActivity(intent);
						}
					}

					break;
				}

				case 6:
				{
					// Try to get specified item
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(id);

						if (audioItem != null)
						{
							// The fetch itself starts in onPrepareDialog when the progress dialog
							// is shown.
							pendingTrackItem = audioItem;

							// We need to get the track info
							showDialog(DIALOG_PROGRESS_GETTING_TRACK_INFO);
						}
					}

					break;
				}

				case 11:
				{
					// Try to get specified item
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(id);

						// Only cacheable items that are not live streams can be downloaded.
						if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream())
						{
							// Generate code for the auto-play intent
							int autoPlayIntentId = RequestCodes.next();
							Playlist currentPlaylist = playlist;
							String title = audioItem.title;

							// Generate auto-play intent for after item has been cached
							Intent autoPlayIntent = new Intent("com.ZenbeRel.QiroaahMummarLengkap.audio.action.PLAY",
									null, this, AudioService.class);
							autoPlayIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.TRACK_INDEX", id);
							autoPlayIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.PLAYER_TYPE", 0);

							if (currentPlaylist != null)
							{
								autoPlayIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.PLAYLIST_ID",
										currentPlaylist.id);
							}

							autoPlayIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.PLAYLIST_MANAGER_PREFIX",
									Audio223087_PlaylistManager.getActionPrefix());

							if (title != null && !title.isEmpty())
							{
								autoPlayIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.TITLE", title);
							}

							// Reload the playlist before playing
							Intent loadIntent = Audio223087_PlaylistManager.buildLoadIntent(this, PLAYLIST_FILENAME);
							autoPlayIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

							PendingIntent pendingAutoPlay = PendingIntent.getService(this, autoPlayIntentId, autoPlayIntent, 0);

							if (pendingAutoPlay != null)
							{
								// If we have a service to queue playback...
								if (audioCacheService != null)
								{
									// Go for it
									audioCacheService.downloadItem(audioItem.uri, false, true, pendingAutoPlay);
								}
								else
								{
									// No service yet, so start it and request download
									Intent downloadIntent = new Intent("com.ZenbeRel.QiroaahMummarLengkap.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(), AudioCacheService.class);

									downloadIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.FROM_URI", audioItem.uri);
									downloadIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.AUTOPLAY", true);
									downloadIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.AUTOPLAY_INTENT", pendingAutoPlay);
									startService(downloadIntent);
								}

								getEventName();
								getActivityTitleForAnalytics();
							}
							else
							{
								Toast.makeText(this,
										R.string.error_unable_to_start_audio_service,
										Toast.LENGTH_LONG).show();
							}
						}
					}

					break;
				}

				case 12:
				{
					// Try to get specified item
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(id);

						if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream())
						{
							Intent service;

							// If we have a service to queue download...
							if (audioCacheService == null)
							{
								// No service yet, so start it and request download
								service = new Intent("com.ZenbeRel.QiroaahMummarLengkap.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								service.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.FROM_URI", audioItem.uri);
								service.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.AUTOPLAY", false);
							}
							else
							{
								// Already exists, so just request caching
								service = null;
								audioCacheService.download(audioItem.uri);
							}

							// If we have a download intent to start...
							if (service != null)
							{
								// Go for it
								startService(service);
							}
						}
					}

					break;
				}

				case 13:
				{
					// Cancelling needs the bound cache service; without it the choice does
					// nothing.
					if (playlist != null && audioCacheService != null)
					{
						AudioItem audioItem = playlist.getItem(id);

						if (audioItem != null)
						{
							audioCacheService.cancelDownload(audioItem.uri);
						}
					}

					break;
				}

				case 14:
				case 15:
				{
					playTrackAt(id);

					getEventName();
					getActivityTitleForAnalytics();

					break;
				}

				case 16:
				{
					// Only take any action if the media player is playing the current playlist and
					// the specified track is the current one...
					if (audioService != null && playlist != null)
					{
						boolean isThisPlaylistPlaying = playlist.matches(audioService.getPlaylist());

						if (isThisPlaylistPlaying && playlist.isCurrentIndex(id))
						{
							// Tell the service to pause
							audioService.errorCount = 0;
							audioService.setResumePending(false);
							Intent service = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(service);
						}
					}

					break;
				}

				case 17:
				{
					// Only take any action if the media player is playing the current playlist and
					// the specified track is the current one...
					if (audioService != null && playlist != null)
					{
						boolean isThisPlaylistPlaying = playlist.matches(audioService.getPlaylist());

						if (isThisPlaylistPlaying && playlist.isCurrentIndex(id))
						{
							// Tell the service to stop
							audioService.errorCount = 0;
							audioService.setResumePending(false);
							Intent service = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(service);
						}
					}

					break;
				}

				case 18:
				{
					boolean needsRefresh = false;

					// For the current track of this playlist the service seeks to 0 and the saved
					// progress is cleared; for any other track only the saved progress is cleared,
					// which needs the cache service.
					if (audioService != null && playlist != null)
					{
						boolean isThisPlaylistPlaying = playlist.matches(audioService.getPlaylist());

						if (isThisPlaylistPlaying && playlist.isCurrentIndex(id))
						{
							// Tell the service to start over with current track
							audioService.errorCount = 0;
							audioService.setResumePending(false);
							audioService.seekTo(0);

							// Also reset progress if it exists
							if (audioCacheService != null)
							{
								audioCacheService.setItemProgress(playlist.getItemUri(id), 0);
							}

							needsRefresh = true;
						}
						else if (audioCacheService != null)
						{
							// Reset progress of this file
							audioCacheService.setItemProgress(playlist.getItemUri(id), 0);

							needsRefresh = true;
						}

						// Force adapter to update selected item
						if (needsRefresh)
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();

							if (adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
						}
					}

					break;
				}

				case 19:
				{
					// Try to get specified item
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(id);

						if (audioItem != null)
						{
							Intent service = null;

							// If we have a service to handle the deletion...
							if (audioCacheService == null)
							{
								// No service yet, so start it and request deletion
								service = new Intent("com.ZenbeRel.QiroaahMummarLengkap.AudioCache.action.DELETE", null,
										getApplicationContext(), AudioCacheService.class);
								service.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.FROM_URI", audioItem.uri);
							}
							else
							{
								// Already exists, so just request deletion
								audioCacheService.deleteItem(audioItem.uri);
							}

							// If we have a deletion intent to start...
							if (service != null)
							{
								// Go for it
								startService(service);
							}
						}
					}

					break;
				}

				default:
				{
					handled = super.onContextItemSelected(item);
					break;
				}
			}
		}
		else
		{
			handled = super.onContextItemSelected(item);
		}

		return handled;
	}

	/**
	 * For the info dialog, artist, album, year, stream status and description each show their
	 * heading, separator and text only when non-empty, and the title falls back to
	 * track_has_no_title. For the progress dialog it starts the fetch: live streams use
	 * MetadataTask2 unless isTrackChanged says the uri is unchanged, assets are opened through the
	 * asset manager with the playlist folder prefixed, and other files use FileMetadataTask.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dlg)
	{
		super.onPrepareDialog(id, dlg);

		if (id == DIALOG_TRACK_INFO)
		{
			// Skipped once the dialog has been closed, since closing clears showingTrackInfo.
			if (showingTrackInfo && trackInfoView != null)
			{
				TextView textView;

				textView = (TextView) trackInfoView.findViewById(R.id.title_text);

				if (textView != null)
				{
					String trackInfo;

					if (trackInfoTitle == null || trackInfoTitle.length() <= 0)
					{
						trackInfo = getString(R.string.track_has_no_title);
					}
					else
					{
						trackInfo = trackInfoTitle;
					}

					textView.setText(trackInfo);
				}

				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View separator = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (heading != null)
					{
						heading.setVisibility(View.VISIBLE);
					}

					if (separator != null)
					{
						separator.setVisibility(View.VISIBLE);
					}

					if (textView != null)
					{
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
					{
						heading.setVisibility(View.GONE);
					}

					if (separator != null)
					{
						separator.setVisibility(View.GONE);
					}

					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.album_heading);
				separator = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);

				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (heading != null)
					{
						heading.setVisibility(View.VISIBLE);
					}

					if (separator != null)
					{
						separator.setVisibility(View.VISIBLE);
					}

					if (textView != null)
					{
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
					{
						heading.setVisibility(View.GONE);
					}

					if (separator != null)
					{
						separator.setVisibility(View.GONE);
					}

					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.year_heading);
				separator = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);

				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (heading != null)
					{
						heading.setVisibility(View.VISIBLE);
					}

					if (separator != null)
					{
						separator.setVisibility(View.VISIBLE);
					}

					if (textView != null)
					{
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
					{
						heading.setVisibility(View.GONE);
					}

					if (separator != null)
					{
						separator.setVisibility(View.GONE);
					}

					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				separator = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (heading != null)
					{
						heading.setVisibility(View.VISIBLE);
					}

					if (separator != null)
					{
						separator.setVisibility(View.VISIBLE);
					}

					if (textView != null)
					{
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
					{
						heading.setVisibility(View.GONE);
					}

					if (separator != null)
					{
						separator.setVisibility(View.GONE);
					}

					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.description_heading);
				separator = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);

				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (heading != null)
					{
						heading.setVisibility(View.VISIBLE);
					}

					if (separator != null)
					{
						separator.setVisibility(View.VISIBLE);
					}

					if (textView != null)
					{
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);

						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

						if (scrollView != null)
						{
							// Need to restore scroll position after text is set, so post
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
				}
				else
				{
					if (heading != null)
					{
						heading.setVisibility(View.GONE);
					}

					if (separator != null)
					{
						separator.setVisibility(View.GONE);
					}

					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == DIALOG_PROGRESS_GETTING_TRACK_INFO)
		{
			AudioItem audioItem = pendingTrackItem;

			if (audioItem != null)
			{
				// See if this is a live stream
				if (audioItem.type.isLiveStream())
				{
					// Example: with lastBadHtml equal to the stream's uri, isTrackChanged is
					// false, so the dialog opens with TrackInfo2.empty(), showing only the item
					// title and description.
					if (isTrackChanged(audioItem.uri))
					{
						pendingTrackItem = audioItem;

						// Get receiver for the stream info
						StreamInfoCallback receiver = new StreamInfoCallback(this, audioItem);

						// Initialize task
						MetadataTask2 task = new MetadataTask2(receiver);

						// Save ref to task
						trackInfoTask = task;

						// Start task - specify source stream
						task.execute(new String[]{audioItem.uri});
					}
					else
					{
						showTrackInfo(audioItem, TrackInfo2.empty());
					}
				}
				else
				{
					// Get file metadata
					pendingTrackItem = audioItem;

					// Get receiver for the file info
					final FileInfoCallback receiver = new FileInfoCallback(this, audioItem);

					if (audioItem.isAsset())
					{
						// Initialize task
						AssetInfoTask task = new AssetInfoTask(receiver);

						// Save ref to task
						trackInfoTask = task;

						// Start task - specify source asset
						try
						{
							String fileName = audioItem.uri;
							String folder = playlist != null ? playlist.folder : null;

							// Example: folder tracks and uri a.mp3 open tracks/a.mp3; a null or
							// empty folder leaves the uri as it is.
							if (folder != null && !"".equals(folder))
							{
								// Prepend playlist folder
								fileName = folder + "/" + fileName;
							}

							// openFd throws an IOException for a missing asset and also for one
							// stored compressed; both land in the catch below.
							AssetFileDescriptor afd = getAssets().openFd(fileName);
							task.execute(new AssetFileDescriptor[]{afd});
						}
						catch (IOException e)
						{
							// On failure the task references are cleared and LoadErrorRunnable is
							// posted for this item.
							e.printStackTrace();

							// Clear task
							trackInfoTask = null;
							pendingTrackItem = null;

							if (mainHandler != null)
							{
								mainHandler.post(new LoadErrorRunnable(this, audioItem));
							}
						}
					}
					else
					{
						// Initialize task
						FileMetadataTask task = new FileMetadataTask(receiver);

						// Save ref to task
						trackInfoTask = task;

						// Start task - specify source file
						task.execute(new String[]{audioItem.uri});
					}
				}
			}
			else
			{
				// With no pending item, PendingClearRunnable is posted instead of starting a
				// fetch.
				if (mainHandler != null)
				{
					mainHandler.post(new PendingClearRunnable(this));
				}
			}
		}
	}

	/**
	 * Checks the submenu items matching the current shuffle and repeat modes each time the menu is
	 * prepared, so changes made with the indicator buttons show up.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Reset menu based on state
		MenuItem item = menu.findItem(R.id.shuffle_mode);

		if (item != null)
		{
			SubMenu subMenu = item.getSubMenu();

			if (subMenu != null)
			{
				// Any mode other than SEQUENTIAL checks the on item.
				Playlist.ShuffleMode mode = getShuffleMode();
				int id;

				if (mode == Playlist.ShuffleMode.SEQUENTIAL)
				{
					id = R.id.shuffle_mode_off;
				}
				else
				{
					id = R.id.shuffle_mode_on;
				}

				item = subMenu.findItem(id);

				if (item != null)
				{
					item.setChecked(true);
				}
			}
		}

		item = menu.findItem(R.id.repeat_mode);

		if (item != null)
		{
			SubMenu subMenu = item.getSubMenu();

			if (subMenu != null)
			{
				int id = R.id.repeat_mode_off;
				Playlist.RepeatMode mode = getRepeatMode();

				switch (mode)
				{
					case ALL_TRACKS:
					{
						id = R.id.repeat_mode_all;
						break;
					}

					case ONE_TRACK:
					{
						id = R.id.repeat_mode_single;
						break;
					}

					case OFF:
					default:
					{
						id = R.id.repeat_mode_off;
						break;
					}
				}

				item = subMenu.findItem(id);

				if (item != null)
				{
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Refresh saves the list position and re-expands the playlist. Share builds its text from the
	 * service's now-playing text and remote uri, or from the selected playlist item, or else a
	 * generic line. Repeat choices act only with a playlist, and the shuffle choices are not
	 * marked handled, so they also reach the base class.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;

		switch (item.getItemId())
		{
			case R.id.goto_current_track:
			{
				handled = true;
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

				break;
			}

			case R.id.refresh:
			{
				// Re-expand and save playlist
				saveListPosition();
				// Refresh always re-expands from the resource arrays and does not load the saved
				// file.
				expandPlaylist();

				getEventName();
				getActivityTitleForAnalytics();

				handled = true;

				break;
			}

			case R.id.share:
			{
				String contentText = "";

				// If the service has an active track...
				if (audioService != null && audioService.isPrepared())
				{
					// Get track name, if available
					String trackTitle = audioService.getNowPlayingText();

					// no_track is the placeholder title, so it is never shared as a track name.
					if (trackTitle != null && trackTitle.length() > 0
							&& !trackTitle.equals(getString(R.string.no_track)))
					{
						contentText = getString(R.string.listening_to, trackTitle);
					}

					// If the current track is a stream..
					AudioItem audioItem = audioService.getCurrentItem();

					if (audioItem != null && audioItem.isRemote())
					{
						if (contentText.length() > 0)
						{
							contentText += " ";
						}

						contentText += audioItem.uri;
					}
				}
				else
				{
					// See if we have a playlist with a selected item
					if (playlist != null && playlist.getCurrentIndex() != -1)
					{
						// Without a prepared service, the playlist's selected row is described
						// instead.
						contentText = describeTrack(playlist.getCurrentItem());
					}
				}

				// If the current track is unknown...
				if (contentText.length() == 0)
				{
					// Use generic text
					contentText = getString(R.string.listening_to,
							AppNames.getAppName(this, startTrackIndex));
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");

				// Add text
				intent.putExtra(android.content.Intent.EXTRA_TEXT, contentText);

				// Start share activity
				startActivity(intent);

				handled = true;

				break;
			}

			case R.id.repeat_mode_off:
			{
				// See if we have a playlist
				if (playlist != null)
				{
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
					String toastText = null;

					// Update repeat mode with new repeat and indicator and preferences
					setRepeatMode(repeatMode, toastText);

					handled = true;
				}

				break;
			}

			case R.id.repeat_mode_single:
			{
				// See if we have a playlist
				if (playlist != null)
				{
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
					String toastText = null;

					// Update repeat mode with new repeat and indicator and preferences
					setRepeatMode(repeatMode, toastText);

					handled = true;
				}

				break;
			}

			case R.id.repeat_mode_all:
			{
				// See if we have a playlist
				if (playlist != null)
				{
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					String toastText = null;

					// Update repeat mode with new repeat and indicator and preferences
					setRepeatMode(repeatMode, toastText);
					handled = true;
				}
				break;
			}

			case R.id.shuffle_mode_on:
			{
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				String toastText = null;

				// Update shuffle mode with new playlist mode
				setShuffleMode(shuffleMode, toastText);

				break;
			}

			case R.id.shuffle_mode_off:
			{
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				String toastText = null;

				// Update shuffle mode with new playlist mode
				setShuffleMode(shuffleMode, toastText);

				break;
			}

			case R.id.stop:
			{
				if (audioService != null)
				{
					Intent service = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(service);
				}

				handled = true;

				break;
			}
		}

		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * The scroll position saved here is restored by the next refreshTrackList.
	 */
	@Override
	public void onPause()
	{
		// Perform standard pausing procedure
		super.onPause();

		// Save current list position for later restore
		saveListPosition();

		retainingInstance = false;
	}

	/**
	 * For an expandable playlist, returning to the screen re-expands when the manager reports
	 * EXPANDED, or reloads the saved file with a maximum age of 86400000 ms, 24 hours, when it
	 * reports SAVED; other statuses leave the playlist alone.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (playlistExpandable)
		{
			AdHelper.reset();

			PlaylistStatus status = Audio223087_PlaylistManager.getStatus(this);

			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
				return;
			}

			if (status == PlaylistStatus.SAVED)
			{
				startPlaylistLoad(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		// Perform standard restore procedure
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume()
	{
		// Perform standard resume procedure
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Perform standard retain procedure
		retainingInstance = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Mirrors the reads in onCreate; the info dialog's scroll offset is captured from the live
	 * view only while the dialog shows, otherwise no offset is written and onCreate falls back to
	 * 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		// Perform standard save procedure
		super.onSaveInstanceState(outState);

		// Save the item whose track info is being fetched
		if (pendingTrackItem != null)
		{
			outState.putParcelable(KEY_GETTING_TRACK_INFO, pendingTrackItem);
		}

		outState.putString(KEY_LAST_BAD_HTML, lastBadHtml);
		outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);

		if (showingTrackInfo && trackInfoView != null)
		{
			// Also save scroll Y of the track info view
			View view;
			view = trackInfoView.findViewById(R.id.scrollview);

			if (view != null)
			{
				trackInfoScrollY = view.getScrollY();
				outState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}

		outState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);

		outState.putBoolean(KEY_PROGRESS_ACTION_READY, progressWhenReady);
		outState.putBoolean(KEY_NEED_REFRESH_ACTION, needRefreshAction);
		outState.putBoolean(KEY_PLAYLIST_EXPANDABLE, playlistExpandable);

		outState.putString(KEY_NOW_PLAYING_STATUS_TEXT, statusText);
	}

	/**
	 * Binds the audio service with a START action and the cache service, registers the three local
	 * receivers, then syncs the controls; each step is guarded so it is not repeated while still
	 * active. On a first start audioService is still null here, so the controls show the idle
	 * state until onServiceConnected calls updateControls again.
	 */
	@Override
	public void onStart()
	{
		// Perform standard start procedure
		super.onStart();

		// Get from preferences the type of player to use for this activity
		playerType = PodcastPreferences.getPlayerType(this);

		// Set up connection to service
		if (!serviceBound && !bindRequested)
		{
			bindRequested = true;
			Intent intent = new Intent("com.ZenbeRel.QiroaahMummarLengkap.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.PLAYER_TYPE", 0);
			bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
		}
		if (!cacheBound)
		{
			// bindService's result is stored, so a failed bind leaves cacheBound false and onStop
			// does not unbind.
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null)
		{
			// Listen for state change
			IntentFilter filter = new IntentFilter("com.ZenbeRel.QiroaahMummarLengkap.broadcast.STATE_CHANGED");
			filter.addAction("com.ZenbeRel.QiroaahMummarLengkap.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.ZenbeRel.QiroaahMummarLengkap.broadcast.POSITION_CHANGED");
			filter.addAction("com.ZenbeRel.QiroaahMummarLengkap.broadcast.TRACK_CHANGED");
			filter.addAction("com.ZenbeRel.QiroaahMummarLengkap.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();

			if (audioServiceReceiver != null)
			{
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null)
		{
			// Listen for ringtone actions
			IntentFilter filter = new IntentFilter("com.ZenbeRel.QiroaahMummarLengkap.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.ZenbeRel.QiroaahMummarLengkap.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();

			if (setRingtoneReceiver != null)
			{
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null)
		{
			// Listen for playlist actions
			IntentFilter filter = new IntentFilter("com.ZenbeRel.QiroaahMummarLengkap.Audio223087.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.ZenbeRel.QiroaahMummarLengkap.Audio223087.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.ZenbeRel.QiroaahMummarLengkap.Audio223087.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.ZenbeRel.QiroaahMummarLengkap.Audio223087.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.ZenbeRel.QiroaahMummarLengkap.Audio223087.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();

			if (playlistManagerReceiver != null)
			{
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		updateControls();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
	 * cache sync, unbinds both services, unregisters the receivers and drops the cached views.
	 * audioService keeps its reference until onDestroy.
	 */
	@Override
	public void onStop()
	{
		// Perform standard stop procedure
		super.onStop();

		// Save playlist if it is expandable and not saved yet
		if (playlistExpandable && !Audio223087_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}

		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Tear down connection to service
		if (serviceBound || bindRequested)
		{
			// A requested binding is unbound whether or not onServiceConnected has run yet.
			unbindService(audioServiceConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (cacheBound)
		{
			unbindService(cacheServiceConnection);
			cacheBound = false;
		}

		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Remove title text reference
		trackTitleView = null;
		seekBar = null;

		stopProgressUpdates();
	}

	/**
	 * A color of -1 leaves the control bar background alone; the vibrant color always goes to
	 * applyToolbarTheme, where -1 again means derive the colors from the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int color, int vibrantColor)
	{
		if (color != -1)
		{
			toolbarColor = color;

			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);

			if (layout != null)
			{
				layout.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarTheme(vibrantColor);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * Cancels any metadata fetch and the blinking before dropping the service reference.
	 */
	@Override
	public void onDestroy()
	{
		pendingTrackItem = null;

		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		if (blinkHelper != null)
		{
			blinkHelper.stop();
		}

		audioService = null;

		// Perform standard destroy procedure
		super.onDestroy();
	}

	/**
	 * Reconciles cache records with the playlist on a worker thread: clears downloaded flags whose
	 * file is gone or while caching is off, re-flags DOWNLOADED entries whose file exists, and
	 * resets those whose file is missing to NONE. With a bound audio service it also queues QUEUED
	 * items when auto-download is on, moves PLAYING or STREAMING entries that are not the
	 * service's current item to STOPPED, and marks the current item PLAYING, STREAMING or PAUSED.
	 * It returns true when anything changed.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Audio223087 owner;

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final Object doInBackground(Object[] args)
		{
			boolean update = false;
			// playlist and audioService are copied once, so a reassignment on the main thread does
			// not swap them in the middle of the scan.
			Playlist playlist = owner.playlist;
			AudioService audioService = owner.audioService;

			if (playlist != null
					&& owner.audioCacheService != null)
			{
				boolean keepPodcasts = CachePolicy.isCachingEnabled();
				boolean downloadOnAdd = CachePolicy.isAutoDownloadEnabled();

				if (audioService != null)
				{
					// Get current item and whether we're playing the current playlist
					boolean isThisPlaylist = playlist.matches(audioService.getPlaylist());
					AudioItem selectedItem = isThisPlaylist ? audioService.getCurrentItem()
							: AudioItem.empty();
					int itemCount = playlist.size();

					// Cycle through items in playlist
					for (int i = 0; i < itemCount; ++i)
					{
						// Checked for each item, so onStop's cancel(true) ends the scan early with
						// whatever update flag is set so far.
						if (isCancelled())
						{
							// Task was cancelled
							return update;
						}

						AudioItem item = playlist.getItem(i);

						if (item != null)
						{
							// Get item ID and whether this is the current track
							String itemID = item.uri;
							boolean isSelectedItem = item.matches(selectedItem);
							CacheItem cacheItem = null;

							// See if this item exists in the cache
							if (owner.audioCacheService.isItemAvailable(itemID))
							{
								// See if this item is being kept or is cached
								cacheItem = owner.audioCacheService.getItem(itemID);

								// Example: a downloaded item whose file was deleted, or any
								// downloaded item while caching is disabled, loses its downloaded
								// flag and sets update.
								if (cacheItem.downloaded)
								{
									// See if file still exists
									boolean fileExists = false;

									if (keepPodcasts && owner.audioCacheService != null)
									{
										if (cacheItem.fileName != null
												&& cacheItem.fileName.length() > 0)
										{
											// Get current cache path
											String filePath = owner.audioCacheService.getItemPath(cacheItem.fileName);

											fileExists = new File(filePath).exists();
										}
									}

									if (!fileExists)
									{
										owner.audioCacheService.setItemFlag(itemID, false);
										update = true;
									}
								}
								else if (cacheItem.status == CacheItem.CacheState.DOWNLOADED)
								{
									// A DOWNLOADED status without the flag is settled by the file:
									// when it is present the flag is set, when it is missing the
									// status goes back to NONE; either way update is set.
									boolean fileExists = false;

									if (keepPodcasts && owner.audioCacheService != null)
									{
										if (cacheItem.fileName != null
												&& cacheItem.fileName.length() > 0)
										{
											// Get current cache path
											String filePath = owner.audioCacheService.getItemPath(cacheItem.fileName);

											fileExists = new File(filePath).exists();
										}
									}

									if (fileExists)
									{
										owner.audioCacheService.setItemFlag(itemID, true);
									}
									else
									{
										// Clear status
										owner.audioCacheService.setItemStatus(itemID, CacheItem.CacheState.NONE);
									}

									update = true;
								}

								CacheItem.CacheState cacheState = cacheItem.status;

								// Check download state
								if (downloadOnAdd && cacheState == CacheItem.CacheState.QUEUED)
								{
									// Even with auto-download on, only cacheable items that are
									// not live streams are queued.
									if (item.isCacheable() && !item.type.isLiveStream())
									{
										// Queue download
										owner.audioCacheService.download(item.uri);
									}
								}
								else if (cacheState == CacheItem.CacheState.PLAYING
										|| cacheState == CacheItem.CacheState.STREAMING)
								{
									// A PLAYING or STREAMING record that is not the current item
									// of this playlist in the service is moved to STOPPED.
									if (!isThisPlaylist || !isSelectedItem)
									{
										// Not playing this item - set status to "stopped"
										owner.audioCacheService.setItemStatus(itemID, CacheItem.CacheState.STOPPED);
										update = true;
									}
								}
							}

							// The current item's status follows the service; a stopped service
							// leaves it unchanged.
							if (isThisPlaylist)
							{
								// If we have a current track...
								if (isSelectedItem)
								{
									// See if we should be playing or streaming or paused
									if (audioService.isPlaying())
									{
										if (audioService.isStreaming())
										{
											// Playing stream
											owner.audioCacheService.setItemStatus(itemID, CacheItem.CacheState.STREAMING);
										}
										else
										{
											// Playing file
											owner.audioCacheService.setItemStatus(itemID, CacheItem.CacheState.PLAYING);
										}

										update = true;
									}
									else if (audioService.isPaused())
									{
										// Paused
										owner.audioCacheService.setItemStatus(itemID, CacheItem.CacheState.PAUSED);
										update = true;
									}
								}
							}
						}
					}
				}
				else
				{
					// Cycle through items in playlist
					int itemCount = playlist.size();

					for (int i = 0; i < itemCount; ++i)
					{
						if (isCancelled())
						{
							// Task was cancelled
							return update;
						}

						AudioItem item = playlist.getItem(i);

						if (item != null)
						{
							String itemID = item.uri;
							CacheItem cacheItem = null;

							// See if this item exists in the cache
							if (owner.audioCacheService.isItemAvailable(itemID))
							{
								// See if this item is being kept or is cached
								cacheItem = owner.audioCacheService.getItem(itemID);

								if (cacheItem.downloaded)
								{
									// See if file still exists
									boolean fileExists = false;

									if (keepPodcasts && owner.audioCacheService != null)
									{
										if (cacheItem.fileName != null
												&& cacheItem.fileName.length() > 0)
										{
											// Get current cache path
											String filePath = owner.audioCacheService.getItemPath(cacheItem.fileName);

											fileExists = new File(filePath).exists();
										}
									}

									if (!fileExists)
									{
										owner.audioCacheService.setItemFlag(itemID, false);
										update = true;
									}
								}
								else if (cacheItem.status == CacheItem.CacheState.DOWNLOADED)
								{
									boolean fileExists = false;

									if (keepPodcasts && owner.audioCacheService != null)
									{
										if (cacheItem.fileName != null
												&& cacheItem.fileName.length() > 0)
										{
											// Get current cache path
											String filePath = owner.audioCacheService.getItemPath(cacheItem.fileName);

											fileExists = new File(filePath).exists();
										}
									}

									if (fileExists)
									{
										owner.audioCacheService.setItemFlag(itemID, true);
									}
									else
									{
										// Clear status
										owner.audioCacheService.setItemStatus(itemID, CacheItem.CacheState.NONE);
									}

									update = true;
								}
							}
						}
					}
				}
			}
			else if (playlist != null)
			{
				AudioCacheService cacheService = owner.audioCacheService;
			}

			return update;
		}

		/**
		 * Runs on the main thread; no change, or a null recyclerView, skips the list refresh.
		 */
		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean update = (Boolean)result;

			if (!isCancelled() && update && owner.recyclerView != null)
			{
				// Get adapter for list view
				final RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();

				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Ignores every broadcast unless this playlist is the one loaded in the service. STATE_CHANGED
	 * updates the buttons, seek bar, blinking and title for the new state and refreshes the rows;
	 * POSITION_CHANGED moves the seek bar; NOW_PLAYING_TEXT_CHANGED sets the title; ERROR shows
	 * its message as the title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Are we playing the current playlist?
			boolean isThisPlaylist = isCurrentPlaylistPlaying();

			// If we're looking at a different playlist...
			if (!isThisPlaylist)
			{
				// nothing to do here...
				return;
			}

			// Handle action
			if ("com.ZenbeRel.QiroaahMummarLengkap.broadcast.STATE_CHANGED".equals(action))
			{
				String stateName = intent.getStringExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.STATE");
				intent.getIntExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.PLAYER_TYPE", 0);

				// valueOf throws IllegalArgumentException for an unknown state name and
				// NullPointerException when the extra is missing.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

				switch (state)
				{
					case Preparing:
					{
						// Update track title from service
						if (audioService != null)
						{
							String trackTitle = audioService.getNowPlayingText();

							setTrackTitleText(trackTitle);
						}

						// Show pause button and hide play
						updatePlayPauseButtons(true);

						// Reset current time to zero
						resetTimeOverlay();
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");

						break;
					}

					case Playing:
					{
						// Sync up seek bar and time views
						updateControls();

						// Show pause button and hide play
						updatePlayPauseButtons(true);

						// Reset time overlay so it's visible
						resetTimeOverlay();

						break;
					}

					case Paused:
					{
						// Show play button and hide pause
						updatePlayPauseButtons(false);

						// Start blinking the text view
						if (blinkHelper != null)
						{
							blinkHelper.start();
						}

						break;
					}

					case Stopped:
					{
						// Reset current position to zero
						if (seekBar == null)
						{
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}

						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}

						setCurrentTimeText("0:00");

						// Show play button and hide pause
						updatePlayPauseButtons(false);

						// Reset time overlay so it's visible
						resetTimeOverlay();

						// The title is blanked only if it shows something other than no_track, so
						// a stopped service leaves an empty line rather than a stale track name.
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitleText("");
						}

						break;
					}
				}

				// Force adapter to update selected item
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.ZenbeRel.QiroaahMummarLengkap.broadcast.POSITION_CHANGED".equals(action))
			{
				// Update seek bar position
				if (seekBar != null)
				{
					int position = intent.getIntExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.SEEK_POSITION", 0);

					// Update seekbar position
					seekBar.setProgress(position);

					// Update text view
					setCurrentTimeText(TimeFormatter.format(position));
				}
			}
			else if ("com.ZenbeRel.QiroaahMummarLengkap.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlayingText = intent.getStringExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.NOW_PLAYING_TEXT");

				// If we don't have a track...
				if (nowPlayingText == null || nowPlayingText.length() == 0)
				{
					// Say so
					nowPlayingText = getString(R.string.no_track);
				}
				else
				{
					// We have a track - just make sure we want to use it based on service state
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
					{
						// While the service is stopped, incoming text is replaced by an empty
						// title unless the current status is null or no_track, in which case the
						// new text is shown.
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							nowPlayingText = "";
						}
					}
				}

				setTrackTitleText(nowPlayingText);
			}
			else if ("com.ZenbeRel.QiroaahMummarLengkap.broadcast.ERROR".equals(action))
			{
				// Show error message to user
				String message = intent.getStringExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.ERROR_MESSAGE");

				if (message != null)
				{
					setTrackTitleText(message);
				}
			}
		}
	}

	/**
	 * Handles the manager's replies: LOADED and EXPANDED adopt the manager's current playlist with
	 * the stored modes, sync it into the service and refresh the list. NOT_LOADED starts an
	 * expansion, and an ERROR carrying ERROR_EXPANDING stops the progress display. LOADED also
	 * saves the playlist back and refreshes the controls and blinking.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Handle action
			if ("com.ZenbeRel.QiroaahMummarLengkap.Audio223087.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Only update the service if it has no playlist or holds this one
				boolean doNonVisibleStuff = true;

				// Decided against the old playlist before it is replaced: false with no service or
				// when the service holds a different playlist, true when the service holds none or
				// a matching one.
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist))
				{
					doNonVisibleStuff = false;
				}

				// Get repeat and shuffle mode for playlist
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// Get updated playlist
				Playlist updatedPlaylist = Audio223087_PlaylistManager.getCurrentPlaylist();

				if (updatedPlaylist != null)
				{
					playlist = updatedPlaylist;

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Update service's playlist
					syncServicePlaylist(playlist);

					// Refresh track list
					refreshTrackList();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// Save playlist
					savePlaylist();

					// Update service if appropriate
					if (doNonVisibleStuff)
					{
						// audioService is not null here, because doNonVisibleStuff is false
						// without it.
						audioService.setPlaylist(playlist);
						audioService.errorCount = 0;
					}

					// Update playing status/buttons
					updateControls();

					if (audioService != null && isCurrentPlaylistPlaying())
					{
						// See if we're paused
						AudioService.PlaybackState state = audioService.getState();

						if (state == AudioService.PlaybackState.Paused)
						{
							// Start blinking the text view
							if (blinkHelper != null)
							{
								blinkHelper.start();
							}
						}
					}
				}
			}
			else if ("com.ZenbeRel.QiroaahMummarLengkap.Audio223087.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No saved playlist - expand it instead
				expandPlaylist();
			}
			else if ("com.ZenbeRel.QiroaahMummarLengkap.Audio223087.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Only update the service if it has no playlist or holds this one
				boolean doNonVisibleStuff = true;

				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist))
				{
					doNonVisibleStuff = false;
				}

				// Get repeat and shuffle mode for playlist
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// Get updated playlist
				Playlist updatedPlaylist = Audio223087_PlaylistManager.getCurrentPlaylist();

				if (updatedPlaylist != null)
				{
					playlist = updatedPlaylist;

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Update service's playlist
					syncServicePlaylist(playlist);

					// Refresh track list
					refreshTrackList();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// Update service if appropriate
					if (doNonVisibleStuff)
					{
						audioService.setPlaylist(playlist);
						audioService.errorCount = 0;
					}
				}

				// Progress stops even if the manager returned no playlist.
				stopProgressUpdates();
			}
			else if (!"com.ZenbeRel.QiroaahMummarLengkap.Audio223087.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.ZenbeRel.QiroaahMummarLengkap.Audio223087.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String message = intent.getStringExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.STATUS");

				if (message != null)
				{
					// Set enum value so we can take action
					PlaylistStatus status = PlaylistStatus.valueOf(message);

					switch (status)
					{
						case ERROR_EXPANDING:
						{
							// Hide progress view
							stopProgressUpdates();
							break;
						}
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Handle action
			if ("com.ZenbeRel.QiroaahMummarLengkap.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.ZenbeRel.QiroaahMummarLengkap.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}
}
