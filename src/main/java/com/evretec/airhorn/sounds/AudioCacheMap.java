/*
 * Keeps cache items keyed by URL in an access-ordered LinkedHashMap, so iteration runs from least
 * to most recently used and every items.get counts as a use. Adding a key, through item() or
 * mergeFrom, first calls makeRoom to evict unpinned items, deleting their files and telling the
 * delete listener. Status changes go through setStatus, which notifies the status listener only on
 * a real change. All access to items is synchronized on the map, and write and read turn it into
 * and from a JSON array of objects.
 */
package com.evretec.airhorn.sounds;

import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Cache items by URL, holding at most a given number of them: past that, the least recently used
 * unpinned items are dropped and their files deleted. A map is kept in a cache file as JSON.
 */
public class AudioCacheMap {

	public interface FileDeleteListener {
		void onDeleted(String key, String path, boolean didDelete);
	}

	// Stands for no cache map
	public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	// Told of every status change
	volatile AudioCacheController.StatusListener statusListener;

	// Told of every file deleted to keep the map within its size
	volatile FileDeleteListener deleteListener;

	/**
	 * Adding a key trims the map to this size, but makeRoom skips pinned items, so pinned entries
	 * can push the count above it.
	 */
	private final int maxSize;

	// Folder the cached files go in: the temporary files folder, which Android sets to the app's
	// cache folder
	private final String directory;

	// Least recently used first
	private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

	/**
	 * A map built with maxSize 0, as EMPTY is, evicts every unpinned item whenever a key is added,
	 * because makeRoom(-1) runs first.
	 */
	public AudioCacheMap(int maxSize, FileDeleteListener deleteListener) {
		this.maxSize = maxSize;
		this.deleteListener = deleteListener;
		// The folder path is worked out from java.io.tmpdir at construction, so every map shares
		// it; nothing here creates the folder.
		directory = new File(System.getProperty("java.io.tmpdir"), "audio_cache").getPath();
	}

	public synchronized boolean hasItem(String key) {
		return items.containsKey(key);
	}

	public synchronized CacheItem getItem(String key) {
		// For an unknown key this returns a fresh empty item rather than null, so callers can read
		// path and status at once; changes made to that item are not stored in the map.
		CacheItem item = items.get(key);
		return item != null ? item : CacheItem.empty();
	}

	/**
	 * @return true if the item is marked downloaded or ready and has a path; whether the file is
	 * there is for the caller to check
	 */
	public synchronized boolean isCached(String key) {
		// The items.get here also moves the key to the most recently used end.
		CacheItem item = items.get(key);
		return item != null && item.path.length() > 0 && (item.status == CacheItem.CacheStatus.DOWNLOADED
				|| item.status == CacheItem.CacheStatus.READY);
	}

	public synchronized String getPath(String key) {
		return getItem(key).path;
	}

	// The last segment of the item's path
	public String getFilename(String key) {
		return new File(getPath(key)).getName();
	}

	public String getDirectory() {
		return directory;
	}

	// A path in the cache folder for the URL, named after it
	public String allocatePath(String key) {
		String name = Uri.parse(key).getLastPathSegment();
		// For example, a URL ending in /s/horn.mp3 gives the key's hash in hex, then "-horn.mp3",
		// inside the cache folder; a URL with no path segment gets the hex hash alone. Nothing is
		// recorded here, so setPath must store the path.
		return new File(directory, Integer.toHexString(key.hashCode()) + (name != null ? "-" + name : ""))
				.getPath();
	}

	/**
	 * Each setter goes through item(), so setting anything on an unknown key adds it, and that may
	 * evict older unpinned items.
	 */
	public synchronized void setPath(String key, String path) {
		item(key).path = path;
	}

	public synchronized void setSize(String key, int size) {
		item(key).size = size;
	}

	public synchronized void setPinned(String key, boolean pinned) {
		item(key).pinned = pinned;
	}

	/**
	 * The lock is held across both calls, so no other thread sees the new size with the old
	 * status.
	 */
	public synchronized void setSizeAndStatus(String key, int size, CacheItem.CacheStatus status) {
		setSize(key, size);
		setStatus(key, status);
	}

	public synchronized void setStatus(String key, CacheItem.CacheStatus status) {
		CacheItem item = item(key);
		if (item.status != status) {
			item.status = status;
			// The volatile field is read once into a local, so clearing the listener at the same
			// time cannot turn the check and the call into a call on null.
			AudioCacheController.StatusListener listener = statusListener;
			if (listener != null)
				listener.onStatusChanged(key, status);
		}
	}

