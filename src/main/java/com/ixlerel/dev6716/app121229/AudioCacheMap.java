/*
 * An LRU map from a track's address to its CacheItem (file name, size, downloaded flag, state).
 * The LinkedHashMap runs in access order, so every lookup through getItem, entry() and the setters
 * makes that address the most recent, and removeEldestEntry evicts past capacity. All reads and
 * writes go through synchronized code; save, load and mergeFrom do their copying or I/O outside
 * this map's lock where they can. Audio files live under a fixed folder on external storage, while
 * the index itself is a private app file.
 */
package com.ixlerel.dev6716.app121229;

import android.content.Context;
import android.os.Environment;
import android.webkit.URLUtil;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Cache entries keyed by a track's original URL, least recently used first. Past its capacity the
 * map drops the least recently used entry and deletes that entry's file. The map is saved to and
 * loaded from a file in the app's private files; the cached audio lies in getDirectory().
 */
public class AudioCacheMap {

    public interface CacheDeleteListener {
        void onFileDeleted(String originalUrl, String targetPath, boolean result);
    }

    /**
     * Marks a service that has no usable map.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Relative to the external storage root; getDirectory joins the two on each call.
     */
    private static final String DIRECTORY = "Android/data/com.ixlerel.dev6716.app121229/cache/audio";

    /**
     * Volatile so that a listener set from another thread is seen by evict and setState, which
     * copy it into a local before the null check.
     */
    volatile CacheDeleteListener deleteListener;
    volatile CacheStatusListener statusListener;

