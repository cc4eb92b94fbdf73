package com.ZenbeRel.QiroaahMummarLengkap;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An IntentService subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio223095_PlaylistManager extends IntentService {

	/**
	 * Prefix for action and broadcast names. It ends in a dot, so suffixes such as "action.LOAD"
	 * are appended directly. The EXTRA_ keys use their own prefix, so changing this does not
	 * rename them.
	 */
	public static String getPrefix() {
		return "com.ZenbeRel.QiroaahMummarLengkap.Audio223095.PlaylistManager.";
	}

	/**
	 *  The name of the shared preferences that hold the persisted status.
	 */
	private static final String PREFS_NAME = "com.ZenbeRel.QiroaahMummarLengkap.Audio223095.PlaylistManager";

	/**
	 *  The preferences key of the persisted status.
	 */
	private static final String KEY_STATUS = "STATUS";

	private static final String EXTRA_FILENAME = "com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 *  The max age used when a load Intent has none: one day.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

	/**
	 *  Whether or not this Service has been cancelled.
	 */
	private volatile boolean cancelled;

	/**
	 *  An IntentService subclass for handling asynchronous task requests in
	 *  a service on a separate handler thread.
	 */
	public Audio223095_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super(Audio223095_PlaylistManager.class.getSimpleName());
	}

	/**
	 *  If there's an existing Playlist file, it's loaded on this service's worker thread
	 *  and then broadcast to receivers.
	 *  Otherwise, it broadcasts a failure.
	 */
	private static final String ACTION_LOAD = getPrefix() + "action.LOAD";

	/**
	 * Builds an explicit LOAD Intent. Its max age is always 0, so the one-day default in
	 * onHandleIntent applies only to Intents built without this extra.
	 */
	static Intent createLoadIntent(
		final Context context,
		final String filename
			) {
		final Intent intent =
			new Intent(
				ACTION_LOAD,
				null,
				context,
				Audio223095_PlaylistManager.class
					);
		intent.putExtra(
			EXTRA_FILENAME,
			filename
				);
		//  A max age of zero means the saved Playlist is never considered stale.
		intent.putExtra(
			EXTRA_MAX_AGE_MILLISECS,
			0L
				);
		return intent;
	}

	/**
	 *  Loads a Playlist from a local file, off the main thread.
         *  @param filename  The name of the local file to load the Playlist from.
         *  @param maxAgeMillisecs The max age of the playlist before it's considered stale, or 0 or less for no limit.
         *  @return The loaded Playlist, or null if failed.
	 */
	private Playlist loadPlaylist(
		final String filename,
		final long maxAgeMillisecs
			) {
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();
                final Playlist.PlaylistLoader loader = this.loader;

		if (loader != null) {
			try {
				// The time is taken before loading, so a slow read does not add to the playlist's
				// age.
				final long now = System.currentTimeMillis();
				loader.loadHeader(this, filename);
				if (
						!loader.isCancelled()
						&& !loader.hasFailed()
						) {
					// Saved at 1,000 and now at 86,401,000 gives an age of 86,400,000. That equals
					// the one-day default and still counts as fresh; one more millisecond makes it
					// stale. A negative age, meaning a timestamp after now, is stale unless the
					// limit is off.
					final long age = (now - loader.timestamp);
					if (
                                             (maxAgeMillisecs <= 0L)
                                             || (
                                                 (age >= 0L)
                                                 && (age <= maxAgeMillisecs)
                                                 )
                                                ) {
						// FRESH is persisted before AudioService is told. The caller then
						// broadcasts PLAYLIST_LOADED.
						playlist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.playlistLoaded(playlist);
					} else {
					    // The playlist stays null here, so the caller broadcasts
					    // PLAYLIST_NOT_LOADED carrying STALE.
					    setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// This catch must stay before the IOException one. FileNotFoundException is a
				// subclass, and Java rejects a catch that can never be reached.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		// Null when cancelled, failed, stale or on an exception. The persisted status tells which.
		return playlist;
	}

	/**
	 *  Expands the current Playlist's tracks using a Builder.
	 *  After it's expanded, if requested, saves it.
	 */
	private static final String ACTION_EXPAND = getPrefix() + "action.EXPAND";

	/**
	 *  Expands the given Playlist into its tracks, then broadcasts the result.
         *  @param expectedPlaylist  The current Playlist before expanding.
	 *  @param filesResId  The resource ID of the string array of track files.
	 *  @param titlesResId  The resource ID of the string array of track titles.
         *  @param descriptionsResId  The resource ID of the string array of track descriptions.
         *  @param trackTypesResId The resource ID of the string array of track types.
	 *  @param filename  If saving, this is the name of the file.
	 *  @param save  Whether or not to save, when completed expanding successfully.
	 */
	private void expand(
                final Playlist expectedPlaylist,
                final int filesResId,
                final int titlesResId,
                final int descriptionsResId,
                final int trackTypesResId,
                final String filename,
                final boolean save
                   ) {
                //  The ID of the Playlist that we're expanding.
		final String playlistId = expectedPlaylist.id;

                //  The expanded Playlist.
		Playlist expanded = null;

                        //  Handle cancellation.
                        if (cancelled) {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(
                                null,
                                expectedPlaylist.id
                                    );
                            return;
                        } else if (expectedPlaylist != null) {
                            final Resources res = getResources();
                            if (res != null) {
                                // Kept in a field so onStartCommand and onDestroy can cancel it
                                // from another thread.
                                builder =
                                        new Playlist.PlaylistBuilder(
                                        expectedPlaylist.id,
                                        expectedPlaylist.name
                                                );
                                if (builder != null) {
                                        //  The array of URIs of media files.
                                        String[] files = res.getStringArray(filesResId);

                                        //  The array of text visible to the user, for each track.
                                        String[] titles = res.getStringArray(titlesResId);

                                        //  The array of text descriptions, for each track.
                                        String[] descriptions = res.getStringArray(descriptionsResId);

                                        //  The array of track types.
                                        String[] trackTypes = res.getStringArray(trackTypesResId);


                                        // The expanded playlist keeps the unexpanded one's
                                        // description, author, title and image.
                                        builder.description =
                                                expectedPlaylist.description;

                                        builder.author =
                                                expectedPlaylist.author;

                                        builder.title =
                                                expectedPlaylist.title;

                                        builder.artwork =
                                                expectedPlaylist.artwork;

                                        //  This is where the Playlist is really expanded into its tracks.
                                        expanded =
                                                builder
                                                        .addTracks(
                                                        files,
                                                        titles,
                                                        descriptions,
                                                        trackTypes
                                                                )
                                                        .build();

                                }
                            }
                        }

			//  One last check for cancellation.
			if (
					(builder != null)
					&& builder.isCancelled()
					) {
				// A cancel seen on the builder wins even when build() returned a playlist. In that
				// case currentPlaylist is left unchanged.
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(
					null,
					playlistId
						);
                        } else if (expanded != null) {
				// EXPANDED is persisted before AudioService is told and before the broadcast.
				setStatus(PlaylistStatus.EXPANDED);

				AudioService.playlistExpanded(expanded);

                                if (expanded != null) {
					//  Broadcast the expanded Playlist and make it the current one.
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(
						Audio223095_PlaylistManager.getPrefix()
							+ "broadcast.PLAYLIST_EXPANDED"
								);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Set before sending, so a receiver calling getCurrentPlaylist() gets the
					// expanded playlist.
					currentPlaylist = expanded;
					broadcastIntent.putExtra(
						EXTRA_PLAYLIST_ID,
						expanded.id
							);
					broadcastManager.sendBroadcast(broadcastIntent);
				}

                                //  If requested, save the expanded playlist to the filesystem right away.
				if (save) {
					// Saving runs after the broadcast. It overwrites EXPANDED with SAVING, then
					// SAVED or ERROR_SAVING.
					savePlaylist(
						expanded,
						filename
							);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
                                broadcastError(
                                        null,
                                        playlistId
                                                );
                        }
	}

	/**
	 *  Saves the current Playlist to storage, on a worker thread.
	 */
	private static final String ACTION_SAVE = getPrefix() + "action.SAVE";

	/**
	 *  Saves the current Playlist to a local file, on a worker thread.
	 *  @param playlist  The Playlist to save, presumably the current Playlist.
	 *  @param filename  The name of the local file to save the Playlist to.
	 */
	private void savePlaylist(
		final Playlist playlist,
		final String filename
			) {
                // A null playlist or a null or empty filename is rejected. The ERROR broadcast
                // then carries the filename, if any, and no playlist ID.
                if (
                    (playlist == null)
                    || (filename == null)
                    || "".equals(filename)
                    ) {
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(
                        filename,
                        null
                            );
		} else {
			// While the status is SAVING, onDestroy leaves the storage running.
			setStatus(PlaylistStatus.SAVING);
			// Reuses the loader field so a cancel request can reach this storage.
			loader =
				new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(
						this,
						filename
							);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(
						filename,
						null
							);
				}
			}
		}
	}

	private static final String ACTION_CANCEL = getPrefix() + "action.CANCEL";

	/**
         *  The currently loaded Playlist.
	 */
	private static Playlist currentPlaylist;

        /**
         * currentPlaylist is static, so it outlives this service, which stops itself once its
         * queue is empty. LOAD and EXPAND set it; EXPAND and SAVE read it.
         */
        static Playlist getCurrentPlaylist() {
            return currentPlaylist;
        }

        static void setCurrentPlaylist(final Playlist playlist) {
            currentPlaylist = playlist;
        }

        /**
	 *  Reads the last persisted status from the shared preferences.
	 */
	static PlaylistStatus getStatus(
		final ContextWrapper context
			) {
                // UNKNOWN when nothing has been persisted yet. The status is stored by enum name,
                // so renaming a PlaylistStatus constant makes valueOf throw on an older stored
                // value.
                PlaylistStatus status = PlaylistStatus.UNKNOWN;

		final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (
			(prefs != null)
			&& prefs.contains(KEY_STATUS)
			) {
			status =
				PlaylistStatus
					.valueOf(
						prefs.getString(
							KEY_STATUS,
							PlaylistStatus.UNKNOWN.name()
								)
							);
		}

		return status;
	}

	/**
	 *  Whether the persisted status is EXPANDING.
	 */
	static boolean isExpanding(
		final ContextWrapper context
			) {
		return
			(getStatus(context) == PlaylistStatus.EXPANDING);
	}

	/**
	 * EXPANDING counts as loading here and also as saving in isSaving().
	 */
	static boolean isLoading(
		final ContextWrapper context
			) {
		final PlaylistStatus status = getStatus(context);
		return (
			(status == PlaylistStatus.LOADING)
			|| (status == PlaylistStatus.EXPANDING)
				);
	}

	static boolean isSaving(
		final ContextWrapper context
				) {
		final PlaylistStatus status = getStatus(context);
		return (
			(status == PlaylistStatus.SAVING)
			|| (status == PlaylistStatus.EXPANDING)
				);
	}

	/**
	 *  The current status of this service's work.
	 */
	private volatile PlaylistStatus status;

	/**
	 *  A broadcaster that broadcasts Intents to Receivers listening for the appropriate actions.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 *  Loads or saves the Playlist file on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;

	/**
	 *  The Builder that expands the Playlist into its tracks on the worker thread.
	 */
	private volatile Playlist.PlaylistBuilder builder;

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);

		// Starts non-null because broadcastError and the NOT_LOADED broadcast read status.name().
		status = PlaylistStatus.UNKNOWN;
	}

	/**
	 *  Persists a status under the given key.
	 *  @param status  The status to persist; e.g., loading, saved, error, etc.
	 */
	private void putStatus(
		final String key,
		final PlaylistStatus status
			) {
		final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(
					key,
					status.name()
						);
				// commit() writes synchronously, so the status is stored before the following
				// broadcast.
				editor.commit();
			}
		}
	}

	/**
	 *  Sets the current status and persists it.
	 *  @param status  The new status; e.g., loading, saved, error, etc.
	 */
	private void setStatus(final PlaylistStatus status) {
		// The field is updated first because broadcasts read it. So setStatus must come before
		// broadcastError.
		this.status = status;

		putStatus(
			KEY_STATUS,
			status
				);
	}

	private void broadcastSaved(final String filename) {
		final Intent saved = new Intent();
		saved.setAction(getPrefix() + "broadcast.PLAYLIST_SAVED");
		saved.addCategory(Intent.CATEGORY_DEFAULT);
		saved.putExtra(
			EXTRA_FILENAME,
			filename
				);
		broadcastManager.sendBroadcast(saved);
	}

	private void broadcastError(
		final String filename,
		final String playlistId
			) {
		final Intent error = new Intent();
		error.setAction(getPrefix() + "broadcast.ERROR");
		error.addCategory(Intent.CATEGORY_DEFAULT);
		error.putExtra(
			EXTRA_STATUS,
			status.name()
				);
		if (filename != null) {
			error.putExtra(
				EXTRA_FILENAME,
				filename
					);
		}
		if (playlistId != null) {
			error.putExtra(
				EXTRA_PLAYLIST_ID,
				playlistId
					);
		}
		broadcastManager.sendBroadcast(error);
	}

	@Override
	public void onDestroy() {
		// The storage is cancelled only when no save is in progress.
		if (
				(status != PlaylistStatus.SAVING)
				&& (loader != null)
				&& (
						loader.isLoading()
						|| loader.isSaving()
						)
				) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (
				(builder != null)
				&& (
						builder.isRunning()
						|| builder.isPending()
						)
				) {
			builder.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is persisted before any work.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day only when the extra is absent.
				final long maxAgeMillisecs =
                                    intent.getLongExtra(
                                        EXTRA_MAX_AGE_MILLISECS,
						DEFAULT_MAX_AGE_MILLISECS
							);
				if (
						(filename != null)
						&& !"".equals(filename)
						) {
					final Playlist playlist =
						loadPlaylist(
							filename,
							maxAgeMillisecs
								);
					// Cancellation is checked after loading, so it wins even over a loaded
					// playlist. currentPlaylist is then not replaced.
					if (
							cancelled
							|| (
									(loader != null)
									&& loader
										.isCancelled()
									)
							|| (
									(builder != null)
									&& builder
										.isCancelled()
									)
                                               ) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(
							filename,
							null
								);
					} else if	(
						playlist != null
							) {
						if (playlist != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(
								Audio223095_PlaylistManager.getPrefix()
									+ "broadcast.PLAYLIST_LOADED"
										);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcastIntent.putExtra(
								EXTRA_FILENAME,
								filename
									);
							broadcastIntent.putExtra(
								EXTRA_PLAYLIST_ID,
								playlist.id
									);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						// The status says why: STALE, NOT_FOUND or ERROR_LOADING.
						final Intent error = new Intent();
						error.setAction(
							Audio223095_PlaylistManager.getPrefix()
								+ "broadcast.PLAYLIST_NOT_LOADED"
									);
						error.addCategory(Intent.CATEGORY_DEFAULT);
						error.putExtra(
							EXTRA_STATUS,
							status.name()
								);
						error.putExtra(
							EXTRA_FILENAME,
							filename
								);
						broadcastManager.sendBroadcast(error);
					}
				} else {
					// A missing or empty filename never reaches loadPlaylist.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(
						filename,
						null
							);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

                                //  The Playlist expected to be expanded by this Service.
                                final Playlist expectedPlaylist = currentPlaylist;

				if (expectedPlaylist != null) {
					// Missing resource IDs default to 0. Saving is requested only when the
					// filename is not empty and the flag is set. A null filename passes this test,
					// and savePlaylist then rejects it.
					expand(
                                                expectedPlaylist,
                                                intent
                                                        .getIntExtra(
                                                                EXTRA_FILES_RES_ID,
                                                                0
                                                                    ),
                                                intent
                                                    .getIntExtra(
                                                        EXTRA_TITLES_RES_ID,
                                                                    0
                                                                ),
                                                intent
                                                    .getIntExtra(
                                                        EXTRA_DESCRIPTIONS_RES_ID,
                                                                    0
                                                                ),
                                                intent
                                                    .getIntExtra(
                                                        EXTRA_TRACK_TYPES_RES_ID,
                                                                0
                                                                ),
                                                intent
                                                        .getStringExtra(
                                                                EXTRA_FILENAME
                                                                        ),
                                                !"".equals(intent
                                                        .getStringExtra(
                                                                EXTRA_FILENAME
                                                                        )
                                                                      )
                                                        && intent
                                                            .getBooleanExtra(
                                                                EXTRA_SAVE_AFTER_EXPANDING,
                                                                        false
                                                                                           )
                                        );
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(
						null,
						null
							);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(
					currentPlaylist,
					intent.getStringExtra(EXTRA_FILENAME)
						);
			} else if (ACTION_CANCEL.equals(action)) {
				//  Cancelling is handled in onStartCommand().
			}
		}
	}

	/**
	 *  Handles cancel requests right away, before they're queued for the worker thread.
	 */
	@Override
	public int onStartCommand(
                final Intent intent,
                final int flags,
		final int startId
			) {
		if (
				(intent != null)
				&& ACTION_CANCEL.equals(intent.getAction())
				) {
			// onStartCommand runs on the main thread, ahead of the queue, so it reaches work
			// already running. The flag stays set for the life of this instance.
			cancelled = true;

			if (loader != null) {
				loader
					.state =
						Playlist
							.PlaylistLoader
							.LoaderState
							.CANCELLED
								;
			}
			if (builder != null) {
				builder.cancel();
			}
			stopSelf();
		}
		// The CANCEL Intent is still queued, and onHandleIntent does nothing with it.
		return super.onStartCommand(
			intent,
			flags,
			startId
				);
	}
}
