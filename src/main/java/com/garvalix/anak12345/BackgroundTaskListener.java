/*
 * Single-method callback that hands a parsed DownloadResult to whoever started the task.
 */
package com.garvalix.anak12345;

/**
 * Told on the main thread when a track-info task has its result.
 */
public interface BackgroundTaskListener {
    void onTaskDone(DownloadResult result);
}
