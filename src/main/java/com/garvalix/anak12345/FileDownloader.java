/*
 * Service whose onStartCommand either cancels the task for a url or starts a new DownloadTask
 * keyed by that url, ignoring a second start while one is in progress. Tasks run one after another
 * on a static single-thread executor. The task map, onPostExecute and onCancelled are all used on
 * the main thread. Each task broadcasts its progress and outcome, then removes itself from the
 * map, and the service stops once the map is empty.
 */
package com.garvalix.anak12345;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Service that downloads a url into a file over HTTP, one download at a time (on a thread of its
 * own, so the app's other background tasks don't wait for it), and reports as
 * app-wide broadcasts: DOWNLOADING when the transfer starts, PROGRESS with the bytes so far and
 * the total (0 when unknown), then DOWNLOADED, CANCELLED or ERROR. The data goes to a temporary
 * file next to the target, which is renamed to the target once complete.
 *
 * Start extras: FROM_URI, TO_PATH, ACCEPT_HEADER, AUTOPLAY (handed back with DOWNLOADED),
 * OVERWRITE, UNACCEPTABLE_MIME_TYPES (content types that fail the download, e.g. an HTML error
 * page). The CANCEL action with FROM_URI stops that url's download.
 */
public class FileDownloader extends Service {

    private static final int BUFFER_SIZE = 16 * 1024;
    // A PROGRESS broadcast is sent at most this often.
    private static final long PROGRESS_INTERVAL_MILLIS = 250;

    /**
     * Static, so it outlives any one service instance; with one thread, a queued download waits
     * until the one before it ends.
     */
    private static final Executor DOWNLOADS = Executors.newSingleThreadExecutor();

    /**
     * Keyed by url. An entry lives from start until onPostExecute or onCancelled, so its presence
     * both blocks a duplicate start and keeps the service running.
     */
    private final Map<String, DownloadTask> tasks = new HashMap<String, DownloadTask>();

    /**
     * The temporary file a download into toPath writes to.
     */
    public static String getTempPath(String toPath) {
        // /x/ep.mp3 gives /x/ep.mp3.tmp in the same folder, so the final rename stays within one
        // directory.
        return toPath + ".tmp";
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String url = intent.getStringExtra("com.garvalix.anak12345.extra.FROM_URI");
        // Any intent whose action is not CANCEL is treated as a start.
        if ("com.garvalix.anak12345.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            DownloadTask task = tasks.get(url);
            if (task != null) {
                // cancel(true) makes isCancelled() true, which the copy loop checks. A task still
                // queued behind another never runs doInBackground, and it goes straight to
                // onCancelled.
                task.cancel(true);
            }
        } else if (!tasks.containsKey(url)) {
            DownloadTask task = new DownloadTask(
                    url,
                    intent.getStringExtra("com.garvalix.anak12345.extra.TO_PATH"),
                    intent.getStringExtra("com.garvalix.anak12345.extra.ACCEPT_HEADER"),
                    intent.getBooleanExtra("com.garvalix.anak12345.extra.AUTOPLAY", false),
                    intent.getBooleanExtra("com.garvalix.anak12345.extra.OVERWRITE", false),
                    intent.getStringArrayListExtra("com.garvalix.anak12345.extra.UNACCEPTABLE_MIME_TYPES"));
            tasks.put(url, task);
            task.executeOnExecutor(DOWNLOADS);
        }
        // Runs after every command, so a cancel arriving while no task exists stops the service at
        // once.
        stopIfIdle();
        // Not sticky: if the process dies, the service is not recreated and unfinished downloads
        // are not restarted.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void stopIfIdle() {
        if (tasks.isEmpty()) {
            // Cannot race a new start, because onStartCommand and the task callbacks that reach
            // here all run on the main thread.
            stopSelf();
        }
    }

    private void finished(DownloadTask task) {
        // Called only from onPostExecute or onCancelled, after the outcome has been broadcast.
        tasks.remove(task.url);
        stopIfIdle();
    }

    private Intent broadcast(String action, String url, String toPath) {
        Intent intent = new Intent(action);
        // A receiver's intent filter must list CATEGORY_DEFAULT to match these broadcasts.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Every broadcast carries the url and target path, so receivers can tell different
        // downloads apart.
        intent.putExtra("com.garvalix.anak12345.extra.FROM_URI", url);
        intent.putExtra("com.garvalix.anak12345.extra.TO_PATH", toPath);
        return intent;
    }

    /**
     * One download. Progress values are {bytes so far, total bytes}; the first one announces the
     * start of the transfer. The result is null on success, else the error message.
     */
    final class DownloadTask extends AsyncTask<Void, Long, String> {
        final String url;
        final String toPath;
        final String accept;
        final boolean autoplay;
        final boolean overwrite;
        final ArrayList<String> unacceptableTypes;
        /**
         * Set on the first progress update, so DOWNLOADING is broadcast exactly once, just before
         * the first PROGRESS.
         */
        private boolean started;

        DownloadTask(String url, String toPath, String accept, boolean autoplay, boolean overwrite,
                ArrayList<String> unacceptableTypes) {
            this.url = url;
            this.toPath = toPath;
            this.accept = accept;
            this.autoplay = autoplay;
            this.overwrite = overwrite;
            this.unacceptableTypes = unacceptableTypes;
        }

