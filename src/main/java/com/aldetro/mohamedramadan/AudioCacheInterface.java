/*
 * Contract between screens and the download cache. It covers per-uri queries and setters of cache
 * entries, downloads, deletes and cancels, and save and mergeAndDelete, which take a cache file
 * name.
 */
package com.aldetro.mohamedramadan;

import android.app.PendingIntent;

import com.aldetro.mohamedramadan.CacheItem.CacheState;

/**
 * What a bound client may ask of the download cache (AudioCacheService).
 */
public interface AudioCacheInterface {

    /**
     * Receives the uri and its new state each time a cache entry's state changes.
     */
    interface StatusListener {
        void onStatusChanged(String uri, CacheState state);
    }

    void save(String cacheName);

    CacheItem getItem(String uri);

    boolean hasItem(String uri);

    boolean isCached(String uri);

    String getPath(String uri);

    String getKey(String path);

    void setItemSize(String uri, int size);

    void setItemFlag(String uri, boolean flag);

    void setItemDetail(String uri, int size, CacheState state);

    void setItemState(String uri, CacheState state);

    boolean download(String uri, boolean overwrite, boolean playWhenReady, PendingIntent autoplayIntent);

    boolean delete(String uri);

    void cancelDownload(String uri);

    String getCacheDirectory();

    void mergeAndDelete(String filename);

    boolean downloadSimple(String uri);
}
