/*
 * Holds a playlist's descriptive fields and its ordered tracks, with two builders. Loader reads
 * and writes JSON playlist files in the app's files folder, and Expander builds a playlist from
 * parallel string arrays. Each builder has a volatile state that goes from PENDING to RUNNING,
 * then to FINISHED or FAILED. Another thread may set CANCELLED, which the builder checks between
 * steps and does not overwrite at finish. fromJson and toJson define the file format that load and
 * save share.
 */
package com.evretec.airhorn.sounds;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: what it is and its tracks. Playlist files are JSON, kept in the app's private files
 * folder, read and written by a {@link Loader}.
 */
public class Playlist {

	public String id;
	public String title;
	public String description;
	public String author;
	public String category;
	public String version;

	// Tracks in playing order
	public final List<Track> tracks = new ArrayList<>();

	/**
	 * Immutable. The file field is required in the JSON, while title, description and type may be
	 * null.
	 */
	public static class Track {
		public final String file;
		public final String title;
		public final String description;
		public final String type;

		Track(String file, String title, String description, String type) {
			this.file = file;
			this.title = title;
			this.description = description;
			this.type = type;
		}
	}

	/**
	 * Used only by fromJson and Expander, which fill the fields directly.
	 */
	private Playlist() {
	}

	/**
	 * Builds the playlist that the loader has read.
	 *
	 * @param loader, a loader whose load has finished
	 * @param context, the context it was loaded in
	 */
	public Playlist(Loader loader, Context context) {
		// The loader must have finished a load: before that its playlist is null, and reading
		// read.id throws.
		Playlist read = loader.playlist;
		id = read.id;
		title = read.title;
		description = read.description;
		author = read.author;
		category = read.category;
		version = read.version;
		// Only the list is new; the Track objects, whose fields are final, are shared with the
		// loader's playlist.
		tracks.addAll(read.tracks);
	}

	/**
	 * Reads and writes playlist files. The state is written by the playlist manager's main thread
	 * while a load runs on its worker thread.
	 */
	public static class Loader {
		public enum State { PENDING, RUNNING, FINISHED, CANCELLED, FAILED }

		/**
		 * The manager's main thread writes CANCELLED here, and the worker writes the load's
		 * progress; volatile lets each see the other's writes.
		 */
		public volatile State state = State.PENDING;

		// Modification time of the file that was loaded, as System.currentTimeMillis
		public long lastModified;

		// The playlist that was read, or is to be saved
		private Playlist playlist;

		public Loader() {
		}

		public Loader(Playlist playlist) {
			this.playlist = playlist;
		}

		public boolean isCancelled() {
			return state == State.CANCELLED;
		}

		/**
		 * Read a playlist file from the app's files folder.
		 *
		 * @throws java.io.FileNotFoundException if there is no such file
		 * @throws IOException if it cannot be read or is not a playlist
		 */
		public void load(Context context, String filename) throws IOException {
			// A cancel only counts if it arrives after this line, because RUNNING replaces any
			// earlier state.
			state = State.RUNNING;
			File file = context.getFileStreamPath(filename);
			try {
				// This is taken before reading; for a missing file lastModified is 0, and opening
				// the stream then throws FileNotFoundException.
				lastModified = file.lastModified();
				byte[] data = new byte[(int) file.length()];
				try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
					in.readFully(data);
				}
				// A cancel during the read returns here with state CANCELLED and no playlist
				// parsed.
				if (isCancelled())
					return;
				playlist = fromJson(new JSONObject(new String(data, StandardCharsets.UTF_8)));
				// finish keeps CANCELLED if a cancel arrived during parsing, even though playlist
				// is already set.
				finish(State.FINISHED);
			} catch (JSONException e) {
				// A malformed file, or one missing the id, the tracks or a track's file, ends up
				// here.
				finish(State.FAILED);
				throw new IOException("Not a playlist: " + filename, e);
			} catch (IOException e) {
				finish(State.FAILED);
				// FileNotFoundException is rethrown unchanged, so callers can still catch it
				// separately.
				throw e;
			}
		}

