package com.ZenbeRel.QiroaahMummarLengkap;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * The player: it holds one screen's playlist and plays its items with a MediaPlayer, bundled files
 * from the assets (under the playlist's folder), remote files and live streams from their
 * addresses. Screens bind to it (ServiceBinder), send it the actions that get...Action() returns
 * (PLAY takes the extra TRACK_INDEX) and follow its local broadcasts. While a track is loaded it
 * runs in the foreground with a notification that carries the same actions.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	public enum PlaybackState {
		Stopped, Preparing, Playing, Paused
	}

	private static final String PREFIX = "com.ZenbeRel.QiroaahMummarLengkap.";
	private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
	private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
	private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
	private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
	private static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
	private static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
	private static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
	private static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
	private static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
	private static final String CHANNEL_ID = "audio_player";
	private static final int NOTIFICATION_ID = 1;
	/** A failing track is tried again this many times before the service gives up with ERROR. */
	private static final int MAX_RETRIES = 3;

	/** The running service, for the playlist managers' static calls. */
	private static volatile AudioService running;

	/**
	 * Errors since a screen last reset it. While it stays under MAX_RETRIES, a track that fails is
	 * prepared again and resumes where it stopped; the screens reset it when they hand over a list
	 * or act on the current track, so that earlier failures don't carry over.
	 */
	public int errorCount;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private MediaPlayer player;
	private PlaybackState state = PlaybackState.Stopped;
	private Playlist playlist;
	/** The item being played, which may no longer be the playlist's current one. */
	private AudioItem currentItem;
	private String nowPlayingText = "";
	private int playerType = PlayerType.STREAM.ordinal();
	/** A retry goes on from resumePosition once prepared. */
	private boolean resumePending;
	private int resumePosition;
	/** A PLAY request for a list that isn't here waits for its manager to load that list. */
	private String pendingPlaylistId;
	private int pendingIndex;

	private final Runnable positionTicker = new Runnable() {
		@Override
		public void run() {
			if (state == PlaybackState.Playing) {
				Intent intent = new Intent(PREFIX + "broadcast.POSITION_CHANGED");
				intent.putExtra(PREFIX + "extra.SEEK_POSITION", getCurrentPosition());
				broadcast(intent);
				handler.postDelayed(this, 1000);
			}
		}
	};

	/**
	 * A playlist manager has loaded a saved list: a PLAY request that waits for it plays now.
	 */
	public static void playlistLoaded(Playlist playlist) {
		playlistReady(playlist);
	}

	/**
	 * A playlist manager has expanded a list (it passes the list as it was before); a PLAY request
	 * that waits for that list plays now.
	 */
	public static void playlistExpanded(Playlist playlist) {
		playlistReady(playlist);
	}

	private static void playlistReady(final Playlist playlist) {
		final AudioService service = running;
		if (service != null && playlist != null) {
			service.handler.post(new Runnable() {
				@Override
				public void run() {
					if (playlist.id != null && playlist.id.equals(service.pendingPlaylistId)) {
						service.pendingPlaylistId = null;
						service.playlist = playlist;
						service.play(service.pendingIndex);
					}
				}
			});
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		running = this;
		if (Build.VERSION.SDK_INT >= 26) {
			NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
					getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
		}
	}

	@Override
	public void onDestroy() {
		handler.removeCallbacksAndMessages(null);
		releasePlayer();
		if (running == this) {
			running = null;
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
		return new ServiceBinder<>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();
		playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
		if (ACTION_PLAY.equals(action)) {
			int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
			String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
			if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
				// Another list is here: its manager loads it and playlistLoaded plays the track.
				pendingPlaylistId = playlistId;
				pendingIndex = index;
				PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
				try {
					if (loadIntent != null) {
						loadIntent.send();
					}
				} catch (PendingIntent.CanceledException e) {
					pendingPlaylistId = null;
				}
				return START_NOT_STICKY;
			}
			// With no index the current item plays; a list with none starts, as NEXT does, from its first.
			if (index == -1 && playlist != null) {
				if (playlist.getCurrentIndex() == -1) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
				}
				index = playlist.getCurrentIndex();
			}
			// A request for the paused item resumes it; any other starts that item anew.
			if (state == PlaybackState.Paused && playlist != null && AudioItem.areSame(playlist.getItem(index), currentItem)) {
				playlist.setCurrentIndex(index);
				player.start();
				setState(PlaybackState.Playing);
			} else {
				play(index);
			}
		} else if (ACTION_PAUSE.equals(action)) {
			if (state == PlaybackState.Playing) {
				player.pause();
				setState(PlaybackState.Paused);
			}
		} else if (ACTION_STOP.equals(action)) {
			stop();
		} else if (ACTION_NEXT.equals(action)) {
			if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
				play(playlist.getCurrentIndex());
			}
		} else if (ACTION_PREVIOUS.equals(action)) {
			if (playlist != null && playlist.previous()) {
				play(playlist.getCurrentIndex());
			}
		}
		return START_NOT_STICKY;
	}

	/**
	 * Starts the playlist's item at index from its beginning; with no such item playback stops.
	 */
	private void play(int index) {
		releasePlayer();
		resumePending = false;
		resumePosition = 0;
		AudioItem item = playlist != null ? playlist.getItem(index) : null;
		if (item == null) {
			stop();
			return;
		}
		playlist.setCurrentIndex(index);
		currentItem = item;
		nowPlayingText = item.title != null && item.title.length() > 0 ? item.title : item.uri;
		broadcast(new Intent(PREFIX + "broadcast.TRACK_CHANGED"));
		Intent textIntent = new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED");
		textIntent.putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", nowPlayingText);
		broadcast(textIntent);
		prepare();
	}

	private void prepare() {
		player = new MediaPlayer();
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		setState(PlaybackState.Preparing);
		try {
			if (currentItem.isAsset()) {
				String path = currentItem.uri;
				if (playlist.folder != null && !"".equals(playlist.folder)) {
					path = playlist.folder + "/" + path;
				}
				AssetFileDescriptor afd = getAssets().openFd(path);
				try {
					player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				} finally {
					afd.close();
				}
			} else {
				player.setDataSource(currentItem.uri);
			}
			player.prepareAsync();
		} catch (IOException e) {
			failed(e.toString());
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		if (resumePending) {
			mp.seekTo(resumePosition);
			resumePending = false;
		}
		mp.start();
		setState(PlaybackState.Playing);
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		if (playlist != null && playlist.advance(Playlist.AdvanceReason.AUTOMATIC)) {
			play(playlist.getCurrentIndex());
		} else {
			stop();
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		failed("MediaPlayer error " + what + ", " + extra);
		return true;
	}

	/**
	 * Tries the current item again, from where it stopped, while errorCount allows; then stops and
	 * sends ERROR with the message.
	 */
	private void failed(String message) {
		if (isPrepared()) {
			resumePosition = player.getCurrentPosition();
		}
		releasePlayer();
		if (errorCount++ < MAX_RETRIES) {
			resumePending = true;
			prepare();
		} else {
			stop();
			Intent intent = new Intent(PREFIX + "broadcast.ERROR");
			intent.putExtra(PREFIX + "extra.ERROR_MESSAGE", message);
			broadcast(intent);
		}
	}

	private void stop() {
		releasePlayer();
		resumePending = false;
		currentItem = null;
		nowPlayingText = "";
		setState(PlaybackState.Stopped);
		stopSelf();
	}

	private void releasePlayer() {
		if (player != null) {
			player.release();
			player = null;
		}
	}

	private void setState(PlaybackState newState) {
		state = newState;
		if (playlist != null) {
			playlist.playerState = newState;
		}
		Intent intent = new Intent(PREFIX + "broadcast.STATE_CHANGED");
		intent.putExtra(PREFIX + "extra.STATE", newState.name());
		intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
		broadcast(intent);

		handler.removeCallbacks(positionTicker);
		if (newState == PlaybackState.Playing) {
			positionTicker.run();
		}
		if (newState == PlaybackState.Stopped) {
			stopForeground(true);
		} else {
			startForeground(NOTIFICATION_ID, buildNotification());
		}
	}

	private Notification buildNotification() {
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
				.setSmallIcon(state == PlaybackState.Paused ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play)
				.setContentTitle(nowPlayingText)
				.setOngoing(true)
				.addAction(android.R.drawable.ic_media_previous, "Previous", actionIntent(ACTION_PREVIOUS));
		if (state == PlaybackState.Paused) {
			builder.addAction(android.R.drawable.ic_media_play, "Play", actionIntent(ACTION_PLAY));
		} else {
			builder.addAction(android.R.drawable.ic_media_pause, "Pause", actionIntent(ACTION_PAUSE));
		}
		return builder.addAction(android.R.drawable.ic_media_next, "Next", actionIntent(ACTION_NEXT))
				.addAction(android.R.drawable.ic_menu_close_clear_cancel, "Stop", actionIntent(ACTION_STOP))
				.build();
	}

	private PendingIntent actionIntent(String action) {
		return PendingIntent.getService(this, 0, new Intent(action, null, this, AudioService.class), PendingIntent.FLAG_IMMUTABLE);
	}

	private void broadcast(Intent intent) {
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	public String getPlayAction() {
		return ACTION_PLAY;
	}

	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	public String getStopAction() {
		return ACTION_STOP;
	}

	public String getNextAction() {
		return ACTION_NEXT;
	}

	public String getPreviousAction() {
		return ACTION_PREVIOUS;
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	/**
	 * Hands the service a list; what plays goes on playing until the next request.
	 */
	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
	}

	/**
	 * With resume pending, a track that is being prepared again goes on from where it failed.
	 */
	public void setResumePending(boolean resumePending) {
		this.resumePending = resumePending;
	}

	public PlaybackState getState() {
		return state;
	}

	public boolean isPlaying() {
		return state == PlaybackState.Playing;
	}

	public boolean isPaused() {
		return state == PlaybackState.Paused;
	}

	public boolean isStopped() {
		return state == PlaybackState.Stopped;
	}

	/** A track is loaded: playing or paused. */
	public boolean isPrepared() {
		return state == PlaybackState.Playing || state == PlaybackState.Paused;
	}

	/** The item being played comes over the network. */
	public boolean isStreaming() {
		return currentItem != null && currentItem.isRemote();
	}

	/** The item being played, or null. */
	public AudioItem getCurrentItem() {
		return currentItem;
	}

	/** The title of the item being played, empty when none. */
	public String getNowPlayingText() {
		return nowPlayingText;
	}

	/** In milliseconds; -1 when no track is loaded (and for a live stream, as the player says). */
	public int getDuration() {
		return isPrepared() ? player.getDuration() : -1;
	}

	/** In milliseconds; -1 when no track is loaded. */
	public int getCurrentPosition() {
		return isPrepared() ? player.getCurrentPosition() : -1;
	}

	public void seekTo(int position) {
		if (isPrepared()) {
			player.seekTo(position);
		}
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	public Playlist.RepeatMode getRepeatMode() {
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public void setRepeatMode(Playlist.RepeatMode repeatMode) {
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
	}
}
