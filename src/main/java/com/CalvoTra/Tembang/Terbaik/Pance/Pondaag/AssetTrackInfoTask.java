/*
 * Reads a bundled audio asset's tags on a background thread and reports them on the main thread.
 * doInBackground opens a MediaMetadataRetriever on the descriptor's byte range and passes it to
 * the base class's readTags. Whatever the outcome, the retriever is released and the descriptor
 * closed, and onPostExecute then picks a target by constructor.
 */
package com.CalvoTra.Tembang.Terbaik.Pance.Pondaag;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads a bundled track's tags from its asset file descriptor, which it closes. A TrackInfoCallback
 * gets the tags (null when unreadable); a TrackInfoProvider gets AudioLoadResult.empty().
 */
public class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {
    /**
     * Set only by the callback constructor; when it is null, onPostExecute takes the provider
     * path.
     */
    private final TrackInfoCallback callback;

    public AssetTrackInfoTask(TrackInfoProvider provider) {
        super(provider);
        callback = null;
    }

    public AssetTrackInfoTask(TrackInfoCallback callback) {
        super(null);
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... params) {
        AssetFileDescriptor afd = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // An asset descriptor covers a region of the package file, so the offset and length
            // select the track's bytes.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return readTags(retriever);
        } catch (RuntimeException e) {
            // A retriever that cannot parse the data throws here, and null reaches the callback as
            // the unreadable case.
            return null;
        } finally {
            release(retriever);
            try {
                afd.close();
            } catch (IOException e) {
                // already closed
            }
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
