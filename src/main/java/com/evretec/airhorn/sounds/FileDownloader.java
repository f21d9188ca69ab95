/*
 * Handles one download request at a time on the worker thread. It broadcasts DOWNLOADING, opens an
 * HTTP connection to the source URL, rejects error codes and listed MIME types, then streams the
 * body into the target file while sending throttled progress broadcasts. It ends with DOWNLOADED,
 * CANCELLED or ERROR, and deletes the partial file in the last two cases. The stopped flag, set
 * from onDestroy on another thread, is checked between reads to end a download early.
 */
package com.evretec.airhorn.sounds;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Service for downloading a URL into a file. Every broadcast it sends carries the extras of the
 * request.
 */
public class FileDownloader extends IntentService {

	// Least time between progress broadcasts, in milliseconds
	private static final long PROGRESS_INTERVAL = 500;

	// Set when the service is stopped, which ends a download in progress
	private volatile boolean stopped;

	private LocalBroadcastManager broadcaster;

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// onCreate runs before any intent is handled, so every broadcast has a broadcaster.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// onDestroy runs on the main thread while the worker may still be in its read loop; the
		// volatile flag lets the worker see the change.
		stopped = true;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;
		broadcast("DOWNLOADING", intent);
		File file = new File(intent.getStringExtra("com.evretec.airhorn.sounds.extra.TO_PATH"));
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(
					intent.getStringExtra("com.evretec.airhorn.sounds.extra.FROM_URI")).openConnection();
			String accept = intent.getStringExtra("com.evretec.airhorn.sounds.extra.ACCEPT_HEADER");
			if (accept != null)
				connection.setRequestProperty("Accept", accept);
			// getResponseCode sends the request and waits for the headers; a code of 400 or more
			// goes to the IOException catch, which deletes the file and broadcasts ERROR.
			int code = connection.getResponseCode();
			if (code >= 400)
				throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
			// A type such as "text/html; charset=utf-8" is compared without its parameters
			String type = connection.getContentType();
			ArrayList<String> unacceptableTypes =
					intent.getStringArrayListExtra("com.evretec.airhorn.sounds.extra.UNACCEPTABLE_MIME_TYPES");
			// For example, "Text/HTML; charset=utf-8" becomes "text/html" and is rejected if the
			// list holds "text/html"; listed types must be lower case to match.
			if (type != null && unacceptableTypes != null
					&& unacceptableTypes.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT)))
				throw new IOException("Unacceptable MIME type " + type);

			// getContentLength returns -1 when the length is unknown, and that -1 is sent as
			// TOTAL_BYTES.
			long total = connection.getContentLength();
			long progress = 0;
			long lastProgressTime = System.currentTimeMillis();
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
				byte[] buffer = new byte[8192];
				int count;
				// The flag is checked before each read, so a stop takes effect once the current
				// read returns.
				while (!stopped && (count = in.read(buffer)) >= 0) {
					out.write(buffer, 0, count);
					progress += count;
					// Progress goes out at most once per PROGRESS_INTERVAL; the broadcast after
					// the loop always reports the final count.
					if (System.currentTimeMillis() - lastProgressTime >= PROGRESS_INTERVAL) {
						lastProgressTime = System.currentTimeMillis();
						broadcastProgress(intent, progress, total);
					}
				}
			}
			// Both streams are closed by now, so the partial file can be deleted.
			if (stopped) {
				file.delete();
				broadcast("CANCELLED", intent);
				return;
			}
			broadcastProgress(intent, progress, total);
			broadcast("DOWNLOADED", intent);
		} catch (IOException e) {
			// This removes any partial file; if the file was never created, delete just returns
			// false.
			file.delete();
			// The error text goes on a copy of the request, so the request intent itself is left
			// unchanged.
			broadcast("ERROR", new Intent(intent)
					.putExtra("com.evretec.airhorn.sounds.extra.ERROR_MESSAGE", e.toString()));
		} finally {
			if (connection != null)
				connection.disconnect();
		}
	}

	private void broadcastProgress(Intent request, long progress, long total) {
		Intent intent = new Intent(request);
		intent.putExtra("com.evretec.airhorn.sounds.extra.PROGRESS_BYTES", progress);
		intent.putExtra("com.evretec.airhorn.sounds.extra.TOTAL_BYTES", total);
		broadcast("PROGRESS", intent);
	}

	// Send the given broadcast with the extras of the intent
	private void broadcast(String name, Intent extras) {
		// Receivers filter on the prefix plus the name, for example ending in broadcast.PROGRESS,
		// with the default category.
		Intent intent = new Intent("com.evretec.airhorn.sounds.FileDownloader.broadcast." + name);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtras(extras);
		broadcaster.sendBroadcast(intent);
	}
}
