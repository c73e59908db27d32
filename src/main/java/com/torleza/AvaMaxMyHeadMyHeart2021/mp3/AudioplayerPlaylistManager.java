/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. Each step records a PlaylistStatus both in a
 * volatile field and in private shared preferences, so the static helpers can query progress from
 * any ContextWrapper without a reference to the service. A loaded or expanded playlist is kept in
 * a static field shared across the package, and expand works from that field. Expand therefore
 * needs a playlist set by an earlier load or by setCurrentPlaylist. Cancel intents are handled on
 * the main thread in onStartCommand, which flags the loader or expander the worker is using.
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

public class AudioplayerPlaylistManager extends IntentService {
    /**
     * Actions handled in onHandleIntent; ACTION_CANCEL is acted on earlier, in onStartCommand.
     */
    private static final String ACTION_LOAD = "com.samplemedia.AvaMaxMyHeadMyHeart2021.mp3.Audioplayer_1614602038_d66f50e590.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.samplemedia.AvaMaxMyHeadMyHeart2021.mp3.Audioplayer_1614602038_d66f50e590.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.samplemedia.AvaMaxMyHeadMyHeart2021.mp3.Audioplayer_1614602038_d66f50e590.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.samplemedia.AvaMaxMyHeadMyHeart2021.mp3.Audioplayer_1614602038_d66f50e590.PlaylistManager.action.CANCEL";
    private static final String EXTRA_FILENAME = "com.samplemedia.AvaMaxMyHeadMyHeart2021.mp3.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.samplemedia.AvaMaxMyHeadMyHeart2021.mp3.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_TITLES_RES_ID = "com.samplemedia.AvaMaxMyHeadMyHeart2021.mp3.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.samplemedia.AvaMaxMyHeadMyHeart2021.mp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_FILES_RES_ID = "com.samplemedia.AvaMaxMyHeadMyHeart2021.mp3.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.samplemedia.AvaMaxMyHeadMyHeart2021.mp3.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.samplemedia.AvaMaxMyHeadMyHeart2021.mp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.samplemedia.AvaMaxMyHeadMyHeart2021.mp3.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.samplemedia.AvaMaxMyHeadMyHeart2021.mp3.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Local broadcast actions carrying CATEGORY_DEFAULT; ERROR and PLAYLIST_NOT_LOADED also carry
     * EXTRA_STATUS with the status name, so receivers can tell failures apart.
     */
    public static final String ACTION_PLAYLIST_LOADED = "com.samplemedia.AvaMaxMyHeadMyHeart2021.mp3.Audioplayer_1614602038_d66f50e590.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String ACTION_ERROR = "com.samplemedia.AvaMaxMyHeadMyHeart2021.mp3.Audioplayer_1614602038_d66f50e590.PlaylistManager.broadcast.ERROR";
    public static final String ACTION_PLAYLIST_NOT_LOADED = "com.samplemedia.AvaMaxMyHeadMyHeart2021.mp3.Audioplayer_1614602038_d66f50e590.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_PLAYLIST_EXPANDED = "com.samplemedia.AvaMaxMyHeadMyHeart2021.mp3.Audioplayer_1614602038_d66f50e590.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_PLAYLIST_SAVED = "com.samplemedia.AvaMaxMyHeadMyHeart2021.mp3.Audioplayer_1614602038_d66f50e590.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /**
     * Preferences file holding the latest status under STATUS_KEY; saveStatus writes it and
     * readStatus reads it.
     */
    private static final String PREFS_NAME = "com.samplemedia.AvaMaxMyHeadMyHeart2021.mp3.Audioplayer_1614602038_d66f50e590.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";
    private LocalBroadcastManager broadcastManager;
    /**
     * Written on the main thread by onStartCommand and read on the worker thread, hence volatile.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the stored status; broadcastError and the not-loaded broadcast read its
     * name, so setStatus must run before them.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * The loader used by the latest load or save; onStartCommand and onDestroy mark it cancelled
     * from the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Written by a successful load or expand and by setCurrentPlaylist; read by expand and save.
     */
    private static Playlist currentPlaylist;

