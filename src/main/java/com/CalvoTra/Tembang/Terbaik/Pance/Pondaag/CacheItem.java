package com.CalvoTra.Tembang.Terbaik.Pance.Pondaag;

/**
 * One entry of an AudioCacheMap. fileName holds the full path of the cached file ("" while none is
 * assigned); complete is set once that file holds the whole download; progress is the stored
 * playback position.
 */
public class CacheItem {

    public enum CacheStatus {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    private static final CacheItem EMPTY = new CacheItem();

    public CacheStatus status = CacheStatus.NONE;
    public String fileName = "";
    public boolean complete;
    public int progress;

    /** The shared entry returned for a URI the map does not hold. */
    public static CacheItem empty() {
        return EMPTY;
    }
}
