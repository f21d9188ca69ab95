/*
 * Runs playlist work requested by intents on the IntentService worker thread. LOAD reads a
 * playlist file and checks its age, EXPAND rebuilds the current playlist from four string-array
 * resources and may then save it, and SAVE writes the current playlist. CANCEL is caught in
 * onStartCommand on the main thread. Each step records a PlaylistStatus in the status field and in
 * shared preferences, then sends a local broadcast, and error broadcasts carry that status. The
 * latest loaded or expanded playlist lives in a static field and is also passed to AudioService.
 */
package com.evretec.airhorn.sounds;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class PlaylistManager extends IntentService {
	
	/**
	 * Actions sent to the service; onHandleIntent matches them with equals, so senders must use
	 * these exact strings.
	 */
	private static final String ACTION_LOAD = "com.evretec.airhorn.sounds.Audio364140.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.evretec.airhorn.sounds.Audio364140.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.evretec.airhorn.sounds.Audio364140.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.evretec.airhorn.sounds.Audio364140.PlaylistManager.action.CANCEL";
	
	/**
	 * Local broadcast actions sent back; each one carries the default category.
	 */
	private static final String ACTION_PLAYLIST_SAVED = "com.evretec.airhorn.sounds.Audio364140.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_ERROR = "com.evretec.airhorn.sounds.Audio364140.PlaylistManager.broadcast.ERROR";
	private static final String ACTION_PLAYLIST_NOT_LOADED = "com.evretec.airhorn.sounds.Audio364140.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_LOADED = "com.evretec.airhorn.sounds.Audio364140.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED = "com.evretec.airhorn.sounds.Audio364140.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	
	/**
	 * FILENAME is used in both requests and replies, STATUS and PLAYLIST_ID only in replies, and
	 * the rest only in requests.
	 */
	private static final String EXTRA_FILENAME = "com.evretec.airhorn.sounds.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.evretec.airhorn.sounds.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.evretec.airhorn.sounds.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.evretec.airhorn.sounds.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.evretec.airhorn.sounds.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.evretec.airhorn.sounds.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.evretec.airhorn.sounds.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.evretec.airhorn.sounds.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.evretec.airhorn.sounds.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Name of the shared preferences file that holds the last status under the key STATUS.
	 */
	private static final String SHARED_PREFS = "com.evretec.airhorn.sounds.Audio364140.PlaylistManager";
	private static final String PREFS_STATUS = "STATUS";
	
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * The last status this instance set; broadcastError and the PLAYLIST_NOT_LOADED reply read it,
	 * and onDestroy checks it.
	 */
	private volatile PlaylistStatus status;
	/**
	 * This is static so the playlist outlives the service instance, which IntentService stops once
	 * its queue is empty. Later EXPAND and SAVE requests read it from here.
	 */
	private static Playlist currentPlaylist; // Most recently loaded or expanded Playlist
	/**
	 * The current request's loader and expander are kept in fields so onStartCommand and
	 * onDestroy, on the main thread, can cancel them.
	 */
	private volatile Playlist.Loader loader;
	private volatile Playlist.Expander expander;
	/**
	 * Set by a CANCEL and never cleared on this instance, so any later LOAD or EXPAND on the same
	 * instance reports cancellation.
	 */
	private volatile boolean cancelled;
	
	public PlaylistManager() {
		super("PlaylistManager");
		// Only the in-memory status is reset here; the value in shared preferences stays until the
		// first setStatus.
		status = PlaylistStatus.UNKNOWN;
	}
	
	/**
	 * Builds a LOAD request with a max age of 0, so the loaded playlist is never rejected as
	 * stale; the caller starts it.
	 */
	static Intent createLoadIntent(Context context, String input) {
		Intent intent = new Intent(ACTION_LOAD, null, context, PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, input);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Loads a playlist from a file.
	 * @param filename input
	 * @param maxAgeMilliSecs input (0 or less means no age limit)
	 * @return the new <code>Playlist</code> object, or null if it was not loaded
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		Playlist loadedPlaylist = null;
		// A new loader for each load, kept in the field so a CANCEL arriving during the load
		// reaches it.
		loader = new Playlist.Loader();
		if (loader == null) {
			return loadedPlaylist;
		}
		try {
			// The time is taken before loading, so the age is measured from when the load started.
			long currentTime = System.currentTimeMillis();
			// load rethrows FileNotFoundException unchanged, so the first catch below sees a
			// missing file; a bad JSON file arrives as a plain IOException.
			loader.load(this, filename);
			// After a cancel the status is left at LOADING here, and onHandleIntent then sets
			// CANCELLED_LOADING.
			if (loader.isCancelled() || loader.state == Playlist.Loader.State.FAILED) {
				return loadedPlaylist;
			}
			// Example: with maxAgeMilliSecs 86400000 and a file changed 25 hours earlier,
			// ageMilliSecs is 90000000, so the playlist is STALE. A negative age, meaning a
			// modification time in the future, is also treated as stale.
			long ageMilliSecs = currentTime - loader.lastModified;
			// Stale means that too much time has passed since the playlist has been changed.
			if ((maxAgeMilliSecs > 0) && ((ageMilliSecs < 0) || (ageMilliSecs > maxAgeMilliSecs))) {
				setStatus(PlaylistStatus.STALE);
				return loadedPlaylist;
			}
			// FRESH is recorded before AudioService receives the playlist.
			loadedPlaylist = new Playlist(loader, this);
			setStatus(PlaylistStatus.FRESH);
			AudioService.onPlaylistLoaded(loadedPlaylist);
		} catch (FileNotFoundException fnfe) {
			// loadPlaylist returns null for NOT_FOUND, STALE and ERROR_LOADING, and onHandleIntent
			// reports all three with PLAYLIST_NOT_LOADED, carrying that status.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return loadedPlaylist;
	}
	
	/**
	 * Fetches the saved status from the shared preferences.
	 * @param context Context
	 * @return the saved status, or UNKNOWN if none is saved
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// Any Activity or Service can be passed, since both are ContextWrappers that reach the
		// same preferences file saveStatus writes.
		SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
		if ((prefs != null) && prefs.contains(PREFS_STATUS)) {
			// The stored string must exactly match a PlaylistStatus constant name, because valueOf
			// throws for any other name.
			status = 
					PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	public static String getPrefsPrefix() {
		return SHARED_PREFS + ".";
	}
	
	/**
	 * Sets the playlist that later EXPAND and SAVE requests start from.
	 */
	static void setCurrentPlaylist(Playlist currentPlaylist) {
		PlaylistManager.currentPlaylist = currentPlaylist;
	}
	
	private void savePlaylist(Playlist inputPlaylist, String filename) {
		// A null playlist, or a null or empty filename, fails before any file is touched; the
		// error broadcast carries ERROR_SAVING and no playlist id.
		if ((inputPlaylist == null) || (filename == null) || ("".equals(filename))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		// On the SAVE path this status has already been set in onHandleIntent.
		setStatus(PlaylistStatus.SAVING); // could be the second setting of this status
		// A save uses a Loader built around the playlist, and this replaces any earlier load's
		// loader in the field.
		loader = new Playlist.Loader(inputPlaylist);
		if (loader == null) {
			return;
		}
		try {
			loader.save(this, filename);
			// SAVED is recorded before the broadcast, so a receiver that calls isSaving already
			// gets false.
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * The status is kept both in memory and in shared preferences, so the static isLoading,
	 * isSaving and isExpanding checks can read it from other components.
	 */
	private void setStatus(PlaylistStatus status) {
		// The field is set before the preferences write, so an error broadcast that follows reads
		// the new value even if the write fails.
		this.status = status;
		saveStatus(PREFS_STATUS, status);
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	private void saveStatus(String name, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// The enum name is stored, and readStatus turns it back into a status with
				// valueOf.
				editor.putString(name, status.name());
				// commit() writes synchronously on the worker thread, so the new status can be
				// read as soon as setStatus returns.
				editor.commit();
			}
		}
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// This reads the status field, so every caller must call setStatus before broadcastError.
		intent.putExtra(EXTRA_STATUS, status.name());
		// A null filename or id is left out rather than sent as a null extra, so receivers get
		// null from getStringExtra.
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus s = readStatus(context);
		// EXPANDING counts as loading here, and also as saving in isSaving.
		return (s == PlaylistStatus.LOADING) || (s == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * For example, while EXPANDING is stored, isLoading, isSaving and isExpanding all return true;
	 * after EXPANDED, all three return false.
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus s = readStatus(context);
		return (s == PlaylistStatus.SAVING) || (s == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// onCreate runs before any intent reaches onHandleIntent, so every broadcast helper has a
		// manager.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// While SAVING, the loader is left alone so that a save in progress is not marked
		// cancelled.
		if ((status != PlaylistStatus.SAVING) && (loader != null)) {
			// Only an unfinished loader is marked; a FINISHED or FAILED one keeps its state.
			if ((loader.state == Playlist.Loader.State.PENDING) ||
					(loader.state == Playlist.Loader.State.RUNNING)) {
				loader.state = Playlist.Loader.State.CANCELLED;
			}
		}
		if (expander != null) {
			if ((expander.state == Playlist.Expander.State.PENDING) ||
					(expander.state == Playlist.Expander.State.RUNNING)) {
				// build sees the cancel before its next row and returns null.
				expander.cancel();
			}
		}
		super.onDestroy();
	}
	
	/**
	 * Performs playlist management (loading, expanding, saving, or cancelling) in a background
	 * thread, as specified by the action in the first intent received.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
        	// LOADING is recorded before the filename is checked, so isLoading is true from the
        	// start of the request.
        	setStatus(PlaylistStatus.LOADING);
        	String fileName = intent.getStringExtra(EXTRA_FILENAME);
			// The fallback of one day applies only when the extra is missing; createLoadIntent
			// always puts 0, which means no age limit.
			long millisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
        	if ((fileName == null) || ("".equals(fileName))) {
        		setStatus(PlaylistStatus.ERROR_LOADING);
	        	broadcastError(fileName, null);
        		return;
        	}
        	Playlist loadedPlaylist = loadPlaylist(fileName, millisecs);
        	// Cancellation is checked before the null result, so a cancelled load reports
        	// CANCELLED_LOADING rather than PLAYLIST_NOT_LOADED.
        	if ((cancelled) || ((loader != null) && loader.isCancelled()) ||
        			((expander != null) && expander.isCancelled())) {
        		// Any cancel flag, including one on an expander left from an earlier EXPAND, gives
        		// CANCELLED_LOADING even if the playlist loaded. In that case AudioService has
        		// already received it, but currentPlaylist is left unchanged.
        		setStatus(PlaylistStatus.CANCELLED_LOADING);
        		broadcastError(fileName, null);
        		return;
        	} else if (loadedPlaylist == null) {
	        	// The reply carries the status set in loadPlaylist, so receivers can tell
	        	// NOT_FOUND, STALE and ERROR_LOADING apart.
	        	Intent outgoingIntent = new Intent();
	        	outgoingIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
	        	outgoingIntent.addCategory(Intent.CATEGORY_DEFAULT);
	        	outgoingIntent.putExtra(EXTRA_STATUS, status.name());
	        	outgoingIntent.putExtra(EXTRA_FILENAME, fileName);
	        	broadcastManager.sendBroadcast(outgoingIntent);
        		return;
        	} else {
				Intent outgoingIntent = new Intent();
				outgoingIntent.setAction(ACTION_PLAYLIST_LOADED);
				outgoingIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// currentPlaylist is set before the broadcast so receivers can read it with
				// getCurrentPlaylist.
				currentPlaylist = loadedPlaylist;
				outgoingIntent.putExtra(EXTRA_FILENAME, fileName);
				outgoingIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
				broadcastManager.sendBroadcast(outgoingIntent);
        		return;
        	}
        } else if (ACTION_EXPAND.equals(action)) {
        	setStatus(PlaylistStatus.EXPANDING);
        	// The static field is read once here, so this request keeps working on the same
        	// playlist even if it is replaced meanwhile.
        	Playlist sourcePlaylist = currentPlaylist;
        	if (sourcePlaylist == null) {
        		setStatus(PlaylistStatus.ERROR_EXPANDING);
        		broadcastError(null, null);
        		return;
        	}
        	// The source id is kept for the error replies, which name the playlist that failed to
        	// expand.
        	String unexpandedPlaylistId = sourcePlaylist.id;
        	// All four resource id extras must be supplied, because each one is passed to
        	// getStringArray.
        	int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
        	String filename = intent.getStringExtra(EXTRA_FILENAME);
        	// A save is done only when the flag is set and the filename is not empty. A null
        	// filename still passes this test, and savePlaylist then reports ERROR_SAVING.
        	boolean saveAfterExpanding = !"".equals(filename)
        			&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false); 
        	Playlist expandedPlaylist = null;
        	// A CANCEL this instance has already seen stops the expansion before any resource is
        	// read.
        	if (cancelled) {
        		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        		broadcastError(null, sourcePlaylist.id);
        		return;
        	} else {
				Resources res = getResources();
				if (res != null) {
					// The expanded playlist keeps the source id and title, and the other
					// descriptive fields are copied below; only the tracks come from the
					// resources.
					expander = new Playlist.Expander(
							sourcePlaylist.id, sourcePlaylist.title);
					String[] filesArray = null, titlesArray = null,
							descriptionsArray = null, trackTypesArray = null;
					if (expander != null) {
						filesArray = res.getStringArray(filesId);
						titlesArray = res.getStringArray(titlesId);
						descriptionsArray = res.getStringArray(descriptionsId);
						trackTypesArray = res.getStringArray(trackTypesId);
						expander.description = sourcePlaylist.description;
						expander.author = sourcePlaylist.author;
						expander.category = sourcePlaylist.category;
						expander.version = sourcePlaylist.version;
						// build returns null for mismatched arrays or a cancel, and the checks
						// below tell the two apart.
						expandedPlaylist = expander.setTracks(filesArray, titlesArray,
								descriptionsArray, trackTypesArray).build();
					}
				}
        	}
        	
        	// Cancellation is checked before the null result, so a cancelled expansion reports
        	// CANCELLED_EXPANDING rather than ERROR_EXPANDING.
        	if ((expander != null) && expander.isCancelled()) {
        		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        		broadcastError(null, unexpandedPlaylistId);
        		return;
        	} else if (expandedPlaylist == null) {
        		setStatus(PlaylistStatus.ERROR_EXPANDING);
        		broadcastError(null, unexpandedPlaylistId);
        		return;
        	} else {
        		// If a save follows the broadcast, the status then moves on to SAVING, and then to
        		// SAVED or ERROR_SAVING.
        		setStatus(PlaylistStatus.EXPANDED);
        		AudioService.onPlaylistExpanded(expandedPlaylist);
				Intent outgoingIntent = new Intent();
				outgoingIntent.setAction(ACTION_PLAYLIST_EXPANDED);
				outgoingIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// The expanded playlist replaces the current one before the broadcast, and any
				// save that follows uses it.
				currentPlaylist = expandedPlaylist;
				outgoingIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
				broadcastManager.sendBroadcast(outgoingIntent);
        		if (saveAfterExpanding) {
        			// Save the expanded playlist under the given filename.
        			savePlaylist(expandedPlaylist, filename);
        		}
        		return;
        	}
        } else if (ACTION_SAVE.equals(action)) {
        	// A null currentPlaylist is reported by savePlaylist as ERROR_SAVING.
        	setStatus(PlaylistStatus.SAVING);
        	// The field is read once, so a setCurrentPlaylist call during the save does not change
        	// what this request writes.
        	Playlist outputPlaylist = currentPlaylist;
        	String filename = intent.getStringExtra(EXTRA_FILENAME);
        	savePlaylist(outputPlaylist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
        	// Handled in onStartCommand.
        }
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// ACTION_CANCEL is caught here on the main thread rather than in onHandleIntent, because
		// IntentService runs queued intents one at a time on its worker thread, so a queued cancel
		// would only run after the work it was meant to stop.
		if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
			// The flag is set first, so any LOAD or EXPAND check on the worker after this point
			// reports cancellation.
			cancelled = true;
			if (loader != null) {
				// These write the volatile states the worker checks, so a running load or build
				// stops at its next check.
				loader.state = Playlist.Loader.State.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// stopSelf() with no start id stops the service even if intents are still queued;
			// onDestroy then marks any pending or running loader or expander as cancelled.
			stopSelf();
		}
		// The CANCEL intent is passed to super like any other, so it is also queued for
		// onHandleIntent, whose CANCEL branch does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

}