		/**
		 * Write the playlist to a file in the app's files folder.
		 */
		public void save(Context context, String filename) throws IOException {
			state = State.RUNNING;
			// The file is opened, and so emptied, before toJson runs.
			try (OutputStream out = new FileOutputStream(context.getFileStreamPath(filename))) {
				out.write(playlist.toJson().toString().getBytes(StandardCharsets.UTF_8));
				finish(State.FINISHED);
			} catch (JSONException | IOException e) {
				finish(State.FAILED);
				throw new IOException("Unable to save playlist " + filename, e);
			}
		}

		// A cancel that came in meanwhile is kept
		private void finish(State end) {
			// Only RUNNING is replaced, so within one run FINISHED, FAILED and CANCELLED are final
			// once reached.
			if (state == State.RUNNING)
				state = end;
		}
	}

	/**
	 * Builds a playlist with the given description and one track per row of the track arrays.
	 */
	public static class Expander {
		public enum State { PENDING, RUNNING, FINISHED, CANCELLED, FAILED }

		public volatile State state = State.PENDING;

		/**
		 * id and title are fixed at construction; the other descriptive fields are set directly
		 * before build.
		 */
		private final String id;
		private final String title;
		public String description;
		public String author;
		public String category;
		public String version;
		/**
		 * Parallel arrays: row i of each one gives track i.
		 */
		private String[] files, titles, descriptions, trackTypes;

		public Expander(String id, String title) {
			this.id = id;
			this.title = title;
		}

		public Expander setTracks(String[] files, String[] titles, String[] descriptions,
		                          String[] trackTypes) {
			this.files = files;
			this.titles = titles;
			this.descriptions = descriptions;
			this.trackTypes = trackTypes;
			return this;
		}

		/**
		 * @return the expanded playlist, or null if cancelled or the track arrays don't line up
		 */
		public Playlist build() {
			// A cancel that comes before build starts is honoured here, before the state becomes
			// RUNNING.
			if (isCancelled())
				return null;
			state = State.RUNNING;
			// For example, files of length 3 with titles of length 2 fails, while four arrays of
			// length 0 pass and give a playlist with no tracks.
			if (files == null || titles == null || descriptions == null || trackTypes == null
					|| titles.length != files.length || descriptions.length != files.length
					|| trackTypes.length != files.length) {
				state = State.FAILED;
				return null;
			}
			Playlist playlist = new Playlist();
			playlist.id = id;
			playlist.title = title;
			playlist.description = description;
			playlist.author = author;
			playlist.category = category;
			playlist.version = version;
			// Cancellation is checked before each row, so a cancel partway stops adding tracks and
			// the check below returns null instead of a partial playlist.
			for (int i = 0; i < files.length && !isCancelled(); i++)
				playlist.tracks.add(new Track(files[i], titles[i], descriptions[i], trackTypes[i]));
			if (isCancelled())
				return null;
			state = State.FINISHED;
			return playlist;
		}

		public void cancel() {
			state = State.CANCELLED;
		}

		public boolean isCancelled() {
			return state == State.CANCELLED;
		}
	}

	// A file without an id or tracks is not a playlist
	private static Playlist fromJson(JSONObject json) throws JSONException {
		Playlist playlist = new Playlist();
		playlist.id = json.getString("id");
		// optString with a null fallback reads an absent key back as null.
		playlist.title = json.optString("title", null);
		playlist.description = json.optString("description", null);
		playlist.author = json.optString("author", null);
		playlist.category = json.optString("category", null);
		playlist.version = json.optString("version", null);
		JSONArray tracks = json.getJSONArray("tracks");
		for (int i = 0; i < tracks.length(); i++) {
			JSONObject track = tracks.getJSONObject(i);
			playlist.tracks.add(new Track(track.getString("file"), track.optString("title", null),
					track.optString("description", null), track.optString("type", null)));
		}
		return playlist;
	}

	private JSONObject toJson() throws JSONException {
		JSONArray trackArray = new JSONArray();
		for (Track track : tracks)
			trackArray.put(new JSONObject().put("file", track.file).put("title", track.title)
					.put("description", track.description).put("type", track.type));
		// org.json's put with a null value leaves the key out, so null fields are written as
		// missing keys and fromJson reads them back as null.
		return new JSONObject().put("id", id).put("title", title).put("description", description)
				.put("author", author).put("category", category).put("version", version)
				.put("tracks", trackArray);
	}
}
