/*
 * Runs playlist jobs on a background worker: loading a playlist file, expanding the current
 * playlist from string-array resources, and saving it back to a file. Each job arrives as an
 * intent whose action picks a branch in onHandleIntent, and each outcome goes out as a local
 * broadcast carrying a status name. Every status change is written both to a field and to shared
 * preferences, so the static helpers can read it from other components without a service instance.
 * The loaded or expanded playlist is kept in a static field that later EXPAND and SAVE jobs start
 * from. Cancellation arrives through onStartCommand and works by flagging the loader, the expander
 * and a shared boolean that the worker checks after each step.
 */
package com.CalvoTra.Tembang.Terbaik.Pance.Pondaag;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService hands intents to onHandleIntent one at a time on a single worker thread, so jobs
 * never overlap; onStartCommand and the lifecycle methods run on the main thread alongside them.
 */
public class Audio547863_PlaylistManager extends IntentService {

    public static String getActionPrefix() {
        return "com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.Audio547863.PlaylistManager.";
    }

    /**
     * Every action and broadcast name shares the same prefix, so receivers must match exact
     * strings built the same way.
     */
    static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    static final String BROADCAST_PREFIX = getActionPrefix() + "broadcast.";
    static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    static final String EXTRA_FILENAME = "com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.PlaylistManager.extra.FILENAME";
    static final String EXTRA_MAX_AGE_MSECS = "com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_FILES_RES_ID = "com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_PLAYLIST_ID = "com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_STATUS = "com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.PlaylistManager.extra.STATUS";

