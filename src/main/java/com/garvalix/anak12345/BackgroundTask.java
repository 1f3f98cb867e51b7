package com.garvalix.anak12345;

import android.os.AsyncTask;

/**
 * Base of the app's background jobs (track info, file deletion, cache file reading and writing,
 * downloads): work off the main thread whose result comes back on it, and which the screens can
 * cancel.
 */
public abstract class BackgroundTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
}
