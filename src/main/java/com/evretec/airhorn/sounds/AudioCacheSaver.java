/*
 * Writes the cache map that the cache service has registered under the request's filename back to
 * that file in the app's files folder. It runs as a foreground service and broadcasts SAVED or
 * ERROR locally, with the filename. The updater service also calls goForeground, so both post the
 * same notification id.
 */
package com.evretec.airhorn.sounds;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Service for writing a registered cache map to its cache file in the app's files folder
 */
public class AudioCacheSaver extends IntentService {

	// Notification of the foreground cache file services
	private static final int NOTIFICATION_ID = 2;

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	/**
	 * Put a cache file service, started with startForegroundService, in the foreground on the
	 * "audio_cache" channel that the cache service creates.
	 */
	static void goForeground(Service service) {
		// Both services use the same id, so they share one notification instead of stacking two.
		service.startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(service, "audio_cache")
				.setSmallIcon(android.R.drawable.stat_notify_sync)
				.setCategory(NotificationCompat.CATEGORY_SERVICE)
				.build());
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on every start, on the main thread, before the intent is queued for the
		// worker.
		goForeground(this);
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;
		String filename = intent.getStringExtra("com.evretec.airhorn.sounds.extra.FILENAME");
		String action = "com.evretec.airhorn.sounds.AudioCacheSaver.broadcast.SAVED";
		try {
			AudioCacheMap map = AudioCacheService.getCacheMap(filename);
			// A missing map becomes an IOException, so it takes the same ERROR path as a failed
			// write.
			if (map == null)
				throw new IOException("No cache map registered for " + filename);
			map.write(getFileStreamPath(filename));
		} catch (IOException e) {
			e.printStackTrace();
			action = "com.evretec.airhorn.sounds.AudioCacheSaver.broadcast.ERROR";
		}
		Intent reply = new Intent(action);
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		reply.putExtra("com.evretec.airhorn.sounds.extra.FILENAME", filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
	}
}
