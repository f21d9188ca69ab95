/*
 * Runs file deletions on an AsyncTask background thread and passes the combined result to the
 * callback on the main thread.
 */
package com.evretec.airhorn.sounds;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread and reports the result on the main thread.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {

	public interface DeleteCallback {
		void onDeleteResult(boolean deleted);
	}

	private final DeleteCallback callback;

	public FileDeleter(DeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		// Every path is tried even after a failure; the result is true only if all were deleted,
		// and also true when no paths are given.
		boolean deleted = true;
		for (String path : paths)
			deleted &= new File(path).delete();
		return deleted;
	}

	@Override
	protected void onPostExecute(Boolean deleted) {
		if (callback != null)
			callback.onDeleteResult(deleted);
	}
}
