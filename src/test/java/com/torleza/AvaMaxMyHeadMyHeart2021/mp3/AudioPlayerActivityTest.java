/*
 * Robolectric tests of AudioPlayerActivity: its grid of tracks, downloads through the cache,
 * playback in AudioService, the track info dialog, grid column counts and the settings screen.
 * setUp makes a Host and gives every MediaPlayer data source a 1000 ms duration with no
 * preparation delay. start() saves a playlist of tracks served by the host to the activity's
 * playlist file before building the activity, so that the activity shows those tracks rather than
 * its shipped playlist. Each test calls host.run() or host.runUntil() after an action before
 * asserting.
 */
package com.torleza.AvaMaxMyHeadMyHeart2021.mp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioPlayerActivityTest {
    private Host host;
    private AudioPlayerActivity activity;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    @After
    public void tearDown() throws Exception {
        host.stop();
    }

    /**
     * Start the app with a saved playlist of tracks served by the host, each titled by its path.
     */
    private void start(final String... paths) throws Exception {
        final Playlist playlist = new Playlist("id", "name");
        for (String path : paths) {
            // Each track is titled by its path, which the grid cells and the dialog titles then
            // show.
            playlist.tracks.add(new AudioItem(path, host.url(path), "", "audio/mpeg"));
        }
        new Playlist.PlaylistLoader(playlist).save(host.app, AudioPlayerActivity.PLAYLIST_FILE);
        activity = Robolectric.buildActivity(AudioPlayerActivity.class).setup().get();
        host.run();
    }

    private TextView cell(final int index) {
        final RecyclerView grid = activity.findViewById(R.id.tracks);
        // The cast expects each grid child to be a TextView, in playlist order and laid out on
        // screen.
        return (TextView) grid.getChildAt(index);
    }

    private void autoPlay(final boolean on) {
        PreferenceManager.getDefaultSharedPreferences(host.app).edit().putBoolean("autoplay", on).commit();
    }

    private String playing() {
        final AudioService service = host.service(AudioService.class);
        // Null when there is no player or it isn't playing; otherwise the data source as a string,
        // for comparison with DataSource.toDataSource(path).
        return service.player == null || !service.player.isPlaying() ? null
                : shadowOf(service.player).getDataSource().toString();
    }

    @Test
    public void startShowsShippedPlaylistInGrid() throws Exception {
        // No playlist file is written first, so the shipped playlist is shown and is expected to
        // be saved.
        activity = Robolectric.buildActivity(AudioPlayerActivity.class).setup().get();
        host.run();

        final List<String> titles = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            titles.add(cell(i).getText().toString());
        }
        assertEquals(Arrays.asList("Track One", "Track Two", "Track Three"), titles);
        assertTrue(host.app.getFileStreamPath(AudioPlayerActivity.PLAYLIST_FILE).exists());
    }

    @Test
    public void tapPlaysCachedTrackAndDownloadsOthersFirst() throws Exception {
        autoPlay(false);
        start("/one.mp3", "/two.mp3");
        // With autoplay off, the first tap only downloads: the file ends up cached but nothing
        // plays.
        cell(0).performClick();
        host.run();
        final String one = host.cache.getFilePath(host.url("/one.mp3"));
        assertTrue(host.cache.isDownloaded(host.url("/one.mp3")));
        assertNull(playing());

        // The second tap finds the track cached and plays it without another request to the host.
        cell(0).performClick();
        host.run();
        assertEquals(DataSource.toDataSource(one).toString(), playing());
        assertEquals(Arrays.asList("/one.mp3"), host.requests);

        // With autoplay on, a single tap both downloads and plays the second track.
        autoPlay(true);
        cell(1).performClick();
        host.run();
        assertEquals(DataSource.toDataSource(host.cache.getFilePath(host.url("/two.mp3"))).toString(), playing());
    }

    @Test
    public void failedDownloadShowsError() throws Exception {
        // The download of this path fails, and the error view is expected to show the
        // unable_to_download text with the track's address.
        start("/missing.mp3.gone");
        cell(0).performClick();
        host.run();
        assertEquals("Unable to download " + host.url("/missing.mp3.gone"),
                ((TextView) activity.findViewById(R.id.error_message)).getText().toString());
    }

    @Test
    public void longPressShowsTrackInfo() throws Exception {
        autoPlay(false);
        start("/one.mp3", "/two.mp3");
        cell(0).performClick();
        host.run();
        final String path = host.cache.getFilePath(host.url("/one.mp3"));
        // No album tag is added, so the message reads artist, an empty album line, genre, then the
        // file address.
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_GENRE, "Genre");

        cell(0).performLongClick();
        // The dialog appears only after the tags are read, so the test waits for the activity's
        // showingTrackInfo flag.
        host.runUntil(() -> activity.showingTrackInfo);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("/one.mp3", shadowOf(dialog).getTitle().toString());
        assertEquals("Artist\n\nGenre\n" + host.url("/one.mp3"), shadowOf(dialog).getMessage().toString());

        // Without a cached file the dialog shows the title and file only
        activity.showingTrackInfo = false;
        cell(1).performLongClick();
        host.run();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("/two.mp3", shadowOf(dialog).getTitle().toString());
        assertEquals("\n\n\n" + host.url("/two.mp3"), shadowOf(dialog).getMessage().toString());

        // A retriever failure on the cached file makes the long press end in the
        // unable_to_get_track_info toast instead of a dialog.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(path), new IllegalArgumentException());
        cell(0).performLongClick();
        host.runUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void gridWiderThanTabletScreenGetsMoreColumns() throws Exception {
        // A grid twice the screen width is expected to get 3 spans on the default screen and 6
        // once the smallest width reaches 600dp, the tablet threshold of
        // DeviceScreenUtils.isTablet.
        assertEquals(3, spansOfGridTwiceScreenWidth());
        RuntimeEnvironment.setQualifiers("sw600dp-w800dp-h1000dp");
        assertEquals(6, spansOfGridTwiceScreenWidth());
    }

    private int spansOfGridTwiceScreenWidth() throws Exception {
        activity = Robolectric.buildActivity(AudioPlayerActivity.class).setup().get();
        final RecyclerView grid = new RecyclerView(activity);
        grid.setLayoutManager(new ColumnGridLayoutManager(activity, 3));
        // The width is read after any setQualifiers call, so it follows the current screen.
        activity.addContentView(grid, new ViewGroup.LayoutParams(2 * DeviceScreenUtils.getScreenWidth(activity), 100));
        host.run();
        return ((GridLayoutManager) grid.getLayoutManager()).getSpanCount();
    }

    @Test
    public void settingsShowAutoPlayWithWrappingTitle() throws Exception {
        start();
        // The settings menu item should start SettingsActivity, and the started intent is used to
        // build that screen.
        shadowOf(activity).clickMenuItem(R.id.settings);
        final Intent settings = shadowOf(activity).getNextStartedActivity();
        final SettingsActivity screen = Robolectric.buildActivity(SettingsActivity.class, settings).setup().get();
        // Idling the main looper lets the fragment commit run, so the preference views exist.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        final TextView title = screen.findViewById(android.R.id.title);
        assertEquals(host.app.getString(R.string.autoplay), title.getText().toString());
        // The autoplay title must be allowed to wrap rather than stay on one line.
        assertFalse(title.isSingleLine());
    }
}
