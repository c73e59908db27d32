/*
 * Robolectric tests of the playlist manager service. Each test queues start intents on the
 * application, then Host.run starts the services, drains their worker threads and delivers local
 * broadcasts. The broadcasts the manager sends are caught by a receiver registered in setUp and
 * kept in order. The tests then check each broadcast's action name and STATUS extra.
 */
package com.torleza.AvaMaxMyHeadMyHeart2021.mp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Prefix for extra keys; a key is this prefix plus a name, as in EXTRA + "STATUS".
     */
    private static final String EXTRA = "com.example.AvaMaxMyHeadMyHeart2021.mp3.PlaylistManager.extra.";
    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;
    private Host host;
    /**
     * Broadcasts in delivery order; result(i) reads the i-th one.
     */
    private final List<Intent> results = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        host = new Host();
        // The receiver catches only these five manager actions, built as prefix + "broadcast." +
        // name; adding the DEFAULT category lets broadcasts that carry it still match.
        final IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(PlaylistManager.getActionPrefix() + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                results.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() throws Exception {
        // Destroys the cache service, drains any remaining work and stops the HTTP server, so no
        // state leaks into the next test.
        host.stop();
    }

    private Intent intent(final String action) {
        // An explicit component makes Host.run build PlaylistManager itself, and the non-null
        // action keeps Host from treating the intent as a bind.
        return new Intent(PlaylistManager.getActionPrefix() + "action." + action, null, host.app, PlaylistManager.class);
    }

    /**
     * Keeps only the text after the last dot, so a saved broadcast with no STATUS extra reads
     * "PLAYLIST_SAVED null".
     */
    private String result(final int index) {
        return results.get(index).getAction().replaceFirst(".*\\.", "") + " "
                + results.get(index).getStringExtra(EXTRA + "STATUS");
    }

    @Test
    public void expandsSavesAndLoadsPlaylist() throws Exception {
        final Playlist playlist = new Playlist("id", "name");
        playlist.currentIndex = 2;
        playlist.shuffle = true;
        playlist.currentPosition = 1234;
        playlist.repeat = true;
        // Non-default index, shuffle, position and repeat values let the load below prove that
        // these fields round-trip through the file.
        PlaylistManager.setCurrentPlaylist(playlist);
        host.app.startService(intent("EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.track_types)
                .putExtra(EXTRA + "FILENAME", "expanded")
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
        host.run();
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED null", "PLAYLIST_SAVED null"), Arrays.asList(result(0), result(1)));
        assertEquals(3, AudioService.playlist.tracks.size());
        assertTrue(host.app.getFileStreamPath("expanded").exists());

        // Clearing the current playlist ensures the checks below see only what was read back from
        // the file.
        PlaylistManager.setCurrentPlaylist(null);
        host.app.startService(PlaylistManager.createLoadIntent(host.app, "expanded"));
        host.run();
        assertEquals("PLAYLIST_LOADED null", result(2));
        final Playlist loaded = PlaylistManager.getCurrentPlaylist();
        assertEquals(Arrays.asList("id", "name", 2, true, 1234, true),
                Arrays.asList(loaded.id, loaded.name, loaded.currentIndex, loaded.shuffle, loaded.currentPosition, loaded.repeat));
        assertEquals(3, loaded.tracks.size());
        assertEquals("Track Three", loaded.tracks.get(2).title);
        assertEquals("http://localhost:8080/track3.mp3", loaded.tracks.get(2).file);
        assertEquals(PlaylistStatus.FRESH, PlaylistManager.readStatus(host.app));
    }

    @Test
    public void missingOrStaleFileIsNotLoaded() throws Exception {
        // Three loads are queued before one run; they are handled in start order, so result(0..2)
        // line up with them.
        host.app.startService(PlaylistManager.createLoadIntent(host.app, "missing"));
        final Playlist playlist = new Playlist("id", "name");
        new Playlist.PlaylistLoader(playlist).save(host.app, "old");
        // The file is set two days old against a one-day limit, so it should report STALE.
        assertTrue(host.app.getFileStreamPath("old").setLastModified(System.currentTimeMillis() - 2 * DAY));
        host.app.startService(intent("LOAD").putExtra(EXTRA + "FILENAME", "old").putExtra(EXTRA + "MAX_AGE_MILLISECS", DAY));
        // A zero-length file exists but cannot be parsed, giving ERROR_LOADING rather than
        // NOT_FOUND.
        host.app.openFileOutput("empty", Context.MODE_PRIVATE).close();
        host.app.startService(PlaylistManager.createLoadIntent(host.app, "empty"));
        host.run();

        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_NOT_LOADED STALE", "PLAYLIST_NOT_LOADED ERROR_LOADING"),
                Arrays.asList(result(0), result(1), result(2)));
    }

    @Test
    public void cancelStopsLoading() throws Exception {
        new Playlist.PlaylistLoader(new Playlist("id", "name")).save(host.app, "saved");
        // The cancel is queued ahead of the load, so the load stops and its status is stored as
        // CANCELLED_LOADING.
        host.app.startService(intent("CANCEL"));
        host.app.startService(PlaylistManager.createLoadIntent(host.app, "saved"));
        host.run();

        assertEquals("ERROR CANCELLED_LOADING", result(0));
        assertEquals(PlaylistStatus.CANCELLED_LOADING, PlaylistManager.readStatus(host.app));
        assertFalse(PlaylistManager.isLoadingOrExpanding(host.app));
    }
}
