package com.torleza.AvaMaxMyHeadMyHeart2021.mp3;

import android.app.PendingIntent;

/**
 * The calls of the audio cache service that the app makes through its binder.
 */
public interface AudioCacheApi {
    void selectFile(String uriStr);

    void setStatusListener(StatusListener listener);

    boolean startDownload(String queryUriStr, boolean forceReload, boolean autoPlay, PendingIntent autoPlayIntent);

    boolean isDownloaded(String uriStr);

    String getFilePath(String uriStr);
}
