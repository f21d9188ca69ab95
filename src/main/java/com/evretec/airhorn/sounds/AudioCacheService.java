package com.evretec.airhorn.sounds;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Service for managing the audio cache
 */
public class AudioCacheService extends Service
		implements AudioCacheController {

	private static final String PREFERENCE_FILE = "AudioCacheService";
	private static final String NOTFOUND_KEY_PREFIX = "notfound_";

	// Receiver for file downloader broadcasts
	private FileDownloaderReceiver downloaderReceiver;

	// Receiver for cache saver broadcasts
	private AudioCacheSaverReceiver saverReceiver;

	// Receiver for cache loader broadcasts
	private AudioCacheLoaderReceiver loaderReceiver;

	// For receiving cache updater responses
	private AudioCacheUpdaterReceiver updaterReceiver;

	// Cache maps registered by cache filename
	static private Map<String, AudioCacheMap> cacheMaps;

	// Set of pending download URLs
	private Set<String> pendingUrls;

	// Listener to pass cache updates to
	private AudioCacheController.StatusListener statusListener;

	// Number of active downloads during the lifespan of our service
	private int activeDownloads;

	// Notification manager
	private NotificationManager notificationManager;

	// Notification builder for download status
	private NotificationCompat.Builder notificationBuilder;

	// Broadcaster
	LocalBroadcastManager broadcaster;

	// Cache size, in number of items, maximum
	static int getMaxCacheSize() {
		// The limit counts items, not bytes.
		return 1024;
	}

	// Current cache filename (empty string if not set)
	String currentFilename = "";

	// Filename saving/loading
	private String savingFilename, loadingFilename;
	private String pendingLoadFilename="";

	// Time, from System.currentTimeMillis, of last save and last change
	private long lastSaveTime, lastChangeTime;
	// Time the running save started; changes after it are not in that save
	private long savingStartTime;

	private void startForegroundNotification(Notification notification) {
		// Every call adds one. downloadFile lowers it again on the paths that start no download;
		// otherwise the downloader and updater receivers lower it, and foreground ends only when it
		// falls to zero.
		activeDownloads++;

		// Put the service in the foreground with the download notification
		startForeground(R.id.audio_download_notification, notification);
	}

	/**
	 * Register a cache map under the given cache filename, or remove the registration if the map is null.
	 *
	 * @param filename, the cache filename
	 * @param map, the AudioCacheMap associated with that file
	 */
	public static void registerCacheMap(String filename, AudioCacheMap map) {
		// Null or empty filenames are ignored. A null map removes the entry. The registry is
		// static and shared by every instance of this service.
		if (filename != null && filename.length() > 0) {
			if (cacheMaps == null)
				cacheMaps = new ConcurrentHashMap<>();
			if (cacheMaps != null) {
				if (map != null)
					cacheMaps.put(filename, map);
				else
					cacheMaps.remove(filename);
			}
		}
	}

	/**
	 * Check whether the cache for a given filename is marked as not found.  The flag is kept in
	 * the application's SharedPreferences.
	 *
	 * @param filename, the filename for which to check
	 * @return boolean, true if the given filename is marked as not found
	 */
	static boolean isNotFound(Context context, String filename) {
		// filename must not be null. An empty name returns false without reading preferences.
		if (filename.length() > 0) {
			SharedPreferences sp = context.getSharedPreferences(PREFERENCE_FILE, Context.MODE_PRIVATE);
			if (sp != null)
				return sp.getBoolean(NOTFOUND_KEY_PREFIX + filename, false);
		}
		return false;
	}

	/**
	 * Declared above the cacheMap field because field initializers run in textual order and that
	 * field's initializer passes this listener in; a forward reference by simple name there would
	 * not compile.
	 */
	private AudioCacheMap.FileDeleteListener deleteListener = new AudioCacheMap.FileDeleteListener() {
		@Override
		public void onDeleted(String key, String path, boolean didDelete) {
			if (didDelete)
				broadcastDeleted(key, path);
			else
				broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
		}
	};

	// Cache map currently in use
	AudioCacheMap cacheMap = new AudioCacheMap(getMaxCacheSize(), deleteListener);

	private AudioCacheController.StatusListener internalStatusListener
			= new AudioCacheController.StatusListener() {
		@Override
		public void onStatusChanged(String filename, CacheItem.CacheStatus status) {
			// Any status change marks the cache as changed. hasChangedSinceSave compares with >,
			// so with millisecond times a change at 1000 and a save recorded at 1000 count as
			// saved.
			lastChangeTime = System.currentTimeMillis();

			// Notify local listeners
			Intent intent = new Intent();
			intent.setAction("com.evretec.airhorn.sounds.AudioCache.broadcast.STATUS_CHANGE");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.evretec.airhorn.sounds.extra.STATUS", status.name());
			intent.putExtra("com.evretec.airhorn.sounds.extra.FILE", filename);
			broadcaster.sendBroadcast(intent);

			// If there is a registered listener, provide it with an update
			if (statusListener != null)
				statusListener.onStatusChanged(filename, status);
		}
	};

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	/**
	 * Returning true makes the system call onRebind, not onBind, for later clients binding to this
	 * instance.
	 */
	@Override
	public boolean onUnbind(Intent intent) {
		return true;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Obtain broadcaster
		broadcaster = LocalBroadcastManager.getInstance(this);

		// Obtain notification manager
		notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

		// Create a notification channel, 8.0 and above
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// The id "audio_cache" must match the channel id passed to the builder in
			// getNotificationBuilder, or on 8.0+ the download notification has no channel.
			NotificationChannel channel = new NotificationChannel(
					"audio_cache",
					getString(R.string.audio_manager_notification_channel),
					NotificationManager.IMPORTANCE_LOW
			);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}

		// Make up an empty cache map, we will load from file later
		if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
			cacheMap = new AudioCacheMap(getMaxCacheSize(), deleteListener);

		// Receive status changes of the cache map
		cacheMap.statusListener = internalStatusListener;

		// Set up the receiver
		if (downloaderReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.evretec.airhorn.sounds.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("com.evretec.airhorn.sounds.FileDownloader.broadcast.DOWNLOADING");
			intentFilter.addAction("com.evretec.airhorn.sounds.FileDownloader.broadcast.PROGRESS");
			intentFilter.addAction("com.evretec.airhorn.sounds.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("com.evretec.airhorn.sounds.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null)
				broadcaster.registerReceiver(downloaderReceiver, intentFilter);
		}
		// Set up the saver receiver
		if (saverReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.evretec.airhorn.sounds.AudioCacheSaver.broadcast.SAVED");
			intentFilter.addAction("com.evretec.airhorn.sounds.AudioCacheSaver.broadcast.CANCELLED");
			intentFilter.addAction("com.evretec.airhorn.sounds.AudioCacheSaver.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				broadcaster.registerReceiver(saverReceiver, intentFilter);
				savingFilename = "";
			}
		}
		// Set up the loader receiver
		if (loaderReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.evretec.airhorn.sounds.AudioCacheLoader.broadcast.LOADED");
			intentFilter.addAction("com.evretec.airhorn.sounds.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			intentFilter.addAction("com.evretec.airhorn.sounds.AudioCacheLoader.broadcast.CANCELLED");
			intentFilter.addAction("com.evretec.airhorn.sounds.AudioCacheLoader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				broadcaster.registerReceiver(loaderReceiver, intentFilter);
				loadingFilename = "";
			}
		}
		// Set up the updater receiver
		if (updaterReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.evretec.airhorn.sounds.AudioCacheUpdater.broadcast.SAVED");
			intentFilter.addAction("com.evretec.airhorn.sounds.AudioCacheUpdater.broadcast.CANCELLED");
			intentFilter.addAction("com.evretec.airhorn.sounds.AudioCacheUpdater.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null)
				broadcaster.registerReceiver(updaterReceiver, intentFilter);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();

		// Starting the service is enough to run onCreate and register the receivers.
		if (action.equals("com.evretec.airhorn.sounds.AudioCache.action.START")) {
			// This is a stub to cause the service to call onCreate; that's all
			// There is nothing further we want to do here.
		}
		// Cache saving
		else if (action.equals("com.evretec.airhorn.sounds.AudioCache.action.SAVE_CACHE")) {
			// With no FILENAME extra and no current filename, filename stays null or empty, and
			// startSaver skips the save.
			String filename = intent.getStringExtra("com.evretec.airhorn.sounds.extra.FILENAME");

			// If the filename is null or empty, use current filename
			if (filename == null || filename.length() == 0)
				if (currentFilename != null && currentFilename.length() > 0)
					filename = currentFilename;

			boolean saveOnlyIfChanged = intent.getBooleanExtra("com.evretec.airhorn.sounds.extra.ONLY_IF_CHANGED", false);

			// Save now if this isn't a "save if changed" request or if it is and it's changed
			if (!saveOnlyIfChanged || hasChangedSinceSave())
				saveCache(filename);
		}
		// Cache loading
		else if (action.equals("com.evretec.airhorn.sounds.AudioCache.action.LOAD_CACHE")) {
			String filename = intent.getStringExtra("com.evretec.airhorn.sounds.extra.FILENAME");
			if (filename == null || filename.length() == 0)
				if (currentFilename != null && currentFilename.length() > 0)
					filename = currentFilename;

			// loadFile ignores a null or empty filename, so this request can do nothing.
			loadFile(filename);
		}
		else if (action.equals("com.evretec.airhorn.sounds.AudioCache.action.SET_ITEM")) {
			// Nothing to do
		}
		else if (action.equals("com.evretec.airhorn.sounds.AudioCache.action.DOWNLOAD")) {
			boolean overwrite = intent.getBooleanExtra("com.evretec.airhorn.sounds.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.evretec.airhorn.sounds.extra.AUTOPLAY", false);
			PendingIntent autoplayPendingIntent = intent.getParcelableExtra("com.evretec.airhorn.sounds.extra.AUTOPLAY_INTENT");

			downloadFile(
					intent.getStringExtra("com.evretec.airhorn.sounds.extra.FROM_URI"),
					overwrite,
					autoplay,
					autoplayPendingIntent
			);
		}
		else if (action.equals("com.evretec.airhorn.sounds.AudioCache.action.DELETE")) {
			deleteCachedFile(intent.getStringExtra("com.evretec.airhorn.sounds.extra.FROM_URI"));
		}

		// The system will not recreate the service after killing it; work resumes only through a
		// new start command.
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<>(this);
	}

	// Called when the application's task has been removed
	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public void onDestroy() {
		// Unregister listeners
		if (downloaderReceiver != null) {
			// Receivers are removed before the final save below, so this instance never hears that
			// save's SAVED, CANCELLED or ERROR broadcast.
			broadcaster.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			broadcaster.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			// Clearing savingFilename lets the final save start even if an earlier save of the
			// same name had not reported back.
			savingFilename = "";
		}
		if (loaderReceiver != null) {
			broadcaster.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFilename = "";
		}
		if (updaterReceiver != null) {
			broadcaster.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		// Save the cache if it has changed
		saveCurrentIfChanged();
		// Null out our cache before we exit
		if (cacheMap != null) {
			// The map can stay reachable through the static registry after this service ends.
			// Clearing its listeners stops it from calling back into the destroyed service.
			cacheMap.statusListener = null;
			cacheMap.deleteListener = null;
		}
		cacheMap = null;

		super.onDestroy();
	}

	private void saveCurrentIfChanged() {
		// If the cache has changed since the last save, save it
		if (hasChangedSinceSave()) {
			// Spawn a service to handle saving the cache
			startSaver(currentFilename, cacheMap);
		}
	}

	private void broadcastAlreadyInCache(String fromUri, String toPath) {
		Intent intent = new Intent();
		intent.setAction("com.evretec.airhorn.sounds.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.evretec.airhorn.sounds.extra.FROM_URI", fromUri);
		intent.putExtra("com.evretec.airhorn.sounds.extra.TO_PATH", toPath);
		broadcaster.sendBroadcast(intent);
	}

	final void broadcastDownloaded(String fromUri, String toPath) {
		Intent intent = new Intent();
		intent.setAction("com.evretec.airhorn.sounds.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.evretec.airhorn.sounds.extra.FROM_URI", fromUri);
		intent.putExtra("com.evretec.airhorn.sounds.extra.TO_PATH", toPath);
		broadcaster.sendBroadcast(intent);
	}

	final void broadcastLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.evretec.airhorn.sounds.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.evretec.airhorn.sounds.extra.FILENAME", filename);
		broadcaster.sendBroadcast(intent);
	}

	final void broadcastDeleted(String fromUri, String toPath) {
		Intent intent = new Intent();
		intent.setAction("com.evretec.airhorn.sounds.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.evretec.airhorn.sounds.extra.FROM_URI", fromUri);
		intent.putExtra("com.evretec.airhorn.sounds.extra.TO_PATH", toPath);
		broadcaster.sendBroadcast(intent);
	}

	// Broadcast a cancel
	final void broadcastCancelled(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.evretec.airhorn.sounds.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.evretec.airhorn.sounds.extra.FILENAME", filename);
		broadcaster.sendBroadcast(intent);
	}

	// Broadcast an error
	final void broadcastError() {
		Intent intent = new Intent();
		intent.setAction("com.evretec.airhorn.sounds.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.evretec.airhorn.sounds.extra.FILE", "");
		broadcaster.sendBroadcast(intent);
	}

	// Broadcast an error with a file
	final void broadcastErrorMessage(String filename, String message) {
		Intent intent = new Intent();
		intent.setAction("com.evretec.airhorn.sounds.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.evretec.airhorn.sounds.extra.ERROR_MESSAGE", message);
		intent.putExtra("com.evretec.airhorn.sounds.extra.FILE", filename);
		broadcaster.sendBroadcast(intent);
	}

	final boolean isPending(String url) {
		// A null pendingUrls is treated as empty.
		return pendingUrls != null && url != null && pendingUrls.contains(url);
	}

	/**
	 * Check whether the cache has changed since it was last saved.
	 *
	 * @return boolean, true if we should save the cache because we have changed
	 */
	private boolean hasChangedSinceSave() {
		// Have we saved since we last made a change?  If not, we must be changed
		return lastChangeTime > lastSaveTime;
	}

	/**
	 * Retrieve a cache map from any of the local caches.  This only fetches from internal stored caches
	 * and does not fall through to fetching from the cache file itself.
	 *
	 * @param filename, the cache filename
	 * @return AudioCacheMap, the found cache, or null if non-existent in memory
	 */
	public static AudioCacheMap getCacheMap(String filename) {
		if (filename != null && filename.length() > 0 && cacheMaps != null)
			return cacheMaps.get(filename);
		return null;
	}

	static private void markNotFound(Context context, String filename) {
		if (filename != null && filename.length() > 0) {
			SharedPreferences sp = context.getSharedPreferences(PREFERENCE_FILE, Context.MODE_PRIVATE);
			if (sp != null) {
				SharedPreferences.Editor editor = sp.edit();
				if (editor != null) {
					editor.putBoolean(NOTFOUND_KEY_PREFIX + filename, true);
					// apply writes to disk in the background, but the in-memory preferences change
					// at once, so isNotFound sees the flag immediately.
					editor.apply();
				}
			}
		}
	}

	/**
	 * Save the current cache to the given file
	 *
	 * @param filename, filename to save to
	 */
	final void saveCache(String filename) {
		// Spawn a service to handle saving the cache
		startSaver(filename, cacheMap);
	}

	/**
	 * Start the cache saver service with the filename to save as and the cache to save.  If parameters
	 * are invalid or the filename requested is the name of the already-in-progress save, then the saver
	 * is not started.
	 *
	 * @param filename, the filename to save as
	 * @param cacheMap, the cache map to save
	 */
	private void startSaver(String filename, AudioCacheMap cacheMap) {
		// Only one save per filename runs at a time; a second request for the name being saved is
		// dropped, not queued. savingFilename is cleared by the saver receiver on SAVED, CANCELLED
		// or ERROR.
		if (filename != null && filename.length() > 0 && cacheMap != null && !filename.equals(savingFilename)) {
			Intent intent = new Intent(this, AudioCacheSaver.class);
			// Registered before the saver starts, so getCacheMap(filename) returns this map for as
			// long as the save runs.
			registerCacheMap(filename, cacheMap);
			intent.putExtra("com.evretec.airhorn.sounds.extra.FILENAME", filename);
			savingFilename = filename;
			savingStartTime = System.currentTimeMillis();
			ContextCompat.startForegroundService(this, intent);
		}
	}

	/**
	 * pendingUrls is created here on demand and set back to null whenever it empties, so null and
	 * empty mean the same to isPending.
	 */
	private void addPendingUrl(String url) {
		if (pendingUrls == null)
			pendingUrls = new ArraySet<>();
		pendingUrls.add(url);
	}

	private NotificationCompat.Builder getNotificationBuilder() {
		// Obtain notification builder
		if (notificationBuilder == null) {
			// Built once and reused, so every progress update changes this same builder. It must
			// use the channel id created in onCreate.
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
					"audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(NotificationCompat.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}
		return notificationBuilder;
	}

	/**
	 * Set the size for the given item
	 * @param fromUri, the file URL
	 * @param size, the file size
	 */
	public final void setItemSize(String fromUri, int size) {
		if (cacheMap != null)
			cacheMap.setSize(fromUri, size);
	}

	/**
	 * Set the size and status for the given item
	 * @param fromUri, the file URL
	 * @param size, the file size
	 * @param status, the file status
	 */
	public final void setItemSizeAndStatus(String fromUri, int size, CacheItem.CacheStatus status) {
		if (cacheMap != null)
			cacheMap.setSizeAndStatus(fromUri, size, status);
	}

	/**
	 * Set the status for the given item
	 * @param fromUri, the file URL
	 * @param status, the file status
	 */
	public final void setItemStatus(String fromUri, CacheItem.CacheStatus status) {
		if (cacheMap != null)
			cacheMap.setStatus(fromUri, status);
	}

	@Override
	public final void setStatusListener(AudioCacheController.StatusListener listener) {
		statusListener = listener;
	}

	@Override
	public final void setItemPinned(String fromUri, boolean pinned) {
		if (cacheMap != null)
			cacheMap.setPinned(fromUri, pinned);
	}

	/**
	 * Start a download for the given file
	 *
	 * @param fromUri, the file to download
	 * @param overwrite, whether to overwrite or use existing file
	 * @param autoplay, whether to autoplay when finished, if the file has been downloaded
	 * @param autoplayIntent, the pending intent to send when the download has finished
	 */
	public final boolean downloadFile(String fromUri, boolean overwrite, boolean autoplay,
	                                  PendingIntent autoplayIntent) {
		// If this is currently in pending downloads, ignore with a success code
		if (isPending(fromUri))
			return true;

		// Grab a foreground notification status
		NotificationCompat.Builder builder = getNotificationBuilder();
		// Foreground and the counter are raised before the cache and network checks; the
		// already-cached, no-network and invalid-URI paths below release them again.
		startForegroundNotification(builder.setContentText("").build());

		if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
			// If instructed to use cached file and we have it, just return it
			if (!overwrite && cacheMap.isCached(fromUri)) {
				String toPath = cacheMap.getPath(fromUri);
				// An entry marked cached whose file no longer exists falls through to a fresh
				// download.
				if (new File(toPath).exists()) {
					// Update cache to indicate cached
					cacheMap.setStatus(fromUri, CacheItem.CacheStatus.READY);
					broadcastAlreadyInCache(fromUri, toPath);
					releaseForegroundIfIdle();
					return true;
				}
			}
			// If the network is available, go ahead with download
			if (NetworkChecker.isAvailable()) {
				// Update cache to indicate pending download
				cacheMap.setStatus(fromUri, CacheItem.CacheStatus.QUEUED);

				// Create directory if doesn't exist
				new File(cacheMap.getDirectory()).mkdirs();
				String filename = cacheMap.allocatePath(fromUri);
				cacheMap.setPath(fromUri, filename);

				Intent intent = new Intent(this, FileDownloader.class);
				intent.putExtra("com.evretec.airhorn.sounds.extra.FROM_URI", fromUri);
				intent.putExtra("com.evretec.airhorn.sounds.extra.TO_PATH", cacheMap.getPath(fromUri));
				intent.putExtra("com.evretec.airhorn.sounds.extra.ACCEPT_HEADER", "audio/*");
				intent.putExtra("com.evretec.airhorn.sounds.extra.AUTOPLAY", autoplay);
				intent.putExtra("com.evretec.airhorn.sounds.extra.AUDIO_CACHE_FILENAME", currentFilename);
				intent.putExtra("com.evretec.airhorn.sounds.extra.TIMESTAMP", System.currentTimeMillis());
				if (autoplayIntent != null)
					intent.putExtra("com.evretec.airhorn.sounds.extra.AUTOPLAY_INTENT", autoplayIntent);

				// The downloader always receives false here; the caller's overwrite flag only
				// decides, above, whether an existing cached file is reused.
				intent.putExtra("com.evretec.airhorn.sounds.extra.OVERWRITE", false);

				// Unacceptable MIME types
				ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
				unacceptableMimeTypes.add("text/html");
				intent.putStringArrayListExtra("com.evretec.airhorn.sounds.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

				startService(intent);

				// The URL is added only after the downloader is started, so the isPending check at
				// the top returns early for repeats until a receiver removes the URL again.
				addPendingUrl(fromUri);
				return true;
			}
		}
		releaseForegroundIfIdle();
		return false;
	}

	// Lower the count raised by a download request that started no download
	private void releaseForegroundIfIdle() {
		activeDownloads--;
		if (activeDownloads <= 0) {
			activeDownloads = 0;
			stopForeground(true);
		}
	}

	@Override
	public final boolean downloadFileSimple(String url) {
		return downloadFile(url, false, false, null);

	}

	@Override
	public final boolean deleteCachedFile(final String filename) {
		// Returns false for null, empty, unknown or uncached entries.
		if (cacheMap != null && filename != null && filename.length() > 0
				&& cacheMap.isCached(filename)) {
			// Look up the path of the cached file
			final String fname = cacheMap.getPath(filename);
			if (fname != null && fname.length() > 0) {
				if (new File(fname).exists()) {
					new FileDeleter(new FileDeleter.DeleteCallback() {
						@Override
						public void onDeleteResult(boolean deleted) {
							if (deleted) {
								cacheMap.setPinned(filename, false);
								cacheMap.setStatus(filename, CacheItem.CacheStatus.READY);
								broadcastDeleted(filename, fname);
							}
							else
								broadcastErrorMessage(filename, getString(R.string.unable_to_delete_file, fname));
						}
					}).execute(fname);
				} else {
					// The file is already gone, so the entry is reset without a DELETED broadcast.
					cacheMap.setPinned(filename, false);
					cacheMap.setStatus(filename, CacheItem.CacheStatus.READY);
				}
			}
			// Returns true even when no path is recorded and nothing was deleted.
			return true;
		}
		return false;
	}

	@Override
	public final CacheItem getCacheItem(String fromUri) {
		if (cacheMap != null)
			return cacheMap.getItem(fromUri);
		// Never returns null; without a map, callers get CacheItem.empty().
		return CacheItem.empty();
	}

	@Override
	public final boolean isItemPresent(String fromUri) {
		if (cacheMap != null)
			return cacheMap.hasItem(fromUri);
		return false;
	}

	@Override
	public final boolean isItemCached(String fromUri) {
		if (cacheMap != null)
			return cacheMap.isCached(fromUri);
		return false;
	}

	@Override
	public final String getItemPath(String fromUri) {
		if (cacheMap != null)
			return cacheMap.getPath(fromUri);
		return "";
	}

	@Override
	public final String getItemFilename(String fromUri) {
		if (cacheMap != null)
			return cacheMap.getFilename(fromUri);
		return "";
	}

	@Override
	public final String getCacheDirectory() {
		if (cacheMap != null)
			return cacheMap.getDirectory();
		return "";
	}

	/**
	 * Switch cache map to given cache file, merging the current cache into it if so instructed
	 * @param filename, the cache filename to switch to
	 * @param mergeFromCurrent, whether to merge the current cache map into the one switched to
	 */
	final void switchCacheFile(String filename, boolean mergeFromCurrent) {
		// Get cache map
		AudioCacheMap cacheMap = getCacheMap(filename);

		// Try to reload
		if (cacheMap == null) {
			// When the map is not registered, a fresh empty map becomes current and is registered
			// before loading is requested. loadFile does nothing while loadingFilename still
			// equals filename, and the LOADED handler clears loadingFilename only after calling
			// this method.
			this.cacheMap = cacheMap = new AudioCacheMap(getMaxCacheSize(), deleteListener);
			cacheMap.statusListener = internalStatusListener;
			registerCacheMap(filename, this.cacheMap);
			loadFile(filename);
		}
		else {
			// Set required handlers and assign from map
			cacheMap.deleteListener = deleteListener;
			cacheMap.statusListener = internalStatusListener;
			// If we were requested to merge and our cache exists, merge it into map to be set
			if (mergeFromCurrent && this.cacheMap != null && cacheMap != this.cacheMap)
				cacheMap.mergeFrom(this.cacheMap);
			// Set new current cache map
			this.cacheMap = cacheMap;
		}

		// Update current cache filename
		currentFilename = filename;
	}

	/**
	 * Load a file from the given filename
	 */
	final void loadFile(String filename) {
		if (filename != null && filename.length() > 0) {
			// A load already running for the same filename is not started twice. loadingFilename
			// goes back to "" in the loader receiver on LOADED for the current file, CANCELLED,
			// ERROR or not-found.
			if (!filename.equals(loadingFilename)) {
				// While a save runs, the load waits for it; the saver receiver starts it then
				if (savingFilename != null && savingFilename.length() > 0) {
					pendingLoadFilename = filename;
					return;
				}
				Intent intent = new Intent(this, AudioCacheLoader.class);
				intent.putExtra("com.evretec.airhorn.sounds.extra.FILENAME", filename);

				loadingFilename = filename;
				startService(intent);

				// If this was the pending filename, remove that pending notice
				if (filename.equals(pendingLoadFilename))
					pendingLoadFilename = "";
			}
		}
	}

	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.evretec.airhorn.sounds.AudioCacheLoader.broadcast.LOADED".equals(action)) {

				String filename = intent.getStringExtra("com.evretec.airhorn.sounds.extra.FILENAME");

				// Special handling for MERGE_AND_DELETE
				if (filename != null && filename.length() > 0) {
					if (intent.getBooleanExtra("com.evretec.airhorn.sounds.extra.MERGE_AND_DELETE", false)) {
						// A file equal to currentFilename is never merged into itself. For it,
						// this flag is ignored, nothing is broadcast and loadingFilename is left
						// unchanged.
						boolean mergeAndDelete = false;

						// Don't merge our current
						if (!filename.equals(currentFilename)) {
							AudioCacheMap mergeCacheMap = getCacheMap(filename);
							// If the loaded file's map is not in the registry, nothing is merged,
							// deleted or marked, and no LOADED is broadcast.
							if (mergeCacheMap != null) {
								mergeCacheMap.deleteListener = deleteListener;
								mergeCacheMap.statusListener = internalStatusListener;
								if (mergeCacheMap != cacheMap && cacheMap != null)
									mergeCacheMap.mergeFrom(cacheMap);
								// The merged map becomes the current map and is registered
								// under currentFilename, not under its own name. Its own
								// registry entry is removed further down.
								cacheMap = mergeCacheMap;
								registerCacheMap(currentFilename, cacheMap);

								// Attempt a delete of the external file
								File mergedFile = getFileStreamPath(filename);
								// getFileStreamPath resolves the name inside the app's private
								// files directory. The delete runs only after the merge, and its
								// result is not waited for. The file is then marked not found so
								// isNotFound reports it as absent from now on.
								String mergedPath = mergedFile.getAbsolutePath();
								if (mergedFile.exists())
									// The result of the delete is not used
									new FileDeleter(new FileDeleter.DeleteCallback() {
										@Override
										public void onDeleteResult(boolean success) {
										}
									}).execute(mergedPath);

								// The merge has been done
								mergeAndDelete = true;

								// Mark the merged file as not found
								markNotFound(AudioCacheService.this, filename);

								// Drop the merged file's cache map from the registry
								if (cacheMaps != null)
									cacheMaps.remove(filename);
							}
						}

						// If the merge has been done, broadcast that we're done for the filename
						if (mergeAndDelete) {
							// Bumping lastChangeTime makes hasChangedSinceSave true, so the merged
							// contents are written by the next saveCurrentIfChanged or
							// ONLY_IF_CHANGED save.
							lastChangeTime = System.currentTimeMillis();

							broadcastLoaded(filename);
						}
					}
					// For non-special normal handling (currentFilename, or the file being loaded)
					else if (filename.equals(currentFilename) || filename.equals(loadingFilename)) {
						// Make whatever adjustments are necessary to reflect the request filename
						switchCacheFile(filename, true);

						// If this was the pending filename, remove that pending notice
						if (filename.equals(pendingLoadFilename))
							pendingLoadFilename = "";

						// Mark as changed and broadcast loaded
						lastChangeTime = System.currentTimeMillis();

						broadcastLoaded(filename);

						// Null out internally
						loadingFilename = "";
					}
				}
			}
			else if ("com.evretec.airhorn.sounds.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String file = intent.getStringExtra("com.evretec.airhorn.sounds.extra.FILENAME");
				// A cancel is reported only for the load this service is tracking. Cancels for
				// other filenames are dropped silently.
				if (file != null && file.equals(loadingFilename)) {
					broadcastCancelled(file);

					// Null out internally
					loadingFilename = "";
				}
			}
			else if ("com.evretec.airhorn.sounds.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String file = intent.getStringExtra("com.evretec.airhorn.sounds.extra.FILENAME");
				// For a merge source that is missing, the file is only marked not found;
				// loadingFilename is left as it is and no error is broadcast.
				if (intent.getBooleanExtra("com.evretec.airhorn.sounds.extra.MERGE_AND_DELETE", false)) {
					// Mark merged file as not found
					markNotFound(AudioCacheService.this, file);
				}
				// Otherwise, handle normal not found
				else if (file != null && file.equals(loadingFilename)) {
					broadcastError();
					// Null out internally
					loadingFilename = "";
				}
			}
			else if ("com.evretec.airhorn.sounds.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String file = intent.getStringExtra("com.evretec.airhorn.sounds.extra.FILENAME");
				// Ignore errors of a merge and delete
				if (!intent.getBooleanExtra("com.evretec.airhorn.sounds.extra.MERGE_AND_DELETE", false)) {
					// Handle normal error
					if (file != null && file.equals(loadingFilename)) {
						broadcastError();
						// Null out internally
						loadingFilename = "";
					}
				}
			}
		}
	}

	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.evretec.airhorn.sounds.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String filename = intent.getStringExtra("com.evretec.airhorn.sounds.extra.FILENAME");
				if (filename != null && filename.equals(savingFilename)) {
					// Update last-saved time to when this save started
					lastSaveTime = savingStartTime;

					// Broadcast that we've finished saving
					Intent intentReply = new Intent();
					intentReply.setAction("com.evretec.airhorn.sounds.AudioCache.broadcast.SAVED");
					intentReply.addCategory(Intent.CATEGORY_DEFAULT);
					intentReply.putExtra("com.evretec.airhorn.sounds.extra.FILENAME", filename);
					broadcaster.sendBroadcast(intentReply);

					// Null out internally; this lets startSaver accept this name again.
					savingFilename = "";

					// If we had a pending load during that time, do it now
					if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
						// A load requested while a save was running waits until that save ends,
						// whether it succeeded, was cancelled or failed.
						loadFile(pendingLoadFilename);
						pendingLoadFilename = "";
					}
				}
			}
			else if ("com.evretec.airhorn.sounds.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.evretec.airhorn.sounds.extra.FILENAME");
				if (filename != null && filename.equals(savingFilename)) {
					// Notify that we've cancelled
					broadcastCancelled(filename);

					// Null out internally
					savingFilename = "";

					// If we had a pending load during that time, do it now
					if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
						loadFile(pendingLoadFilename);
						pendingLoadFilename = "";
					}
				}
			}
			else if ("com.evretec.airhorn.sounds.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.evretec.airhorn.sounds.extra.FILENAME");
				if (filename != null && filename.equals(savingFilename)) {
					// Notify that there was an error
					broadcastError();

					// Null out internally
					savingFilename = "";

					// If we had a pending load during that time, do it now
					if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
						loadFile(pendingLoadFilename);
						pendingLoadFilename = "";
					}
				}
			}
		}
	}

	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Whether the download was made for the current cache file
			String intentFilename = intent.getStringExtra("com.evretec.airhorn.sounds.extra.AUDIO_CACHE_FILENAME");
			// Compares against the cache filename stamped into the request by downloadFile. If
			// currentFilename has changed since then, the download is treated as belonging to
			// another cache file and is also handed to the updater below.
			boolean isOurDownload = intentFilename != null && intentFilename.equals(currentFilename);

			if ("com.evretec.airhorn.sounds.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra("com.evretec.airhorn.sounds.extra.FROM_URI");

				if (fromUri != null && fromUri.length() > 0) {
					// Mark as downloading
					if (isOurDownload || cacheMap.hasItem(fromUri)) {
						String toUri = intent.getStringExtra("com.evretec.airhorn.sounds.extra.TO_PATH");

						cacheMap.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADING);
						// Make sure we add to pending so that a future DOWNLOADED will know
						// that we're expecting it.
						addPendingUrl(fromUri);

						// Broadcast "downloading" while we're here
						Intent intentDownloading = new Intent();
						intentDownloading.setAction("com.evretec.airhorn.sounds.AudioCache.broadcast.DOWNLOADING");
						intentDownloading.addCategory(Intent.CATEGORY_DEFAULT);
						intentDownloading.putExtra("com.evretec.airhorn.sounds.extra.FROM_URI", fromUri);
						intentDownloading.putExtra("com.evretec.airhorn.sounds.extra.TO_PATH", toUri);
						broadcaster.sendBroadcast(intentDownloading);
					}
				}
			}

			if ("com.evretec.airhorn.sounds.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String fromUri = intent.getStringExtra("com.evretec.airhorn.sounds.extra.FROM_URI");

				if (fromUri != null && fromUri.length() > 0) {
					// If we are a download for our own caching or if it has an already downloaded cache entry,
					// process using the AudioCacheMap
					if (isOurDownload || cacheMap.hasItem(fromUri)) {
						String toUri = intent.getStringExtra("com.evretec.airhorn.sounds.extra.TO_PATH");

						// Pin this entry as it has just been downloaded
						// Also mark the status as downloaded
						cacheMap.setPinned(fromUri, true);
						cacheMap.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);

						// Play now!
						if (intent.getBooleanExtra("com.evretec.airhorn.sounds.extra.AUTOPLAY", false)) {
							// Trigger the pending playback intent
							PendingIntent pendingIntent = intent.getParcelableExtra("com.evretec.airhorn.sounds.extra.AUTOPLAY_INTENT");
							if (pendingIntent != null) {
								try {
									// A cancelled pending intent means playback is skipped; the
									// download still counts as finished.
									pendingIntent.send();
								} catch (PendingIntent.CanceledException e) {
									// Ignored
								}
							}
						}

						// If this is our download or if this is pending,
						// Decrement active downloads now in progress
						boolean removeActive = isOurDownload || isPending(fromUri);

						// Remove the URL from pending
						if (pendingUrls != null) {
							// removeActive was taken above, before this removal, because isPending
							// returns false once the URL has left the set.
							pendingUrls.remove(fromUri);
							if (pendingUrls.isEmpty())
								pendingUrls = null;
						}

						// Broadcast that the download has finished
						broadcastDownloaded(fromUri, toUri);

						// Remove active downloads
						if (removeActive) {
							activeDownloads--;

							// If we no longer have active downloads then we remove our service as a foreground service
							if (activeDownloads <= 0) {
								// Clamped because the count can be lowered by more releases than
								// there were increments, and a negative count would keep later
								// downloads from ever reaching zero here.
								activeDownloads = 0;
								// We always check if we have unsaved changes
								saveCurrentIfChanged();
								// Passing true also removes the download notification. Unsaved
								// changes are handed to the saver first, so the saver starts while
								// this service is still in the foreground.
								stopForeground(true);
							}
						}
					}

					// A download for another cache file is recorded by the cache updater
					if (!isOurDownload) {
						// This runs even when the block above has already updated the current map
						// for the same URL. In that case the other cache file is recorded by the
						// updater as well.
						String filename = intent.getStringExtra("com.evretec.airhorn.sounds.extra.TO_PATH");

						if (intentFilename != null && !intentFilename.isEmpty() &&
								fromUri != null && !fromUri.isEmpty() &&
								filename != null && !filename.isEmpty()) {
							// Include all extras we received along with the cache filename, key and path
							Intent serviceIntent = new Intent(
									"com.evretec.airhorn.sounds.AudioCacheUpdater.action.SET_DOWNLOADED", null,
									getApplicationContext(), AudioCacheUpdater.class);
							if (intent != null)
								serviceIntent.putExtras(intent.getExtras());

							// Put after putExtras so these values replace any same-named extras
							// copied from the downloader broadcast; the downloader's TO_PATH
							// travels on as PATH.
							serviceIntent.putExtra("com.evretec.airhorn.sounds.extra.AUDIO_CACHE_FILENAME", intentFilename);
							serviceIntent.putExtra("com.evretec.airhorn.sounds.extra.KEY", fromUri);
							serviceIntent.putExtra("com.evretec.airhorn.sounds.extra.PATH", filename);

							// Start the updater as a foreground service
							ContextCompat.startForegroundService(AudioCacheService.this, serviceIntent);
						}
					}
				}
			}
			else if ("com.evretec.airhorn.sounds.FileDownloader.broadcast.PROGRESS".equals(action)) {
				// Notify that there is progress
				String fromUri = intent.getStringExtra("com.evretec.airhorn.sounds.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					// If we are a download for our own caching or if it has an already downloaded cache entry,
					// process using the AudioCacheMap
					if (isOurDownload || cacheMap.hasItem(fromUri)) {
						long progress = intent.getLongExtra("com.evretec.airhorn.sounds.extra.PROGRESS_BYTES", 0);
						long total = intent.getLongExtra("com.evretec.airhorn.sounds.extra.TOTAL_BYTES", 0);
						String filename = intent.getStringExtra("com.evretec.airhorn.sounds.extra.TO_PATH");

						// Parse out the filename
						if (filename == null)
							filename = "";
						else {
							// Keeps only the last path segment for display. For example,
							// "/data/cache/horn.mp3" becomes "horn.mp3". Backslash is tried only
							// when there is no forward slash, and a name with neither is kept
							// whole.
							int index = filename.lastIndexOf('/');
							if (index < 0)
								index = filename.lastIndexOf('\\');
							if (index >= 0)
								filename = filename.substring(index + 1);
						}

						// Update the progress in our notification builder
						NotificationCompat.Builder builder = getNotificationBuilder();
						Notification notification =
								builder.setContentText(filename).setProgress((int)total, (int)progress, false).build();
						// Uses the same id as startForeground, so each progress update replaces
						// the foreground notification instead of adding a new one.
						notificationManager.notify(R.id.audio_download_notification, notification);
					}
				}
			}
			else if ("com.evretec.airhorn.sounds.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.evretec.airhorn.sounds.extra.FROM_URI");

				if (fromUri != null && fromUri.length() > 0) {
					// If we are a download for our own caching or if it has an already downloaded cache entry,
					// process using the AudioCacheMap
					if (isOurDownload || cacheMap.hasItem(fromUri)) {
						cacheMap.setStatus(fromUri, CacheItem.CacheStatus.CANCELLED);

						// Release the download if it is ours or pending
						if (isOurDownload || isPending(fromUri)) {
							// Remove the URL from pending
							if (pendingUrls != null) {
								pendingUrls.remove(fromUri);
								if (pendingUrls.isEmpty())
									pendingUrls = null;
							}

							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveCurrentIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			}
			else if ("com.evretec.airhorn.sounds.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.evretec.airhorn.sounds.extra.FROM_URI");

				if (fromUri != null && fromUri.length() > 0) {
					// If we are a download for our own caching or if it has an already downloaded cache entry,
					// process using the AudioCacheMap
					if (isOurDownload || cacheMap.hasItem(fromUri)) {
						cacheMap.setStatus(fromUri, CacheItem.CacheStatus.ERROR);

						String errorMessage = intent.getStringExtra("com.evretec.airhorn.sounds.extra.ERROR_MESSAGE");
						if (errorMessage != null && errorMessage.length() > 0) {
							// Broadcast that there is an error with String
							Intent intentError = new Intent();
							intentError.setAction("com.evretec.airhorn.sounds.AudioCache.broadcast.ERROR");
							intentError.addCategory(Intent.CATEGORY_DEFAULT);
							intentError.putExtra("com.evretec.airhorn.sounds.extra.ERROR_MESSAGE", errorMessage);
							intentError.putExtra("com.evretec.airhorn.sounds.extra.FILE", fromUri);
							broadcaster.sendBroadcast(intentError);
						} else {
							// Broadcast that there is an error
							broadcastError();
						}

						// Release the download if it is ours or pending
						if (isOurDownload || isPending(fromUri)) {
							// Remove the URL from pending
							if (pendingUrls != null) {
								pendingUrls.remove(fromUri);
								if (pendingUrls.isEmpty())
									pendingUrls = null;
							}

							// Decrement active downloads in progress
							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveCurrentIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			}
		}
	}

	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.evretec.airhorn.sounds.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String fromUri = intent.getStringExtra("com.evretec.airhorn.sounds.extra.KEY");
				if (fromUri != null && fromUri.length() > 0) {
					String toUri = intent.getStringExtra("com.evretec.airhorn.sounds.extra.PATH");

					// Play now!
					if (intent.getBooleanExtra("com.evretec.airhorn.sounds.extra.AUTOPLAY", false)) {
						// Trigger the pending playback intent
						PendingIntent pendingIntent = intent.getParcelableExtra("com.evretec.airhorn.sounds.extra.AUTOPLAY_INTENT");
						if (pendingIntent != null) {
							try {
								pendingIntent.send();
							} catch (PendingIntent.CanceledException e) {
								// Ignored
							}
						}
					}

					// If this download is pending, release it; in either case broadcast downloaded
					if (isPending(fromUri)) {
						// Remove the URL from pending
						if (pendingUrls != null) {
							// SAVED broadcasts DOWNLOADED for every key, pending or not. Only a
							// pending key also releases an active download.
							pendingUrls.remove(fromUri);
							if (pendingUrls.isEmpty())
								pendingUrls = null;
						}

						// Broadcast that the download has finished
						broadcastDownloaded(fromUri, toUri);

						// Remove one active download from pending downloads
						activeDownloads--;

						// If we no longer have active downloads then we remove our service as a foreground service
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							// We always check if we have unsaved changes
							saveCurrentIfChanged();
							stopForeground(true);
						}
					} else {
						// Broadcast that the download has finished
						broadcastDownloaded(fromUri, toUri);
					}
				}
			} else if ("com.evretec.airhorn.sounds.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.evretec.airhorn.sounds.extra.KEY");
				if (fromUri != null && fromUri.length() > 0) {
					// Remove the URL from pending
					if (isPending(fromUri)) {
						if (pendingUrls != null) {
							pendingUrls.remove(fromUri);
							if (pendingUrls.isEmpty())
								pendingUrls = null;
						}

						// Remove one active download from pending downloads
						activeDownloads--;

						// If we no longer have active downloads then we remove our service as a foreground service
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							// We always check if we have unsaved changes
							saveCurrentIfChanged();
							stopForeground(true);
						}
					}
				}
			} else if ("com.evretec.airhorn.sounds.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.evretec.airhorn.sounds.extra.KEY");
				if (fromUri != null && fromUri.length() > 0) {
					// Remove the URL from pending
					if (isPending(fromUri)) {
						if (pendingUrls != null) {
							pendingUrls.remove(fromUri);
							if (pendingUrls.isEmpty())
								pendingUrls = null;
						}

						// Remove one active download from pending downloads
						activeDownloads--;

						// If we no longer have active downloads then we remove our service as a foreground service
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							// We always check if we have unsaved changes
							saveCurrentIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}

}
