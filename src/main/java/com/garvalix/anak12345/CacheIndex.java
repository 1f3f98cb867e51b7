/*
 * Contract for a per-url download cache. Setters create entries, getters fall back to defaults,
 * and each state change is pushed to the StatusListener set through setStatusListener. The cache
 * directory, the final file path and the temp paths together locate a url's audio on disk while it
 * is being downloaded and after it is done.
 */
package com.garvalix.anak12345;

import com.garvalix.anak12345.CacheItem.CacheState;

/**
 * The download cache, keyed by the url of an item's audio. Getters for a url that has no entry
 * return the defaults ("" paths, false, -1, NONE, an empty item); setters create the entry.
 */
public interface CacheIndex {

    /**
     * Told of each change of an entry's state.
     */
    interface StatusListener {
        void onStatusChanged(String url, CacheState state);
    }

    String getCacheDirectory();

    CacheItem getItem(String url);

    boolean contains(String url);

    boolean isCached(String url);

    void setCached(String url, boolean isCached);

    /** The stored playback position in milliseconds, -1 when none is stored. */
    int getIndex(String url);

    void setIndex(String url, int index);

    CacheState getStatus(String url);

    void setStatus(String url, CacheState status);

    /**
     * Writes both the playback position and the state of one entry in a single call.
     */
    void setIndexAndStatus(String url, int index, CacheState status);

    void setTempPath(String url, String tempPath);

    /** Where the url's audio is (or will be) kept in the cache directory. */
    String getFilePath(String url);

    /**
     * Returns the path stored by setTempPath, "" when none; createTempPath derives a new one
     * instead.
     */
    String getTempPath(String url);

    /** The temporary path the downloader writes the url's audio to before it is complete. */
    String createTempPath(String url);

    void setStatusListener(StatusListener l);
}
