/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, one intent at a
 * time, and reports each outcome as a local broadcast. Each step records a PlaylistStatus in the
 * volatile status field and also in private SharedPreferences, so the static readers (readStatus,
 * isLoading, isBusy, isExpanding) can check progress from other components. A loaded or expanded
 * playlist becomes the static currentPlaylist. A later EXPAND builds on that playlist and SAVE
 * writes it out, so both need an earlier LOAD or setCurrentPlaylist call. CANCEL is acted on in
 * onStartCommand on the main thread: it sets flags and cancels the loader and expander, and the
 * worker checks these after its steps.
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

public class Audio547856_PlaylistManager extends IntentService
{
    /**
     * Preferences file written only through saveStatus. It holds the single STATUS_KEY entry.
     */
    private static final String PREFS_NAME = "com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.Audio547856.PlaylistManager";
    private static final String PREFIX = "com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.Audio547856.PlaylistManager.";
    /**
     * Request actions. LOAD, EXPAND and SAVE are dispatched in onHandleIntent. CANCEL does its
     * work in onStartCommand.
     */
    private static final String ACTION_LOAD = "com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.Audio547856.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.Audio547856.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.Audio547856.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.Audio547856.PlaylistManager.action.CANCEL";
    /**
     * Outcome actions, sent through LocalBroadcastManager, so only receivers in this process get
     * them.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.Audio547856.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.Audio547856.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.Audio547856.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.Audio547856.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = "com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.Audio547856.PlaylistManager.broadcast.ERROR";
    /**
     * Extra keys use a different prefix from the actions. EXTRA_FILENAME and EXTRA_PLAYLIST_ID
     * appear in both requests and broadcasts.
     */
    private static final String EXTRA_FILENAME = "com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.PlaylistManager.extra.FILENAME";
    /**
     * Age limit in milliseconds. When the extra is absent, onHandleIntent falls back to 86400000,
     * which is one day.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String STATUS_KEY = "STATUS";
    /**
     * Volatile because the worker thread writes it and onDestroy reads it on the main thread.
     * sendError and the not-loaded broadcast send whatever it holds at that moment.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced by each load or save. It is kept as a field so onStartCommand and onDestroy can
     * reach the running instance from the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by CANCEL and never cleared in this class, so every later request handled by the
     * same service instance sees it as true.
     */
    private volatile boolean cancelled;
    /**
     * Obtained in onCreate, which runs before any intent is handled.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so it outlives a stopped service instance for as long as the process lives. It is
     * shared with setCurrentPlaylist and getCurrentPlaylist callers.
     */
    private static Playlist currentPlaylist;

    public Audio547856_PlaylistManager()
    {
        super("Audio547856_PlaylistManager");
    }

