/*
 * Tests the cache service through the intents that start it and the local broadcasts it sends,
 * against a small HTTP server on the loopback address. Every test sends START first, and runs by
 * hand the services the code starts. Broadcasts are compared by the last part of their action, so
 * both their order and their kind are checked.
 */
package com.evretec.airhorn.sounds;

import static com.evretec.airhorn.sounds.Host.actions;
import static com.evretec.airhorn.sounds.Host.context;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

	/**
	 * Prefix of the service's action and broadcast names, to which request and the listener add
	 * the suffix.
	 */
	private static final String CACHE = "com.evretec.airhorn.sounds.AudioCache.";
	private static final String EXTRA = "com.evretec.airhorn.sounds.extra.";
	/**
	 * Every sound served is these 50000 bytes, filled with 7 in setUp, so a cached file can be
	 * compared byte for byte.
	 */
	private static final byte[] SOUND = new byte[50000];

	private HttpServer server;
	private String horn;
	private ServiceController<AudioCacheService> controller;
	private AudioCacheService service;
	private List<Intent> broadcasts;
	private int startId;

	@Before
	public void setUp() throws IOException {
		Host.startApp();
		Arrays.fill(SOUND, (byte) 7);
		// Serves a sound for .mp3, a page for .html, and nothing (404) for the rest
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			byte[] body = path.endsWith(".mp3") ? SOUND : "<html></html>".getBytes();
			exchange.getResponseHeaders().set("Content-Type",
					path.endsWith(".mp3") ? "audio/mpeg" : "text/html; charset=utf-8");
			// A .html page comes back with status 200 but a text/html type, so its refusal rests
			// on the content type, not on the status.
			exchange.sendResponseHeaders(path.endsWith(".mp3") || path.endsWith(".html") ? 200 : 404, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		horn = "http://127.0.0.1:" + server.getAddress().getPort() + "/horn.mp3";
		broadcasts = Host.listen(CACHE + "broadcast.DOWNLOADING", CACHE + "broadcast.DOWNLOADED",
				CACHE + "broadcast.ALREADY_IN_CACHE", CACHE + "broadcast.DELETED", CACHE + "broadcast.SAVED",
				CACHE + "broadcast.LOADED", CACHE + "broadcast.ERROR");
		controller = Robolectric.buildService(AudioCacheService.class).create();
		service = controller.get();
		// START runs first in every test, and the notification channel test relies on it.
		command(request("START"));
	}

	@After
	public void tearDown() {
		controller.destroy();
		server.stop(0);
	}

	private static Intent request(String action) {
		return new Intent(CACHE + "action." + action, null, context(), AudioCacheService.class);
	}

	private static Intent download(String url) {
		return request("DOWNLOAD").putExtra(EXTRA + "FROM_URI", url);
	}

	private static Intent withFile(String action, String filename) {
		return request(action).putExtra(EXTRA + "FILENAME", filename);
	}

	// Start the service with the intent
	private void command(Intent intent) {
		controller.withIntent(intent).startCommand(0, ++startId);
	}

	// Start the service with the intent, and run what it starts
	private void send(Intent intent) throws ClassNotFoundException {
		command(intent);
		Host.runStartedServices();
	}

	// A cache file in the files folder holding the item, downloaded, for each key
	private static File cacheFile(String filename, String... keys) throws IOException {
		AudioCacheMap map = new AudioCacheMap(10, null);
		for (String key : keys) {
			map.setPath(key, "/sounds/" + key.hashCode());
			map.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
		}
		File file = context().getFileStreamPath(filename);
		map.write(file);
		return file;
	}

	@Test
	public void startCreatesTheNotificationChannel() {
		NotificationManager manager = context().getSystemService(NotificationManager.class);
		assertEquals("Sound downloads", manager.getNotificationChannel("audio_cache").getName());
	}

	@Test
	public void downloadFetchesTheSoundIntoTheCache() throws Exception {
		// Progress is broadcast under the downloader's own prefix, and the last progress broadcast
		// must report every byte, 50000.
		List<Intent> progress = Host.listen("com.evretec.airhorn.sounds.FileDownloader.broadcast.PROGRESS");
		PendingIntent autoplay = PendingIntent.getBroadcast(context(), 0, new Intent("play"),
				PendingIntent.FLAG_IMMUTABLE);
		// With AUTOPLAY set, the finished download fires the given pending intent, which shows up
		// below as a "play" broadcast to the application.
		send(download(horn).putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay));

		assertEquals(Arrays.asList("DOWNLOADING", "DOWNLOADED"), actions(broadcasts));
		assertArrayEquals(SOUND, Files.readAllBytes(new File(service.getItemPath(horn)).toPath()));
		CacheItem item = service.getCacheItem(horn);
		assertEquals(CacheItem.CacheStatus.DOWNLOADED, item.status);
		// A download pins its item even without autoplay, as the test with another cache file also
		// shows.
		assertTrue(item.pinned);
		assertEquals(SOUND.length, progress.get(progress.size() - 1).getLongExtra(EXTRA + "PROGRESS_BYTES", 0));
		assertEquals("play", shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0).getAction());

		// A second download of the same URL is answered from the cache with ALREADY_IN_CACHE.
		send(download(horn));
		assertEquals("ALREADY_IN_CACHE", actions(broadcasts).get(2));
		// Nothing is left downloading, so the service leaves the foreground, as for an empty URI
		assertTrue(shadowOf(service).isForegroundStopped());
		command(download(""));
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void aMissingOrRefusedDownloadIsAnError() throws Exception {
		// The .ogg path gets a 404 and the .html path gets a page, so both downloads fail, for
		// different reasons.
		String missing = horn.replace("horn.mp3", "missing.ogg"), page = horn.replace("horn.mp3", "page.html");
		send(download(missing));
		send(download(page));

		assertEquals(Arrays.asList("DOWNLOADING", "ERROR", "DOWNLOADING", "ERROR"), actions(broadcasts));
		// The error messages name the cause: the HTTP status for the first, and the refused
		// content type for the second.
		assertTrue(broadcasts.get(1).getStringExtra(EXTRA + "ERROR_MESSAGE").contains("404"));
		assertTrue(broadcasts.get(3).getStringExtra(EXTRA + "ERROR_MESSAGE").contains("text/html"));
		assertEquals(CacheItem.CacheStatus.ERROR, service.getCacheItem(page).status);
		assertFalse(new File(service.getItemPath(page)).exists());
	}

	@Test
	public void deleteRemovesTheCachedFile() throws Exception {
		send(download(horn));
		File file = new File(service.getItemPath(horn));
		send(request("DELETE").putExtra(EXTRA + "FROM_URI", horn));
		// DELETED comes from work on another thread, so the test waits for it instead of running
		// started services.
		Host.await(() -> actions(broadcasts).contains("DELETED"));

		assertEquals(Arrays.asList("DOWNLOADING", "DOWNLOADED", "DELETED"), actions(broadcasts));
		assertFalse(file.exists());
		// The item stays in the map after its file is deleted, set back to READY and unpinned.
		assertEquals(CacheItem.CacheStatus.READY, service.getCacheItem(horn).status);
		assertFalse(service.getCacheItem(horn).pinned);
	}

	@Test
	public void saveCacheWritesTheMapToItsFile() throws Exception {
		send(download(horn));
		send(withFile("SAVE_CACHE", "saved.cache"));

		assertEquals("SAVED", actions(broadcasts).get(2));
		assertEquals("saved.cache", broadcasts.get(2).getStringExtra(EXTRA + "FILENAME"));
		AudioCacheMap saved = AudioCacheMap.read(context().getFileStreamPath("saved.cache"), 10);
		assertEquals(service.getItemPath(horn), saved.getPath(horn));
		assertTrue(saved.getItem(horn).pinned);
	}

	@Test
	public void loadCacheWaitsForASaveThenMakesTheFileCurrent() throws Exception {
		cacheFile("stored.cache", "http://sounds/fog.mp3");
		// This uses command, not send: the saver is started but not run, so the load request
		// arrives while a save is pending.
		command(withFile("SAVE_CACHE", "before.cache"));
		command(withFile("LOAD_CACHE", "stored.cache"));
		Intent saver = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		// The load has not started a service of its own yet, because it waits for the pending
		// save.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService());

		// Running the saver lets the load go ahead, and runStartedServices then runs the load's
		// service.
		Host.run(saver);
		Host.runStartedServices();
		assertEquals(Arrays.asList("SAVED", "LOADED"), actions(broadcasts));
		assertTrue(service.isItemCached("http://sounds/fog.mp3"));

		// A save with no file name writes to the file last loaded, which is now the current one.
		send(request("SAVE_CACHE"));
		assertEquals("stored.cache", broadcasts.get(2).getStringExtra(EXTRA + "FILENAME"));
	}

	@Test
	public void loadingAMissingCacheFileIsAnError() throws Exception {
		send(withFile("LOAD_CACHE", "absent.cache"));
		assertEquals(Arrays.asList("ERROR"), actions(broadcasts));
	}

	@Test
	public void mergeAndDeleteTakesInAnotherCacheFile() throws Exception {
		File old = cacheFile("old.cache", "http://sounds/old.mp3");
		// The loader is run directly with MERGE_AND_DELETE, so the file's items join the current
		// map and the file is then deleted.
		Host.run(new Intent(context(), AudioCacheLoader.class).putExtra(EXTRA + "FILENAME", "old.cache")
				.putExtra(EXTRA + "MERGE_AND_DELETE", true));
		Host.await(() -> !old.exists());

		assertEquals(Arrays.asList("LOADED"), actions(broadcasts));
		assertTrue(service.isItemCached("http://sounds/old.mp3"));
		assertFalse(old.exists());
		assertTrue(AudioCacheService.isNotFound(context(), "old.cache"));
	}

	@Test
	public void aDownloadForAnotherCacheFileIsRecordedInThatFile() throws Exception {
		// Both cache files are empty, so the only item either one can get is the one downloaded
		// here.
		File first = cacheFile("first.cache");
		cacheFile("second.cache");
		send(withFile("LOAD_CACHE", "first.cache"));
		command(download(horn));
		// The downloader is held back while the second file is loaded, so the download ends after
		// the current file has changed.
		Intent downloader = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		send(withFile("LOAD_CACHE", "second.cache"));

		Host.run(downloader);
		Host.runStartedServices();
		// The result is recorded in first.cache, the file that was current when the download was
		// asked for, with the path the downloader was told to write to.
		AudioCacheMap recorded = AudioCacheMap.read(first, 10);
		assertEquals(CacheItem.CacheStatus.DOWNLOADED, recorded.getItem(horn).status);
		assertTrue(recorded.getItem(horn).pinned);
		assertEquals(downloader.getStringExtra(EXTRA + "TO_PATH"), recorded.getPath(horn));
		assertTrue(actions(broadcasts).contains("DOWNLOADED"));
	}

	@Test
	public void aBoundClientReachesTheCacheAndHearsStatusChanges() throws Exception {
		List<Intent> changes = Host.listen(CACHE + "broadcast.STATUS_CHANGE");
		@SuppressWarnings("unchecked")
		AudioCacheController cache = ((ServiceBinder<AudioCacheController>) service.onBind(request("BIND"))).getService();
		List<String> heard = new ArrayList<>();
		// The listener is called on each status change, and the same changes also go out as
		// STATUS_CHANGE broadcasts.
		cache.setStatusListener((key, status) -> heard.add(status.name()));

		assertTrue(cache.downloadFileSimple(horn));
		Host.runStartedServices();
		// A download passes through QUEUED, DOWNLOADING and DOWNLOADED, with one listener call and
		// one broadcast for each.
		assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), heard);
		assertEquals(3, changes.size());
		assertTrue(cache.isItemPresent(horn));
		assertTrue(cache.isItemCached(horn));
		File file = new File(cache.getItemPath(horn));
		assertEquals(file.getName(), cache.getItemFilename(horn));
		assertEquals(cache.getCacheDirectory(), file.getParent());

		cache.setItemPinned(horn, false);
		assertFalse(cache.getCacheItem(horn).pinned);
		// deleteCachedFile returns true at once, but the DELETED broadcast and the removal of the
		// file come later, so the test waits for them.
		assertTrue(cache.deleteCachedFile(horn));
		Host.await(() -> actions(broadcasts).contains("DELETED"));
		assertFalse(file.exists());
	}
}
