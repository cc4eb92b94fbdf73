package com.ZenbeRel.QiroaahMummarLengkap;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * The {@code Audio223269_PlaylistManager} class is an {@code IntentService}
 * subclass for handling asynchronous tasks that load, expand and save
 * {@link Playlist} objects.
 */
public class Audio223269_PlaylistManager extends IntentService {

	/* Private constants */

	// Preferences
	private static final String PREFS_NAME = "com.ZenbeRel.QiroaahMummarLengkap.Audio223269.PlaylistManager";
	/**
	 * The status is stored under this key by its enum name, and getStatus reads it back with
	 * valueOf. Renaming or removing a PlaylistStatus constant makes a previously stored value
	 * throw IllegalArgumentException.
	 */
	private static final String STATUS = "STATUS";

	// Intent actions
	private static final String ACTION_BASE = "com.ZenbeRel.QiroaahMummarLengkap.Audio223269.PlaylistManager.";
	/**
	 * Broadcast actions share ACTION_BASE, so every action string this class defines starts with
	 * the prefix returned by getActionPrefix.
	 */
	private static final String ACTION_BROADCAST_BASE = ACTION_BASE
			+ "broadcast.";
	private static final String ACTION_LOAD = ACTION_BASE + "action.LOAD";
	private static final String ACTION_SAVE = ACTION_BASE + "action.SAVE";
	private static final String ACTION_EXPAND = ACTION_BASE + "action.EXPAND";
	private static final String ACTION_CANCEL = ACTION_BASE + "action.CANCEL";

	// Broadcast actions
	static final String ACTION_PLAYLIST_LOADED = ACTION_BROADCAST_BASE
			+ "PLAYLIST_LOADED";
	static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_BROADCAST_BASE
			+ "PLAYLIST_NOT_LOADED";
	static final String ACTION_PLAYLIST_SAVED = ACTION_BROADCAST_BASE
			+ "PLAYLIST_SAVED";
	static final String ACTION_PLAYLIST_EXPANDED = ACTION_BROADCAST_BASE
			+ "PLAYLIST_EXPANDED";
	static final String ACTION_ERROR = ACTION_BROADCAST_BASE + "ERROR";

	// Extra keys
	private static final String EXTRA_BASE = "com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.";
	/**
	 * Extra keys use their own prefix, not ACTION_BASE, so getActionPrefix does not cover them.
	 */
	private static final String STATUS_EXTRA = EXTRA_BASE + "STATUS";
	private static final String PLAYLIST_ID_EXTRA = EXTRA_BASE
			+ "PLAYLIST_ID";
	private static final String FILENAME_EXTRA = EXTRA_BASE
			+ "FILENAME";
	private static final String MAX_AGE_MILLISECS_EXTRA = EXTRA_BASE
			+ "MAX_AGE_MILLISECS";
	private static final String SAVE_AFTER_EXPANDING_EXTRA = EXTRA_BASE
			+ "SAVE_AFTER_EXPANDING";
	private static final String FILES_RES_ID_EXTRA = EXTRA_BASE
			+ "FILES_RES_ID";
	private static final String TITLES_RES_ID_EXTRA = EXTRA_BASE
			+ "TITLES_RES_ID";
	private static final String DESCRIPTIONS_RES_ID_EXTRA = EXTRA_BASE
			+ "DESCRIPTIONS_RES_ID";
	private static final String TRACK_TYPES_RES_ID_EXTRA = EXTRA_BASE
			+ "TRACK_TYPES_RES_ID";

	/* Private variables */

	// State variables
	private volatile boolean cancelled;
	/**
	 * The field mirrors the value persisted by setStatus. broadcastError reports this field, so
	 * call setStatus before broadcastError.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// Loader/expander variables
	private static Playlist currentPlaylist;
	/**
	 * These are volatile because onStartCommand sets cancellation on the main thread while
	 * onHandleIntent reads it on the IntentService worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;

	// Broadcast manager
	private LocalBroadcastManager broadcastManager;

	/* Constructor */
	public Audio223269_PlaylistManager() {
		super("Audio223269_PlaylistManager");
	}

	/* Static (utility) methods for use by client activities and services */

