package com.CalvoTra.Tembang.Terbaik.Pance.Pondaag;

/**
 * Receives a track's tags on the main thread; null when they could not be read.
 */
public interface TrackInfoCallback {
    void onTrackInfo(TrackInfo trackInfo);
}
