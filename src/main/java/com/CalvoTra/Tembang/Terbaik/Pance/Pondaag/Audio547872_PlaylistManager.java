/*
 * Runs playlist loading, expansion and saving as queued jobs on one background worker thread, and
 * reports each outcome as a local broadcast. Callers start it with LOAD, EXPAND, SAVE or CANCEL
 * intents. onHandleIntent sends LOAD to loadPlaylist, handles EXPAND inline and sends SAVE to
 * savePlaylist, while onStartCommand handles CANCEL on the main thread so it can interrupt a
 * running job. Each step records a PlaylistStatus through setStatus, which keeps it in a field and
 * in shared preferences, so static helpers such as isLoadingOrExpanding can query it without a
 * service instance. A successfully loaded or expanded playlist is stored in a static field and
 * passed to AudioService.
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

public class Audio547872_PlaylistManager extends IntentService {
    /**
     * Intent actions checked by onHandleIntent and onStartCommand; all of them start with the
     * prefix returned by getActionPrefix.
     */
    static final String LOAD = "com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.Audio547872.PlaylistManager.action.LOAD";
    static final String EXPAND = "com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.Audio547872.PlaylistManager.action.EXPAND";
    static final String SAVE = "com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.Audio547872.PlaylistManager.action.SAVE";

    static final String CANCEL = "com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.Audio547872.PlaylistManager.action.CANCEL";

    /**
     * Broadcast actions sent through the LocalBroadcastManager. PLAYLIST_LOADED carries filename
     * and playlist id, PLAYLIST_NOT_LOADED carries status and filename, PLAYLIST_EXPANDED carries
     * the id, PLAYLIST_SAVED carries the filename, and ERROR carries the status plus an optional
     * filename or id.
     */
    static final String PLAYLIST_LOADED = "com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.Audio547872.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String PLAYLIST_NOT_LOADED = "com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.Audio547872.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String PLAYLIST_EXPANDED = "com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.Audio547872.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String PLAYLIST_SAVED = "com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.Audio547872.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String ERROR = "com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.Audio547872.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys for request and broadcast intents; the four resource-ID extras name string-array
     * resources and read as 0 when absent.
     */
    private static final String EXTRA_FILENAME = "com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_FILES_RES_ID = "com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    private static final String EXTRA_MAX_AGE_MILLISECS = "com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Shared-preferences file that holds the persisted status under the key STATUS.
     */
    private static final String PREFS_NAME = "com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.Audio547872.PlaylistManager";

    /**
     * Set in onCreate, which runs before the worker handles any intent.
     */
    private LocalBroadcastManager broadcaster;

    /**
     * Written on the main thread by onStartCommand and read on the worker thread, hence volatile;
     * the shown code only ever sets it to true, in the same call that stops the service.
     */
    private volatile boolean cancelled;

    /**
     * In-memory copy of the last status passed to setStatus; broadcastError and the not-loaded
     * broadcast report its name, and onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // Stateful playlist services...
    // * The playlist currently in use; replaced when a playlist is loaded or expanded
    private static Playlist currentPlaylist = null;

    // * The PlaylistLoader that's currently running (loading or saving)
    //   * Kept so it can be cancelled later
    private volatile Playlist.PlaylistLoader loader;
    
    // * The PlaylistExpander that's currently running
    //   * Kept so it can be cancelled later
    private volatile Playlist.PlaylistExpander expander;

    /**
     * The name is passed to IntentService, which uses it for its worker thread.
     */
    public Audio547872_PlaylistManager() {
        super("Audio547872_PlaylistManager");
    }

    // Helper to create intents for: load playlist
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(LOAD, null, context, Audio547872_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);

        // A max age of 0 turns off the age check in loadPlaylist, so this request accepts the
        // stored playlist however old it is; LOAD intents without this extra fall back to one day
        // in onHandleIntent.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    // Executed on service thread: load playlist
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        // UNKNOWN here means there is no status left to set afterwards: it covers success, where
        // FRESH is set directly, and cancellation.
        PlaylistStatus newStatus = PlaylistStatus.UNKNOWN;
        Playlist newPlaylist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before load runs, so the age is measured from when the request
                // began.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = now - loader.timestamp;
                    // Accepted when no limit is given or the age lies within 0..maxAgeMillisecs.
                    // With the one-day limit of 86400000, an age of 3600000 gives FRESH and an age
                    // of 90000000 gives STALE. A negative age, from a timestamp later than now,
                    // also gives STALE.
                    if (maxAgeMillisecs <= 0L || !(age < 0L || age > maxAgeMillisecs)) {
                        newPlaylist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before onHandleIntent stores the playlist as
                        // current and broadcasts PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(newPlaylist);
                    } else {
                        newStatus = PlaylistStatus.STALE;
                    }
                } else if (loader.hasFailed()) {
                    newStatus = PlaylistStatus.ERROR_LOADING;
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so this handler must stay
                // ahead of the general one to report NOT_FOUND.
                newStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                newStatus = PlaylistStatus.ERROR_LOADING;
            }

            // FRESH is already set above. If the loader was cancelled, newStatus stays UNKNOWN
            // and the status set by the caller (LOADING) is kept.
            if (newStatus != PlaylistStatus.UNKNOWN)
            {
                setStatus(newStatus);
            }
        }

        return newPlaylist;
    }

    /**
     * Reads the persisted status, not the field, so it works from any ContextWrapper with or
     * without a running service instance; returns UNKNOWN when nothing has been stored yet.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * The common leading part of every action and broadcast name declared in this class.
     */
    public static String getActionPrefix() {
        return "com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.Audio547872.PlaylistManager.";
    }

    // Set current playlist
    static void setCurrentPlaylist(Playlist playlist) {
        // Replaces the shared playlist that SAVE writes out and EXPAND expands; the field is
        // static, so the value outlives a single service instance within the process.
        currentPlaylist = playlist;
    }

    // Executed on service thread: save playlist
    private void savePlaylist(Playlist playlist, String filename) {
        // Missing or empty input fails without creating a loader and reports ERROR_SAVING with
        // whatever filename was given.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // The new loader replaces the field, so a CANCEL arriving now marks this save's
            // loader; onDestroy leaves it alone while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    // SAVED is stored before the broadcast, so a receiver that reads the status
                    // sees the final state.
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    // Sets PlaylistManagerService status to indicate whether (and how) it is
    // idle, busy, or in error. Callers: internal private methods when
    // loading/expanding/saving
    private void setStatus(PlaylistStatus newStatus) {
        // The field and the persisted copy change together; the static query helpers see only the
        // persisted one.
        status = newStatus;
        persistStatus("STATUS", newStatus);
    }

    // Broadcast that playlist was saved successfully
    private void broadcastPlaylistSaved(String filename) {
        Intent intentBroadcast = new Intent();
        intentBroadcast.setAction(PLAYLIST_SAVED);
        intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        intentBroadcast.putExtra(EXTRA_FILENAME, filename);

        broadcaster.sendBroadcast(intentBroadcast);
    }

    private void persistStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously, so a readStatus call made right after setStatus
                // returns sees the new value.
                editor.commit();
            }
        }
    }

    // Broadcast an error together with the current status
    private void broadcastError(String filename, String playlistId) {
        Intent intentBroadcast = new Intent();
        intentBroadcast.setAction(ERROR);
        intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The status set just before this call tells receivers which failure occurred, such as
        // ERROR_LOADING or CANCELLED_EXPANDING.
        intentBroadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intentBroadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intentBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcaster.sendBroadcast(intentBroadcast);
    }

    /**
     * Null until a LOAD or EXPAND succeeds or setCurrentPlaylist is called.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * This check and the two below read the persisted status, so they reflect only the last value
     * written by setStatus.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus thisStatus = readStatus(context);
        return (thisStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus thisStatus = readStatus(context);
        return (thisStatus == PlaylistStatus.LOADING ||
                thisStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus thisStatus = readStatus(context);
        return (thisStatus == PlaylistStatus.SAVING ||
                thisStatus == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left running when the service is destroyed; any other running or
        // pending loader is marked cancelled, and a busy expander is cancelled too.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isRunning() || loader.isPending())) {
                loader.mode = Playlist.PlaylistLoader.LoaderMode.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    // Background service thread for managing playlist
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (LOAD.equals(action)) {
                // LOADING is persisted first, so isLoadingOrExpanding reports true while the load
                // runs.
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing max age falls back to 86400000 ms, one day.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        86400000L);

                boolean abort = false;
                if (filename == null || "".equals(filename)) {
                    abort = true;
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }

                Playlist newPlaylist = null;
                if (!abort) {
                    // loadPlaylist sets the final status itself except on cancellation, which the
                    // check below turns into CANCELLED_LOADING. The expander test also counts a
                    // cancelled expander left from an earlier EXPAND on this instance.
                    newPlaylist = loadPlaylist(filename, maxAgeMillisecs);

                    // If the playlist was cancelled during loading, don't do anything.
                    if (cancelled || (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        abort = true;
                    }
                }
                // If there is no playlist and no abort, the reason is carried in the status extra:
                // STALE, NOT_FOUND or ERROR_LOADING.
                if (!abort && newPlaylist != null) {
                    // Broadcast that the playlist was successfully loaded
                    Intent intentBroadcast = new Intent();
                    intentBroadcast.setAction(PLAYLIST_LOADED);
                    intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // The playlist becomes current only when loading succeeded and no cancellation
                    // was detected.
                    currentPlaylist = newPlaylist;
                    intentBroadcast.putExtra(EXTRA_FILENAME, filename);
                    intentBroadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);

                    broadcaster.sendBroadcast(intentBroadcast);
                } else if (!abort) {
                    // Broadcast that the playlist was not loaded
                    Intent intentBroadcast = new Intent();
                    intentBroadcast.setAction(PLAYLIST_NOT_LOADED);
                    intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    intentBroadcast.putExtra(EXTRA_STATUS, status.name());
                    intentBroadcast.putExtra(EXTRA_FILENAME, filename);

                    broadcaster.sendBroadcast(intentBroadcast);
                }
            } else if (EXPAND.equals(action)) {
                // EXPANDING is persisted before any check, so isExpanding and isSavingOrExpanding
                // report true for the whole job, including one that then fails.
                setStatus(PlaylistStatus.EXPANDING);

                Playlist newPlaylist = null;
                // This local shadows the static field of the same name, which is why the success
                // path below assigns the field through the class name.
                Playlist currentPlaylist = getCurrentPlaylist();

                if (currentPlaylist != null) {
                    String currentPlaylistId = currentPlaylist.id;
                    // Each ID names a string-array resource; the arrays go to expand in the order
                    // files, titles, descriptions, track types.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    String expandedFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs a non-empty filename and the flag. A null filename passes the
                    // first test, and savePlaylist then rejects it with ERROR_SAVING after the
                    // expansion has already succeeded.
                    boolean saveAfterExpanding = !"".equals(expandedFilename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    boolean abort = false;

                    // If the playlist was cancelled during loading, don't expand it.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                        abort = true;
                    } else if (currentPlaylist != null) {
                        // If there's a playlist to expand, expand it
                        Resources res = getResources();
                        if (res != null) {
                            // The expander starts from the current playlist's id and title and
                            // copies its other metadata below, so the expanded playlist keeps
                            // them.
                            expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
                            if (expander != null) {
                                String[] expandedSrcFiles = res.getStringArray(filesResId);
                                String[] expandedTitles = res.getStringArray(titlesResId);
                                String[] expandedDescriptions = res.getStringArray(descriptionsResId);
                                String[] expandedTrackTypes = res.getStringArray(trackTypesResId);

                                expander.description = currentPlaylist.description;
                                expander.artwork = currentPlaylist.artwork;
                                expander.author = currentPlaylist.author;
                                expander.category = currentPlaylist.category;
                                expander.path = currentPlaylist.assetFolder;

                                // build produces the Playlist that replaces the current one if no
                                // cancellation is detected.
                                newPlaylist = expander.expand(expandedSrcFiles, expandedTitles,
                                        expandedDescriptions, expandedTrackTypes).build();
                            }
                        }
                    }

                    // If playlist was cancelled during expanding, don't do anything.
                    if (expander != null && expander.isCancelled()) {
                        // Checked after expand returns, so a CANCEL that arrived while expansion
                        // ran discards the result instead of installing it.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                        abort = true;
                    }

                    if (!abort && newPlaylist != null) {
                        // Status, AudioService notice, new current playlist and broadcast all come
                        // before the optional save, whose SAVING and SAVED statuses then replace
                        // EXPANDED.
                        setStatus(PlaylistStatus.EXPANDED);

                        AudioService.onPlaylistExpanded(newPlaylist);

                        // Broadcast that the playlist was successfully expanded
                        if (newPlaylist != null) {
                            Intent intentBroadcast = new Intent();
                            intentBroadcast.setAction(PLAYLIST_EXPANDED);
                            intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            Audio547872_PlaylistManager.currentPlaylist = newPlaylist;
                            intentBroadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);

                            broadcaster.sendBroadcast(intentBroadcast);
                        }

                        if (saveAfterExpanding) {
                            savePlaylist(newPlaylist, expandedFilename);
                        }
                    } else if (!abort) {
                        // Reached when resources were unavailable or expand produced no playlist.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    }
                } else {
                    // There is no current playlist to expand, so the error carries no playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (SAVE.equals(action)) {
                // SAVING is set here and again inside savePlaylist; with a null playlist or empty
                // filename, savePlaylist changes it to ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            } else if (CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // onStartCommand runs on the main thread as soon as an intent arrives, before it is
            // queued for the worker, so CANCEL can reach a loader or expander busy on the worker
            // thread.
            if (CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.mode = Playlist.PlaylistLoader.LoaderMode.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping leads to onDestroy, which repeats the loader and expander cancellation
                // checks.
                stopSelf();
            }
        }

        // The CANCEL intent is still handed to IntentService and queued, but onHandleIntent takes
        // no action for it.
        return super.onStartCommand(intent, flags, startId);
    }
}
