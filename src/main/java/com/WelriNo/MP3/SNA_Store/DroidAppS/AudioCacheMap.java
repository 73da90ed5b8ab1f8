/*
 * Keeps the cache records in an access-ordered LinkedHashMap. Every get moves a key to the most
 * recently used end, and the eldest entry is evicted once the size passes capacity. Reads and
 * setters share the map's monitor; setters change the item inside it and notify the listener after
 * leaving it. save and load turn the whole map into a JSON file and back under a class-wide lock.
 * mergeFrom and save work on copies taken by copyItems.
 */
package com.WelriNo.MP3.SNA_Store.DroidAppS;

import android.net.Uri;
import android.support.v4.util.AtomicFile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The audio cache's records, a map of uri to CacheItem holding at most capacity items. Putting
 * in one more drops the item used longest ago and deletes its cached file, telling the delete
 * callback how that went. Each change of an item is told to the status listener. All maps keep
 * their files in one cache folder. The methods are synchronized: the screens' CacheSyncTask and
 * the cache's intent services use maps off the main thread.
 */
public class AudioCacheMap {

    /**
     * Told after an evicted item's file has been checked, with the key, the full path and whether
     * it was deleted.
     */
    interface DeleteCallback {
        void onDeleteResult(String key, String filename, boolean succeeded);
    }

    /** Holds nothing: its capacity is 0. */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /** Set when the app starts (AudioApplication), as maps have no Context. */
    private static String directory = "";

    /**
     * Set by the map's owner; while it is null, changes go unreported.
     */
    AudioCacheInterface.StatusListener statusListener;
    /**
     * May be null, as it is in maps made by load and in EMPTY. The file task still runs then; only
     * the report is dropped.
     */
    DeleteCallback deleteCallback;

    private final int capacity;
    private final Map<String, CacheItem> items;

