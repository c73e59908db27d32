/*
 * Runs the app's main screen, which lists the playlist's tracks and starts playback or track info
 * for them. Playlist data arrives through local broadcasts from the playlist manager, and the
 * cache service arrives through a binding; until the binding connects, taps do nothing and long
 * presses show only title and address. Track downloads go through an ItemLoader whose listener
 * writes errorMessage, which play and the error receiver copy to the error line. Track info uses
 * managed dialogs: dialog 3 while tags are read, then dialog 2, rebuilt each time from the info
 * fields that the static helper classes fill.
 */
package com.torleza.AvaMaxMyHeadMyHeart2021.mp3;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The app's start: shows the playlist's tracks in a grid. A tap plays a track, downloading it
 * first when it is not cached; a long press shows its info.
 */
public class AudioPlayerActivity extends AppCompatActivity {
    /**
     * Name of the app file the playlist is loaded from; the same name goes into the expand request
     * so the expanded playlist is saved under it.
     */
    static final String PLAYLIST_FILE = "playlist";
    /**
     * Cache file name that is selected on the cache service and handed to the ItemLoader once the
     * binding connects.
     */
    static final String AUDIO_CACHE_FILE = "audio_cache";
    private static final String PLAYLIST_EXTRA = "com.example.AvaMaxMyHeadMyHeart2021.mp3.PlaylistManager.extra.";
    /**
     * Action that playlistReceiver treats as a missing playlist; it is built from the manager's
     * action prefix like the manager's other broadcasts.
     */
    private static final String PLAYLIST_NOT_LOADED = PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final int GRID_COLUMNS = 3;

    /**
     * These package-private fields are written directly by the nested listener and dialog classes;
     * dialog 2 is built from infoTitle, infoArtist, infoAlbum, infoGenre and infoFile.
     */
    String errorMessage;
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoFile;
    boolean showingTrackInfo;

    /**
     * Backing list of the grid; it is replaced whole on each loaded or expanded broadcast, after
     * which the adapter is told the data changed.
     */
    private final List<AudioItem> tracks = new ArrayList<>();
    private final TrackAdapter adapter = new TrackAdapter();
    private TextView errorView;
    /**
     * Both stay null until the cache service connects and again after it disconnects, so each use
     * checks them first.
     */
    private AudioCacheApi cache;
    private ItemLoader itemLoader;

