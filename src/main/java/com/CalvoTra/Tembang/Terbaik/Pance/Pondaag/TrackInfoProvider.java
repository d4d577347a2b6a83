package com.CalvoTra.Tembang.Terbaik.Pance.Pondaag;

/**
 * The screen side of a track info lookup (Audio547855). The tasks know no item and pass null for
 * it. A failed lookup, and a tag lookup, deliver AudioLoadResult.empty().
 */
public interface TrackInfoProvider {
    void onTrackInfoLoaded(AudioItem item, AudioLoadResult result);

    /** True once the screen no longer waits for this lookup; nothing is delivered then. */
    boolean isCancelled(AudioItem item);
}
