/*
 * Tests the playlist manager's load, expand, save and cancel requests by running it as an intent
 * service, then reading its local broadcasts and the status it keeps in shared preferences. A JSON
 * playlist is written to the files folder and loaded to make it current, then expanded from
 * string-array resources or saved to another file. setUp clears the current playlist, which is
 * static and would otherwise carry over between tests.
 */
package com.evretec.airhorn.sounds;

import static com.evretec.airhorn.sounds.Host.actions;
import static com.evretec.airhorn.sounds.Host.context;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContextWrapper;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

	/**
	 * Broadcast and action names use this prefix, while extras use a different one.
	 */
	private static final String MANAGER = "com.evretec.airhorn.sounds.Audio364140.PlaylistManager.";
	private static final String EXTRA = "com.evretec.airhorn.sounds.PlaylistManager.extra.";

	/**
	 * The playlist has only one track; expanding replaces it with the three tracks from the
	 * resource arrays.
	 */
	private static final String PLAYLIST = "{\"id\":\"horns\",\"title\":\"Horns\",\"description\":\"Loud\","
			+ "\"author\":\"Evretec\",\"category\":\"sounds\",\"version\":\"3\",\"tracks\":"
			+ "[{\"file\":\"a.mp3\",\"title\":\"A\",\"description\":\"First\",\"type\":\"horn\"}]}";

	private List<Intent> broadcasts;

	@Before
	public void setUp() {
		PlaylistManager.setCurrentPlaylist(null);
		broadcasts = Host.listen(MANAGER + "broadcast.PLAYLIST_LOADED", MANAGER + "broadcast.PLAYLIST_NOT_LOADED",
				MANAGER + "broadcast.PLAYLIST_EXPANDED", MANAGER + "broadcast.PLAYLIST_SAVED",
				MANAGER + "broadcast.ERROR");
	}

	private static File write(String filename, String text) throws IOException {
		File file = context().getFileStreamPath(filename);
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(text.getBytes(StandardCharsets.UTF_8));
		}
		return file;
	}

	private static Intent request(String action) {
		return new Intent(MANAGER + "action." + action, null, context(), PlaylistManager.class);
	}

	private static Intent expandRequest() {
		// Each array gives one field per track, in the same order, so the arrays must line up.
		return request("EXPAND").putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_track_files)
				.putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_track_titles)
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_track_descriptions)
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types);
	}

	private static PlaylistStatus status() {
		// readStatus reads the name stored in shared preferences back as a PlaylistStatus.
		return PlaylistManager.readStatus((ContextWrapper) context());
	}

	private String statusExtra(int index) {
		return broadcasts.get(index).getStringExtra(EXTRA + "STATUS");
	}

	@Test
	public void loadMakesThePlaylistFileCurrent() throws Exception {
		write("horns.json", PLAYLIST);
		Host.run(PlaylistManager.createLoadIntent(context(), "horns.json"));

		assertEquals(PlaylistStatus.FRESH, status());
		assertEquals(Arrays.asList("PLAYLIST_LOADED"), actions(broadcasts));
		assertEquals("horns", broadcasts.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
		Playlist playlist = PlaylistManager.getCurrentPlaylist();
		assertEquals("Evretec", playlist.author);
		assertEquals("First", playlist.tracks.get(0).description);
		// The current playlist is the same object that is handed to AudioService, not a copy.
		assertTrue(AudioService.playlist == playlist);
	}

	@Test
	public void loadReportsMissingStaleEmptyAndBadFiles() throws Exception {
		Host.run(PlaylistManager.createLoadIntent(context(), "missing.json"));
		assertEquals(PlaylistStatus.NOT_FOUND, status());

		// The file is made an hour old (3600000 ms) against a one-minute limit (60000 ms), so it
		// is STALE.
		write("old.json", PLAYLIST).setLastModified(System.currentTimeMillis() - 3600000L);
		Host.run(request("LOAD").putExtra(EXTRA + "FILENAME", "old.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 60000L));
		assertEquals(PlaylistStatus.STALE, status());

		// JSON with no id and no tracks gives ERROR_LOADING, yet it is broadcast as
		// PLAYLIST_NOT_LOADED.
		write("bad.json", "{\"title\":\"no id, no tracks\"}");
		Host.run(PlaylistManager.createLoadIntent(context(), "bad.json"));
		assertEquals(PlaylistStatus.ERROR_LOADING, status());

		// An empty file name also gives ERROR_LOADING, but this case is broadcast as ERROR.
		Host.run(PlaylistManager.createLoadIntent(context(), ""));
		assertEquals(PlaylistStatus.ERROR_LOADING, status());

		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_NOT_LOADED", "ERROR"),
				actions(broadcasts));
		assertEquals("NOT_FOUND", statusExtra(0));
		assertEquals("STALE", statusExtra(1));
		// Neither the stale file nor any of the failed ones becomes current.
		assertNull(PlaylistManager.getCurrentPlaylist());
	}

	@Test
	public void expandBuildsTracksFromTheArraysAndSavesAFileThatLoadsBack() throws Exception {
		write("horns.json", PLAYLIST);
		Host.run(PlaylistManager.createLoadIntent(context(), "horns.json"));
		// SAVE_AFTER_EXPANDING makes the expand step write out.json itself, so the request ends in
		// SAVED after three broadcasts.
		Host.run(expandRequest().putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true).putExtra(EXTRA + "FILENAME", "out.json"));

		assertEquals(PlaylistStatus.SAVED, status());
		assertEquals(Arrays.asList("PLAYLIST_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), actions(broadcasts));
		Playlist expanded = PlaylistManager.getCurrentPlaylist();
		assertEquals("horns", expanded.id);
		// The id and version come from the loaded playlist, while the tracks come from the arrays.
		assertEquals("3", expanded.version);
		assertEquals(3, expanded.tracks.size());
		// Track 1's title is the second entry of the titles array.
		assertEquals("Fog Horn", expanded.tracks.get(1).title);
		assertTrue(AudioService.playlist == expanded);

		// Loading the saved file back must keep the header fields and every field of every track.
		Host.run(PlaylistManager.createLoadIntent(context(), "out.json"));
		Playlist loaded = PlaylistManager.getCurrentPlaylist();
		assertEquals(PlaylistStatus.FRESH, status());
		assertEquals("Evretec", loaded.author);
		assertEquals("sounds", loaded.category);
		for (int i = 0; i < 3; i++) {
			Playlist.Track track = loaded.tracks.get(i), expected = expanded.tracks.get(i);
			assertEquals(Arrays.asList(expected.file, expected.title, expected.description, expected.type),
					Arrays.asList(track.file, track.title, track.description, track.type));
		}
	}

	@Test
	public void saveWritesTheCurrentPlaylist() throws Exception {
		write("horns.json", PLAYLIST);
		Host.run(PlaylistManager.createLoadIntent(context(), "horns.json"));
		Host.run(request("SAVE").putExtra(EXTRA + "FILENAME", "copy.json"));

		assertEquals(PlaylistStatus.SAVED, status());
		// The SAVED broadcast names the file that was written.
		assertEquals("copy.json", broadcasts.get(1).getStringExtra(EXTRA + "FILENAME"));
		assertTrue(context().getFileStreamPath("copy.json").length() > 0);

		// SAVE with no file name fails, even though a playlist is current.
		Host.run(request("SAVE"));
		assertEquals(PlaylistStatus.ERROR_SAVING, status());
		assertEquals(Arrays.asList("PLAYLIST_LOADED", "PLAYLIST_SAVED", "ERROR"), actions(broadcasts));
	}

	@Test
	public void expandAndSaveWithoutAPlaylistAreErrors() throws Exception {
		// Nothing is loaded, so the expand fails, and so does the save, which writes no file.
		Host.run(expandRequest());
		assertEquals(PlaylistStatus.ERROR_EXPANDING, status());
		Host.run(request("SAVE").putExtra(EXTRA + "FILENAME", "none.json"));
		assertEquals(PlaylistStatus.ERROR_SAVING, status());
		assertEquals(Arrays.asList("ERROR", "ERROR"), actions(broadcasts));
		assertFalse(context().getFileStreamPath("none.json").exists());
	}

	@Test
	public void tracksThatDoNotLineUpAreNotExpanded() {
		String[] two = {"a", "b"}, one = {"a"};
		// The third array is one entry short of the others, so build returns null.
		assertNull(new Playlist.Expander("id", "title").setTracks(two, two, one, two).build());
	}

	@Test
	public void cancelEndsTheWorkInProgress() throws Exception {
		write("horns.json", PLAYLIST);
		Host.run(PlaylistManager.createLoadIntent(context(), "horns.json"));
		PlaylistManager manager = Robolectric.buildIntentService(PlaylistManager.class,
				request("CANCEL")).create().get();
		// CANCEL is given through onStartCommand directly, and both requests handled after it end
		// as cancelled, so the first one does not clear the cancel.
		manager.onStartCommand(request("CANCEL"), 0, 1);

		// onHandleIntent is called directly, and idle then delivers its broadcast.
		manager.onHandleIntent(expandRequest());
		Host.idle();
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
		manager.onHandleIntent(PlaylistManager.createLoadIntent(context(), "horns.json"));
		Host.idle();
		assertEquals(PlaylistStatus.CANCELLED_LOADING, status());
		// Each cancelled request is broadcast as ERROR, with the cancelled status in its STATUS
		// extra.
		assertEquals(Arrays.asList("PLAYLIST_LOADED", "ERROR", "ERROR"), actions(broadcasts));
		assertEquals("CANCELLED_EXPANDING", statusExtra(1));
	}

	@Test
	public void statusIsReadFromOtherComponents() throws Exception {
		ContextWrapper wrapper = (ContextWrapper) context();
		write("horns.json", PLAYLIST);
		Host.run(PlaylistManager.createLoadIntent(context(), "horns.json"));
		// After a finished load the status is FRESH, which isLoading does not count.
		assertFalse(PlaylistManager.isLoading(wrapper));

		// The status is written straight into the manager's preferences under the STATUS key, as
		// if another component were expanding.
		context().getSharedPreferences("com.evretec.airhorn.sounds.Audio364140.PlaylistManager", 0).edit()
				.putString("STATUS", "EXPANDING").commit();
		assertTrue(PlaylistManager.isExpanding(wrapper));
		// isLoading and isSaving also answer true for EXPANDING, so these checks are not limited
		// to their own step.
		assertTrue(PlaylistManager.isLoading(wrapper));
		assertTrue(PlaylistManager.isSaving(wrapper));
	}
}
