package com.torleza.AvaMaxMyHeadMyHeart2021.mp3;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays audio files. Each start plays one cached file: the one at TO_PATH, or else the file
 * downloaded for the intent's data (a track's Internet address) in the audio cache
 * AUDIO_CACHE_FILENAME, as an auto-play intent sent after a download asks.
 */
public class AudioService extends Service {
    static final String EXTRA_TO_PATH = "com.torleza.AvaMaxMyHeadMyHeart2021.mp3.extra.TO_PATH";
    static final String EXTRA_AUDIO_CACHE_FILENAME = "com.torleza.AvaMaxMyHeadMyHeart2021.mp3.extra.AUDIO_CACHE_FILENAME";

    /**
     * The playlist being played, as the playlist manager last loaded or expanded it.
     */
    static volatile Playlist playlist;

    MediaPlayer player;

    static void onPlaylistLoaded(final Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(final Playlist expanded) {
        playlist = expanded;
    }

    @Override
    public IBinder onBind(final Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        String path = intent.getStringExtra(EXTRA_TO_PATH);
        if (path == null) {
            path = AudioCacheService.getCache(intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME)).getPath(intent.getDataString());
        }
        if (player == null) {
            player = new MediaPlayer();
        } else {
            player.reset();
        }
        try {
            player.setDataSource(path);
            player.prepare();
            player.start();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        if (player != null) {
            player.release();
        }
        super.onDestroy();
    }
}