	/**
	 * Creates an {@code Intent} for use with
	 * {@link ContextWrapper#startService(Intent)} to load a playlist file.
	 * 
	 * @param context
	 *            The context to use.
	 * @param filename
	 *            The name of the playlist file to load.
	 * @return The {@code Intent}, complete with extras and the appropriate
	 *         action. The maximum age is set to 0, so the age of the file is
	 *         not checked. Once the service has loaded the playlist, it is
	 *         available via {@link #getCurrentPlaylist()}. If the file is not
	 *         found or cannot be loaded, the information is broadcast using
	 *         {@link LocalBroadcastManager#sendBroadcast(Intent)}.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		final Intent loadIntent = new Intent(ACTION_LOAD, null, context,
				Audio223269_PlaylistManager.class);
		loadIntent.putExtra(FILENAME_EXTRA, filename);
		// A maximum age of 0 turns off the age check. Without this extra, onHandleIntent defaults
		// to DateUtils.DAY_IN_MILLIS.
		loadIntent.putExtra(MAX_AGE_MILLISECS_EXTRA, 0L);

		return loadIntent;
	}

	/**
	 * Loads a {@link Playlist} from the specified playlist file and returns
	 * it.
	 * 
	 * @param filename
	 *            The filename to load the playlist from.
	 * @param maxAgeMilliSecs
	 *            If greater than 0, checks to see if the file was last modified
	 *            more than this number of milliseconds ago (or in the future),
	 *            and if so, returns {@code null}.
	 * @return The loaded playlist, or {@code null} if there was an error.
	 */
	private Playlist loadPlaylist(final String filename,
			final long maxAgeMilliSecs) {
		Playlist newPlaylist = null;
		this.loader = new Playlist.PlaylistLoader();

		if (this.loader != null) {
			try {
				// Load the list
				final long now = System.currentTimeMillis();
				this.loader.loadHeader(Audio223269_PlaylistManager.this, filename);

				// If the loading task was cancelled or failed, skip doing
				// anything more
				if (!this.loader.isCancelled() && !this.loader.hasFailed()) {

					// Check the age of the list, if requested to check that
					final long millisecsSinceLastModified = now
							- this.loader.timestamp;
					// The age check is skipped when the maximum age is 0 or less. A file modified
					// in the future gives a negative age and counts as stale. Example: with a
					// maximum of 86,400,000 (one day), a file modified two hours ago (7,200,000)
					// is fresh, and one modified 25 hours ago (90,000,000) is stale.
					if ((maxAgeMilliSecs <= 0L)
							|| ((millisecsSinceLastModified >= 0L) && (millisecsSinceLastModified <= maxAgeMilliSecs))) {
						// See whether the list can be extracted from what was
						// loaded
						newPlaylist = this.loader.readPlaylist(Audio223269_PlaylistManager.this);
						// If so, mark it as fresh
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told only about fresh playlists, and before
						// onHandleIntent sends its broadcast.
						AudioService.playlistLoaded(newPlaylist);
					}

					// Otherwise, mark it as stale
					else {
						setStatus(PlaylistStatus.STALE);
					}
				}

				// The loader failed without being cancelled
				else if (!this.loader.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}

			}

			// Could not find the file
			catch (final FileNotFoundException e) {
				// FileNotFoundException must be caught before its superclass IOException; the
				// reverse order does not compile.
				setStatus(PlaylistStatus.NOT_FOUND);

			}

			// Some other error getting the file
			catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);

			}
		}

		// Returns null when the list is stale, not found, unreadable, cancelled or failed. On
		// cancel the status is left as it was (LOADING when called from
		// onHandleIntent).
		return newPlaylist;
	}

	/**
	 * Gets the current playlist loading/saving/expanding status.
	 * 
	 * @param context
	 *            The context of the currently running activity or service.
	 * @return The current status.
	 */
	static PlaylistStatus getStatus(final ContextWrapper context) {
		PlaylistStatus currentStatus = PlaylistStatus.UNKNOWN;
		final SharedPreferences settings = context.getSharedPreferences(
				PREFS_NAME, 0);

		if ((settings != null) && settings.contains(STATUS)) {
			currentStatus = PlaylistStatus.valueOf(settings.getString(STATUS,
					PlaylistStatus.UNKNOWN.name()));
		}

		return currentStatus;
	}
    /**
     * Gets common action prefix required by all intents that call PlaylistManager.
     *
     * @return The action prefix.
     */
    public static String getActionPrefix() {
        return ACTION_BASE;
    }


    /**
	 * Sets the playlist that this class will return.
	 * 
	 * @param newPlaylist
	 *            The playlist object to use.
	 */
	static void setCurrentPlaylist(Playlist newPlaylist) {
		// The field is static, so every instance and every client shares one playlist, and it
		// outlives the service within the process.
		currentPlaylist = newPlaylist;
	}

	/**
	 * Saves the playlist to a file and broadcasts the result.
	 * 
	 * @param playlist
	 *            The playlist to save.
	 * @param filename
	 *            The name of the playlist file to save to.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		// A null playlist or a null or empty filename falls through to ERROR_SAVING and an error
		// broadcast.
		if ((playlist != null) && (filename != null) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Saving reuses the loader field. onDestroy leaves the loader alone while the status
			// is SAVING, so a save in progress is not cancelled.
			this.loader = new Playlist.PlaylistLoader(playlist);

			if (this.loader == null) {
				return;
			}

			try {
				this.loader.save(this, filename);
				// If the playlist was successfully saved, broadcast it as
				// saved
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			}

			catch (IOException e) {
				e.printStackTrace();
			}
		}

		// Also reached after an IOException from save.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Set current playlist loading/saving/expanding status.
	 * 
	 * @param newStatus
	 *            The new playlist status
	 */
	private void setStatus(final PlaylistStatus newStatus) {
		this.status = newStatus;
		saveStatus(STATUS, newStatus);
	}

	private void broadcastPlaylistSaved(final String filename) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(FILENAME_EXTRA, filename);
		this.broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void saveStatus(final String key, final PlaylistStatus value) {
		final SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
		if (settings != null) {
			final SharedPreferences.Editor prefsEditor = settings.edit();

			if (prefsEditor != null) {
				prefsEditor.putString(key, value.name());
				// commit() writes synchronously, so once setStatus returns, getStatus called from
				// another component sees the new value.
				prefsEditor.commit();
			}
		}
	}

	private void broadcastError(final String filename,
			final String playlistId) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(STATUS_EXTRA, this.status.name());

		if (filename != null) {
			broadcastIntent.putExtra(FILENAME_EXTRA, filename);
		}

		if (playlistId != null) {
			broadcastIntent.putExtra(PLAYLIST_ID_EXTRA, playlistId);
		}

		this.broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Returns the current playlist object.
	 * 
	 * @return The current playlist object.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns whether the playlist is in the process of expanding.
	 * 
	 * @param context
	 *            The context of the currently running activity or service.
	 * 
	 * @return {@code true} if the playlist is in the midst of expanding.
	 *         {@code false} otherwise.
	 */
	static boolean isExpanding(final ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	/**
	 * Returns whether the playlist is loading or expanding.
	 * 
	 * @param context
	 *            The context of the currently running activity or service.
	 * 
	 * @return {@code true} if the playlist is loading or expanding.
	 *         {@code false} otherwise.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus currentStatus = getStatus(context);

		return ((currentStatus == PlaylistStatus.LOADING) || (currentStatus == PlaylistStatus.EXPANDING));
	}

	/**
	 * Returns whether the playlist is saving or expanding.
	 * 
	 * @param context
	 *            The context of the currently running activity or service.
	 * 
	 * @return {@code true} if the playlist is saving or expanding.
	 *         {@code false} otherwise.
	 */
	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus currentStatus = getStatus(context);

		return ((currentStatus == PlaylistStatus.SAVING) || (currentStatus == PlaylistStatus.EXPANDING));
	}

	/**
	 * Called the first time the service is created.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Called before the service is destroyed.
	 */
	@Override
	public void onDestroy() {
		// Try to cancel any loader that is still running
		if (this.status != PlaylistStatus.SAVING) {
			if ((this.loader != null) && (this.loader.isLoading() || this.loader.isSaving())) {
				this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		if ((this.expander != null)
				&& (this.expander.isPending() || this.expander.isRunning())) {
			this.expander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * Called to start each time the service is sent another Intent using
	 * {@link #startService(Intent)}. Determines what to do based on the Intent
	 * action.
	 */
	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			// Every action sets its own status first, so a status still showing LOADING, EXPANDING
			// or SAVING means that step has not finished.
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				// Load the playlist
				final String filename = intent.getStringExtra(FILENAME_EXTRA);
				final long maxAgeMilliSecs = intent.getLongExtra(
						MAX_AGE_MILLISECS_EXTRA, DateUtils.DAY_IN_MILLIS);

				if ((filename != null) && !"".equals(filename)) {
					final Playlist newPlaylist = loadPlaylist(filename,
							maxAgeMilliSecs);

					// Even a successfully loaded playlist is discarded if a cancel arrived during
					// the load. This is then reported as CANCELLED_LOADING.
					if (!this.cancelled
							&& ((this.loader == null) || !this.loader.isCancelled())
							&& ((this.expander == null) || !this.expander.isCancelled())) {
						if (newPlaylist != null) {

							if (newPlaylist != null) {
								final Intent broadcastIntent = new Intent();
								broadcastIntent
										.setAction(ACTION_PLAYLIST_LOADED);
								broadcastIntent
										.addCategory(Intent.CATEGORY_DEFAULT);
								// The shared playlist is replaced before the broadcast goes out,
								// so receivers calling getCurrentPlaylist get the new one.
								currentPlaylist = newPlaylist;
								broadcastIntent
										.putExtra(FILENAME_EXTRA, filename);
								broadcastIntent.putExtra(PLAYLIST_ID_EXTRA,
										newPlaylist.id);
								this.broadcastManager.sendBroadcast(broadcastIntent);
							}
						}

						else {
							final Intent broadcastIntent = new Intent();
							broadcastIntent
									.setAction(ACTION_PLAYLIST_NOT_LOADED);
							broadcastIntent
									.addCategory(Intent.CATEGORY_DEFAULT);
							// The status tells receivers why nothing was loaded: STALE, NOT_FOUND
							// or ERROR_LOADING.
							broadcastIntent
									.putExtra(STATUS_EXTRA, this.status.name());
							broadcastIntent.putExtra(FILENAME_EXTRA, filename);
							this.broadcastManager.sendBroadcast(broadcastIntent);
						}
					}

					else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}

				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}

			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist oldPlaylist = currentPlaylist;
				if (oldPlaylist != null) {
					final String playListId = oldPlaylist.id;

					// Get the expander properties
					final int filesResId = intent.getIntExtra(
							FILES_RES_ID_EXTRA, 0);
					// All four array IDs are required. A missing extra yields 0, which
					// getStringArray rejects with Resources.NotFoundException.
					final int titlesResId = intent.getIntExtra(
							TITLES_RES_ID_EXTRA, 0);
					final int descriptionsResId = intent.getIntExtra(
							DESCRIPTIONS_RES_ID_EXTRA, 0);
					final int trackTypesResId = intent.getIntExtra(
							TRACK_TYPES_RES_ID_EXTRA, 0);
					final String filename = intent
							.getStringExtra(FILENAME_EXTRA);
					// A null filename passes this test. savePlaylist then rejects it with
					// ERROR_SAVING after the EXPANDED broadcast.
					final boolean saveFile = !"".equals(filename)
							&& intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false);

					Playlist newPlaylist = null;

					// If the task was cancelled before starting, skip doing
					// anything else
					if (this.cancelled) {
						// cancelled is only ever set to true, so once set, every later load and
						// expand handled by this instance reports cancellation.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylist.id);
						return;
					} else {

						// Make sure the old playlist exists before starting
						// expansion
						if (oldPlaylist != null) {

							// Make sure the service still exists by getting its
							// resources
							final Resources res = getResources();
							if (res != null) {

								// Create the expander
								this.expander = new Playlist.PlaylistBuilder(
										oldPlaylist.id, oldPlaylist.name);
								if (this.expander != null) {
									final String[] trackFiles = res
											.getStringArray(filesResId);
									final String[] tracksTitles = res
											.getStringArray(titlesResId);
									final String[] trackDescriptions = res
											.getStringArray(descriptionsResId);
									final String[] trackTypes = res
											.getStringArray(trackTypesResId);

									// Copy properties from the old playlist
									// to the expander before expanding
									this.expander.title = oldPlaylist.title;
									this.expander.author = oldPlaylist.author;
									this.expander.description = oldPlaylist.description;
									this.expander.artwork = oldPlaylist.artwork;

									// Expand the playlist
									newPlaylist = this.expander.addTracks(
											trackFiles, tracksTitles,
											trackDescriptions, trackTypes)
											.build();
								}
							}
						}
					}

					// If the playlist expander was cancelled or there was an
					// error, broadcast the error
					if ((this.expander != null) && this.expander.isCancelled()) {
						// Cancellation takes precedence even if expand produced a playlist.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playListId);
					}

					else if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the expanded playlist, which replaces
						// currentPlaylist below.
						AudioService.playlistExpanded(newPlaylist);
						if (newPlaylist != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent
									.setAction(ACTION_PLAYLIST_EXPANDED);
							broadcastIntent
									.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = newPlaylist;
							broadcastIntent.putExtra(PLAYLIST_ID_EXTRA,
									newPlaylist.id);
							this.broadcastManager.sendBroadcast(broadcastIntent);
						}

						// And, if required, save the file
						if (saveFile) {
							// Saving runs after the EXPANDED broadcast, so a failed save sends a
							// separate ERROR broadcast.
							savePlaylist(newPlaylist, filename);
						}
					}

					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playListId);
					}
				}

				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}

			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(FILENAME_EXTRA);
				savePlaylist(currentPlaylist, filename);
			}

			else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Responds to cancel Intents by stopping whatever the service is doing as
	 * quickly as possible.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags,
			final int startId) {

		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// This runs on the main thread as soon as the intent arrives, while the worker may
				// still be busy with an earlier intent.
				this.cancelled = true;

				if (this.loader != null) {
					this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (this.expander != null) {
					this.expander.cancel();
				}

				// stopSelf() with no start id stops the service even if other intents are queued,
				// and those intents are not handled.
				stopSelf();
			}
		}

		// The cancel intent is still queued through super; if it is reached, onHandleIntent does
		// nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}
}