    AudioCacheMap(final int capacity, final DeleteCallback deleteCallback) {
        this.capacity = capacity;
        this.deleteCallback = deleteCallback;
        // With accessOrder true, both get and put move a key to the tail, so the head is the least
        // recently used item. Example with capacity 2: put a, put b, get a, put c evicts b.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(final Map.Entry<String, CacheItem> eldest) {
                // Checked after each insertion, so at most one item goes per put. With capacity 0,
                // every item is evicted as soon as it is put.
                if (size() <= AudioCacheMap.this.capacity) {
                    return false;
                }
                // The entry's file is passed to deleteFile before the map drops the entry.
                deleteFile(eldest.getKey(), eldest.getValue());
                return true;
            }
        };
    }

    static void setDirectory(final String path) {
        directory = path;
    }

    /** The cache folder, the same for every map. */
    String getDirectory() {
        return directory;
    }

    /** The item's file, or else the given name taken as a file in the cache folder. */
    synchronized String getPath(final String keyOrFileName) {
        // This get also marks the item as recently used.
        final CacheItem item = items.get(keyOrFileName);
        final String name = item != null ? item.fileName : keyOrFileName;
        // Example: an unknown key a.mp3 gives <cache folder>/a.mp3, while a known item with no
        // file name gives an empty string.
        if (name == null || name.length() == 0) {
            return "";
        }
        return new File(directory, name).getPath();
    }

    /**
     * The file name a uri is downloaded to: its last path segment, with only letters, digits,
     * '.', '_' and '-' kept and at most 100 characters, after the hash of the whole uri, so
     * uris ending alike get files of their own.
     */
    String generateFileName(final String key) {
        // A uri with no path segment, such as a bare host, gives null and ends up named audio.
        String name = Uri.parse(key).getLastPathSegment();
        name = name == null ? "" : name.replaceAll("[^A-Za-z0-9._-]", "_");
        if (name.length() > 100) {
            // Keeps the last 100 characters, so an extension at the end survives.
            name = name.substring(name.length() - 100);
        }
        // %08x prints the int hash as eight hex digits, negatives in two's complement, so a hash
        // of -1 gives ffffffff_<name>. Equal uris always map to the same file name.
        return String.format(Locale.US, "%08x_%s", key.hashCode(), name.length() > 0 ? name : "audio");
    }

    synchronized boolean contains(final String key) {
        // containsKey does not count as a use, unlike the getters below.
        return items.containsKey(key);
    }

    /** The item itself, or a new empty one when the key has none. */
    synchronized CacheItem getItem(final String key) {
        final CacheItem item = items.get(key);
        // The empty item is not added, so reading never grows the map; the get still counts as a
        // use.
        return item != null ? item : CacheItem.empty();
    }

    synchronized boolean isCached(final String key) {
        final CacheItem item = items.get(key);
        return item != null && item.cached;
    }

    synchronized String getFileName(final String key) {
        final CacheItem item = items.get(key);
        return item != null ? item.fileName : "";
    }

    synchronized CacheItem.Status getStatus(final String key) {
        final CacheItem item = items.get(key);
        return item != null ? item.status : CacheItem.Status.NONE;
    }

    // The setters add the item when the key has none.

    void setFlag(final String key, final boolean cached) {
        CacheItem item;
        synchronized (this) {
            item = itemFor(key);
            // itemFor adds a missing item under the lock, which can evict the eldest item. An
            // unchanged value returns without notifying, so listeners hear only of real changes.
            if (item.cached == cached) {
                return;
            }
            item.cached = cached;
        }
        // The notification comes after the lock is released, and the listener gets the item's
        // status as it is at call time.
        changed(key, item);
    }

    void setStatus(final String key, final CacheItem.Status status) {
        CacheItem item;
        synchronized (this) {
            item = itemFor(key);
            if (item.status == status) {
                return;
            }
            item.status = status;
        }
        changed(key, item);
    }

    void setSize(final String key, final int size) {
        CacheItem item;
        synchronized (this) {
            item = itemFor(key);
            if (item.size == size) {
                return;
            }
            item.size = size;
        }
        changed(key, item);
    }

    void setSizeAndStatus(final String key, final int size, final CacheItem.Status status) {
        CacheItem item;
        synchronized (this) {
            item = itemFor(key);
            // Both fields share one notification, which is skipped only when both already match.
            if (item.size == size && item.status == status) {
                return;
            }
            item.size = size;
            item.status = status;
        }
        changed(key, item);
    }

    void setFileName(final String key, final String fileName) {
        CacheItem item;
        synchronized (this) {
            item = itemFor(key);
            // fileName must not be null, since equals is called on it.
            if (fileName.equals(item.fileName)) {
                return;
            }
            item.fileName = fileName;
        }
        changed(key, item);
    }

    /** Copies the other map's items in; where both have a key, the other map's item wins. */
    void mergeFrom(final AudioCacheMap other) {
        // The copies are taken under the other map's lock and put under this one's, never holding
        // both at once, so two maps merging into each other cannot deadlock.
        final Map<String, CacheItem> copies = other.copyItems();
        synchronized (this) {
            // putAll moves existing keys to the most recent end and may evict this map's own
            // oldest items, sending their files to deleteFile.
            items.putAll(copies);
        }
    }

    /** Writes the items, least recently used first, as JSON: {"items":[{"key":..},..]}. */
    void save(final File file) throws IOException {
        final JSONArray array = new JSONArray();
        try {
            // Iterates a copy, so the JSON reflects a single moment and the map stays free for
            // other threads while encoding.
            for (Map.Entry<String, CacheItem> entry : copyItems().entrySet()) {
                final CacheItem item = entry.getValue();
                array.put(new JSONObject()
                        .put("key", entry.getKey())
                        .put("fileName", item.fileName)
                        .put("cached", item.cached)
                        .put("status", item.status.name())
                        .put("size", item.size));
            }
            final byte[] bytes = new JSONObject().put("items", array).toString().getBytes("UTF-8");
            // The saver and the updater may write one file; a write is whole or not at all.
            synchronized (AudioCacheMap.class) {
                final AtomicFile atomicFile = new AtomicFile(file);
                final FileOutputStream out = atomicFile.startWrite();
                try {
                    out.write(bytes);
                    atomicFile.finishWrite(out);
                } catch (IOException e) {
                    // failWrite drops the partial write and keeps the previous file; the error is
                    // then rethrown.
                    atomicFile.failWrite(out);
                    throw e;
                }
            }
        } catch (JSONException e) {
            // JSON errors come out as IOException, the one failure type that callers handle.
            throw new IOException(e);
        }
    }

    /** Reads a map that save wrote; a file in any other form throws IOException. */
    static AudioCacheMap load(final File file, final int capacity) throws IOException {
        final byte[] bytes;
        synchronized (AudioCacheMap.class) {
            // readFully throws FileNotFoundException, an IOException, when the file is missing,
            // which is why the callers check exists first.
            bytes = new AtomicFile(file).readFully();
        }
        final AudioCacheMap map = new AudioCacheMap(capacity, null);
        try {
            // A missing field or a wrong type raises JSONException, and an unknown status name
            // makes valueOf throw IllegalArgumentException. Both become IOException, and no map is
            // returned.
            final JSONArray array = new JSONObject(new String(bytes, "UTF-8")).getJSONArray("items");
            for (int i = 0; i < array.length(); i++) {
                final JSONObject entry = array.getJSONObject(i);
                final CacheItem item = new CacheItem();
                item.fileName = entry.getString("fileName");
                item.cached = entry.getBoolean("cached");
                item.status = CacheItem.Status.valueOf(entry.getString("status"));
                item.size = entry.getInt("size");
                // Items go in in file order, least recently used first, restoring the order save
                // wrote. A file with more items than capacity evicts the earliest items as they
                // are read, through deleteFile.
                map.items.put(entry.getString("key"), item);
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
        return map;
    }

    /**
     * Callers must hold the map's lock. Putting a new item may evict the eldest one.
     */
    private CacheItem itemFor(final String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    /**
     * Builds a new LinkedHashMap in the current order from least to most recently used, with each
     * item passed through new CacheItem(item). Iterating does not change the access order.
     */
    private synchronized Map<String, CacheItem> copyItems() {
        final Map<String, CacheItem> copies = new LinkedHashMap<String, CacheItem>();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            copies.put(entry.getKey(), new CacheItem(entry.getValue()));
        }
        return copies;
    }

    // Called outside the lock, so a listener may call back into the map.
    private void changed(final String key, final CacheItem item) {
        // Read once into a local, so a listener cleared by another thread between the check and
        // the call cannot cause a call on null.
        final AudioCacheInterface.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, item.status);
        }
    }

    private void deleteFile(final String key, final CacheItem item) {
        // Only items marked cached and having a file name have a file to delete; any other item is
        // evicted silently.
        if (item.cached && item.fileName.length() > 0) {
            final String path = new File(directory, item.fileName).getPath();
            // The path goes to FileCheckTask, and its result reaches deleteCallback, read at that
            // moment, if one is set.
            new FileCheckTask(new FileCheckTask.FileCheckCallback() {
                @Override
                public void onResult(final boolean deleted) {
                    final DeleteCallback callback = deleteCallback;
                    if (callback != null) {
                        callback.onDeleteResult(key, path, deleted);
                    }
                }
            }).execute(path);
        }
    }
}
