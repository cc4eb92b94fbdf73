/*
 * Reads the tags of a bundled asset. doInBackground points a MediaMetadataRetriever at the
 * descriptor's byte range and builds a TrackInfo from it, and onPostExecute passes the result to
 * the callback.
 */
package com.ZenbeRel.QiroaahMummarLengkap;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a file bundled in the app's assets: executed with its AssetFileDescriptor,
 * which it closes when done.
 */
public class AssetInfoTask extends MetadataTask<AssetFileDescriptor, TrackInfo> {

	private final TrackInfoCallback callback;

	public AssetInfoTask(TrackInfoCallback callback) {
		this.callback = callback;
	}

	@Override
	protected TrackInfo doInBackground(AssetFileDescriptor... files) {
		AssetFileDescriptor file = files[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// Offset and length are passed because an asset descriptor may cover only part of its
			// underlying file.
			retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
			return new TrackInfo(retriever);
		} catch (RuntimeException e) {
			// An unreadable file gives an empty TrackInfo instead of failing, so the callback
			// still receives a result.
			return TrackInfo.empty();
		} finally {
			FileMetadataTask.release(retriever);
			try {
				file.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onPostExecute(TrackInfo info) {
		callback.onTrackInfo(info);
	}
}
