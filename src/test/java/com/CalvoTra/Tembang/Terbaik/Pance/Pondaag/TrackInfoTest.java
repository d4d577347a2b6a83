/*
 * Runs the track info tasks under Robolectric: TrackResolver reads SHOUTcast status from a local
 * MediaServer, or reports an error when nothing answers, and AssetTrackInfoTask reads a bundled
 * track's tags through the shadowed MediaMetadataRetriever. Callbacks append to the shared heard
 * list, and each test asserts on its order and contents once Host.runUntil sees the awaited item.
 */
package com.CalvoTra.Tembang.Terbaik.Pance.Pondaag;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import mediaserver.MediaServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * The track info tasks as the screens run them: a live stream's SHOUTcast status read by TrackResolver from the
 * stand-in server (and from no server), and a bundled track's tags read by AssetTrackInfoTask.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * Holds callback output in arrival order: AudioLoadResult, TrackInfo, or "uri code" strings
     * from onAudioLoadError. JUnit builds a fresh instance per test, so it starts empty.
     */
    private final List<Object> heard = new ArrayList<>();

    @Test
    public void liveStreamStatusComesFromTheServersStatusPage() throws Exception {
        MediaServer server = Host.startServer(0);
        String live = "http://localhost:" + server.port() + "/live";
        // Reading from /live makes the server count this listener before the status page is
        // fetched, so current, peak and unique listeners are each expected to be 1.
        try (InputStream listener = new URL(live).openStream()) {
            listener.read(new byte[64]);
            resolve(live);
            AudioLoadResult result = (AudioLoadResult) heard.get(0);
            assertEquals(1, heard.size());
            assertEquals(1, result.currentListeners);
            assertEquals(1, result.streamStatus);
            assertEquals(1, result.peakListeners);
            assertEquals(MediaServer.MAX_LISTENERS, result.maxListeners);
            assertEquals(1, result.uniqueListeners);
            assertEquals(MediaServer.BITRATE, result.bitrate);
            // The title follows the channel clock, so only the shared prefix is checked.
            assertTrue(result.getSongTitle(), result.getSongTitle().startsWith("Stand-in Radio: Tone "));
        } finally {
            server.stop();
        }
    }

    @Test
    public void unreachableStreamReportsErrorMinusOneThenTheEmptyResult() {
        // Nothing is expected to answer on port 1, so the error arrives with code -1, followed by
        // AudioLoadResult.empty().
        resolve("http://localhost:1/live");
        assertEquals("http://localhost:1/live -1", heard.get(0));
        assertSame(AudioLoadResult.empty(), heard.get(1));
        assertEquals(2, heard.size());
    }

    @Test
    public void bundledTrackTagsComeFromItsAssetFileDescriptor() throws Exception {
        AssetFileDescriptor afd = RuntimeEnvironment.getApplication().getAssets()
                .openFd("Audio547855/playlist_1/track1.wav");
        // The shadow keys metadata by data source, so the source is built from the descriptor's
        // own fd, offset and length.
        DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Pance Pondaag");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tembang");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1985");
        new AssetTrackInfoTask(new TrackInfoCallback() {
            @Override
            public void onTrackInfo(TrackInfo trackInfo) {
                heard.add(trackInfo);
            }
        }).execute(afd);
        assertTrue(Host.runUntil(() -> !heard.isEmpty(), 10000));
        TrackInfo info = (TrackInfo) heard.get(0);
        assertEquals("Pance Pondaag", info.artist);
        assertEquals("Tembang", info.album);
        assertEquals("1985", info.year);
    }

    /** Runs a TrackResolver on uri with the AudioLoadCallback shape of the screens' helpers. */
    private void resolve(String uri) {
        new TrackResolver(new TrackResolver.AudioLoadCallback() {
            @Override
            public void onAudioLoaded(AudioLoadResult result) {
                heard.add(result);
            }

            @Override
            public void onAudioLoadError(String uri, int errorCode) {
                heard.add(uri + " " + errorCode);
            }
        }).execute(uri);
        // Only an AudioLoadResult ends the wait. An error string alone does not, so on failure the
        // empty result is still collected second.
        assertTrue(Host.runUntil(() -> heard.stream().anyMatch(o -> o instanceof AudioLoadResult), 20000));
    }
}
