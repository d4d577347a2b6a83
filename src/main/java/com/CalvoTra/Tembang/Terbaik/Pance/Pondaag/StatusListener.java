package com.CalvoTra.Tembang.Terbaik.Pance.Pondaag;

/**
 * Told when an AudioCacheMap entry's status changes.
 */
public interface StatusListener {
    void onStatusChanged(String key, CacheItem.CacheStatus status);
}
