/*
 * Holds, per track uri, the state, progress, preserved flag and file path of one cache file. A
 * ConcurrentHashMap lets the services' worker threads and the main thread read and change it
 * together. The setters create a record on first use and the getters never do, so reading an
 * unknown key leaves the map unchanged. write and read define the file form: a record count, then
 * per record the key, state name, preserved flag, file name (empty for none) and progress.
 * setTempPath hands a replaced file to FileDeleteTask and reports the outcome through
 * deleteCallback.
 */
package com.mivorio.dev130378.app146353;

import android.os.Environment;
import android.webkit.URLUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The records of one cache file: a CacheItem per track uri. AudioCacheService keeps one map per
 * cache file name (putCache/getCache); AudioCacheLoader reads a map from its file, and
 * AudioCacheSaver and AudioCacheUpdater write it back, on their own threads. The downloaded files
 * lie in one directory on shared storage.
 */
public class AudioCacheMap {

    /** Told whether a file that the map dropped from a record could be deleted. */
    public interface DeleteCallback {
        void onDeleted(String key, String path, boolean succeeded);
    }

    /** The map that stands for "no cache"; AudioCacheService never uses it as its own. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * Both callbacks may be null. A map made by read starts with neither, so whoever holds it sets
     * them after loading.
     */
    public DeleteCallback deleteCallback;
    public CacheLoader.AudioCacheListener statusListener;

    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    public AudioCacheMap(DeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
    }

    private CacheItem find(String key) {
        // ConcurrentHashMap rejects null keys, so a null key is answered here as absent instead of
        // throwing.
        return key == null ? null : items.get(key);
    }

    private CacheItem obtain(String key) {
        // An empty record is created and stored for an unseen key, so every setter works on new
        // keys.
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    /** The record of key, or CacheItem.empty() when the map has none. */
    public CacheItem get(String key) {
        CacheItem item = find(key);
        return item != null ? item : CacheItem.empty();
    }

    public CacheItem.CacheState getStatus(String key) {
        return get(key).state;
    }

    /** Sets the state, making a record for a new key, and tells the status listener. */
    public void setStatus(String key, CacheItem.CacheState state) {
        obtain(key).state = state;
        // The listener is told on every call, even when the state did not change.
        if (statusListener != null) statusListener.onStatusChanged(key, state);
    }

    public void setProgress(String key, int progress) {
        obtain(key).progress = progress;
    }

    public void setPreserved(String key, boolean preserved) {
        obtain(key).preserved = preserved;
    }

    /** True when the map holds a record of key. */
    public boolean isReady(String key) {
        return find(key) != null;
    }

    /** True when the downloaded file of key is kept in the cache. */
    public boolean isCached(String key) {
        CacheItem item = find(key);
        return item != null && item.preserved;
    }

    /**
     * The path of the file of key. A key with no file is taken as the name of a file in the cache
     * directory, so a record's fileName also gives its own path.
     */
    public String getPath(String key) {
        CacheItem item = find(key);
        if (item != null && item.fileName != null) return item.fileName;
        // Only the last path segment of the key is kept; for example, a key ending in /a/song.mp3
        // maps to song.mp3 inside the cache directory.
        return new File(getDirectory(), new File(key).getName()).getPath();
    }

    /**
     * The cache directory: the app's cache directory on shared storage, the one
     * Context.getExternalCacheDir() gives, found without a Context.
     */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.mivorio.dev130378.app146353/cache/audio").getPath();
    }

    /**
     * A new path in the cache directory for a download of key. No file is made there; the name
     * keeps the file name of the uri, so the file keeps its type.
     */
    public String createTempPath(String key) {
        // The name joins the current time and the key's hash code, both in hex, with the guessed
        // file name. For example, a hash of 255 gives ff, so two downloads of one key differ only
        // in their time part.
        String name = Long.toHexString(System.currentTimeMillis()) + "-" + Integer.toHexString(key.hashCode())
                + "-" + URLUtil.guessFileName(key, null, null);
        return new File(getDirectory(), name).getPath();
    }

    /**
     * Makes path the file of key. A different file that key had is deleted, and the delete callback
     * is told how that went.
     */
    public void setTempPath(final String key, String path) {
        CacheItem item = obtain(key);
        final String oldPath = item.fileName;
        item.fileName = path;
        // A file is deleted only when the record had a path, the path really changes and the old
        // file still exists. Setting the same path again deletes nothing.
        if (oldPath != null && !oldPath.equals(path) && new File(oldPath).exists()) {
            new FileDeleteTask(new FileDeleteTask.DeleteListener() {
                @Override
                public void onDeleted(boolean result) {
                    // key and oldPath are final locals, so the callback reports the path that was
                    // replaced, not whatever the record holds when the delete finishes.
                    if (deleteCallback != null) deleteCallback.onDeleted(key, oldPath, result);
                }
            }).execute(oldPath);
        }
    }

    /** Takes in every record of other; they replace this map's records of the same keys. */
    public void mergeFrom(AudioCacheMap other) {
        // Entries are taken over by reference, so later changes to other's CacheItem objects show
        // in both maps.
        items.putAll(other.items);
    }

    /** Writes the records to out, in the form read() reads. */
    void write(OutputStream out) throws IOException {
        // Copying first fixes the count, so the written count always matches the records that
        // follow, even if another thread changes the map meanwhile.
        Map<String, CacheItem> snapshot = new HashMap<>(items);
        DataOutputStream data = new DataOutputStream(out);
        data.writeInt(snapshot.size());
        for (Map.Entry<String, CacheItem> entry : snapshot.entrySet()) {
            CacheItem item = entry.getValue();
            data.writeUTF(entry.getKey());
            data.writeUTF(item.state.name());
            data.writeBoolean(item.preserved);
            // writeUTF cannot take null, so a missing file name is written as an empty string,
            // which read turns back into null.
            data.writeUTF(item.fileName != null ? item.fileName : "");
            data.writeInt(item.progress);
        }
        data.flush();
    }

    /** Reads a map that write() wrote; it has no callbacks yet. */
    static AudioCacheMap read(InputStream in) throws IOException {
        AudioCacheMap map = new AudioCacheMap(null);
        DataInputStream data = new DataInputStream(in);
        for (int count = data.readInt(); count > 0; count--) {
            CacheItem item = new CacheItem();
            String key = data.readUTF();
            // valueOf throws IllegalArgumentException for a state name the enum does not have, and
            // a short file throws EOFException.
            item.state = CacheItem.CacheState.valueOf(data.readUTF());
            item.preserved = data.readBoolean();
            String fileName = data.readUTF();
            item.fileName = fileName.isEmpty() ? null : fileName;
            item.progress = data.readInt();
            map.items.put(key, item);
        }
        return map;
    }
}
