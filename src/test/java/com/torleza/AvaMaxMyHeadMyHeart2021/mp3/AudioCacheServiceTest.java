/*
 * Robolectric tests of AudioCacheService and AudioCacheMap against a Host that serves track paths
 * over HTTP. The tests read back the paths the host was asked for and the broadcast actions the
 * service sent. Each test gets a fresh Host in setUp and stops it in tearDown, and calls
 * host.run() after each step before asserting. They cover downloading, unacceptable or missing
 * files, cancelling, deleting, saving, loading and merging named cache files, and the map's size
 * limit.
 */
package com.torleza.AvaMaxMyHeadMyHeart2021.mp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String PREFIX = "com.torleza.AvaMaxMyHeadMyHeart2021.mp3.";
    private Host host;
    private AudioCacheService cache;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        cache = host.cache;
    }

    @After
    public void tearDown() throws Exception {
        host.stop();
    }

    /**
     * Delivers an intent straight to onStartCommand, building the action and extra names from the
     * package prefix; for example send("DELETE", "FROM_URI", x) sends action PREFIX +
     * "AudioCache.action.DELETE" with extra PREFIX + "extra.FROM_URI" set to x.
     */
    private void send(final String action, final String extra, final String value) {
        cache.onStartCommand(new Intent(PREFIX + "AudioCache.action." + action).putExtra(PREFIX + "extra." + extra, value), 0, 0);
    }

    @Test
    public void downloadsTracksOnceIntoTheCache() throws Exception {
        final String one = host.url("/one.mp3");
        final String two = host.url("/two.mp3");
        // One download is asked for by intent and one by direct call; both are expected to end as
        // DOWNLOADED.
        send("DOWNLOAD", "FROM_URI", one);
        assertTrue(cache.downloadFile(two));
        host.run();

        assertEquals(Arrays.asList("DOWNLOADED", "DOWNLOADED"), host.actions());
        assertTrue(cache.isDownloaded(one) && cache.isDownloaded(two));
        assertEquals("content of /two.mp3", new String(Files.readAllBytes(new File(cache.getFilePath(two)).toPath())));
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getCacheItem(one).state);

        // Asking again for a cached track makes no request. The third action is ALREADY_IN_CACHE,
        // the service leaves the foreground, and the host has seen only the first two paths.
        assertTrue(cache.downloadFile(one));
        host.run();
        assertEquals("ALREADY_IN_CACHE", host.actions().get(2));
        assertTrue(shadowOf(cache).isForegroundStopped());
        assertEquals(Arrays.asList("/one.mp3", "/two.mp3"), host.requests);
    }

    @Test
    public void webPageOrMissingFileIsAnError() throws Exception {
        // An HTML page and a missing path both end in ERROR, and the page leaves neither a
        // downloaded mark nor a file behind.
        final String page = host.url("/page.html");
        final String missing = host.url("/missing.mp3.gone");
        cache.downloadFile(page);
        cache.downloadFile(missing);
        host.run();

        assertEquals(Arrays.asList("ERROR", "ERROR"), host.actions());
        assertEquals(CacheItem.CacheState.ERROR, cache.getCacheItem(page).state);
        assertEquals(CacheItem.CacheState.ERROR, cache.getCacheItem(missing).state);
        assertFalse(cache.isDownloaded(page) || new File(cache.getFilePath(page)).exists());
    }

    @Test
    public void cancelsQueuedDownload() throws Exception {
        final String track = host.url("/one.mp3");
        cache.downloadFile(track);
        // Cancelled before host.run(), so the host never receives a request for the track.
        cache.cancelDownload(track);
        host.run();

        assertEquals(CacheItem.CacheState.CANCELLED, cache.getCacheItem(track).state);
        assertTrue(host.requests.isEmpty());
        assertFalse(cache.isDownloaded(track));

        // A later request for the same track is not cancelled
        cache.downloadFile(track);
        host.run();
        assertTrue(cache.isDownloaded(track));
    }

    @Test
    public void deletesCachedFile() throws Exception {
        final String track = host.url("/one.mp3");
        cache.downloadFile(track);
        host.run();
        final File file = new File(cache.getFilePath(track));
        assertTrue(file.exists());

        // DELETE removes both the file and the downloaded mark; its action follows the earlier
        // DOWNLOADED one, hence index 1.
        send("DELETE", "FROM_URI", track);
        host.run();
        assertEquals("DELETED", host.actions().get(1));
        assertFalse(file.exists() || cache.isDownloaded(track));
    }

    @Test
    public void savesCacheFileAndLoadsItInAnotherService() throws Exception {
        final String track = host.url("/one.mp3");
        cache.selectFile("saved_cache");
        cache.downloadFile(track);
        host.run();
        // Cleared so that actions() holds only the save's result.
        host.broadcasts.clear();
        send("SAVE_CACHE", "FILENAME", "saved_cache");
        host.run();
        assertEquals(Arrays.asList("SAVED"), host.actions());
        host.stop();
        AudioCacheService.registerCache("saved_cache", null);

        host = new Host();
        cache = host.cache;
        send("LOAD_CACHE", "FILENAME", "saved_cache");
        host.run();
        cache.selectFile("saved_cache");
        assertTrue(cache.isDownloaded(track));
    }

    @Test
    public void selectingAnotherFileSavesTheFirst() throws Exception {
        final String track = host.url("/one.mp3");
        final String early = host.url("/early.mp3");
        cache.downloadFile(early);
        host.run();
        // The entries from before the first selection go into the selected file
        cache.selectFile("first_cache");
        cache.downloadFile(track);
        host.run();
        // Selecting second_cache writes first_cache, which then holds both tracks, while the
        // current map no longer reports the track.
        cache.selectFile("second_cache");
        host.run();

        final AudioCacheMap first = AudioCacheMap.load(host.app, "first_cache");
        assertTrue(first.isDownloaded(track) && first.isDownloaded(early));
        assertFalse(cache.isDownloaded(track));
    }

    @Test
    public void mergesOldCacheFileAndDeletesIt() throws Exception {
        final String old = host.url("/old.mp3");
        cache.selectFile("old_cache");
        cache.downloadFile(old);
        host.run();
        host.stop();
        AudioCacheService.registerCache("old_cache", null);

        host = new Host();
        cache = host.cache;
        final String current = host.url("/new.mp3");
        cache.selectFile("new_cache");
        cache.downloadFile(current);
        host.run();
        // Loading the old file adds its entries to those of new_cache and deletes the old file.
        cache.loadCache("old_cache");
        host.run();

        assertTrue(cache.isDownloaded(old) && cache.isDownloaded(current));
        assertFalse(host.app.getFileStreamPath("old_cache").exists());
        // The deleted file's name is not loaded again
        cache.loadCache("old_cache");
        // No service is started for the second loadCache.
        assertNull(shadowOf(host.app).getNextStartedService());
    }

    @Test
    public void downloadFinishedAfterSwitchIsRecordedInItsOwnFile() throws Exception {
        final String track = host.url("/one.mp3");
        cache.selectFile("download_cache");
        host.run();
        cache.downloadFile(track);
        // The switch comes before host.run(), so the download is still pending, yet its result is
        // expected in download_cache, the file selected when it was asked for.
        cache.selectFile("other_cache");
        host.run();

        assertTrue(AudioCacheMap.load(host.app, "download_cache").isDownloaded(track));
        assertFalse(cache.isDownloaded(track));
        assertTrue(host.actions().contains("DOWNLOADED"));
    }

    @Test
    public void mapDropsEntryUsedLongestAgoAndDeletesItsFile() throws Exception {
        final List<String> deleted = new ArrayList<>();
        // Capacity 2; the listener records each dropped URI with whether deleting its file
        // succeeded.
        final AudioCacheMap map = new AudioCacheMap(2, (uri, path, success) -> deleted.add(uri + " " + success));
        final File file = File.createTempFile("audio", ".mp3");
        map.setPath("a", file.getPath());
        map.setPath("b", "");
        // Reading a leaves b as the entry used longest ago (order b, a), so adding c drops b and
        // leaves a, c.
        map.getItem("a");
        map.setPath("c", "");

        assertEquals(Arrays.asList("b true"), deleted);
        // Adding d then drops a, the entry used longest ago, and deletes its temporary file,
        // leaving c and d.
        map.setPath("d", "");
        assertEquals(Arrays.asList("b true", "a true"), deleted);
        assertFalse(file.exists());
        assertTrue(map.hasEntry("c") && map.hasEntry("d") && !map.hasEntry("a"));
    }
}
