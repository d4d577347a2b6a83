package com.CalvoTra.Tembang.Terbaik.Pance.Pondaag;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Base of the track info lookups: runs in the background and delivers its result on the main
 * thread. A cancelled task delivers nothing.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
    private final TrackInfoProvider provider;

    TrackInfoTask(TrackInfoProvider provider) {
        this.provider = provider;
    }

    /** Hands a result to the provider, if there is one and it still waits for it. */
    void deliver(AudioLoadResult result) {
        if (provider != null && !provider.isCancelled(null)) {
            provider.onTrackInfoLoaded(null, result);
        }
    }

    /** Reads artist, album and year from a retriever whose data source is set. */
    static TrackInfo readTags(MediaMetadataRetriever retriever) {
        TrackInfo info = new TrackInfo();
        info.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
        return info;
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        return value != null ? value : "";
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (Exception e) {
            // nothing left to free
        }
    }
}
