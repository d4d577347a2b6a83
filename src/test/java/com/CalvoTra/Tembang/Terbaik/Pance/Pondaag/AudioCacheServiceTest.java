/*
 * Exercises AudioCacheService under Robolectric through Host, with each test binding it as a
 * screen does, starting it with action intents and waiting for the named local broadcast.
 * Downloads come from a MediaServer on a free port that serves stubs/mediaserver/files, so the
 * cached bytes can be compared with the file on disk. The save and load test stops Host between
 * the two steps, dropping the service's in-memory entries so that only the saved file can bring
 * them back.
 */
package com.CalvoTra.Tembang.Terbaik.Pance.Pondaag;

import android.app.Application;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

import mediaserver.MediaServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * AudioCacheService driven by its intents, after a screen's bind has set the current cache file; its downloads come
 * from the stand-in server through FileDownloader, its saves and loads go through AudioCacheSaver and AudioCacheLoader.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String PREFIX = "com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.";
    private static final String CACHE_FILE = "audio_cache.dat";

    private List<Intent> heard;
    private MediaServer server;
    private String files;
    private String remote;
    private Application app;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the server pick any free port; files and remote are then built from the port
        // it actually got.
        server = Host.startServer(0);
        files = "http://localhost:" + server.port() + "/files/";
        remote = files + "remote.wav";
        app = RuntimeEnvironment.getApplication();
        bind();
    }

    @After
    public void tearDown() {
        // Services go first, so none of them is still registered when the server stops or a later
        // test begins.
        Host.stop();
        server.stop();
    }

    @Test
    public void downloadPutsTheRemoteTrackInTheCacheAndDeleteRemovesIt() throws Exception {
        Intent done = send("DOWNLOAD", remote, "DOWNLOADED");
        CacheItem item = service.getItem(remote);
        File file = new File(item.fileName);
        // The DOWNLOADED broadcast must name the same file the cache item records, and that file
        // must sit in the app cache's audio folder.
        assertEquals(file.getPath(), done.getStringExtra(PREFIX + "extra.TO_PATH"));
        assertEquals(new File(app.getCacheDir(), "audio").getAbsolutePath(), file.getParent());
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/mediaserver/files/remote.wav")),
                Files.readAllBytes(file.toPath()));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, item.status);
        assertTrue(item.complete);
        // Once the download ends, the service has left the foreground.
        assertTrue(shadowOf(service).isForegroundStopped());
        // asked again, the cached track is reported as such and the service stays out of the foreground
        send("DOWNLOAD", remote, "ALREADY_IN_CACHE");
        assertTrue(shadowOf(service).isForegroundStopped());

        send("DELETE", remote, "DELETED");
        assertFalse(file.exists());
        // A deleted entry goes back to READY rather than NONE, and hasCache turns false once the
        // file is gone.
        assertEquals(CacheItem.CacheStatus.READY, service.getItem(remote).status);
        assertFalse(service.hasCache(remote));
    }

    @Test
    public void failedDownloadsLeaveAnErrorEntryAndNoFile() throws Exception {
        // A missing file and an HTML page must both end in ERROR; heard is cleared after each
        // round so the next one starts with an empty record.
        for (String uri : new String[]{files + "missing.wav", files + "page.html"}) {
            Intent error = send("DOWNLOAD", uri, "ERROR");
            assertEquals(uri, error.getStringExtra(PREFIX + "extra.FILE"));
            assertTrue(error.hasExtra(PREFIX + "extra.ERROR_MESSAGE"));
            assertEquals(CacheItem.CacheStatus.ERROR, service.getItem(uri).status);
            assertFalse(service.hasCache(uri));
            heard.clear();
        }
        // Neither failed download may leave a partial file behind in the audio folder.
        assertEquals(0, new File(app.getCacheDir(), "audio").list().length);
    }

    @Test
    public void saveThenLoadAfterARestartGivesBackTheEntries() {
        service.setProgress(remote, 1234);
        service.setStatus(remote, CacheItem.CacheStatus.PAUSED);
        send("SAVE_CACHE", null, "SAVED");
        assertTrue(app.getFileStreamPath(CACHE_FILE).exists());

        // The process ends: the service goes, and with it the maps it held.
        Host.stop();
        bind();
        // The fresh service knows nothing of remote until LOAD_CACHE reads the saved file back.
        assertEquals(CacheItem.CacheStatus.NONE, service.getItem(remote).status);
        Intent loaded = send("LOAD_CACHE", null, "LOADED");
        assertEquals(CACHE_FILE, loaded.getStringExtra(PREFIX + "extra.FILENAME"));
        assertEquals(CacheItem.CacheStatus.PAUSED, service.getItem(remote).status);
        assertEquals(1234, service.getItem(remote).progress);
    }

    @Test
    public void entriesGatheredBeforeTheFirstFileIsSetAreKept() {
        // Host is restarted without bind, so the status is set before any current file exists; the
        // 300 ms run gives the looper time for whatever setCurrentFile starts, and the entry must
        // survive it.
        Host.stop();
        Host.start();
        service = Host.service(AudioCacheService.class);
        service.setStatus(remote, CacheItem.CacheStatus.PAUSED);
        service.setCurrentFile(CACHE_FILE);
        Host.run(300);
        assertEquals(CacheItem.CacheStatus.PAUSED, service.getItem(remote).status);
    }

    /** What a screen's bind does: the service, with the shared cache file current. */
    private void bind() {
        // Listening must follow Host.start, which drops every receiver registered before it.
        Host.start();
        heard = Host.listen(Arrays.stream(new String[]{"DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "SAVED",
                "LOADED"}).map(name -> PREFIX + "AudioCache.broadcast." + name).toArray(String[]::new));
        service = Host.service(AudioCacheService.class);
        service.setCurrentFile(CACHE_FILE);
    }

    /** Starts the service with an action (and FROM_URI); returns the first broadcast named awaited. */
    private Intent send(String action, String fromUri, String awaited) {
        Intent intent = new Intent(PREFIX + "AudioCache.action." + action, null, app, AudioCacheService.class);
        if (fromUri != null) {
            intent.putExtra(PREFIX + "extra.FROM_URI", fromUri);
        }
        app.startService(intent);
        String name = PREFIX + "AudioCache.broadcast." + awaited;
        // An ERROR counts only for this URI: a screen's bind first loads a cache file that is not there yet.
        Predicate<Intent> match = i -> name.equals(i.getAction())
                && (!awaited.equals("ERROR") || fromUri.equals(i.getStringExtra(PREFIX + "extra.FILE")));
        // Waits up to 20 s while Host delivers start intents and idles the looper; on failure the
        // message is the awaited name.
        assertTrue(awaited, Host.runUntil(() -> heard.stream().anyMatch(match), 20000));
        // If a matching broadcast was heard more than once, the earliest one is returned.
        return heard.stream().filter(match).findFirst().get();
    }
}
