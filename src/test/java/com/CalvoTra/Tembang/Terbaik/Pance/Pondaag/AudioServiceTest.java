/*
 * Drives AudioService under Robolectric through Host, where every piece of media lasts
 * Host.MEDIA_DURATION_MS. Each test hands the service the playlist built in setUp, starts it with
 * PLAY, PAUSE, STOP, PREVIOUS or NEXT intents and runs Host. The recorded STATE_CHANGED and
 * TRACK_CHANGED broadcasts are then reduced to state names and "track N" strings and compared with
 * the expected sequence. The end of a track is reached by advancing the main looper by one media
 * duration.
 */
package com.CalvoTra.Tembang.Terbaik.Pance.Pondaag;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * AudioService driven by the intents the screens send, checked through its state broadcasts and its state. The
 * playlist is Audio547855's, built as its onCreate builds it.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String EXTRA = "com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.extra.";
    private static final String BROADCAST = "com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.broadcast.";

    private List<Intent> heard;
    private Application app;
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Host.start();
        service = Host.service(AudioService.class);
        // Registered after Host.start, which drops all earlier receivers.
        heard = Host.listen(BROADCAST + "STATE_CHANGED", BROADCAST + "TRACK_CHANGED");
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.path = "Audio547855/playlist_1";
        expander = expander.addTracks(app, R.array.Audio547855_track_files, R.array.Audio547855_track_titles,
                R.array.Audio547855_track_descriptions, R.array.Audio547855_track_types);
        expander.ownerClassName = Audio547855.class.getName();
        playlist = expander.build();
    }

    @Test
    public void playStartsTheTrackOfAHeldPlaylist() {
        play(1);
        assertTrue(service.isPlaying());
        assertSame(playlist.getItem(1), service.getCurrentItem());
        assertEquals(AudioService.State.Playing, playlist.playerState);
    }

    @Test
    public void playLoadsASavedPlaylistFirst() throws Exception {
        // The service gets only the playlist id and a PendingIntent that loads this file, so it
        // has to load the playlist before it can play index 2.
        new Playlist.PlaylistLoader(playlist).save(app, "Audio547855_playlist.json");
        Intent intent = new Intent(service.getPlayAction(), null, app, AudioService.class);
        intent.putExtra(EXTRA + "TRACK_INDEX", 2);
        intent.putExtra(EXTRA + "PLAYLIST_ID", playlist.id);
        Intent loadIntent = Audio547855_PlaylistManager.createLoadIntent(app, "Audio547855_playlist.json");
        intent.putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, loadIntent, 0));
        app.startService(intent);
        // Loading runs over several looper turns, so the test polls for up to 5 s instead of doing
        // a single run.
        assertTrue(Host.runUntil(service::isPlaying, 5000));
        assertHeard("Preparing", "track 2", "Playing");
        assertEquals(playlist.id, service.getPlaylist().id);
        assertEquals(playlist.getItemUri(2), service.getCurrentItem().uri);
    }

    @Test
    public void pauseHoldsTheTrackAndPlayResumesIt() {
        play(0);
        send(service.getPauseAction());
        assertTrue(service.isPaused());
        send(service.getPlayAction());
        // Resuming gives Paused then Playing with no Preparing and no track broadcast, so the
        // paused track is not prepared again.
        assertHeard("Paused", "Playing");
        assertTrue(service.isPlaying());
    }

    @Test
    public void stopEndsPlaybackAndTheService() {
        play(0);
        send(service.getStopAction());
        assertHeard("Stopped");
        assertTrue(service.isStopped());
        // Stop also ends the service itself through stopSelf.
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void previousAndNextPlayTheTrackBeforeAndAfter() {
        play(1);
        // Starting from track 1, PREVIOUS goes to 0 and NEXT then returns to 1.
        send(service.getPreviousAction());
        assertHeard("Preparing", "track 0", "Playing");
        assertEquals(0, playlist.getCurrentIndex());
        heard.clear();
        send(service.getNextAction());
        assertHeard("Preparing", "track 1", "Playing");
        assertSame(playlist.getItem(1), service.getCurrentItem());
    }

    /** At a track's end: OFF goes on and stops after the last, ONE_TRACK repeats, ALL_TRACKS wraps to the first. */
    @Test
    public void endOfTrackFollowsTheRepeatMode() {
        // This trace needs at least two tracks: from 0 under OFF the next track is 1, from the
        // last under OFF playback stops, and from the last ONE_TRACK replays the last track while
        // ALL_TRACKS wraps to 0.
        int last = playlist.size() - 1;
        play(0);
        assertEndOfTrack(Playlist.RepeatMode.OFF, "Preparing", "track 1", "Playing");
        play(last);
        assertEndOfTrack(Playlist.RepeatMode.OFF, "Stopped");
        assertTrue(service.isStopped());
        // Played again because the OFF case above left the service stopped.
        play(last);
        assertEndOfTrack(Playlist.RepeatMode.ONE_TRACK, "Preparing", "track " + last, "Playing");
        assertEndOfTrack(Playlist.RepeatMode.ALL_TRACKS, "Preparing", "track 0", "Playing");
    }

    private void assertEndOfTrack(Playlist.RepeatMode mode, String... expected) {
        playlist.repeatMode = mode;
        heard.clear();
        // One media duration on the main looper carries the shadow MediaPlayer to the end of the
        // current track.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Host.MEDIA_DURATION_MS));
        assertHeard(expected);
    }

    // As the play button does: the screen hands its playlist to the service, then sends PLAY. The track is prepared
    // and started; its broadcasts are checked, then forgotten.
    private void play(int index) {
        service.setPlaylist(playlist);
        Intent intent = new Intent(service.getPlayAction(), null, app, AudioService.class);
        intent.putExtra(EXTRA + "TRACK_INDEX", index);
        heard.clear();
        app.startService(intent);
        // With 0 ms the body of Host.runUntil runs exactly once: pending start intents are
        // delivered and the looper is idled.
        Host.run(0);
        assertTrue(service.isPlaying());
        assertHeard("Preparing", "track " + index, "Playing");
        heard.clear();
    }

    private void send(String action) {
        Intent intent = new Intent(action, null, app, AudioService.class);
        if (action.equals(service.getPlayAction())) {
            // PLAY carries the current index, so after a pause it targets the same track.
            intent.putExtra(EXTRA + "TRACK_INDEX", playlist.getCurrentIndex());
        }
        app.startService(intent);
        Host.run(0);
    }

    private void assertHeard(String... expected) {
        // A state broadcast becomes its STATE extra and a track broadcast becomes "track N"; a
        // missing TRACK_INDEX shows as "track -1".
        assertEquals(Arrays.asList(expected), heard.stream().map(intent -> intent.getAction().endsWith("STATE_CHANGED")
                ? intent.getStringExtra(EXTRA + "STATE")
                : "track " + intent.getIntExtra(EXTRA + "TRACK_INDEX", -1)).collect(Collectors.toList()));
    }
}
