/*
 * Keeps an index of downloaded audio files and the states of their downloads, and uses separate
 * services to save it to a file, load it from a file, and download or delete the files it lists.
 * Requests arrive either as intent actions in onStartCommand or as direct calls from clients bound
 * through ServiceBinder. Results come back as broadcasts caught by three inner receivers
 * registered in onCreate; these update the index and broadcast again under this service's own
 * action names. Save and load each track a single file name in flight, and switchFile queues a
 * load in pendingFileName that the saver receiver starts once the save of the current file ends.
 * Each status change in the index is broadcast as STATUS_CHANGE and also handed to one optional
 * client listener.
 */
package com.garvalix.anak12345;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.garvalix.anak12345.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;

/**
 * Implements CacheIndex by forwarding to the wrapped index, so a bound client can treat the
 * service as the index itself; each wrapper returns a neutral default while cache is null, which
 * is the case after onDestroy.
 */
public class AudioCacheService extends Service implements CacheIndex {

    private final Handler handler = new Handler();

    /**
     * Name of the file the current index was loaded from; it stays empty until a matching LOADED
     * broadcast arrives. switchFile compares against it, and onDestroy saves back to it.
     */
    private String loadedFileName = "";
    /**
     * File to load once the running save ends; an empty string means nothing is queued.
     */
    private String pendingFileName = "";
    /**
     * Starts as a new, empty map so the service works before any load; a successful load replaces
     * the whole object with the map read from the file.
     */
    private CacheIndex cache = new AudioCacheMap();

    private boolean saving;
    /**
     * File name of the save in flight; a saver broadcast counts only if its FILENAME extra equals
     * this.
     */
    private String savingFileName;
    private AudioCacheSaverReceiver saverReceiver;

