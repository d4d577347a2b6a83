/*
 * Loads, expands and saves a single playlist on the service's worker thread, one queued intent at
 * a time, and reports each outcome through local broadcasts. Each step records a PlaylistStatus
 * both in a field and in private shared preferences, so the static query helpers can read the
 * latest status without a service instance. A successfully loaded or expanded playlist becomes the
 * static currentPlaylist. EXPAND and SAVE then work on that playlist, so a load or expansion has
 * to happen first. A CANCEL intent is caught in onStartCommand on the main thread, and it flags
 * the running loader or expander while the worker is still busy.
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

public class Audio547855_PlaylistManager extends IntentService
{
  /**
   * Volatile because onStartCommand and onDestroy change the loader's mode or cancel the expander
   * on the main thread while onHandleIntent uses them on the worker thread.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  /**
   * Only onStartCommand sets this, and nothing here clears it again. onHandleIntent checks it
   * after a load and before an expansion.
   */
  private volatile boolean cancelled;
  /**
   * The in-memory copy of the persisted status. sendError and the not-loaded broadcast read it to
   * tell receivers which failure happened.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private LocalBroadcastManager broadcastManager;
  /**
   * Static, so it is shared with callers of getCurrentPlaylist and setCurrentPlaylist and outlives
   * a single service instance.
   */
  private static Playlist currentPlaylist;

  /**
   * Updates the field first and then the stored value, so a broadcast sent afterwards and a later
   * getStatus both see the new status.
   */
  private void setStatus(PlaylistStatus newStatus)
  {
    status = newStatus;
    putStatus("STATUS", newStatus);
  }

  /**
   * The intent carries a maximum age of 0, and loadPlaylist treats that as "accept a stored
   * playlist of any age".
   */
  static Intent createLoadIntent(Context context, String fileName)
  {
    Intent intent = new Intent("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.Audio547855.PlaylistManager.action.LOAD", null, context, Audio547855_PlaylistManager.class);
    intent.putExtra("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.PlaylistManager.extra.FILENAME", fileName);
    intent.putExtra("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }

  /**
   * Returns the loaded playlist, or null. On null, the status tells why: ERROR_LOADING, STALE or
   * NOT_FOUND. A cancelled load returns null without changing the status, and onHandleIntent then
   * reports CANCELLED_LOADING.
   */
  private Playlist loadPlaylist(String fileName, long maxAgeMillis)
  {
    this.loader = new Playlist.PlaylistLoader();
    Playlist playlist = null;
    if (this.loader != null)
    {
      try
      {
        // The time is captured before loading, so the time spent reading the file does not count
        // toward the playlist's age.
        long now = System.currentTimeMillis();
        this.loader.load(this, fileName);
        if (this.loader.hasFailed())
          setStatus(PlaylistStatus.ERROR_LOADING);
        if ((this.loader.isCancelled()) || (this.loader.hasFailed()))
          return playlist;
        // Example: with maxAgeMillis 86400000 and a timestamp 172800000 ms before now, the age
        // exceeds the limit, so the result is STALE and null. A negative age, meaning a timestamp
        // after now, is also rejected.
        long age = now - this.loader.timestamp;
        // a non-positive maximum age accepts a stored playlist of any age
        if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis)))
        {
          setStatus(PlaylistStatus.STALE);
          return playlist;
        }
        playlist = this.loader.getPlaylist(this);
        setStatus(PlaylistStatus.FRESH);
        // AudioService gets the playlist here, before onHandleIntent stores it as currentPlaylist
        // and broadcasts PLAYLIST_LOADED.
        AudioService.onPlaylistLoaded(playlist);
      }
      catch (FileNotFoundException notFound)
      {
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException ioException)
      {
        ioException.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }

  /**
   * Reads the status that putStatus last committed from any instance. UNKNOWN is returned when
   * nothing has been stored yet.
   */
  static PlaylistStatus getStatus(ContextWrapper wrapper)
  {
    // The file name must match the one in putStatus.
    SharedPreferences preferences = wrapper.getSharedPreferences("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.Audio547855.PlaylistManager", Context.MODE_PRIVATE);
    return ((preferences != null) && (preferences.contains("STATUS")))
        ? PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()))
        : PlaylistStatus.UNKNOWN;
  }

  /**
   * The action and broadcast names in this class begin with this string. The extra keys use a
   * different prefix.
   */
  public static String getActionPrefix()
  {
    return "com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.Audio547855.PlaylistManager.";
  }

  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }

  /**
   * On success it ends with SAVED and a PLAYLIST_SAVED broadcast. A null playlist, a null or empty
   * name, or an IOException all end at ERROR_SAVING with an error broadcast.
   */
  private void savePlaylist(Playlist playlist, String fileName)
  {
    if ((playlist != null) && (fileName != null) && (!"".equals(fileName)))
    {
      setStatus(PlaylistStatus.SAVING);
      this.loader = new Playlist.PlaylistLoader(playlist);
      if (this.loader == null)
        return;
      try
      {
        this.loader.save(this, fileName);
        setStatus(PlaylistStatus.SAVED);
        Intent intent = new Intent();
        intent.setAction("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.Audio547855.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.PlaylistManager.extra.FILENAME", fileName);
        this.broadcastManager.sendBroadcast(intent);
        return;
      }
      catch (IOException ioException)
      {
        ioException.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    sendError(fileName, null);
  }

  /**
   * commit writes synchronously, so the new status is stored before the caller goes on to
   * broadcast.
   */
  private void putStatus(String key, PlaylistStatus value)
  {
    SharedPreferences preferences = getSharedPreferences("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.Audio547855.PlaylistManager", Context.MODE_PRIVATE);
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString(key, value.name());
        editor.commit();
      }
    }
  }

  /**
   * The status extra carries the current status name, which tells receivers which operation
   * failed. The file name and playlist id are added only when they are non-null.
   */
  private void sendError(String fileName, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.Audio547855.PlaylistManager.broadcast.ERROR");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.PlaylistManager.extra.STATUS", this.status.name());
    if (fileName != null)
      intent.putExtra("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.PlaylistManager.extra.FILENAME", fileName);
    if (playlistId != null)
      intent.putExtra("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    this.broadcastManager.sendBroadcast(intent);
  }

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  static boolean isExpanding(ContextWrapper wrapper)
  {
    return getStatus(wrapper) == PlaylistStatus.EXPANDING;
  }

  /**
   * These helpers read the persisted status, so they reflect whatever the last setStatus call
   * wrote.
   */
  static boolean isLoadingOrExpanding(ContextWrapper wrapper)
  {
    PlaylistStatus currentStatus = getStatus(wrapper);
    return (currentStatus == PlaylistStatus.LOADING) || (currentStatus == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper wrapper)
  {
    PlaylistStatus currentStatus = getStatus(wrapper);
    return (currentStatus == PlaylistStatus.SAVING) || (currentStatus == PlaylistStatus.EXPANDING);
  }

  public Audio547855_PlaylistManager()
  {
    super("Audio547855_PlaylistManager");
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    // Set in onCreate, which runs before any onStartCommand or onHandleIntent call that sends a
    // broadcast.
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // The loader is not cancelled while SAVING, so the service being destroyed does not interrupt
    // a save in progress.
    if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && ((this.loader.isRunning()) || (this.loader.isPending())))
      this.loader.mode = Playlist.PlaylistLoader.LoaderMode.CANCELLED;
    if ((this.expander != null) && ((this.expander.isRunning()) || (this.expander.isPending())))
      this.expander.cancel();
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent == null)
      return;
    String action = intent.getAction();
    if ("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.Audio547855.PlaylistManager.action.LOAD".equals(action))
    {
      setStatus(PlaylistStatus.LOADING);
      String fileName = intent.getStringExtra("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.PlaylistManager.extra.FILENAME");
      // When the extra is absent, a stored playlist older than 86,400,000 ms (one day) is rejected
      // as stale.
      long maxAgeMillis = intent.getLongExtra("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
      if ((fileName == null) || ("".equals(fileName)))
      {
        setStatus(PlaylistStatus.ERROR_LOADING);
        sendError(fileName, null);
        return;
      }
      Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
      // A cancel may have arrived during loadPlaylist, so the check runs after it and takes
      // priority over both the loaded and not-loaded outcomes.
      if ((this.cancelled) || ((this.loader != null) && (this.loader.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled())))
      {
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        sendError(fileName, null);
        return;
      }
      // A playlist that is missing, stale or unreadable gets PLAYLIST_NOT_LOADED, not the error
      // broadcast. Its status extra gives the reason.
      if (playlist == null)
      {
        Intent notLoadedIntent = new Intent();
        notLoadedIntent.setAction("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.Audio547855.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        notLoadedIntent.addCategory("android.intent.category.DEFAULT");
        notLoadedIntent.putExtra("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.PlaylistManager.extra.STATUS", status.name());
        notLoadedIntent.putExtra("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.PlaylistManager.extra.FILENAME", fileName);
        this.broadcastManager.sendBroadcast(notLoadedIntent);
        return;
      }
      if (playlist != null)
      {
        Intent loadedIntent = new Intent();
        loadedIntent.setAction("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.Audio547855.PlaylistManager.broadcast.PLAYLIST_LOADED");
        loadedIntent.addCategory("android.intent.category.DEFAULT");
        // currentPlaylist is assigned before the broadcast, so receivers that call
        // getCurrentPlaylist already see the new playlist.
        currentPlaylist = playlist;
        loadedIntent.putExtra("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.PlaylistManager.extra.FILENAME", fileName);
        loadedIntent.putExtra("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
        this.broadcastManager.sendBroadcast(loadedIntent);
      }
    }
    else if ("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.Audio547855.PlaylistManager.action.EXPAND".equals(action))
    {
      setStatus(PlaylistStatus.EXPANDING);
      // Expansion starts from the playlist set by an earlier load or by setCurrentPlaylist.
      Playlist playlist = currentPlaylist;
      if (playlist != null)
      {
        String playlistId = playlist.id;
        boolean saveAfterExpanding = false;
        int filesResId = intent.getIntExtra("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.PlaylistManager.extra.FILES_RES_ID", 0);
        int titlesResId = intent.getIntExtra("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.PlaylistManager.extra.TITLES_RES_ID", 0);
        int descriptionsResId = intent.getIntExtra("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
        int trackTypesResId = intent.getIntExtra("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
        String fileName = intent.getStringExtra("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.PlaylistManager.extra.FILENAME");
        // A missing file name passes this test. In that case savePlaylist later rejects the null
        // name and reports ERROR_SAVING.
        if ((!"".equals(fileName)) && (intent.getBooleanExtra("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)))
          saveAfterExpanding = true;
        Playlist expandedPlaylist;
        if (this.cancelled)
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          sendError(null, playlist.id);
          return;
        }
        else if (playlist != null)
        {
          Resources resources = getResources();
          if (resources != null)
          {
            this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
            if (this.expander != null)
            {
              // The four string arrays come from resource ids carried in the intent. They are
              // handed to expand together with the metadata copied from the current playlist.
              String[] files = resources.getStringArray(filesResId);
              String[] titles = resources.getStringArray(titlesResId);
              String[] descriptions = resources.getStringArray(descriptionsResId);
              String[] trackTypes = resources.getStringArray(trackTypesResId);
              this.expander.description = playlist.description;
              this.expander.artwork = playlist.artwork;
              this.expander.author = playlist.author;
              this.expander.category = playlist.category;
              this.expander.path = playlist.assetFolder;
              expandedPlaylist = this.expander.expand(files, titles, descriptions, trackTypes).build();
            }
            else
            {
              expandedPlaylist = null;
            }
          }
          else
          {
            expandedPlaylist = null;
          }
        }
        else
        {
          expandedPlaylist = null;
        }
        // A cancel that arrives during expand is seen here and overrides any result that was
        // built.
        if ((this.expander != null) && (this.expander.isCancelled()))
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          sendError(null, playlistId);
          return;
        }
        if (expandedPlaylist != null)
        {
          setStatus(PlaylistStatus.EXPANDED);
          // AudioService receives the expanded playlist, before currentPlaylist is replaced.
          AudioService.onPlaylistExpanded(expandedPlaylist);
          if (expandedPlaylist != null)
          {
            Intent expandedIntent = new Intent();
            expandedIntent.setAction("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.Audio547855.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            expandedIntent.addCategory("android.intent.category.DEFAULT");
            currentPlaylist = expandedPlaylist;
            expandedIntent.putExtra("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
            this.broadcastManager.sendBroadcast(expandedIntent);
          }
          // Saving happens only after the EXPANDED broadcast, so the status moves from EXPANDED to
          // SAVING and then to SAVED or ERROR_SAVING.
          if (saveAfterExpanding)
            savePlaylist(expandedPlaylist, fileName);
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          sendError(null, playlistId);
        }
        return;
      }
      // This point is reached only when there was no current playlist, so the error carries
      // neither a file name nor an id.
      setStatus(PlaylistStatus.ERROR_EXPANDING);
      sendError(null, null);
    }
    else if ("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.Audio547855.PlaylistManager.action.SAVE".equals(action))
    {
      // With no current playlist, savePlaylist replaces this status with ERROR_SAVING and
      // broadcasts the error with the file name.
      setStatus(PlaylistStatus.SAVING);
      savePlaylist(currentPlaylist, intent.getStringExtra("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.PlaylistManager.extra.FILENAME"));
    }
    else if ("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.Audio547855.PlaylistManager.action.CANCEL".equals(action))
    {
      // cancellation is handled in onStartCommand
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // IntentService queues intents for the worker thread, so a CANCEL is handled here on arrival
    // rather than waiting behind the job it is meant to stop.
    if ((intent != null) && ("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.Audio547855.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      this.cancelled = true;
      if (this.loader != null)
        this.loader.mode = Playlist.PlaylistLoader.LoaderMode.CANCELLED;
      if (this.expander != null)
        this.expander.cancel();
      stopSelf();
    }
    // The CANCEL intent is still queued, and when it reaches onHandleIntent it does nothing.
    return super.onStartCommand(intent, flags, startId);
  }
}
