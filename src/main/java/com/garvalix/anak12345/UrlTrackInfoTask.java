/*
 * An AsyncTask that reads a remote file's tags in the background through MediaMetadataRetriever
 * and AssetTrackInfoLoader.readTags. On the main thread it hands the result to
 * AssetTrackInfoLoader.deliver, together with whichever receiver was given.
 */
package com.garvalix.anak12345;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.util.HashMap;

/**
 * Reads the tags (artist, album, year) of a remote audio file, off the main thread, for the
 * track-info dialog: execute(url). The file is read from its URL as far as the tags need.
 *
 * <p>A TrackInfoCallback gets the tags, or null when the file could not be read. A
 * BackgroundTaskListener gets DownloadResult.empty(): a file has no stream status to report.
 */
public class UrlTrackInfoTask extends AsyncTask<String, Void, TrackInfo> {

	private final TrackInfoCallback callback;
	private final BackgroundTaskListener listener;

	/**
	 * Each constructor sets exactly one receiver and leaves the other null; deliver gets both.
	 */
	public UrlTrackInfoTask(TrackInfoCallback callback) {
		this.callback = callback;
		this.listener = null;
	}

	public UrlTrackInfoTask(BackgroundTaskListener listener) {
		this.callback = null;
		this.listener = listener;
	}

	@Override
	protected TrackInfo doInBackground(String... urls) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// Only the first URL is read, with an empty header map; any further arguments are
			// ignored.
			retriever.setDataSource(urls[0], new HashMap<String, String>());
			return AssetTrackInfoLoader.readTags(retriever);
		} catch (RuntimeException e) {
			// Unreachable, or not an audio file the retriever can read.
			return null;
		} finally {
			// The retriever is released in finally, so it is released on success and failure
			// alike.
			AssetTrackInfoLoader.release(retriever);
		}
	}

	@Override
	protected void onPostExecute(TrackInfo info) {
		AssetTrackInfoLoader.deliver(info, callback, listener);
	}
}
