package com.torleza.AvaMaxMyHeadMyHeart2021.mp3;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Audio cache items by the Internet address (URI string) of their files. It holds at most the
 * number of entries it was made with; the entry used longest ago is dropped for room, and its file
 * deleted. A cache file holds one line per entry: URI, path, temporary path, state, flag and size,
 * separated by tabs.
 */
public class AudioCacheMap {
    public interface DeleteListener {
        void onDelete(String from_uri, String to_path, boolean success);
    }

    /**
     * A map with no room, standing for no cache.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    DeleteListener deleteListener;
    StatusListener statusListener;

    // java.io.tmpdir is the app's cache directory on Android
    private final String directory = new File(System.getProperty("java.io.tmpdir"), "audio_cache").getPath();
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int maxEntries, final DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(final Map.Entry<String, CacheItem> eldest) {
                if (size() <= maxEntries) {
                    return false;
                }
                final File file = new File(eldest.getValue().path);
                final boolean success = !file.exists() || file.delete();
                if (AudioCacheMap.this.deleteListener != null) {
                    AudioCacheMap.this.deleteListener.onDelete(eldest.getKey(), file.getPath(), success);
                }
                return true;
            }
        };
    }

    private CacheItem item(final String uriStr) {
        CacheItem item = items.get(uriStr);
        if (item == null) {
            item = new CacheItem();
            items.put(uriStr, item);
        }
        return item;
    }

    public synchronized boolean hasEntry(final String uriStr) {
        return items.containsKey(uriStr);
    }

    public synchronized CacheItem getItem(final String uriStr) {
        final CacheItem item = items.get(uriStr);
        return (item != null ? item : CacheItem.empty());
    }

    public CacheItem.CacheState getState(final String uriStr) {
        return getItem(uriStr).state;
    }

    public String getPath(final String uriStr) {
        return getItem(uriStr).path;
    }

    public String getTempPath(final String uriStr) {
        return getItem(uriStr).tempPath;
    }

    public boolean isDownloaded(final String uriStr) {
        return getItem(uriStr).flag;
    }

    public String getDirectory() {
        return directory;
    }

    public synchronized void setState(final String uriStr, final CacheItem.CacheState state) {
        item(uriStr).state = state;
        if (statusListener != null) {
            statusListener.onStatusChanged(uriStr, state);
        }
    }

    public synchronized void setSize(final String uriStr, final int size) {
        item(uriStr).size = size;
    }

    public synchronized void setSizeAndState(final String uriStr, final int size, final CacheItem.CacheState state) {
        setSize(uriStr, size);
        setState(uriStr, state);
    }

    public synchronized void setFlag(final String uriStr, final boolean flag) {
        item(uriStr).flag = flag;
    }

    public synchronized void setPath(final String uriStr, final String path) {
        item(uriStr).path = path;
    }

    /**
     * Allocate a new path in the cache directory for downloading a file.
     * @param uriStr Internet address of the file
     * @return Returns the new path, which is also kept as the item's temporary path.
     */
    public synchronized String allocateTempPath(final String uriStr) {
        final String path = new File(directory, System.nanoTime() + "_" + AudioCacheService.fileNameOf(uriStr)).getPath();
        item(uriStr).tempPath = path;
        return path;
    }

    /**
     * Copy every entry of another map into this one, replacing entries for the same address.
     * @param other Map to copy from
     */
    public void mergeFrom(final AudioCacheMap other) {
        final Map<String, CacheItem> entries;
        synchronized (other) {
            entries = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            items.putAll(entries);
        }
    }

    /**
     * Write this map to the app's file of the given name.
     */
    public synchronized void save(final Context context, final String fileName) throws IOException {
        try (Writer out = new OutputStreamWriter(context.openFileOutput(fileName, Context.MODE_PRIVATE), StandardCharsets.UTF_8)) {
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                final CacheItem item = entry.getValue();
                out.write(entry.getKey() + '\t' + item.path + '\t' + item.tempPath + '\t' + item.state
                        + '\t' + item.flag + '\t' + item.size + '\n');
            }
        }
    }

    /**
     * Read a map from the app's file of the given name.
     * @return Returns a new map of the default size, with no listeners.
     */
    public static AudioCacheMap load(final Context context, final String fileName) throws IOException {
        final AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        try (BufferedReader in = new BufferedReader(new InputStreamReader(context.openFileInput(fileName), StandardCharsets.UTF_8))) {
            for (String line = in.readLine(); line != null; line = in.readLine()) {
                final String[] fields = line.split("\t", -1);
                final CacheItem item = map.item(fields[0]);
                item.path = fields[1];
                item.tempPath = fields[2];
                item.state = CacheItem.CacheState.valueOf(fields[3]);
                item.flag = Boolean.parseBoolean(fields[4]);
                item.size = Integer.parseInt(fields[5]);
            }
        }
        return map;
    }
}