    /**
     * Handles the three outcomes of AudioCacheSaver. Each outcome clears the in-flight save and
     * then starts any queued load, so a switchFile goes ahead even when the save was cancelled or
     * failed.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.garvalix.anak12345.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filePath = intent.getStringExtra("com.garvalix.anak12345.extra.FILENAME");
                // Broadcasts for other files are ignored; for example, SAVED for "a.dat" while
                // savingFileName is "b.dat" changes nothing.
                if (filePath != null && filePath.equals(savingFileName)) {
                    Intent i = new Intent();
                    i.setAction("com.garvalix.anak12345.AudioCache.broadcast.SAVED");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra("com.garvalix.anak12345.extra.FILENAME", filePath);
                    sendBroadcast(i);
                    saving = false;
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        // startLoad already clears pendingFileName because it is passed that very
                        // name, so the assignment that follows only repeats it.
                        startLoad(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.garvalix.anak12345.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filePath = intent.getStringExtra("com.garvalix.anak12345.extra.FILENAME");
                if (filePath != null && filePath.equals(savingFileName)) {
                    // Forwarded with the file name, unlike errors, which broadcastError sends with
                    // an empty FILE extra.
                    broadcastCancelled(filePath);
                    saving = false;
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        startLoad(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.garvalix.anak12345.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filePath = intent.getStringExtra("com.garvalix.anak12345.extra.FILENAME");
                if (filePath != null && filePath.equals(savingFileName)) {
                    broadcastError();
                    saving = false;
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        startLoad(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }

    @Override
    public void onCreate() {
        // Makes sure a real map, not null or the shared EMPTY instance, is in place before the
        // status listener is attached to it.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap();
        }
        // Wraps the client listener: each change becomes a STATUS_CHANGE broadcast first, then
        // goes to statusListener if one is set. The loader receiver attaches the same wrapper to
        // every newly loaded map.
        cache.setStatusListener(new StatusListener() {
            @Override
            public final void onStatusChanged(String url, CacheState state) {
                broadcastStatus(url, state);
                if (statusListener != null) {
                    statusListener.onStatusChanged(url, state);
                }
            }
        });
        // Each receiver is created only while its field is null; onDestroy unregisters it and sets
        // the field back to null.
        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.garvalix.anak12345.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.garvalix.anak12345.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.garvalix.anak12345.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.garvalix.anak12345.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                registerAppReceiver(this, downloaderReceiver, intentFilter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.garvalix.anak12345.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.garvalix.anak12345.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.garvalix.anak12345.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                registerAppReceiver(this, saverReceiver, intentFilter);
                // A new saver receiver starts with no save in flight.
                saving = false;
                savingFileName = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.garvalix.anak12345.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.garvalix.anak12345.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.garvalix.anak12345.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                registerAppReceiver(this, loaderReceiver, intentFilter);
                loading = false;
                loadingFileName = "";
            }
        }
    }

    /**
     * From Android 13 a receiver can be registered as not exported. This one then only gets
     * broadcasts sent from inside this app. Older versions take no such flag, so there the sender
     * must hold the app's own signature permission. The app's screens register theirs here too.
     */
    static void registerAppReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            // The null scheduler makes onReceive run on the main thread; only senders holding the
            // named permission reach the receiver.
            context.registerReceiver(receiver, filter, "com.garvalix.anak12345.DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Actions not listed below fall through and only return the start mode.
        String action = intent.getAction();
        if (action.equals("com.garvalix.anak12345.AudioCache.action.START")) {
            // starting the service is all this action does
        } else if (action.equals("com.garvalix.anak12345.AudioCache.action.SAVE_CACHE")) {
            String filePath = intent.getStringExtra("com.garvalix.anak12345.extra.FILENAME");
            if (filePath == null || filePath.length() == 0) {
                // A missing or empty FILENAME extra falls back to the default cache file;
                // LOAD_CACHE below uses the same default.
                filePath = "com.garvalix.anak12345_cache.dat";
            }
            startSave(filePath);
        } else if (action.equals("com.garvalix.anak12345.AudioCache.action.LOAD_CACHE")) {
            String filePath = intent.getStringExtra("com.garvalix.anak12345.extra.FILENAME");
            if (filePath == null || filePath.length() == 0) {
                filePath = "com.garvalix.anak12345_cache.dat";
            }
            startLoad(filePath);
        } else if (action.equals("com.garvalix.anak12345.AudioCache.action.SET_ITEM")) {
            // not handled
        } else if (action.equals("com.garvalix.anak12345.AudioCache.action.DOWNLOAD")) {
            // Both flags default to false when the extras are absent.
            download(
                    intent.getStringExtra("com.garvalix.anak12345.extra.FROM_URI"),
                    intent.getBooleanExtra("com.garvalix.anak12345.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.garvalix.anak12345.extra.AUTOPLAY", false));
        } else if (action.equals("com.garvalix.anak12345.AudioCache.action.DELETE")) {
            deleteCachedFile(intent.getStringExtra("com.garvalix.anak12345.extra.FROM_URI"));
        }
        // START_NOT_STICKY: if the system kills the process, the service is not recreated until a
        // new intent is sent.
        return START_NOT_STICKY;
    }

    /**
     * Does nothing if the name is empty, cache is null, or a save of the same name is already in
     * flight. Starting a save for a different name replaces savingFileName, so later broadcasts
     * for the earlier file no longer match.
     */
    final void startSave(final String fileName) {
        if (fileName != null && fileName.length() > 0) {
            if (cache != null) {
                if (fileName.equals(savingFileName)) {
                    return;
                }
                Intent intent = new Intent(this, AudioCacheSaver.class);
                // The whole index goes to the saver as a Parcelable; the cast throws
                // ClassCastException if cache holds any CacheIndex other than an AudioCacheMap.
                intent.putExtra("com.garvalix.anak12345.extra.AUDIO_CACHE", (AudioCacheMap) cache);
                intent.putExtra("com.garvalix.anak12345.extra.FILENAME", fileName);
                // The state is set before startService so that the result broadcast finds
                // savingFileName already matching.
                saving = true;
                savingFileName = fileName;
                startService(intent);
            }
        }
    }

