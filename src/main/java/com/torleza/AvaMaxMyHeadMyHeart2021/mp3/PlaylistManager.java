/*
 * An IntentService that, one queued intent at a time on its worker thread, loads a playlist file,
 * expands the current playlist from string-array resources, or saves it. Each step records a
 * PlaylistStatus in a volatile field and in shared preferences, so static helpers such as
 * readStatus and isExpanding can query progress from any ContextWrapper. Outcomes go out as local
 * broadcasts, and the loaded or expanded playlist is kept in a static field read through
 * getCurrentPlaylist. Cancel intents are caught in onStartCommand on the main thread, which sets
 * flags that the worker checks after loading and before and after expanding.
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
 * A playlist manager service that loads, saves and expands the current
 * playlist in a background thread.
 */
public class PlaylistManager extends IntentService {

    private static final String ACTION_LOAD
            = "com.example.AvaMaxMyHeadMyHeart2021.mp3.Audioplayer_1614601245_252b1b5a26.PlaylistManager.action.LOAD";

    private static final String ACTION_EXPAND
            = "com.example.AvaMaxMyHeadMyHeart2021.mp3.Audioplayer_1614601245_252b1b5a26.PlaylistManager.action.EXPAND";

    private static final String ACTION_SAVE
            = "com.example.AvaMaxMyHeadMyHeart2021.mp3.Audioplayer_1614601245_252b1b5a26.PlaylistManager.action.SAVE";

    private static final String ACTION_CANCEL
            = "com.example.AvaMaxMyHeadMyHeart2021.mp3.Audioplayer_1614601245_252b1b5a26.PlaylistManager.action.CANCEL";

    /**
     * Every broadcast action below is built from this prefix, which is PREFS_NAME followed by a
     * dot.
     */
    public static String getActionPrefix() {
        return actionPrefix;
    }

    /**
     * Names the shared-preferences file that holds the persisted status, and also forms the base
     * of actionPrefix.
     */
    private static final String PREFS_NAME
            = "com.example.AvaMaxMyHeadMyHeart2021.mp3.Audioplayer_1614601245_252b1b5a26.PlaylistManager";

    private static final String actionPrefix = PREFS_NAME + '.';

    // extras use a shorter prefix than actions and broadcasts
    private static final String extraPrefix = "com.example.AvaMaxMyHeadMyHeart2021.mp3.PlaylistManager.";

    /**
     * setStatus stores the enum's name under this key and readStatus parses it back with valueOf,
     * so renaming a PlaylistStatus constant makes an older stored value throw
     * IllegalArgumentException.
     */
    private static final String STATUS_PREF
            = "STATUS";

    /**
     * The broadcast actions declared package-private can be referenced by other classes in this
     * package when they register receivers.
     */
    static final String BROADCAST_PLAYLIST_LOADED
            = actionPrefix + "broadcast.PLAYLIST_LOADED";

    private static final String BROADCAST_PLAYLIST_NOT_LOADED
            = actionPrefix + "broadcast.PLAYLIST_NOT_LOADED";

    static final String BROADCAST_PLAYLIST_SAVED
            = actionPrefix + "broadcast.PLAYLIST_SAVED";

    static final String BROADCAST_PLAYLIST_EXPANDED
            = actionPrefix + "broadcast.PLAYLIST_EXPANDED";

    static final String BROADCAST_ERROR
            = actionPrefix + "broadcast.ERROR";

    private static final String EXTRA_TITLES_RES_ID
            = extraPrefix + "extra.TITLES_RES_ID";

    private static final String EXTRA_DESCRIPTIONS_RES_ID
            = extraPrefix + "extra.DESCRIPTIONS_RES_ID";

    private static final String EXTRA_TRACK_TYPES_RES_ID
            = extraPrefix + "extra.TRACK_TYPES_RES_ID";

    private static final String EXTRA_FILES_RES_ID
            = extraPrefix + "extra.FILES_RES_ID";

    private static final String EXTRA_FILENAME
            = extraPrefix + "extra.FILENAME";

