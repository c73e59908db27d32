package com.torleza.AvaMaxMyHeadMyHeart2021.mp3;

import android.app.IntentService;
import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download (KEY downloaded to PATH) in the audio cache file
 * AUDIO_CACHE_FILENAME and saves that file; broadcasts (locally) the result with the extras of the
 * request.
 */
public class AudioCacheUpdater extends IntentService {
    private static final int NOTIFICATION_ID = 3;
    private static final String EXTRA = "com.torleza.AvaMaxMyHeadMyHeart2021.mp3.extra.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    /**
     * This service is started with startForegroundService, so every start goes to the foreground.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        startForeground(NOTIFICATION_ID, AudioCacheSaver.getNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(final Intent request) {
        final String fileName = request.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        final String key = request.getStringExtra(EXTRA + "KEY");
        String result = "SAVED";
        try {
            // A map still registered for the file is the one its next save writes
            AudioCacheMap map = AudioCacheService.getCache(fileName);
            if (map == null) {
                try {
                    map = AudioCacheMap.load(this, fileName);
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                }
            }
            map.setPath(key, request.getStringExtra(EXTRA + "PATH"));
            map.setFlag(key, true);
            map.setState(key, CacheItem.CacheState.DOWNLOADED);
            map.save(this, fileName);
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        AudioCacheLoader.broadcastResult(this, "com.torleza.AvaMaxMyHeadMyHeart2021.mp3.AudioCacheUpdater.broadcast." + result, request);
    }
}