    private boolean loading;
    /**
     * File name of the load in flight; it guards loader broadcasts the same way savingFileName
     * guards saver ones.
     */
    private String loadingFileName;
    private AudioCacheLoaderReceiver loaderReceiver;

    /**
     * Handles the outcomes of AudioCacheLoader. Only LOADED changes the index; a cancelled or
     * failed load leaves the previous index and loadedFileName as they were.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.garvalix.anak12345.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filePath = intent.getStringExtra("com.garvalix.anak12345.extra.FILENAME");
                if (filePath != null && filePath.equals(loadingFileName)) {
                    loadedFileName = filePath;
                    // Swaps in the map read from the file. The old map keeps its own listener, so
                    // the wrapper has to be attached again below on the new object.
                    cache = (AudioCacheMap) intent.getParcelableExtra(
                            "com.garvalix.anak12345.extra.AUDIO_CACHE");
                    // A load that finishes for the queued file also clears the queue.
                    if (filePath.equals(pendingFileName)) {
                        pendingFileName = "";
                    }
                    cache.setStatusListener(new StatusListener() {
                        @Override
                        public final void onStatusChanged(String url, CacheState state) {
                            broadcastStatus(url, state);
                            if (statusListener != null) {
                                statusListener.onStatusChanged(url, state);
                            }
                        }
                    });
                    Intent i = new Intent();
                    i.setAction("com.garvalix.anak12345.AudioCache.broadcast.LOADED");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra("com.garvalix.anak12345.extra.FILENAME", filePath);
                    sendBroadcast(i);
                    loading = false;
                    loadingFileName = "";
                }
            } else if ("com.garvalix.anak12345.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filePath = intent.getStringExtra("com.garvalix.anak12345.extra.FILENAME");
                if (filePath != null && filePath.equals(loadingFileName)) {
                    broadcastCancelled(filePath);
                    loading = false;
                    loadingFileName = "";
                }
            } else if ("com.garvalix.anak12345.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filePath = intent.getStringExtra("com.garvalix.anak12345.extra.FILENAME");
                if (filePath != null && filePath.equals(loadingFileName)) {
                    broadcastError();
                    loading = false;
                    loadingFileName = "";
                }
            }
        }
    }

    /**
     * Same guard pattern as startSave. It does nothing while cache is null, even though only a
     * file name is sent to the loader.
     */
    final void startLoad(final String fileName) {
        if (fileName != null && fileName.length() > 0) {
            if (cache != null) {
                if (fileName.equals(loadingFileName)) {
                    return;
                }
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.garvalix.anak12345.extra.FILENAME", fileName);
                loading = true;
                loadingFileName = fileName;
                startService(intent);
                // Loading the queued file means nothing is left waiting.
                if (fileName.equals(pendingFileName)) {
                    pendingFileName = "";
                }
            }
        }
    }

    // Saves the currently loaded cache first; the pending file is loaded once saving ends.
    public final void switchFile(String filename) {
        // filename must not be null; an empty name is ignored.
        if (filename.length() <= 0) {
            return;
        }
        // With no file loaded there is nothing to save first, so the load starts at once.
        if (loadedFileName == null || loadedFileName.length() == 0) {
            startLoad(filename);
        } else if (filename.equals(loadedFileName)) {
            // Switching to the file already loaded cancels any earlier queued switch.
            pendingFileName = "";
        } else {
            // Example: with "a.dat" loaded, switchFile("b.dat") queues "b.dat" and saves "a.dat";
            // SAVED for "a.dat" then starts the load of "b.dat", and LOADED sets loadedFileName to
            // "b.dat".
            pendingFileName = filename;
            startSave(loadedFileName);
        }
    }

