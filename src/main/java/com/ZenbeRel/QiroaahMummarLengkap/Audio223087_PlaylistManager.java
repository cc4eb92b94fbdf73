/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. Each step records a PlaylistStatus in the
 * volatile status field and in SharedPreferences, so static helpers such as getStatus and
 * isLoadingOrExpanding can query progress from other components. A successful load or expand
 * replaces the static currentPlaylist and hands the result to AudioService. Expand and save both
 * work from that cached playlist, so a load or setCurrentPlaylist must come first. Cancel requests
 * are acted on in onStartCommand, which flags the running loader or builder.
 */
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
 * Service to manage a <code>Playlist</code>, i.e. its loading from disk, its
 * expansion, and its saving back to the disk.
 */
public class Audio223087_PlaylistManager extends IntentService {
	/**
	 * Written on the worker thread and read from the main thread in onStartCommand and onDestroy,
	 * hence volatile; each load or save replaces it.
	 */
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Builder for the current expand, kept so a cancel or onDestroy can stop it while it works.
	 */
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Set only by a cancel intent and never cleared, so it stays true for the rest of this service
	 * instance and makes any later load or expand in the same instance report a cancel.
	 */
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the last status; broadcastError and the not-loaded broadcast read it, so
	 * setStatus must run before they are sent.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Assigned in onCreate; every broadcast goes through it, so only receivers registered in this
	 * app's process get them.
	 */
	private LocalBroadcastManager broadcastManager;
	// cached current playlist, for fast access
	private static Playlist currentPlaylist;
	
	public Audio223087_PlaylistManager() {
		super("Audio223087_PlaylistManager");
	}

	/**
	 * Creates an Intent to load a playlist from the given file.
	 */
	static Intent buildLoadIntent(final Context ctx, final String plFile) {
		// A max age of 0 turns off the staleness check in loadPlaylist, so the 24-hour default in
		// onHandleIntent applies only to load intents sent without this extra.
		final Intent intent = new Intent(Audio223087_PlaylistManager.ACTION_LOAD, null, ctx,
				Audio223087_PlaylistManager.class);
		intent.putExtra(Extras.FILENAME, plFile);
		// no maximum age
		intent.putExtra(Extras.MAX_AGE_MILLISECS, 0L);
		
		return intent;
	}

