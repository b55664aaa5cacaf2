/*
 * AsyncTask that deletes the given paths on a worker thread and gives one combined answer to the
 * callback on the main thread.
 */
package com.seldefen.family;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread, then reports on it
 * 
 */
public class FileDeleteTask
	extends AsyncTask<String, Void, Boolean> {

	/**
	 * Told whether every file was deleted
	 */
	public interface FileDeleteCallback {
		void onResult(boolean success);
	}

	private final FileDeleteCallback callback;

	public FileDeleteTask(FileDeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		boolean success = true;
		// &= does not skip later paths, so every file is tried even after a failure; with no paths
		// the answer is true.
		for (String path : paths)
			success &= new File(path).delete();
		return success;
	}

	@Override
	protected void onPostExecute(Boolean success) {
		this.callback.onResult(success);
	}
}
