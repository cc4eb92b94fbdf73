package com.ZenbeRel.QiroaahMummarLengkap;

import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache's entries by key (a track's uri), as AudioCacheService keeps them in memory and as
 * the cache files (audio_cache.dat, <Screen>_cache.dat) hold them. Where a method takes a key or
 * path, the path or the name of an entry's file finds that entry too. The files live in one folder
 * on external storage. At most capacity entries are kept: when one more comes, the least recently
 * used entry goes, and its downloaded file is deleted, the result told to deleteListener. Each
 * change of an entry is told to statusListener. The methods may be called from any thread.
 */
public class AudioCacheMap {

	public interface DeleteListener {
		void onDeleteResult(String key, String path, boolean success);
	}

	/** Stands for "no cache yet"; holds nothing. */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	// A cache file: FILE_VERSION, the entry count, then per entry its key, file name, status name,
	// downloaded flag and progress (DataOutput formats).
	private static final int FILE_VERSION = 1;

	public CacheStatus.StatusListener statusListener;
	public DeleteListener deleteListener;

	private final int capacity;
	// In access order, so the first entry is the least recently used
	private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

	public AudioCacheMap(int capacity, DeleteListener deleteListener) {
		this.capacity = capacity;
		this.deleteListener = deleteListener;
	}

	public String getDirectory() {
		return new File(Environment.getExternalStorageDirectory(),
				"Android/data/com.ZenbeRel.QiroaahMummarLengkap/files/audio_cache").getPath();
	}

	public synchronized boolean isAvailable(String keyOrPath) {
		return find(keyOrPath) != null;
	}

	/** True when the entry's file has been downloaded. */
	public synchronized boolean contains(String keyOrPath) {
		String key = find(keyOrPath);
		return key != null && items.get(key).downloaded;
	}

	/** A copy of the entry, or an empty item when there is none. */
	public synchronized CacheItem getItem(String keyOrPath) {
		String key = find(keyOrPath);
		return key == null ? CacheItem.empty() : copy(items.get(key));
	}

	public synchronized String getKey(String keyOrPath) {
		String key = find(keyOrPath);
		return key == null ? "" : key;
	}

	public synchronized CacheItem.CacheState getStatus(String keyOrPath) {
		String key = find(keyOrPath);
		return key == null ? CacheItem.CacheState.NONE : items.get(key).status;
	}

	/**
	 * The full path of the entry's file. A name that no entry has is taken as a file name in the
	 * cache folder; an unknown key gives "".
	 */
	public synchronized String getPath(String keyOrPath) {
		String key = find(keyOrPath);
		if (key != null) {
			return pathOf(items.get(key).fileName);
		}
		return keyOrPath == null || keyOrPath.indexOf(':') >= 0 ? "" : pathOf(keyOrPath);
	}

	/**
	 * A path in the cache folder for a new download of key: the name at the end of the key, with a
	 * number added while another file or another entry has that name.
	 */
	public synchronized String getTempPath(String key) {
		String name = key.replaceAll("[?#].*$", "");
		name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
		if (name.length() == 0) {
			name = "audio";
		}
		int dot = name.lastIndexOf('.');
		String base = dot > 0 ? name.substring(0, dot) : name;
		String extension = dot > 0 ? name.substring(dot) : "";
		File file = new File(getDirectory(), name);
		for (int i = 1; ; i++) {
			String owner = find(file.getName());
			if (!file.exists() && (owner == null || owner.equals(key))) {
				return file.getPath();
			}
			file = new File(getDirectory(), base + "-" + i + extension);
		}
	}

	public synchronized void setPath(String keyOrPath, String path) {
		CacheItem item = obtain(keyOrPath);
		File file = new File(path);
		String name = getDirectory().equals(file.getParent()) ? file.getName() : path;
		if (!name.equals(item.fileName)) {
			item.fileName = name;
			changed(keyOrPath, item);
		}
	}

	public synchronized void setFlag(String keyOrPath, boolean downloaded) {
		CacheItem item = obtain(keyOrPath);
		if (item.downloaded != downloaded) {
			item.downloaded = downloaded;
			changed(keyOrPath, item);
		}
	}

	public synchronized void setStatus(String keyOrPath, CacheItem.CacheState status) {
		setProgressAndStatus(keyOrPath, obtain(keyOrPath).progress, status);
	}

