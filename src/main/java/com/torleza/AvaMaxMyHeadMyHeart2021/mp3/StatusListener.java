/*
 * Receives a cache entry's new state, keyed by the entry's URI string.
 */
package com.torleza.AvaMaxMyHeadMyHeart2021.mp3;

public interface StatusListener {
    void onStatusChanged(String uriStr, CacheItem.CacheState newState);
}
