package com.CalvoTra.Tembang.Terbaik.Pance.Pondaag;

/**
 * How podcast episodes are played; see PodcastPreferences.getPlaybackMode.
 */
public enum PlaybackMode {
    STREAM
}