    // A maximum age of 0 disables the staleness check when loading.
    static Intent createLoadIntent(Context context, String fileName)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio547856_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        // The explicit 0L matters. Without this extra, onHandleIntent would apply the one-day
        // default.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when the file is stale, missing or unreadable, or when the loader was cancelled
     * or failed. A cancel leaves the status as it was for the caller to set.
     */
    private Playlist loadPlaylist(String fileName, long maxAge)
    {
        // Stored in the field before load starts, so a CANCEL arriving mid-load can mark this
        // exact loader as cancelled.
        loader = new Playlist.PlaylistLoader();
        Playlist.PlaylistLoader currentLoader = loader;
        Playlist playlist = null;
        if(currentLoader != null)
        {
            PlaylistStatus playliststatus;
            try
            {
                // The start time is taken before loading, so the file's age is measured from when
                // the request began, not from when reading finished.
                long startTime = System.currentTimeMillis();
                loader.load(this, fileName);
                if(!loader.isCancelled() && !loader.hasFailed())
                {
                    // Example: with maxAge 86400000 and a timestamp 90000000 ms before startTime,
                    // age is 90000000, which exceeds maxAge, so the result is STALE. A timestamp
                    // later than startTime gives a negative age and is treated as stale too.
                    long age = startTime - loader.timestamp;
                    if(maxAge > 0L && (age < 0L || age > maxAge))
                    {
                        updateStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                    playlist = loader.getPlaylist(this);
                    updateStatus(PlaylistStatus.FRESH);
                    // AudioService is told about the playlist before onHandleIntent broadcasts
                    // PLAYLIST_LOADED.
                    AudioService.onPlaylistLoaded(playlist);
                }
                // Covers a failure the loader reports without throwing. A cancelled loader matches
                // neither branch and returns null.
                if(loader.hasFailed())
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                return playlist;
            }
            catch(FileNotFoundException filenotfoundexception)
            {
                playliststatus = PlaylistStatus.NOT_FOUND;
            }
            catch(IOException ioexception)
            {
                ioexception.printStackTrace();
                playliststatus = PlaylistStatus.ERROR_LOADING;
            }
            updateStatus(playliststatus);
        }
        return playlist;
    }

    /**
     * Returns UNKNOWN when nothing is stored. A stored name that is not a PlaylistStatus constant
     * makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextwrapper)
    {
        PlaylistStatus playliststatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedpreferences = contextwrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return sharedpreferences != null && sharedpreferences.contains(STATUS_KEY)
                ? PlaylistStatus.valueOf(sharedpreferences.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name())) : playliststatus;
    }

    public static String getPrefix()
    {
        return PREFIX;
    }

    /**
     * Seeds the playlist that later EXPAND and SAVE requests operate on.
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, or a null or empty fileName, skips straight to ERROR_SAVING and an error
     * broadcast. An IOException from save reaches the same path. Only a completed save sets SAVED
     * and broadcasts PLAYLIST_SAVED.
     */
    private void savePlaylist(Playlist playlist, String fileName)
    {
        if(playlist != null && fileName != null && !"".equals(fileName))
        {
            updateStatus(PlaylistStatus.SAVING);
            // The loader field now holds a save-mode loader. onDestroy leaves it alone while
            // status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if(loader == null)
                return;
            try
            {
                loader.save(this, fileName);
                updateStatus(PlaylistStatus.SAVED);
                sendPlaylistSaved(fileName);
                return;
            }
            catch(IOException ioexception)
            {
                ioexception.printStackTrace();
            }
        }
        updateStatus(PlaylistStatus.ERROR_SAVING);
        sendError(fileName, null);
    }

    /**
     * Always call this before sending a broadcast, because sendError and the not-loaded broadcast
     * read status at send time.
     */
    private void updateStatus(PlaylistStatus playliststatus)
    {
        status = playliststatus;
        saveStatus(STATUS_KEY, playliststatus);
    }

    private void sendPlaylistSaved(String fileName)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * commit() writes synchronously. A readStatus call made right after updateStatus returns
     * therefore sees the new value.
     */
    private void saveStatus(String key, PlaylistStatus playliststatus)
    {
        SharedPreferences sharedpreferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if(sharedpreferences != null)
        {
            android.content.SharedPreferences.Editor editor = sharedpreferences.edit();
            if(editor != null)
            {
                editor.putString(key, playliststatus.name());
                editor.commit();
            }
        }
    }

    /**
     * The status extra is the value set by the most recent updateStatus. Null fileName and
     * playlistId are simply left out of the intent.
     */
    private void sendError(String fileName, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(EXTRA_STATUS, status.name());
        if(fileName != null)
            intent.putExtra(EXTRA_FILENAME, fileName);
        if(playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextwrapper)
    {
        return readStatus(contextwrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading as well as LOADING.
     */
    static boolean isLoading(ContextWrapper contextwrapper)
    {
        PlaylistStatus playliststatus = readStatus(contextwrapper);
        boolean loading;
        if(playliststatus == PlaylistStatus.LOADING || playliststatus == PlaylistStatus.EXPANDING)
            loading = true;
        else
            loading = false;
        return loading;
    }

    /**
     * Busy means SAVING or EXPANDING. A plain LOADING state does not count.
     */
    static boolean isBusy(ContextWrapper contextwrapper)
    {
        PlaylistStatus playliststatus = readStatus(contextwrapper);
        boolean busy;
        if(playliststatus == PlaylistStatus.SAVING || playliststatus == PlaylistStatus.EXPANDING)
            busy = true;
        else
            busy = false;
        return busy;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A loader used for saving is not cancelled while status is SAVING, so an in-progress save
        // can run to completion. In any other state, a running or pending loader is marked
        // CANCELLED.
        if(status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending()))
            loader.mode = Playlist.PlaylistLoader.LoaderMode.CANCELLED;
        if(expander != null && (expander.isRunning() || expander.isPending()))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if(intent != null)
        {
            // The failure status used on each EXPAND path that ends without an expanded playlist.
            PlaylistStatus playliststatus = PlaylistStatus.ERROR_EXPANDING;
            String action = intent.getAction();
            if(ACTION_LOAD.equals(action))
            {
                // LOADING is written before the file name is validated, so isLoading reports true
                // even for a request that fails right away.
                updateStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if(fileName == null || "".equals(fileName))
                {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    sendError(fileName, null);
                } else
                {
                    Playlist playlist = loadPlaylist(fileName, maxAge);
                    // Cancellation is checked before the result, so a playlist read before CANCEL
                    // arrived is discarded. A cancelled expander left over from an earlier EXPAND
                    // in this instance also counts.
                    if(cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled())
                    {
                        updateStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendError(fileName, null);
                    } else
                    if(playlist != null)
                    {
                        if(playlist != null)
                        {
                            // currentPlaylist is replaced only on a successful load. Failed loads
                            // keep the previous one.
                            currentPlaylist = playlist;
                            broadcastManager.sendBroadcast(new Intent().setAction(BROADCAST_PLAYLIST_LOADED).addCategory("android.intent.category.DEFAULT").putExtra(EXTRA_FILENAME, fileName).putExtra(EXTRA_PLAYLIST_ID, playlist.id));
                        }
                    } else
                    {
                        // Carries the status loadPlaylist left behind, such as STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        Intent notLoadedIntent = (new Intent()).setAction(BROADCAST_PLAYLIST_NOT_LOADED).addCategory("android.intent.category.DEFAULT");
                        notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                        notLoadedIntent.putExtra(EXTRA_FILENAME, fileName);
                        broadcastManager.sendBroadcast(notLoadedIntent);
                    }
                }
            } else
            if(ACTION_EXPAND.equals(action))
            {
                updateStatus(PlaylistStatus.EXPANDING);
                // Read once into a local, so a concurrent setCurrentPlaylist cannot change the
                // source playlist partway through the expansion.
                Playlist original = currentPlaylist;
                if(original == null)
                {
                    updateStatus(playliststatus);
                    sendError(null, null);
                } else
                {
                    String playlistId = original.id;
                    // Each resource id defaults to 0, which is not a valid id. A request must
                    // supply all four, or getStringArray fails.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveAfterExpanding;
                    // A null fileName with the flag set still yields true. In that case
                    // savePlaylist then reports ERROR_SAVING. Only an empty string turns saving
                    // off.
                    if(!"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false))
                        saveAfterExpanding = true;
                    else
                        saveAfterExpanding = false;
                    Playlist expanded = null;
                    // Checked before any resources are read, so an already-cancelled service does
                    // no expansion work.
                    if(cancelled)
                    {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendError(null, original.id);
                        return;
                    } else
                    {
                        expanded = null;
                        if(original != null)
                        {
                            Resources resources = getResources();
                            expanded = null;
                            if(resources != null)
                            {
                                // Stored in the field before expand runs, so onStartCommand and
                                // onDestroy can cancel it mid-build.
                                expander = new Playlist.PlaylistExpander(original.id, original.title);
                                expanded = null;
                                if(expander != null)
                                {
                                    String files[] = resources.getStringArray(filesResId);
                                    String titles[] = resources.getStringArray(titlesResId);
                                    String descriptions[] = resources.getStringArray(descriptionsResId);
                                    String trackTypes[] = resources.getStringArray(trackTypesResId);
                                    // Metadata is copied from the original playlist. Only the
                                    // track arrays come from resources.
                                    expander.description = original.description;
                                    expander.artwork = original.artwork;
                                    expander.author = original.author;
                                    expander.category = original.category;
                                    expander.path = original.assetFolder;
                                    expanded = expander.expand(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }
                    // Cancellation takes precedence: an expander cancelled from onStartCommand
                    // discards the expanded playlist even if it was built.
                    if(expander != null && expander.isCancelled())
                    {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendError(null, playlistId);
                    } else
                    if(expanded != null)
                    {
                        // AudioService is notified before currentPlaylist is replaced and
                        // PLAYLIST_EXPANDED is broadcast.
                        updateStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expanded);
                        if(expanded != null)
                        {
                            currentPlaylist = expanded;
                            broadcastManager.sendBroadcast((new Intent()).setAction(BROADCAST_PLAYLIST_EXPANDED).addCategory("android.intent.category.DEFAULT").putExtra(EXTRA_PLAYLIST_ID, expanded.id));
                        }
                        // The save runs on the same worker call. It overwrites EXPANDED with
                        // SAVING and then SAVED or ERROR_SAVING.
                        if(saveAfterExpanding)
                            savePlaylist(expanded, fileName);
                    } else
                    {
                        updateStatus(playliststatus);
                        sendError(null, playlistId);
                    }
                }
            } else
            if(ACTION_SAVE.equals(action))
            {
                // SAVING is set here and again inside savePlaylist. A null currentPlaylist ends as
                // ERROR_SAVING.
                updateStatus(PlaylistStatus.SAVING);
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, fileName);
            } else
            ACTION_CANCEL.equals(action);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Runs on the main thread while the worker may still be inside loadPlaylist or expand.
        // That is why the flags and modes it sets are volatile fields.
        if(intent != null && ACTION_CANCEL.equals(intent.getAction()))
        {
            cancelled = true;
            if(loader != null)
                loader.mode = Playlist.PlaylistLoader.LoaderMode.CANCELLED;
            if(expander != null)
                expander.cancel();
            // Stopping the service triggers onDestroy, which repeats the loader and expander
            // cancellation checks.
            stopSelf();
        }
        // The CANCEL intent is still passed on, and onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
