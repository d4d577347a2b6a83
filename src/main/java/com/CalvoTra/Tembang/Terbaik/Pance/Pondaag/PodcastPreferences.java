package com.CalvoTra.Tembang.Terbaik.Pance.Pondaag;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The user's podcast settings, kept in the default shared preferences.
 */
public final class PodcastPreferences {
    static final String PLAYBACK_MODE = "podcast_playback_mode";

    private PodcastPreferences() {
    }

    /**
     * The stored mode by name; STREAM when none (or an unknown one) is stored.
     */
    public static PlaybackMode getPlaybackMode(Context context) {
        String name = PreferenceManager.getDefaultSharedPreferences(context).getString(PLAYBACK_MODE, null);
        for (PlaybackMode mode : PlaybackMode.values()) {
            if (mode.name().equals(name)) {
                return mode;
            }
        }
        return PlaybackMode.STREAM;
    }
}
