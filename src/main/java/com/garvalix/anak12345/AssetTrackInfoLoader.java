/*
 * Reads the tags of one asset on AsyncTask's background thread and hands the result to the main
 * thread in onPostExecute. doInBackground points a MediaMetadataRetriever at the descriptor,
 * readTags pulls three keys through tag, and the release and the descriptor close run in finally
 * on every path. Each constructor sets exactly one of callback and listener, and deliver passes
 * the result to whichever is set.
 */
package com.garvalix.anak12345;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Reads the tags (artist, album, year) of an audio file in the app's assets, off the main
 * thread, for the track-info dialog: execute(descriptor) with the asset opened by
 * AssetManager.openFd. The descriptor is closed when the tags are read.
 *
 * <p>A TrackInfoCallback gets the tags, or null when the file could not be read. A
 * BackgroundTaskListener gets DownloadResult.empty(): a file has no stream status to report.
 */
public class AssetTrackInfoLoader extends AsyncTask<AssetFileDescriptor, Void, TrackInfo> {

	private final TrackInfoCallback callback;
	private final BackgroundTaskListener listener;

	public AssetTrackInfoLoader(TrackInfoCallback callback) {
		this.callback = callback;
		this.listener = null;
	}

	public AssetTrackInfoLoader(BackgroundTaskListener listener) {
		this.callback = null;
		this.listener = listener;
	}

	@Override
	protected TrackInfo doInBackground(AssetFileDescriptor... descriptors) {
		// Only the first descriptor is read; the caller passes one per task.
		AssetFileDescriptor descriptor = descriptors[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// openFd gives a descriptor of the whole package file, so the start offset and length
			// are what select the asset's bytes within it.
			retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
					descriptor.getLength());
			return readTags(retriever);
		} catch (RuntimeException e) {
			// Not an audio file the retriever can read.
			return null;
		} finally {
			// readTags has already produced the result before finally runs, so releasing here does
			// not affect the returned tags.
			release(retriever);
			try {
				descriptor.close();
			} catch (IOException e) {
				// nothing left to do with it
			}
		}
	}

	@Override
	protected void onPostExecute(TrackInfo info) {
		deliver(info, callback, listener);
	}

	/**
	 * The tags of the retriever's data source; a missing tag is "".
	 */
	static TrackInfo readTags(MediaMetadataRetriever retriever) {
		TrackInfo info = new TrackInfo();
		info.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
		info.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
		info.year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
		return info;
	}

	private static String tag(MediaMetadataRetriever retriever, int key) {
		String value = retriever.extractMetadata(key);
		// Surrounding whitespace is trimmed, so a tag made only of spaces also becomes "".
		return (value != null) ? value.trim() : "";
	}

	static void release(MediaMetadataRetriever retriever) {
		try {
			retriever.release();
		} catch (Exception e) {
			// already released
		}
	}

	/**
	 * Hands a file's tags to whichever of the two is set.
	 */
	static void deliver(TrackInfo info, TrackInfoCallback callback, BackgroundTaskListener listener) {
		// Either target may be null; when both are null the result is dropped.
		if (callback != null) {
			callback.onTrackInfo(info);
		}
		if (listener != null) {
			listener.onTaskDone(DownloadResult.empty());
		}
	}
}
