package com.torleza.AvaMaxMyHeadMyHeart2021.mp3;

/**
 * One entry of an audio cache map: where the file downloaded from an Internet address is stored,
 * and how far its download has come.
 */
public class CacheItem {
    public enum CacheState { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    String path = "";
    String tempPath = "";
    CacheState state = CacheState.READY;
    boolean flag; // Set once the file has been downloaded
    int size;

    /**
     * Get an item that stands for no entry.
     * @return Returns a new item with no path, state READY and no flag.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
