package com.ZenbeRel.QiroaahMummarLengkap;

import android.os.AsyncTask;

/**
 * A track info lookup running in the background: MetadataTask2 for a live stream's status page,
 * FileMetadataTask and AssetInfoTask for a file's tags. A screen keeps the running one so that
 * it can cancel it; a cancelled lookup tells its listener nothing.
 */
public abstract class MetadataTask<Params, Result> extends AsyncTask<Params, Void, Result> {

	/**
	 * Told a stream's status by MetadataTask2, on the main thread.
	 */
	public interface OnTrackInfoListener {
		/**
		 * The stream's status, or TrackInfo2.empty() when the status page gave nothing.
		 */
		void onTrackInfo(TrackInfo2 info);

		/**
		 * Told before onTrackInfo when the status page gave nothing: code -1 with the page's text
		 * when it holds no status line, -3 with it when the line's numbers can't be read, and -2
		 * with the error when the page couldn't be fetched.
		 */
		default void onError(String html, int code) {
		}
	}
}