	/**
	 * Returns null when the file is stale, missing or unreadable, or when the loader reports
	 * cancel or failure. A failure sets ERROR_LOADING; after a cancel the caller sets the status.
	 */
	private Playlist loadPlaylist(final String plFilePath, final long maxAgeMilliSecs) {
		Playlist pl = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before the header read, so the time spent reading does not count toward
				// the file's age.
				long now = System.currentTimeMillis();
				loader.loadHeader(this, plFilePath);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// if check for age set and we're too old..
					long age = now - loader.timestamp;
					// Example: with a 24-hour limit of 86,400,000 ms and a header written 25 hours
					// ago, age is 90,000,000 and the playlist is STALE. A timestamp in the future
					// gives a negative age and is stale too. With maxAgeMilliSecs of 0, any age is
					// accepted.
					if (maxAgeMilliSecs > 0 && (age < 0 || age > maxAgeMilliSecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						// The tracks are read only after the header passes; AudioService gets the
						// playlist before onHandleIntent broadcasts PLAYLIST_LOADED.
						pl = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						
						// hand the loaded playlist to the audio service
						AudioService.playlistLoaded(pl);
					}

				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return pl;
	}

	/**
	 * Reads the status that setStatus persisted, so it works from any context even when no service
	 * instance exists. It returns UNKNOWN when nothing has been stored yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper ctxWrapper) {
		PlaylistStatus stat = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctxWrapper.getSharedPreferences(PLAYLIST_MANAGER, 0);
		if (prefs != null && prefs.contains(PREF_STATUS))
			stat = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		return stat;
	}

	/**
	 * Common prefix of the action and broadcast names.
	 */
	public static String getActionPrefix() {
		return "com.ZenbeRel.QiroaahMummarLengkap.Audio223087" + ".PlaylistManager.";
	}
	final private static String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	/**
	 * The prefix without its trailing dot, used as the SharedPreferences file name, e.g.
	 * "com.ZenbeRel.QiroaahMummarLengkap.Audio223087.PlaylistManager".
	 */
	final private static String PLAYLIST_MANAGER = getActionPrefix().substring(0, getActionPrefix().length() - 1);
	/**
	 * Key under which setStatus stores the enum name in the PLAYLIST_MANAGER preferences.
	 */
	final private static String PREF_STATUS = "STATUS";
	final private static String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	final private static String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	final private static String ERROR = getActionPrefix() + "broadcast.ERROR";
	final private static String PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	final private static String PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	final private static String PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	final private static String PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	final private static String ACTION_SAVE = getActionPrefix() + "action.SAVE";

	/**
	 * Extra keys come from their own fixed prefix, not from getActionPrefix.
	 */
	final static private class Extras {
		final public static String MAX_AGE_MILLISECS = "com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.MAX_AGE_MILLISECS";
		final public static String FILENAME = "com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.FILENAME";
		final public static String STATUS = "com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.STATUS";
		final public static String PLAYLIST_ID = "com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.PLAYLIST_ID";
		final public static String FILES_RES_ID = "com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.FILES_RES_ID";
		final public static String TITLES_RES_ID = "com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.TITLES_RES_ID";
		final public static String DESCRIPTIONS_RES_ID = "com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
		final public static String TRACK_TYPES_RES_ID = "com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID";
		final public static String SAVE_AFTER_EXPANDING = "com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	}

	/**
	 * Lets callers seed the cache that ACTION_EXPAND and ACTION_SAVE read, without going through a
	 * load.
	 */
	static void setCurrentPlaylist(final Playlist pl) {
		currentPlaylist = pl;
	}

	/**
	 * Does the actual saving of a playlist.
	 */
	private void savePlaylist(final Playlist pl, final String filename) {
		final String filePath = filename;
		// A null playlist or a null or empty path skips the write and falls through to
		// ERROR_SAVING plus an error broadcast. An IOException from save ends the same way.
		if (pl != null && filePath != null && !"".equals(filePath)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(pl);
			if (loader == null)
				return;
			try {
				loader.save(this, filePath);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filePath);
				return;
			} catch (final IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filePath, null);
	}

	/**
	 * Every status change goes through here, so the field and the persisted copy stay in step;
	 * commit writes synchronously on the calling thread.
	 */
	private void setStatus(final PlaylistStatus stat) {
		status = stat;
		persistStatus(PREF_STATUS, stat);
	}

	private void broadcastSaved(final String filePath) {
		final Intent broadcast = new Intent();
		broadcast.setAction(PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(Extras.FILENAME, filePath);
		broadcastManager.sendBroadcast(broadcast);
	}

	private void persistStatus(final String key, final PlaylistStatus stat) {
		final SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER, 0); // 0
																					// for
																					// private,
																					// MODE_PRIVATE
																					// or
																					// Context.MODE_PRIVATE
		if (prefs != null) {
			final SharedPreferences.Editor prefE = prefs.edit();
			if (prefE != null) {
				prefE.putString(key, stat.name());
				prefE.commit();
			}
		}
	}

	/**
	 * Sends a generic error broadcast.
	 */
	private void broadcastError(final String filePath, final String plId) {
		// error ocurred for the last playlist being requested, send
		// error def'n
		final Intent error = new Intent();
		error.setAction(ERROR);
		error.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers learn the kind of failure from the current status, for example NOT_FOUND,
		// CANCELLED_EXPANDING or ERROR_SAVING.
		error.putExtra(Extras.STATUS, status.name());
		if (filePath != null)
			error.putExtra(Extras.FILENAME, filePath);
		if (plId != null)
			error.putExtra(Extras.PLAYLIST_ID, plId);

		broadcastManager.sendBroadcast(error);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper ctxWrapper) {
		return getStatus(ctxWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper ctxWrapper) {
		PlaylistStatus pStat = getStatus(ctxWrapper);
		return pStat == PlaylistStatus.LOADING || pStat == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper ctxWrapper) {
		PlaylistStatus pStat = getStatus(ctxWrapper);
		return pStat == PlaylistStatus.SAVING || pStat == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created here rather than in a field initializer because a service's context is not
		// attached until just before onCreate.
		broadcastManager = LocalBroadcastManager.getInstance(Audio223087_PlaylistManager.this);
	}

	@Override
	public void onDestroy() {
		// if loading playlist or expanding anything, interrupt it (we won't
		// persist an incomplete or incorrect playlist)
		if (status != PlaylistStatus.SAVING && (loader != null && (loader.isLoading() || loader.isSaving())))
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

		// Runs on the main thread while onHandleIntent may still be working. A pending or running
		// builder is cancelled, but the loader is cancelled only when status is not SAVING, so a
		// save in progress is left to finish.
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		// this runs on the worker thread

		if (intent == null)
			return;

		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filePath = intent.getStringExtra(Extras.FILENAME);
			// The 24-hour default applies only when the extra is absent.
			final long maxAge = intent
					.getLongExtra(Extras.MAX_AGE_MILLISECS,
							// 24 hours
							24 * 3600 * 1000L);
			if (filePath == null || "".equals(filePath)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filePath, null);
			} else {
				final Playlist pl = loadPlaylist(filePath, maxAge);
				// Cancellation is checked before the result. A cancel from onStartCommand, from
				// the loader, or from a builder left over from an earlier expand reports
				// CANCELLED_LOADING even if a playlist was read.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filePath, null);
				} else if (pl != null) {
					if (pl != null) {
						final Intent broadcast = new Intent();
						broadcast.setAction(PLAYLIST_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);

						// update 'current' playlist
						currentPlaylist = pl;
						broadcast.putExtra(Extras.FILENAME, filePath);
						broadcast.putExtra(Extras.PLAYLIST_ID, pl.id);
						broadcastManager.sendBroadcast(broadcast);
					}
				} else {
					// Reached when loadPlaylist returned null without a cancel; the status field
					// tells receivers why, for example STALE or NOT_FOUND.
					final Intent broadcast = new Intent();
					broadcast.setAction(PLAYLIST_NOT_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(Extras.STATUS, status.name());
					broadcast.putExtra(Extras.FILENAME, filePath);
					broadcastManager.sendBroadcast(broadcast);
				}
			}
		} else if (ACTION_EXPAND.equals(action)) {
			// expanding may take up a lot of CPU cycles so
			// set 'expanding' status
			setStatus(PlaylistStatus.EXPANDING);
			// The cached playlist is the expand's only input; without a prior load or
			// setCurrentPlaylist, the expand fails with ERROR_EXPANDING.
			final Playlist plIn = currentPlaylist;
			if (plIn == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			Playlist plOut = null;
			final String plIdIn = plIn.id;
			// All four array resource ids must be supplied; each array is read whole and passed to
			// the builder together.
			final int filesArrRes = intent.getIntExtra(Extras.FILES_RES_ID, 0);
			final int titlesArrRes = intent.getIntExtra(Extras.TITLES_RES_ID, 0);
			final int descCodesArrRes = intent.getIntExtra(Extras.DESCRIPTIONS_RES_ID, 0);
			final int trackTypesArrRes = intent.getIntExtra(Extras.TRACK_TYPES_RES_ID, 0);
			final String savePlFile = intent.getStringExtra(Extras.FILENAME);
			// Saving after expanding needs the flag set and a filename other than the empty
			// string.
			final boolean saveAfterExpanding = !"".equals(savePlFile)
					&& intent.getBooleanExtra(Extras.SAVE_AFTER_EXPANDING, false);
			// A cancel that arrived earlier stops the expand before any resources are read.
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, plIn.id);
				return;
			} else {
				final Resources r = getResources();
				if (r != null) {
					// The builder is stored in the field before addTracks runs, so a cancel that
					// arrives during the build can reach it.
					expander = new Playlist.PlaylistBuilder(plIn.id, plIn.name);
					if (expander != null) {
						final String[] files = r.getStringArray(filesArrRes);
						final String[] titles = r.getStringArray(titlesArrRes);
						final String[] descCodes = r.getStringArray(descCodesArrRes);
						final String[] trackTypes = r.getStringArray(trackTypesArrRes);

						// Copied so the expanded playlist keeps the same index, artwork, repeat
						// and shuffle.
						expander.currentIndex = plIn.getCurrentIndex();
						expander.repeatMode = plIn.repeatMode;
						expander.shuffleMode = plIn.shuffleMode;
						expander.artwork = plIn.artwork;
						plOut = expander.addTracks(files, titles, descCodes, trackTypes).build();
					}
				}
			}
			// Checked before plOut, so a builder that reports cancel gives CANCELLED_EXPANDING
			// even if build returned a playlist.
			if (expander != null && expander.isCancelled()) {
				// cancelled?
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, plIdIn);
			} else if (plOut != null) {
				// expanded at least
				setStatus(PlaylistStatus.EXPANDED);

				// hand the expanded playlist to the audio service
				AudioService.playlistExpanded(plOut);

				if (plOut != null) {
					final Intent broadcast = new Intent();
					broadcast.setAction(PLAYLIST_EXPANDED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);

					// update 'current' playlist
					currentPlaylist = plOut;
					broadcast.putExtra(Extras.PLAYLIST_ID, plOut.id);
					broadcastManager.sendBroadcast(broadcast);
				}

				// save to disk automatically if requested
				if (saveAfterExpanding)
					savePlaylist(plOut, savePlFile);
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, plIdIn);
			}
		} else if (ACTION_SAVE.equals(action)) {
			// Saves whatever playlist is cached at this moment, that is, the last one loaded,
			// expanded or set.
			setStatus(PlaylistStatus.SAVING);
			savePlaylist(currentPlaylist, intent.getStringExtra(Extras.FILENAME));
		} else if (ACTION_CANCEL.equals(action)) {
			// handled in onStartCommand
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// Runs on the main thread as the intent arrives rather than waiting in the worker queue,
		// so the loader and builder in use are flagged while they are still working.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null)
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (expander != null)
				expander.cancel();
			stopSelf();
		}
		// The cancel intent is still passed on to IntentService; onHandleIntent does nothing for
		// it.
		return super.onStartCommand(intent, flags, startId);
	}
}