    /**
     * The single client listener; setStatusListener replaces it, and the wrappers attached to the
     * map call it.
     */
    private CacheIndex.StatusListener statusListener;
    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Mirrors FileDownloader results into the index and broadcasts them again. URLs the index does
     * not contain are ignored entirely.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // This branch is a separate if, not part of the else-if chain below, but the actions
            // differ, so at most one branch runs for a broadcast.
            if ("com.garvalix.anak12345.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String url = intent.getStringExtra("com.garvalix.anak12345.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (cache.contains(url)) {
                        String filePath = intent.getStringExtra("com.garvalix.anak12345.extra.TO_PATH");
                        // Setting the status also fires STATUS_CHANGE through the map's listener;
                        // the DOWNLOADING broadcast here adds the target path.
                        cache.setStatus(url, CacheState.DOWNLOADING);
                        Intent i = new Intent();
                        i.setAction("com.garvalix.anak12345.AudioCache.broadcast.DOWNLOADING");
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        i.putExtra("com.garvalix.anak12345.extra.FROM_URI", url);
                        i.putExtra("com.garvalix.anak12345.extra.TO_PATH", filePath);
                        sendBroadcast(i);
                    }
                }
            }
            if ("com.garvalix.anak12345.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String url = intent.getStringExtra("com.garvalix.anak12345.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (cache.contains(url)) {
                        String filePath = intent.getStringExtra("com.garvalix.anak12345.extra.TO_PATH");
                        // The cached flag is set before the DOWNLOADED status, so the listener
                        // already sees the file as cached when that status arrives. Autoplay is
                        // taken from the downloader's broadcast and passed on.
                        cache.setCached(url, true);
                        cache.setStatus(url, CacheState.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.garvalix.anak12345.extra.AUTOPLAY", false);
                        Intent i = new Intent();
                        i.setAction("com.garvalix.anak12345.AudioCache.broadcast.DOWNLOADED");
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        i.putExtra("com.garvalix.anak12345.extra.FROM_URI", url);
                        i.putExtra("com.garvalix.anak12345.extra.TO_PATH", filePath);
                        i.putExtra("com.garvalix.anak12345.extra.AUTOPLAY", autoplay);
                        sendBroadcast(i);
                    }
                }
            } else if ("com.garvalix.anak12345.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String url = intent.getStringExtra("com.garvalix.anak12345.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (cache.contains(url)) {
                        // A cancellation is reported only through the status change and its
                        // STATUS_CHANGE broadcast.
                        cache.setStatus(url, CacheState.CANCELLED);
                    }
                }
            } else if ("com.garvalix.anak12345.FileDownloader.broadcast.ERROR".equals(action)) {
                String url = intent.getStringExtra("com.garvalix.anak12345.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (cache.contains(url)) {
                        cache.setStatus(url, CacheState.ERROR);
                        String error = intent.getStringExtra("com.garvalix.anak12345.extra.ERROR_MESSAGE");
                        // With a message, the ERROR broadcast names the URL; without one, the
                        // generic error carries an empty FILE extra.
                        if (error != null && error.length() > 0) {
                            Intent i = new Intent();
                            i.setAction("com.garvalix.anak12345.AudioCache.broadcast.ERROR");
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            i.putExtra("com.garvalix.anak12345.extra.FROM_URI", url);
                            i.putExtra("com.garvalix.anak12345.extra.ERROR_MESSAGE", error);
                            sendBroadcast(i);
                        } else {
                            broadcastError();
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns true if the URL was served from the cache or a download was started, and false if
     * cache is null, the URL is empty, or external storage is not writable. A URL marked cached
     * whose file has vanished falls through to a fresh download.
     */
    public final boolean download(String url, boolean overwrite, boolean autoplay) {
        if (cache != null && url != null && url.length() > 0) {
            // With overwrite set, the cached copy is skipped and the file is always downloaded
            // again.
            if (!overwrite && cache.isCached(url)) {
                String filePath = cache.getFilePath(url);
                if (new File(filePath).exists()) {
                    cache.setStatus(url, CacheState.READY);
                    Intent i = new Intent();
                    i.setAction("com.garvalix.anak12345.AudioCache.broadcast.ALREADY_IN_CACHE");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra("com.garvalix.anak12345.extra.FROM_URI", url);
                    i.putExtra("com.garvalix.anak12345.extra.TO_PATH", filePath);
                    i.putExtra("com.garvalix.anak12345.extra.AUTOPLAY", autoplay);
                    sendBroadcast(i);
                    return true;
                }
            }
            if (StorageUtils.isExternalStorageWritable()) {
                // QUEUED is set before the downloader starts; DOWNLOADING only arrives later
                // through the downloader's broadcast.
                cache.setStatus(url, CacheState.QUEUED);
                (new File(cache.getCacheDirectory())).mkdirs();
                // A temp path is made and stored on the item, while the downloader is given the
                // final file path and the OVERWRITE and AUTOPLAY flags.
                String tmpPath = cache.createTempPath(url);
                cache.setTempPath(url, tmpPath);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.garvalix.anak12345.extra.FROM_URI", url);
                intent.putExtra("com.garvalix.anak12345.extra.TO_PATH", cache.getFilePath(url));
                intent.putExtra("com.garvalix.anak12345.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.garvalix.anak12345.extra.AUTOPLAY", autoplay);
                intent.putExtra("com.garvalix.anak12345.extra.OVERWRITE", overwrite);
                ArrayList<String> unacceptables = new ArrayList<String>();
                unacceptables.add("text/html");
                intent.putStringArrayListExtra("com.garvalix.anak12345.extra.UNACCEPTABLE_MIME_TYPES", unacceptables);
                startService(intent);
                return true;
            }
        }
        return false;
    }

    /**
     * Only a DOWNLOADING item gets a cancel request; QUEUED and every other state do nothing. The
     * outcome comes back as the downloader's CANCELLED broadcast handled above.
     */
    public final void cancelDownload(String url) {
        if (cache != null && url != null && url.length() > 0) {
            CacheState status = cache.getStatus(url);
            if (status == CacheState.QUEUED) {
                // queued downloads are left alone
            } else if (status == CacheState.DOWNLOADING) {
                Intent intent = new Intent(
                        "com.garvalix.anak12345.FileDownloader.action.CANCEL",
                        null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.garvalix.anak12345.extra.FROM_URI", url);
                startService(intent);
            }
        }
    }

    /**
     * Returns true once the item is marked cached and the checks pass, before the deletion itself
     * finishes; the outcome arrives later as a DELETED or ERROR broadcast. It also returns true
     * when the file path is empty, in which case nothing changes.
     */
    public final boolean deleteCachedFile(final String url) {
        if (cache != null && url != null && url.length() > 0 && StorageUtils.isExternalStorageWritable()) {
            if (cache.isCached(url)) {
                final String filePath = cache.getFilePath(url);
                if (filePath != null && filePath.length() > 0) {
                    if (new File(filePath).exists()) {
                        (new DeleteFileTask(new DeleteFileTask.DeleteCallback() {
                            @Override
                            public final void onComplete(boolean deleted) {
                                if (deleted) {
                                    cache.setCached(url, false);
                                    cache.setStatus(url, CacheState.READY);
                                    Intent i = new Intent();
                                    i.setAction("com.garvalix.anak12345.AudioCache.broadcast.DELETED");
                                    i.addCategory(Intent.CATEGORY_DEFAULT);
                                    i.putExtra("com.garvalix.anak12345.extra.FROM_URI", url);
                                    i.putExtra("com.garvalix.anak12345.extra.TO_PATH", filePath);
                                    sendBroadcast(i);
                                } else {
                                    // The error text comes from the unable_to_delete_file string
                                    // resource, formatted with the path.
                                    String message = getString(R.string.unable_to_delete_file, filePath);
                                    Intent i = new Intent();
                                    i.setAction("com.garvalix.anak12345.AudioCache.broadcast.ERROR");
                                    i.addCategory(Intent.CATEGORY_DEFAULT);
                                    i.putExtra("com.garvalix.anak12345.extra.ERROR_MESSAGE", message);
                                    i.putExtra("com.garvalix.anak12345.extra.FROM_URI", url);
                                    sendBroadcast(i);
                                }
                            }
                        })).execute(new String[]{filePath});
                    } else {
                        // A file that is already gone only needs its flag and status reset, with
                        // no DELETED broadcast.
                        cache.setCached(url, false);
                        cache.setStatus(url, CacheState.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    @Override
    public final String getCacheDirectory() {
        String rv = "";
        if (cache != null) {
            rv = cache.getCacheDirectory();
        }
        return rv;
    }

    @Override
    public final CacheItem getItem(String url) {
        // Without an index an empty item is returned instead of null.
        return cache != null ? cache.getItem(url) : CacheItem.empty();
    }

    @Override
    public final boolean contains(String url) {
        boolean rv = false;
        if (cache != null) {
            rv = cache.contains(url);
        }
        return rv;
    }

    @Override
    public final boolean isCached(String url) {
        boolean rv = false;
        if (cache != null) {
            rv = cache.isCached(url);
        }
        return rv;
    }

    @Override
    public final void setCached(String url, boolean isCached) {
        if (cache != null) {
            cache.setCached(url, isCached);
        }
    }

    @Override
    public final int getIndex(String url) {
        // -1 means no index is available.
        int rv = -1;
        if (cache != null) {
            rv = cache.getIndex(url);
        }
        return rv;
    }

    @Override
    public final void setIndex(String url, int index) {
        if (cache != null) {
            cache.setIndex(url, index);
        }
    }

    @Override
    public final CacheState getStatus(String url) {
        // NONE is reported while there is no index.
        CacheState rv = CacheState.NONE;
        if (cache != null) {
            rv = cache.getStatus(url);
        }
        return rv;
    }

    @Override
    public final void setStatus(String url, CacheState status) {
        if (cache != null) {
            cache.setStatus(url, status);
        }
    }

    @Override
    public final void setIndexAndStatus(String url, int index, CacheState status) {
        if (cache != null) {
            cache.setIndexAndStatus(url, index, status);
        }
    }

    @Override
    public final void setTempPath(String url, String tempPath) {
        if (cache != null) {
            cache.setTempPath(url, tempPath);
        }
    }

    @Override
    public final String getFilePath(String url) {
        String rv = "";
        if (cache != null) {
            rv = cache.getFilePath(url);
        }
        return rv;
    }

    @Override
    public final String getTempPath(String url) {
        String rv = "";
        if (cache != null) {
            rv = cache.getTempPath(url);
        }
        return rv;
    }

    @Override
    public final String createTempPath(String url) {
        String rv = "";
        if (cache != null) {
            rv = cache.createTempPath(url);
        }
        return rv;
    }

    @Override
    public final void setStatusListener(final StatusListener listener) {
        // Only stored here; the map keeps the wrapper attached in onCreate or after a load, and
        // that wrapper reads this field on each change.
        statusListener = listener;
    }

    /**
     * The receivers are unregistered before the final save starts, so this service never sees that
     * save's result. The save must run before cache is set to null, because startSave does nothing
     * without an index; it also does nothing if no file was ever loaded.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFileName = "";
        }
        startSave(loadedFileName); // async
        if (cache != null) {
            // Detaches the wrapper so the map no longer calls into this destroyed service.
            cache.setStatusListener(null);
        }
        cache = null;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder that holds this service, through which clients
        // call the public methods directly.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind, not onBind, when clients bind again
        // later.
        return true;
    }

    final void broadcastStatus(String url, CacheState newStatus) {
        Intent intent = new Intent();
        intent.setAction("com.garvalix.anak12345.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The state goes out as its enum name, so a receiver can turn it back with
        // CacheState.valueOf; the URL travels under the FILE extra.
        intent.putExtra("com.garvalix.anak12345.extra.STATUS", newStatus.name());
        intent.putExtra("com.garvalix.anak12345.extra.FILE", url);
        sendBroadcast(intent);
    }

    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.garvalix.anak12345.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garvalix.anak12345.extra.FILENAME", fileName);
        sendBroadcast(intent);
    }

    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.garvalix.anak12345.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The FILE extra is always empty, so receivers cannot tell from this broadcast which file
        // failed.
        intent.putExtra("com.garvalix.anak12345.extra.FILE", "");
        sendBroadcast(intent);
    }

}
