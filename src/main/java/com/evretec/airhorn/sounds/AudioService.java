/*
 * Holds the last playlist handed in by either the load or the expand callback; each call simply
 * replaces it, and the field is volatile so other threads see the newest one.
 */
package com.evretec.airhorn.sounds;

/**
 * Receives the playlists that the playlist manager loads and expands. It only keeps the most
 * recent one: nothing in this sound layer plays audio.
 */
public final class AudioService {

	// Most recently loaded or expanded playlist handed in
	static volatile Playlist playlist;

	private AudioService() {
	}

	static void onPlaylistLoaded(Playlist loadedPlaylist) {
		playlist = loadedPlaylist;
	}

	static void onPlaylistExpanded(Playlist expandedPlaylist) {
		playlist = expandedPlaylist;
	}
}