        @Override
        protected String doInBackground(Void... params) {
            File target = new File(toPath);
            // An existing target without OVERWRITE counts as success: no request is made, and
            // DOWNLOADED is broadcast.
            if (!overwrite && target.exists()) {
                return null;
            }
            File temp = new File(getTempPath(toPath));
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(url).openConnection();
                // Allows 15 s to connect and 30 s per read; a stalled read throws an IOException
                // and ends as ERROR.
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(30000);
                // Redirects within one protocol are followed; an http-to-https redirect is not,
                // and it then fails the HTTP_OK check.
                connection.setInstanceFollowRedirects(true);
                if (accept != null && accept.length() > 0) {
                    connection.setRequestProperty("Accept", accept);
                }
                int code = connection.getResponseCode();
                // Anything but 200 fails; a 404 gives "HTTP 404 " followed by the server's reason
                // phrase.
                if (code != HttpURLConnection.HTTP_OK) {
                    return "HTTP " + code + " " + connection.getResponseMessage();
                }
                String contentType = connection.getContentType();
                if (contentType != null && unacceptableTypes != null) {
                    // Drops the parameters, so "text/html; charset=utf-8" is compared as
                    // "text/html", ignoring case.
                    String mimeType = contentType.split(";")[0].trim();
                    for (String unacceptable : unacceptableTypes) {
                        if (unacceptable.equalsIgnoreCase(mimeType)) {
                            return "Unexpected content type " + mimeType;
                        }
                    }
                }
                // getContentLength gives -1 when the length is unknown or beyond int range; that
                // becomes 0, which PROGRESS uses to mean unknown.
                long total = connection.getContentLength();
                if (total < 0) {
                    total = 0;
                }
                File folder = temp.getParentFile();
                if (folder != null) {
                    // The result is ignored; a folder that cannot be made surfaces when the temp
                    // file is opened, as an IOException reported as ERROR.
                    folder.mkdirs();
                }
                InputStream in = connection.getInputStream();
                OutputStream out = new FileOutputStream(temp);
                long done = 0;
                try {
                    // This first call, with 0 bytes, triggers the DOWNLOADING broadcast in
                    // onProgressUpdate.
                    publishProgress(done, total);
                    long lastReport = System.currentTimeMillis();
                    byte[] buffer = new byte[BUFFER_SIZE];
                    int n;
                    // isCancelled is checked before each read, so a cancel takes effect at the
                    // next buffer; a read already blocked waits for data or the read timeout.
                    while (!isCancelled() && (n = in.read(buffer)) != -1) {
                        out.write(buffer, 0, n);
                        done += n;
                        long now = System.currentTimeMillis();
                        // Gated by time, not by bytes: with a 16 KiB read every 10 ms, about one
                        // read in 25 sends a PROGRESS.
                        if (now - lastReport >= PROGRESS_INTERVAL_MILLIS) {
                            lastReport = now;
                            publishProgress(done, total);
                        }
                    }
                } finally {
                    // Closing in finally releases the streams when a read or write throws; the
                    // exception still reaches the outer catch.
                    out.close();
                    in.close();
                }
                // A cancelled download leaves no temp file and no target; the null result goes to
                // onCancelled, not onPostExecute.
                if (isCancelled()) {
                    temp.delete();
                    return null;
                }
                // The final report shows completion; with an unknown total, the total becomes the
                // bytes received, e.g. 5000000 of 5000000.
                publishProgress(done, total > 0 ? total : done);
                // && binds tighter than ||: this fails when an existing target cannot be deleted
                // or when the rename fails.
                if (target.exists() && !target.delete() || !temp.renameTo(target)) {
                    temp.delete();
                    return "Unable to write " + toPath;
                }
                return null;
            } catch (IOException e) {
                // Removes the partial .tmp on any I/O failure, including a failure while
                // connecting or reading.
                temp.delete();
                // Some IOExceptions carry no message; toString then still names the exception
                // class.
                return e.getMessage() != null ? e.getMessage() : e.toString();
            } finally {
                if (connection != null) {
                    // Runs on every path, including the early returns for a bad status code or
                    // content type.
                    connection.disconnect();
                }
            }
        }

        @Override
        protected void onProgressUpdate(Long... values) {
            // Runs on the main thread, so started needs no synchronisation.
            if (!started) {
                started = true;
                sendBroadcast(broadcast("com.garvalix.anak12345.FileDownloader.broadcast.DOWNLOADING", url, toPath));
            }
            Intent intent = broadcast("com.garvalix.anak12345.FileDownloader.broadcast.PROGRESS", url, toPath);
            // Both extras are longs; a TOTAL_BYTES of 0 means the size is unknown.
            intent.putExtra("com.garvalix.anak12345.extra.PROGRESS_BYTES", values[0].longValue());
            intent.putExtra("com.garvalix.anak12345.extra.TOTAL_BYTES", values[1].longValue());
            sendBroadcast(intent);
        }

        @Override
        protected void onPostExecute(String error) {
            // Null means success, which includes the case where the target already existed and
            // OVERWRITE was off.
            if (error == null) {
                Intent intent = broadcast("com.garvalix.anak12345.FileDownloader.broadcast.DOWNLOADED", url, toPath);
                intent.putExtra("com.garvalix.anak12345.extra.AUTOPLAY", autoplay);
                sendBroadcast(intent);
            } else {
                Intent intent = broadcast("com.garvalix.anak12345.FileDownloader.broadcast.ERROR", url, toPath);
                intent.putExtra("com.garvalix.anak12345.extra.ERROR_MESSAGE", error);
                sendBroadcast(intent);
            }
            // The entry is removed only after the broadcast, so a start for this url arriving
            // before this point is still ignored.
            finished(this);
        }

        @Override
        protected void onCancelled(String result) {
            // Runs instead of onPostExecute whenever cancel() was called, even if the copy had
            // already finished, and also for a task cancelled before it started.
            sendBroadcast(broadcast("com.garvalix.anak12345.FileDownloader.broadcast.CANCELLED", url, toPath));
            finished(this);
        }
    }
}
