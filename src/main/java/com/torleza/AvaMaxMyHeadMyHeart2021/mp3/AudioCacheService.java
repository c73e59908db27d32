package com.torleza.AvaMaxMyHeadMyHeart2021.mp3;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheApi {
    /**
     * This is the number of entries given to every map this service creates.
     */
    private static final int DEFAULT_CACHE_SIZE = 1024;
    /**
     * This registry is static and shared by every service instance, and the saver looks maps up in
     * it by name. Registered maps outlive this service.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    private String currentFileName = ""; // Audio cache file currently in use by this service
    private String loadingFileName; // File currently being loaded by cache loader
    private String queuedFileName = ""; // File to load once the current save has finished

    private AudioCacheMap cacheMap;
    private AudioCacheSaverReceiver saverReceiver;
    private String savingFileName; // File currently being saved by cache saver
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    LocalBroadcastManager localBroadcast;
    private Set<String> pendingDownloads;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    private int activeDownloads;

    private long lastChangeTime; // Last time, millis since epoch when cache was changed
    private long lastSaveTime; // Last time, millis since epoch when cache was saved to cache file
    private long saveStartTime; // Time, millis since epoch when the running save was started

    private StatusListener externalListener;

    /**
     * This relays deletions made by the map itself as local broadcasts, or as an error when the
     * file could not be removed.
     */
    private AudioCacheMap.DeleteListener mapDeleteListener = new AudioCacheMap.DeleteListener() {
        /**
         * Handle items being deleted from the cache map.
         * @param from_uri Internet address of audio file which was deleted
         * @param to_path Path on storage device of file which was deleted
         * @param success Deletion was successful
         */
        @Override
        public final void onDelete(String from_uri, String to_path, boolean success) {
            if (success) {
                broadcastDeleted(from_uri, to_path);
            } else {
                broadcastErrorMessage(from_uri, getString(R.string.unable_to_delete_file, to_path));
            }
        }
    };

    /*
     * --------------------------------------------------------------------------------
     * Constructors
     * --------------------------------------------------------------------------------
     */

    public AudioCacheService() {
        // An empty name means no cache file is selected yet. selectFile relies on this to treat
        // the next selection as the first.
        currentFileName = "";
        queuedFileName = "";
        cacheMap = new AudioCacheMap(DEFAULT_CACHE_SIZE, mapDeleteListener);
    }

    /**
     * Get the default size audio cache map.
     * @return Returns the default number of entries in an audio cache map.
     */
    static int getDefaultCacheSize() {
        return DEFAULT_CACHE_SIZE;
    }

    /*
     * --------------------------------------------------------------------------------
     * Notifications
     * --------------------------------------------------------------------------------
     */

    /**
     * Start a foreground task with notification display to download and save an audio file.
     * @param notification Notification object to display
     */
    private void startDownloadForeground(final Notification notification) {
        // Keep track of number of downloads in queue
        activeDownloads++;
        // Show the download notification and run in the foreground
        startForeground(R.id.audio_download_notification, notification);
    }

    /*
     * --------------------------------------------------------------------------------
     * Cache files
     * --------------------------------------------------------------------------------
     */

    /**
     * Record that the audio cache has changed and needs to be saved.
     */
    private void markChanged() {
        // This is compared with lastSaveTime in hasUnsavedChanges.
        lastChangeTime = System.currentTimeMillis();
    }

    /**
     * Start the audio cache updater to record a finished download in the given cache file.
     * @param queryUriStr Name of the audio cache file the download belongs to
     * @param from_uri Internet address of file downloaded
     * @param to_path Path on storage device of this audio file
     * @param fwd Intent whose extras are forwarded
     */
    private void sendUpdaterBroadcast(final String queryUriStr, final String from_uri,
                                      final String to_path, final Intent fwd) {
        // All three values must be non-empty, or no update is started.
        if (queryUriStr != null && !queryUriStr.isEmpty()
                && from_uri != null && !from_uri.isEmpty() &&
                to_path != null && !to_path.isEmpty()) {

            final Intent startDownMgr = new Intent(
                    "com.torleza.AvaMaxMyHeadMyHeart2021.mp3.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                    getApplicationContext(), AudioCacheUpdater.class
            );

            // Forward any extras from original intent
            if (fwd != null) {
                // The forwarded extras go in first, so the three extras set below override any
                // keys with the same names.
                startDownMgr.putExtras(fwd.getExtras());
            }

            startDownMgr.putExtra("com.torleza.AvaMaxMyHeadMyHeart2021.mp3.extra.AUDIO_CACHE_FILENAME", queryUriStr);
            startDownMgr.putExtra("com.torleza.AvaMaxMyHeadMyHeart2021.mp3.extra.KEY", from_uri);
            startDownMgr.putExtra("com.torleza.AvaMaxMyHeadMyHeart2021.mp3.extra.PATH", to_path);

            // On Android O and later, a service started this way must call startForeground within
            // a few seconds.
            ContextCompat.startForegroundService(this, startDownMgr);
        }
    }

    /**
     * Register an audio cache map under a cache file name.
     * @param uriStr Name of the cache.
     * @param cacheMap Audio cache map for this name. If null, any existing cache will be removed.
     */
    public static void registerCache(final String uriStr, final AudioCacheMap cacheMap) {
        // Null or empty names are ignored.
        if (uriStr != null && uriStr.length() > 0) {
            // The map is created lazily on first registration. A ConcurrentHashMap lets lookups
            // from other threads run while names are added or removed.
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (cacheMap != null) {
                    cacheMaps.put(uriStr, cacheMap);
                } else {
                    cacheMaps.remove(uriStr);
                }
            }
        }
    }

    /**
     * Get the registered cache item map for a name.
     * @param uriStr Name of the cache
     * @return Returns cache item map for the name, or null if no active cache exists.
     */
    public static AudioCacheMap getCache(final String uriStr) {
        AudioCacheMap result = null;

        if (uriStr != null && uriStr.length() > 0) {
            if (cacheMaps != null) {
                result = cacheMaps.get(uriStr);
            }
        }

        return result;
    }

    /**
     * Mark the cache file name as not found, so that it is not loaded again.
     * @param ctxt Context
     * @param uriStr Name of the cache file
     */
    private static void markNotFound(final Context ctxt, final String uriStr) {
        if (uriStr != null && uriStr.length() > 0) {
            SharedPreferences prefs = ctxt.getSharedPreferences(
                    "AudioCacheService",
                    Context.MODE_PRIVATE
            );
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    // The key prefix matches the lookup in loadCache. Nothing in this class clears
                    // the flag, so loadCache skips a marked name from then on.
                    editor.putBoolean("notfound_" + uriStr, true);
                    editor.apply();
                }
            }
        }
    }

    /*
     * --------------------------------------------------------------------------------
     * Callbacks / broadcasts
     * --------------------------------------------------------------------------------
     */

    /**
     * Start the service that saves the audio cache file.
     * @param uriStr URI string of audio cache file to save
     * @param _cacheMap Map being saved
     */
    private void startSaver(final String uriStr, final AudioCacheMap _cacheMap) {
        // Only one saving name is tracked. A save for another file replaces it, and result
        // broadcasts for the earlier file then no longer match savingFileName.
        if (uriStr != null && uriStr.length() > 0 && _cacheMap != null) {
            // Only if not saving this file now
            if (!uriStr.equals(savingFileName)) {
                final Intent intent = new Intent(this, AudioCacheSaver.class);
                registerCache(uriStr, _cacheMap); // so the saver can find it
                intent.putExtra("com.torleza.AvaMaxMyHeadMyHeart2021.mp3.extra.FILENAME", uriStr);
                // All cache files use same saver receiver, so need to keep track of
                // current saving file name per service.
                savingFileName = uriStr;
                saveStartTime = System.currentTimeMillis();
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    /**
     * Switch cache to a new file cache (map).
     * @param uriStr URI string of media used to identify new cache
     * @param fromCurrent Merge any entries from current cache map into this new map.
     */
    private void switchCache(final String uriStr, boolean fromCurrent) {
        // A name with no registered map gets a fresh map, holding the current entries when
        // merging, and a load. The LOADED handler later calls this again for the same name with
        // merging on, and at that point picks up whatever map is then registered.
        AudioCacheMap _cacheMap = getCache(uriStr);
        if (_cacheMap == null) {
            final AudioCacheMap previous = cacheMap;
            cacheMap = new AudioCacheMap(DEFAULT_CACHE_SIZE, mapDeleteListener);
            if (fromCurrent && previous != null) {
                cacheMap.mergeFrom(previous);
            }
            cacheMap.statusListener = statusListener;
            registerCache(uriStr, cacheMap);
            startLoader(uriStr); // Can't merge, since we don't have an existing cache
        } else {
            // Listeners are reattached on every switch, because the registered map may have been
            // created elsewhere or had its listeners cleared in onDestroy.
            _cacheMap.deleteListener = mapDeleteListener;
            _cacheMap.statusListener = statusListener;
            // Entries flow from the current map into the registered one, and the registered one
            // then becomes current.
            if (fromCurrent && cacheMap != null && _cacheMap != cacheMap) {
                _cacheMap.mergeFrom(cacheMap);
            }
            cacheMap = _cacheMap;
        }
        currentFileName = uriStr;
    }

    /**
     * Switch from loaded cache using entries from it into another cache for another file.
     * Delete the unused cache file.
     * @param uriStr URI string of media to merge and delete cache for
     * @return Returns true if cache was merged and deleted, false otherwise.
     */
    private boolean mergeAndDelete(final String uriStr) {
        if (uriStr != null && uriStr.length() > 0) {

            // Only switch cache if it is no longer being used
            if (!uriStr.equals(currentFileName)) {

                AudioCacheMap _cacheMap = getCache(uriStr);
                if (_cacheMap != null) {

                    _cacheMap.deleteListener = mapDeleteListener;
                    _cacheMap.statusListener = statusListener;
                    if (_cacheMap != cacheMap && cacheMap != null) {
                        _cacheMap.mergeFrom(cacheMap);
                    }
                    // From here the active file name points at the map loaded from uriStr,
                    // which now holds the merged entries.
                    cacheMap = _cacheMap;
                    // Register the merged map under the current cache file name
                    registerCache(currentFileName, cacheMap);

                    // Delete the cache file from storage
                    File cacheFile = getFileStreamPath(uriStr);
                    String to_path = cacheFile.getAbsolutePath();
                    // Deletion runs asynchronously and its result is ignored. The name is marked
                    // not found and unregistered below whether or not the file existed or was
                    // deleted.
                    if (cacheFile.exists()) {
                        new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                            @Override
                            public final void onDeleteResult(boolean result) {
                                // Result is not used
                            }
                        }).execute(to_path);
                    }
                    // Remember that this cache file no longer exists so it is not loaded again
                    markNotFound(this, uriStr);

                    // Remove map from registry
                    if (uriStr != null && uriStr.length() > 0 && cacheMaps != null) {
                        cacheMaps.remove(uriStr);
                    }

                    return true;

                } // end if cache map for other uri exists
            } // end if other cache is not currently active cache
        } // end if uri strings are valid
        // This returns false when uriStr is the active file or no map was loaded for it.
        return false;
    }

    /**
     * Save audio cache file if it has changed.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSaver(currentFileName, cacheMap);
        }
    }

    /**
     * Mark the cache as saved to storage.
     */
    private void markSaved() {
        // This is called only from the saver's SAVED result. Changes made while the save ran
        // stay unsaved.
        lastSaveTime = saveStartTime;
    }

    /*
     * --------------------------------------------------------------------------------
     * Send broadcasts
     * --------------------------------------------------------------------------------
     */

    /**
     * Send a broadcast (local) that an audio file already being cached does not need to
     * be downloaded again (file is in cache).
     * @param from_uri Internet address to download from
     * @param to_path Path on storage device to save downloaded audio file to
     */
    private void broadcastAlreadyInCache(final String from_uri, final String to_path) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.torleza.AvaMaxMyHeadMyHeart2021.mp3.AudioCache.broadcast.ALREADY_IN_CACHE");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.torleza.AvaMaxMyHeadMyHeart2021.mp3.extra.FROM_URI", from_uri);
        broadcast.putExtra("com.torleza.AvaMaxMyHeadMyHeart2021.mp3.extra.TO_PATH", to_path);
        // All broadcasts from this service are local and reach receivers in this process only.
        localBroadcast.sendBroadcast(broadcast);
    }

    /*
     * --------------------------------------------------------------------------------
     * State methods
     * --------------------------------------------------------------------------------
     */

    /**
     * Determine if the current cache contains any unsaved changes.
     * @return Returns true if changes need to be saved, false otherwise.
     */
    private boolean hasUnsavedChanges() {
        // Changes count as saved only when the last SAVED result came after the last change. Both
        // times start at zero, so a new service has nothing to save.
        return (lastChangeTime > lastSaveTime);
    }

    /**
     * Get notification builder (publishing to notification area), creating a new builder,
     * if none had been created previously.
     * @return Returns the notification builder.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        // One builder is shared by all downloads, so progress and text set for one download carry
        // over until they are set again.
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                    "audio_cache"
            )
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Remove download of a URI string from the list of queued items
     * @param queryUriStr URI string of media being downloaded
     */
    private void removePending(final String queryUriStr) {
        if (pendingDownloads != null) {
            pendingDownloads.remove(queryUriStr);
            if (pendingDownloads.isEmpty()) {
                // The set is dropped when it empties. isQueued and addPending both handle the
                // null.
                pendingDownloads = null;
            }
        }
    }

    /**
     * Called to update total current downloads in queue, and shutdown foreground task,
     * if queue is empty.
     */
    private void finishOneDownload() {
        // Keep track of number of downloads in queue
        activeDownloads--;
        // If no downloads currently in queue, shutdown foreground
        if (activeDownloads <= 0) {
            // The count is clamped so that finish broadcasts arriving with nothing counted cannot
            // push it below zero.
            activeDownloads = 0;
            // Saved changes to cache to storage, if necessary
            saveIfChanged();
            // The cache is saved first. Passing true also removes the download notification.
            stopForeground(true);
        }
    }

    /*
     * --------------------------------------------------------------------------------
     * Support methods / delegates
     * --------------------------------------------------------------------------------
     */

    /**
     * Translate a URI or path to its file name only, for display in notifications.
     * @param uriOrPath Internet address or storage path to parse
     * @return Returns the part after the last slash or backslash, or the whole string if none.
     */
    static String fileNameOf(final String uriOrPath) {
        // A null input gives an empty name, so notifications never show null.
        if (uriOrPath == null) {
            return "";
        }
        // A forward slash wins over a backslash. For example, "/sdcard/music/song.mp3" gives
        // "song.mp3", "a\\b.mp3" gives "b.mp3", and "a/b\\c.mp3" gives "b\\c.mp3".
        int i = uriOrPath.lastIndexOf('/');
        if (i < 0) {
            i = uriOrPath.lastIndexOf('\\');
        }
        return (i >= 0 ? uriOrPath.substring(i + 1) : uriOrPath);
    }

    /**
     * Add a download to the pending list, identified by media URI string.
     * @param queryUriStr URI string of media being downloaded
     */
    private void addPending(final String queryUriStr) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<String>();
        }
        pendingDownloads.add(queryUriStr);
    }

    /**
     * Call audio cache loader service to load (or reload) an audio cache file.
     * @param uriStr URI string of cache file to load
     */
    final void startLoader(final String uriStr) {
        if (uriStr != null && uriStr.length() > 0) {
            // A load already running for this name is not started twice.
            if (!uriStr.equals(loadingFileName)) {
                final Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.torleza.AvaMaxMyHeadMyHeart2021.mp3.extra.FILENAME", uriStr);
                loadingFileName = uriStr;
                startService(intent);
                // A load that was queued for this name is now running, so the queue slot is freed.
                if (uriStr.equals(queuedFileName)) {
                    queuedFileName = "";
                }
            }
        }
    }

    /*
     * --------------------------------------------------------------------------------
     * Data accessors
     * --------------------------------------------------------------------------------
     */

    /**
     * Set the size of an item in the audio cache. If there is no cache, this method does nothing.
     *
     * @param uriStr Internet address (URI string) of file
     * @param size   Size of the item
     */
    public final void setItemSize(final String uriStr, final int size) {
        if (cacheMap != null) {
            cacheMap.setSize(uriStr, size);
        }
    }

    /**
     * Set the size and state of a cache item in the cache.
     * @param uriStr Internet address (URI string) of file
     * @param sizeBytes Size of the item
     * @param state State of cached item
     */
    public final void setItemSizeAndState(final String uriStr, final int sizeBytes, final CacheItem.CacheState state) {
        if (cacheMap != null) {
            cacheMap.setSizeAndState(uriStr, sizeBytes, state);
        }
    }

    /**
     * Set the state for a cache item, such as DOWNLOADING, READY, etc.
     * @param uriStr Internet address (URI string) of file
     * @param state Cache item state to set
     */
    public final void setItemState(final String uriStr, final CacheItem.CacheState state) {
        if (cacheMap != null) {
            cacheMap.setState(uriStr, state);
        }
    }

    /**
     * Broadcast that an audio file has been downloaded.
     * @param from_uri Internet address to download from
     * @param to_path Path on storage device to save downloaded audio file to
     */
    final void broadcastDownloaded(final String from_uri, final String to_path) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.torleza.AvaMaxMyHeadMyHeart2021.mp3.AudioCache.broadcast.DOWNLOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.torleza.AvaMaxMyHeadMyHeart2021.mp3.extra.FROM_URI", from_uri);
        broadcast.putExtra("com.torleza.AvaMaxMyHeadMyHeart2021.mp3.extra.TO_PATH", to_path);
        localBroadcast.sendBroadcast(broadcast);
    }

    /**
     * Set cache item flag.
     * @param uriStr URI string of item to set
     * @param flag Value of flag to set
     */
    public final void setItemFlag(final String uriStr, final boolean flag) {
        if (cacheMap != null) {
            cacheMap.setFlag(uriStr, flag);
        }
    }

    /**
     * Download an audio file (media) to cache. This method checks cache state to prevent re-downloading.
     * @param queryUriStr URI string of media link to download
     * @param forceReload Force reload, even if cached.
     * @param autoPlay Ask the downloader to send the play intent once the file is downloaded.
     * @param autoPlayIntent Play intent (Android PendingIntent object) to send after the download.
     * @return Returns true if download started or audio file is already cached, false otherwise.
     */
    public final boolean startDownload(final String queryUriStr, final boolean forceReload,
                                       final boolean autoPlay, final PendingIntent autoPlayIntent) {

        // Check if this file is already pending download, or if still waiting for a callback from it.
        if (isQueued(queryUriStr)) {
            // Already queued, so no need to run again (yet)
            return true;
        }

        // Show the download notification and start the foreground task
        startDownloadForeground(getNotificationBuilder()
                .setContentText("")
                .build()
        );

        if (cacheMap != null) {
            if (queryUriStr != null && queryUriStr.length() > 0) {

                // Without forceReload, an existing entry whose file is still on storage is
                // reported as cached and not fetched again. If the file is gone, the code falls
                // through to a fresh download.
                if (!forceReload && cacheMap.hasEntry(queryUriStr)) {
                    // Check if already downloaded before
                    String to_path = cacheMap.getPath(queryUriStr);
                    File cacheFile = new File(to_path);
                    if (cacheFile.exists()) {
                        // File is already cached: mark it ready, report it and release the
                        // foreground started above
                        cacheMap.setState(queryUriStr, CacheItem.CacheState.READY);
                        broadcastAlreadyInCache(queryUriStr, to_path);
                        finishOneDownload();
                        return true;
                    }
                }

                // Start downloading in a separate service, but first check that
                // there is a network connection
                if (NetworkUtil.isNetworkAvailable()) {
                    // Mark item as queued before starting the download
                    cacheMap.setState(queryUriStr, CacheItem.CacheState.QUEUED);
                    // Create cache directory
                    (new File(cacheMap.getDirectory())).mkdirs();
                    // Allocate new temporary path for download
                    final String to_path = cacheMap.allocateTempPath(queryUriStr);
                    // The path is stored before the intent is built, because the intent reads it
                    // back from the map.
                    cacheMap.setPath(queryUriStr, to_path);

                    // Start service to download the requested file
                    final Intent downloadIntent = new Intent(this, FileDownloader.class);
                    downloadIntent.putExtra("com.torleza.AvaMaxMyHeadMyHeart2021.mp3.extra.FROM_URI", queryUriStr);
                    downloadIntent.putExtra("com.torleza.AvaMaxMyHeadMyHeart2021.mp3.extra.TO_PATH", cacheMap.getPath(queryUriStr));
                    downloadIntent.putExtra("com.torleza.AvaMaxMyHeadMyHeart2021.mp3.extra.ACCEPT_HEADER", "audio/*");
                    downloadIntent.putExtra("com.torleza.AvaMaxMyHeadMyHeart2021.mp3.extra.AUTOPLAY", autoPlay);
                    // The download is tagged with the active file name. The receivers compare this
                    // tag with currentFileName to tell whether the result still belongs to the
                    // active cache.
                    downloadIntent.putExtra("com.torleza.AvaMaxMyHeadMyHeart2021.mp3.extra.AUDIO_CACHE_FILENAME", currentFileName);
                    downloadIntent.putExtra("com.torleza.AvaMaxMyHeadMyHeart2021.mp3.extra.TIMESTAMP", System.currentTimeMillis());
                    if (autoPlayIntent != null) {
                        downloadIntent.putExtra("com.torleza.AvaMaxMyHeadMyHeart2021.mp3.extra.AUTOPLAY_INTENT", autoPlayIntent);
                    }
                    // This is always false here; forceReload only decides whether the cached-file
                    // check above is skipped.
                    downloadIntent.putExtra("com.torleza.AvaMaxMyHeadMyHeart2021.mp3.extra.OVERWRITE", false);
                    final ArrayList<String> unacceptable = new ArrayList<String>(1);
                    unacceptable.add("text/html"); // Don't save any HTML files as audio files!
                    downloadIntent.putStringArrayListExtra("com.torleza.AvaMaxMyHeadMyHeart2021.mp3.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
                    startService(downloadIntent);

                    // Keep track of the pending download
                    addPending(queryUriStr);

                    // The pending entry recorded above makes repeat requests for this URI return
                    // true at the top until a finish broadcast removes it.
                    return true;
                }
            }
        }
        // This is reached with no map, an empty URI, or no network available.
        finishOneDownload();
        return false;
    }

    /**
     * Get lowest level cache directory being accessed by this service.
     * @return Returns lowest level cache directory being accessed, or "" if none.
     */
    public final String getCacheDirectory() {
        if (cacheMap != null) {
            return cacheMap.getDirectory();
        }
        return "";
    }

    /**
     * Broadcast that an audio file has been deleted.
     * @param from_uri Internet address to download from
     * @param to_path Path on storage device to save downloaded audio file to
     */
    final void broadcastDeleted(final String from_uri, final String to_path) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.torleza.AvaMaxMyHeadMyHeart2021.mp3.AudioCache.broadcast.DELETED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.torleza.AvaMaxMyHeadMyHeart2021.mp3.extra.FROM_URI", from_uri);
        broadcast.putExtra("com.torleza.AvaMaxMyHeadMyHeart2021.mp3.extra.TO_PATH", to_path);
        localBroadcast.sendBroadcast(broadcast);
    }

    /**
     * Broadcast an error with no message.
     */
    final void broadcastError() {
        Intent broadcast = new Intent();
        broadcast.setAction("com.torleza.AvaMaxMyHeadMyHeart2021.mp3.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // FILE is set to an empty string, so receivers never read null from it.
        broadcast.putExtra("com.torleza.AvaMaxMyHeadMyHeart2021.mp3.extra.FILE", "");
        localBroadcast.sendBroadcast(broadcast);
    }

    /*
     * --------------------------------------------------------------------------------
     * File I/O task handling / actions
     * --------------------------------------------------------------------------------
     */

    /**
     * Load a cache file asynchronously. This will leave currently loaded cache active until
     * merge and delete is complete.
     * @param uriStr URI string of cache file to load
     */
    public final void loadCache(final String uriStr) {
        // uriStr must not be null. An empty name does nothing.
        if (uriStr.length() > 0) {
            boolean previouslyNotFound = false;

            if (uriStr.length() > 0) {
                // Skip cache files already known not to exist
                SharedPreferences prefs = getSharedPreferences(
                        "AudioCacheService",
                        Context.MODE_PRIVATE
                );
                if (prefs != null) {
                    previouslyNotFound = prefs.getBoolean("notfound_" + uriStr, false);
                }
            }

            // Names marked not found and the active file are never loaded this way.
            if (!previouslyNotFound) {
                if (!uriStr.equals(currentFileName)) {
                    // loadingFileName is not set for this load, so a CANCELLED or non-merge ERROR
                    // reply for it is not relayed.
                    final Intent intent = new Intent(this, AudioCacheLoader.class);
                    intent.putExtra("com.torleza.AvaMaxMyHeadMyHeart2021.mp3.extra.FILENAME", uriStr);
                    // With this flag set, the LOADED reply goes through mergeAndDelete instead of
                    // switching the active cache.
                    intent.putExtra("com.torleza.AvaMaxMyHeadMyHeart2021.mp3.extra.MERGE_AND_DELETE", true);
                    startService(intent);
                }
            }
        }
    }

    /**
     * Broadcast an error message.
     * @param fileOrUrl file or Internet address being accessed when error occurred
     * @param msg Message to send
     */
    final void broadcastErrorMessage(final String fileOrUrl, final String msg) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.torleza.AvaMaxMyHeadMyHeart2021.mp3.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.torleza.AvaMaxMyHeadMyHeart2021.mp3.extra.ERROR_MESSAGE", msg);
        broadcast.putExtra("com.torleza.AvaMaxMyHeadMyHeart2021.mp3.extra.FILE", fileOrUrl);
        localBroadcast.sendBroadcast(broadcast);
    }

    /**
     * Select files to use for cache.
     * @param uriStr URI string of audio file being cached
     */
    public final void selectFile(final String uriStr) {
        // uriStr must not be null. An empty name does nothing.
        if (uriStr.length() > 0) {
            if (cacheMap != null) {
                // Never switch caches, if already using it
                if (uriStr.equals(currentFileName)) return;
                // On the first selection, the entries collected before any file was chosen are
                // merged into the new cache.
                if (currentFileName == null || currentFileName.length() <= 0) {
                    switchCache(uriStr, true);
                    return;
                }
                // Otherwise the current map is saved under its own name before switching, and
                // nothing is merged.
                registerCache(currentFileName, cacheMap);
                saveCache(currentFileName);
            }
            // With no map at all, the service switches directly.
            switchCache(uriStr, false);
        }
    }

    /**
     * Save audio cache.
     * @param uriStr URI string of audio cache file to save
     */
    private void saveCache(final String uriStr) {
        startSaver(uriStr, cacheMap);
    }

    private StatusListener statusListener = new StatusListener() {
        /**
         * Respond to cache item status changes by broadcasting.
         * @param uriStr URI string of cache item
         * @param newState State item was changed to
         */
        @Override
        public final void onStatusChanged(final String uriStr, final CacheItem.CacheState newState) {
            // Every state change counts as a change, so the next saveIfChanged starts a save.
            markChanged();
            Intent broadcast = new Intent();
            broadcast.setAction("com.torleza.AvaMaxMyHeadMyHeart2021.mp3.AudioCache.broadcast.STATUS_CHANGE");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra("com.torleza.AvaMaxMyHeadMyHeart2021.mp3.extra.STATUS", newState.name());
            broadcast.putExtra("com.torleza.AvaMaxMyHeadMyHeart2021.mp3.extra.FILE", uriStr);
            localBroadcast.sendBroadcast(broadcast);
            if (externalListener != null) {
                externalListener.onStatusChanged(uriStr, newState);
            }
        }
    };

    /**
     * Set the listener that is told of every status change after it is broadcast.
     * @param listener Listener to tell, or null for none
     */
    public final void setStatusListener(final StatusListener listener) {
        externalListener = listener;
    }

    final boolean isQueued(final String queryUriStr) {
        // This is null-safe for both the set and the URI.
        return (pendingDownloads != null && queryUriStr != null && pendingDownloads.contains(queryUriStr));
    }

    /**
     * Download an audio file (media) to cache. This method checks cache state to prevent re-downloading.
     * @param queryUriStr URI string of media link to download
     * @return Returns true if download started or the file is already cached.
     */
    public final boolean downloadFile(final String queryUriStr) {
        return startDownload(queryUriStr, false, false, null);
    }

    /**
     * Cancel a queued or running download of a file.
     * @param uriStr URI string of file whose download is cancelled
     */
    public final void cancelDownload(final String uriStr) {
        if (cacheMap != null && uriStr != null && uriStr.length() > 0) {
            CacheItem.CacheState state = cacheMap.getState(uriStr);
            // Only queued or running downloads are cancelled. The item state changes when the
            // downloader's CANCELLED broadcast arrives, not here.
            if (state == CacheItem.CacheState.QUEUED
                    || state == CacheItem.CacheState.DOWNLOADING) {
                final Intent intent;

                // Cancel active file download
                intent = new Intent("com.torleza.AvaMaxMyHeadMyHeart2021.mp3.FileDownloader.action.CANCEL", null,
                        getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.torleza.AvaMaxMyHeadMyHeart2021.mp3.extra.FROM_URI", uriStr);
                intent.putExtra("com.torleza.AvaMaxMyHeadMyHeart2021.mp3.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.torleza.AvaMaxMyHeadMyHeart2021.mp3.extra.AUDIO_CACHE_FILENAME", currentFileName);

                startService(intent);
            }
        }
    }

    /**
     * Remove a file already downloaded.
     * @param uriStr URI string of audio file to delete
     * @return Returns true if the file has an entry in the cache, false otherwise.
     */
    public final boolean deleteCachedFile(final String uriStr) {
        if (cacheMap != null && uriStr != null && uriStr.length() > 0) {
            if (cacheMap.hasEntry(uriStr)) {
                final String to_path = cacheMap.getPath(uriStr);
                if (to_path != null && to_path.length() > 0) {
                    File file = new File(to_path);
                    if (file.exists()) {
                        // Delete if exists, report result
                        new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                            @Override
                            public final void onDeleteResult(boolean result) {
                                // On success the item is kept in the map, but its flag is cleared
                                // and its state is set back to READY.
                                if (result) {
                                    cacheMap.setFlag(uriStr, false);
                                    cacheMap.setState(uriStr, CacheItem.CacheState.READY);
                                    broadcastDeleted(uriStr, to_path);
                                } else {
                                    broadcastErrorMessage(uriStr, getString(R.string.unable_to_delete_file, to_path));
                                }
                            }
                        }).execute(to_path);
                    } else {
                        // Force file as not in cache, if it did not exist anyway
                        cacheMap.setFlag(uriStr, false);
                        cacheMap.setState(uriStr, CacheItem.CacheState.READY);
                    }
                }
                // This returns true whenever the entry exists, even when the path is empty or the
                // deletion result is still pending. The outcome arrives later as a DELETED or
                // ERROR broadcast.
                return true;
            }
        }
        return false;
    }

    /**
     * Get cache information for a particular item in the map.
     * @param uriStr URI string of cache item
     * @return Returns cache information / flags, or an empty item
     */
    public final CacheItem getCacheItem(final String uriStr) {
        if (cacheMap != null) {
            return cacheMap.getItem(uriStr);
        }
        // An empty item is returned rather than null when there is no map.
        return CacheItem.empty();
    }

    /**
     * Get flag set by calling app, if any was set.
     * @param uriStr URI string of file to check
     * @return Returns flag, if set, false otherwise.
     */
    public final boolean isDownloaded(final String uriStr) {
        if (cacheMap != null) {
            return cacheMap.isDownloaded(uriStr);
        }
        return false;
    }

    public final boolean hasEntry(final String uriStr) {
        if (cacheMap != null) {
            return cacheMap.hasEntry(uriStr);
        }
        return false;
    }

    public final String getFilePath(final String uriStr) {
        if (cacheMap != null) {
            return cacheMap.getPath(uriStr);
        }
        return "";
    }

    /**
     * Get temporary path used while saving a file.
     * @param uriStr URI string of file
     * @return Returns temporary path of the file, or "" if there is no cache.
     */
    public final String getTempPath(final String uriStr) {
        if (cacheMap != null) {
            return cacheMap.getTempPath(uriStr);
        }
        return "";
    }

    /**
     * Broadcast that cache has been loaded from its file.
     * @param uriStr URI string of audio cache file loaded
     */
    final void broadcastLoaded(final String uriStr) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.torleza.AvaMaxMyHeadMyHeart2021.mp3.AudioCache.broadcast.LOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.torleza.AvaMaxMyHeadMyHeart2021.mp3.extra.FILENAME", uriStr);
        localBroadcast.sendBroadcast(broadcast);
    }

    /**
     * Broadcast that audio cache loading or saving was cancelled.
     * @param uriStr URI string of audio cache file
     */
    final void broadcastCancelled(final String uriStr) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.torleza.AvaMaxMyHeadMyHeart2021.mp3.AudioCache.broadcast.CANCELLED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.torleza.AvaMaxMyHeadMyHeart2021.mp3.extra.FILENAME", uriStr);
        localBroadcast.sendBroadcast(broadcast);
    }

    /*
     * --------------------------------------------------------------------------------
     * Callbacks / broadcasts
     * --------------------------------------------------------------------------------
     */

    /**
     * Handle intent requests and start processing them.
     * @param intent Intent to process
     * @param flags Intent flags
     * @param startId unique start ID for operation
     * @return Returns START_NOT_STICKY.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        String action = intent.getAction();

        if (action.equals("com.torleza.AvaMaxMyHeadMyHeart2021.mp3.AudioCache.action.START")) {
            // Nothing to do besides starting the service
        } else if (action.equals("com.torleza.AvaMaxMyHeadMyHeart2021.mp3.AudioCache.action.SAVE_CACHE")) {
            String uriStr = intent.getStringExtra("com.torleza.AvaMaxMyHeadMyHeart2021.mp3.extra.FILENAME");
            // Supply a default cache file name, if none was passed
            if ((uriStr == null || uriStr.length() <= 0) && currentFileName != null && currentFileName.length() > 0) {
                uriStr = currentFileName;
            }
            // With ONLY_IF_CHANGED set, the save is skipped when nothing changed since the last
            // SAVED result.
            boolean saveOnlyIfChanged = intent.getBooleanExtra("com.torleza.AvaMaxMyHeadMyHeart2021.mp3.extra.ONLY_IF_CHANGED", false);
            if (!saveOnlyIfChanged || hasUnsavedChanges()) {
                saveCache(uriStr);
            }

        } else if (action.equals("com.torleza.AvaMaxMyHeadMyHeart2021.mp3.AudioCache.action.LOAD_CACHE")) {
            String uriStr = intent.getStringExtra("com.torleza.AvaMaxMyHeadMyHeart2021.mp3.extra.FILENAME");
            // Supply a default cache file name, if none was passed
            if ((uriStr == null || uriStr.length() <= 0) && currentFileName != null && currentFileName.length() > 0) {
                // If both are empty, startLoader ignores the empty name.
                uriStr = currentFileName;
            }
            startLoader(uriStr);

        } else if (action.equals("com.torleza.AvaMaxMyHeadMyHeart2021.mp3.AudioCache.action.SET_ITEM")) {

        } else if (action.equals("com.torleza.AvaMaxMyHeadMyHeart2021.mp3.AudioCache.action.DOWNLOAD")) {
            final String queryUriStr = intent.getStringExtra("com.torleza.AvaMaxMyHeadMyHeart2021.mp3.extra.FROM_URI");
            // The OVERWRITE extra of the request becomes forceReload, not the downloader's own
            // OVERWRITE flag.
            final boolean forceReload = intent.getBooleanExtra("com.torleza.AvaMaxMyHeadMyHeart2021.mp3.extra.OVERWRITE", false);
            final boolean autoPlay = intent.getBooleanExtra("com.torleza.AvaMaxMyHeadMyHeart2021.mp3.extra.AUTOPLAY", false);
            final PendingIntent autoPlayIntent = intent.getParcelableExtra("com.torleza.AvaMaxMyHeadMyHeart2021.mp3.extra.AUTOPLAY_INTENT");
            startDownload(queryUriStr, forceReload, autoPlay, autoPlayIntent);

        } else if (action.equals("com.torleza.AvaMaxMyHeadMyHeart2021.mp3.AudioCache.action.DELETE")) {
            final String queryUriStr = intent.getStringExtra("com.torleza.AvaMaxMyHeadMyHeart2021.mp3.extra.FROM_URI");
            deleteCachedFile(queryUriStr);

        }

        // The service is not recreated after being killed, so a restart does not call this with a
        // null intent.
        return START_NOT_STICKY;
    }

    /*
     * --------------------------------------------------------------------------------
     * Service state process methods
     * --------------------------------------------------------------------------------
     */

    /**
     * Called after the last client has unbound from the service.
     * @param _intent Intent used to bind the service
     * @return Returns true, so that onRebind() is called for later clients.
     */
    @Override
    public boolean onUnbind(final Intent _intent) {
        // Returning true makes later clients get onRebind instead of onBind.
        return true;
    }

    /**
     * Return a binder to this service.
     * @param _intent Intent to process
     * @return Returns a new binder to the service
     */
    @Override
    public IBinder onBind(final Intent _intent) {
        // Return new binder to caller
        return new ServiceBinder<AudioCacheService>(this);
    }

    /*
     * Handle application task removal. (in case user removes app from multitask queue)
     * @param intent Intent that started this application.
     */
    @Override
    public void onTaskRemoved(final Intent intent) {
        super.onTaskRemoved(intent);
    }

    /*
     * Handle low-memory condition.
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Initialize and start this service
     */
    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcast = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(
                Context.NOTIFICATION_SERVICE
        );

        // Create the audio cache notification channel (Android O and up only).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel id must match the one given to the notification builder. Creating a
            // channel that already exists only updates its name.
            final NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            // The channel is kept quiet: hidden on the lock screen, with no badge, lights or
            // vibration.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Create cache, if one doesn't already exist in the service
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(DEFAULT_CACHE_SIZE, mapDeleteListener);
        }
        // The constructor does not attach the status listener, so it is set here.
        cacheMap.statusListener = statusListener;

        // To be informed when files have been downloaded, register broadcast receiver
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.torleza.AvaMaxMyHeadMyHeart2021.mp3.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.torleza.AvaMaxMyHeadMyHeart2021.mp3.FileDownloader.broadcast.DOWNLOADING"); // locally remap to audio cache broadcast
            filter.addAction("com.torleza.AvaMaxMyHeadMyHeart2021.mp3.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.torleza.AvaMaxMyHeadMyHeart2021.mp3.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.torleza.AvaMaxMyHeadMyHeart2021.mp3.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcast.registerReceiver(downloaderReceiver, filter);
            }
        }

        // To be informed when we can move to next cache, register for broadcasts
        if (saverReceiver == null) {

            IntentFilter filter = new IntentFilter("com.torleza.AvaMaxMyHeadMyHeart2021.mp3.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.torleza.AvaMaxMyHeadMyHeart2021.mp3.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.torleza.AvaMaxMyHeadMyHeart2021.mp3.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();

            if (saverReceiver != null) {
                localBroadcast.registerReceiver(saverReceiver, filter);
                // Starting from an empty name means no save result matches until this service
                // starts a save.
                savingFileName = "";
            }
        }

        // To be informed when files have been loaded, register broadcast receiver
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.torleza.AvaMaxMyHeadMyHeart2021.mp3.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.torleza.AvaMaxMyHeadMyHeart2021.mp3.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.torleza.AvaMaxMyHeadMyHeart2021.mp3.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.torleza.AvaMaxMyHeadMyHeart2021.mp3.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();

            if (loaderReceiver != null) {
                localBroadcast.registerReceiver(loaderReceiver, filter);
                // Starting from an empty name means no load result matches until this service
                // starts a load.
                loadingFileName = "";
            }
        }

        // To be informed of AudioCacheUpdater results, register broadcast receiver
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.torleza.AvaMaxMyHeadMyHeart2021.mp3.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.torleza.AvaMaxMyHeadMyHeart2021.mp3.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.torleza.AvaMaxMyHeadMyHeart2021.mp3.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcast.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Release service resources on shutdown.
     */
    @Override
    public void onDestroy() {
        // Remove any broadcast receiver for FileDownloader updates
        if (downloaderReceiver != null) {
            localBroadcast.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        // Remove any broadcast receiver for AudioCacheSaver updates
        if (saverReceiver != null) {
            localBroadcast.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }

        // Remove any broadcast receiver for AudioCacheLoader updates
        if (loaderReceiver != null) {
            localBroadcast.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }

        // Remove any broadcast receiver for AudioCacheUpdater updates
        if (updaterReceiver != null) {
            localBroadcast.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // The receivers were unregistered above, so the result of this last save is never
        // received. savingFileName was reset, so the save always starts when changes exist.
        saveIfChanged();
        if (cacheMap != null) {
            // The map may stay in the static registry after this service is gone. Clearing its
            // listeners stops it from calling back into the destroyed service.
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    /*
     * --------------------------------------------------------------------------------
     * Broadcast listeners
     * --------------------------------------------------------------------------------
     */

    public class FileDownloaderReceiver extends BroadcastReceiver {
        /**
         * Receive broadcast messages (from FileDownloader instances)
         * @param context Context passed to receiver
         * @param intent Intent with broadcast information
         */
        @Override
        public void onReceive(final android.content.Context context, final Intent intent) {
            final String action = intent.getAction();
            // Determine if received intent is for current cache file
            final String saveFileName = intent.getStringExtra("com.torleza.AvaMaxMyHeadMyHeart2021.mp3.extra.AUDIO_CACHE_FILENAME");
            // A download belongs to the active cache only when its tag matches the file name that
            // is current now. After a switch, older downloads are still handled if the active map
            // already has the item flagged as downloaded.
            boolean isCurrent = (saveFileName != null && saveFileName.equals(currentFileName));

            if ("com.torleza.AvaMaxMyHeadMyHeart2021.mp3.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                // Download started: mark item as downloading and pass it on
                String from_uri = intent.getStringExtra("com.torleza.AvaMaxMyHeadMyHeart2021.mp3.extra.FROM_URI");
                if (from_uri != null && from_uri.length() > 0) {
                    // A download tagged with another file is handled only while the active map has
                    // the item flagged as downloaded.
                    if (isCurrent || cacheMap.isDownloaded(from_uri)) {
                        String to_path = intent.getStringExtra("com.torleza.AvaMaxMyHeadMyHeart2021.mp3.extra.TO_PATH");

                        cacheMap.setState(from_uri, CacheItem.CacheState.DOWNLOADING);
                        // The URI is re-added so that the finish broadcasts later release it. The
                        // set ignores duplicates.
                        addPending(from_uri);
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.torleza.AvaMaxMyHeadMyHeart2021.mp3.AudioCache.broadcast.DOWNLOADING");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.torleza.AvaMaxMyHeadMyHeart2021.mp3.extra.FROM_URI", from_uri);
                        broadcast.putExtra("com.torleza.AvaMaxMyHeadMyHeart2021.mp3.extra.TO_PATH", to_path);
                        localBroadcast.sendBroadcast(broadcast);
                    }
                }
            }

            if ("com.torleza.AvaMaxMyHeadMyHeart2021.mp3.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                // Mark cache as downloaded
                String from_uri = intent.getStringExtra("com.torleza.AvaMaxMyHeadMyHeart2021.mp3.extra.FROM_URI");
                if (from_uri != null && from_uri.length() > 0) {
                    // If file is currently in cache, mark it as downloaded
                    if (isCurrent || cacheMap.isDownloaded(from_uri)) {
                        String to_path = intent.getStringExtra("com.torleza.AvaMaxMyHeadMyHeart2021.mp3.extra.TO_PATH");

                        // The flag is set before the state. The state change is what marks the
                        // cache as changed.
                        cacheMap.setFlag(from_uri, true);
                        cacheMap.setState(from_uri, CacheItem.CacheState.DOWNLOADED);

                        // Whether this service counted the download must be worked out before
                        // removePending below. Once the entry is removed, isQueued turns false and
                        // the count would never be released.
                        boolean queued = false;

                        // Send the play intent if the caller asked for auto-play
                        if (intent.getBooleanExtra("com.torleza.AvaMaxMyHeadMyHeart2021.mp3.extra.AUTOPLAY", false)) {
                            final PendingIntent autoPlay = intent.getParcelableExtra("com.torleza.AvaMaxMyHeadMyHeart2021.mp3.extra.AUTOPLAY_INTENT");
                            if (autoPlay != null) {
                                try {
                                    // A cancelled play intent is ignored. The download still
                                    // counts as finished.
                                    autoPlay.send();
                                } catch (PendingIntent.CanceledException exc) {
                                }
                            }
                        }

                        // Attempt to remove from pending download queue, if it was being downloaded
                        // by this service to begin with
                        if (isCurrent || isQueued(from_uri)) {
                            queued = true;
                        }
                        removePending(from_uri);

                        // Pass downloaded notification along to caller of downloadFile()
                        broadcastDownloaded(from_uri, to_path);

                        if (queued) {
                            // This runs after the downloaded broadcast because it may start a save
                            // and take the service out of the foreground.
                            finishOneDownload();
                        }
                    }

                    // Downloads for other cache files are recorded by the updater service
                    if (!isCurrent) {
                        final String to_path = intent.getStringExtra("com.torleza.AvaMaxMyHeadMyHeart2021.mp3.extra.TO_PATH");
                        // Downloads tagged with another cache file are recorded in that file by
                        // the updater service. The forwarded extras carry AUTOPLAY and
                        // AUTOPLAY_INTENT along.
                        sendUpdaterBroadcast(saveFileName, from_uri, to_path, intent);
                    }
                }
            } else if ("com.torleza.AvaMaxMyHeadMyHeart2021.mp3.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // Show download progress in the notification
                String from_uri = intent.getStringExtra("com.torleza.AvaMaxMyHeadMyHeart2021.mp3.extra.FROM_URI");
                if (from_uri != null && from_uri.length() > 0) {
                    if (isCurrent || cacheMap.isDownloaded(from_uri)) {
                        final long progressBytes = intent.getLongExtra("com.torleza.AvaMaxMyHeadMyHeart2021.mp3.extra.PROGRESS_BYTES", 0L);
                        final long totalBytes = intent.getLongExtra("com.torleza.AvaMaxMyHeadMyHeart2021.mp3.extra.TOTAL_BYTES", 0L);
                        final String to_path = intent.getStringExtra("com.torleza.AvaMaxMyHeadMyHeart2021.mp3.extra.TO_PATH");

                        final String fileName = (to_path != null ? fileNameOf(to_path) : "");
                        // Example: 3,000,000 of 6,000,000 bytes shows the bar half full. Without
                        // TOTAL_BYTES both values are 0, and setProgress(0, 0, false) shows no
                        // bar.
                        final Notification notification = getNotificationBuilder()
                                .setContentText(fileName)
                                .setProgress((int) totalBytes, (int) progressBytes, false)
                                .build();
                        // This uses the same id as the foreground notification, so it updates that
                        // notification in place.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.torleza.AvaMaxMyHeadMyHeart2021.mp3.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // Mark the item cancelled and release the download
                String from_uri = intent.getStringExtra("com.torleza.AvaMaxMyHeadMyHeart2021.mp3.extra.FROM_URI");
                if (from_uri != null && from_uri.length() > 0) {
                    if (isCurrent || cacheMap.isDownloaded(from_uri)) {
                        cacheMap.setState(from_uri, CacheItem.CacheState.CANCELLED);
                        boolean queued = false;
                        // The same counting rule applies as for a finished download: work it out
                        // before removePending.
                        if (isCurrent || isQueued(from_uri)) {
                            queued = true;
                        }
                        removePending(from_uri);
                        if (queued) {
                            finishOneDownload();
                        }
                    }
                }
            } else if ("com.torleza.AvaMaxMyHeadMyHeart2021.mp3.FileDownloader.broadcast.ERROR".equals(action)) {
                // Broadcast download error, such as file not found on server
                String from_uri = intent.getStringExtra("com.torleza.AvaMaxMyHeadMyHeart2021.mp3.extra.FROM_URI");
                if (from_uri != null && from_uri.length() > 0) {
                    if (isCurrent || cacheMap.isDownloaded(from_uri)) {
                        cacheMap.setState(from_uri, CacheItem.CacheState.ERROR);
                        final String message = intent.getStringExtra("com.torleza.AvaMaxMyHeadMyHeart2021.mp3.extra.ERROR_MESSAGE");
                        // An empty or missing message falls back to the error broadcast whose FILE
                        // extra is empty.
                        if (message != null && message.length() > 0) {
                            broadcastErrorMessage(from_uri, message);
                        } else {
                            broadcastError();
                        }
                        boolean queued = false;
                        // The same counting rule applies as for a finished download: work it out
                        // before removePending.
                        if (isCurrent || isQueued(from_uri)) {
                            queued = true;
                        }
                        removePending(from_uri);
                        if (queued) {
                            finishOneDownload();
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        /**
         * Receive broadcast messages (from AudioCacheLoader instances)
         * @param context Context passed to receiver
         * @param intent Intent with broadcast information
         */
        @Override
        public void onReceive(final android.content.Context context, final Intent intent) {
            final String action = intent.getAction();

            if ("com.torleza.AvaMaxMyHeadMyHeart2021.mp3.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String uriStr = intent.getStringExtra("com.torleza.AvaMaxMyHeadMyHeart2021.mp3.extra.FILENAME");
                if (uriStr != null && uriStr.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.torleza.AvaMaxMyHeadMyHeart2021.mp3.extra.MERGE_AND_DELETE", false);

                    // Merge loads never become the active cache. Their entries are folded into it,
                    // and the file is deleted.
                    if (mergeAndDelete) {
                        // Nothing is broadcast when the merge is refused because the name is
                        // active or has no loaded map.
                        if (mergeAndDelete(uriStr)) {
                            // mark modified so cache is saved on unload
                            markChanged();
                            // Pass load notification along to caller
                            broadcastLoaded(uriStr);
                        }
                    } else {
                        // Only set current file attributes if
                        // user didn't switch to another cache file
                        if (uriStr.equals(currentFileName)) {
                            // Use newly loaded cache map
                            switchCache(uriStr, true);

                            // Clear queued cache, if was loading same cache now
                            if (uriStr.equals(queuedFileName)) {
                                queuedFileName = "";
                            }

                            // Mark as modified so cache is saved on unload
                            markChanged();

                            // Pass load notification along to caller
                            broadcastLoaded(uriStr);

                            // This is cleared only when the load was applied. A load for a file
                            // that is no longer current leaves loadingFileName as it was.
                            loadingFileName = "";
                        }
                    } // end if merge and delete not set
                }
            } else if ("com.torleza.AvaMaxMyHeadMyHeart2021.mp3.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                // Relay cancellation to callback
                String uriStr = intent.getStringExtra("com.torleza.AvaMaxMyHeadMyHeart2021.mp3.extra.FILENAME");
                // Only the load this service started through startLoader is relayed.
                if (uriStr != null && uriStr.equals(loadingFileName)) {
                    // Pass cancellation along to caller
                    broadcastCancelled(uriStr);

                    loadingFileName = "";
                }
            } else if ("com.torleza.AvaMaxMyHeadMyHeart2021.mp3.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                // Pass error notification along to caller
                String uriStr = intent.getStringExtra("com.torleza.AvaMaxMyHeadMyHeart2021.mp3.extra.FILENAME");
                final boolean mergeAndDelete = intent.getBooleanExtra("com.torleza.AvaMaxMyHeadMyHeart2021.mp3.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    // Merge loads whose file is missing are marked so that loadCache does not ask
                    // for them again.
                    markNotFound(AudioCacheService.this, uriStr);
                } else {
                    if (uriStr != null && uriStr.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            } else if ("com.torleza.AvaMaxMyHeadMyHeart2021.mp3.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                // Pass error notification along to caller
                String uriStr = intent.getStringExtra("com.torleza.AvaMaxMyHeadMyHeart2021.mp3.extra.FILENAME");
                final boolean mergeAndDelete = intent.getBooleanExtra("com.torleza.AvaMaxMyHeadMyHeart2021.mp3.extra.MERGE_AND_DELETE", false);
                // Failures of merge loads are dropped silently.
                if (!mergeAndDelete) {
                    if (uriStr != null && uriStr.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        /**
         * Receive broadcast messages (from AudioCacheSaver instances)
         * @param context Context passed to receiver
         * @param intent Intent with broadcast information
         */
        @Override
        public void onReceive(final android.content.Context context, final Intent intent) {
            final String action = intent.getAction();

            if ("com.torleza.AvaMaxMyHeadMyHeart2021.mp3.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                // Relay saved notification along to caller
                final String uriStr = intent.getStringExtra("com.torleza.AvaMaxMyHeadMyHeart2021.mp3.extra.FILENAME");
                // Only results for the file this service is currently saving are handled.
                if (uriStr != null && uriStr.equals(savingFileName)) {

                    // Only a successful save updates the save time. Cancelled or failed saves
                    // leave the changes counted as unsaved.
                    markSaved();

                    // Pass save notification along to caller
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.torleza.AvaMaxMyHeadMyHeart2021.mp3.AudioCache.broadcast.SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.torleza.AvaMaxMyHeadMyHeart2021.mp3.extra.FILENAME", uriStr);
                    localBroadcast.sendBroadcast(broadcast);

                    // This is cleared before the queued load starts, so a save started afterwards
                    // is not blocked.
                    savingFileName = "";

                    // Load queued cache file, if one exists
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        startLoader(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else if ("com.torleza.AvaMaxMyHeadMyHeart2021.mp3.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                // Relay cancellation to callback
                final String uriStr = intent.getStringExtra("com.torleza.AvaMaxMyHeadMyHeart2021.mp3.extra.FILENAME");
                if (uriStr != null && uriStr.equals(savingFileName)) {

                    // Pass cancellation along to caller
                    broadcastCancelled(uriStr);

                    savingFileName = "";

                    // Load queued cache file, if one exists
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        // Whatever the save outcome, any load queued behind it starts now.
                        startLoader(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else if ("com.torleza.AvaMaxMyHeadMyHeart2021.mp3.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                // Relay error notification along to caller
                final String uriStr = intent.getStringExtra("com.torleza.AvaMaxMyHeadMyHeart2021.mp3.extra.FILENAME");
                if (uriStr != null && uriStr.equals(savingFileName)) {

                    // Pass error along to caller
                    broadcastError();

                    savingFileName = "";

                    // Load queued cache file, if one exists
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        // Whatever the save outcome, any load queued behind it starts now.
                        startLoader(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }
    } // end of class AudioCacheSaverReceiver

    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        /**
         * Receive broadcast messages (from AudioCacheUpdater instances)
         * @param context Context passed to receiver
         * @param intent Intent with broadcast information
         */
        @Override
        public void onReceive(final android.content.Context context, final Intent intent) {
            final String action = intent.getAction();

            if ("com.torleza.AvaMaxMyHeadMyHeart2021.mp3.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String from_uri = intent.getStringExtra("com.torleza.AvaMaxMyHeadMyHeart2021.mp3.extra.KEY");
                if (from_uri != null && from_uri.length() > 0) {
                    final String to_path = intent.getStringExtra("com.torleza.AvaMaxMyHeadMyHeart2021.mp3.extra.PATH");
                    final boolean autoPlay = intent.getBooleanExtra("com.torleza.AvaMaxMyHeadMyHeart2021.mp3.extra.AUTOPLAY", false);
                    if (autoPlay) {
                        final PendingIntent autoPlayIntent = intent.getParcelableExtra("com.torleza.AvaMaxMyHeadMyHeart2021.mp3.extra.AUTOPLAY_INTENT");
                        // A cancelled play intent is ignored. The download still counts as
                        // finished.
                        if (autoPlayIntent != null) {
                            try {
                                // Play the saved file
                                autoPlayIntent.send();
                            } catch (PendingIntent.CanceledException exc) {
                                // Ignored: the play intent was cancelled
                            }
                        }
                    }
                    // Only downloads this service counted release the foreground count. The
                    // downloaded broadcast goes out either way.
                    if (isQueued(from_uri)) {
                        removePending(from_uri);
                        // Pass downloaded notification along to caller
                        broadcastDownloaded(from_uri, to_path);
                        // Update active download queue status, shutting down
                        // foreground task if none remain
                        finishOneDownload();
                    } else {
                        broadcastDownloaded(from_uri, to_path);
                    }
                }
            } else if ("com.torleza.AvaMaxMyHeadMyHeart2021.mp3.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // Remove from pending queue so foreground downloads do not stall
                final String from_uri = intent.getStringExtra("com.torleza.AvaMaxMyHeadMyHeart2021.mp3.extra.KEY");
                if (from_uri != null && from_uri.length() > 0) {
                    // Only downloads this service counted release the foreground count.
                    if (isQueued(from_uri)) {
                        removePending(from_uri);
                        // Update active download queue status, shutting down
                        // foreground task if none remain
                        finishOneDownload();
                    }
                }
            } else if ("com.torleza.AvaMaxMyHeadMyHeart2021.mp3.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                // Remove from pending queue so foreground downloads do not stall
                final String from_uri = intent.getStringExtra("com.torleza.AvaMaxMyHeadMyHeart2021.mp3.extra.KEY");
                if (from_uri != null && from_uri.length() > 0) {
                    // Only downloads this service counted release the foreground count.
                    if (isQueued(from_uri)) {
                        removePending(from_uri);
                        // Update active download queue status, shutting down
                        // foreground task if none remain
                        finishOneDownload();
                    }
                }
            }
        }
    } // end of class
}
