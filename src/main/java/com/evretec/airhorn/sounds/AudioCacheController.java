/*
 * Declares what a bound client can do with the audio cache. Most calls take the item's source URL
 * as the key, but file deletion takes a filename and the directory query takes nothing. There is
 * also a single listener slot that is told of status changes.
 */
package com.evretec.airhorn.sounds;

/**
 * What a bound client can ask of the audio cache.
 */
public interface AudioCacheController {

	interface StatusListener {
		void onStatusChanged(String filename, CacheItem.CacheStatus status);
	}

	CacheItem getCacheItem(String fromUri);

	boolean isItemPresent(String fromUri);

	boolean isItemCached(String fromUri);

	String getItemPath(String fromUri);

	String getItemFilename(String fromUri);

	String getCacheDirectory();

	void setItemPinned(String fromUri, boolean pinned);

	boolean downloadFileSimple(String url);

	boolean deleteCachedFile(String filename);

	// Register the listener for status changes of cache items (null to remove it)
	void setStatusListener(StatusListener listener);
}