    // preferences
    private static final String PREFS_NAME = "com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.Audio547863.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * Returns a playlist only when loading finished without cancel or failure and the file is
     * fresh enough; every other path returns null and leaves the reason in status. The loader is
     * kept in the fileIo field so onStartCommand and onDestroy can mark it cancelled while load()
     * runs.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist newPlaylist = null;
        fileIo = new Playlist.PlaylistLoader();
        if (fileIo != null) {
            try {
                // Age is measured from the moment loading starts, not from when it ends.
                long now = System.currentTimeMillis();
                fileIo.load(this, filename);
                // When the loader reports cancelled or failed after load(), no playlist is built.
                // onHandleIntent then treats isCancelled() as a cancelled load.
                if (fileIo.isCancelled() || fileIo.hasFailed()) {
                    // no playlist is built in this case
                    if (fileIo.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    // loading is complete
                    long age = now - fileIo.timestamp;
                    // A max age of zero or less turns the check off. With the default of one day,
                    // a file stamped 90,000,000 ms before now gives age 90,000,000 > 86,400,000
                    // and is STALE; a timestamp later than now gives a negative age and is STALE
                    // too.
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // Build the Playlist object
                        newPlaylist = fileIo.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the new playlist here, before onHandleIntent
                        // broadcasts it.
                        AudioService.onPlaylistLoaded(newPlaylist);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return newPlaylist;
    }

    public Audio547863_PlaylistManager() {
        super("Audio547863_PlaylistManager");
    }

    /**
     * Passes a max age of 0, which disables the staleness check in loadPlaylist, so a file of any
     * age loads.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(Audio547863_PlaylistManager.ACTION_LOAD, null, context, Audio547863_PlaylistManager.class);
        intent.putExtra(Audio547863_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(Audio547863_PlaylistManager.EXTRA_MAX_AGE_MSECS, 0L);
        return intent;
    }

    /**
     * Reads the status last persisted by setStatus; UNKNOWN is returned when nothing has been
     * stored yet.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        SharedPreferences pref = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        if (pref != null && pref.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(pref.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * In-memory copy of the persisted status; the broadcasts read it, so it must be set before a
     * broadcast is sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Field first, then preferences, keeping both in step.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(PREF_STATUS, status);
    }

    private void saveStatus(String pref, PlaylistStatus status) {
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (settings == null) {
            return;
        }
        SharedPreferences.Editor editor = settings.edit();
        if (editor == null) {
            return;
        }
        editor.putString(pref, status.name());
        // commit writes synchronously, so once setStatus returns, readStatus from another thread
        // sees the new value.
        editor.commit();
    }

    private LocalBroadcastManager localBroadcastManager;
    /**
     * These are volatile because onStartCommand and onDestroy on the main thread cancel them while
     * the worker thread uses them.
     */
    private volatile Playlist.PlaylistLoader fileIo;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a CANCEL intent; the LOAD and EXPAND branches check it after their work.
     */
    private volatile boolean cancelled;

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained once per service instance, before any intent is handled; its broadcasts reach
        // only receivers in this app process.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // During SAVING, fileIo holds the saving loader, so it is left alone to let a write
        // finish; the expander is cancelled in every state.
        if (status != PlaylistStatus.SAVING) {
            if (fileIo != null && (fileIo.isRunning() || fileIo.isPending())) {
                fileIo.mode = Playlist.PlaylistLoader.LoaderMode.CANCELLED;
            }
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // LOADING is persisted first so isLoadingOrExpanding is true for the whole load.
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MSECS, 86400000L); // default 1 day = 86400000
                // A missing or empty filename fails at once with ERROR_LOADING; broadcastError
                // then adds no filename extra for a null name.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist newPlaylist = loadPlaylist(filename, maxAge);
                // Cancellation wins over the result: a CANCEL that arrived during the load reports
                // CANCELLED_LOADING even if a playlist was built.
                if (cancelled || (fileIo != null && fileIo.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (newPlaylist != null) {
                    Intent loadedIntent = new Intent();
                    loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The loaded playlist becomes the starting point for later EXPAND and SAVE
                    // intents.
                    currentPlaylist = newPlaylist;
                    loadedIntent.putExtra(EXTRA_FILENAME, filename);
                    loadedIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                    localBroadcastManager.sendBroadcast(loadedIntent);
                } else {
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status tells receivers why nothing loaded, such as NOT_FOUND, STALE or
                    // ERROR_LOADING as set in loadPlaylist.
                    notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                    notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                    localBroadcastManager.sendBroadcast(notLoadedIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist newPlaylist = null;
                // Expansion works on the playlist last loaded, expanded or set through
                // setCurrentPlaylist.
                Playlist original = getCurrentPlaylist();
                if (original == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = original.id;
                // Each extra names a string-array resource; the four arrays are passed to expand
                // in the order files, titles, descriptions, types.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean saveAfterExpanding = false;
                // An empty filename turns saving off; a null one still reads the flag, and
                // savePlaylist then answers with ERROR_SAVING.
                if (!"".equals(filename)) {
                    saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                }
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, original.id);
                    return;
                } else if (original != null) {
                    Resources res = getResources();
                    if (res != null) {
                        // Stored in the field so a CANCEL arriving during expand can reach it; the
                        // new playlist keeps the original's id and title.
                        expander = new Playlist.PlaylistExpander(original.id, original.title);
                        if (expander != null) {
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] types = res.getStringArray(trackTypesResId);
                            // The expanded copy keeps the original's description, artwork, author,
                            // category and asset folder.
                            expander.description = original.description;
                            expander.artwork = original.artwork;
                            expander.author = original.author;
                            expander.category = original.category;
                            expander.path = original.assetFolder;
                            newPlaylist = expander.expand(files, titles, descriptions, types).build();
                        }
                    }
                }
                // An expander cancelled during expand reports CANCELLED_EXPANDING whether or not
                // build produced a playlist.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else {
                    if (newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(newPlaylist);
                        // broadcast
                        if (newPlaylist != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the current one, so a later SAVE
                            // writes the expanded version.
                            currentPlaylist = newPlaylist;
                            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            localBroadcastManager.sendBroadcast(expandedIntent);
                        }
                        if (saveAfterExpanding) {
                            // Saving comes after the EXPANDED broadcast, so the status moves from
                            // EXPANDED to SAVING and then SAVED or ERROR_SAVING.
                            savePlaylist(newPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Persisted SAVING also makes onDestroy leave fileIo running.
                setStatus(PlaylistStatus.SAVING);
                Playlist original = getCurrentPlaylist();
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(original, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // Both the EXPAND and SAVE branches reach here; a null playlist or a null or empty
        // filename ends with ERROR_SAVING and no write.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // The save reuses the fileIo field, which is why onDestroy checks for SAVING before
        // cancelling it.
        fileIo = new Playlist.PlaylistLoader(playlist);
        if (fileIo == null) {
            return;
        }
        try {
            fileIo.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Static, so it outlives a single service instance and is shared with callers of
     * setCurrentPlaylist and getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    /**
     * These helpers read the persisted status, not the field, so they work from any component
     * holding a context.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries the current status as the error reason, so callers set the status before calling;
     * filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (fileIo != null) {
                    fileIo.mode = Playlist.PlaylistLoader.LoaderMode.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf ends the service, which leads to onDestroy.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

}