    private final int capacity;
    /**
     * 16 and 0.75 are the usual HashMap defaults; the third argument true picks access order over
     * insertion order.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
            // LinkedHashMap calls this after each put; with capacity 3, putting a fourth address
            // evicts the least recently used one, both its file and its entry.
            if (capacity > 0 && size() > capacity) {
                evict(eldest.getKey(), eldest.getValue());
                return true;
            }
            return false;
        }
    };

    public AudioCacheMap() {
        this(AudioCacheService.getDefaultCacheSize(), null);
    }

    /**
     * A capacity of 0 or less keeps every entry.
     */
    public AudioCacheMap(int capacity, CacheDeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    private void evict(String originalUrl, CacheItem item) {
        // Only entries marked cached with a file name have a file to delete, and the listener
        // hears only of files that existed.
        if (item.cached && item.fileName.length() > 0) {
            File file = new File(getDirectory(), item.fileName);
            if (file.exists()) {
                boolean result = file.delete();
                CacheDeleteListener listener = this.deleteListener;
                if (listener != null) {
                    listener.onFileDeleted(originalUrl, file.getAbsolutePath(), result);
                }
            }
        }
    }

    /**
     * Creates a blank CacheItem on first use, so every setter also adds the address to the map and
     * may trigger an eviction.
     */
    private CacheItem entry(String originalUrl) {
        CacheItem item = this.items.get(originalUrl);
        if (item == null) {
            item = new CacheItem();
            this.items.put(originalUrl, item);
        }
        return item;
    }

    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), DIRECTORY).getAbsolutePath();
    }

    /**
     * The name a download of originalUrl is saved under: a hash of the whole address, so that
     * tracks of the same name at other addresses do not collide, and the name the address ends in.
     */
    public String createFileName(String originalUrl) {
        // Example: for an address ending in /song.mp3, the name is the hex form of the whole
        // address's hashCode, then "_", then the name guessFileName gives for it.
        return Integer.toHexString(originalUrl.hashCode()) + "_" + URLUtil.guessFileName(originalUrl, null, null);
    }

    public synchronized boolean contains(String originalUrl) {
        return this.items.containsKey(originalUrl);
    }

    public synchronized CacheItem getItem(String originalUrl) {
        CacheItem item = this.items.get(originalUrl);
        // Unknown addresses get CacheItem.empty() rather than null, so the getters below read its
        // fields directly.
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheItem.CacheState getState(String originalUrl) {
        return getItem(originalUrl).state;
    }

    public synchronized boolean isCached(String originalUrl) {
        return getItem(originalUrl).cached;
    }

    public synchronized String getFileName(String originalUrl) {
        return getItem(originalUrl).fileName;
    }

    /**
     * The full path of the entry's file, or "" when the entry has no file name.
     */
    public synchronized String getPath(String originalUrl) {
        String fileName = getItem(originalUrl).fileName;
        return fileName.length() > 0 ? new File(getDirectory(), fileName).getAbsolutePath() : "";
    }

    public synchronized void setFileName(String originalUrl, String fileName) {
        entry(originalUrl).fileName = fileName;
    }

    /**
     * Keeps the name of a file that lies in getDirectory().
     */
    public synchronized void setPath(String originalUrl, String path) {
        entry(originalUrl).fileName = new File(path).getName();
    }

    public synchronized void setDownloaded(String originalUrl, boolean downloaded) {
        entry(originalUrl).cached = downloaded;
    }

    public synchronized void setSize(String originalUrl, int size) {
        entry(originalUrl).size = size;
    }

    /**
     * The status listener hears of the change only when the state differs from the old one.
     */
    public synchronized void setState(String originalUrl, CacheItem.CacheState state) {
        CacheItem item = entry(originalUrl);
        if (item.state != state) {
            item.state = state;
            CacheStatusListener listener = this.statusListener;
            if (listener != null) {
                listener.onStatusChanged(originalUrl, state);
            }
        }
    }

    public synchronized void setSizeAndState(String originalUrl, int size, CacheItem.CacheState state) {
        entry(originalUrl).size = size;
        // setState runs inside this method's lock; Java monitors are reentrant, so the nested
        // synchronized call does not block.
        setState(originalUrl, state);
    }

    /**
     * Copies every entry of other into this map; where both hold an address, other's entry wins.
     */
    public void mergeFrom(AudioCacheMap other) {
        // other's snapshot is taken under other's lock before this map's lock is taken, so the two
        // locks are never held together.
        List<Map.Entry<String, CacheItem>> entries = other.snapshot();
        synchronized (this) {
            for (Map.Entry<String, CacheItem> e : entries) {
                // Entries are put in other's LRU order, so other's most recent address also ends
                // up most recent here; puts past capacity evict as usual.
                this.items.put(e.getKey(), e.getValue());
            }
        }
    }

    /**
     * Copies of the entries, least recently used first.
     */
    private synchronized List<Map.Entry<String, CacheItem>> snapshot() {
        List<Map.Entry<String, CacheItem>> entries = new ArrayList<>(this.items.size());
        for (Map.Entry<String, CacheItem> e : this.items.entrySet()) {
            CacheItem item = e.getValue();
            // Copies keep callers from changing live items after the lock is released.
            CacheItem copy = new CacheItem();
            copy.fileName = item.fileName;
            copy.size = item.size;
            copy.cached = item.cached;
            copy.state = item.state;
            entries.add(new AbstractMap.SimpleEntry<>(e.getKey(), copy));
        }
        return entries;
    }

    /**
     * Writes the map to filename in the app's private files. A cancel seen before the end leaves
     * the file as it was.
     */
    public void save(Context context, String filename, CancelFlag cancelFlag) throws IOException {
        List<Map.Entry<String, CacheItem>> entries = snapshot();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Format: an entry count, then for each entry the address, file name, size, cached flag
        // and state name; load reads them in the same order.
        out.writeInt(entries.size());
        for (Map.Entry<String, CacheItem> e : entries) {
            // Everything goes to memory first, so a cancel returns before the file is opened and
            // the old file stays intact.
            if (cancelFlag.isCancelled()) {
                return;
            }
            CacheItem item = e.getValue();
            out.writeUTF(e.getKey());
            out.writeUTF(item.fileName);
            out.writeInt(item.size);
            out.writeBoolean(item.cached);
            out.writeUTF(item.state.name());
        }
        OutputStream file = context.openFileOutput(filename, Context.MODE_PRIVATE);
        try {
            bytes.writeTo(file);
        } finally {
            file.close();
        }
    }

    /**
     * Adds the entries saved in filename to this map. Throws FileNotFoundException when there is
     * no such file; a cancel seen before the end leaves the map as it was.
     */
    public void load(Context context, String filename, CancelFlag cancelFlag) throws IOException {
        List<Map.Entry<String, CacheItem>> entries = new ArrayList<>();
        DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
        try {
            // The count read first bounds the loop; a file that ends early makes the reads throw
            // EOFException.
            for (int count = in.readInt(); count > 0; count--) {
                if (cancelFlag.isCancelled()) {
                    return;
                }
                String originalUrl = in.readUTF();
                CacheItem item = new CacheItem();
                item.fileName = in.readUTF();
                item.size = in.readInt();
                item.cached = in.readBoolean();
                // valueOf throws IllegalArgumentException for a name that is not a CacheState
                // constant.
                item.state = CacheItem.CacheState.valueOf(in.readUTF());
                entries.add(new AbstractMap.SimpleEntry<>(originalUrl, item));
            }
        } finally {
            in.close();
        }
        // Entries join the map only after the whole file is read, so a cancel or a read failure
        // adds nothing; puts past capacity may still evict and delete files.
        synchronized (this) {
            for (Map.Entry<String, CacheItem> e : entries) {
                this.items.put(e.getKey(), e.getValue());
            }
        }
    }
}
