/*
 * Saves a parcelled cache map as JSON in internal storage on an AsyncTask, then reports the
 * outcome by broadcast. onStartCommand reads the extras, raises a shared count of pending saves
 * and starts a SaveTask, which writes a temporary file and renames it over the target. On the main
 * thread, onPostExecute broadcasts, lowers the count and stops the service when none remain.
 */
package com.garvalix.anak12345;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;

import org.json.JSONException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

/**
 * Service that writes a cache index (the AUDIO_CACHE extra) as JSON to the app's file named by
 * FILENAME, off the main thread, and answers with the SAVED or ERROR broadcast carrying FILENAME.
 */
public class AudioCacheSaver extends Service {

    /**
     * Saves started but not yet reported; changed only on the main thread, so it needs no locking.
     */
    private int running;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AudioCacheMap cache = intent.getParcelableExtra("com.garvalix.anak12345.extra.AUDIO_CACHE");
        String fileName = intent.getStringExtra("com.garvalix.anak12345.extra.FILENAME");
        running++;
        new SaveTask(cache, fileName).execute();
        // Not restarted after the process is killed, so a save lost that way is not retried.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    final class SaveTask extends AsyncTask<Void, Void, Boolean> {
        private final AudioCacheMap cache;
        private final String fileName;

        SaveTask(AudioCacheMap cache, String fileName) {
            this.cache = cache;
            this.fileName = fileName;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Written to a temporary file first, so a failed write leaves the old file whole.
            File file = new File(getFilesDir(), fileName);
            File temp = new File(getFilesDir(), fileName + ".tmp");
            try {
                Writer writer = new OutputStreamWriter(new FileOutputStream(temp), "UTF-8");
                try {
                    writer.write(cache.toJson());
                } finally {
                    writer.close();
                }
                // renameTo reports failure by returning false rather than throwing, which yields
                // the ERROR broadcast.
                return temp.renameTo(file);
            } catch (IOException | JSONException e) {
                // Discards a partial temporary file; the target file is untouched.
                temp.delete();
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean saved) {
            Intent intent = new Intent(saved
                    ? "com.garvalix.anak12345.AudioCacheSaver.broadcast.SAVED"
                    : "com.garvalix.anak12345.AudioCacheSaver.broadcast.ERROR");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.garvalix.anak12345.extra.FILENAME", fileName);
            sendBroadcast(intent);
            // Two quick starts make the count 2; the first finish leaves 1, and only the second
            // stops the service.
            if (--running == 0) {
                stopSelf();
            }
        }
    }
}
