/*
 * Reads a remote track's tags off the main thread with MediaMetadataRetriever and hands the
 * outcome to the receiver the constructor chose. The callback gets the TrackInfo, or null if
 * reading failed, while the provider path is always given an empty AudioLoadResult, whatever was
 * read.
 */
package com.CalvoTra.Tembang.Terbaik.Pance.Pondaag;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads a remote track's tags from its URL. A TrackInfoCallback gets the tags (null when
 * unreadable); a TrackInfoProvider gets AudioLoadResult.empty().
 */
public class UrlTrackInfoTask extends TrackInfoTask<String, TrackInfo> {
    /**
     * Null exactly when the provider constructor was used; onPostExecute branches on this.
     */
    private final TrackInfoCallback callback;

    public UrlTrackInfoTask(TrackInfoProvider provider) {
        super(provider);
        callback = null;
    }

    public UrlTrackInfoTask(TrackInfoCallback callback) {
        super(null);
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... params) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The URL is the task's first parameter, with an empty header map; a RuntimeException
            // here or in readTags ends in a null result instead of failing the task.
            retriever.setDataSource(params[0], new HashMap<String, String>());
            return readTags(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            // Runs on success and on failure alike, so the retriever is released even when
            // setDataSource throws.
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        if (callback != null) {
            callback.onTrackInfo(trackInfo);
        } else {
            deliver(AudioLoadResult.empty());
        }
    }
}
