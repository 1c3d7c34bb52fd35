package com.valdador.lagurhomaterbaik;

import android.content.Context;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cached audio files: track url to {@link CacheItem}, stored in an app file.
 */
public class AudioCacheMap {
    public interface MapListener {
        void onDeleteResult(String key, String path, boolean result);
    }

    /**
     * Shared map with no items, for a cache that has none yet.
     */
    public static final AudioCacheMap EMPTY_CACHE = new AudioCacheMap(null);

    public MapListener mapListener;
    public AudioCacheControl.StatusListener statusListener;
    /**
     * Concurrent so services on other threads can read and write together. It rejects null keys,
     * so a setter given a null key throws NullPointerException.
     */
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    public AudioCacheMap(MapListener mapListener) {
        this.mapListener = mapListener;
    }

    /**
     * The item is created on first write, so setters never fail on an unknown non-null key.
     */
    private CacheItem edit(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    public boolean isTracked(String key) {
        // A null key answers false here instead of reaching the map, which would throw.
        return key != null && items.containsKey(key);
    }

    /**
     * Returns the key's item, {@link CacheItem#empty()} for an unknown key.
     */
    public CacheItem getItem(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        return item != null ? item : CacheItem.empty();
    }

    public CacheItem.State getState(String key) {
        return getItem(key).state;
    }

    /**
     * The listener is told on every call, even when the state is unchanged.
     */
    public void setState(String key, CacheItem.State state) {
        edit(key).state = state;
        if (statusListener != null) {
            statusListener.onStatusChanged(key, state);
        }
    }

    public void setProgress(String key, int progress) {
        edit(key).progress = progress;
    }

    /**
     * Marks the key's file as downloaded and kept, or not.
     */
    public void setPinned(String key, boolean pinned) {
        // The pinned flag is stored in the downloaded field.
        edit(key).downloaded = pinned;
    }

    public void setPath(String key, String path) {
        edit(key).filePath = path;
    }

    public String getPath(String key) {
        return getItem(key).filePath;
    }

    /**
     * Returns whether the key's file is downloaded and has a path.
     */
    public boolean isCached(String key) {
        CacheItem item = getItem(key);
        // An empty path counts as not cached. save writes "" for a null path, so a loaded item
        // without a path stays uncached.
        return item.downloaded && item.filePath != null && item.filePath.length() > 0;
    }

    /**
     * Returns the folder of the cached files, on external storage.
     */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/" + AudioCacheMap.class.getPackage().getName() + "/files/audio_cache").getPath();
    }

    /**
     * Returns a file in {@link #getDirectory()} for the url, named after its last path segment.
     */
    public String makePath(String url) {
        String name = url.replaceFirst("[?#].*$", "");
        name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        // The hex hash of the whole url, query included, keeps equal file names from different
        // urls apart. A negative hash prints as 8 unsigned hex digits, and a url ending in "/"
        // gives "hash_".
        return new File(getDirectory(), Integer.toHexString(url.hashCode()) + "_" + name).getPath();
    }

    /**
     * Copies the other map's items into this one, replacing items with the same key.
     */
    public void mergeFrom(AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            // Stores a copy() of each item rather than the other map's object.
            items.put(entry.getKey(), entry.getValue().copy());
        }
    }

    /**
     * Reads the map stored in the named app file.
     *
     * @throws java.io.FileNotFoundException when there is no such file.
     */
    public static AudioCacheMap load(Context context, String fileName) throws IOException {
        AudioCacheMap map = new AudioCacheMap(null);
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(fileName)))) {
            // File layout: a count, then for each item: key, path, state name, downloaded,
            // progress. This must match the write order in save. A count of 0 or less gives an
            // empty map.
            for (int count = in.readInt(); count > 0; count--) {
                String key = in.readUTF();
                CacheItem item = new CacheItem();
                item.filePath = in.readUTF();
                // An unknown state name throws IllegalArgumentException. It is rethrown below as
                // an IOException, so callers treat it like any unreadable file.
                item.state = CacheItem.State.valueOf(in.readUTF());
                item.downloaded = in.readBoolean();
                item.progress = in.readInt();
                map.items.put(key, item);
            }
        } catch (IllegalArgumentException e) {
            throw new IOException("Unreadable audio cache " + fileName, e);
        }
        return map;
    }

    /**
     * Stores the map in the named app file, replacing it.
     */
    public void save(Context context, String fileName) throws IOException {
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                context.openFileOutput(fileName, Context.MODE_PRIVATE)))) {
            // The snapshot keeps the written count equal to the entries written while other
            // threads change the map.
            Map<String, CacheItem> snapshot = new HashMap<>(items);
            out.writeInt(snapshot.size());
            for (Map.Entry<String, CacheItem> entry : snapshot.entrySet()) {
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                // writeUTF cannot take null, so a missing path is stored as "".
                out.writeUTF(item.filePath != null ? item.filePath : "");
                out.writeUTF(item.state.name());
                out.writeBoolean(item.downloaded);
                out.writeInt(item.progress);
            }
        }
    }
}