    public AudioplayerPlaylistManager() {
        // The name labels the IntentService worker thread.
        super("Audioplayer_1614602038_d66f50e590_PlaylistManager");
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, AudioplayerPlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of zero turns off the staleness check in loadPlaylist, so a file of any age is
        // accepted. An intent without this extra gets one day instead.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the playlist only when the load neither failed nor was cancelled and the file is
     * fresh enough. Otherwise it returns null with status ERROR_LOADING, STALE or NOT_FOUND. If
     * the load was only cancelled, the status stays as the caller left it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long time = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.isCancelled() || loader.hasFailed()) {
                    if (loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    // Age counts from the time taken just before loading. For example, a start at
                    // 100000 with lastModified 40000 gives 60000, which is STALE when maxAgeMillis
                    // is 50000. A negative age, from a future timestamp, is STALE as well.
                    long age = time - loader.lastModified;
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else { //FILE FOUND
                        playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);

                        // Hands the playlist to AudioService before the caller decides whether to
                        // broadcast ACTION_PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Returns UNKNOWN when no status was ever stored. valueOf throws IllegalArgumentException if
     * the stored text is not a PlaylistStatus name.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        if (prefs != null && prefs.contains(STATUS_KEY)) {
            status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, status.name()));
        }
        return status;
    }

    public static String getPrefsName() {
        return PREFS_NAME + ".";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Writes the playlist through a new loader and broadcasts ACTION_PLAYLIST_SAVED or
     * ACTION_ERROR. A null playlist, or a null or empty file name, fails at once with
     * ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String outputFile) {
		
        if (playlist == null || outputFile == null || "".equals(outputFile)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(outputFile, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Reassigning loader lets a cancel in onStartCommand reach this save too; onDestroy
            // leaves it alone while the status is SAVING.
            loader =  new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, outputFile);
					
                    setStatus(PlaylistStatus.SAVED);
					
                    broadcastPlaylistSaved(outputFile);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(outputFile, null);
                }
            }
        }
    }

    /**
     * Every status change goes through here so the field and the stored copy agree. commit writes
     * synchronously on the worker thread, so a status read right after sees the new value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus(STATUS_KEY, newStatus);
    }

    private void broadcastPlaylistSaved(String outputFile) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, outputFile);
        broadcastManager.sendBroadcast(intent);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * A null file name or playlist id leaves that extra out, so receivers must treat both as
     * optional.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the stored status, not the field, so they work without a service instance
     * and show only the latest status.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here because onHandleIntent, which sends every broadcast, only runs after
        // onCreate.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While SAVING, the loader is left alone so a save in progress is not marked cancelled. A
        // pending or running load is cancelled.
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

                // LOADING is stored first so that isLoadingOrExpanding reports true for the whole
                // load, even when the file name check below fails at once.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to 86400000 ms, one day, when the extra is absent; createLoadIntent
                // always passes 0.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation wins over the load result: even a loaded playlist is not made
                    // current, and an error with CANCELLED_LOADING is broadcast.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        // A null playlist here means NOT_FOUND, STALE or ERROR_LOADING, and the
                        // status name in the broadcast says which.
                        if (playlist == null) {
                            Intent notLoadedIntent = new Intent();
                            notLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                            notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(notLoadedIntent);
                        } else {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction(ACTION_PLAYLIST_LOADED);
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set before the broadcast so that a receiver calling
                            // getCurrentPlaylist gets this playlist.
                            currentPlaylist = playlist;
                            loadedIntent.putExtra(EXTRA_FILENAME, filename);

							
                            loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(loadedIntent);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;

				// This local variable shadows the static field of the same name.
				Playlist currentPlaylist = AudioplayerPlaylistManager.getCurrentPlaylist();
                String currentPlaylistId = null;
                if (currentPlaylist != null) {
                    currentPlaylistId = currentPlaylist.id;
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String outputFile = intent.getStringExtra(EXTRA_FILENAME);
                // A null file name passes the empty check, so if the save flag is set,
                // savePlaylist still runs and ends in ERROR_SAVING. Only an empty string turns
                // saving off.
                boolean saveAfterExpanding = !"".equals(outputFile)
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                // A cancel flagged before this point stops the expand before any resources are
                // read.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylistId);
                    return;
                } else if (currentPlaylist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
                        if (expander != null) {
                            // Each id extra must name a string-array resource; the default of 0
                            // makes getStringArray throw Resources.NotFoundException.
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            // Copies the current playlist's playback state so the expanded
                            // playlist keeps it.
                            expander.currentIndex = currentPlaylist.currentIndex;
                            expander.shuffle = currentPlaylist.shuffle;
                            expander.currentPosition = currentPlaylist.currentPosition;
                            expander.repeat = currentPlaylist.repeat;
                            playlist = expander.expand(files, titles, descriptions, trackTypes).toPlaylist();
                        }
                    }
                }
				
                // A cancel that arrives while expand runs discards its result, even if a playlist
                // was built.
                if ((expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylistId);
                } else {
                    if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
						
                        // Receives the expanded playlist, which becomes current below.
                        AudioService.onPlaylistExpanded(playlist);
						
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Made current before the broadcast, as in the load branch, so receivers
                        // read the expanded playlist.
                        AudioplayerPlaylistManager.setCurrentPlaylist(playlist);
                        expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(expandedIntent);
						
                        // Saving runs after the expanded broadcast, so the status moves from
                        // EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, outputFile);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again on success; with no current playlist it stores
                // ERROR_SAVING instead.
                setStatus(PlaylistStatus.SAVING);
				
                final Playlist currentPlaylist = AudioplayerPlaylistManager.getCurrentPlaylist();
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service leads to onDestroy, which also cancels a loader or expander
                // that is still pending or running.
                stopSelf();
            }
        }
        // The cancel intent is still passed on and queued, which is why onHandleIntent has an
        // empty cancel branch.
        return super.onStartCommand(intent, flags, startId);
    }
}
