/*
 * Runs a MediaMetadataRetriever on the first string passed to execute, off the main thread, and
 * wraps it in a TrackInfo that onPostExecute hands to the callback on the main thread.
 */
package com.ZenbeRel.QiroaahMummarLengkap;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads a file's tags: executed with its path, or with the URL of a remote file.
 */
public class FileMetadataTask extends MetadataTask<String, TrackInfo> {

	private final TrackInfoCallback callback;

	public FileMetadataTask(TrackInfoCallback callback) {
		this.callback = callback;
	}

	@Override
	protected TrackInfo doInBackground(String... paths) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// Remote addresses go through the overload that takes request headers, here an empty
			// map; local paths use the plain one.
			if (AudioItem.isRemoteUri(paths[0])) {
				retriever.setDataSource(paths[0], new HashMap<String, String>());
			} else {
				retriever.setDataSource(paths[0]);
			}
			return new TrackInfo(retriever);
		} catch (RuntimeException e) {
			return TrackInfo.empty();
		} finally {
			// Runs after either return, so the retriever is released whether reading worked or
			// not.
			release(retriever);
		}
	}

	static void release(MediaMetadataRetriever retriever) {
		try {
			retriever.release();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onPostExecute(TrackInfo info) {
		callback.onTrackInfo(info);
	}
}
