/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome to the app through local broadcasts. Every stage change goes through
 * setStatus, which keeps the volatile field and a private preferences entry in step, so other
 * components can query progress with readStatus and the is... helpers without binding to the
 * service. The static currentPlaylist links the actions: a successful load or expand installs it
 * just before broadcasting, and later expand and save requests read it. A cancel request is caught
 * in onStartCommand on the main thread, where it sets flags and cancels the loader or expander
 * that the worker checks after each step.
 */
package com.torleza.AvaMaxMyHeadMyHeart2021.mp3;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * A {@link IntentService} subclass for loading, expanding and saving audio playlists in a background thread.
 *
 * @see IntentService
 */

public class Audioplayer_1614605563_26329a88b3_PlaylistManager extends IntentService {
    /**
     * The same preferences file is used by writeStatus and readStatus, with the status stored as
     * an enum constant name under KEY_STATUS; getPreferencesName exposes the file name to other
     * components.
     */
    private static final String PREFERENCES_NAME = "com.example.AvaMaxMyHeadMyHeart2021.mp3.Audioplayer_1614605563_26329a88b3.PlaylistManager";
    private static final String KEY_STATUS = "STATUS";

    /**
     * The three queued actions that onHandleIntent dispatches on; ACTION_CANCEL is kept apart
     * because it is acted on before queuing.
     */
    private static final String ACTION_LOAD = "com.example.AvaMaxMyHeadMyHeart2021.mp3.Audioplayer_1614605563_26329a88b3.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.example.AvaMaxMyHeadMyHeart2021.mp3.Audioplayer_1614605563_26329a88b3.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.example.AvaMaxMyHeadMyHeart2021.mp3.Audioplayer_1614605563_26329a88b3.PlaylistManager.action.SAVE";

    /**
     * EXTRA_STATUS carries the status name in the error and not-loaded broadcasts; the other keys
     * carry request arguments in and results out.
     */
    private static final String EXTRA_FILENAME = "com.example.AvaMaxMyHeadMyHeart2021.mp3.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MSECS = "com.example.AvaMaxMyHeadMyHeart2021.mp3.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.example.AvaMaxMyHeadMyHeart2021.mp3.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.example.AvaMaxMyHeadMyHeart2021.mp3.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.example.AvaMaxMyHeadMyHeart2021.mp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.example.AvaMaxMyHeadMyHeart2021.mp3.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = "com.example.AvaMaxMyHeadMyHeart2021.mp3.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.example.AvaMaxMyHeadMyHeart2021.mp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.example.AvaMaxMyHeadMyHeart2021.mp3.PlaylistManager.extra.STATUS";

    /**
     * The result actions sent through LocalBroadcastManager, so they stay inside this app's
     * process.
     */
    private static final String BROADCAST_ERROR = "com.example.AvaMaxMyHeadMyHeart2021.mp3.Audioplayer_1614605563_26329a88b3.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_LOADED = "com.example.AvaMaxMyHeadMyHeart2021.mp3.Audioplayer_1614605563_26329a88b3.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_NOT_LOADED = "com.example.AvaMaxMyHeadMyHeart2021.mp3.Audioplayer_1614605563_26329a88b3.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_EXPANDED = "com.example.AvaMaxMyHeadMyHeart2021.mp3.Audioplayer_1614605563_26329a88b3.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_SAVED = "com.example.AvaMaxMyHeadMyHeart2021.mp3.Audioplayer_1614605563_26329a88b3.PlaylistManager.broadcast.PLAYLIST_SAVED";

    private static final String ACTION_CANCEL = "com.example.AvaMaxMyHeadMyHeart2021.mp3.Audioplayer_1614605563_26329a88b3.PlaylistManager.action.CANCEL";

