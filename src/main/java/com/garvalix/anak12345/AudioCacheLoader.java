/*
 * Loads a saved cache index for whoever starts this service with a FILENAME extra: each start
 * command gets its own AsyncTask, whose background step reads and parses the file and whose
 * onPostExecute, back on the main thread, broadcasts the outcome. A count of tasks in flight keeps
 * the service alive until the last one has reported.
 */
package com.garvalix.anak12345;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;

import org.json.JSONException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Service that reads the cache index stored in the app's file named by FILENAME, off the main
 * thread, and answers with the LOADED broadcast carrying FILENAME and the index as AUDIO_CACHE,
 * or with ERROR and FILENAME when the file can't be read. A file that does not exist yet loads as
 * an empty index.
 */
public class AudioCacheLoader extends Service {

    /**
     * Tasks started and not yet reported; it changes only in onStartCommand and onPostExecute,
     * which both run on the main thread.
     */
    private int running;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String fileName = intent.getStringExtra("com.garvalix.anak12345.extra.FILENAME");
        running++;
        new LoadTask(fileName).execute();
        // Not sticky: if the process is killed, the load is not retried and no broadcast follows.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    final class LoadTask extends AsyncTask<Void, Void, AudioCacheMap> {
        private final String fileName;

        LoadTask(String fileName) {
            this.fileName = fileName;
        }

        @Override
        protected AudioCacheMap doInBackground(Void... params) {
            File file = new File(getFilesDir(), fileName);
            if (!file.exists()) {
                return new AudioCacheMap();
            }
            try {
                InputStream in = new FileInputStream(file);
                try {
                    // The whole stream is read as text and parsed by AudioCacheMap.fromJson; a
                    // malformed file raises JSONException and ends as the ERROR broadcast.
                    return AudioCacheMap.fromJson(Playlist.PlaylistLoader.readAll(in));
                } finally {
                    in.close();
                }
            } catch (IOException | JSONException e) {
                // Null is the failure signal that onPostExecute turns into ERROR, without the
                // AUDIO_CACHE extra.
                return null;
            }
        }

        @Override
        protected void onPostExecute(AudioCacheMap cache) {
            Intent intent = new Intent(cache != null
                    ? "com.garvalix.anak12345.AudioCacheLoader.broadcast.LOADED"
                    : "com.garvalix.anak12345.AudioCacheLoader.broadcast.ERROR");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.garvalix.anak12345.extra.FILENAME", fileName);
            if (cache != null) {
                intent.putExtra("com.garvalix.anak12345.extra.AUDIO_CACHE", cache);
            }
            sendBroadcast(intent);
            // e.g. two starts before either finishes: running goes to 2, the first result brings
            // it to 1, and the second brings it to 0 and stops the service.
            if (--running == 0) {
                stopSelf();
            }
        }
    }
}
