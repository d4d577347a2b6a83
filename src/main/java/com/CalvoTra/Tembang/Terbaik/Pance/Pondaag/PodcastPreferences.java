package com.CalvoTra.Tembang.Terbaik.Pance.Pondaag;

import android.content.Context;

/**
 * The user's podcast settings.
 */
public final class PodcastPreferences {
    private PodcastPreferences() {
    }

    /**
     * Always STREAM: no playback mode is ever stored.
     */
    public static PlaybackMode getPlaybackMode(Context context) {
        return PlaybackMode.STREAM;
    }
}