    private static final String EXTRA_PLAYLIST_ID
            = extraPrefix + "extra.PLAYLIST_ID";

    /**
     * A maximum file age in milliseconds; the load branch falls back to MILLISECS_PER_DAY when the
     * extra is absent, and a value of zero or less turns the age check off.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS
            = extraPrefix + "extra.MAX_AGE_MILLISECS";

    private static final String EXTRA_SAVE_AFTER_EXPANDING
            = extraPrefix + "extra.SAVE_AFTER_EXPANDING";

    private static final String EXTRA_STATUS
            = extraPrefix + "extra.STATUS";

    /**
     * 1000 * 60 * 60 * 24 = 86,400,000, which fits in an int, so the int multiplication cannot
     * overflow before it is widened to long.
     */
    private static final long MILLISECS_PER_DAY = 1000 * 60 * 60 * 24;

    /**
     * Written by setStatus on the worker thread and read on the main thread by onDestroy, so it is
     * volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * The worker thread creates the expander and loader, while onStartCommand and onDestroy cancel
     * them from the main thread; volatile makes each new instance visible across those threads.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile Playlist.PlaylistLoader playlistLoader;
    /**
     * Set only by a cancel intent; nothing here clears it, so it stays true for the rest of this
     * service instance's life.
     */
    private volatile boolean cancelled;

    /**
     * Static so the playlist outlives this service instance, which IntentService stops once its
     * queue is empty.
     */
    private static Playlist currentPlaylist;

    /**
     * Assigned in onCreate; every broadcast method depends on it.
     */
    private LocalBroadcastManager localBroadcastManager;

    public PlaylistManager() {
        // The string passed to super names the IntentService worker thread.
        super("Audioplayer_1614601245_252b1b5a26_PlaylistManager");
    }

