package com.torleza.AvaMaxMyHeadMyHeart2021.mp3;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the audio cache file FILENAME into a new map, registers the map under that name, and
 * broadcasts (locally) the result with the extras of the request.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(final Intent request) {
        final String fileName = request.getStringExtra("com.torleza.AvaMaxMyHeadMyHeart2021.mp3.extra.FILENAME");
        String result = "LOADED";
        try {
            AudioCacheService.registerCache(fileName, AudioCacheMap.load(this, fileName));
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        broadcastResult(this, "com.torleza.AvaMaxMyHeadMyHeart2021.mp3.AudioCacheLoader.broadcast." + result, request);
    }

    /**
     * Broadcast (locally) the result of a cache file service with the extras of its request.
     */
    static void broadcastResult(final Context context, final String action, final Intent request) {
        final Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(request);
        LocalBroadcastManager.getInstance(context).sendBroadcast(broadcast);
    }
}