    /**
     * Created in onCreate, which runs before any intent reaches onHandleIntent.
     */
    private LocalBroadcastManager broadcaster;
    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * The worker thread creates these, and onStartCommand and onDestroy cancel them from the main
     * thread, hence volatile; loader is also reused by savePlaylist to write files.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only in onStartCommand and never cleared, so it stays true for the rest of this service
     * instance.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it survives between service instances; written by broadcastLoaded,
     * broadcastExpanded and setCurrentPlaylist, and read by the expand and save actions.
     */
    private static Playlist currentPlaylist;

    public Audioplayer_1614605563_26329a88b3_PlaylistManager() {
        super("Audioplayer_1614605563_26329a88b3_PlaylistManager");
    }

    /**
     * A max age of 0 fails the maxAgeMillis > 0 test in loadPlaylist, so any file that reads
     * successfully is accepted however old it is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1614605563_26329a88b3_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MSECS, 0L);
        return intent;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; a stored name must match a PlaylistStatus
     * constant, because valueOf throws IllegalArgumentException otherwise.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);

        if (preferences != null && preferences.contains(KEY_STATUS)) {
            String statusName = preferences.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name());
            result = PlaylistStatus.valueOf(statusName);
        }

        return result;
    }

    public static String getPreferencesName() {
        return PREFERENCES_NAME;
    }

    /**
     * Determines whether the playlist was expanding the last time this application invoked PlaylistManager.
     *
     * @param contextWrapper the context wrapping the application context
     * @return true if the last command to PlaylistManager specified playlist expansion; false otherwise.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Determines whether a playlist was being loaded or expanded the last time this application invoked PlaylistManager.
     *
     * @param contextWrapper the context wrapping the application context
     * @return true if the last command to PlaylistManager specified playlist loading or expansion; false otherwise.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Determines whether a playlist was being saved or expanded the last time this application invoked PlaylistManager.
     *
     * @param contextWrapper the context wrapping the application context
     * @return true if the last command to PlaylistManager specified playlist saving or expansion; false otherwise.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While SAVING, the loader field holds the writer created by savePlaylist, so it is left
        // alone; otherwise a pending or running load is marked CANCELLED.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Load the playlist.
                setStatus(PlaylistStatus.LOADING);
                final String path = intent.getStringExtra(EXTRA_FILENAME);
                // If the extra is absent, the default is one day: 60 × 60 × 24 × 1000 = 86,400,000
                // ms. createLoadIntent always supplies 0 instead.
                long ms = intent.getLongExtra(EXTRA_MAX_AGE_MSECS, 60L * 60L * 24L * 1000);
                // A missing or empty path ends with ERROR_LOADING before any loader is created.
                if (path == null || "".equals(path)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(path, null);
                    return;
                }
                Playlist playlist = loadPlaylist(path, ms);
                // Checked after loading returns, because a cancel can arrive on the main thread
                // while loadPlaylist runs; any of the three signals overrides the result.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(path, null);
                } else if (playlist == null) {
                    broadcastNotLoaded(path);
                } else {
                    broadcastLoaded(playlist, path);
                }
                return;
            }
            if (ACTION_EXPAND.equals(action)) {
                // Expand the currently loaded playlist, optionally saving it afterwards.
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion builds on the static current playlist, so a load or setCurrentPlaylist
                // has to come first.
                Playlist basePlaylist = currentPlaylist;
                if (basePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // The id is captured before expanding so that error broadcasts name the base
                // playlist.
                String basePlaylistId = basePlaylist.id;
                // Each missing extra defaults to resource id 0, so callers need to supply all four
                // arrays.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String path = intent.getStringExtra(EXTRA_FILENAME);
                // Only an empty path turns saving off. With a null path and the flag true, saving
                // is attempted, and savePlaylist records ERROR_SAVING and broadcasts an error.
                boolean saveAfterExpanding = !"".equals(path) ? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false;
                Playlist expandedPlaylist = null;
                // A cancel received before this point skips expansion entirely.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, basePlaylist.id);
                    return;
                } else {
                    expandedPlaylist = expandPlaylist(basePlaylist, filesResId, titlesResId, descriptionsResId, trackTypesResId);
                }
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, basePlaylistId);
                } else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService gets the expanded playlist. It replaces currentPlaylist
                    // inside broadcastExpanded.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    broadcastExpanded(expandedPlaylist);
                    // Saving happens after the expanded broadcast; if saving fails it reports
                    // ERROR_SAVING on its own and does not undo the expansion.
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, path);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, basePlaylistId);
                }

                return;
            }
            if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds; a null playlist or missing path gives
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
                return;
            }
            if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Handled here on the main thread because IntentService runs queued intents one at a time;
        // a cancel waiting in the queue would only be seen after the running load or expand had
        // finished.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // stopSelf leads to onDestroy, which repeats its own cancel checks.
            stopSelf();
        }
        // The cancel intent is still queued by super, and onHandleIntent then ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    private Playlist loadPlaylist(String path, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before reading, so the age is measured from the start of the
                // request.
                long startMillis = System.currentTimeMillis();
                loader.load(this, path);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Example: with a max age of 86,400,000 and a file modified two days before
                    // the start, the age is 172,800,000, which exceeds the max, so the status is
                    // STALE and the result is null. A negative age (timestamp after the start)
                    // also counts as stale.
                    long ageMillis = startMillis - loader.lastModified;
                    if (maxAgeMillis > 0L && (ageMillis < 0L || ageMillis > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    // AudioService receives the playlist here, before broadcastLoaded makes it
                    // current.
                    playlist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fail) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException io_fail) {
                io_fail.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String path) {
        if (playlist == null || path == null || "".equals(path)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(path, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Wraps the playlist in a loader to write it; because it sits in the shared loader
            // field, onDestroy checks for SAVING before cancelling.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, path);
                // SAVED is recorded only after save returns without throwing.
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(path);
            } catch (IOException ioFail) {
                ioFail.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(path, null);
            }
        }
    }

    private Playlist expandPlaylist(Playlist playlist, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId) {
        Resources resources = getResources();
        if (resources == null) {
            return null;
        }

        expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
        if (expander == null) {
            return null;
        }

        String[] files = resources.getStringArray(filesResId);
        String[] titles = resources.getStringArray(titlesResId);
        String[] descriptions = resources.getStringArray(descriptionsResId);
        String[] trackTypes = resources.getStringArray(trackTypesResId);
        // The four arrays go to expand in files, titles, descriptions, track types order.
        Playlist.PlaylistExpander playlistExpander = expander;
        // Copies playback state so the expanded playlist keeps the base's current track, shuffle
        // flag, position and repeat flag.
        playlistExpander.currentIndex = playlist.currentIndex;
        playlistExpander.shuffle = playlist.shuffle;
        playlistExpander.currentPosition = playlist.currentPosition;
        playlistExpander.repeat = playlist.repeat;
        // The result keeps the base id and name, passed to the expander's constructor.
        return playlistExpander.expand(files, titles, descriptions, trackTypes)
                .toPlaylist();
    }

    /**
     * The field and the stored preference change together, so the service's own checks and
     * readStatus callers agree; commit writes synchronously before returning.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writeStatus(KEY_STATUS, status);
    }

    private void writeStatus(String key, PlaylistStatus value) {
        SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    /**
     * The status name lets receivers tell which stage failed, for example CANCELLED_EXPANDING
     * versus ERROR_EXPANDING; path and id are added only when known.
     */
    private void broadcastError(String path, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (path != null) {
            intent.putExtra(EXTRA_FILENAME, path);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastNotLoaded(String path) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, path);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastLoaded(Playlist playlist, String path) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The current playlist is installed before sending, so receivers that call
        // getCurrentPlaylist see the new one.
        setCurrentPlaylist(playlist);
        intent.putExtra(EXTRA_FILENAME, path);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastExpanded(Playlist playlist) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Replaces the base playlist with the expanded one before receivers are notified.
        setCurrentPlaylist(playlist);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastSaved(String path) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, path);
        broadcaster.sendBroadcast(intent);
    }

}
