/*
 * Marks one URL as downloaded and pinned, at a given path, in a named cache file, then writes the
 * map back. It works on the cache service's registered map for that file when there is one, and
 * otherwise on a map read from the file. It runs in the foreground like the saver and broadcasts
 * SAVED or ERROR, carrying every extra of the request.
 */
package com.evretec.airhorn.sounds;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Service for recording a finished download in a cache file other than the current one
 */
public class AudioCacheUpdater extends IntentService {

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		AudioCacheSaver.goForeground(this);
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Intents with any other action are dropped without a reply broadcast.
		if (intent == null
				|| !"com.evretec.airhorn.sounds.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
			return;
		String filename = intent.getStringExtra("com.evretec.airhorn.sounds.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.evretec.airhorn.sounds.extra.KEY");
		String path = intent.getStringExtra("com.evretec.airhorn.sounds.extra.PATH");
		String action = "com.evretec.airhorn.sounds.AudioCacheUpdater.broadcast.SAVED";
		try {
			// The registered map of that file, else the one in the file
			File file = getFileStreamPath(filename);
			// Editing the registered map keeps the in-memory copy and the file in step; a map read
			// from the file is written back and then dropped.
			AudioCacheMap map = AudioCacheService.getCacheMap(filename);
			if (map == null)
				map = AudioCacheMap.read(file, AudioCacheService.getMaxCacheSize());
			map.setPath(key, path);
			// Pinning keeps makeRoom from evicting this entry. A map read from the file has no
			// status listener, so setStatus notifies no one in that case.
			map.setPinned(key, true);
			map.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
			map.write(file);
		} catch (IOException e) {
			e.printStackTrace();
			action = "com.evretec.airhorn.sounds.AudioCacheUpdater.broadcast.ERROR";
		}
		Intent reply = new Intent(action);
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		// putExtras copies the request's extras, so receivers get the key, path and filename back.
		reply.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
	}
}
