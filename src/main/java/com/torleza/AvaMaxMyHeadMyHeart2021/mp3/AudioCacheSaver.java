package com.torleza.AvaMaxMyHeadMyHeart2021.mp3;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME to the app's file of that name, and broadcasts
 * (locally) the result with FILENAME.
 */
public class AudioCacheSaver extends IntentService {
    private static final int NOTIFICATION_ID = 2;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Get the notification shown while a cache file is written, on the audio cache channel.
     */
    static Notification getNotification(final Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .build();
    }

    /**
     * This service is started with startForegroundService, so every start goes to the foreground.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        startForeground(NOTIFICATION_ID, getNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(final Intent request) {
        final String fileName = request.getStringExtra("com.torleza.AvaMaxMyHeadMyHeart2021.mp3.extra.FILENAME");
        String result = "SAVED";
        try {
            AudioCacheService.getCache(fileName).save(this, fileName);
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        AudioCacheLoader.broadcastResult(this, "com.torleza.AvaMaxMyHeadMyHeart2021.mp3.AudioCacheSaver.broadcast." + result, request);
    }
}