	public synchronized void setProgress(String keyOrPath, int percent) {
		setProgressAndStatus(keyOrPath, percent, obtain(keyOrPath).status);
	}

	public synchronized void setProgressAndStatus(String keyOrPath, int percent, CacheItem.CacheState status) {
		CacheItem item = obtain(keyOrPath);
		if (item.progress != percent || item.status != status) {
			item.progress = percent;
			item.status = status;
			changed(keyOrPath, item);
		}
	}

	/**
	 * Copies the entries of other into this map. Where both have a key, other's entry wins.
	 */
	public void mergeFrom(AudioCacheMap other) {
		if (other == null || other == this) {
			return;
		}
		Map<String, CacheItem> entries = new LinkedHashMap<>();
		synchronized (other) {
			for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
				entries.put(entry.getKey(), copy(entry.getValue()));
			}
		}
		synchronized (this) {
			for (Map.Entry<String, CacheItem> entry : entries.entrySet()) {
				put(entry.getKey(), entry.getValue());
			}
		}
	}

	public static AudioCacheMap load(File file) throws IOException {
		AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
		try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)))) {
			if (in.readInt() != FILE_VERSION) {
				throw new IOException("Unknown cache file version: " + file);
			}
			for (int count = in.readInt(); count > 0; count--) {
				String key = in.readUTF();
				CacheItem item = new CacheItem();
				item.fileName = in.readUTF();
				try {
					item.status = CacheItem.CacheState.valueOf(in.readUTF());
				} catch (IllegalArgumentException ex) {
					throw new IOException("Unknown cache status in " + file, ex);
				}
				item.downloaded = in.readBoolean();
				item.progress = in.readInt();
				map.put(key, item);
			}
		}
		return map;
	}

	public synchronized void save(File file) throws IOException {
		try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)))) {
			out.writeInt(FILE_VERSION);
			out.writeInt(items.size());
			for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
				CacheItem item = entry.getValue();
				out.writeUTF(entry.getKey());
				out.writeUTF(item.fileName);
				out.writeUTF(item.status.name());
				out.writeBoolean(item.downloaded);
				out.writeInt(item.progress);
			}
		}
	}

	// The key of the entry that has keyOrPath as key, as file path or as file name; null for none
	private String find(String keyOrPath) {
		if (keyOrPath == null || keyOrPath.length() == 0) {
			return null;
		}
		if (items.containsKey(keyOrPath)) {
			return keyOrPath;
		}
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			CacheItem item = entry.getValue();
			if (item.fileName.length() > 0 && (keyOrPath.equals(item.fileName) || keyOrPath.equals(pathOf(item.fileName)))) {
				return entry.getKey();
			}
		}
		return null;
	}

	// The entry for keyOrPath, made under keyOrPath as its key when there is none
	private CacheItem obtain(String keyOrPath) {
		String key = find(keyOrPath);
		if (key != null) {
			return items.get(key);
		}
		CacheItem item = new CacheItem();
		put(keyOrPath, item);
		return item;
	}

	private void put(String key, CacheItem item) {
		items.put(key, item);
		Iterator<Map.Entry<String, CacheItem>> eldest = items.entrySet().iterator();
		while (items.size() > capacity && eldest.hasNext()) {
			Map.Entry<String, CacheItem> entry = eldest.next();
			eldest.remove();
			final String path = pathOf(entry.getValue().fileName);
			if (entry.getValue().downloaded && new File(path).exists()) {
				final String evictedKey = entry.getKey();
				new FileCheckTask(new FileCheckTask.FileCheckListener() {
					@Override
					public void onFileChecked(boolean success) {
						if (deleteListener != null) {
							deleteListener.onDeleteResult(evictedKey, path, success);
						}
					}
				}).execute(path);
			}
		}
	}

	private void changed(String keyOrPath, CacheItem item) {
		if (statusListener != null) {
			statusListener.onStatusChanged(getKey(keyOrPath), item.status);
		}
	}

	private String pathOf(String fileName) {
		if (fileName.length() == 0 || new File(fileName).isAbsolute()) {
			return fileName;
		}
		return new File(getDirectory(), fileName).getPath();
	}

	private static CacheItem copy(CacheItem item) {
		CacheItem copy = new CacheItem();
		copy.status = item.status;
		copy.downloaded = item.downloaded;
		copy.fileName = item.fileName;
		copy.progress = item.progress;
		return copy;
	}
}
