/*
 * Mutable record of one cached url. Its public fields are read and written directly by the code
 * that keeps the cache. The nested CacheState lists every state an item can be in and maps each
 * one to the status-line string that the screens show.
 */
package com.garvalix.anak12345;

import android.content.Context;

/**
 * One entry of the download cache: the state of a url's audio, whether its file is downloaded,
 * the stored playback position (the index, -1 when none is stored) and the temporary file the
 * downloader writes to.
 */
public class CacheItem {

	/**
	 * Where an item stands in the cache and in playback; sent by name in cache broadcasts.
	 */
	public enum CacheState {
		/**
		 * States travel by name, so renaming a constant changes what is sent and what a receiver
		 * must match.
		 */
		NONE, QUEUED, DOWNLOADING, DOWNLOADED, STREAMING, PLAYING, PAUSED, STOPPED, READY, CANCELLED, ERROR;

		/**
		 * The state as the screens show it in their status line; "" for NONE.
		 */
		public String getDisplayText(Context context) {
			switch (this) {
			case QUEUED:
				return context.getString(R.string.cache_state_queued);
			case DOWNLOADING:
				return context.getString(R.string.cache_state_downloading);
			case DOWNLOADED:
				return context.getString(R.string.cache_state_downloaded);
			case STREAMING:
				return context.getString(R.string.cache_state_streaming);
			case PLAYING:
				return context.getString(R.string.cache_state_playing);
			case PAUSED:
				return context.getString(R.string.cache_state_paused);
			case STOPPED:
				return context.getString(R.string.cache_state_stopped);
			case READY:
				return context.getString(R.string.cache_state_ready);
			case CANCELLED:
				return context.getString(R.string.cache_state_cancelled);
			case ERROR:
				return context.getString(R.string.cache_state_error);
			// NONE lands here, and so would any constant added later without a case; such a state
			// would show as an empty status line.
			default:
				return "";
			}
		}
	}

	public CacheState state = CacheState.NONE;
	public boolean downloaded;
	/**
	 * -1 marks "no stored position"; EpisodeListAdapter shows a position only when it is above 0.
	 */
	public int index = -1;
	/**
	 * Starts as "" rather than null, so a length check needs no null test.
	 */
	public String tempPath = "";

	/**
	 * A fresh item: state NONE, not downloaded, no stored position and no temp path.
	 */
	public static CacheItem empty() {
		return new CacheItem();
	}
}
