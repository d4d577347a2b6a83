/*
 * Holds one cache record per URI (status, file path, completeness, progress) and guards every read
 * and write with the object's own lock. Lookups never add an entry, while every setter goes
 * through item(), which appends a new entry at the newest end and trims. Status listeners run
 * after the lock is released, and merge takes the two maps' locks one after the other. toJson and
 * fromJson use the same five keys per entry.
 */
package com.CalvoTra.Tembang.Terbaik.Pance.Pondaag;

import android.content.Context;
import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Cache entries by URI, oldest first. Setters add a missing entry. Past maxSize entries the oldest
 * is dropped and its file deleted, reported to deleteListener. Status changes go to
 * statusListener. Saved and loaded as a JSON array by AudioCacheSaver and AudioCacheLoader.
 */
public class AudioCacheMap {

    public interface CacheDeleteListener {
        void onDeleted(String key, String path, boolean result);
    }

    /**
     * With maxSize 0, each entry a setter adds is trimmed at once, so this map stays empty and its
     * setters change detached items.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    private final int maxSize;
    /**
     * Insertion order: putting an existing key keeps its place, so setters never make an entry
     * newer; only merge moves entries to the end.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();
    CacheDeleteListener deleteListener;
    StatusListener statusListener;

    public AudioCacheMap(int maxSize, CacheDeleteListener deleteListener) {
        this.maxSize = maxSize;
        this.deleteListener = deleteListener;
    }

    public synchronized boolean containsKey(String key) {
        return items.containsKey(key);
    }

    /** True when the entry's file holds a whole download. */
    public synchronized boolean hasCache(String key) {
        CacheItem item = items.get(key);
        return item != null && item.complete;
    }

    /**
     * An unknown key gets CacheItem.empty() without being added, so changes made to that object
     * are not stored.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheItem.CacheStatus getStatus(String key) {
        return getItem(key).status;
    }

    /** The cached file's path, "" when none. */
    public synchronized String getPath(String key) {
        return getItem(key).fileName;
    }

    public synchronized void setPath(String key, String path) {
        item(key).fileName = path;
    }

    /** The URI whose cached file is at path, "" when none. */
    public synchronized String getUri(String path) {
        // A linear scan; when two entries share a path, the older one wins.
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            if (entry.getValue().fileName.equals(path)) {
                return entry.getKey();
            }
        }
        return "";
    }

    /** The folder of the cached files, in the app's cache dir. */
    public String getDirectory() {
        Context context = NetworkChecker.appContext();
        return context != null ? new File(context.getCacheDir(), "audio").getAbsolutePath() : "";
    }

    /** A path in getDirectory() for the URI's file, e.g. ".../audio/1a2b3c_track.mp3". */
    public String createPath(String key) {
        String name = Uri.parse(key).getLastPathSegment();
        if (name == null || name.length() == 0) {
            name = "audio";
        }
        name = Integer.toHexString(key.hashCode()) + "_" + name.replaceAll("[^A-Za-z0-9._-]", "_");
        return new File(getDirectory(), name).getAbsolutePath();
    }

    public void setStatus(String key, CacheItem.CacheStatus status) {
        setProgressAndStatus(key, -1, status);
    }

    /** A progress below 0 leaves the stored one. */
    public void setProgressAndStatus(String key, int progress, CacheItem.CacheStatus status) {
        boolean changed;
        synchronized (this) {
            CacheItem item = item(key);
            if (progress >= 0) {
                item.progress = progress;
            }
            changed = item.status != status;
            item.status = status;
        }
        // Only a real status change notifies. The listener is read once and called outside the
        // lock, so it can call back into this map.
        StatusListener listener = statusListener;
        if (changed && listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    public synchronized void setDownloaded(String key, boolean complete) {
        item(key).complete = complete;
    }

    public synchronized void setProgress(String key, int progress) {
        item(key).progress = progress;
    }

    /** Takes in every entry of other; other's entry wins for a URI both hold. */
    public void merge(AudioCacheMap other) {
        Map<String, CacheItem> entries;
        // Other's entries are copied under its lock, which is released before this map's lock is
        // taken, so two maps merging into each other never wait on each other.
        synchronized (other) {
            entries = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : entries.entrySet()) {
                // Removing first moves an existing key to the newest end. The CacheItem objects
                // are shared with other, not copied.
                items.remove(entry.getKey());
                items.put(entry.getKey(), entry.getValue());
            }
            // Trim runs once after all entries are in, so this map's entries that other lacks are
            // dropped first.
            trim();
        }
    }

    /**
     * Callers hold the lock. A new entry is trimmed at once only when maxSize is 0; otherwise the
     * oldest goes.
     */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
            trim();
        }
        return item;
    }

    /** Drops the oldest entries past maxSize and deletes their files. */
    private void trim() {
        Iterator<Map.Entry<String, CacheItem>> oldest = items.entrySet().iterator();
        while (items.size() > maxSize && oldest.hasNext()) {
            Map.Entry<String, CacheItem> entry = oldest.next();
            oldest.remove();
            final String key = entry.getKey();
            final String path = entry.getValue().fileName;
            // Entries with no path, or whose file is already gone, are dropped with no delete and
            // no listener call.
            if (path.length() > 0 && new File(path).exists()) {
                new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                    @Override
                    public void onFinished(boolean result) {
                        // The listener is read when the delete finishes, not when the entry is
                        // dropped.
                        CacheDeleteListener listener = deleteListener;
                        if (listener != null) {
                            listener.onDeleted(key, path, result);
                        }
                    }
                }).execute(path);
            }
        }
    }

    synchronized String toJson() throws JSONException {
        JSONArray array = new JSONArray();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            array.put(new JSONObject()
                    .put("uri", entry.getKey())
                    .put("status", item.status.name())
                    .put("path", item.fileName)
                    .put("complete", item.complete)
                    .put("progress", item.progress));
        }
        return array.toString();
    }

    static AudioCacheMap fromJson(String json, int maxSize) throws JSONException {
        AudioCacheMap map = new AudioCacheMap(maxSize, null);
        JSONArray array = new JSONArray(json);
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.getJSONObject(i);
            CacheItem item = new CacheItem();
            // Status names are read back with valueOf, so renaming a CacheStatus constant makes
            // older saved files throw on load; any missing key throws JSONException.
            item.status = CacheItem.CacheStatus.valueOf(object.getString("status"));
            item.fileName = object.getString("path");
            item.complete = object.getBoolean("complete");
            item.progress = object.getInt("progress");
            // Entries go straight into the map with no trim and no listener, so a file with more
            // than maxSize entries loads whole and the excess goes at the next new key or merge.
            map.items.put(object.getString("uri"), item);
        }
        return map;
    }
}
