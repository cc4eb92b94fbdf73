package com.ZenbeRel.QiroaahMummarLengkap;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the path given to execute, off the main thread, then tells its listener on
 * the main thread whether the file is gone.
 */
public class FileCheckTask extends AsyncTask<String, Void, Boolean> {

	public interface FileCheckListener {
		void onFileChecked(boolean success);
	}

	private final FileCheckListener listener;

	public FileCheckTask(FileCheckListener listener) {
		this.listener = listener;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		File file = new File(paths[0]);
		return file.delete() || !file.exists();
	}

	@Override
	protected void onPostExecute(Boolean success) {
		if (listener != null) {
			listener.onFileChecked(success);
		}
	}
}
