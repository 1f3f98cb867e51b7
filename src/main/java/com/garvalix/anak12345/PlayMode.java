/*
 * The two ways to play a remote track: streamed straight away, or saved to the cache first.
 */
package com.garvalix.anak12345;

/**
 * How a remote track is played, as chosen in PodcastPreferences: streamed at once, or downloaded
 * into the cache first and then played from there.
 */
public enum PlayMode {
	STREAM,
	DOWNLOAD
}
