/*
 * Maps each url to a CacheItem holding its state, index, downloaded flag and temp path. Every
 * write creates the item on first use through entry(), while reads for unknown urls answer with
 * defaults (CacheItem.empty(), -1, NONE, false, "") and add nothing. Status changes reach one
 * optional listener, which is called outside the lock. The same entries are converted to JSON for
 * the saved file and to a Parcel for intents, and both keep insertion order because the map is a
 * LinkedHashMap.
 */
package com.garvalix.anak12345;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import com.garvalix.anak12345.CacheItem.CacheState;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The download cache index held in memory: one CacheItem per url. It travels between
 * AudioCacheService, AudioCacheSaver and AudioCacheLoader as a parcelable extra and is stored as
 * JSON. The downloaded files live in one folder of the app's external storage, each named after
 * a digest of its url. Its methods are synchronized, since screens read it from background tasks.
 */
public class AudioCacheMap implements CacheIndex, Parcelable {

    /**
     * Shared empty instance; AudioCacheService replaces it before writing.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    /**
     * Kept in insertion order, so JSON and parcel output list urls in the order they were first
     * written; guarded by this object's lock.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();
    /**
     * At most one listener; setStatusListener replaces it rather than adding another.
     */
    private StatusListener statusListener;

    public AudioCacheMap() {
    }

    @Override
    public String getCacheDirectory() {
        // Built from external storage on each call and independent of the entries, so any
        // instance, EMPTY included, gives the same folder.
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.garvalix.anak12345/cache/audio").getPath();
    }

    @Override
    public synchronized CacheItem getItem(String url) {
        CacheItem item = items.get(url);
        // An unknown url is answered with CacheItem.empty() without storing it, so reading never
        // adds entries.
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public synchronized boolean contains(String url) {
        // True for any url that has been written to, even one whose state is NONE and which is not
        // downloaded.
        return items.containsKey(url);
    }

    @Override
    public synchronized boolean isCached(String url) {
        CacheItem item = items.get(url);
        // Needs both an entry and its downloaded flag; a url whose status was set but that was
        // never marked downloaded gives false.
        return item != null && item.downloaded;
    }

    @Override
    public synchronized void setCached(String url, boolean isCached) {
        // Creates the entry when it is missing, so setCached(url, false) on an unknown url still
        // adds it.
        entry(url).downloaded = isCached;
    }

    @Override
    public synchronized int getIndex(String url) {
        CacheItem item = items.get(url);
        // -1 stands for a url with no entry.
        return item != null ? item.index : -1;
    }

    @Override
    public synchronized void setIndex(String url, int index) {
        entry(url).index = index;
    }

    @Override
    public synchronized CacheState getStatus(String url) {
        CacheItem item = items.get(url);
        return item != null ? item.state : CacheState.NONE;
    }

    @Override
    public void setStatus(String url, CacheState status) {
        boolean changed;
        StatusListener l;
        synchronized (this) {
            CacheItem item = entry(url);
            // Setting the status an entry already has sends no notification.
            changed = item.state != status;
            item.state = status;
            // The listener is copied under the lock, so it cannot change between the check and the
            // call.
            l = statusListener;
        }
        // The listener is called outside the lock; it sends broadcasts.
        if (changed && l != null) {
            l.onStatusChanged(url, status);
        }
    }

    @Override
    public void setIndexAndStatus(String url, int index, CacheState status) {
        // The index is written first, under the lock, and the status then goes through setStatus,
        // so the listener runs outside the lock and after the index is already in place.
        synchronized (this) {
            entry(url).index = index;
        }
        setStatus(url, status);
    }

    @Override
    public synchronized void setTempPath(String url, String tempPath) {
        entry(url).tempPath = tempPath;
    }

    @Override
    public String getFilePath(String url) {
        // Not synchronized, because the path depends only on the url: a url ending in /a.mp3 gives
        // the cache folder plus 32 hex digits plus .mp3, whether or not the url has an entry.
        return new File(getCacheDirectory(), fileNameFor(url)).getPath();
    }

    @Override
    public synchronized String getTempPath(String url) {
        CacheItem item = items.get(url);
        // An unknown url gives an empty string, not null; a stored tempPath is returned as it is,
        // null included.
        return item != null ? item.tempPath : "";
    }

    @Override
    public String createTempPath(String url) {
        // Derives the temporary name from the final file path through FileDownloader without
        // recording it; setTempPath stores a path separately.
        return FileDownloader.getTempPath(getFilePath(url));
    }

    @Override
    public synchronized void setStatusListener(StatusListener l) {
        statusListener = l;
    }

    /**
     * Shared get-or-create step for every setter; each caller already holds the lock.
     */
    private CacheItem entry(String url) {
        CacheItem item = items.get(url);
        if (item == null) {
            item = CacheItem.empty();
            items.put(url, item);
        }
        return item;
    }

    /**
     * The digest of the url in hex, with the extension of the url's file name (e.g. ".mp3") when
     * it has a short one.
     */
    static String fileNameFor(String url) {
        String name;
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] bytes = digest.digest(url.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            // b & 0xff turns the signed byte into 0..255, so a byte of -1 prints as ff; the 16
            // bytes of an MD5 digest give 32 hex characters.
            for (byte b : bytes) {
                sb.append(String.format("%02x", b & 0xff));
            }
            name = sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // Used if the digest is unavailable: the url's hashCode in hex, at most 8 characters.
            name = Integer.toHexString(url.hashCode());
        }
        // Query and fragment are cut off before the extension is looked for; e.g. .../song.MP3?x=1
        // leaves song.MP3, and the name gets .mp3.
        String path = url;
        int cut = path.indexOf('?');
        if (cut >= 0) path = path.substring(0, cut);
        cut = path.indexOf('#');
        if (cut >= 0) path = path.substring(0, cut);
        // Everything after the last slash; with no slash, lastIndexOf gives -1 and the whole path
        // is kept.
        String last = path.substring(path.lastIndexOf('/') + 1);
        int dot = last.lastIndexOf('.');
        if (dot >= 0) {
            String ext = last.substring(dot + 1);
            // The extension must be 1 to 5 letters or digits: .../file.tar.gz adds .gz, while
            // .../v1.0-beta or a trailing dot adds nothing.
            if (ext.length() > 0 && ext.length() <= 5 && ext.matches("[A-Za-z0-9]+")) {
                name += "." + ext.toLowerCase();
            }
        }
        return name;
    }

