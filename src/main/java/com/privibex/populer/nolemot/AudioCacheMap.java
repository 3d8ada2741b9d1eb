package com.privibex.populer.nolemot;

import android.os.Environment;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The entries of one audio cache file, by track URL, eldest first. Holds at most size entries:
 * adding one more drops the eldest and deletes its file. Serializable is the cache file's format;
 * the callbacks are not saved.
 */
public class AudioCacheMap implements Serializable {
    private static final long serialVersionUID = 1L;

    public interface DeleteCallback {
        void onDeleteResult(String fromUri, String path, boolean success);
    }

    /**
     * A placeholder for a cache that holds nothing.
     */
    public static final AudioCacheMap EMPTY_MAP = new AudioCacheMap(0, null);

    transient DeleteCallback deleteCallback;
    transient CacheStatusListener statusListener;

    private final int size;
    private final String directory;
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();

    /**
     * Creates an empty map whose files go to the app's folder on external storage.
     */
    public AudioCacheMap(int size, DeleteCallback deleteCallback) {
        this.size = size;
        this.deleteCallback = deleteCallback;
        this.directory = new File(Environment.getExternalStorageDirectory(), "Android/data/"
                + AudioCacheMap.class.getPackage().getName() + "/cache/audio").getAbsolutePath();
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    public synchronized boolean isCached(String key) {
        return getItem(key).downloaded;
    }

    public synchronized CacheItem.CacheItemStatus getStatus(String key) {
        return getItem(key).status;
    }

    public synchronized String getPath(String key) {
        return getItem(key).path;
    }

    public synchronized String getTempPath(String key) {
        return getItem(key).tempPath;
    }

    public String getDirectory() {
        return directory;
    }

    /**
     * Returns the path a download of the item goes to before it is complete.
     */
    public synchronized String createTempPath(String key) {
        return obtain(key).path + ".part";
    }

    public synchronized void setTempPath(String key, String path) {
        obtain(key).tempPath = path;
    }

    public synchronized void setDownloaded(String key, boolean downloaded) {
        obtain(key).downloaded = downloaded;
    }

    public synchronized void setProgress(String key, int progress) {
        obtain(key).progress = progress;
    }

    public synchronized void setProgressStatus(String key, int progress,
                                               CacheItem.CacheItemStatus status) {
        setProgress(key, progress);
        setStatus(key, status);
    }

    public synchronized void setStatus(String key, CacheItem.CacheItemStatus status) {
        CacheItem item = obtain(key);
        if (item.status != status) {
            item.status = status;
            if (statusListener != null) {
                statusListener.onStatusChanged(key, status);
            }
        }
    }

    /**
     * Takes in the other map's entries; where both hold a URL, the other map's entry wins.
     */
    public void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> entries;
        synchronized (other) {
            entries = new LinkedHashMap<String, CacheItem>(other.items);
        }
        synchronized (this) {
            items.putAll(entries);
            trim();
        }
    }

    /**
     * Returns the item of the URL, adding it when the map has none. A new item's file is named
     * after the URL in this map's directory.
     */
    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            String name = Integer.toHexString(key.hashCode()) + "-"
                    + URLUtil.guessFileName(key, null, null);
            item.path = new File(directory, name).getAbsolutePath();
            items.put(key, item);
            trim();
        }
        return item;
    }

    private void trim() {
        Iterator<Map.Entry<String, CacheItem>> eldest = items.entrySet().iterator();
        while (items.size() > size && eldest.hasNext()) {
            Map.Entry<String, CacheItem> entry = eldest.next();
            eldest.remove();
            File file = new File(entry.getValue().path);
            if (file.exists()) {
                boolean deleted = file.delete();
                if (deleteCallback != null) {
                    deleteCallback.onDeleteResult(entry.getKey(), file.getPath(), deleted);
                }
            }
        }
    }

    private synchronized void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
    }
}
