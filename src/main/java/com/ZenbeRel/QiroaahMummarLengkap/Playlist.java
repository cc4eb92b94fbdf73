package com.ZenbeRel.QiroaahMummarLengkap;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * A screen's list of tracks, with its current track, its shuffle order and its repeat mode. The
 * tracks come from the screen's resource arrays (PlaylistBuilder) or from its saved JSON file
 * (PlaylistLoader).
 */
public class Playlist {

	public enum RepeatMode {
		OFF, ONE_TRACK, ALL_TRACKS
	}

	public enum ShuffleMode {
		SEQUENTIAL, SHUFFLE
	}

	/**
	 * Why the list moves on: MANUAL for next and previous, AUTOMATIC when a track has ended.
	 */
	public enum AdvanceReason {
		MANUAL, AUTOMATIC
	}

	/**
	 * Where a list comes from: AUTOMATIC is built from the screen's resource arrays.
	 */
	public enum PlaylistSource {
		AUTOMATIC, USER
	}

	public String id;
	public String name;
	public String title;
	public String author;
	public String description;
	public String artwork;
	/** The asset folder of the bundled tracks; null or empty when they sit at the assets' top. */
	public String folder;
	public PlaylistSource source = PlaylistSource.AUTOMATIC;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public String activityClassName;
	/** The player's state for this list, which the rows show. */
	public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

	private final List<AudioItem> items;
	/** The play order: positions into items, shuffled in SHUFFLE mode. */
	private final List<Integer> order = new ArrayList<>();
	/** Whether order holds a drawn shuffle rather than the sequential order. */
	private boolean shuffled;
	private int currentIndex = -1;

	Playlist(String id, String name, List<AudioItem> items) {
		this.id = id;
		this.name = name;
		this.items = items;
		resetOrder();
	}

	private void resetOrder() {
		order.clear();
		for (int i = 0; i < items.size(); i++) {
			order.add(i);
		}
	}

	/**
	 * Comparisons need no preparation: matches, isSame and sameTracks read only the lists
	 * themselves.
	 */
	public static void prepareComparison() {
	}

	/**
	 * A list is expandable when it has bundled track files: its manager then builds it from the
	 * arrays and keeps it in a file.
	 */
	public static boolean isExpandable(Context context, int typesResId, int filesResId) {
		Resources resources = context.getResources();
		String[] types = resources.getStringArray(typesResId);
		String[] files = resources.getStringArray(filesResId);
		for (int i = 0; i < types.length && i < files.length; i++) {
			if (files[i] != null && files[i].length() > 0 && AudioItem.Type.fromName(types[i], files[i]) == AudioItem.Type.FILE
					&& !AudioItem.isRemoteUri(files[i])) {
				return true;
			}
		}
		return false;
	}

