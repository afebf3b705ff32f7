package com.aldetro.mohamedramadan;

/**
 * One entry of an AudioCacheMap: the download state of a uri and the file it was saved to.
 */
public class CacheItem {

    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public CacheState state = CacheState.NONE;
    /** True while the file at fileName holds the whole download. */
    public boolean cached;
    public String fileName = "";
    /** Set through setItemSize; the screens keep the resume position of the item in it. */
    public int size;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
