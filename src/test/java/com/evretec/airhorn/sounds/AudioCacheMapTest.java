/*
 * Tests the cache map's least-recently-used eviction with pinning, its cached check, and a merge
 * followed by a write and read of its file.
 */
package com.evretec.airhorn.sounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {

	private final List<String> deleted = new ArrayList<>();
	private AudioCacheMap map;

	@Before
	public void setUp() {
		Host.startApp();
		// The size is 3, and the listener logs each evicted key with whether its file was removed,
		// so the test can check the order of evictions.
		map = new AudioCacheMap(3, (key, path, didDelete) -> deleted.add(key + (didDelete ? " deleted" : " kept")));
	}

	// An item for the key with a file in the cache folder
	private File add(String key) throws IOException {
		// The file must exist so that a later eviction can be seen to delete it.
		File file = new File(map.allocatePath(key));
		file.getParentFile().mkdirs();
		file.createNewFile();
		map.setPath(key, file.getPath());
		return file;
	}

	@Test
	public void pastItsSizeTheMapDropsTheLeastRecentlyUsedUnpinnedItems() throws IOException {
		File a = add("http://h/a.mp3"), b = add("http://h/b.mp3"), c = add("http://h/c.mp3");
		// Reading a makes it the most recently used, so the order becomes b, c, a, and adding d
		// evicts b.
		map.getItem("http://h/a.mp3");
		add("http://h/d.mp3");
		// With c pinned, adding e passes over c and evicts a, the oldest unpinned item, which
		// leaves c, d and e.
		map.setPinned("http://h/c.mp3", true);
		add("http://h/e.mp3");

		assertEquals(Arrays.asList("http://h/b.mp3 deleted", "http://h/a.mp3 deleted"), deleted);
		assertFalse(a.exists() || b.exists());
		assertTrue(c.exists());
		assertTrue(map.hasItem("http://h/c.mp3") && map.hasItem("http://h/d.mp3") && map.hasItem("http://h/e.mp3"));
		assertFalse(map.hasItem("http://h/a.mp3"));
	}

	@Test
	public void onlyADownloadedOrReadyItemWithAPathIsCached() throws IOException {
		add("http://h/a.mp3");
		assertTrue(map.isCached("http://h/a.mp3"));
		map.setStatus("http://h/a.mp3", CacheItem.CacheStatus.ERROR);
		assertFalse(map.isCached("http://h/a.mp3"));
		map.setStatus("http://h/a.mp3", CacheItem.CacheStatus.DOWNLOADED);
		assertTrue(map.isCached("http://h/a.mp3"));
		// b has a status but no path, so it is not cached.
		map.setStatus("http://h/b.mp3", CacheItem.CacheStatus.DOWNLOADED);
		assertFalse(map.isCached("http://h/b.mp3"));
		assertFalse(map.isCached("http://h/unknown.mp3"));
	}

	@Test
	public void mergeAddsTheOtherItemsAndAMapSurvivesItsFile() throws IOException {
		map.setPath("http://h/a.mp3", "/mine");
		AudioCacheMap other = new AudioCacheMap(3, null);
		other.setPath("http://h/a.mp3", "/theirs");
		other.setSizeAndStatus("http://h/b.mp3", 42, CacheItem.CacheStatus.DOWNLOADED);
		other.setPinned("http://h/b.mp3", true);
		// The merge keeps this map's own path for a, and takes b with its size, status and pin
		// from the other map.
		map.mergeFrom(other);

		File file = new File(Host.context().getFilesDir(), "map.cache");
		// The round trip through the file must keep paths, sizes, statuses and pins.
		map.write(file);
		AudioCacheMap read = AudioCacheMap.read(file, 3);
		assertEquals("/mine", read.getPath("http://h/a.mp3"));
		CacheItem b = read.getItem("http://h/b.mp3");
		assertEquals(Arrays.asList(42, CacheItem.CacheStatus.DOWNLOADED, true), Arrays.asList(b.size, b.status, b.pinned));
	}
}