	/**
	 * Add the other map's items that this map doesn't hold.
	 */
	public void mergeFrom(AudioCacheMap other) {
		Map<String, CacheItem> otherItems;
		// The other map is copied under its own lock, and that lock is released before this map's
		// lock is taken, so two maps merging into each other at once never hold both locks.
		synchronized (other) {
			otherItems = new LinkedHashMap<>(other.items);
		}
		synchronized (this) {
			for (Map.Entry<String, CacheItem> entry : otherItems.entrySet())
				if (!items.containsKey(entry.getKey())) {
					// Keys already here win and are never replaced, and the copied CacheItem
					// objects are shared with the other map, not duplicated. For example, with
					// maxSize 3 and three unpinned items, makeRoom(2) drops the oldest and the put
					// brings the count back to 3.
					makeRoom(maxSize - 1);
					items.put(entry.getKey(), entry.getValue());
				}
		}
	}

	// The item for the key, added if the map doesn't hold it
	private CacheItem item(String key) {
		CacheItem item = items.get(key);
		// A missing key gets a new READY item, and room is made first so the count stays within
		// maxSize.
		if (item == null) {
			makeRoom(maxSize - 1);
			item = new CacheItem();
			items.put(key, item);
		}
		return item;
	}

	// Drop the least recently used unpinned items, and delete their files, down to the given size
	private void makeRoom(int size) {
		Iterator<Map.Entry<String, CacheItem>> iterator = items.entrySet().iterator();
		// The loop stops once the size reaches the target or the iterator runs out; if only pinned
		// items remain, the map stays over size.
		while (items.size() > size && iterator.hasNext()) {
			Map.Entry<String, CacheItem> entry = iterator.next();
			if (entry.getValue().pinned)
				continue;
			// Removing through the iterator is what allows entries to be dropped during iteration
			// without a ConcurrentModificationException.
			iterator.remove();
			String path = entry.getValue().path;
			// Items with no allocated path have no file, so they are dropped without telling the
			// listener.
			if (path.length() > 0) {
				File file = new File(path);
				// A file that was already gone counts as deleted: delete() fails but exists() is
				// false.
				boolean didDelete = file.delete() || !file.exists();
				FileDeleteListener listener = deleteListener;
				if (listener != null)
					listener.onDeleted(entry.getKey(), path, didDelete);
			}
		}
	}

	/**
	 * Write the map to a cache file.
	 */
	synchronized void write(File file) throws IOException {
		try {
			JSONArray array = new JSONArray();
			// Entries are written in access order, and read puts them back in file order, so
			// recency survives a save and reload.
			for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
				CacheItem item = entry.getValue();
				array.put(new JSONObject().put("key", entry.getKey()).put("path", item.path)
						.put("size", item.size).put("status", item.status.name()).put("pinned", item.pinned));
			}
			// Opening the stream truncates the file, which is then rewritten; a JSONException
			// while building is rewrapped so callers handle only IOException.
			try (OutputStream out = new FileOutputStream(file)) {
				out.write(array.toString().getBytes(StandardCharsets.UTF_8));
			}
		} catch (JSONException e) {
			throw new IOException(e);
		}
	}

	/**
	 * Read a map from a cache file.
	 *
	 * @throws java.io.FileNotFoundException if there is no such file
	 * @throws IOException if it cannot be read or is not a cache file
	 */
	static AudioCacheMap read(File file, int maxSize) throws IOException {
		// A missing file has length 0, and opening the stream then throws FileNotFoundException;
		// readFully throws EOFException if the file shrank after its length was taken.
		byte[] data = new byte[(int) file.length()];
		try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
			in.readFully(data);
		}
		// The new map starts with no delete listener and no status listener.
		AudioCacheMap map = new AudioCacheMap(maxSize, null);
		try {
			JSONArray array = new JSONArray(new String(data, StandardCharsets.UTF_8));
			for (int i = 0; i < array.length(); i++) {
				JSONObject json = array.getJSONObject(i);
				CacheItem item = new CacheItem();
				item.path = json.getString("path");
				item.size = json.getInt("size");
				// An unknown status name makes valueOf throw IllegalArgumentException, which is
				// reported as not a cache file.
				item.status = CacheItem.CacheStatus.valueOf(json.getString("status"));
				item.pinned = json.getBoolean("pinned");
				// Items go straight into items without makeRoom, so a file holding more entries
				// than maxSize loads in full and is trimmed only on the next addition.
				map.items.put(json.getString("key"), item);
			}
		} catch (JSONException | IllegalArgumentException e) {
			throw new IOException("Not a cache file: " + file, e);
		}
		return map;
	}
}