    // JSON form, as AudioCacheSaver writes it and AudioCacheLoader reads it.

    synchronized String toJson() throws JSONException {
        JSONArray array = new JSONArray();
        for (Map.Entry<String, CacheItem> e : items.entrySet()) {
            CacheItem item = e.getValue();
            JSONObject o = new JSONObject();
            o.put("url", e.getKey());
            // Stored by enum name, so renaming a CacheState constant makes valueOf in fromJson
            // throw for files saved before the rename.
            o.put("state", item.state.name());
            o.put("downloaded", item.downloaded);
            o.put("index", item.index);
            o.put("tempPath", item.tempPath);
            array.put(o);
        }
        JSONObject root = new JSONObject();
        root.put("items", array);
        return root.toString();
    }

    static AudioCacheMap fromJson(String json) throws JSONException {
        AudioCacheMap map = new AudioCacheMap();
        // Every field is required: getString, getBoolean and getInt throw JSONException for a
        // missing key, which AudioCacheLoader reports as ERROR.
        JSONArray array = new JSONObject(json).getJSONArray("items");
        for (int i = 0; i < array.length(); i++) {
            JSONObject o = array.getJSONObject(i);
            CacheItem item = CacheItem.empty();
            item.state = CacheState.valueOf(o.getString("state"));
            item.downloaded = o.getBoolean("downloaded");
            item.index = o.getInt("index");
            item.tempPath = o.getString("tempPath");
            // A url listed twice keeps only its last object, since put replaces it, while its
            // position stays that of the first.
            map.items.put(o.getString("url"), item);
        }
        return map;
    }

    // Parcelable: the entries only; a listener stays with the instance it was set on.

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public synchronized void writeToParcel(Parcel dest, int flags) {
        // The count comes first, then five values per entry in a fixed order that createFromParcel
        // reads back in the same order; changing one side alone misaligns every later entry.
        dest.writeInt(items.size());
        for (Map.Entry<String, CacheItem> e : items.entrySet()) {
            CacheItem item = e.getValue();
            dest.writeString(e.getKey());
            dest.writeString(item.state.name());
            // Written as 1 or 0 and read back with any non-zero value counting as true.
            dest.writeInt(item.downloaded ? 1 : 0);
            dest.writeInt(item.index);
            dest.writeString(item.tempPath);
        }
    }

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            // Rebuilt entries go straight into items without the lock, since the new map is not
            // yet shared.
            AudioCacheMap map = new AudioCacheMap();
            int count = in.readInt();
            for (int i = 0; i < count; i++) {
                String url = in.readString();
                CacheItem item = CacheItem.empty();
                item.state = CacheState.valueOf(in.readString());
                item.downloaded = in.readInt() != 0;
                item.index = in.readInt();
                item.tempPath = in.readString();
                map.items.put(url, item);
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
