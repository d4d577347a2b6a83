package com.CalvoTra.Tembang.Terbaik.Pance.Pondaag;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of one playlist with a MediaPlayer: bundled assets, remote files and live
 * streams. Screens bind to it (START) and send it PLAY, PAUSE, STOP, PREVIOUS and NEXT intents;
 * it reports its state through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum State {Preparing, Playing, Paused, Stopped}

    private static final String ACTION_PREFIX = "com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.audio.action.";
    private static final String ACTION_PLAY = ACTION_PREFIX + "PLAY";
    private static final String ACTION_PAUSE = ACTION_PREFIX + "PAUSE";
    private static final String ACTION_STOP = ACTION_PREFIX + "STOP";
    private static final String ACTION_PREVIOUS = ACTION_PREFIX + "PREVIOUS";
    private static final String ACTION_NEXT = ACTION_PREFIX + "NEXT";

    private static final String BROADCAST_PREFIX = "com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.broadcast.";
    private static final String EXTRA_PREFIX = "com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.extra.";
    private static final String EXTRA_TRACK_INDEX = EXTRA_PREFIX + "TRACK_INDEX";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT";

    // The running service, told of playlists the playlist managers load or expand.
    private static volatile AudioService instance;

    /** Where in the next prepared track playback starts, in ms; used once. */
    public int startPosition;

    private boolean restoring;
    private Playlist playlist;
    private AudioItem currentItem;
    private State state = State.Stopped;
    private MediaPlayer player;
    private boolean prepared;
    // The current track plays from its offline cache file.
    private boolean fromCache;
    // A PLAY that waits for its playlist to be loaded by a playlist manager.
    private String pendingPlaylistId;
    private int pendingTrackIndex = -1;
    private LocalBroadcastManager broadcastManager;
    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        instance = this;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            if (playlistId != null && loadIntent != null && (playlist == null || !playlistId.equals(playlist.id))) {
                // Another playlist is wanted: its manager loads it, and the track plays when it
                // arrives through onPlaylistLoaded.
                pendingPlaylistId = playlistId;
                pendingTrackIndex = index;
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    pendingPlaylistId = null;
                    sendError("Unable to load the playlist");
                }
            } else {
                pendingPlaylistId = null;
                play(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            if (state == State.Playing) {
                player.pause();
                setState(State.Paused);
            }
        } else if (ACTION_STOP.equals(action)) {
            pendingPlaylistId = null;
            stopPlayback();
            stopSelf();
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null && playlist.previous()) {
                startTrack(playlist.getCurrentIndex());
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
                startTrack(playlist.getCurrentIndex());
            }
        }
        // START (the screens bind with it) needs nothing more.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        state = State.Stopped;
        if (playlist != null) {
            playlist.playerState = State.Stopped;
        }
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    /** A playlist manager has loaded a playlist; a PLAY waiting for it starts now. */
    public static void onPlaylistLoaded(final Playlist loaded) {
        final AudioService service = instance;
        if (service == null || loaded == null) {
            return;
        }
        // The managers call from their worker threads; the player is driven on the main thread.
        service.handler.post(new Runnable() {
            @Override
            public void run() {
                if (service.pendingPlaylistId != null && service.pendingPlaylistId.equals(loaded.id)) {
                    service.pendingPlaylistId = null;
                    service.setPlaylist(loaded);
                    service.play(service.pendingTrackIndex);
                }
            }
        });
    }

    /** A playlist manager has expanded a playlist; a PLAY waiting for it starts now. */
    public static void onPlaylistExpanded(Playlist playlist) {
        onPlaylistLoaded(playlist);
    }

    // Plays the track at index. A paused track asked for again resumes; a bad index falls back to
    // the playlist's current track, or the first.
    private void play(int index) {
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        if (playlist.getItem(index) == null) {
            index = playlist.getCurrentIndex() >= 0 ? playlist.getCurrentIndex() : 0;
        }
        if (state == State.Paused && prepared && index == playlist.getCurrentIndex()
                && AudioItem.areSame(playlist.getItem(index), currentItem)) {
            player.start();
            setState(State.Playing);
            return;
        }
        startTrack(index);
    }

    private void startTrack(int index) {
        AudioItem item = playlist.getItem(index);
        if (item == null) {
            stopPlayback();
            return;
        }
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentItem = item;
        setState(State.Preparing);
        sendLocal(new Intent(BROADCAST_PREFIX + "TRACK_CHANGED").putExtra(EXTRA_TRACK_INDEX, index));
        sendLocal(new Intent(BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED")
                .putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", getNowPlayingText()));

        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        fromCache = false;
        try {
            if (item.isAsset()) {
                AssetFileDescriptor afd = getAssets().openFd(playlist.assetFolder + "/" + item.uri);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
            } else {
                AudioCacheMap cache = AudioCacheService.findCache("audio_cache.dat");
                String path = cache != null && cache.hasCache(item.uri) ? cache.getPath(item.uri) : "";
                fromCache = NetworkChecker.isCacheEnabled() && path.length() > 0 && new File(path).exists();
                player.setDataSource(fromCache ? path : item.uri);
            }
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail("Unable to play " + getNowPlayingText());
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        if (startPosition > 0 && !currentItem.type.isLiveStream()) {
            mp.seekTo(startPosition);
        }
        startPosition = 0;
        if (restoring) {
            // A restored session is brought back paused, where it left off.
            restoring = false;
            setState(State.Paused);
        } else {
            mp.start();
            setState(State.Playing);
        }
    }

    // The end of a track: repeat it, or go on in the playlist's play order (shuffled or not);
    // after the last track that stops, unless the whole list repeats.
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (playlist != null && playlist.repeatMode == Playlist.RepeatMode.ONE_TRACK) {
            startTrack(playlist.getCurrentIndex());
        } else if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
            startTrack(playlist.getCurrentIndex());
        } else {
            stopPlayback();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail("Unable to play " + getNowPlayingText() + " (" + what + ", " + extra + ")");
        return true;
    }

    private void fail(String message) {
        stopPlayback();
        sendError(message);
    }

    private void sendError(String message) {
        sendLocal(new Intent(BROADCAST_PREFIX + "ERROR").putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", message));
    }

    private void stopPlayback() {
        releasePlayer();
        setState(State.Stopped);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
    }

    private void setState(State newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        sendLocal(new Intent(BROADCAST_PREFIX + "STATE_CHANGED").putExtra(EXTRA_PREFIX + "STATE", newState.name()));
    }

    private void sendLocal(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    public void setRestoring(boolean restoring) {
        this.restoring = restoring;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    /** True once the current track is ready: its position and duration can be read. */
    public boolean isPrepared() {
        return prepared;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * The playing track is kept: a reloaded copy of the same playlist takes over without a break.
     * A playlist that is replaced is no longer played, so it shows as stopped.
     */
    public void setPlaylist(Playlist playlist) {
        if (this.playlist != null && this.playlist != playlist) {
            this.playlist.playerState = State.Stopped;
        }
        this.playlist = playlist;
        if (playlist != null) {
            playlist.playerState = state;
        }
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public State getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    /** True while the current track comes over the network rather than from the app's assets or offline cache. */
    public boolean isStreaming() {
        return currentItem != null && !currentItem.isAsset() && !fromCache;
    }

    /** In ms; -1 without a prepared track. */
    public int getCurrentPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    /** In ms; -1 when unknown (no prepared track, or a live stream). */
    public int getDuration() {
        if (!prepared || currentItem.type.isLiveStream()) {
            return -1;
        }
        return player.getDuration();
    }

    public String getNowPlayingText() {
        if (currentItem == null) {
            return "";
        }
        return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
    }

    /** Seeks the prepared track; before that, sets where the next one starts. */
    public void seekTo(int position) {
        if (prepared && !currentItem.type.isLiveStream()) {
            player.seekTo(position);
            sendLocal(new Intent(BROADCAST_PREFIX + "POSITION_CHANGED").putExtra(EXTRA_PREFIX + "SEEK_POSITION", position));
        } else if (!prepared) {
            startPosition = position;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }
}
