/*
 * Names the steps of a playlist's load, expand and save work, and the outcome each step can end
 * in.
 */
package com.evretec.airhorn.sounds;

/**
 * Status of the playlist manager's work; its name is what is kept in the shared preferences.
 */
public enum PlaylistStatus {
	UNKNOWN,
	LOADING,
	FRESH,
	STALE,
	NOT_FOUND,
	ERROR_LOADING,
	CANCELLED_LOADING,
	EXPANDING,
	EXPANDED,
	ERROR_EXPANDING,
	CANCELLED_EXPANDING,
	SAVING,
	SAVED,
	ERROR_SAVING
}
