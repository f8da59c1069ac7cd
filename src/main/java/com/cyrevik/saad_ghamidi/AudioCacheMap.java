/*
 * Maps URL keys to CacheItems, with a binary load and save, path allocation under the external
 * files folder, and merging. Setters create a missing item through item(); getters return a fresh
 * empty item for an unknown or null key without storing it. A status change notifies
 * statusListener, and a path change deletes the old file and reports the deletion to
 * deleteCallback. Only key, path and flag are written to the file, so status and progress start at
 * their defaults after a load.
 */
package com.cyrevik.saad_ghamidi;

import android.content.Context;
import android.net.Uri;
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
 * The audio cache's items by URL. The map is concurrent, so the saver can write it on its own
 * thread while the service changes it.
 */
class AudioCacheMap {
    interface DeleteCallback {
        void onDelete(String key, String path, boolean deleted);
    }

    /**
     * A shared map with no delete callback.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(null);
    /**
     * The first int of every saved file; load rejects a file that starts with any other value.
     */
    private static final int MAGIC = 0x41434d31; // "ACM1"

    volatile DeleteCallback deleteCallback;
    volatile CacheManager.StatusListener statusListener;
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    AudioCacheMap(DeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
    }

    /**
     * Stores an empty item for an unknown key, so every setter has an item to change.
     */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = CacheItem.empty();
            items.put(key, item);
        }
        return item;
    }

    void setStatus(String key, CacheItem.Status status) {
        CacheItem item = item(key);
        // The listener is told only about real changes, and is read once into a local so the check
        // and the call see the same listener.
        if (item.status != status) {
            item.status = status;
            CacheManager.StatusListener listener = statusListener;
            if (listener != null) listener.onStatusChanged(key, status);
        }
    }

    void setProgress(String key, int progress) {
        item(key).progress = progress;
    }

    void setFlag(String key, boolean flag) {
        item(key).flag = flag;
    }

    /** A new path replaces the old one, and the old one's file, if it is still there, is deleted. */
    void setPath(String key, String path) {
        CacheItem item = item(key);
        String oldPath = item.path;
        item.path = path;
        // For example, an old "/x/a.mp3" replaced by "/x/a-1.mp3" is deleted if it still exists;
        // an empty old path, or the same path, deletes nothing.
        if (oldPath.length() > 0 && !oldPath.equals(path) && new File(oldPath).exists()) {
            boolean deleted = new File(oldPath).delete();
            DeleteCallback callback = deleteCallback;
            if (callback != null) callback.onDelete(key, oldPath, deleted);
        }
    }

    String getPath(String key) {
        return getItem(key).path;
    }

    CacheItem getItem(String key) {
        // A null or unknown key gives an empty item that is not stored in the map.
        CacheItem item = key != null ? items.get(key) : null;
        return item != null ? item : CacheItem.empty();
    }

    boolean contains(String key) {
        return key != null && items.containsKey(key);
    }

    boolean isCached(String key) {
        CacheItem item = getItem(key);
        // Both are needed: an item with a path but a false flag does not count as cached.
        return item.flag && item.path.length() > 0;
    }

    /** Takes the other map's items for the keys that this map lacks or has not cached. */
    void mergeFrom(AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            // A key this map has cached keeps its own item; any other key takes the other map's
            // item object itself, not a copy.
            if (!isCached(entry.getKey())) items.put(entry.getKey(), entry.getValue());
        }
    }

    // The map has no Context, so the app's external files folder is spelled out.
    String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.cyrevik.saad_ghamidi/files/audio").getPath();
    }

    /** A new path in getDirectory(), named after the URL's last segment and unique there. */
    String createPath(String url) {
        String name = Uri.parse(url).getLastPathSegment();
        // A URL with no last segment gets the name "audio".
        if (name == null || name.length() == 0) name = "audio";
        // dot > 0 keeps a name such as ".mp3" whole, with no extension; "track.mp3" tries
        // "track.mp3", then "track-1.mp3", "track-2.mp3" and so on.
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        File file = new File(getDirectory(), name);
        // A name is skipped if it exists on disk or if any item already holds it, such as a
        // download that has not finished.
        for (int i = 1; file.exists() || isPathUsed(file.getPath()); i++) {
            file = new File(getDirectory(), base + "-" + i + extension);
        }
        return file.getPath();
    }

    private boolean isPathUsed(String path) {
        for (CacheItem item : items.values()) {
            if (path.equals(item.path)) return true;
        }
        return false;
    }

    /** Reads a map written by save; a missing file throws FileNotFoundException. */
    static AudioCacheMap load(Context context, String filename) throws IOException {
        AudioCacheMap map = new AudioCacheMap(null);
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
            if (in.readInt() != MAGIC) throw new IOException(filename + " is not an audio cache file");
            // A count of zero or less reads no items; a key read twice keeps the path and flag
            // read last.
            for (int count = in.readInt(); count > 0; count--) {
                CacheItem item = map.item(in.readUTF());
                item.path = in.readUTF();
                item.flag = in.readBoolean();
            }
        }
        return map;
    }

    void save(Context context, String filename) throws IOException {
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                context.openFileOutput(filename, Context.MODE_PRIVATE)))) {
            // Saving from a snapshot makes the count written match the entries written, even while
            // the service changes the map.
            Map<String, CacheItem> snapshot = new HashMap<>(items);
            out.writeInt(MAGIC);
            out.writeInt(snapshot.size());
            for (Map.Entry<String, CacheItem> entry : snapshot.entrySet()) {
                out.writeUTF(entry.getKey());
                out.writeUTF(entry.getValue().path);
                out.writeBoolean(entry.getValue().flag);
            }
        }
    }
}
