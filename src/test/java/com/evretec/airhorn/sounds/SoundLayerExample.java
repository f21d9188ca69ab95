/*
 * Pushes a fixed sequence of requests through the cache service, then through the playlist
 * manager, while one receiver prints every broadcast. The cache steps run on one service
 * controller whose start id grows with each command. The playlist steps work on a copy of the
 * given file in the app's files folder. The saved file's path is printed at the end.
 */
package com.evretec.airhorn.sounds;

import static com.evretec.airhorn.sounds.Host.context;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.file.Files;

/**
 * Runs the sound layer's services with Robolectric as the Android system, for a sound URL
 * (-Dsound=...) and a playlist file (-Dplaylist=...), and prints each broadcast they send. Not part
 * of the test run: start it with the README's command.
 */
@RunWith(RobolectricTestRunner.class)
public class SoundLayerExample {

	/**
	 * Each action is a prefix plus "action.NAME" for a request or "broadcast.NAME" for a reply.
	 */
	private static final String CACHE = "com.evretec.airhorn.sounds.AudioCache.";
	private static final String MANAGER = "com.evretec.airhorn.sounds.Audio364140.PlaylistManager.";
	private static final String EXTRA = "com.evretec.airhorn.sounds.extra.";
	private static final String MANAGER_EXTRA = "com.evretec.airhorn.sounds.PlaylistManager.extra.";

	private ServiceController<AudioCacheService> cacheService;
	/**
	 * Incremented before each command, so the first command gets start id 1 and no two share one.
	 */
	private int startId;

	@Test
	public void run() throws Exception {
		// Either property may be null; playlist must be set, because new File(null) throws
		// NullPointerException.
		String sound = System.getProperty("sound"), playlist = System.getProperty("playlist");
		Host.startApp();
		// Registered before any service starts, so the first broadcasts are not missed.
		printBroadcasts(CACHE + "broadcast.DOWNLOADED", CACHE + "broadcast.ALREADY_IN_CACHE",
				CACHE + "broadcast.DELETED", CACHE + "broadcast.SAVED", CACHE + "broadcast.LOADED",
				CACHE + "broadcast.CANCELLED", CACHE + "broadcast.ERROR", MANAGER + "broadcast.PLAYLIST_LOADED",
				MANAGER + "broadcast.PLAYLIST_NOT_LOADED", MANAGER + "broadcast.PLAYLIST_EXPANDED",
				MANAGER + "broadcast.PLAYLIST_SAVED", MANAGER + "broadcast.ERROR");

		cacheService = Robolectric.buildService(AudioCacheService.class).create();
		sendToCache(cacheRequest("START"));
		sendToCache(cacheRequest("DOWNLOAD").putExtra(EXTRA + "FROM_URI", sound));
		// SAVE_CACHE and LOAD_CACHE use the same name, so the load reads back what the save just
		// wrote.
		sendToCache(cacheRequest("SAVE_CACHE").putExtra(EXTRA + "FILENAME", "example.cache"));
		sendToCache(cacheRequest("LOAD_CACHE").putExtra(EXTRA + "FILENAME", "example.cache"));
		sendToCache(cacheRequest("DELETE").putExtra(EXTRA + "FROM_URI", sound));
		// The file is deleted on another thread
		Host.await(() -> !cacheService.get().getCacheItem(sound).pinned);
		// Destroyed only after the wait, so the service still exists while the delete finishes.
		cacheService.destroy();

		// Playlists are read from the app's files folder
		File source = new File(playlist);
		// Files.copy throws FileAlreadyExistsException if a file with that name is already in the
		// folder.
		Files.copy(source.toPath(), context().getFileStreamPath(source.getName()).toPath());
		Host.run(PlaylistManager.createLoadIntent(context(), source.getName()));
		// The extras carry the ids of string-array resources.
		Host.run(managerRequest("EXPAND").putExtra(MANAGER_EXTRA + "FILES_RES_ID", R.array.playlist_track_files)
				.putExtra(MANAGER_EXTRA + "TITLES_RES_ID", R.array.playlist_track_titles)
				.putExtra(MANAGER_EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_track_descriptions)
				.putExtra(MANAGER_EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types));
		// The output name is the source's name with "expanded-" in front, so "mix.txt" is saved as
		// "expanded-mix.txt".
		Host.run(managerRequest("SAVE").putExtra(MANAGER_EXTRA + "FILENAME", "expanded-" + source.getName()));
		System.out.println("saved: " + context().getFileStreamPath("expanded-" + source.getName()));
	}

	private static Intent cacheRequest(String action) {
		return new Intent(CACHE + "action." + action, null, context(), AudioCacheService.class);
	}

	private static Intent managerRequest(String action) {
		return new Intent(MANAGER + "action." + action, null, context(), PlaylistManager.class);
	}

	// Start the cache service with the intent and run each service that it starts
	private void sendToCache(Intent intent) throws ClassNotFoundException {
		// Passes flags 0.
		cacheService.withIntent(intent).startCommand(0, ++startId);
		Host.runStartedServices();
	}

	// Print each broadcast of the given actions as it arrives, with its extras
	private static void printBroadcasts(String... actions) {
		Host.listen(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				StringBuilder line = new StringBuilder(intent.getAction());
				if (intent.getExtras() != null)
					for (String key : intent.getExtras().keySet())
						line.append(' ').append(key.substring(key.lastIndexOf('.') + 1)).append('=')
								.append(intent.getExtras().get(key));
				System.out.println(line);
			}
		}, actions);
	}
}
