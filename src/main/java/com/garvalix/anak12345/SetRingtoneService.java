/*
 * Sets a track as the default ringtone, notification or alarm sound in the background, one task
 * per start request. onStartCommand reads the extras, counts the request and runs a
 * SetRingtoneTask. The task's doInBackground calls store(), which names the file with fileName()
 * and mimeType(), pulls the audio through copy() and returns a media store uri. It then makes that
 * uri the default and reads the default back to confirm it. onPostExecute broadcasts the outcome
 * on the main thread and stops the service once no task is left.
 */
package com.garvalix.anak12345;

import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Service that sets a track as the ringtone, notification sound or alarm sound. It copies the
 * track's audio (an asset under AUDIO_FOLDER, a file, or a remote file, from the download cache
 * when it is there) into the shared Ringtones, Notifications or Alarms folder, adds it to the
 * media store as that kind of sound and makes it the default one, off the main thread.
 *
 * Start extras: AUDIO_ITEM (the AudioItem), AUDIO_FOLDER, RINGTONE_TYPE (RingtoneManager's
 * TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM). It answers with the RINGTONE_SET broadcast,
 * or ERROR with ERROR_MESSAGE; both carry RINGTONE_TYPE.
 */
public class SetRingtoneService extends Service {

    /**
     * Number of tasks started and not yet finished. It is changed only on the main thread: raised
     * in onStartCommand and lowered in onPostExecute. So a request that arrives while another is
     * still copying keeps the service alive until both have broadcast.
     */
    private int running;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AudioItem item = intent.getParcelableExtra("com.garvalix.anak12345.SetRingtoneService.AUDIO_ITEM");
        String folder = intent.getStringExtra("com.garvalix.anak12345.SetRingtoneService.AUDIO_FOLDER");
        // A missing type extra means a ringtone.
        int type = intent.getIntExtra("com.garvalix.anak12345.SetRingtoneService.RINGTONE_TYPE",
                RingtoneManager.TYPE_RINGTONE);
        // The request is counted before the task starts, so the counter can never reach zero and
        // stop the service while this task is pending.
        running++;
        new SetRingtoneTask(item, folder, type).execute();
        // The system does not recreate the service after its process dies unless start requests
        // are pending, so a lost request is not retried.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service cannot be bound; it is used only through start intents.
        return null;
    }

    /**
     * The result is null when the sound is set, else the error message.
     */
    final class SetRingtoneTask extends AsyncTask<Void, Void, String> {
        private final AudioItem item;
        private final String folder;
        private final int type;

        SetRingtoneTask(AudioItem item, String folder, int type) {
            this.item = item;
            this.folder = folder;
            this.type = type;
        }

        @Override
        protected String doInBackground(Void... params) {
            // Runs on AsyncTask's worker thread; the media store work and the network download
            // both block here.
            try {
                Uri uri = store();
                if (uri == null) {
                    return "Unable to add " + fileName() + " to the media store";
                }
                // Writing the default can quietly fail to take effect, so the value is read back.
                // Any uri other than the one just stored is reported as an error.
                RingtoneManager.setActualDefaultRingtoneUri(SetRingtoneService.this, type, uri);
                if (!uri.equals(RingtoneManager.getActualDefaultRingtoneUri(SetRingtoneService.this, type))) {
                    return "Unable to set " + fileName();
                }
                return null;
            } catch (IOException | SecurityException e) {
                // A SecurityException: changing the default sounds needs the WRITE_SETTINGS permission.
                return e.getMessage() != null ? e.getMessage() : e.toString();
            }
        }

        @Override
        protected void onPostExecute(String error) {
            Intent intent = new Intent(error == null
                    ? "com.garvalix.anak12345.SetRingtoneService.RINGTONE_SET"
                    : "com.garvalix.anak12345.SetRingtoneService.ERROR");
            // Every category on an intent must appear in a receiver's filter, so receivers must
            // list CATEGORY_DEFAULT to hear these broadcasts.
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.garvalix.anak12345.SetRingtoneService.RINGTONE_TYPE", type);
            if (error != null) {
                intent.putExtra("com.garvalix.anak12345.extra.ERROR_MESSAGE", error);
            }
            sendBroadcast(intent);
            // Only the last task still running stops the service, using stopSelf() with no start
            // id.
            if (--running == 0) {
                stopSelf();
            }
        }

        /**
         * Copies the audio into the shared folder for the type and adds it to the media store;
         * returns its media store uri, or null when the store takes no entry.
         */
        private Uri store() throws IOException {
            ContentResolver resolver = getContentResolver();
            String name = fileName();
            // Any type other than notification or alarm, including an unknown value, goes to the
            // Ringtones folder.
            String folderName = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                    : Environment.DIRECTORY_RINGTONES;
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            // A null or empty title falls back to the file name, e.g. "tone1.wav".
            values.put(MediaStore.MediaColumns.TITLE,
                    item.title != null && item.title.length() > 0 ? item.title : name);
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType(name));
            // For each of the three RingtoneManager types exactly one of these flags is true, so
            // the system lists the sound only under that kind.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // The media store owns the file; it is written through the new entry.
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, folderName + "/");
                // A pending entry stays hidden from other apps until IS_PENDING is cleared after
                // the copy, so a half-written file is never offered.
                values.put(MediaStore.MediaColumns.IS_PENDING, 1);
                Uri uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                if (uri == null) {
                    return null;
                }
                OutputStream out = resolver.openOutputStream(uri);
                if (out == null) {
                    // No stream means nothing can be written, so the empty entry is removed and
                    // the caller reports that the store took no entry.
                    resolver.delete(uri, null, null);
                    return null;
                }
                try {
                    copy(out);
                } catch (IOException e) {
                    // A failed copy leaves a partial file. The entry is deleted, and the exception
                    // is rethrown so doInBackground broadcasts its message.
                    out.close();
                    resolver.delete(uri, null, null);
                    throw e;
                }
                out.close();
                ContentValues done = new ContentValues();
                done.put(MediaStore.MediaColumns.IS_PENDING, 0);
                // Clearing IS_PENDING publishes the finished file; only after this is the uri
                // returned to be made the default.
                resolver.update(uri, done, null, null);
                return uri;
            }

            // Before Android Q the file is written directly. The result of mkdirs is not checked;
            // if the folder is missing, FileOutputStream throws FileNotFoundException, which is an
            // IOException.
            File dir = Environment.getExternalStoragePublicDirectory(folderName);
            dir.mkdirs();
            File file = new File(dir, name);
            // A file of the same name in the folder is overwritten.
            OutputStream out = new FileOutputStream(file);
            try {
                copy(out);
            } finally {
                out.close();
            }
            String path = file.getAbsolutePath();
            values.put(MediaStore.MediaColumns.DATA, path);
            // A sound set from the same file before is replaced.
            resolver.delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    MediaStore.MediaColumns.DATA + "=?", new String[]{path});
            // A null result here reaches doInBackground as "Unable to add ... to the media store".
            return resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        }

        /** Writes the track's audio to out. */
        private void copy(OutputStream out) throws IOException {
            HttpURLConnection connection = null;
            InputStream in;
            // There are three sources: an asset, a remote URL (from the cache when a cached copy
            // exists), or a local path.
            if (item.isAsset()) {
                // With folder "sounds" and uri "bell.mp3" the asset opened is "sounds/bell.mp3"; a
                // null or empty folder opens the uri as it is.
                String path = (folder != null && folder.length() > 0) ? folder + "/" + item.uri : item.uri;
                in = getAssets().open(path);
            } else if (item.isRemote()) {
                // A copy already in the download cache is read instead of the network.
                File cached = new File(AudioCacheMap.EMPTY.getFilePath(item.uri));
                if (cached.exists()) {
                    in = new FileInputStream(cached);
                } else {
                    connection = (HttpURLConnection) new URL(item.uri).openConnection();
                    // The connection fails after 15 s without a connection, or 30 s without data
                    // between reads.
                    connection.setConnectTimeout(15000);
                    connection.setReadTimeout(30000);
                    int code = connection.getResponseCode();
                    // Any status other than 200 fails the copy with the code in the message, e.g.
                    // "HTTP 404 ...".
                    if (code != HttpURLConnection.HTTP_OK) {
                        connection.disconnect();
                        throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
                    }
                    in = connection.getInputStream();
                }
            } else {
                String path = item.uri.startsWith("file://") ? item.uri.substring("file://".length()) : item.uri;
                in = new FileInputStream(path);
            }
            try {
                byte[] buffer = new byte[16 * 1024];
                int n;
                // read returns -1 only at end of stream; n can be fewer than the buffer size, so
                // only n bytes are written.
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            } finally {
                // The input and any connection are closed whether or not the copy throws. out
                // belongs to the caller, which closes it.
                in.close();
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }

        /** The last part of the track's path or URL, e.g. "tone1.wav". */
        private String fileName() {
            String path = item.uri;
            int cut = path.indexOf('?');
            if (cut >= 0) {
                path = path.substring(0, cut);
            }
            String name = path.substring(path.lastIndexOf('/') + 1);
            // A uri ending in "/" leaves an empty name, which becomes "sound".
            return name.length() > 0 ? name : "sound";
        }

        private String mimeType(String name) {
            // The item's own type is used only when it is an audio type; otherwise the type comes
            // from the file extension.
            if (item.mimeType != null && item.mimeType.startsWith("audio/")) {
                return item.mimeType;
            }
            // The extension is lowercased because the MIME map uses lowercase keys, so "Tone.WAV"
            // is looked up as "wav". An unknown or missing extension gives "audio/mpeg".
            String extension = MimeTypeMap.getFileExtensionFromUrl(name);
            String type = extension != null
                    ? MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase()) : null;
            return type != null ? type : "audio/mpeg";
        }
    }
}
