/*
 * A plain mutable record that AudioCacheMap owns, changes under its own lock and writes field by
 * field; a new item starts READY, with an empty path, size 0 and unpinned.
 */
package com.evretec.airhorn.sounds;

/**
 * One entry of the audio cache: the file a URL is cached in and where its download stands.
 */
public class CacheItem {

	public enum CacheStatus { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

	// Path of the cached file (empty string if not allocated)
	public String path = "";

	// File size in bytes
	public int size;

	public CacheStatus status = CacheStatus.READY;

	// Pinned items are never dropped to keep the cache within its size
	public boolean pinned;

	/**
	 * @return a new item with no file, for a URL the cache doesn't hold
	 */
	public static CacheItem empty() {
		return new CacheItem();
	}
}
