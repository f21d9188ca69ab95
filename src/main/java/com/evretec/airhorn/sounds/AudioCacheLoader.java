/*
 * Reads the cache file named in the request from the app's files folder and registers the map with
 * the cache service under that filename. It then sends a local broadcast saying whether the map
 * loaded, the file was missing or the read failed. The reply echoes the filename and the
 * merge-and-delete flag, so a receiver can act on the result without keeping the request.
 */
package com.evretec.airhorn.sounds;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Service for reading a cache file from the app's files folder and registering its cache map
 */
public class AudioCacheLoader extends IntentService {

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;
		String filename = intent.getStringExtra("com.evretec.airhorn.sounds.extra.FILENAME");
		String action = "com.evretec.airhorn.sounds.AudioCacheLoader.broadcast.LOADED";
		try {
			AudioCacheService.registerCacheMap(filename,
					AudioCacheMap.read(getFileStreamPath(filename), AudioCacheService.getMaxCacheSize()));
		} catch (FileNotFoundException e) {
			// FileNotFoundException is a subclass of IOException, so this catch must come first
			// for a missing file to be told apart from a read error.
			action = "com.evretec.airhorn.sounds.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
		} catch (IOException e) {
			e.printStackTrace();
			action = "com.evretec.airhorn.sounds.AudioCacheLoader.broadcast.ERROR";
		}
		Intent reply = new Intent(action);
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		reply.putExtra("com.evretec.airhorn.sounds.extra.FILENAME", filename);
		// The merge-and-delete flag is only passed along, defaulting to false; this service
		// neither merges nor deletes anything.
		reply.putExtra("com.evretec.airhorn.sounds.extra.MERGE_AND_DELETE",
				intent.getBooleanExtra("com.evretec.airhorn.sounds.extra.MERGE_AND_DELETE", false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
	}
}