    /**
     * Returns the loaded playlist only when loading succeeds and the file is young enough;
     * otherwise it returns null with status NOT_FOUND, STALE or ERROR_LOADING. A cancelled load
     * sets no status and is detected by the caller. Example: with maxAgeMillis 86,400,000 and a
     * file modified two days earlier, age is 172,800,000, which exceeds the limit, so the status
     * is STALE and null is returned.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        long now;
        long age;
        Playlist playlist;

        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // The time is captured before the load, so the duration of the load is not counted
                // in the file's age.
                now = System.currentTimeMillis();
                playlistLoader.load(this, fileName);
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    age = now - playlistLoader.lastModified; // use modified date (last modified)
                    // A negative age, from a modification time later than now, fails this test and
                    // is treated as stale.
                    if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                        playlist = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the playlist here, before the caller decides
                        // whether a cancel overrides the result.
                        AudioService.onPlaylistLoaded(playlist);
                        return playlist;
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                else if (playlistLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return null;
    }

    /**
     * Reads the last status persisted by any instance of this service, or UNKNOWN when none was
     * ever stored, so it can be called after the service has stopped.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences
                = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (sharedPreferences != null
                && sharedPreferences.contains(STATUS_PREF)) {
            status = PlaylistStatus.valueOf(sharedPreferences
                    .getString(STATUS_PREF, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Updates both the field and the preferences; because saveStatus commits synchronously,
     * readStatus sees the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(STATUS_PREF, status);
    }

    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences sharedPreferences
                = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes to storage before it returns; its boolean result is ignored here.
                editor.commit();
            }
        }
    }

    /**
     * Creates an intent that loads the playlist from the given file.
     *
     * @param context
     * @param fileName the file to load the playlist from
     * @return An intent for the "load" action.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        // The intent names this class explicitly and carries no data URI.
        Intent intent = new Intent(ACTION_LOAD, null, context, PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        // Zero disables the age check in loadPlaylist; without this extra the load branch would
        // accept only files modified within the last day.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Answers from the persisted status, so it reflects work by whichever instance wrote last.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * A null playlist or a null or empty file name gives ERROR_SAVING plus an error broadcast
     * without writing anything; otherwise the status moves from SAVING to SAVED or ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
        else {
            setStatus(PlaylistStatus.SAVING);
            // Replacing the field means a later cancel or onDestroy acts on this saving loader
            // instead of any earlier loading one.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, fileName);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(fileName);
                }
                catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(fileName, null);
                }
            }
        }
    }

    private void broadcastSaved(String fileName) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * EXTRA_STATUS carries the current status, so each caller sets the failing status before
     * calling this, as every call in this class does.
     */
    private void broadcastError(String fileName, String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            intent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained before any intent is handled, because the worker-thread code broadcasts through
        // it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is left alone, so destruction does not cancel a save in
        // progress, while loading loaders and any pending or running expander are cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null) {
                if (playlistLoader.isPending() || playlistLoader.isRunning()) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (playlistExpander != null) {
            if (playlistExpander.isPending() || playlistExpander.isRunning()) {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * Runs on the IntentService worker thread and dispatches on the intent's action; ACTION_CANCEL
     * does nothing here.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the file name is checked, so readStatus reports loading
                // for the whole call.
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MILLISECS_PER_DAY);
                if (fileName != null && !"".equals(fileName)) {
                    final Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
                    // Cancellation is checked after the load finishes and overrides a successful
                    // result; a cancelled expander left from an earlier expand also counts.
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled())
                        || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    }
                    else if (playlist != null) {
                        final Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static playlist is set before the broadcast is sent, so receivers
                        // calling getCurrentPlaylist see the new one.
                        currentPlaylist = playlist;
                        broadcast.putExtra(EXTRA_FILENAME, fileName);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        localBroadcastManager.sendBroadcast(broadcast);
                    }
                    else {
                        // no current playlist
                        final Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status given here explains the failure, as STALE, NOT_FOUND or
                        // ERROR_LOADING, because the cancelled case is handled above.
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, fileName);
                        localBroadcastManager.sendBroadcast(broadcast);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                // The static playlist is copied into a local first, so a concurrent
                // setCurrentPlaylist cannot change the playlist in the middle of expansion.
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    final String playlistId = playlist.id;
                    // A missing resource-id extra defaults to 0, for which
                    // Resources.getStringArray throws Resources.NotFoundException.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // "".equals(null) is false, so a null file name with the flag set still leads
                    // to savePlaylist, which then records ERROR_SAVING; an empty name skips
                    // saving.
                    final boolean saveAfterExpanding = !"".equals(fileName)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    final Playlist expandedPlaylist;
                    // The cancel flag is checked before any expansion work, and the branch returns
                    // without touching currentPlaylist.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }
                    else if (playlist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (playlistExpander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // The current index, shuffle, play position and repeat setting are
                                // copied onto the expander so the expanded playlist keeps them.
                                playlistExpander.currentIndex = playlist.currentIndex;
                                playlistExpander.shuffle = playlist.shuffle;
                                playlistExpander.currentPosition = playlist.currentPosition;
                                playlistExpander.repeat = playlist.repeat;
                                expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).toPlaylist();
                            }
                            else {
                                expandedPlaylist = null;
                            }
                        }
                        else {
                            expandedPlaylist = null;
                        }
                    }
                    else {
                        expandedPlaylist = null;
                    }
                    // A cancel that arrives during expansion overrides an expanded result.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is notified first, then the static playlist is replaced,
                        // and only then is the broadcast sent.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        final Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedPlaylist;
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        localBroadcastManager.sendBroadcast(broadcast);
                        // Saving happens after the EXPANDED broadcast, so the status then moves on
                        // to SAVING and ends as SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, fileName);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    // No current playlist exists to expand, so the error carries neither a file
                    // name nor a playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // savePlaylist stores SAVING again, or ERROR_SAVING when the playlist or file name
                // is missing.
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = currentPlaylist;
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, fileName);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued, so a cancel reaches the
     * loader and expander while the worker thread is still busy. The cancel intent is still passed
     * to super, which queues it for onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
