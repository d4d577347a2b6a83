/*
 * Runs the same tests against five playlist managers through the parameterized Robolectric runner,
 * one Manager per screen holding the class, its action prefix and method references to its static
 * status queries and current-playlist accessors. Each test starts the manager with an intent built
 * from that prefix, then waits in send for the named local broadcast while Host delivers start
 * intents and idles the main looper. The expand tests need MediaServer.DEFAULT_PORT in one of
 * three conditions: served by a MediaServer, held by a socket that accepts and never answers, or
 * bound once and released so that no server is there.
 */
package com.CalvoTra.Tembang.Terbaik.Pance.Pondaag;

import android.app.Application;
import android.app.PendingIntent;
import android.content.ContextWrapper;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import mediaserver.MediaServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * LOAD, SAVE, EXPAND (with SAVE_AFTER_EXPANDING) and CANCEL of each screen's playlist manager, started by the intents
 * the screens send and heard through the local broadcasts the screens receive. Each manager is separate code.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Manager extras and the player's extras use different prefixes; PLAY_EXTRA is only for the
     * AudioService intent.
     */
    private static final String EXTRA = "com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.PlaylistManager.extra.";
    private static final String PLAY_EXTRA = "com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.extra.";
    /**
     * Fixed on DEFAULT_PORT because the expected URIs are built from it and must equal the URLs
     * the expanded arrays hold.
     */
    private static final String SERVER = "http://localhost:" + MediaServer.DEFAULT_PORT + "/";
    private static final String[] BROADCASTS = {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
            "PLAYLIST_SAVED", "ERROR"};

    /** What differs between the managers: the screen, its asset folder, the prefix and the static queries. */
    static final class Manager {
        final String screen;
        final String folder;
        final Class<?> type;
        final String prefix;
        /**
         * Method references let each manager's differently named statics (getStatus or readStatus,
         * isSavingOrExpanding, isBusy or isSaving) be called alike.
         */
        final Function<ContextWrapper, PlaylistStatus> status;
        final Predicate<ContextWrapper> expanding;
        final Predicate<ContextWrapper> savingOrExpanding;
        final Consumer<Playlist> setCurrent;
        final Supplier<Playlist> current;

        Manager(String screen, String folder, Class<?> type, String prefix, Function<ContextWrapper, PlaylistStatus> status,
                Predicate<ContextWrapper> expanding, Predicate<ContextWrapper> savingOrExpanding,
                Consumer<Playlist> setCurrent, Supplier<Playlist> current) {
            this.screen = screen;
            // For example "Audio547855/playlist_1", the value a loaded or expanded playlist's
            // assetFolder must equal.
            this.folder = screen + "/" + folder;
            this.type = type;
            this.prefix = prefix;
            this.status = status;
            this.expanding = expanding;
            this.savingOrExpanding = savingOrExpanding;
            this.setCurrent = setCurrent;
            this.current = current;
        }

        @Override
        public String toString() {
            // Gives each parameterized run its screen name through the "{0}" pattern.
            return screen;
        }
    }

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> managers() {
        return Arrays.asList(new Object[][]{
                {new Manager("Audio547855", "playlist_1", Audio547855_PlaylistManager.class,
                        Audio547855_PlaylistManager.getActionPrefix(), Audio547855_PlaylistManager::getStatus,
                        Audio547855_PlaylistManager::isExpanding, Audio547855_PlaylistManager::isSavingOrExpanding,
                        Audio547855_PlaylistManager::setCurrentPlaylist, Audio547855_PlaylistManager::getCurrentPlaylist)},
                {new Manager("Audio547856", "playlist_2", Audio547856_PlaylistManager.class,
                        Audio547856_PlaylistManager.getPrefix(), Audio547856_PlaylistManager::readStatus,
                        Audio547856_PlaylistManager::isExpanding, Audio547856_PlaylistManager::isBusy,
                        Audio547856_PlaylistManager::setCurrentPlaylist, Audio547856_PlaylistManager::getCurrentPlaylist)},
                {new Manager("Audio547863", "playlist_3", Audio547863_PlaylistManager.class,
                        Audio547863_PlaylistManager.getActionPrefix(), Audio547863_PlaylistManager::readStatus,
                        Audio547863_PlaylistManager::isExpanding, Audio547863_PlaylistManager::isSavingOrExpanding,
                        Audio547863_PlaylistManager::setCurrentPlaylist, Audio547863_PlaylistManager::getCurrentPlaylist)},
                {new Manager("Audio547867", "playlist_4", Audio547867_PlaylistManager.class,
                        Audio547867_PlaylistManager.getPrefix(), Audio547867_PlaylistManager::readStatus,
                        Audio547867_PlaylistManager::isExpanding, Audio547867_PlaylistManager::isSaving,
                        Audio547867_PlaylistManager::setCurrentPlaylist, Audio547867_PlaylistManager::getCurrentPlaylist)},
                {new Manager("Audio547872", "playlist_5", Audio547872_PlaylistManager.class,
                        Audio547872_PlaylistManager.getActionPrefix(), Audio547872_PlaylistManager::readStatus,
                        Audio547872_PlaylistManager::isExpanding, Audio547872_PlaylistManager::isSavingOrExpanding,
                        Audio547872_PlaylistManager::setCurrentPlaylist, Audio547872_PlaylistManager::getCurrentPlaylist)},
        });
    }

    private final Manager m;
    private List<Intent> heard;
    private Application app;
    private String id;
    private String file;

    public PlaylistManagerTest(Manager manager) {
        m = manager;
    }

    @Before
    public void setUp() {
        Host.start();
        app = RuntimeEnvironment.getApplication();
        // For example the package name followed by ".Audio547855", which broadcasts must carry as
        // PLAYLIST_ID.
        id = getClass().getPackage().getName() + "." + m.screen;
        // For example "Audio547855_playlist.json", in the app's files directory.
        file = m.screen + "_playlist.json";
        // Hears only this manager's five broadcasts, and only after Host.start has dropped older
        // receivers.
        heard = Host.listen(Arrays.stream(BROADCASTS).map(name -> m.prefix + "broadcast." + name)
                .toArray(String[]::new));
    }

    @Test
    public void loadReportsNotFoundAndUnreadableThenReadsWhatSaveWrote() throws IOException {
        // No file exists yet, so even a LOAD allowing 86400000 ms (24 hours) of age reports
        // NOT_FOUND.
        Intent notLoaded = send(action("LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L), "PLAYLIST_NOT_LOADED");
        assertEquals("NOT_FOUND", notLoaded.getStringExtra(EXTRA + "STATUS"));
        assertEquals(file, notLoaded.getStringExtra(EXTRA + "FILENAME"));
        assertEquals(PlaylistStatus.NOT_FOUND, m.status.apply(app));

        // A file that is present but not a playlist must give ERROR_LOADING rather than NOT_FOUND.
        Files.write(app.getFileStreamPath(file).toPath(), "not a playlist".getBytes("UTF-8"));
        notLoaded = send(action("LOAD"), "PLAYLIST_NOT_LOADED");
        assertEquals("ERROR_LOADING", notLoaded.getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.ERROR_LOADING, m.status.apply(app));

        // Two entries, the second typed "stream", so the test can check that the live-stream type
        // survives a save and load.
        Playlist playlist = screenPlaylist().expand(new String[]{"track1.wav", SERVER + "live"},
                new String[]{"Song", "Radio"}, new String[]{"Bundled", "Live"}, new String[]{"audio", "stream"}).build();
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        m.setCurrent.accept(playlist);
        send(action("SAVE"), "PLAYLIST_SAVED");
        // Clearing the current playlist makes the later LOAD rebuild it from the file alone.
        m.setCurrent.accept(null);

        // The file was just written, well within 24 hours, so it loads and the status becomes
        // FRESH.
        Intent loaded = send(action("LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L), "PLAYLIST_LOADED");
        assertEquals(file, loaded.getStringExtra(EXTRA + "FILENAME"));
        assertEquals(id, loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist current = m.current.get();
        assertTrue(current.matches(playlist));
        assertTrue(current.getItem(1).type.isLiveStream());
        assertEquals(m.folder, current.assetFolder);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, current.repeatMode);
        assertEquals(PlaylistStatus.FRESH, m.status.apply(app));
    }

    @Test
    public void expandWithTheServerUpTurnsTheFeedIntoItsEpisodesAndSaves() throws Exception {
        // onFreePort retries every 500 ms while the port is busy, giving up after 60 retries.
        MediaServer server = Host.onFreePort(() -> Host.startServer(MediaServer.DEFAULT_PORT));
        try {
            // With the server up, the feed supplies these two episodes, which are appended after
            // the other entries.
            expandAndSave(SERVER + "files/episode1.wav", SERVER + "files/episode2.wav");
        } finally {
            server.stop();
        }
    }

    @Test
    public void expandWithTheServerDownKeepsTheOtherEntriesAndSaves() throws Exception {
        // Bound only to wait until the port is free, then released, so the feed request finds no
        // server.
        bindPort().close();
        expandAndSave();

        // a PLAY of the second track that waits for this playlist plays it from the next expanded list
        app.startService(new Intent("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.audio.action.PLAY", null, app,
                AudioService.class).putExtra(PLAY_EXTRA + "TRACK_INDEX", 1).putExtra(PLAY_EXTRA + "PLAYLIST_ID", id)
                .putExtra(PLAY_EXTRA + "PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(app, 0, new Intent(app, AudioService.class), 0)));
        // This EXPAND first makes a new empty current playlist in expandIntent, and its
        // PLAYLIST_EXPANDED is what the waiting PLAY was held for.
        send(expandIntent(), "PLAYLIST_EXPANDED");
        AudioService service = Host.service(AudioService.class);
        assertTrue(Host.runUntil(service::isPlaying, 5000));
        // The four non-feed entries, since the server being down gave no episodes.
        assertEquals(4, service.getPlaylist().size());
        // Index 1 of the expanded list is track2.wav, the second bundled track.
        assertEquals("track2.wav", service.getCurrentItem().uri);
    }

    /** The screen's EXPAND: the four arrays, then SAVE_AFTER_EXPANDING; the feed entry gives way to episodes. */
    private void expandAndSave(String... episodes) throws IOException {
        // Waits for the save that follows the expand; by then exactly EXPANDED and SAVED must have
        // been heard, in that order.
        send(expandIntent(), "PLAYLIST_SAVED");
        assertEquals(m.prefix + "broadcast.PLAYLIST_EXPANDED", heard.get(0).getAction());
        assertEquals(id, heard.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(file, heard.get(1).getStringExtra(EXTRA + "FILENAME"));
        // Exactly two broadcasts, so no ERROR or second expand happened along the way.
        assertEquals(2, heard.size());

        // The arrays' entries in their order with the feed entry removed, followed by any
        // episodes; for example the server-down case expects just these four.
        List<String> uris = new ArrayList<>(Arrays.asList("track1.wav", "track2.wav", SERVER + "files/remote.wav",
                SERVER + "live"));
        uris.addAll(Arrays.asList(episodes));
        Playlist current = m.current.get();
        List<String> got = new ArrayList<>();
        for (int i = 0; i < current.size(); i++) {
            got.add(current.getItemUri(i));
        }
        assertEquals(uris, got);
        assertTrue(current.getItem(3).type.isLiveStream());
        assertEquals(m.folder, current.assetFolder);
        assertEquals(PlaylistStatus.SAVED, m.status.apply(app));
        // Both saving and expanding must be over once SAVED is broadcast.
        assertFalse(m.savingOrExpanding.test(app));

        // A separate loader reads the saved file, so the check covers what reached disk and not
        // only the manager's memory.
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(app, file);
        assertTrue(loader.getPlaylist(app).matches(current));
    }

    @Test
    public void cancelStopsAnExpandThatWaitsOnTheFeed() throws Exception {
        // a server that takes the feed request and never answers, so the expand is caught mid-feed
        ServerSocket silent = bindPort();
        // Holds the accepted connection so it can be closed in the finally block.
        AtomicReference<Socket> request = new AtomicReference<>();
        // Blocks in accept until the feed request arrives; closing silent later ends it with an
        // IOException.
        Thread acceptor = new Thread(() -> {
            try {
                request.set(silent.accept());
            } catch (IOException closed) {
                // the test ended
            }
        });
        acceptor.start();
        try {
            app.startService(expandIntent());
            // Waits up to 10 s for the manager's feed request to connect, then gives it 300 ms
            // more so that it is surely mid-expand.
            assertTrue(Host.runUntil(() -> request.get() != null, 10000));
            Host.run(300);
            assertTrue(m.expanding.test(app));

            // CANCEL is answered by an ERROR broadcast whose STATUS is CANCELLED_EXPANDING.
            Intent error = send(action("CANCEL"), "ERROR");
            assertEquals("CANCELLED_EXPANDING", error.getStringExtra(EXTRA + "STATUS"));
            assertEquals(id, error.getStringExtra(EXTRA + "PLAYLIST_ID"));
            // After another 300 ms only that one broadcast exists, with no EXPANDED or SAVED, and
            // no playlist file was written.
            Host.run(300);
            assertEquals(1, heard.size());
            assertEquals(PlaylistStatus.CANCELLED_EXPANDING, m.status.apply(app));
            assertFalse(app.getFileStreamPath(file).exists());
        } finally {
            // Closing the listening socket ends the acceptor thread, and closing the accepted one
            // drops the hung request.
            silent.close();
            if (request.get() != null) {
                request.get().close();
            }
        }
    }

    /** The screen's own start: an empty playlist of the screen's class and asset folder. */
    private Playlist.PlaylistExpander screenPlaylist() {
        // Built with the test's id and the screen's name, then given the screen's asset folder.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(id, m.screen);
        expander.path = m.folder;
        return expander;
    }

    private Intent action(String name) {
        // Every action carries the playlist file name.
        return new Intent(m.prefix + "action." + name, null, app, m.type).putExtra(EXTRA + "FILENAME", file);
    }

    private Intent expandIntent() {
        // Each EXPAND starts from a fresh empty current playlist of the screen.
        m.setCurrent.accept(screenPlaylist().build());
        Intent intent = action("EXPAND").putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        String[][] extras = {{"FILES_RES_ID", "files"}, {"TITLES_RES_ID", "titles"},
                {"DESCRIPTIONS_RES_ID", "descriptions"}, {"TRACK_TYPES_RES_ID", "types"}};
        for (String[] extra : extras) {
            // Resource ids are looked up by name, for example array "Audio547855_track_files", so
            // the five screens share this code.
            intent.putExtra(EXTRA + extra[0],
                    app.getResources().getIdentifier(m.screen + "_track_" + extra[1], "array", app.getPackageName()));
        }
        return intent;
    }

    /** Starts the manager with the intent and returns the first broadcast named name that follows. */
    private Intent send(Intent intent, String name) {
        // Only broadcasts heard after this point count, so an earlier one with the same name
        // cannot match.
        int from = heard.size();
        app.startService(intent);
        String wanted = m.prefix + "broadcast." + name;
        AtomicReference<Intent> found = new AtomicReference<>();
        Host.runUntil(() -> {
            // Scans from from onward and stops at the first match.
            for (int i = from; i < heard.size() && found.get() == null; i++) {
                if (wanted.equals(heard.get(i).getAction())) {
                    found.set(heard.get(i));
                }
            }
            return found.get() != null;
        }, 20000);
        // On a timeout the message lists everything heard, to show what came instead.
        assertNotNull("no " + name + " after " + intent.getAction() + "; heard " + heard, found.get());
        return found.get();
    }

    /** Holds the server's port, once no other server has it. */
    private static ServerSocket bindPort() throws Exception {
        return Host.onFreePort(() -> {
            ServerSocket socket = new ServerSocket();
            // Set before bind so a port left in TIME_WAIT by an earlier server can still be bound.
            socket.setReuseAddress(true);
            socket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), MediaServer.DEFAULT_PORT));
            return socket;
        });
    }
}
