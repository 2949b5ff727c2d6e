/*
 * Holds per-uri download state for one listing in insertion order, loads it from and saves it to a
 * tab-separated file, and bounds its size by evicting the oldest entry after each put. Readers
 * answer unknown keys with a blank item, while every setter creates the entry, so writing an
 * untracked key starts tracking it and may evict another. Status changes go to statusListener, and
 * removed cached files go to deleteListener.
 */
package com.Velmevo.djlosdol.dennycaknan;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import com.Velmevo.djlosdol.dennycaknan.CacheItem.DownloadStatus;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache items of one listing file, keyed by uri, eldest first. Past maxItems the eldest item
 * is dropped and its cached file deleted. The methods are synchronized because the saver and the
 * updater write a map on their worker threads while the service changes it.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onDelete(String key, String path, boolean success);
    }

    /**
     * With maxItems 0 every item put into EMPTY is evicted at once, so it stays empty.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public DeleteListener deleteListener;
    public StatusListener statusListener;
    private final int maxItems;
    /**
     * Insertion order, so reads never change which entry is eldest; this check runs after every
     * put, from itemFor, read and mergeFrom alike.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>() {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
            if (size() <= maxItems) {
                return false;
            }
            CacheItem item = eldest.getValue();
            // Only a cached item with a path has a file to delete, and it is deleted on the thread
            // that made the put; the entry is removed either way.
            if (item.flag && item.path.length() > 0) {
                boolean success = new File(item.path).delete();
                if (deleteListener != null) {
                    deleteListener.onDelete(eldest.getKey(), item.path, success);
                }
            }
            return true;
        }
    };

    public AudioCacheMap(int maxItems, DeleteListener deleteListener) {
        this.maxItems = maxItems;
        this.deleteListener = deleteListener;
    }

    private CacheItem itemFor(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    public synchronized boolean isTracked(String key) {
        return items.containsKey(key);
    }

    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.flag;
    }

    public synchronized DownloadStatus getStatus(String key) {
        return getItem(key).status;
    }

    /**
     * The listener runs after the lock is released, not inside this map's monitor.
     */
    public void setStatus(String key, DownloadStatus status) {
        synchronized (this) {
            itemFor(key).status = status;
        }
        if (statusListener != null) {
            statusListener.onStatusChanged(key, status);
        }
    }

    public synchronized void setFlag(String key, boolean flag) {
        itemFor(key).flag = flag;
    }

    public synchronized void setProgress(String key, int progress) {
        itemFor(key).progress = progress;
    }

    public void setStatusWithProgress(String key, int progress, DownloadStatus status) {
        setProgress(key, progress);
        setStatus(key, status);
    }

    public synchronized String getPath(String key) {
        return getItem(key).path;
    }

    public synchronized void setPath(String key, String path) {
        itemFor(key).path = path;
    }

    public String getFileName(String key) {
        return AudioCacheService.fileNameOf(getPath(key));
    }

    /**
     * The blank item for an unknown key is not stored, so changes made to it are lost.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    /**
     * Downloads are kept in the device's Music folder.
     */
    public String getDirectory() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getAbsolutePath();
    }

    /**
     * A path in getDirectory() named after the uri's last segment.
     */
    public String generatePath(String uri) {
        String name = Uri.parse(uri).getLastPathSegment();
        return new File(getDirectory(), name != null ? name : String.valueOf(uri.hashCode())).getPath();
    }

    /**
     * Takes the other map's items that this one does not track.
     */
    public void mergeFrom(AudioCacheMap other) {
        // Items are shared, not copied, so changes through either map show in both; new keys
        // follow this map's own and may evict its eldest.
        synchronized (other) {
            synchronized (this) {
                for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                    if (!items.containsKey(entry.getKey())) {
                        items.put(entry.getKey(), entry.getValue());
                    }
                }
            }
        }
    }

    /**
     * Reads a listing file of the app's files directory: a line per item with its key, path,
     * flag and status, separated by tabs. Throws FileNotFoundException when the file is absent.
     */
    public static AudioCacheMap read(Context context, String filename) throws IOException {
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(filename), "UTF-8"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Limit -1 keeps trailing empty fields, so exactly three tabs are needed; an empty
                // path between tabs stays an empty string.
                String[] fields = line.split("\t", -1);
                if (fields.length != 4) {
                    throw new IOException("Not a cache listing line: " + line);
                }
                // A repeated key updates the same item, so its last line wins; a listing longer
                // than the default cache size evicts its first items as it is read.
                CacheItem item = map.itemFor(fields[0]);
                item.path = fields[1];
                // Any text but true, in any case, gives false; an unknown status name makes
                // valueOf throw IllegalArgumentException, which is turned into IOException below.
                item.flag = Boolean.parseBoolean(fields[2]);
                item.status = DownloadStatus.valueOf(fields[3]);
            }
        } catch (IllegalArgumentException e) {
            throw new IOException(e);
        }
        return map;
    }

    public synchronized void write(Context context, String filename) throws IOException {
        try (Writer writer = new OutputStreamWriter(context.openFileOutput(filename, Context.MODE_PRIVATE), "UTF-8")) {
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                // Progress is not saved, so a read item starts at 0; keys and paths must hold no
                // tab or newline to read back as four fields.
                writer.write(entry.getKey() + "\t" + item.path + "\t" + item.flag + "\t" + item.status.name() + "\n");
            }
        }
    }
}