    /**
     * Shows the playlist once loaded or expanded; a playlist that isn't saved yet is expanded from
     * the track arrays and saved.
     */
    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // A new Playlist built from PLAYLIST_FILE and the app name is made current, then
            // filled by expanding the four track arrays; SAVE_AFTER_EXPANDING asks for the result
            // to be written under PLAYLIST_FILE.
            if (PLAYLIST_NOT_LOADED.equals(intent.getAction())) {
                PlaylistManager.setCurrentPlaylist(new Playlist(PLAYLIST_FILE, getString(R.string.app_name)));
                startService(new Intent(PlaylistManager.getActionPrefix() + "action.EXPAND", null, context, PlaylistManager.class)
                        .putExtra(PLAYLIST_EXTRA + "FILES_RES_ID", R.array.track_files)
                        .putExtra(PLAYLIST_EXTRA + "TITLES_RES_ID", R.array.track_titles)
                        .putExtra(PLAYLIST_EXTRA + "DESCRIPTIONS_RES_ID", R.array.track_descriptions)
                        .putExtra(PLAYLIST_EXTRA + "TRACK_TYPES_RES_ID", R.array.track_types)
                        .putExtra(PLAYLIST_EXTRA + "FILENAME", PLAYLIST_FILE)
                        .putExtra(PLAYLIST_EXTRA + "SAVE_AFTER_EXPANDING", true));
            } else {
                // Loaded and expanded both end here: the tracks are copied from the current
                // playlist, not from the intent.
                tracks.clear();
                tracks.addAll(PlaylistManager.getCurrentPlaylist().tracks);
                adapter.notifyDataSetChanged();
            }
        }
    };

    private final BroadcastReceiver errorReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // The message is not carried in the broadcast; it is whatever a load listener last
            // wrote to errorMessage, so a null clears the line.
            errorView.setText(errorMessage);
        }
    };

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(final ComponentName name, final IBinder binder) {
            // The cast is unchecked because the binder's type parameter is erased; the cache file
            // is selected before the ItemLoader for that same file is made.
            cache = ((ServiceBinder<AudioCacheService>) binder).getService();
            cache.selectFile(AUDIO_CACHE_FILE);
            itemLoader = new ItemLoader(AudioPlayerActivity.this, cache, AUDIO_CACHE_FILE);
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            // Dropping both references sends later taps to the no-op branch of play and long
            // presses to the title-and-file dialog.
            cache = null;
            itemLoader = null;
        }
    };

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audio_player);
        errorView = findViewById(R.id.error_message);
        final RecyclerView grid = findViewById(R.id.tracks);
        grid.setLayoutManager(new ColumnGridLayoutManager(this, GRID_COLUMNS));
        grid.setAdapter(adapter);

        // Receivers are registered before the load request and the binding start, so a playlist
        // broadcast sent right away is not missed.
        final LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(this);
        final IntentFilter playlistFilter = new IntentFilter(PlaylistManager.BROADCAST_PLAYLIST_LOADED);
        playlistFilter.addAction(PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
        playlistFilter.addAction(PLAYLIST_NOT_LOADED);
        // An intent matches only if the filter holds every category it carries, so the default
        // category lets broadcasts that add it, as broadcastResult does, get through.
        playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcasts.registerReceiver(playlistReceiver, playlistFilter);
        final IntentFilter errorFilter = new IntentFilter("com.torleza.AvaMaxMyHeadMyHeart2021.mp3.AudioCache.broadcast.ERROR");
        errorFilter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcasts.registerReceiver(errorReceiver, errorFilter);

        // The load result comes back only as a broadcast to playlistReceiver; nothing else fills
        // the grid.
        startService(PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        // This undoes the registrations and the binding made in onCreate, so the broadcast manager
        // and the service hold no reference to a destroyed activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(errorReceiver);
        unbindService(cacheConnection);
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        if (item.getItemId() == R.id.settings) {
            startActivity(new Intent(this, SettingsActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Play a track; a failure to start its download shows at once, one of the download later.
     */
    void play(final AudioItem item) {
        // With no loader yet, the tap is dropped without any message.
        if (itemLoader != null) {
            // Reset so that the next line shows only a status reported during this load call; a
            // status reported later waits for the error broadcast. Example: a STATUS_NOT_STARTED
            // reported inside load sets the message, and it shows at once.
            errorMessage = null;
            itemLoader.load(item, new TrackLoadListener(this, item));
            errorView.setText(errorMessage);
        }
    }

    /**
     * Show dialog 2 with a track's info: the tags of its cached file, read off the main thread.
     */
    void showTrackInfo(final AudioItem item) {
        // Dialog 3 shows the reading message at once; every path below removes it before showing
        // dialog 2 or the failure toast.
        showDialog(3);
        // Without a bound cache or a downloaded file there is nothing to read, so dialog 2 is
        // filled from the item alone, on this thread.
        if (cache == null || !cache.isDownloaded(item.file)) {
            new TitleAndFileInfo(this, item).run();
            return;
        }
        // The path is fetched on the main thread before the worker starts, so the worker touches
        // only the file.
        final String path = cache.getFilePath(item.file);
        // TrackInfo.read runs on a worker thread; both outcomes are posted back to the UI thread,
        // the only thread allowed to change dialogs.
        new Thread(() -> {
            try {
                final TrackInfo info = TrackInfo.read(path);
                runOnUiThread(() -> new TrackInfoCallback(this, item).onTrackInfo(info));
            } catch (IOException | RuntimeException e) {
                runOnUiThread(new TrackInfoFailure(this));
            }
        }).start();
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        // Managed dialogs are built once and then reused, which is why removeInfoDialog drops
        // dialog 2 before each showDialog(2). Example: artist "A", album "", genre "Pop" and file
        // "u" give the lines A, an empty line, Pop and u.
        if (id == 2) {
            return new AlertDialog.Builder(this)
                    .setTitle(infoTitle)
                    .setMessage(infoArtist + "\n" + infoAlbum + "\n" + infoGenre + "\n" + infoFile)
                    .create();
        }
        if (id == 3) {
            return new AlertDialog.Builder(this).setMessage(R.string.reading_track_info).create();
        }
        return super.onCreateDialog(id);
    }

    /**
     * Play a loaded track through the audio service.
     */
    static void playLoadedTrack(final AudioPlayerActivity activity, final AudioItem item, final LoadResult result) {
        // AudioService plays the TO_PATH file whenever it is given, so the data URI is only
        // carried along here.
        activity.startService(new Intent(activity, AudioService.class)
                .setData(Uri.parse(item.file))
                .putExtra(AudioService.EXTRA_TO_PATH, result.path));
    }

    /**
     * Blank the tags that the file does not hold.
     */
    static void blankMissingTags(final AudioPlayerActivity activity) {
        // String concatenation in onCreateDialog would print a null tag as "null"; only null tags
        // change here, and a tag already set, even to empty, is kept.
        if (activity.infoArtist == null) {
            activity.infoArtist = "";
        }
        if (activity.infoAlbum == null) {
            activity.infoAlbum = "";
        }
        if (activity.infoGenre == null) {
            activity.infoGenre = "";
        }
    }

    /**
     * Drop the info dialog of an earlier track, so that dialog 2 is built anew.
     */
    static void removeInfoDialog(final AudioPlayerActivity activity) {
        activity.removeDialog(2);
    }

    /**
     * Clear the error line: the track info takes its place.
     */
    static void clearErrorMessage(final AudioPlayerActivity activity) {
        // Both the field and the view are cleared, so a later error broadcast does not bring the
        // old message back.
        activity.errorMessage = null;
        activity.errorView.setText(null);
    }

    private final class TrackAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
            // ViewHolder is abstract, hence the empty anonymous subclass; the root of the track
            // layout is used as a TextView below.
            return new RecyclerView.ViewHolder(getLayoutInflater().inflate(R.layout.track, parent, false)) {
            };
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
            final AudioItem item = tracks.get(position);
            ((TextView) holder.itemView).setText(item.title);
            // Listeners are set on every bind because a recycled view still carries the listeners
            // of the track it showed before.
            holder.itemView.setOnClickListener(view -> play(item));
            // Returning true consumes the long press, so no click follows it.
            holder.itemView.setOnLongClickListener(view -> {
                showTrackInfo(item);
                return true;
            });
        }

        @Override
        public int getItemCount() {
            return tracks.size();
        }
    }

    /**
     * A new instance is made for each tap in play; it keeps the tapped item so the loaded result
     * is played with that track's address.
     */
    static final class TrackLoadListener implements ItemLoader.LoadListener
    {
        TrackLoadListener(AudioPlayerActivity audioplayer, AudioItem item)
        {
            outer = audioplayer;
            this.item = item;
        }

        @Override
        public final void onLoaded(LoadResult result)
        {
            // Passes the result back together with the item it was requested for.
            AudioPlayerActivity.playLoadedTrack(outer, item, result);
        }

        @Override
        public final void onStatus(String message, int code)
        {
            // Only the failed and not-started codes record the message. Other codes are ignored.
            if(code == ItemLoader.STATUS_FAILED || code == ItemLoader.STATUS_NOT_STARTED)
                outer.errorMessage = message;
        }

        final AudioPlayerActivity outer;
        final AudioItem item;
    }

    /**
     * Receives the tags read on the worker thread and is invoked on the UI thread.
     */
    static final class TrackInfoCallback implements DialogCallback
    {
        TrackInfoCallback(AudioPlayerActivity audioplayer, AudioItem item)
        {
            outer = audioplayer;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackinfo)
        {
            // Dialog 3 is removed before dialog 2 is shown.
            outer.removeDialog(3);
            AudioPlayerActivity.removeInfoDialog(outer);
            // Title and file always come from the item. Only artist, album and genre come from
            // trackinfo.
            outer.infoTitle = item.title;
            if(trackinfo != null)
            {
                outer.infoArtist = trackinfo.artist;
                outer.infoAlbum = trackinfo.album;
                outer.infoGenre = trackinfo.genre;
            } else
            {
                // Without track info, these fields are blanked so values from an earlier track do not
                // show.
                outer.infoArtist = "";
                outer.infoAlbum = "";
                outer.infoGenre = "";
            }
            outer.infoComment = "";
            outer.infoFile = item.file;
            // trackinfo may still hold null tags; these become empty strings before dialog 2 is
            // built.
            AudioPlayerActivity.blankMissingTags(outer);
            outer.showingTrackInfo = true;
            AudioPlayerActivity.clearErrorMessage(outer);
            outer.showDialog(2);
        }

        final AudioPlayerActivity outer;
        final AudioItem item;
    }

    /**
     * Used when there is no cached file to read; showTrackInfo runs it directly on the UI thread.
     */
    static final class TitleAndFileInfo
        implements Runnable
    {
        TitleAndFileInfo(AudioPlayerActivity audioplayer, AudioItem item)
        {
            outer = audioplayer;
            this.item = item;
        }

        @Override
        public final void run()
        {
            // Shows the info dialog using only the item's title and file.
            outer.removeDialog(3);
            AudioPlayerActivity.removeInfoDialog(outer);
            // Unlike TrackInfoCallback, this clears the error line before the fields are set; both
            // orders leave the same state.
            AudioPlayerActivity.clearErrorMessage(outer);
            outer.infoTitle = item.title;
            // Fields are blanked so values from an earlier track do not show.
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoGenre = "";
            outer.infoComment = "";
            outer.infoFile = item.file;
            AudioPlayerActivity.blankMissingTags(outer);
            outer.showingTrackInfo = true;
            outer.showDialog(2);
        }

        final AudioPlayerActivity outer;
        final AudioItem item;
    }

    /**
     * Posted to the UI thread when reading the tags throws; dialog 2 is not shown in that case.
     */
    static final class TrackInfoFailure
        implements Runnable
    {
        TrackInfoFailure(AudioPlayerActivity audioplayer)
        {
            outer = audioplayer;
        }

        @Override
        public final void run()
        {
            // Removes dialog 3 before the toast so it does not stay open.
            outer.removeDialog(3);
            Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }

        final AudioPlayerActivity outer;
    }
}
