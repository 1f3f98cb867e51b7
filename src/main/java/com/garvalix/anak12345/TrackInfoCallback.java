/*
 * A single-method listener, so a lambda can receive the tags, or null.
 */
package com.garvalix.anak12345;

/**
 * Told on the main thread of the tags an AssetTrackInfoLoader or UrlTrackInfoTask read from an
 * audio file; null when the file could not be read.
 */
public interface TrackInfoCallback {
	void onTrackInfo(TrackInfo info);
}