	public int size() {
		return items.size();
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public String getItemUri(int index) {
		AudioItem item = getItem(index);
		return item != null ? item.uri : null;
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	/**
	 * An index out of range leaves the list with no current track (-1).
	 */
	public void setCurrentIndex(int index) {
		currentIndex = isValidIndex(index) ? index : -1;
	}

	public boolean isCurrentIndex(int index) {
		return index != -1 && index == currentIndex;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			if (AudioItem.areSame(items.get(i), item)) {
				return i;
			}
		}
		return -1;
	}

	public int indexOfUri(String uri) {
		for (int i = 0; i < items.size(); i++) {
			if (uri != null && uri.equals(items.get(i).uri)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Two lists match when they are the same screen's list: the same name, whichever object or
	 * file they came from.
	 */
	public boolean matches(Playlist other) {
		return other != null && name != null && name.equals(other.name);
	}

	/**
	 * The very same list object.
	 */
	public boolean isSame(Playlist other) {
		return this == other;
	}

	/**
	 * The same tracks in the same order.
	 */
	public boolean sameTracks(Playlist other) {
		if (other == null || other.size() != size()) {
			return false;
		}
		for (int i = 0; i < items.size(); i++) {
			if (!AudioItem.areSame(items.get(i), other.items.get(i))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Draws a new play order. The current track, if any, comes first, so that the shuffled order
	 * goes on from it.
	 */
	public void shuffle() {
		resetOrder();
		Collections.shuffle(order);
		if (currentIndex != -1) {
			order.remove(Integer.valueOf(currentIndex));
			order.add(0, currentIndex);
		}
		shuffled = true;
	}

	private List<Integer> playOrder() {
		if (shuffleMode != ShuffleMode.SHUFFLE) {
			resetOrder();
			shuffled = false;
		} else if (!shuffled || order.size() != items.size()) {
			shuffle();
		}
		return order;
	}

	/**
	 * Moves to the next track in play order and returns whether there is one. A track that ended by
	 * itself repeats under ONE_TRACK; at the end of the order the list wraps to its start under
	 * ALL_TRACKS or for a manual move, and otherwise ends with no current track.
	 */
	public boolean advance(AdvanceReason reason) {
		if (items.isEmpty()) {
			currentIndex = -1;
			return false;
		}
		if (reason == AdvanceReason.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1) {
			return true;
		}
		List<Integer> playOrder = playOrder();
		int position = playOrder.indexOf(currentIndex) + 1;
		if (position >= playOrder.size()) {
			if (reason == AdvanceReason.AUTOMATIC && repeatMode == RepeatMode.OFF) {
				currentIndex = -1;
				return false;
			}
			position = 0;
		}
		currentIndex = playOrder.get(position);
		return true;
	}

	/**
	 * Moves to the previous track in play order, wrapping from the first to the last.
	 */
	public boolean previous() {
		if (items.isEmpty()) {
			currentIndex = -1;
			return false;
		}
		List<Integer> playOrder = playOrder();
		int position = playOrder.indexOf(currentIndex) - 1;
		if (position < 0) {
			position = playOrder.size() - 1;
		}
		currentIndex = playOrder.get(position);
		return true;
	}

	/**
	 * Builds a list from the track arrays. Builders made by a screen start with a new id; the
	 * manager's builder keeps the id and name of the list it expands.
	 */
	public static class PlaylistBuilder {
		public String id;
		public String name;
		public String title;
		public String author;
		public String description;
		public String artwork;
		public String folder;
		public PlaylistSource source = PlaylistSource.AUTOMATIC;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public String activityClassName;
		public int currentIndex = -1;

		private final List<AudioItem> items = new ArrayList<>();
		private volatile boolean running;
		private volatile boolean built;
		private volatile boolean cancelled;

		public PlaylistBuilder(Context context) {
			this(UUID.randomUUID().toString(), null);
		}

		public PlaylistBuilder(String id, String name) {
			this.id = id;
			this.name = name;
		}

		public PlaylistBuilder fromResources(Context context, int filesResId, int titlesResId, int descriptionsResId, int typesResId) {
			Resources resources = context.getResources();
			return addTracks(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
					resources.getStringArray(descriptionsResId), resources.getStringArray(typesResId));
		}

		/**
		 * Adds one track per file; a missing title or description is null, and a missing type
		 * follows the file's address. Empty file entries are skipped.
		 */
		public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
			running = true;
			try {
				for (int i = 0; i < files.length && !cancelled; i++) {
					if (files[i] == null || files[i].length() == 0) {
						continue;
					}
					String title = titles != null && i < titles.length ? titles[i] : null;
					String description = descriptions != null && i < descriptions.length ? descriptions[i] : null;
					String type = types != null && i < types.length ? types[i] : null;
					items.add(new AudioItem(files[i], title, description, AudioItem.Type.fromName(type, files[i])));
				}
			} finally {
				running = false;
			}
			return this;
		}

		/**
		 * Returns null once cancelled.
		 */
		public Playlist build() {
			if (cancelled) {
				return null;
			}
			Playlist playlist = new Playlist(id, name, new ArrayList<>(items));
			playlist.title = title;
			playlist.author = author;
			playlist.description = description;
			playlist.artwork = artwork;
			playlist.folder = folder;
			playlist.source = source;
			playlist.repeatMode = repeatMode;
			playlist.shuffleMode = shuffleMode;
			playlist.activityClassName = activityClassName;
			playlist.setCurrentIndex(currentIndex);
			built = true;
			return playlist;
		}

		public void cancel() {
			cancelled = true;
		}

		public boolean isRunning() {
			return running;
		}

		/** Made but not built yet. */
		public boolean isPending() {
			return !running && !built && !cancelled;
		}

		public boolean isCancelled() {
			return cancelled;
		}
	}

	/**
	 * Reads and writes a list as JSON in the app's files folder. loadHeader reads the file and its
	 * timestamp, so that a caller can judge its age before readPlaylist builds the list.
	 */
	public static class PlaylistLoader {
		public enum LoaderState {
			IDLE, LOADING, LOADED, SAVING, SAVED, FAILED, CANCELLED
		}

		public volatile LoaderState state = LoaderState.IDLE;
		/** When the file was written, in milliseconds since the epoch. */
		public long timestamp;

		private Playlist playlist;
		private JSONObject json;

		public PlaylistLoader() {
		}

		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		public boolean isLoading() {
			return state == LoaderState.LOADING;
		}

		public boolean isSaving() {
			return state == LoaderState.SAVING;
		}

		public boolean isCancelled() {
			return state == LoaderState.CANCELLED;
		}

		public boolean hasFailed() {
			return state == LoaderState.FAILED;
		}

		/**
		 * Throws FileNotFoundException when there is no such file. A file that isn't a saved list
		 * leaves the loader FAILED.
		 */
		public void loadHeader(Context context, String filename) throws IOException {
			state = LoaderState.LOADING;
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try (InputStream in = context.openFileInput(filename)) {
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) > 0 && state != LoaderState.CANCELLED; ) {
					bytes.write(buffer, 0, n);
				}
			}
			if (state == LoaderState.CANCELLED) {
				return;
			}
			try {
				json = new JSONObject(bytes.toString("UTF-8"));
				timestamp = json.getLong("timestamp");
			} catch (JSONException e) {
				json = null;
				state = LoaderState.FAILED;
			}
		}

		/**
		 * Builds the list read by loadHeader; null when there is none.
		 */
		public Playlist readPlaylist(Context context) throws IOException {
			if (json == null || state != LoaderState.LOADING) {
				return null;
			}
			try {
				JSONArray array = json.getJSONArray("items");
				List<AudioItem> items = new ArrayList<>();
				for (int i = 0; i < array.length(); i++) {
					JSONObject object = array.getJSONObject(i);
					AudioItem item = new AudioItem(object.optString("uri", null), object.optString("title", null),
							object.optString("description", null), AudioItem.Type.valueOf(object.getString("type")));
					item.artist = object.optString("artist", null);
					item.album = object.optString("album", null);
					item.year = object.optString("year", null);
					items.add(item);
				}
				playlist = new Playlist(json.optString("id", null), json.optString("name", null), items);
				playlist.title = json.optString("title", null);
				playlist.author = json.optString("author", null);
				playlist.description = json.optString("description", null);
				playlist.artwork = json.optString("artwork", null);
				playlist.folder = json.optString("folder", null);
				playlist.source = PlaylistSource.valueOf(json.getString("source"));
				playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
				playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
				playlist.activityClassName = json.optString("activityClassName", null);
				playlist.setCurrentIndex(json.getInt("currentIndex"));
				state = LoaderState.LOADED;
				return playlist;
			} catch (JSONException | IllegalArgumentException e) {
				state = LoaderState.FAILED;
				throw new IOException("Not a saved playlist", e);
			}
		}

		/**
		 * Writes the list given to the constructor, stamped with the current time.
		 */
		public void save(Context context, String filename) throws IOException {
			state = LoaderState.SAVING;
			try {
				JSONObject object = new JSONObject();
				timestamp = System.currentTimeMillis();
				object.put("timestamp", timestamp);
				object.put("id", playlist.id);
				object.put("name", playlist.name);
				object.put("title", playlist.title);
				object.put("author", playlist.author);
				object.put("description", playlist.description);
				object.put("artwork", playlist.artwork);
				object.put("folder", playlist.folder);
				object.put("source", playlist.source.name());
				object.put("repeatMode", playlist.repeatMode.name());
				object.put("shuffleMode", playlist.shuffleMode.name());
				object.put("activityClassName", playlist.activityClassName);
				object.put("currentIndex", playlist.getCurrentIndex());
				JSONArray array = new JSONArray();
				for (AudioItem item : playlist.items) {
					array.put(new JSONObject().put("uri", item.uri).put("title", item.title)
							.put("description", item.description).put("artist", item.artist)
							.put("album", item.album).put("year", item.year).put("type", item.type.name()));
				}
				object.put("items", array);
				try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
					out.write(object.toString().getBytes("UTF-8"));
				}
				state = LoaderState.SAVED;
			} catch (JSONException e) {
				state = LoaderState.FAILED;
				throw new IOException(e);
			} catch (IOException e) {
				state = LoaderState.FAILED;
				throw e;
			}
		}
	}
}
