/*
 * Gets a track ready to play for a LoadListener. When the cache marks the file downloaded and the
 * file still exists, the listener gets its path at once. Otherwise a download is started and the
 * listener is told whether it began. The listener of each started download is kept by file address
 * until the cache reports ERROR through onStatusChanged, which the constructor subscribes to.
 */
package com.torleza.AvaMaxMyHeadMyHeart2021.mp3;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.preference.PreferenceManager;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Gets a track ready to play: a cached track is handed on at once, any other is downloaded into
 * the audio cache first.
 */
final class ItemLoader implements StatusListener {
    interface LoadListener {
        void onLoaded(LoadResult result);

        void onStatus(String message, int code);
    }

    /**
     * Codes passed to onStatus: positive while a download runs, negative when it never started
     * (-1) or failed later (-3).
     */
    static final int STATUS_DOWNLOADING = 1;
    static final int STATUS_NOT_STARTED = -1;
    static final int STATUS_FAILED = -3;

    private final Context context;
    private final AudioCacheApi cache;
    private final String cacheFileName;
    /**
     * Listener for each download this loader started, keyed by the track's file address; a second
     * load of the same file replaces the earlier listener.
     */
    private final Map<String, LoadListener> downloads = new HashMap<>();

    ItemLoader(final Context context, final AudioCacheApi cache, final String cacheFileName) {
        this.context = context;
        this.cache = cache;
        this.cacheFileName = cacheFileName;
        cache.setStatusListener(this);
    }

    /**
     * Load a track. Its file is played at once when the download finishes if the "autoplay"
     * setting is on.
     */
    void load(final AudioItem item, final LoadListener listener) {
        // The existence check keeps a cache entry whose file is gone from being handed on; such a
        // track is downloaded again instead.
        if (cache.isDownloaded(item.file) && new File(cache.getFilePath(item.file)).exists()) {
            listener.onLoaded(new LoadResult(cache.getFilePath(item.file)));
            return;
        }
        final boolean autoPlay = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("autoplay", false);
        // Request for AudioService to play the track's address with this loader's cache file,
        // handed to the cache as an immutable PendingIntent together with the autoPlay flag.
        final Intent play = new Intent(context, AudioService.class)
                .setData(Uri.parse(item.file))
                .putExtra(AudioService.EXTRA_AUDIO_CACHE_FILENAME, cacheFileName);
        // Only a download the cache accepted is tracked; a refused one is reported as not started
        // and leaves no listener behind.
        if (cache.startDownload(item.file, false, autoPlay,
                PendingIntent.getService(context, 0, play, PendingIntent.FLAG_IMMUTABLE))) {
            downloads.put(item.file, listener);
            listener.onStatus(context.getString(R.string.status_downloading), STATUS_DOWNLOADING);
        } else {
            listener.onStatus(context.getString(R.string.unable_to_download, item.title), STATUS_NOT_STARTED);
        }
    }

    @Override
    public void onStatusChanged(final String uriStr, final CacheItem.CacheState newState) {
        // Only ERROR is acted on; removing the listener means it is told about that failure at
        // most once.
        if (newState == CacheItem.CacheState.ERROR) {
            final LoadListener listener = downloads.remove(uriStr);
            if (listener != null) {
                listener.onStatus(context.getString(R.string.unable_to_download, uriStr), STATUS_FAILED);
            }
        }
    }
}
