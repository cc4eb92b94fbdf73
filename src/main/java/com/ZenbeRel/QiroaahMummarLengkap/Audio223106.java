/*
 * Shows one audio playlist with play controls and keeps the list, seek bar, title and mode
 * indicators in step with a bound playback service (AudioService), a bound cache service and local
 * broadcasts from Audio223106_PlaylistManager. onCreate either builds the playlist straight from
 * resource arrays or, for an expandable list, asks the manager service to load or expand it; the
 * result comes back through the manager's static loaded-playlist slot and a broadcast. onStart
 * binds both services and registers the receivers, and onStop saves the list, cancels the
 * background cache sync, unbinds and unregisters. The playlist field is shared state: the
 * receivers replace it, syncServicePlaylist and playTrackAt hand it to the service, and
 * CacheSyncTask reads it on a worker thread. Shuffle and repeat modes are kept in shared
 * preferences. A per-track context menu sets sounds after permission checks, shares, shows track
 * info dialogs and drives caching.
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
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
 * The activity is the click listener for every transport and indicator button and the item and
 * context-menu listener for the PlaylistAdapter that refreshList creates.
 */
public class Audio223106 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive( Context context, Intent intent ) {
		}

	}  // AudioCacheServiceReceiver
	
	/**
	 * Handles the playback broadcasts registered in onStart. Every action is dropped unless this
	 * activity's playlist matches the one the service holds, so playback started from another
	 * screen never changes these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive( Context context, Intent intent ) {
			String action = intent.getAction();
			if ( ! isCurrentPlaylistPlaying() ) {
				// Ignore all notifications if it is not the current one
				return;
			}

			if ( "com.ZenbeRel.QiroaahMummarLengkap.broadcast.STATE_CHANGED".equals( action ) ) {
				String stateStr = intent.getStringExtra( "com.ZenbeRel.QiroaahMummarLengkap.extra.STATE" );
				intent.getIntExtra( "com.ZenbeRel.QiroaahMummarLengkap.extra.PLAYER_TYPE", 0 );
				// The state extra must be the name of a PlaybackState constant; Enum.valueOf
				// throws for any other string and for a missing extra.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf( stateStr );
				switch ( state ) {
					// Preparing shows the pause button as if playing and resets the position to 0
					// before the new track's first position broadcast arrives.
					case Preparing:
						if ( audioService != null ) {
							setTrackTitle( audioService.getNowPlayingText() );
						}
						updatePlayPauseButtons( true );
						stopBlinking();
						if ( seekBar != null ) {
							seekBar.setProgress( 0 );
						}
						setCurrentTimeText( "0:00" );
						break;

					case Stopped:
						// onStop sets seekBar to null, so it is looked up again before being
						// reset.
						if ( seekBar == null ) {
							seekBar = ( SeekBar ) findViewById( R.id.seekbar );
						}
						if ( seekBar != null ) {
							seekBar.setProgress( 0 );
						}
						setCurrentTimeText( "0:00" );
						updatePlayPauseButtons( false );
						stopBlinking();
						// A stopped player shows an empty title instead of the last track name,
						// but the no-track text is left in place when it is already showing.
						if ( statusText != null &&
								! statusText.equals( getString( R.string.no_track ) ) ) {
							setTrackTitle( "" );
						}
						break;

					case Playing:
						// updateSeekBar rereads duration and position from the service and,
						// because the service is playing, starts the one-second progressTicker.
						updateSeekBar();
						updatePlayPauseButtons( true );
						stopBlinking();
						break;

					case Paused:
						updatePlayPauseButtons( false );
						// While paused, the current-time text blinks through blinker; every other
						// state calls stopBlinking, which leaves the text visible.
						if ( blinker != null ) {
							blinker.start();
						}
						break;

					default:
						break;

				}
				// Every row is rebound after any state change, not just the playing row.
				// recyclerView is assumed to be set, as onCreate does.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if ( adapter != null ) {
					adapter.notifyDataSetChanged();
				}
			}

			else if ( "com.ZenbeRel.QiroaahMummarLengkap.broadcast.POSITION_CHANGED".equals( action ) ) {
				if ( seekBar != null ) {
					// The position extra uses the same units as the seek bar progress, whose max
					// comes from getDuration in updateSeekBar. A broadcast without the extra moves
					// the bar to 0.
					int pos = intent.getIntExtra(
							"com.ZenbeRel.QiroaahMummarLengkap.extra.SEEK_POSITION", 0 );
					seekBar.setProgress( pos );
					setCurrentTimeText( TimeFormatter.format( pos ) );
				}
			}

			else if ( "com.ZenbeRel.QiroaahMummarLengkap.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( action ) ) {
				String nowPlayingText = intent.getStringExtra(
						"com.ZenbeRel.QiroaahMummarLengkap.extra.NOW_PLAYING_TEXT" );
				// A null or empty text falls back to the no-track string, so the title view is
				// never left blank by this broadcast.
				if ( nowPlayingText == null || nowPlayingText.length() == 0 ) {
					nowPlayingText = getString( R.string.no_track );
				}
				else {
					// If track is not playing and our text is not the default,
					// just clear title, so the now playing text doesn't get displayed
					if ( audioService != null
							&& audioService.getState() == AudioService.PlaybackState.Stopped ) {
						if ( statusText != null && ! statusText.equals( getString( R.string.no_track ) ) ) {
							nowPlayingText = "";
						}
					}
				}
				setTrackTitle( nowPlayingText );
			}
			
			else if ( "com.ZenbeRel.QiroaahMummarLengkap.broadcast.TRACK_CHANGED".equals( action ) ) {
				// nothing to do
			}

			else if ( "com.ZenbeRel.QiroaahMummarLengkap.broadcast.ERROR".equals( action ) ) {
				// An error message replaces the title. A broadcast without the message extra
				// leaves the title unchanged.
				String error =
						intent.getStringExtra( "com.ZenbeRel.QiroaahMummarLengkap.extra.ERROR_MESSAGE" );
				if ( error != null ) {
					setTrackTitle( error );
				}
			}

		}
	}

	/**
	 * Both ringtone service results are received, but neither changes the screen.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive( Context context, Intent intent ) {
			String action = intent.getAction();
			if ( "com.ZenbeRel.QiroaahMummarLengkap.SetRingtoneService.RINGTONE_SET".equals( action ) ) {
				// nothing to do
			}
			else if ( "com.ZenbeRel.QiroaahMummarLengkap.SetRingtoneService.ERROR".equals( action ) ) {
				// nothing to do
			}
		}
	}

	/**
	 * Reacts to the playlist manager. A loaded or expanded playlist replaces the field and is
	 * pushed to the service, a failed load starts an expansion, and an expansion error stops the
	 * refresh spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive( Context context, Intent intent ) {

			String action = intent.getAction();
			if ( "com.ZenbeRel.QiroaahMummarLengkap.Audio223106.PlaylistManager.broadcast.PLAYLIST_LOADED".equals( action ) ) {
				// Whether the service is on this playlist is worked out before the field is
				// replaced. Afterwards isSameAs would compare against the new object. A service
				// that holds no playlist yet also counts as current here, so it gets the loaded
				// list.
				boolean playlistIsCurrent =
						( audioService != null )
						&& ( ( audioService.getPlaylist() == null )
						|| audioService.getPlaylist().matches( playlist ) );
				// save the current playlist settings
				Playlist.RepeatMode savedRepeatMode = getRepeatMode();
				// The modes are read before the swap. loadShuffleMode and loadRepeatMode return a
				// value whenever preferences exist, so these come from preferences and override
				// whatever modes the loaded file held.
				Playlist.ShuffleMode savedShuffleMode = getShuffleMode();

				// The manager passes its result through a static slot, not through the intent
				// extras. A null slot leaves the current playlist and the screen as they are.
				Playlist loadedPlaylist = Audio223106_PlaylistManager.getLoadedPlaylist();
				if ( loadedPlaylist != null ) {

					// From here on the field and the argument passed to syncServicePlaylist are
					// the same object.
					playlist = loadedPlaylist;

					// restore the playlist's repeat mode
					playlist.repeatMode = savedRepeatMode;

					// restore the shuffle mode
					playlist.shuffleMode = savedShuffleMode;

					// Synchronize it with the service
					syncServicePlaylist( playlist );

					// Now, refresh the list
					refreshList();

					// Both indicators are redrawn from getShuffleMode and getRepeatMode, which
					// read preferences first.
					updateShuffleIndicator( getShuffleMode() );
					updateRepeatIndicator( getRepeatMode() );

					// Save the playlist
					savePlaylist();

					// syncServicePlaylist returns without calling setPlaylist when the service's
					// list does not match the new one. This call still hands the list over when
					// the service was on the old list or held none.
					if ( playlistIsCurrent ) {
						// We need to set the playlist again so the service
						// repopulates its list properly.
						audioService.setPlaylist( playlist );
						// errorCount is reset to 0 after every setPlaylist in this class.
						// Keep the pair together when adding new call sites.
						audioService.errorCount = 0;
					}

					// When this playlist is not the service's, updateSeekBar disables the bar and
					// shows the no-track text.
					updateSeekBar();

					// A service that is already paused on this list gets the blinking time back
					// after the reload.
					if ( audioService != null
							&& isCurrentPlaylistPlaying()
							&& audioService.getState() == AudioService.PlaybackState.Paused ) {
						if ( blinker != null ) {
							blinker.start();
						}
					}
				}

				return;
			}
			else if ( "com.ZenbeRel.QiroaahMummarLengkap.Audio223106.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals( action ) ) {
				// No saved copy could be loaded, so the list is built by expansion. The
				// PLAYLIST_EXPANDED broadcast then installs it.
				expandPlaylist();
				return;
			}
			else if ( "com.ZenbeRel.QiroaahMummarLengkap.Audio223106.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals( action ) ) {
				// Same check as for a loaded playlist, taken before the field is replaced so it
				// compares against the old list.
				boolean playlistIsCurrent =
						( audioService != null )
						&& ( ( audioService.getPlaylist() == null )
						|| audioService.getPlaylist().matches( playlist ) );
				// save the current playlist settings
				Playlist.RepeatMode savedRepeatMode = getRepeatMode();
				Playlist.ShuffleMode savedShuffleMode = getShuffleMode();

				// The expanded list arrives through the same static slot as a loaded one. It is
				// not saved here because expandPlaylist asks the manager to save after expanding.
				Playlist expandedList = Audio223106_PlaylistManager.getLoadedPlaylist();
				if ( expandedList != null ) {

					playlist = expandedList;

					// restore the playlist's repeat mode
					playlist.repeatMode = savedRepeatMode;

					// restore the shuffle mode
					playlist.shuffleMode = savedShuffleMode;

					// Synchronize it with the service playlist
					syncServicePlaylist( playlist );

					refreshList();

					updateShuffleIndicator( getShuffleMode() );
					updateRepeatIndicator( getRepeatMode() );

					if ( playlistIsCurrent ) {
						// We need to set the playlist again so the service
						// repopulates its list properly.
						audioService.setPlaylist( playlist );
						audioService.errorCount = 0;
					}
				}

				// The spinner stops whether or not a playlist came back.
				stopRefreshAnimation();

				return;
			}

			else if ( "com.ZenbeRel.QiroaahMummarLengkap.Audio223106.PlaylistManager.broadcast.PLAYLIST_SAVED".equals( action ) ) {
				// nothing need be done

				return;
			}

			else if ( "com.ZenbeRel.QiroaahMummarLengkap.Audio223106.PlaylistManager.broadcast.ERROR".equals( action ) ) {
				PlaylistStatus status;
				String statusStr =
						intent.getStringExtra(
								"com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.STATUS" );
				if ( statusStr != null ) {
					// The status extra must name a PlaylistStatus constant; valueOf throws for any
					// other string.
					status = PlaylistStatus.valueOf( statusStr );

					switch ( status ) {
						// Only an expansion error has a visible effect here: the refresh spinner
						// stops. Other statuses are ignored.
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
	 * Checks, off the UI thread, the cache service's entry for each playlist item against the
	 * files on storage and against what the playback service is doing. It returns whether anything
	 * changed so the list can be redrawn. The activity field must be set before execute, as
	 * startCacheSync does.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Void, Object> {

		/**
		 * Set by startCacheSync before execute. doInBackground reads the activity's playlist,
		 * audioService and cacheService from the worker thread.
		 */
		Audio223106 activity;

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final Object doInBackground( Object... params ) {
			// Becomes true whenever an entry's flag or status is changed, and decides whether
			// onPostExecute redraws the list.
			boolean doNotify = false;
			// playlist and audioService are read once, so a playlist replaced during a run is not
			// seen until the next sync. cacheService is read from the activity on each use.
			Playlist playlist = activity.playlist;
			AudioService audioService = activity.audioService;

			do {	/* just so we can break out instead of using GoTo */
				// Without a playlist or a cache service there is nothing to check, and the task
				// returns false.
				if ( playlist == null || activity.cacheService == null ) {
					if ( playlist != null ) {
						AudioCacheService service = activity.cacheService;
					}
					break;
				}

				// Both policies are read once per run. With caching disabled, every downloaded
				// entry below is treated as having no file.
				boolean cachingEnabled = CachePolicy.isCachingEnabled();
				boolean autoDownloadEnabled = CachePolicy.isAutoDownloadEnabled();

				if ( audioService != null ) {
					// The service is open, so we should synchronize with our caches
					boolean playingPlaylistIsOpen = playlist.matches( audioService.getPlaylist() );
					AudioItem playingItem =
							( playingPlaylistIsOpen
									? audioService.getCurrentItem()
									: AudioItem.empty() );
					// The size is read once. The loop checks isCancelled on each pass, so the
					// cancel in onStop ends it early.
					int maxItems = playlist.size();
					for ( int ndx = 0; ndx < maxItems; ++ndx ) {

						// If the async task is cancelled, exit out
						if ( isCancelled() ) {
							break;
						}

						AudioItem item = playlist.getItem( ndx );
						if ( item != null ) {
							String mediaPath = item.uri;
							boolean playing = item.matches( playingItem );

							if ( activity.cacheService.isItemAvailable( mediaPath ) ) {
								// A cache entry exists for this path

								CacheItem cacheItem = activity.cacheService.getItem( mediaPath );
								// An entry marked as permanently downloaded loses the flag when
								// caching is off or its file is gone, so it no longer claims a
								// copy on storage.
								if ( cacheItem.downloaded ) {
									// The media is permanently downloaded, but check if the file
									// still exists on storage.
									if ( ! ( cachingEnabled && activity.isCachedFileOnStorage( cacheItem.fileName ) ) ) {
										activity.cacheService.setItemFlag( mediaPath, false );
										doNotify = true;
									}
								}
								else if ( cacheItem.status == CacheItem.CacheState.DOWNLOADED ) {
									// Determine if the file still resides on storage
									if ( cachingEnabled && activity.isCachedFileOnStorage( cacheItem.fileName ) ) {
										// A finished download whose file still exists is promoted
										// to the downloaded flag; otherwise its status drops to
										// NONE. Either way the list is redrawn.
										activity.cacheService.setItemFlag( mediaPath, true );
									}
									else {
										activity.cacheService.setItemStatus( mediaPath,
												CacheItem.CacheState.NONE );
									}
									doNotify = true;
								}

								// Check if the track is queued for download
								CacheItem.CacheState state = cacheItem.status;
								// A queued item is downloaded here only when auto-download is on
								// and the item is cacheable and not a live stream.
								if ( autoDownloadEnabled
										&& state == CacheItem.CacheState.QUEUED ) {
									if ( item.isCacheable() && ! item.type.isLiveStream() ) {
										activity.cacheService.download( item.uri );
									}
								}
								else if ( ( state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING )
										&& ( ! playingPlaylistIsOpen || ! playing ) ) {
									// This means the state is stale and needs cleared
									activity.cacheService.setItemStatus( mediaPath,
											CacheItem.CacheState.STOPPED );
									// A PLAYING or STREAMING status on an item that is not the one
									// now playing is reset to STOPPED.
									doNotify = true;
								}

							}

							// Regardless, make note if this is the playing item
							if ( playingPlaylistIsOpen && playing ) {

								// The status of the playing item follows the service: STREAMING or
								// PLAYING while it plays, PAUSED while paused. In any other
								// service state, continue skips the update and leaves doNotify as
								// it was. This runs even for items that have no cache entry.
								CacheItem.CacheState newState = CacheItem.CacheState.NONE;
								if ( audioService.isPlaying() ) {
									if ( audioService.isStreaming() ) {
										newState = CacheItem.CacheState.STREAMING;
									}
									else {
										newState = CacheItem.CacheState.PLAYING;
									}
								}
								else if ( audioService.isPaused() ) {
									newState = CacheItem.CacheState.PAUSED;
								}
								else {
									continue;
								}
								activity.cacheService.setItemStatus(
										mediaPath, newState );

								doNotify = true;

							}
						}
					}

				}
				else {
					// The service is not visible, so view the playlist files to see which are still cached
					int maxItems = playlist.size();
					// With no playback service, only the storage checks are made: queued items are
					// not downloaded and no play statuses change.
					for ( int ndx = 0; ndx < maxItems; ++ndx ) {

						// If the async task is cancelled, exit out
						if ( isCancelled() ) {
							break;
						}

						AudioItem item = playlist.getItem( ndx );
						if ( item != null ) {
							String mediaPath = item.uri;

							if ( activity.cacheService.isItemAvailable( mediaPath ) ) {
								// A cache entry exists for this path

								CacheItem cacheItem = activity.cacheService.getItem( mediaPath );
								if ( cacheItem.downloaded ) {
									// The media is permanently downloaded, but check if the file
									// still exists on storage.
									if ( ! ( cachingEnabled && activity.isCachedFileOnStorage( cacheItem.fileName ) ) ) {
										activity.cacheService.setItemFlag( mediaPath, false );
										doNotify = true;
									}
								}
								else {
									if ( cacheItem.status == CacheItem.CacheState.DOWNLOADED ) {
										// Determine if the file still resides on storage
										if ( cachingEnabled && activity.isCachedFileOnStorage( cacheItem.fileName ) ) {
											activity.cacheService.setItemFlag( mediaPath, true );
										}
										else {
											activity.cacheService.setItemStatus( mediaPath,
													CacheItem.CacheState.NONE );
										}
										doNotify = true;
									}
								}

							}
						}
					}
				}
			} while ( false );

			// Boxed so it fits the Object result type; onPostExecute casts it back.
			return new Boolean( doNotify );
		}

		@Override
		protected final void onPostExecute( Object result ) {
			// onPostExecute runs on the UI thread. AsyncTask calls onCancelled instead of this
			// method after cancel, and the isCancelled check covers the same case.
			Boolean doNotify = ( Boolean ) result;

			if ( ! isCancelled() ) {
				if ( doNotify ) {
					if ( activity.recyclerView != null ) {
						RecyclerView.Adapter adapter = activity.recyclerView.getAdapter(); 
						if ( adapter != null ) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}
		
	}

	/**
	 * Runs a cache sync once both the cache service and the playlist are there, unless one is
	 * still running.
	 */
	private void startCacheSync() {
		// A task that is still pending or running blocks a new one. Both cacheConnection and
		// refreshList call this, so whichever of the cache service and the playlist arrives last
		// starts the sync.
		if ( cacheService != null && playlist != null && ( cacheSyncTask == null || cacheSyncTask.getStatus() == AsyncTask.Status.FINISHED ) ) {
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = this;
			cacheSyncTask.execute();
		}
	}

	private static String getEventName() {
		// Lower-cases the literal, giving "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	private static boolean isExternalStorageMounted() {
		// True only for MEDIA_MOUNTED; a read-only mount reports a different state and gives
		// false.
		String extStorageState = Environment.getExternalStorageState();
		return ( Environment.MEDIA_MOUNTED.equals( extStorageState ) );
	}

	/**
	 * Maps a RingtoneManager type to its label for the failure toasts. Any other type throws
	 * IllegalArgumentException, so callers pass only the ringtone, notification and alarm types.
	 */
	private String getTypeLabel( int type ) {
		int resId = 0;
		switch ( type ) {
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException( "Invalid type: " + type );
		}

		return getString( resId );
	}

	/**
	 * Set from the binder in audioConnection and cleared in onDestroy. Most UI paths check it for
	 * null because clicks and broadcasts can arrive before binding completes.
	 */
	private AudioService audioService = null;
	private AudioServiceReceiver audioReceiver = null;
	private CacheStatus cacheStatus = null;
	/**
	 * Set when cacheConnection connects. The cache menu actions fall back to starting
	 * AudioCacheService with an intent while it is null.
	 */
	private AudioCacheService cacheService = null;
	/**
	 * Set from bindService's return in onStart and cleared on disconnect or in onStop, so onStart
	 * binds again only when it is false.
	 */
	private boolean cacheBound = false;
	private SetRingtoneReceiver ringtoneReceiver = null;
	private PlaylistManagerReceiver playlistReceiver = null;
	/**
	 * Static, so one checker is shared by every instance of this activity.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	private LocalBroadcastManager broadcastManager;

	private CacheSyncTask cacheSyncTask;

	/**
	 * -1 means not looked up yet; onCreate fills it from AppNames.
	 */
	int appNameResId = -1;
	static private boolean firstRun = true;

	/**
	 * Both colors start at the same value and are replaced by applyThemeColors at the end of
	 * onCreate and again when the toolbar swatch is ready.
	 */
	private int activeColor = -536870913;
	private int inactiveColor = -536870913;

	/**
	 * Scroll offset of the description in the track info dialog. It is saved in
	 * onSaveInstanceState and applied again after the description text is set.
	 */
	int trackInfoScrollY;
	private boolean retainedOnConfigChange;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Null while the menu has no refresh item. startRefreshAnimation then only records the request
	 * in progressRunning.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Also means "start the spinner when the menu is ready": onCreateOptionsMenu starts the
	 * animation when it is true, and it survives recreation through the saved state.
	 */
	private boolean progressRunning;
	/**
	 * True when the resource track list has to be expanded by the manager service. onStop saves
	 * the list and onRestart reloads it only in that case.
	 */
	private boolean playlistExpandable;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item. onCreate sets it for expandable
	 * playlists.
	 */
	private boolean needRefresh;

	/**
	 * Checked by refreshList and onServiceConnected, which play track 0 when it is set and then
	 * clear it.
	 */
	private boolean pendingAutoPlay;

	/**
	 * Taken from the AutoPlayTrack extra on a fresh start; -1 means none. It is used by whichever
	 * of refreshList or onServiceConnected first has both a playlist and a service.
	 */
	private int autoPlayTrack = -1;

	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * The list shown on screen. It is replaced by the manager broadcasts, or by the service's own
	 * copy when the two match in onServiceConnected.
	 */
	private Playlist playlist;

	/**
	 * Item whose track info is being looked up; non-null means a lookup is pending. It is saved in
	 * the instance state so a recreated activity can prepare dialog 3 again.
	 */
	AudioItem pendingItem;
	/**
	 * Kept so the progress dialog's cancel and onDestroy can stop the running lookup.
	 */
	MetadataTask metadataTask;

	/**
	 * Text shown by the track info dialog. These fields are saved and restored with the instance
	 * state so the dialog can be filled again after recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;

	/**
	 * True while the info dialog is open; onPrepareDialog fills the dialog only when it is set.
	 */
	boolean showingTrackInfo;
	String trackInfoDescription;
	/**
	 * The lookup for a live stream is skipped when its uri equals this value. It is saved and
	 * restored under the "LastBad7Html" key.
	 */
	volatile String lastBadHtml;

	private View trackInfoView;

	private TextView totalTimeView;
	private TextView currentTimeView;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;

	private String statusText;
	private TextView titleView;

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Polls the service once a second. Each run posts itself again only while the service is
	 * playing, so the loop ends by itself on pause or stop.
	 */
	private Runnable progressTicker = new Runnable() {
		@Override
		public void run() {
			if ( audioService != null ) {
				if ( seekBar != null ) {
					int pos = audioService.getCurrentPosition();
					// A position of -1 is passed to the seek bar, which clamps progress to its
					// range, and the time shows 0:00.
					if ( pos != -1 ) {
						seekBar.setProgress( pos );
						setCurrentTimeText( TimeFormatter.format( pos ) );
					}
					else {
						seekBar.setProgress( pos );
						setCurrentTimeText( "0:00" );
					}
					if ( audioService.isPlaying() ) {
						seekBar.postDelayed( this, 1000 );
					}
				}
			}
		}
	};

	/**
	 * Request code (1 ringtone, 2 notification, 3 alarm) and track kept across the permission
	 * dialog and the system settings screen. Both are -1 when no request is outstanding.
	 */
	private int pendingRequestCode = -1;

	private int pendingTrackIndex = -1;

	/**
	 * Second step of setting a sound: it needs WRITE_EXTERNAL_STORAGE. The request is recorded
	 * first so the dialog, permission and settings callbacks can resume it. When the permission is
	 * already granted, the sound is set at once and the pending pair is cleared.
	 */
	private void checkStoragePermissionThenSet( int requestCode, int trackIndex ) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		if ( ContextCompat.checkSelfPermission(
				this,
				android.Manifest.permission.WRITE_EXTERNAL_STORAGE ) != PackageManager.PERMISSION_GRANTED ) {
			// We haven't been granted the permission. If we previously asked and indicated
			// the permission is needed, the following call will return true.
			if ( ActivityCompat.shouldShowRequestPermissionRationale(
					this,
					android.Manifest.permission.WRITE_EXTERNAL_STORAGE ) ) {
				// Explain the rationale and ask again
				showConfirmDialog(
						getString( R.string.file_save_permission_request ),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick( DialogInterface dialog,int which ) {
								// The positive button asks the system. The negative button or any
								// other value clears the request, so a later result has nothing to
								// act on.
								switch ( which ) {
									case DialogInterface.BUTTON_POSITIVE:
										// The field is read when the button is pressed. It still
										// holds the request code unless another request started in
										// the meantime.
										ActivityCompat.requestPermissions(
												Audio223106.this,
												new String[] {
														android.Manifest.permission.WRITE_EXTERNAL_STORAGE
												},
												pendingRequestCode );
										// Result returned in onRequestPermissionsResult
										break;
									case DialogInterface.BUTTON_NEGATIVE:
										// fall through
									default:
										pendingRequestCode = -1;
										pendingTrackIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel( DialogInterface dialog ) {
								// Dismissing the dialog clears the request just as the negative
								// button does.
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
							}
						} );
			}
			else {
				// With no rationale to show, the system request is made directly.
				ActivityCompat.requestPermissions(
						this,
						new String[] {
								android.Manifest.permission.WRITE_EXTERNAL_STORAGE
						},
						requestCode);
				// Result returned in onRequestPermissionsResult
			}
		}
		else {
			// We have been granted the permission, so go ahead and save the ringtone
			switch ( requestCode ) {
				// The codes match the context-menu group ids. For example, code 2 with trackIndex
				// 5 sets track 5 as the notification sound.
				case 1:
					setRingtoneFromMenu( trackIndex, RingtoneManager.TYPE_RINGTONE );
					break;
				case 2:
					setRingtoneFromMenu( trackIndex, RingtoneManager.TYPE_NOTIFICATION );
					break;
				case 3:
					setRingtoneFromMenu( trackIndex, RingtoneManager.TYPE_ALARM );
					break;
				default:
					break;
			}
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Before Android M, writing system settings needs no runtime grant, so the result is true;
	 * from M on, Settings.System.canWrite decides.
	 */
	private boolean canWriteSettings() {
		boolean canWrite = true;

		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
			canWrite = Settings.System.canWrite( this );
		}

		return canWrite;
	}

	/**
	 * First step when canWriteSettings is false: after confirmation, the system write-settings
	 * screen opens. Its result comes to onActivityResult with code 50, which moves on to the
	 * storage permission check.
	 */
	private void requestWriteSettingsPermission( int requestCode, int trackIndex ) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		showConfirmDialog(
				getString( R.string.write_settings_permission_request ),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick( DialogInterface dialog, int which ) {
						switch ( which ) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent( Settings.ACTION_MANAGE_WRITE_SETTINGS );
								// The package URI opens the settings screen for this app only.
								intent.setData( Uri.parse( "package:com.ZenbeRel.QiroaahMummarLengkap" ) );
								startActivityForResult( intent, 50 );
								// Result returned in onActivityResult callback
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								// fall thru
							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel( DialogInterface dialog ) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				} );
	}

	/**
	 * A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE means there
	 * is none. The result hides and refuses the ringtone option.
	 */
	private boolean hasPhoneService() {
		TelephonyManager telMgr = ( TelephonyManager ) getSystemService(
				Context.TELEPHONY_SERVICE );
		boolean hasPhoneService = ( telMgr == null || telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE );
		return hasPhoneService;
	}

	/**
	 * True only when a service is bound, a playlist exists and it matches the service's list.
	 * Receiver handling and the prev/next routing depend on it.
	 */
	private boolean isCurrentPlaylistPlaying() {
		return ( audioService != null )
				&& ( playlist != null )
				&& playlist.matches( audioService.getPlaylist() );
	}

	// Checks that a cached file still exists on storage
	private boolean isCachedFileOnStorage( String fileName ) {
		// A null or empty name counts as missing. The full path comes from the cache service.
		return cacheService != null
				&& fileName != null
				&& fileName.length() > 0
				&& new File( cacheService.getItemPath( fileName ) ).exists();
	}

	// Hands the given playlist to the audio service, carrying over the playing track and state
	private void syncServicePlaylist( Playlist newPlaylist ) {
		// With a service list that matches, the playing position is carried over. For example, if
		// the service plays track 3 and that track sits at index 4 after a reload, index 4 is
		// found by object or by uri and set as current. A non-matching service list makes the
		// method return without handing anything over. A service with no list just receives the
		// new one.
		if ( audioService != null && newPlaylist != null ) {
			Playlist svcPlaylist = audioService.getPlaylist();
			if ( svcPlaylist != null ) {
				Playlist.prepareComparison();
				// When the service already holds this very list, no index search is needed and
				// only the player state is copied.
				if ( ! svcPlaylist.isSame( playlist ) ) {
					if ( ! svcPlaylist.matches( newPlaylist ) ) {
						return;
					}
					int playingIndex = svcPlaylist.getCurrentIndex();
					// The service's index is trusted only when the item there is the service's
					// current item; otherwise the current item is searched for in the new list.
					if ( playingIndex == -1
							|| ! AudioItem.areSame( svcPlaylist.getItem( playingIndex ), audioService.getCurrentItem() ) ) {
						AudioItem curItem = audioService.getCurrentItem();
						if ( curItem != null ) {
							// Try to find by object first, and if not, by path.
							playingIndex = newPlaylist.indexOf( curItem );
							if ( playingIndex == -1 ) {
								playingIndex = newPlaylist.indexOfUri( curItem.uri );
							}
						}
						else {
							playingIndex = -1;
						}
					}
					// An index that was not found (-1) or is out of range leaves the new list's
					// current index unchanged.
					if ( newPlaylist.isValidIndex( playingIndex ) ) {
						newPlaylist.setCurrentIndex( playingIndex );
					}
				}
				// The player state is copied so the new list reports the same state as the
				// service.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist( newPlaylist );
			audioService.errorCount = 0;
		}
	}

	/**
	 * Refreshes the whole control strip from the service. The seek bar is looked up on every call
	 * because onStop clears it. When this list is not the one playing, everything goes to the idle
	 * no-track state; otherwise the bar is enabled and duration, position, title, buttons and the
	 * ticker are set from the service.
	 */
	private void updateSeekBar() {
		seekBar = ( SeekBar ) findViewById( R.id.seekbar );

		if ( seekBar != null ) {
			if ( audioService == null || ! isCurrentPlaylistPlaying() ) {
				seekBar.setEnabled( false );
				seekBar.setProgress( 0 );
				updatePlayPauseButtons( false );
				setCurrentTimeText( "0:00" );
				setTotalTimeText( "0:00" );
				setTrackTitle( getString( R.string.no_track ) );

				stopBlinking();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if ( adapter != null ) {
					adapter.notifyDataSetChanged();
				}
			}
			else {
				seekBar.setEnabled( true );
				// Until the service is prepared there is no duration, so only the progress is
				// reset.
				if ( audioService.isPrepared() ) {
					seekBar.setMax( audioService.getDuration() );
					// A title already shown, such as an error message, is kept. The service's
					// now-playing text fills the title only when nothing or the no-track text is
					// showing.
					if ( titleView == null
							|| statusText == null
							|| statusText.equals( getString( R.string.no_track ) ) ) {
						// The current track title is the default one, so
						// display the one from the audio service
						setTrackTitle( audioService.getNowPlayingText() );
					}
					int pos = audioService.getCurrentPosition();
					if ( pos != -1 ) {
						seekBar.setProgress( pos );
						setCurrentTimeText( TimeFormatter.format( pos ) );
					}
					else {
						seekBar.setProgress( 0 );
						setCurrentTimeText( "0:00" );
					}
					pos = audioService.getDuration();
					if ( pos != -1 ) {
						setTotalTimeText( TimeFormatter.format( pos ) );
					}
					else {
						setTotalTimeText( "0:00" );
					}
					if ( audioService.isPlaying() ) {
						// Starts the progressTicker loop, which keeps going while the service
						// plays.
						seekBar.postDelayed( progressTicker, 1000 );
					}
				}
				else {
					seekBar.setProgress( 0 );
				}
				// The listener is set on every call. Only user drags seek, and only when this list
				// is the one playing; the time text follows the drag either way.
				seekBar.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onStartTrackingTouch( SeekBar seekBar ) {
					}

					@Override
					public void onStopTrackingTouch( SeekBar seekBar ) {
					}

					@Override
					public void onProgressChanged( SeekBar seekBar, int progress, boolean fromUser ) {
						if ( fromUser ) {
							if ( audioService != null ) {
								if ( isCurrentPlaylistPlaying() ) {
									audioService.seekTo( progress );
								}
								setCurrentTimeText( TimeFormatter.format( progress ) );
							}
						}
					}
				} );

				// The button state comes from the service's isPlaying, and updatePlayPauseButtons
				// also requires this list to be current.
				updatePlayPauseButtons( audioService.isPlaying() );
			}
		}
	}

	private void setTrackTitle( String title ) {
		// Other methods compare statusText with the no-track string to decide whether a real title
		// is showing. The view is looked up lazily because playTrackAt and onStop set titleView to
		// null.
		statusText = title;

		if ( titleView == null ) {
			titleView = ( TextView ) findViewById( R.id.track_title );
		}
		if ( titleView != null ) {
			titleView.setText( title );
		}
	}

	private void setCurrentTimeText( String time ) {
		if ( currentTimeView == null ) {
			currentTimeView = ( TextView ) findViewById( R.id.time_current );
		}
		if ( currentTimeView != null ) {
			currentTimeView.setText( time );
		}
	}

	private void setTotalTimeText( String time ) {
		if ( totalTimeView == null ) {
			totalTimeView = ( TextView ) findViewById( R.id.time_total );
		}
		if ( totalTimeView != null ) {
			totalTimeView.setText( time );
		}
	}

	/**
	 * Applies the mode to the local list and to the service's list, shuffling when SHUFFLE is
	 * chosen, then redraws the indicator, stores the mode under PLAYLIST_MODE and shows the
	 * optional toast.
	 */
	private void setShuffleMode( Playlist.ShuffleMode mode, String toastMsg ) {
		if ( playlist != null ) {
			playlist.shuffleMode = mode;
			if ( mode == Playlist.ShuffleMode.SHUFFLE ) {
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = ( audioService != null )
				? audioService.getPlaylist() : null;
		if ( servicePlaylist != null ) {
			servicePlaylist.shuffleMode = mode;
			if ( mode == Playlist.ShuffleMode.SHUFFLE ) {
				// The service's list is shuffled on its own only when there is no local list or
				// sameTracks reports a difference; otherwise only its mode is set.
				if ( playlist == null || ! servicePlaylist.sameTracks( playlist ) ) {
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator( mode );

		SharedPreferences prefs = getPrefs();
		if ( prefs != null ) {
			SharedPreferences.Editor editor = prefs.edit();
			if ( editor != null ) {
				editor.putString(
						"PLAYLIST_MODE",
						mode.name() );
				// commit writes synchronously, so a getShuffleMode call straight after reads the
				// new value.
				editor.commit();
			}
		}
		
		if ( toastMsg != null && toastMsg.length() > 0 ) {
			showToast( toastMsg );
		}
	}
	
	/**
	 * SEQUENTIAL shows the shuffle icon in the inactive tint. SHUFFLE keeps the current drawable
	 * in the active tint. Any other mode returns after setting the inactive tint.
	 */
	private void updateShuffleIndicator( Playlist.ShuffleMode mode ) {
		ImageButton ibtn = ( ImageButton ) findViewById( R.id.indicator_shuffle );
		if ( ibtn != null ) {
			int tintColor;
			switch ( mode ) {
				case SEQUENTIAL:
					ibtn.setImageDrawable(
							getResources().getDrawable( R.drawable.ic_shuffle_black_24dp ) );
					tintColor = inactiveColor;
					break;
				case SHUFFLE:
					tintColor = activeColor;
					break;
				default:
					ibtn.setImageDrawable(
							getResources().getDrawable( R.drawable.ic_shuffle_black_24dp ) );
					ibtn.setColorFilter( inactiveColor, PorterDuff.Mode.SRC_IN );
					return;
			}
			ibtn.setColorFilter( tintColor, PorterDuff.Mode.SRC_IN );
		}
	}

	/**
	 * Unlike shuffle, the service gets the mode through its own setRepeatMode call, not through
	 * its playlist field. The mode is stored under REPEAT_MODE.
	 */
	private void setRepeatMode( Playlist.RepeatMode mode, String toastMsg ) {
		if ( audioService != null ) {
			audioService.setRepeatMode( mode );
		}
		if ( playlist != null ) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator( mode );

		SharedPreferences prefs = getPrefs();
		if ( prefs != null ) {
			SharedPreferences.Editor editor = prefs.edit();
			if ( editor != null ) {
				editor.putString(
						"REPEAT_MODE",
						mode.name() );
				editor.commit();
			}
		}
		
		if ( toastMsg != null && toastMsg.length() > 0 ) {
			showToast( toastMsg );
		}
	}
	
	/**
	 * OFF shows the repeat icon in the inactive tint, ALL_TRACKS the repeat icon in the active
	 * tint, and ONE_TRACK the repeat-one icon in the active tint.
	 */
	private void updateRepeatIndicator( Playlist.RepeatMode mode ) {
		ImageView imgView = ( ImageView ) findViewById( R.id.indicator_repeat );
		if ( imgView != null ) {
			int tintColor;
			switch ( mode ) {
				case OFF:
					imgView.setImageDrawable(
							getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
					tintColor = inactiveColor;
					break;
				case ALL_TRACKS:
					imgView.setImageDrawable(
							getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
					imgView.setColorFilter( ThemeUtils.getAttributeColor( this, R.attr.colorPrimary ) );
					tintColor = activeColor;
					break;
				case ONE_TRACK:
					imgView.setImageDrawable(
							getResources().getDrawable( R.drawable.ic_repeat_one_black_24dp ) );
					tintColor = activeColor;
					break;
				default:
					imgView.setImageDrawable(
							getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
					imgView.setColorFilter( inactiveColor, PorterDuff.Mode.SRC_IN );
					return;
			}
			imgView.setColorFilter( tintColor, PorterDuff.Mode.SRC_IN );
		}
	}

	private void showConfirmDialog( String msg, DialogInterface.OnClickListener listener,
										   DialogInterface.OnCancelListener cancelListener ) {
		// Both buttons share one listener, which tells them apart by the which argument. A back
		// press or an outside touch goes to the separate cancel listener.
		new AlertDialog.Builder( this )
				.setMessage( msg )
				.setPositiveButton( android.R.string.ok, listener )
				.setNegativeButton( android.R.string.cancel, listener )
				.setOnCancelListener( cancelListener )
				.create()
				.show();
	}

	private void startRefreshAnimation() {
		// If the menu item isn't there yet, remember to start it once it is
		boolean startWhenReady;
		// When the item exists, the action view is expanded now and the flag is cleared, so
		// onCreateOptionsMenu does not start it a second time.
		if ( refreshMenuItem != null ) {
			MenuItemCompat.expandActionView( refreshMenuItem );
			startWhenReady = false;
		}
		else {
			startWhenReady = true;
		}
		progressRunning = startWhenReady;

	}

	private void stopRefreshAnimation() {
		if ( refreshMenuItem != null ) {
			MenuItemCompat.collapseActionView( refreshMenuItem );
		}
		// Clearing the flag also stops a later menu rebuild from starting the spinner again.
		progressRunning = false;
	}

	private void updatePlayPauseButtons( boolean playing ) {
		// Pause is shown and play hidden only when playing is true and this list is the service's;
		// in every other case play is shown.
		boolean isCurPlaying = ( playing && isCurrentPlaylistPlaying() );

		if ( playButton == null ) {
			playButton = ( ImageButton ) findViewById( R.id.play );
		}
		if ( playButton != null ) {
			if ( isCurPlaying ) {
				playButton.setVisibility( View.GONE );
			}
			else {
				playButton.setVisibility( View.VISIBLE );
			}
		}

		if ( pauseButton == null ) {
			pauseButton = ( ImageButton ) findViewById( R.id.pause );
		}
		if ( pauseButton != null ) {
			if ( isCurPlaying ) {
				pauseButton.setVisibility( View.VISIBLE );
			}
			else {
				pauseButton.setVisibility( View.GONE );
			}
		}
	}

	/**
	 * Puts a playlist holding only the name, source, modes and activity class into the manager's
	 * static slot, then starts the manager with the ids of the resource arrays and the file name.
	 * The manager answers with PLAYLIST_EXPANDED or ERROR. The spinner runs until then.
	 */
	private void expandPlaylist() {

		// Expand the playlist
		Intent intent = new Intent(
				"com.ZenbeRel.QiroaahMummarLengkap.Audio223106.PlaylistManager.action.EXPAND",
				null,
				getApplicationContext(),
				Audio223106_PlaylistManager.class );

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder( this );
		builder.name = "Audio223106/playlist_18";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.activityClassName = this.getClass().getName();
		Playlist data = builder.build();
		// The slot is filled before startService, so the manager finds the seed list when it
		// handles the intent.
		Audio223106_PlaylistManager.setLoadedPlaylist( data );
		// Specify the string resource ID that holds the file names
		intent.putExtra(
				"com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio223106_track_files );
		// Optionally specify a string resource holding titles
		intent.putExtra(
				"com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio223106_track_titles );
		// Optionally specify a string resource holding descriptions
		intent.putExtra(
				"com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio223106_track_descriptions );
		// Optionally specify a string resource holding file types
		intent.putExtra(
				"com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio223106_track_types );
		// Provide the filename of the playlist
		intent.putExtra(
				"com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.FILENAME",
				"Audio223106_playlist.json" );
		// Save the playlist when we're done expanding
		intent.putExtra(
				"com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true );
		startService( intent );

		startRefreshAnimation();
	}

	/**
	 * The intent carries only the file name; the list itself goes through the static slot, which
	 * is filled before startService.
	 */
	private void savePlaylist() {
		Intent intent = new Intent(
				"com.ZenbeRel.QiroaahMummarLengkap.Audio223106.PlaylistManager.action.SAVE",
				null,
				this,
				Audio223106_PlaylistManager.class );
		intent.putExtra( "com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.FILENAME",
				"Audio223106_playlist.json" );
		Audio223106_PlaylistManager.setLoadedPlaylist( playlist );

		startService( intent );

	}

	/**
	 * maxAge is in milliseconds. onCreate passes 0 while a track info lookup or dialog is being
	 * restored and one day (86,400,000) otherwise; onRestart passes DateUtils.DAY_IN_MILLIS, the
	 * same value.
	 */
	private void startPlaylistLoad( long maxAge ) {
		Intent intent = new Intent(
				"com.ZenbeRel.QiroaahMummarLengkap.Audio223106.PlaylistManager.action.LOAD",
				null,
				this,
				Audio223106_PlaylistManager.class );
		intent.putExtra( "com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.FILENAME",
				"Audio223106_playlist.json" );
		intent.putExtra( "com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge );

		startService( intent );

	}

	/**
	 * Connection to AudioService. Broadcasts sent before binding were missed, so the connected
	 * callback catches the screen up and then handles any pending auto-play.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected( ComponentName className, IBinder svc ) {
			// Binder.serviceRef holds the service. After this, UI state and auto-play are caught
			// up, because broadcasts sent before binding were missed.
			audioService = ( AudioService ) ( ( ServiceBinder ) svc ).serviceRef.get();

			// serviceBinding is not cleared here; onStop clears both flags.
			serviceBound = true;

			updateSeekBar();
			if ( audioService != null
					&& isCurrentPlaylistPlaying()
					&& audioService.getState() == AudioService.PlaybackState.Paused ) {
				if ( blinker != null ) {
					blinker.start();
				}
			}

			// An empty service gets this list. A matching service list replaces ours, so the
			// activity and the service share one object and the adapter is pointed at it. A
			// different non-empty service list is left alone.
			if ( playlist != null && audioService != null ) {
				Playlist svcList = audioService.getPlaylist();
				if ( svcList == null || svcList.size() == 0 ) {
					// Service has no playlist, so initialize with ours
					audioService.setPlaylist( playlist );
					audioService.errorCount = 0;
					audioService.setResumePending( false );
				}
				else if ( playlist.matches( svcList ) ) {
					// Same playlist, so use the service's copy
					playlist = svcList;
					audioService.errorCount = 0;
					audioService.setResumePending( false );

					PlaylistAdapter adapter = ( PlaylistAdapter ) recyclerView.getAdapter();
					if ( adapter != null ) {
						adapter.setPlaylist( svcList );
					}
				}

				// An explicit track wins over pendingAutoPlay, which plays track 0. Unlike
				// refreshList, this plays without checking whether the service is stopped or
				// paused.
				if ( autoPlayTrack >= 0 ) {
					playTrackAt( autoPlayTrack );
					autoPlayTrack = -1;
					pendingAutoPlay = false;
				}
				else if ( pendingAutoPlay ) {
					playTrackAt( 0 );
					pendingAutoPlay = false;
				}

			}

			updateShuffleIndicator( getShuffleMode() );

			updateRepeatIndicator( getRepeatMode() );
		}

		@Override
		public final void onServiceDisconnected( ComponentName className ) {
			serviceBound = false;
		}
	};

	/**
	 * Connection to AudioCacheService. It sets the shared cache file and passes this activity's
	 * own cache file name to mergeAndDeleteFile before the first sync.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected( ComponentName className, IBinder svc ) {
			cacheService = ( AudioCacheService ) ( ( ServiceBinder ) svc ).serviceRef.get();

			cacheBound = true;

			// The shared file is made current before mergeAndDeleteFile runs.
			cacheService.setCurrentFile( audio_cache_dat );

			cacheService.mergeAndDeleteFile( Audio223106_cache_dat );
			startCacheSync();
		}

		@Override
		public final void onServiceDisconnected( ComponentName className ) {
			cacheBound = false;
			cacheStatus = null;
		}
	};

	/**
	 * True from the bindService call until onStop, so neither onStart nor playTrackAt binds a
	 * second time while a bind is in flight.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private int toolbarColor;
	static final private String audio_cache_dat = "audio_cache.dat";
	static final private String Audio223106_cache_dat = "Audio223106_cache.dat";

	private void setRingtoneFromMenu( int trackIndex, int ringtoneType ) {
		// Checks run in order: storage mounted, playlist present, valid index with an item, not a
		// live stream, telephony for ringtones. The first failure shows a toast and breaks out of
		// the do-while(false). On success, SetRingtoneService receives the item, the playlist
		// folder and the type.
		do {

			if ( ! isExternalStorageMounted() ) {
				Toast.makeText(
						this,
						getString(
								R.string.unable_to_set_no_external_storage,
								getTypeLabel( ringtoneType ) ),
						Toast.LENGTH_LONG ).show();
				break;
			}

			if ( playlist == null ) {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				break;
			}

			AudioItem item = null;
			if ( playlist.isValidIndex( trackIndex ) ) {
				item = playlist.getItem( trackIndex );
			}
			if ( item == null ) {
				Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
				break;
			}

			if ( item.type.isLiveStream() ) {
				Toast.makeText( this,
						getString( R.string.unable_to_set_live_stream, getTypeLabel( ringtoneType ) ),
						Toast.LENGTH_LONG ).show();
				break;
			}

			// Ringtones can't be set on devices without telephony
			if ( ! hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE ) {
				Toast.makeText(
						this,
						R.string.unable_to_set_ringtone_on_wifi,
						Toast.LENGTH_LONG ).show();
				break;
			}

			// Fire off the intent service to set the ringtone
			Intent intent = new Intent( this, SetRingtoneService.class );
			intent.putExtra( "com.ZenbeRel.QiroaahMummarLengkap.SetRingtoneService.AUDIO_ITEM", item );
			intent.putExtra( "com.ZenbeRel.QiroaahMummarLengkap.SetRingtoneService.AUDIO_FOLDER", playlist.folder );
			intent.putExtra( "com.ZenbeRel.QiroaahMummarLengkap.SetRingtoneService.RINGTONE_TYPE", ringtoneType );
			startService( intent );

		} while ( false );
	}

	/**
	 * Switches for the context-menu entries; all four are true here.
	 */
	private boolean ringtoneEnabled = true;

	private boolean notificationEnabled = true;

	private boolean alarmEnabled = true;

	private boolean shareEnabled = true;

	private boolean showShareIcon = true;

	/**
	 * Flipped on each blink tick, so the time text alternates between visible and invisible.
	 */
	private boolean blinkOn = false;

	/**
	 * Started when the service is paused and stopped by stopBlinking. Each tick flips only the
	 * current-time view.
	 */
	private BlinkTimer blinker = new BlinkTimer( new Runnable() {
		@Override
		public void run() {
			if ( currentTimeView != null ) {
				currentTimeView.setVisibility(
						blinkOn ? View.VISIBLE : View.INVISIBLE );
				blinkOn = ! blinkOn;
			}
		}
	} );

	/**
	 * Created on the thread that builds the activity, so runnables posted from showTrackInfo and
	 * onPrepareDialog run on that thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * -1 until onCreate reads the display's rotation.
	 */
	private int displayRotation = -1;

	private void stopBlinking() {
		// Only stops when the time view exists, and makes it visible in case a blink left it
		// hidden.
		if ( blinker != null && currentTimeView != null ) {
			blinker.stop();
			currentTimeView.setVisibility( View.VISIBLE );
		}
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable( this, "material" );
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray( R.array.activity_000_classes );
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString( R.string.Audio223106_activity_title );
	}

	/**
	 * Builds the share text. For example, title "A", album "B", no artist and year "2000" gives "A
	 * (B, 2000)", followed by a space and the uri if it is shareable. With no title, only the uri
	 * is used. An empty text is returned as "", not wrapped in listening_to.
	 */
	private String getListeningText( AudioItem item ) {

		String formatStr = "";
		if ( item != null ) {

			String title = item.title;

			if ( title != null && title.length() > 0 ) {

				String album = item.album;
				String artist = item.artist;
				String year = item.year;

				boolean hasAlbum = ( album != null && album.length() > 0 );
				boolean hasArtist = ( artist != null && artist.length() > 0 );
				boolean hasYear = ( year != null && year.length() > 0 );

				formatStr = title;

				if ( hasAlbum || hasArtist || hasYear ) {

					formatStr = title + " (";

					if ( hasAlbum ) {
						formatStr += album;

						if ( hasArtist ) {
							formatStr += ( ", " + artist );
							if ( hasYear ) {
								formatStr += ( ", " + year );
							}
						}
						else if ( hasYear ) {
							formatStr += ( ", " + year );
						}

					}
					else if ( hasArtist ) {
						formatStr += artist;
						if ( hasYear ) {
							formatStr += ( ", " + year );
						}
					}
					else if ( hasYear ) {
						formatStr += year;
					}

					formatStr += ")";
				}


				// A remote item gets its uri appended after a space. A local item adds nothing.
				if ( item.isRemote() ) {
					if ( formatStr.length() > 0 ) {
						formatStr += ' ';
					}

					formatStr += item.uri;
				}
			}
			else {
				String url = item.uri;
				if ( url != null && url.length() > 0 ) {
					formatStr = item.uri;
				}
			}
		}

		// Wrapped in the listening_to format only when there is text.
		return formatStr.length() > 0 ? getString( R.string.listening_to, formatStr ) : "";
	}

	/**
	 * Clears the lookup handles at once, then posts the dialog change to the handler. The posted
	 * run removes progress dialog 3, fills the info fields and shows dialog 2. Artist, album and
	 * year are always blank on this path.
	 */
	void showTrackInfo( final AudioItem item, final TrackInfo2 meta ) {
		// Get rid of the handles to the async task
		metadataTask = null;
		pendingItem = null;

		if ( handler != null ) {
			handler.post(
					new Runnable() {
						@Override
						public void run() {
							removeDialog( 3 );
							String shoutcastInfo = "";
							// Compared by identity with TrackInfo2.empty(), so only real metadata
							// adds a song title and the stream status block.
							if ( meta != null && meta != TrackInfo2.empty() ) {
								// The status lines are joined with the platform line separator:
								// online or offline, current and unique listeners, peak, maximum
								// and bitrate.
								String lineSep = System.getProperty( "line.separator" );

								// For example, title "X" with song title "Y" gives "X", two line
								// separators, then "Y". An empty song title gives just "X".
								trackInfoTitle = ( meta.getSongTitle().length() > 0
										? ( item.title + lineSep + lineSep + meta.getSongTitle() )
										: item.title );

								// Get the Shoutcast info block
								shoutcastInfo = getString( meta.streamStatus != 0
												? R.string.metadata_status_online
												: R.string.metadata_status_offline )
										+ lineSep + getString( R.string.metadata_current_listeners,
										meta.currentListeners, meta.uniqueListeners )
										+ lineSep + getString( R.string.metadata_peak_listeners, meta.peakListeners )
										+ lineSep + getString( R.string.metadata_max_listeners, meta.maxListeners )
										+ lineSep + getString( R.string.metadata_bitrate, meta.bitrate );
							}
							else {
								trackInfoTitle = item.title;
							}

							trackInfoShoutcast = shoutcastInfo;
							trackInfoArtist = "";
							trackInfoAlbum = "";
							trackInfoYear = "";
							trackInfoDescription = item.description;
							// The scroll offset is reset so the new dialog opens at the top.
							trackInfoScrollY = 0;

							showingTrackInfo = true;
							// showDialog runs onPrepareDialog, which reads the fields set above,
							// so they have to be assigned first.
							showDialog( 2 ); // Show new data
							isNewStatusText( item.uri );
						}
					} );
		}
	}

	private boolean isNewStatusText( String text ) {
		// True for any non-null text that differs from lastBadHtml. onPrepareDialog uses it to
		// skip a stream lookup for the uri stored there.
		boolean isNewText = ( text != null && ! text.equals( lastBadHtml ) );
		return isNewText;
	}

	private void showToast( String msg ) {
		if ( msg != null && msg.length() > 0 ) {
			// A single Toast is reused, so quick toggles replace its text instead of queuing new
			// toasts.
			if ( toast == null ) {
				toast = Toast.makeText( this, "", Toast.LENGTH_SHORT );
			}

			if ( toast != null ) {
				toast.setText( msg );
				toast.show();
			}
		}
	}

	@Override
	protected Dialog onCreateDialog( int id ) {
		Dialog dlg = null;
		switch ( id ) {
			case 3:
				ProgressDialog progress = new ProgressDialog( this );
				dlg = progress;
				progress.setMessage( getString( R.string.getting_track_info ) );
				progress.setIndeterminate( true );
				progress.setOnCancelListener(
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel( DialogInterface dialog ) {
								// Acts only while a task exists. Clearing pendingItem means a
								// prepared dialog 3 has nothing left to look up.
								if ( metadataTask != null ) {
									metadataTask.cancel( true );
									metadataTask = null;
									pendingItem = null;
									removeDialog( 3 );
								}
							}
						} );
				break;
			case 2:
				// Kept in a field so onPrepareDialog and onSaveInstanceState can reach the
				// dialog's views.
				trackInfoView = LayoutInflater.from( this )
						.inflate( R.layout.audio_track_info, null );
				dlg = new AlertDialog.Builder( this )
						.setCancelable( true )
						.setView( trackInfoView )
						.setPositiveButton( android.R.string.ok,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick( DialogInterface dialog, int which ) {
										showingTrackInfo = false;
									}
								} )
						.setOnCancelListener(
								new DialogInterface.OnCancelListener() {
									@Override
									public void onCancel( DialogInterface dialog ) {
										showingTrackInfo = false;
									}
								} )
						.create();
				break;
			default:
				dlg = super.onCreateDialog( id );
				break;
		}
		return dlg;
	}

	@Override
	protected void onPrepareDialog( int id, Dialog dialog ) {
		super.onPrepareDialog( id, dialog );
		if ( id == 2 ) {
			if ( showingTrackInfo && trackInfoView != null ) {
				TextView txtView = ( TextView ) trackInfoView.findViewById( R.id.title_text );
				if ( txtView != null ) {
					// An empty title falls back to track_has_no_title.
					txtView.setText(
							( trackInfoTitle != null && trackInfoTitle.length() > 0 )
									? trackInfoTitle
									: getString( R.string.track_has_no_title ) );
				}
				View heading = trackInfoView.findViewById( R.id.artist_heading );
				View line = trackInfoView.findViewById( R.id.artist_line );
				txtView = ( TextView ) trackInfoView.findViewById(
						R.id.artist_text );
				if (
						trackInfoArtist != null
								&& trackInfoArtist.length() > 0 ) {
					if ( heading != null ) {
						heading.setVisibility( View.VISIBLE );
					}
					if ( line != null ) {
						line.setVisibility( View.VISIBLE );
					}
					if ( txtView != null ) {
						txtView.setText( trackInfoArtist );
						txtView.setVisibility( View.VISIBLE );
					}
				}
				else {
					if ( heading != null ) {
						heading.setVisibility( View.GONE );
					}
					if ( line != null ) {
						line.setVisibility( View.GONE );
					}
					if ( txtView != null ) {
						txtView.setVisibility( View.GONE );
					}
				}

				heading = trackInfoView.findViewById( R.id.album_heading );
				line = trackInfoView.findViewById( R.id.album_line );
				txtView = ( TextView ) trackInfoView.findViewById(
						R.id.album_text );
				if (
						trackInfoAlbum != null
								&& trackInfoAlbum.length() > 0 ) {
					if ( heading != null ) {
						heading.setVisibility( View.VISIBLE );
					}
					if ( line != null ) {
						line.setVisibility( View.VISIBLE );
					}
					if ( txtView != null ) {
						txtView.setText( trackInfoAlbum );
						txtView.setVisibility( View.VISIBLE );
					}
				}
				else {
					if ( heading != null ) {
						heading.setVisibility( View.GONE );
					}
					if ( line != null ) {
						line.setVisibility( View.GONE );
					}
					if ( txtView != null ) {
						txtView.setVisibility( View.GONE );
					}
				}

				heading = trackInfoView.findViewById( R.id.year_heading );
				line = trackInfoView.findViewById( R.id.year_line );
				txtView = ( TextView ) trackInfoView.findViewById( R.id.year_text );
				if ( trackInfoYear != null && trackInfoYear.length() > 0 ) {
					if ( heading != null ) {
						heading.setVisibility( View.VISIBLE );
					}
					if ( line != null ) {
						line.setVisibility( View.VISIBLE );
					}
					if ( txtView != null ) {
						txtView.setText( trackInfoYear );
						txtView.setVisibility( View.VISIBLE );
					}
				}
				else {
					if ( heading != null ) {
						heading.setVisibility( View.GONE );
					}
					if ( line != null ) {
						line.setVisibility( View.GONE );
					}
					if ( txtView != null ) {
						txtView.setVisibility( View.GONE );
					}
				}

				heading = trackInfoView.findViewById( R.id.shoutcast_heading );
				line = trackInfoView.findViewById( R.id.shoutcast_line );
				txtView = ( TextView ) trackInfoView.findViewById(
						R.id.shoutcast_text );
				if ( trackInfoShoutcast != null && trackInfoShoutcast.length() > 0 ) {
					if ( heading != null ) {
						heading.setVisibility( View.VISIBLE );
					}
					if ( line != null ) {
						line.setVisibility( View.VISIBLE );
					}
					if ( txtView != null ) {
						txtView.setText( trackInfoShoutcast );
						txtView.setVisibility( View.VISIBLE );
					}
				}
				else {
					if ( heading != null ) {
						heading.setVisibility( View.GONE );
					}
					if ( line != null ) {
						line.setVisibility( View.GONE );
					}
					if ( txtView != null ) {
						txtView.setVisibility( View.GONE );
					}
				}

				heading = trackInfoView.findViewById( R.id.description_heading );
				line = trackInfoView.findViewById( R.id.description_line );
				txtView = ( TextView ) trackInfoView.findViewById(
						R.id.description_text );
				if ( trackInfoDescription != null &&
						trackInfoDescription.length() > 0 ) {
					if ( heading != null ) {
						heading.setVisibility( View.VISIBLE );
					}
					if ( line != null ) {
						line.setVisibility( View.VISIBLE );
					}
					if ( txtView != null ) {
						txtView.setText( trackInfoDescription );
						txtView.setVisibility( View.VISIBLE );
						final ScrollView scrollView = ( ScrollView ) trackInfoView.findViewById( R.id.scrollview );
						if ( scrollView != null ) {
							// Posted so the scroll runs after layout; trackInfoScrollY is read
							// when the runnable runs.
							scrollView.post(
									new Runnable() {
										@Override
										public void run() {
											scrollView.scrollTo( 0, trackInfoScrollY );
										}
									} );
						}
					}
				}
				else {
					if ( heading != null ) {
						heading.setVisibility( View.GONE );
					}
					if ( line != null ) {
						line.setVisibility( View.GONE );
					}
					if ( txtView != null ) {
						txtView.setVisibility( View.GONE );
					}
				}
			}
		}
		else if ( id == 3 ) {
			// pendingItem is cleared when the lookup is cancelled
			final AudioItem item = pendingItem;
			do { // so we can break out instead of GoTo
				// Nothing to look up, for example after a cancel. The dialog is removed, with a
				// toast, through a post instead of during preparation.
				if ( item == null ) {
					if ( handler != null ) {
						handler.post( new Audio223106$ShowTrackInfoError( this ) );
					}
					break;
				}
				// A live stream is looked up through MetadataTask2 unless its uri matches
				// lastBadHtml, in which case empty info is shown at once.
				if ( item.type.isLiveStream() ) {
					// Request the stream metadata unless this is the last failed lookup
					if ( this.isNewStatusText( item.uri ) ) {
						pendingItem = item;

						MetadataTask.OnTrackInfoListener metadataListener = new Audio223106$TrackLoadListener( this, item );

						MetadataTask2 streamLookup = new MetadataTask2( metadataListener );
						metadataTask = streamLookup;
						streamLookup.execute( new String[] { item.uri } );
					}
					else {
						showTrackInfo( item, TrackInfo2.empty() );
					}
				}
				else {
					// Other items are looked up from their file: assets through a descriptor,
					// everything else by uri.
					pendingItem = item;

					TrackInfoCallback metadataListener = new Audio223106$TrackInfoCallback( this, item );

					if ( item.isAsset() ) {
						AssetInfoTask assetTask = new AssetInfoTask( metadataListener );
						metadataTask = assetTask;
						try {
							String assetFilepath = item.uri;
							// For example, folder "music" with uri "a.mp3" opens the asset
							// "music/a.mp3". A null or empty folder uses the uri as it is.
							String folderName = playlist != null ? playlist.folder : null;
							if ( folderName != null && ! "".equals( folderName ) ) {
								assetFilepath = folderName + '/' + assetFilepath;
							}
							// openFd throws IOException when the asset cannot be opened as a file
							// descriptor; the catch below handles that.
							assetTask.execute( new AssetFileDescriptor[] { getAssets().openFd( assetFilepath ) } );
						}
						catch ( IOException e ) {
							e.printStackTrace();

							// Opening the asset failed. The handles are cleared and the item's own
							// title and description shown.
							metadataTask = null;
							pendingItem = null;

							if ( handler != null ) {
								handler.post( new Audio223106$ShowBasicTrackInfo( this, item ) );
							}
						}
					}
					else {
						FileMetadataTask streamTask = new FileMetadataTask( metadataListener );
						metadataTask = streamTask;
						streamTask.execute( new String[] { item.uri } );
					}
				}
			} while ( false );
		}
	}

	@Override
	public boolean onCreateOptionsMenu( Menu menu ) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate( R.menu.audio_list_options_menu, menu );

		if ( showShareIcon ) {
			MenuItem shareMenuItem = menu.findItem( R.id.share );
			if ( shareMenuItem != null ) {
				shareMenuItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
				shareMenuItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
				shareMenuItem.setIcon( R.drawable.ic_share_black_24dp );
			}
		}
		else {
			menu.removeItem( R.id.share );
		}

		if ( needRefresh ) {
			refreshMenuItem = menu.findItem( R.id.refresh );
			if ( progressRunning ) {
				startRefreshAnimation();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem( R.id.refresh );
		}

		return super.onCreateOptionsMenu( inflater, menu, false );

	}

	@Override
	public boolean onOptionsItemSelected( MenuItem item ) {
		boolean handled = false;
		switch ( item.getItemId() ) {

			case R.id.share: {
				String sharePrefix = "";

				// With a prepared service, the text is its now-playing text (unless that is the
				// no-track text) plus the current item's uri when remote. Otherwise the playlist's
				// current item goes through getListeningText, and the app name is the last
				// fallback.
				if ( audioService != null && audioService.isPrepared() ) {
					String title = audioService.getNowPlayingText();

					if ( title != null &&
							title.length() > 0 &&
							! title.equals( getString( R.string.no_track ) ) ) {
						sharePrefix = getString( R.string.listening_to, title );
					}

					AudioItem currentItem = audioService.getCurrentItem();
					if ( currentItem != null && currentItem.isRemote() ) {
						if ( sharePrefix.length() > 0 ) {
							sharePrefix += ' ';
						}

						sharePrefix += currentItem.uri;
					}
				}

				else if ( playlist != null
						&& playlist.getCurrentIndex() != -1 ) {
					sharePrefix =
							getListeningText( playlist.getCurrentItem() );
				}

				if ( sharePrefix.length() == 0 ) {
					sharePrefix = getString( R.string.listening_to,  AppNames.getAppName( this, appNameResId ) );
				}

				Intent intent = new Intent( Intent.ACTION_SEND );

				intent.setType( "text/plain" );
				intent.putExtra( Intent.EXTRA_TEXT, sharePrefix );

				startActivity( intent );
				handled = true;

				break;
			}

			// This item always shows the no-current-track toast.
			case R.id.goto_current_track:
				Toast.makeText( this, R.string.no_current_track, Toast.LENGTH_LONG ).show();
				handled = true;
				break;

			case R.id.refresh:
				// The scroll position is saved before expansion, so restoreListPosition in
				// refreshList returns to it.
				saveListPosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;

			case R.id.repeat_mode_off:
				// The repeat items count as handled only when a playlist exists; otherwise they
				// also reach the base class.
				if ( playlist != null ) {
					setRepeatMode(
							Playlist.RepeatMode.OFF,
							null );
					handled = true;
				}
				break;

			case R.id.repeat_mode_single:
				if ( playlist != null ) {
					setRepeatMode(
							Playlist.RepeatMode.ONE_TRACK,
							null );
					handled = true;
				}
				break;

			case R.id.repeat_mode_all:
				if ( playlist != null ) {
					setRepeatMode(
							Playlist.RepeatMode.ALL_TRACKS,
							null );
					handled = true;
				}
				break;

			// The shuffle items are applied, but handled stays false, so
			// super.onOptionsItemSelected also receives them.
			case R.id.shuffle_mode_off:
				setShuffleMode(
						Playlist.ShuffleMode.SEQUENTIAL,
						null );
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(
						Playlist.ShuffleMode.SHUFFLE,
						null );
				break;

			case R.id.stop:
				// Sends the service's stop action as a service intent; the item counts as handled
				// even without a service.
				if ( audioService != null ) {
					Intent intent = new Intent(
							audioService.getStopAction(),
							null, this, audioService.getClass() );
					startService( intent );
				}
				handled = true;
				break;

			default:
				break;
		}

		if ( ! handled ) {
			handled = super.onOptionsItemSelected( item );
		}

		return handled;
	}

	@Override
	public boolean onPrepareOptionsMenu( Menu menu ) {
		// Checks the submenu entries that match the current modes. Any repeat mode other than
		// ONE_TRACK or ALL_TRACKS checks the off entry.
		MenuItem menuItem = menu.findItem( R.id.shuffle_mode );
		if ( menuItem != null ) {
			Menu subMenu = menuItem.getSubMenu();
			if ( subMenu != null ) {
				Playlist.ShuffleMode mode = getShuffleMode();
				menuItem = subMenu.findItem(
						( mode == Playlist.ShuffleMode.SEQUENTIAL )
								? R.id.shuffle_mode_off : R.id.shuffle_mode_on );
				if ( menuItem != null ) {
					menuItem.setChecked( true );
				}
			}
		}

		menuItem = menu.findItem( R.id.repeat_mode );
		if ( menuItem != null ) {
			Menu subMenu = menuItem.getSubMenu();
			if ( subMenu != null ) {

				Playlist.RepeatMode mode = getRepeatMode();
				int id = R.id.repeat_mode_off;
				switch ( mode ) {
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				menuItem = subMenu.findItem( id );
				if ( menuItem != null ) {
					menuItem.setChecked( true );
				}
			}
		}

		return super.onPrepareOptionsMenu( menu );
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	// Setup our stuff then call base class
	@Override
	public void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );

		broadcastManager = LocalBroadcastManager.getInstance( this );

		setToolbarTitle( R.string.Audio223106_activity_title );

		// An inflated id of View.NO_ID lets the inflated music_controls root keep its own id,
		// which onToolbarSwatchReady looks up as R.id.music_controls.
		ViewStub controlsStub = ( ViewStub ) findViewById(
				R.id.music_controls );
		if ( controlsStub != null ) {
			controlsStub.setLayoutResource( R.layout.music_controls );
			controlsStub.setInflatedId( View.NO_ID );
			View v = controlsStub.inflate();
			if ( v == null ) {
				controlsStub.setVisibility( View.GONE );
			}
		}

		if ( playButton == null ) {
			playButton = ( ImageButton ) findViewById( R.id.play );
		}
		if ( playButton != null ) {
			playButton.setOnClickListener( this );
		}

		if ( pauseButton == null ) {
			pauseButton = ( ImageButton ) findViewById( R.id.pause );
		}
		if ( pauseButton != null ) {
			pauseButton.setOnClickListener( this );
		}

		ImageButton imgBtn = ( ImageButton ) findViewById( R.id.prev );
		if ( imgBtn != null ) {
			imgBtn.setOnClickListener( this );
		}
		imgBtn = ( ImageButton ) findViewById( R.id.next );
		if ( imgBtn != null ) {
			imgBtn.setOnClickListener( this );
		}
		imgBtn = ( ImageButton ) findViewById( R.id.indicator_shuffle );
		if ( imgBtn != null ) {
			imgBtn.setOnClickListener( this );
		}
		imgBtn = ( ImageButton ) findViewById( R.id.indicator_repeat );
		if ( imgBtn != null ) {
			imgBtn.setOnClickListener( this );
		}

		// recyclerView is assumed to exist; many methods use it without a null check.
		recyclerView = ( RecyclerView ) findViewById( R.id.recycler );
		recyclerView.setHasFixedSize( true );

		layoutManager = new LinearLayoutManager( this );
		recyclerView.setLayoutManager( layoutManager );

		if ( appNameResId == -1 ) {
			appNameResId = AppNames.getAppNameResId( this );
		}

		boolean handledAsyncCall = false;
		// Restores the dialog, title and menu state. A showing info dialog or a pending lookup
		// sets handledAsyncCall, which later forces maxAge to 0.
		if ( savedInstanceState != null ) {
			showingTrackInfo = savedInstanceState.getBoolean( "ShowingTrackInfo" );
			handledAsyncCall = showingTrackInfo;

			lastBadHtml = savedInstanceState.getString( "LastBad7Html" );

			pendingItem = savedInstanceState.getParcelable( "GettingTrackInfo" );
			if ( pendingItem != null ) {
				handledAsyncCall = true;
			}
			trackInfoTitle = savedInstanceState.getString( "TrackInfoTitle" );
			trackInfoAlbum = savedInstanceState.getString( "TrackInfoAlbum" );
			trackInfoArtist = savedInstanceState.getString( "TrackInfoArtist" );
			trackInfoYear = savedInstanceState.getString( "TrackInfoYear" );
			trackInfoShoutcast = savedInstanceState.getString( "TrackInfoShoutcast" );
			trackInfoDescription = savedInstanceState.getString( "TrackInfoDescription" );
			trackInfoScrollY = savedInstanceState.getInt( "TrackInfoScrollY", 0 );

			statusText = savedInstanceState.getString( "StatusText" );
			if ( statusText != null ) {
				setTrackTitle( statusText );
			}
			progressRunning = savedInstanceState.getBoolean( "StartProgressWhenActionReady" );
			needRefresh = savedInstanceState.getBoolean( "NeedRefreshAction" );
			playlistExpandable = savedInstanceState.getBoolean( "PlaylistIsExpandable" );
		}

		Intent intent = getIntent();
		// Read only on a fresh start, so recreating the activity does not repeat the auto-play.
		if ( intent != null && savedInstanceState == null ) {
			autoPlayTrack = intent.getIntExtra( "AutoPlayTrack", -1 );

			intent.getBooleanExtra( "fromNotification", false );
		}

		pendingAutoPlay = false;

		// Unless the manager is already busy, an expandable list is loaded through it. Otherwise it
		// is built directly from resources.
		if ( ! Audio223106_PlaylistManager.isLoadingOrExpanding( this ) ) {

			// Decided from the track type and file resource arrays.
			boolean willExpand = Playlist.isExpandable( this, R.array.Audio223106_track_types, R.array.Audio223106_track_files );

			playlistExpandable = willExpand;

			if ( willExpand ) {
				// If we're expanding, this activity doesn't have the playlist yet.
				needRefresh = true;

				// For example, a fresh start gives maxAge 86,400,000 ms (one day), while restoring
				// an open info dialog gives 0.
				long maxAge = 0;
				if ( ! showingTrackInfo && ! handledAsyncCall ) {
					maxAge = 60 * 60 * 24 * 1000;
				}
				startPlaylistLoad( maxAge );
			}
			else {
				// If we're not expanding, we can get everything ourselves
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder( this );
				// The name matches the one expandPlaylist uses.
				builder.name = "Audio223106/playlist_18";
				builder = builder.fromResources(
						this,
						R.array.Audio223106_track_files,
						R.array.Audio223106_track_titles,
						R.array.Audio223106_track_descriptions,
						R.array.Audio223106_track_types );
				builder.source = Playlist.PlaylistSource.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.activityClassName = this.getClass().getName();
				playlist = builder.build();
				refreshList();
			}
		}
		else {
			// While the manager is busy, a fresh start works out the expandable flag itself; after
			// recreation, the restored flags are kept. The spinner runs only while an expansion is
			// in progress.
			if ( savedInstanceState == null ) {
				playlistExpandable = Playlist.isExpandable(
						this,
						R.array.Audio223106_track_types,
						R.array.Audio223106_track_files );

				needRefresh = playlistExpandable;
			}
			if ( Audio223106_PlaylistManager.isExpanding( this ) ) {
				startRefreshAnimation();
			}
		}

		// The volume keys control the music stream while this screen is in front.
		setVolumeControlStream( AudioManager.STREAM_MUSIC );

		AdHelper.loadContentAd(
				this, ( LinearLayout ) findViewById( R.id.contentAdLayout ) );

		// Check the current display rotation.
		Display display = (( WindowManager ) getSystemService(
				Context.WINDOW_SERVICE ) ).getDefaultDisplay();
		if ( display != null ) {
			displayRotation = display.getRotation();
		}

		// -1 asks applyThemeColors to take colors from the toolbar theme.
		applyThemeColors( -1 /* no change */ );

	}

	/**
	 * Creates the adapter once and afterwards only swaps its list, then restores the scroll
	 * position and starts a cache sync. With a service bound, it also handles auto-play.
	 */
	private void refreshList() {
		if ( recyclerView == null ) {
			return;
		}
		if ( recyclerView.getAdapter() == null ) {
			recyclerView.setAdapter( new PlaylistAdapter( this, this, this, playlist,
					R.layout.audio_list_row_audio223106 ) );
		}
		else {
			PlaylistAdapter adapter = ( PlaylistAdapter ) recyclerView.getAdapter();
			if ( adapter != null ) {
				adapter.setPlaylist( playlist );
			}
		}
		restoreListPosition();
		startCacheSync();

		if ( playlist != null && audioService != null ) {
			if ( autoPlayTrack >= 0 ) {
				boolean samePlaylist = playlist.matches( audioService.getPlaylist() );
				// && binds tighter than ||, so this reads "stopped, or paused on a different
				// list". For example, a service paused on this same list is not restarted, while
				// one paused on another list plays the track.
				if ( audioService.isStopped() || audioService.isPaused() && ! samePlaylist ) {
					playTrackAt( autoPlayTrack );
				}
				// The auto-play track is used up even when it was not played.
				autoPlayTrack = -1;
			}
			else {
				if ( ! pendingAutoPlay ) {
					return;
				}
				boolean samePlaylist = playlist.matches( audioService.getPlaylist() );
				if ( audioService.isStopped() || audioService.isPaused() && ! samePlaylist ) {
					playTrackAt( 0 );
				}
			}
			pendingAutoPlay = false;
		}
	}

	/**
	 * Sets the current index. When the adapter has an item at that index and a service is bound,
	 * it hands the list over, resets the error and resume flags and sends the play intent with the
	 * index. titleView is cleared so the next title update looks the view up again.
	 */
	private void playTrackAt( int index ) {
		if ( playlist != null ) {
			playlist.setCurrentIndex( index );
		}
		PlaylistAdapter adapter = ( PlaylistAdapter ) recyclerView.getAdapter();
		if ( ( adapter != null ? ( AudioItem ) adapter.getItem( index ) : null ) != null && audioService != null ) {
			audioService.setPlaylist( playlist );
			audioService.errorCount = 0;
			audioService.setResumePending( false );
			Intent intent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );
			intent.putExtra( "com.ZenbeRel.QiroaahMummarLengkap.extra.TRACK_INDEX", index );
			startService( intent );
			titleView = null;
			if ( ! serviceBound ) {
				serviceBinding = true;
				// When not yet bound, the same play intent is used to bind and the method returns;
				// onServiceConnected updates the screen.
				bindService( intent, audioConnection, Context.BIND_AUTO_CREATE );
				return;
			}
			updateSeekBar();
		}
	}

	private SharedPreferences getPrefs() {
		// Mode preferences live in this named file. List position uses getPreferences, a separate
		// per-activity file.
		return getSharedPreferences( "com.ZenbeRel.QiroaahMummarLengkap.AudioActivity", Context.MODE_PRIVATE );
	}

	private Playlist.ShuffleMode getShuffleMode() {
		// The stored preference wins. The fallback chain of playlist, then service, then
		// SEQUENTIAL is reached only when getPrefs returns null.
		Playlist.ShuffleMode mode = loadShuffleMode();
		if ( mode == null ) {
			if ( playlist != null ) {
				mode = playlist.shuffleMode;
			}
			else if ( audioService != null ) {
				mode = audioService.getShuffleMode();
			}
			else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	private Playlist.ShuffleMode loadShuffleMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getPrefs();
		if ( prefs != null ) {
			String valStr = prefs.getString(
					"PLAYLIST_MODE",
					Playlist.ShuffleMode.SEQUENTIAL.name() );
			// valueOf throws if the stored name is not a ShuffleMode constant. A missing key gives
			// SEQUENTIAL.
			mode = Playlist.ShuffleMode.valueOf( valStr );
		}
		return mode;
	}

	private Playlist.RepeatMode getRepeatMode() {
		// Same order as getShuffleMode, ending with OFF.
		Playlist.RepeatMode mode = loadRepeatMode();
		if ( mode == null ) {
			if ( playlist != null ) {
				mode = playlist.repeatMode;
			}
			else if ( audioService != null ) {
				mode = audioService.getRepeatMode();
			}
			else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	private Playlist.RepeatMode loadRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getPrefs();
		if ( prefs != null ) {
			String valStr = prefs.getString(
					"REPEAT_MODE",
					Playlist.RepeatMode.OFF.name() );
			// A missing key gives OFF; a stored name that is not a RepeatMode constant makes
			// valueOf throw.
			mode = Playlist.RepeatMode.valueOf( valStr );
		}
		return mode;
	}

	private void saveListPosition() {
		if ( layoutManager != null ) {
			// The first fully visible row is saved, or 0 when none is. The player state and
			// current index are saved alongside it when a playlist exists.
			int firstPos = layoutManager.findFirstCompletelyVisibleItemPosition();
			if ( firstPos == RecyclerView.NO_POSITION ) {
				firstPos = 0;
			}
			SharedPreferences prefs = getPreferences( MODE_PRIVATE );
			if ( prefs != null ) {
				SharedPreferences.Editor editor = prefs.edit();
				if ( editor != null ) {
					editor.putInt( "listIndex", firstPos );
					if ( playlist != null ) {
						editor.putString( "playerState", playlist.playerState.name() );
						editor.putInt( "currentTrack", playlist.getCurrentIndex() );
					}
					editor.commit();
				}
			}
		}
	}

	private void restoreListPosition() {
		SharedPreferences prefs = getPreferences( MODE_PRIVATE );
		if ( prefs != null ) {
			// Defaults to row 0 when nothing was saved.
			int firstPos = prefs.getInt( "listIndex", 0 );
			if ( layoutManager != null ) {
				layoutManager.scrollToPosition( firstPos );
			}
		}
	}

	private Toast toast = null;

	@Override
	public boolean onContextItemSelected( MenuItem item ) {
		int trackIndex = item.getItemId();
		if ( trackIndex != -1 ) {
			boolean trackEvent = false;
			int itemId = item.getGroupId();
			switch ( itemId ) {
				case 1:	// Set as Ringtone
					// Sound actions check write-settings access first, then storage. For example,
					// group 1 on track 7 without write access opens the settings screen, and
					// onActivityResult resumes with (1, 7).
					if ( ringtoneEnabled ) {
						if ( canWriteSettings() ) {
							checkStoragePermissionThenSet( 1, trackIndex );
						}
						else {
							requestWriteSettingsPermission( 1, trackIndex );
						}
					}
					break;

				case 2:	// Set as Notification Sound
					if ( notificationEnabled ) {
						if ( canWriteSettings() ) {
							checkStoragePermissionThenSet( 2, trackIndex );
						}
						else {
							requestWriteSettingsPermission( 2, trackIndex );
						}
					}
					break;

				case 3:	// Set as Alarm Sound
					if ( alarmEnabled ) {
						if ( canWriteSettings() ) {
							checkStoragePermissionThenSet( 3, trackIndex );
						}
						else {
							requestWriteSettingsPermission( 3, trackIndex );
						}
					}
					break;

				case 4:	// Share
					if ( shareEnabled ) {
						Intent share = null;
						if ( this.playlist != null ) {
							AudioItem audioItem = this.playlist.getItem( trackIndex );
							if ( audioItem != null ) {
								// Get the title of the resource
								String title = getListeningText( audioItem );
								// An empty share text falls back to the app name.
								if ( title.length() == 0 ) {
									title = getString(
											R.string.listening_to, AppNames.getAppName( this, appNameResId ) );
								}

								// Create the share intent
								share = new Intent( Intent.ACTION_SEND );
								share.setType( "text/plain" );
								share.putExtra( Intent.EXTRA_TEXT, title );
							}
							else {
								Toast.makeText(
										this, R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG).show();
							}
						}
						else {
							Toast.makeText(
									this, getString( R.string.error_no_playlist ),
									Toast.LENGTH_LONG).show();
						}
						if ( share != null ) {
							startActivity( share );
						}
					}
					break;

				case 6:	// Track Info
					// Set pending here so no other lookups are attempted
					if ( this.playlist != null ) {
						AudioItem audioItem = this.playlist.getItem( trackIndex );
						if ( audioItem != null ) {
							// onPrepareDialog for dialog 3 reads pendingItem to start the lookup.
							pendingItem = audioItem;
							showDialog( 3 );
						}
					}
					break;

				case 11:	// Cache to SD Card
					// Download with auto-play: a play intent for AudioService carries the track
					// index, playlist id, manager prefix, title and a PendingIntent that reloads
					// the playlist. It is wrapped in a PendingIntent and handed to the bound cache
					// service, or sent in a DOWNLOAD intent when the service is not bound.
					if ( this.playlist != null ) {

						final AudioItem audioItem = this.playlist.getItem( trackIndex );
						if ( audioItem != null && audioItem.isCacheable() && ! audioItem.type.isLiveStream() ) {
							// Create the PendingIntent to use after it has been downloaded
							int requestCode = RequestCodes.next();

							Playlist currentPlaylist = this.playlist;
							String name = audioItem.title;

							Intent intent = new Intent(
									"com.ZenbeRel.QiroaahMummarLengkap.audio.action.PLAY",
									null, this, AudioService.class );
							intent.putExtra(
									"com.ZenbeRel.QiroaahMummarLengkap.extra.TRACK_INDEX",
									trackIndex );
							intent.putExtra( "com.ZenbeRel.QiroaahMummarLengkap.extra.PLAYER_TYPE", 0 );
							if ( currentPlaylist != null ) {
								intent.putExtra( "com.ZenbeRel.QiroaahMummarLengkap.extra.PLAYLIST_ID", currentPlaylist.id );
							}
							intent.putExtra( "com.ZenbeRel.QiroaahMummarLengkap.extra.PLAYLIST_MANAGER_PREFIX",
									Audio223106_PlaylistManager.getPrefix() );
							if ( name != null && ! name.isEmpty() ) {
								intent.putExtra( "com.ZenbeRel.QiroaahMummarLengkap.extra.TITLE", name );
							}
							Intent loadIntent = Audio223106_PlaylistManager.createLoadIntent(
									this, "Audio223106_playlist.json" );
							PendingIntent pendingLoadIntent = PendingIntent.getService(
									this, RequestCodes.next(), loadIntent, 0 );

							intent.putExtra(
									"com.ZenbeRel.QiroaahMummarLengkap.extra.PLAYLIST_LOAD_INTENT",
									pendingLoadIntent );
							PendingIntent pendingIntent = PendingIntent.getService(
									this, requestCode, intent, 0 );

							if ( pendingIntent != null ) {

								if ( cacheService != null ) {
									cacheService.downloadItem( audioItem.uri, false, true, pendingIntent );
								}
								else {
									Intent svcIntent = new Intent(
											"com.ZenbeRel.QiroaahMummarLengkap.AudioCache.action.DOWNLOAD",
											null,
											getApplicationContext(),
											AudioCacheService.class );
									svcIntent.putExtra( "com.ZenbeRel.QiroaahMummarLengkap.extra.FROM_URI", audioItem.uri );
									svcIntent.putExtra( "com.ZenbeRel.QiroaahMummarLengkap.extra.AUTOPLAY", true );
									svcIntent.putExtra(
											"com.ZenbeRel.QiroaahMummarLengkap.extra.AUTOPLAY_INTENT",
											pendingIntent );
									startService( svcIntent );
								}
								trackEvent = true;
							}
							else {
								Toast.makeText(
										this,
										R.string.error_unable_to_start_audio_service,
										Toast.LENGTH_LONG ).show();
							}
						}
					}
					break;

				case 12:	// Cache to RAM Disk
					// Plain download without auto-play, skipped for items that are not cacheable
					// and for live streams.
					if ( this.playlist != null ) {

						final AudioItem audioItem = this.playlist.getItem( trackIndex );
						if ( audioItem != null ) {
							if ( audioItem.isCacheable() ) {
								if ( ! audioItem.type.isLiveStream() ) {
									if ( cacheService != null ) {
										cacheService.download( audioItem.uri );
									}
									else {
										Intent svcIntent = new Intent(
												"com.ZenbeRel.QiroaahMummarLengkap.AudioCache.action.DOWNLOAD",
												null,
												getApplicationContext(),
												AudioCacheService.class );
										svcIntent.putExtra( "com.ZenbeRel.QiroaahMummarLengkap.extra.FROM_URI", audioItem.uri );
										svcIntent.putExtra( "com.ZenbeRel.QiroaahMummarLengkap.extra.AUTOPLAY", false );
										startService( svcIntent );
									}
								}
							}
						}

					}
					break;

				case 13: // Remove from list of permanently cached media state
					// Needs the bound cache service; there is no intent fallback for this action.
					if ( this.playlist != null && cacheService != null ) {

						final AudioItem audioItem = this.playlist.getItem( trackIndex );
						if ( audioItem != null ) {
							cacheService.cancelDownload( audioItem.uri );
						}
					}
					break;

				// Both groups play the chosen track.
				case 14:
				case 15:
					playTrackAt( trackIndex );
					trackEvent = true;
					break;

				case 16: // Send the pause action for this item
					// The pause is sent only when this list matches the service's and the index is
					// its current track.
					if ( audioService != null ) {
						if ( this.playlist != null ) {
							// Playlist must match before accessing the playlist
							if ( this.playlist.matches( audioService.getPlaylist() )
									&& this.playlist.isCurrentIndex( trackIndex ) ) {
								audioService.errorCount = 0;
								audioService.setResumePending( false );
								Intent intent = new Intent(
										audioService.getPauseAction(), null, this, audioService.getClass() );
								startService( intent );
							}
						}
					}
					break;

				case 17: // Send the stop action for this item
					// The stop is sent under the same match-and-current rule as pause.
					if ( audioService != null ) {
						if ( this.playlist != null ) {
							// Playlist must match before accessing the playlist
							if ( this.playlist.matches( audioService.getPlaylist() )
									&& this.playlist.isCurrentIndex( trackIndex ) ) {
								audioService.errorCount = 0;
								audioService.setResumePending( false );
								Intent intent = new Intent(
										audioService.getStopAction(), null, this, audioService.getClass() );
								startService( intent );
							}
						}
					}
					break;

				case 18: // Restart
					// For the current track, the service seeks to 0 and the saved progress is
					// zeroed. For any other track, only the saved progress is zeroed. Both paths
					// need the playback service to be bound.
					if ( audioService != null ) {
						if ( this.playlist != null ) {
							boolean changed = false;
							// Playlist must match before accessing the playlist
							if ( this.playlist.matches( audioService.getPlaylist() )
									&& this.playlist.isCurrentIndex( trackIndex ) ) {
								audioService.errorCount = 0;
								audioService.setResumePending( false );
								audioService.seekTo( 0 );
								if ( cacheService != null ) {
									cacheService.setItemProgress(
											this.playlist.getItemUri( trackIndex ),
											0 ); // position
								}
								changed = true;
							}
							else if ( cacheService != null ) {
								cacheService.setItemProgress(
										this.playlist.getItemUri( trackIndex ),
										0 );
								changed = true;
							}
							if ( changed ) {
								RecyclerView.Adapter adapter = recyclerView.getAdapter();
								if ( adapter != null ) {
									adapter.notifyDataSetChanged();
								}
							}
						}
					}
					break;

				case 19: // Remove from cache and delete the file
					// Deletes through the bound cache service, or through a DELETE intent when it
					// is not bound.
					if ( this.playlist != null ) {

						final AudioItem audioItem = this.playlist.getItem( trackIndex );
						if ( audioItem != null ) {
							if ( cacheService != null ) {
								cacheService.deleteItem( audioItem.uri );
							}
							else {
								Intent svcIntent = new Intent(
										"com.ZenbeRel.QiroaahMummarLengkap.AudioCache.action.DELETE",
										null,
										getApplicationContext(),
										AudioCacheService.class );
								svcIntent.putExtra( "com.ZenbeRel.QiroaahMummarLengkap.extra.FROM_URI", audioItem.uri );
								startService( svcIntent );
							}
						}

					}
					break;

				default:
					return super.onContextItemSelected( item );
			}

			// Play and download actions also call the analytics name helpers.
			if ( trackEvent ) {
				getEventName();
				getActivityTitleForAnalytics();
			}

			return true;
		}
		else {
			return super.onContextItemSelected( item );
		}
	}

	@Override
	protected void onRestoreInstanceState( Bundle savedInstanceState ) {
		super.onRestoreInstanceState( savedInstanceState );
	}


	@Override
	public void onDestroy() {
		// Stops the lookup and the blinker and drops the service reference; unbinding already
		// happened in onStop.
		if ( metadataTask != null ) {
			metadataTask.cancel( true );
			metadataTask = null;
		}
		pendingItem = null;
		if ( blinker != null ) {
			blinker.stop();
		}

		audioService = null;

		super.onDestroy();
	}

	@Override
	public void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType( this );

		if ( ! serviceBound ) {
			if ( ! serviceBinding ) {
				serviceBinding = true;
				Intent intent = new Intent(
						"com.ZenbeRel.QiroaahMummarLengkap.audio.action.START",
						null, this, AudioService.class );
				intent.putExtra( "com.ZenbeRel.QiroaahMummarLengkap.extra.PLAYER_TYPE", 0 );
				bindService(
						intent,
						audioConnection,
						Context.BIND_AUTO_CREATE );
			}
		}
		if ( ! cacheBound ) {
			// A failed bind leaves the flag false, so the next onStart tries again.
			cacheBound = bindService( new Intent( this, AudioCacheService.class ), cacheConnection, Context.BIND_AUTO_CREATE );
		}

		if ( audioReceiver == null ) {
			IntentFilter filter = new IntentFilter(
					"com.ZenbeRel.QiroaahMummarLengkap.broadcast.STATE_CHANGED" );
			filter.addAction( "com.ZenbeRel.QiroaahMummarLengkap.broadcast.NOW_PLAYING_TEXT_CHANGED" );
			filter.addAction( "com.ZenbeRel.QiroaahMummarLengkap.broadcast.POSITION_CHANGED" );
			filter.addAction( "com.ZenbeRel.QiroaahMummarLengkap.broadcast.TRACK_CHANGED" );
			filter.addAction( "com.ZenbeRel.QiroaahMummarLengkap.broadcast.ERROR" );
			filter.addCategory( Intent.CATEGORY_DEFAULT );
			audioReceiver = new AudioServiceReceiver();
			if ( audioReceiver != null ) {
				broadcastManager.registerReceiver( audioReceiver, filter );
			}
		}

		if ( ringtoneReceiver == null ) {
			IntentFilter filter = new IntentFilter(
					"com.ZenbeRel.QiroaahMummarLengkap.SetRingtoneService.RINGTONE_SET" );
			filter.addAction( "com.ZenbeRel.QiroaahMummarLengkap.SetRingtoneService.ERROR" );
			filter.addCategory( Intent.CATEGORY_DEFAULT );
			ringtoneReceiver = new SetRingtoneReceiver();
			if ( ringtoneReceiver != null ) {
				broadcastManager.registerReceiver( ringtoneReceiver, filter );
			}
		}

		if ( playlistReceiver == null ) {
			IntentFilter filter = new IntentFilter(
					"com.ZenbeRel.QiroaahMummarLengkap.Audio223106.PlaylistManager.broadcast.PLAYLIST_LOADED" );
			filter.addAction( "com.ZenbeRel.QiroaahMummarLengkap.Audio223106.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
			filter.addAction( "com.ZenbeRel.QiroaahMummarLengkap.Audio223106.PlaylistManager.broadcast.PLAYLIST_SAVED" );
			filter.addAction( "com.ZenbeRel.QiroaahMummarLengkap.Audio223106.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
			filter.addAction( "com.ZenbeRel.QiroaahMummarLengkap.Audio223106.PlaylistManager.broadcast.ERROR" );
			filter.addCategory( Intent.CATEGORY_DEFAULT );
			playlistReceiver = new PlaylistManagerReceiver();
			if ( playlistReceiver != null ) {
				broadcastManager.registerReceiver( playlistReceiver, filter );
			}
		}

		updateSeekBar();
	}

	@Override
	public void onSaveInstanceState( Bundle outState ) {

		super.onSaveInstanceState( outState );
		if ( pendingItem != null ) {
			outState.putParcelable( "GettingTrackInfo", pendingItem );
		}
		outState.putString( "LastBad7Html", lastBadHtml );

		outState.putBoolean( "ShowingTrackInfo", showingTrackInfo );
		if ( showingTrackInfo ) {
			if ( trackInfoView != null ) {
				View v = trackInfoView.findViewById( R.id.scrollview );
				if ( v != null ) {
					trackInfoScrollY = v.getScrollY();
					outState.putInt( "TrackInfoScrollY", trackInfoScrollY );
				}
			}
		}

		outState.putString( "TrackInfoTitle", trackInfoTitle );
		outState.putString( "TrackInfoAlbum", trackInfoAlbum );
		outState.putString( "TrackInfoArtist", trackInfoArtist );
		outState.putString( "TrackInfoYear", trackInfoYear );
		outState.putString( "TrackInfoShoutcast", trackInfoShoutcast );
		outState.putString( "TrackInfoDescription", trackInfoDescription );

		outState.putBoolean( "StartProgressWhenActionReady", progressRunning );
		outState.putBoolean( "NeedRefreshAction", needRefresh );
		outState.putBoolean( "PlaylistIsExpandable", playlistExpandable );
		outState.putString( "StatusText", statusText );
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
		// The list position is saved on every pause, not only when leaving for good.
		saveListPosition();
		retainedOnConfigChange = false;
	}


	@Override
	public void onStop() {
		super.onStop();

		if ( playlistExpandable ) {
			if ( ! Audio223106_PlaylistManager.isSavingOrExpanding( this ) ) {
				savePlaylist();
			}
		}
		if ( cacheSyncTask != null ) {
			cacheSyncTask.cancel( true );
			cacheSyncTask = null;
		}

		// serviceBinding also covers a bind still in flight, which must be undone as well.
		if ( serviceBound || serviceBinding ) {
			unbindService( audioConnection );
			serviceBound = false;
			serviceBinding = false;
		}
		if ( cacheBound ) {
			unbindService( cacheConnection );
			cacheBound = false;
		}

		if ( audioReceiver != null ) {
			broadcastManager.unregisterReceiver( audioReceiver );
			audioReceiver = null;
		}

		if ( ringtoneReceiver != null ) {
			broadcastManager.unregisterReceiver( ringtoneReceiver );
			ringtoneReceiver = null;
		}

		if ( playlistReceiver != null ) {
			broadcastManager.unregisterReceiver( playlistReceiver );
			playlistReceiver = null;
		}

		// Let go of references to any controls while we don't care
		titleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainedOnConfigChange = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onToolbarSwatchReady( int toolbarSwatchColor, int textSwatchColor ) {
		// -1 keeps the theme-derived toolbar; any other color also paints the controls bar.
		if ( toolbarSwatchColor != -1 ) {
			toolbarColor = toolbarSwatchColor;

			LinearLayout layout = ( LinearLayout ) findViewById( R.id.music_controls );
			if ( layout != null ) {
				layout.setBackgroundColor( toolbarColor );
			}
		}

		applyThemeColors( textSwatchColor );
	}

	/**
	 * With -1 and a toolbar theme, the active color is the theme's primary text color; a given
	 * swatch is used as it is. The inactive color is the theme's secondary text color, or the
	 * active color when there is no toolbar theme. Buttons and times use the active color, the
	 * shuffle and repeat indicators the inactive one.
	 */
	private void applyThemeColors( int textSwatchColor ) {
		if ( textSwatchColor == -1 ) {
			int toolbarTheme = ThemeUtils.getAttributeResourceId( this, R.attr.toolbar_theme );
			if ( toolbarTheme != 0 ) {
				textSwatchColor = ThemeUtils.getPrimaryTextColor( ThemeUtils.createThemedContext( this, toolbarTheme ) );
				activeColor = textSwatchColor;
			}
		}
		else {
			activeColor = textSwatchColor;
		}
		inactiveColor = activeColor;
		int toolbarTheme = ThemeUtils.getAttributeResourceId( this, R.attr.toolbar_theme );
		if ( toolbarTheme != 0 ) {
			inactiveColor = ThemeUtils.getSecondaryTextColor(
					ThemeUtils.createThemedContext( this, toolbarTheme ), activeColor );
		}

		ImageView iv = ( ImageView ) findViewById( R.id.play );
		if ( iv != null ) {
			iv.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN );
		}
		iv = ( ImageView ) findViewById( R.id.pause );
		if ( iv != null ) {
			iv.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN );
		}
		TextView tv = ( TextView ) findViewById( R.id.track_title );
		if ( tv != null ) {
			tv.setTextColor( activeColor );
		}
		tv = ( TextView ) findViewById( R.id.time_current );
		if ( tv != null ) {
			tv.setTextColor( activeColor );
		}
		iv = ( ImageView ) findViewById( R.id.prev );
		if ( iv != null ) {
			iv.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN );
		}
		iv = ( ImageView ) findViewById( R.id.next );
		if ( iv != null ) {
			iv.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN );
		}
		iv = ( ImageView ) findViewById( R.id.indicator_shuffle );
		if ( iv != null ) {
			iv.setColorFilter( inactiveColor, PorterDuff.Mode.SRC_IN );
		}
		iv = ( ImageView ) findViewById( R.id.indicator_repeat );
		if ( iv != null ) {
			iv.setColorFilter( inactiveColor, PorterDuff.Mode.SRC_IN );
		}
		tv = ( TextView ) findViewById( R.id.time_total );
		if ( tv != null ) {
			tv.setTextColor( activeColor );
		}
	}

	@Override
	public void onRequestPermissionsResult(
			int requestCode, String[] permissions, int[] grantResults ) {

		// Codes 1 to 3 resume with the stored track when the first result is a grant. Every path,
		// including the default, clears the pending pair afterwards.
		switch ( requestCode ) {

			case 1:
				if ( grantResults.length > 0 && grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED ) {
					setRingtoneFromMenu( pendingTrackIndex, RingtoneManager.TYPE_RINGTONE );
				}
				break;

			case 2:
				if ( grantResults.length > 0 && grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED ) {
					setRingtoneFromMenu( pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION );
				}
				break;

			case 3:
				if ( grantResults.length > 0 && grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED ) {
					setRingtoneFromMenu( pendingTrackIndex, RingtoneManager.TYPE_ALARM );
				}
				break;

			default:
				super.onRequestPermissionsResult( requestCode, permissions, grantResults );
		}

		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		do {
			if ( playlistExpandable ) {
				AdHelper.reset();

				PlaylistStatus status = Audio223106_PlaylistManager.readStatus( this );
				if ( status == PlaylistStatus.EXPANDED ) {
					expandPlaylist();
				}
				else if ( status == PlaylistStatus.SAVED ) {
					long maxAge = DateUtils.DAY_IN_MILLIS;
					startPlaylistLoad( maxAge );
				}
			}
		} while ( false );
	}

	@Override
	public void onActivityResult( int requestCode, int resultCode, Intent data ) {

		switch ( requestCode ) {
			// Back from the write-settings screen: the stored request goes on to the storage check
			// only if access was granted and a request is still pending.
			case 50:
				if ( canWriteSettings() ) {
					if ( pendingRequestCode != -1 && pendingTrackIndex != -1 ) {
						checkStoragePermissionThenSet( pendingRequestCode, pendingTrackIndex );
					}
				}
				else {
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
				break;

			default:
				break;
		}

		super.onActivityResult( requestCode, resultCode, data );
	}

	@Override
	public void onDelayedAdLoad() {

		super.onDelayedAdLoad();

		AdHelper.loadContentAd(
				this, ( LinearLayout ) findViewById( R.id.contentAdLayout ) );
	}

	@Override
	public void onClick( View v ) {
		if ( v != null ) {
			switch ( v.getId() ) {
				case R.id.play:
					if ( audioService != null ) {
						audioService.setPlaylist( playlist );
						audioService.errorCount = 0;
						Intent intent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );
						intent.putExtra(
								"com.ZenbeRel.QiroaahMummarLengkap.extra.TRACK_INDEX",
								( playlist != null ) ? playlist.getCurrentIndex() : 0 );
						intent.putExtra( "com.ZenbeRel.QiroaahMummarLengkap.extra.PLAYER_TYPE", 0 );
						startService( intent );
						getEventName();
						getActivityTitleForAnalytics();
					}
					break;
				case R.id.pause:
					if ( audioService != null ) {
						Intent intent = new Intent(
								audioService.getPauseAction(), null, this, audioService.getClass() );
						startService( intent );
					}
					break;
				case R.id.stop:
					if ( audioService != null ) {
						Intent intent = new Intent(
								audioService.getStopAction(), null, this, audioService.getClass() );
						startService( intent );
					}
					break;
				case R.id.prev:
					if ( isCurrentPlaylistPlaying() ) {
						// This playlist is playing, so let the service go back a track.
						Intent intent = new Intent( audioService.getPreviousAction(), null, this, audioService.getClass() );
						startService( intent );
					}
					else {
						// User is just trying to set the playlist position
						if ( playlist != null ) {
							playlist.previous();
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if ( adapter != null ) {
								adapter.notifyDataSetChanged();
							}
						}
						else {
							Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
						}
					}
					break;
				case R.id.next:
					if ( isCurrentPlaylistPlaying() ) {
						// This playlist is playing, so let the service advance a track.
						Intent intent = new Intent( audioService.getNextAction(), null, this, audioService.getClass() );
						startService( intent );
					}
					else {
						// User is just trying to set the playlist position
						if ( playlist != null ) {
							playlist.advance( Playlist.AdvanceReason.MANUAL );
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if ( adapter != null ) {
								adapter.notifyDataSetChanged();
							}
						}
						else {
							Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
						}
					}
					break;
				case R.id.indicator_shuffle:
					Playlist.ShuffleMode mode;
					mode = getShuffleMode();
					if ( mode == Playlist.ShuffleMode.SEQUENTIAL ) {
						setShuffleMode( Playlist.ShuffleMode.SHUFFLE,
								getString( R.string.audio_shuffle_is_on ) );
					}
					else {
						setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL,
								getString( R.string.audio_shuffle_is_off ) );
					}
					break;
				case R.id.indicator_repeat:
					Playlist.RepeatMode repeatMode;
					repeatMode = getRepeatMode();
					// Each click moves to the next mode: OFF, then ONE_TRACK, then ALL_TRACKS,
					// then back to OFF.
					switch ( repeatMode ) {
						case OFF:
							setRepeatMode(
									Playlist.RepeatMode.ONE_TRACK,
									getString( R.string.repeating_current_song ) );
							break;
						case ONE_TRACK:
							setRepeatMode(
									Playlist.RepeatMode.ALL_TRACKS,
									getString( R.string.repeating_all_songs ) );
							break;
						case ALL_TRACKS:
							setRepeatMode(
									Playlist.RepeatMode.OFF,
									getString( R.string.repeat_is_off ) );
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

	@Override
	protected void setContentView() {
		setContentView( R.layout.audio_main );		
	}

	@Override
	public final void onItemClick( int pos ) {
		// A negative position is ignored.
		if ( pos < 0 ) {
			return;
		}

		// Move the player activity to this track in the playlist
		playTrackAt( pos );

		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public final void onCreateContextMenu( ContextMenu menu, int pos ) {
		if ( this.playlist != null && this.playlist.isValidIndex( pos ) ) {
			AudioItem item = this.playlist.getItem( pos );
			if ( item != null ) {
				menu.setHeaderTitle( item.title );
				menu.add( 6, pos, 0, R.string.audio_context_menu_track_info );
			}
			else {
				menu.setHeaderTitle( R.string.audio_context_menu_title );
			}
			if ( ringtoneEnabled && hasPhoneService() ) {
				menu.add( 1, pos, 0, R.string.audio_context_menu_ringtone );
			}
			if ( notificationEnabled ) {
				menu.add( 2, pos, 0, R.string.audio_context_menu_notification_sound );
			}
			if ( alarmEnabled ) {
				menu.add( 3, pos, 0, R.string.audio_context_menu_alarm_sound );
			}
			if ( shareEnabled ) {
				menu.add( 4, pos, 0, R.string.audio_context_menu_share );
			}
		}
	}

}
