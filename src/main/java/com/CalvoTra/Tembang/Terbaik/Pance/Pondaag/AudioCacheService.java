/*
 * Keeps a map of cached audio items keyed by source URI, tied to a named cache file, and drives
 * separate loader, saver, updater and downloader services with intents whose results come back as
 * local broadcasts handled by four inner receivers. A download marks its item QUEUED, starts
 * FileDownloader and holds the service in the foreground until the activeDownloads count falls
 * back to zero; at that point a save of the current map starts if anything changed since the last
 * confirmed save. Maps are kept in a static registry by filename, and startSaver registers a map
 * there before handing only its filename to the saver. loadingFilename and savingFilename stop a
 * second load or save of the same file while one is in flight, and lastChangeTime compared with
 * lastSaveTime decides whether a save is due.
 */
package com.CalvoTra.Tembang.Terbaik.Pance.Pondaag;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Clients either send action intents to onStartCommand or bind and call the public methods through
 * the LocalBinder from onBind; both paths change the same currentCache and send the same
 * broadcasts.
 */
public class AudioCacheService extends Service implements AudioCacheApi  {

    /**
     * Static, so it is shared by every instance and the static helpers; it stays null until the
     * first registerCache, and findCache returns null until then. ConcurrentHashMap lets it be
     * read and written from more than one thread without outside locking.
     */
    private static Map<String, AudioCacheMap> caches;
    /**
     * Size passed to every AudioCacheMap this service creates: the field initializer, onCreate and
     * activateCache all call this.
     */
    static int defaultCacheSize() {
        return 1024;
    }

    /**
     * Cache file the current map belongs to; empty until setCurrentFile picks one. SAVE_CACHE and
     * LOAD_CACHE fall back to it when their intent carries no filename, and download tags each
     * request with it so the downloader receiver can tell whether a result belongs to the current
     * map.
     */
    private String currentFilename = "";

    /**
     * Name of a load to start once the save in flight reports back; the saver receiver starts it,
     * and startLoader clears it when it starts the same name.
     */
    private String queuedFilename = "";
    /**
     * Name of the load in flight, or empty; null only before onCreate. startLoader skips a name
     * equal to it, so asking twice for the same file while it loads starts one loader. Cleared by
     * a matching LOADED, CANCELLED, FILE_NOT_FOUND or ERROR result.
     */
    private String loadingFilename;

    /**
     * Name of the save in flight, or empty. startSaver skips a save of the same name while one
     * runs, and the saver receiver ignores results for any other name.
     */
    private String savingFilename;

    /**
     * Count of foreground notifications shown for downloads, one per started download. Each
     * finished, cancelled or failed download that still counts here lowers it; at zero or below it
     * is clamped to 0, a pending change is saved and the foreground notification is removed.
     * Example: two downloads raise it to 2; the first DOWNLOADED leaves 1 and the service stays in
     * the foreground; the second brings it to 0 and ends it.
     */
    private int activeDownloads;
    /**
     * URIs started and not yet finished. Kept null while empty and reset to null when the last
     * entry is removed, so each reader checks for null. download returns at once for a URI found
     * here.
     */
    private Set<String> pendingDownloads;

    /**
     * Wall-clock times from System.currentTimeMillis. lastChangeTime moves on each status change
     * and after each load; lastSaveTime moves only when a save is confirmed.
     */
    private long lastSaveTime;
    private long lastChangeTime;
    // When the save in flight started; a change after it is not in that save.
    private long saveStartTime;

    private NotificationManager notificationManager;
    /**
     * Built once and reused, so each progress update changes the same builder before rebuilding
     * the notification.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Every broadcast this service sends or receives goes through this in-process manager, so they
     * stay inside the app. Set in onCreate, which must run before any receiver or broadcast method
     * uses it.
     */
    LocalBroadcastManager broadcastManager;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Called by a map when it has deleted an item's file itself: success becomes a DELETED
     * broadcast, failure an ERROR broadcast whose message names the path.
     */
    private AudioCacheMap.CacheDeleteListener cacheListener = new AudioCacheMap.CacheDeleteListener() {
        @Override
        public void onDeleted(String key, String path, boolean result) {
            if (result) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }

        }
    };

    /**
     * Replaced by activateCache and by a merge-and-delete load, and set to null in onDestroy; the
     * public accessors below check it for null because of that last step.
     */
    private AudioCacheMap currentCache = new AudioCacheMap(defaultCacheSize(), cacheListener);

    /**
     * Optional second listener; each status change is forwarded to it after the broadcast, when it
     * is set.
     */
    private StatusListener statusListener;
    /**
     * Attached to each map that becomes current. Because it stamps lastChangeTime before
     * broadcasting, any status change makes hasChangedSinceSave true and the next saveIfChanged
     * writes the file.
     */
    private StatusListener cacheStatusListener = new StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.CacheStatus status) {
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.extra.STATUS", status.name());
            intent.putExtra("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.extra.FILE", key);
            broadcastManager.sendBroadcast(intent);
            if (statusListener != null) {
                statusListener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * Raises the download count before startForeground, and each call needs one matching decrement
     * in a receiver. The fixed id means repeated calls replace one notification instead of adding
     * more.
     */
    private void showForegroundNotification(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Hands out this instance; because onUnbind returns true, Android calls onRebind when a
        // client binds again after all have unbound.
        return new LocalBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must come first: every receiver registration below and every broadcast method goes
        // through this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Android 8.0 and above show no notification without a channel, and the builder posts to
        // "audio_cache". Low importance with lights, vibration and badge off keeps download
        // progress quiet, and VISIBILITY_SECRET hides it on the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // Guards against a null or AudioCacheMap.EMPTY map, so the status listener set next is
        // attached to a map of this service's own.
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY) {
            currentCache = new AudioCacheMap(defaultCacheSize(), cacheListener);
        }
        currentCache.statusListener = cacheStatusListener;
        // Each receiver is registered once and its field is the marker; onDestroy unregisters it
        // and sets the field back to null, so a later onCreate registers it again. Each filter
        // lists the outcome actions one helper service broadcasts.
        if (downloaderReceiver == null) {
            IntentFilter downloaderFilter = new IntentFilter("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, saverFilter);
                // Reset together with registration so startSaver compares names against an empty
                // string rather than null.
                savingFilename = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                // Same reset as savingFilename: startLoader compares with equals, and an empty
                // name never matches a real filename because empty names are rejected before the
                // comparison.
                loadingFilename = "";
            }
        }
        // Results from AudioCacheUpdater, which FileDownloaderReceiver starts for downloads tagged
        // with a cache file other than the current one.
        if (updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
            }
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Receivers go first so no loader, saver or download result can reach a map that is about to
     * be released. saveIfChanged then runs while currentCache is still set; if a save starts,
     * startSaver registers that map under currentFilename, so it stays in the static registry
     * after this service lets go of it.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        // The map may stay in the registry and be made current again later, so its listeners are
        // detached here; activateCache and the merge-and-delete path attach them again.
        if (currentCache != null) {
            currentCache.statusListener = null;
            currentCache.deleteListener = null;
        }
        currentCache = null;
        super.onDestroy();
    }

    /**
     * A null cache removes the entry for that name; a null or empty name is ignored. Example:
     * registerCache("a", m) then registerCache("a", null) leaves no map for "a", and
     * findCache("a") returns null.
     */
    public static void registerCache(String filename, AudioCacheMap cache) {
        if (filename == null || filename.length() <= 0) {
            return;
        }
        if (caches == null) {
            caches = new ConcurrentHashMap<>();
        }
        if (caches != null) {
            if (cache != null) {
                caches.put(filename, cache);
            } else {
                caches.remove(filename);
            }
        }
    }

    /**
     * Returns null for a null or empty name, before any registration, and for a name never
     * registered.
     */
    public static AudioCacheMap findCache(String filename) {
        return (filename != null && filename.length() > 0 && caches != null) ? caches.get(filename) : null;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Dispatches on the intent's action; unknown actions do nothing. START_NOT_STICKY tells
     * Android not to recreate the service after killing it unless new start intents are waiting.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        // START and SET_ITEM only make sure the service exists: onCreate has already run by the
        // time this is called.
        if (action.equals("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.AudioCache.action.START")) {
            // nothing to do
        } else if (action.equals("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.extra.FILENAME");
            // An explicit filename wins; otherwise the current one is used. If both are empty, the
            // empty name reaches startSaver, which ignores it.
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.extra.ONLY_IF_CHANGED", false);
            // Without ONLY_IF_CHANGED the save runs whatever the change times say, subject only to
            // startSaver's own checks.
            if (!onlyIfChanged || hasChangedSinceSave()) {
                saveFile(filename);
            }
        } else if (action.equals("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            // Same fallback as SAVE_CACHE; startLoader drops an empty name and a name already
            // loading.
            startLoader(filename);
        } else if (action.equals("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.AudioCache.action.SET_ITEM")) {
            // nothing to do
        } else if (action.equals("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.AudioCache.action.DOWNLOAD")) {
            // The DOWNLOAD extras are passed as they come; a missing FROM_URI arrives as null,
            // which download rejects after its pending check.
            String fromUri = intent.getStringExtra("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.extra.AUTOPLAY_INTENT");
            download(fromUri,overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.extra.FROM_URI");
            // deleteCache returns false for a missing URI; the result is not used here.
            deleteCache(fromUri);
        }
        return START_NOT_STICKY;
    }

    /**
     * Created lazily on the "audio_cache" channel, ongoing and alerting once, so progress updates
     * replace the notification silently; the title stays fixed and only text and progress change
     * later.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false)
            ;
        }
        return notificationBuilder;
    }

    /**
     * Makes the map registered for filename the current one. If no map is registered, a new one
     * is registered and a load is started, and the LOADED result for that name calls this again.
     * With saveOldCache, the old current entries are merged into the found or new map first.
     */
    private void activateCache(String filename, boolean saveOldCache) {
        AudioCacheMap cache = findCache(filename);
        if (cache == null) {
            // The old map is kept aside so its entries can be merged into the new one; it is not
            // registered again here.
            AudioCacheMap oldCache = currentCache;
            currentCache = new AudioCacheMap(defaultCacheSize(), cacheListener);
            currentCache.statusListener = cacheStatusListener;
            if (saveOldCache && oldCache != null) {
                currentCache.merge(oldCache);
            }
            // Registration must come before startLoader: when the LOADED result arrives for this
            // name, activateCache runs again, finds this map and takes the branch below, so a
            // second load is not started.
            registerCache(filename, currentCache);
            startLoader(filename);
        } else {
            // A map found in the registry may have had its listeners cleared by onDestroy, so both
            // are reattached before it becomes current.
            cache.deleteListener = cacheListener;
            cache.statusListener = cacheStatusListener;
            // The identity check keeps a map from being merged into itself when the current map is
            // already the one registered under this name, as it is when a LOADED result calls back
            // here.
            if (saveOldCache && currentCache != null && cache != currentCache) {
                cache.merge(currentCache);
            }
            currentCache = cache;
        }
        // Set only after the map is switched, so saves started from here on write the new map
        // under the new name.
        currentFilename = filename;
    }

    /**
     * Registers the current map under its name even when startSaver then skips because a save of
     * that name is already running, so the registry still points at the live map.
     */
    private void saveCurrentCache() {
        registerCache(currentFilename, currentCache);
        saveFile(currentFilename);
    }

    /**
     * Saves under currentFilename only if something changed; startSaver then drops the call when
     * the name is empty or a save of it is in flight.
     */
    private void saveIfChanged() {
        if (hasChangedSinceSave()) {
            startSaver(currentFilename, currentCache);
        }
    }

    /**
     * filename must not be null, since its length is read first; an empty name does nothing.
     */
    public void setCurrentFile(String filename) {
        if (filename.length() > 0) {
            if (currentCache != null) {
                // Three cases follow. Same name: nothing changes. No file chosen yet: the entries
                // gathered so far are merged into the file's map. Another file already current:
                // the old map is saved under its own name first, then the new map replaces it
                // without a merge.
                if (filename.equals(currentFilename)) {
                    // filename is current file
                    return;
                } else {
                    // filename is not current file
                    if (currentFilename == null || currentFilename.length() <= 0) {
                        // current file is not set
                        activateCache(filename, true);
                    } else {
                        // current file is set
                        saveCurrentCache();
                        // saveCurrentCache must run first, because it reads currentFilename and
                        // currentCache, which activateCache overwrites.
                        activateCache(filename, false);
                    }
                }
            } else {
                // After onDestroy currentCache is null, so there is nothing to save or merge.
                activateCache(filename, false);
            }

        }
    }

    /**
     * Returns true when the URI is already pending, already cached with its file on disk, or a
     * download was started; false when there is no map, the URI is null or empty, or
     * NetworkChecker reports no network.
     */
    public boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isPending(fromUri)) {
            return true;
        }
        if (currentCache != null && fromUri != null && fromUri.length() > 0) {
            // With overwrite the cache check is skipped and the file is fetched again to the path
            // createPath returns. Example: overwrite false and an existing file at the stored path
            // give status READY and an ALREADY_IN_CACHE broadcast, with no notification and no
            // change to activeDownloads.
            if (!overwrite) {
                if (currentCache.hasCache(fromUri)) {
                    String path = currentCache.getPath(fromUri);
                    File file = new File(path);
                    if (file.exists()) {
                        currentCache.setStatus(fromUri, CacheItem.CacheStatus.READY);
                        broadcastAlreadyInCache(fromUri, path);
                        return true;
                    }
                }
            }
            if (NetworkChecker.isAvailable()) {
                // QUEUED is set before FileDownloader starts, so cancelDownload accepts the
                // request straight away.
                currentCache.setStatus(fromUri, CacheItem.CacheStatus.QUEUED);
                // The cache directory is created first so the new path has a parent; mkdirs
                // returns false when it already exists, which is ignored.
                File dir = new File(currentCache.getDirectory());
                dir.mkdirs();
                // The new path is stored in the map and read back from it for TO_PATH, so the
                // downloader writes to the path the map reports.
                String path = currentCache.createPath(fromUri);
                currentCache.setPath(fromUri, path);
                // AUDIO_CACHE_FILENAME carries the name current now; if the current file changes
                // before the result arrives, FileDownloaderReceiver sees a mismatch and passes a
                // DOWNLOADED result to AudioCacheUpdater.
                Intent intent = new Intent(AudioCacheService.this, FileDownloader.class);
                intent.putExtra("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.extra.FROM_URI", fromUri);
                intent.putExtra("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.extra.TO_PATH", currentCache.getPath(fromUri));
                intent.putExtra("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.extra.AUTOPLAY", autoplay);
                intent.putExtra("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.extra.AUDIO_CACHE_FILENAME", currentFilename);
                intent.putExtra("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                intent.putExtra("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.extra.OVERWRITE", overwrite);
                ArrayList<String> list = new ArrayList<>();
                list.add("text/html");
                intent.putStringArrayListExtra("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.extra.UNACCEPTABLE_MIME_TYPES", list);
                // keep the service in the foreground while downloading
                Notification notification = getNotificationBuilder()
                        .setContentText("")
                        .build();
                // The count rises and the foreground starts before FileDownloader is started, so
                // its first result finds a count to lower.
                showForegroundNotification(notification);
                startService(intent);
                // Also added on the DOWNLOADING broadcast; ArraySet ignores the duplicate.
                addPendingDownload(fromUri);
                return true;
            }
        }
        return false;
    }

    /**
     * A plain download: an existing cached file is reused and there is no autoplay.
     */
    public boolean queueDownload(String fromUri) {
        return download(fromUri, false, false, null);
    }

    /**
     * Only QUEUED or DOWNLOADING items are cancelled; the counters and pending set change later,
     * when FileDownloader broadcasts CANCELLED. Other statuses and a null map do nothing.
     */
    public void cancelDownload(String fromUri) {
        if (currentCache != null && fromUri != null && fromUri.length() > 0) {
            CacheItem.CacheStatus status = currentCache.getStatus(fromUri);
            if (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING) {
                Intent intent = new Intent("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.extra.FROM_URI", fromUri);
                intent.putExtra("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.extra.AUDIO_CACHE_FILENAME", currentFilename);
                startService(intent);
            }
        }
    }

    /**
     * Returns true as soon as the map has an entry for the URI, whether or not a file was there to
     * delete, and false when there is no map, no URI, no network as NetworkChecker reports, or no
     * entry.
     */
    public boolean deleteCache(final String fromUri) {
        if (currentCache != null && fromUri != null && fromUri.length() > 0) {
            if (NetworkChecker.isAvailable()) {
                if (currentCache.hasCache(fromUri)) {
                    final String path = currentCache.getPath(fromUri);
                    if (path != null && path.length() > 0) {
                        File file = new File(path);
                        if (file.exists()) {
                            // FileDeleteTask runs the delete and then calls back; the callback
                            // reads the currentCache field when it runs, not as it was when the
                            // delete started.
                            new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                @Override
                                public void onFinished(boolean result) {
                                    if (result) {
                                        // On success the item goes back to not downloaded with
                                        // status READY, so it stays listed but needs a new
                                        // download.
                                        currentCache.setDownloaded(fromUri, false);
                                        currentCache.setStatus(fromUri, CacheItem.CacheStatus.READY);
                                        broadcastDeleted(fromUri, path);
                                    } else {
                                        broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            }).execute(path);
                        } else {
                            // A missing file counts as already deleted: the flags are reset
                            // without a DELETED broadcast.
                            currentCache.setDownloaded(fromUri, false);
                            currentCache.setStatus(fromUri, CacheItem.CacheStatus.READY);
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * These read-only methods return an empty item, false or an empty string once onDestroy has
     * cleared currentCache.
     */
    public CacheItem getItem(String fromUri) {
        return currentCache != null ? currentCache.getItem(fromUri) : CacheItem.empty();
    }

    public boolean isDownloaded(String fromUri) {
        return currentCache != null ? currentCache.containsKey(fromUri) : false;
    }

    public boolean hasCache(String fromUri) {
        return currentCache != null ? currentCache.hasCache(fromUri) : false;
    }

    public String getCachePath(String fromUri) {
        return currentCache != null ? currentCache.getPath(fromUri) : "";
    }

    public String getCacheUri(String toPath) {
        return currentCache != null ? currentCache.getUri(toPath) : "";
    }

    public String getCacheDirectory() {
        return currentCache != null ? currentCache.getDirectory() : "";
    }

    /**
     * The setters below write to the current map and do nothing once it is null.
     */
    public void setProgressStatus(String fromUri, int progress, CacheItem.CacheStatus status) {
        if (currentCache != null) {
            currentCache.setProgressAndStatus(fromUri, progress, status);
        }
    }

    public void setProgress(String fromUri, int progress) {
        if (currentCache != null) {
            currentCache.setProgress(fromUri, progress);
        }
    }

    public void setComplete(String fromUri, boolean complete) {
        if (currentCache != null) {
            currentCache.setDownloaded(fromUri, complete);
        }
    }

    public void setStatus(String fromUri, CacheItem.CacheStatus status) {
        if (currentCache != null) {
            currentCache.setStatus(fromUri, status);
        }
    }

    /**
     * filename must not be null. Skips empty names, names already marked not found, and the
     * current file. The loader is started directly rather than through startLoader, so
     * loadingFilename and the load-in-flight check are left alone.
     */
    public void mergeAndDelete(String filename) {
        if (filename.length() > 0 && !isNotFound(this, filename) && !filename.equals(currentFilename)) {
            Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
            intent.putExtra("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.extra.FILENAME", filename);
            intent.putExtra("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.extra.MERGE_AND_DELETE", true);
            startService(intent);
        }
    }

    /**
     * Stored as "notfound_" plus the filename in the private "AudioCacheService" preferences;
     * apply writes in the background. Nothing in this service clears the flag, so mergeAndDelete
     * skips a marked name from then on.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor e = prefs.edit();
                if (e != null) {
                    e.putBoolean("notfound_" + filename, true);
                    e.apply();
                }
            }
        }
    }

    /**
     * False for a null or empty name and for a name never marked.
     */
    private static boolean isNotFound(Context context, String filename) {
        boolean isNotFound = false;
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                isNotFound = prefs.getBoolean("notfound_" + filename, false);
            }
        }
        return isNotFound;
    }

    /**
     * Skips null, empty and already-loading names. loadingFilename is set before the service
     * starts, so a second call made in the meantime is dropped. A queued load of the same name is
     * cleared since this call covers it.
     */
    void startLoader(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
            Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
            intent.putExtra("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.extra.FILENAME", filename);
            loadingFilename = filename;
            startService(intent);
            if (filename.equals(queuedFilename)) {
                queuedFilename = "";
            }
        }
    }

    /**
     * Only the filename travels in the intent, so the map is registered under it first.
     * saveStartTime is taken here, not on confirmation. Example: a save starts at 6000 ms, a
     * change comes at 6500 ms, and SAVED sets lastSaveTime to 6000, so hasChangedSinceSave stays
     * true. On Android 8.0 and above startForegroundService requires the saver to call
     * startForeground soon after starting.
     */
    private void startSaver(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0 && cache != null && !filename.equals(savingFilename)) {
            Intent intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
            AudioCacheService.registerCache(filename, cache);
            intent.putExtra("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.extra.FILENAME", filename);
            savingFilename = filename;
            saveStartTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(AudioCacheService.this, intent);
        }
    }

    /**
     * False when nothing is pending or the URI is null.
     */
    boolean isPending(String fromUri) {
        return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
    }

    private void addPendingDownload(String fromUri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(fromUri);
    }

    /**
     * Both times start at 0, so nothing counts as changed until a status change or a load.
     * Example: a change at 5000 ms with the last save at 4000 ms counts as changed, and a save
     * started at 6000 ms clears it once confirmed.
     */
    private boolean hasChangedSinceSave() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Saves the current map under whatever name is given; SAVE_CACHE uses that to write the
     * current map to a file named in its intent.
     */
    private void saveFile(String filename) {
        startSaver(filename, currentCache);
    }

    /**
     * The broadcast methods below send through the local manager with CATEGORY_DEFAULT; FROM_URI
     * and TO_PATH identify a cache item, FILENAME a cache file.
     */
    void broadcastDownloaded(String fromUri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.extra.FROM_URI", fromUri);
        intent.putExtra("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastAlreadyInCache(String fromUri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.extra.FROM_URI", fromUri);
        intent.putExtra("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries an empty FILE and no ERROR_MESSAGE, unlike broadcastErrorMessage, so the broadcast
     * names no item or file.
     */
    void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastErrorMessage(String fromUri, String message) {
        Intent intent = new Intent();
        intent.setAction("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.extra.FILE", fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastDeleted(String fromUri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.extra.FROM_URI", fromUri);
        intent.putExtra("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * receivers
     */

    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        /**
         * Each outcome is acted on only when its filename matches savingFilename, so a result from
         * an earlier save is ignored. Every matching outcome clears savingFilename so the next
         * save can start, then starts the queued load, if any.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // Only a SAVED result moves lastSaveTime, to when that save started. A
                    // cancelled or failed save leaves the change pending, so the next
                    // saveIfChanged tries again.
                    lastSaveTime = saveStartTime;
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(savedIntent);
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoader(queuedFilename);
                        // Cleared here too, since startLoader leaves it set when it skips a name
                        // that is already loading.
                        queuedFilename = "";
                    }
                }
            } else if ("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles results for downloads that finished while tagged with a cache file other than the
     * current one and were passed to AudioCacheUpdater by FileDownloaderReceiver. Whether the
     * counters move depends on whether FileDownloaderReceiver already settled the URI.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.extra.AUTOPLAY", false);
                    // The autoplay intent is fired before the bookkeeping; a cancelled
                    // PendingIntent is ignored.
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // Example: the URI was not in the current map, so FileDownloaderReceiver left
                    // it pending and did not lower the count; here it is removed and the count
                    // drops. If the URI was in the current map, that receiver already did both, so
                    // only the broadcast is sent.
                    if (isPending(key)) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                        broadcastDownloaded(key, path);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.extra.KEY");
                if (key != null && key.length() > 0) {
                    // A cancelled update lowers the count only for a URI still pending and sends
                    // no broadcast of its own.
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.extra.KEY");
                if (key != null && key.length() > 0) {
                    // Same handling as CANCELLED: only a URI still pending lowers the count.
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }


    /**
     * Handles normal loads, which matter only for the current file, and merge-and-delete loads,
     * which fold another file's map into the current one and delete that file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    // Set by mergeAndDelete on the loader intent and returned with the result.
                    boolean mergeAndDelete  = intent.getBooleanExtra("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        // Acts only when a map for the loaded name is in the registry; otherwise
                        // the result is dropped and the file is neither deleted nor marked.
                        if (!filename.equals(currentFilename)) {
                            AudioCacheMap cache = AudioCacheService.findCache(filename);
                            if (cache != null) {
                                if (cache != null) {
                                    cache.deleteListener = cacheListener;
                                    cache.statusListener = cacheStatusListener;
                                    // Current entries are merged into the loaded map, which then
                                    // becomes current and is registered under currentFilename, so
                                    // the current file keeps its name but holds both sets of
                                    // entries.
                                    if (cache != currentCache && currentCache != null) {
                                        cache.merge(currentCache);
                                    }
                                    currentCache = cache;
                                    registerCache(currentFilename, currentCache);
                                }
                                // getFileStreamPath points into the app's private files directory,
                                // so the loaded file is looked up there; its delete runs in the
                                // background and its result is not checked.
                                final File file = getFileStreamPath(filename);
                                final String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {

                                        @Override
                                        public void onFinished(boolean result) {
                                            // the result of deleting the merged cache file is not used
                                        }
                                    }).execute(path);
                                }
                                // Marked not found so mergeAndDelete will not ask for this name
                                // again, and unregistered so findCache no longer returns the
                                // merged map under the old name.
                                AudioCacheService.markNotFound(AudioCacheService.this, filename);
                                if (filename != null && filename.length() > 0 && caches != null) {
                                    caches.remove(filename);
                                }
                                // Stamping a change makes the merged map count as unsaved, so the
                                // next saveIfChanged writes it under currentFilename.
                                lastChangeTime = System.currentTimeMillis();
                                broadcastLoaded(filename);
                            }
                        }
                    } else {
                        // A normal load is used only if its file is still current; a load for a
                        // file switched away from is ignored.
                        if (filename.equals(currentFilename)) {
                            // activateCache now finds the map registered for this name and takes
                            // its found branch: listeners are attached and, if the current map is
                            // a different object, its entries are merged in.
                            activateCache(filename, true);
                            if (filename.equals(queuedFilename)) {
                                queuedFilename = "";
                            }
                            // The loaded map counts as changed, so the next saveIfChanged writes
                            // it.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loadingFilename = "";
                        }
                    }
                }
            } else if ("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                // Matched against loadingFilename so a cancellation for an older load does not
                // clear the one in flight.
                String filename = intent.getStringExtra("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.extra.MERGE_AND_DELETE", false);
                // For merge-and-delete a missing file is recorded so mergeAndDelete skips it from
                // then on; for a normal load it is reported as an error.
                if (mergeAndDelete) {
                    AudioCacheService.markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            } else if ("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.extra.MERGE_AND_DELETE", false);
                // Merge-and-delete errors are dropped and nothing is marked, so a later
                // mergeAndDelete for the same name tries again.
                if (!mergeAndDelete) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Turns FileDownloader results into cache updates, AudioCache broadcasts and changes to the
     * active download count. A result is applied to the current map when its AUDIO_CACHE_FILENAME
     * matches currentFilename or the current map already has the URI; DOWNLOADED results tagged
     * with another file are also passed to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String cacheFilename = intent.getStringExtra("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.extra.AUDIO_CACHE_FILENAME");
            // Example: a download starts with currentFilename "a" and the current file becomes "b"
            // before it finishes; the result carries "a", so isCurrentCache is false and it is
            // applied here only if map "b" already has the URI.
            boolean isCurrentCache = cacheFilename != null && cacheFilename.equals(currentFilename);
            if ("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrentCache || currentCache.containsKey(fromUri))) {
                    String toPath = intent.getStringExtra("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.extra.TO_PATH");
                    currentCache.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADING);
                    // ArraySet ignores the URI if download already added it.
                    addPendingDownload(fromUri);
                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.extra.FROM_URI", fromUri);
                    downloadingIntent.putExtra("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.extra.TO_PATH", toPath);
                    broadcastManager.sendBroadcast(downloadingIntent);
                }
            }
            if ("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentCache || currentCache.containsKey(fromUri)) {
                        String toPath = intent.getStringExtra("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.extra.TO_PATH");
                        currentCache.setDownloaded(fromUri, true);
                        currentCache.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
                        boolean autoplay  = intent.getBooleanExtra("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // Taken before the pending set is cleared, because isPending returns false
                        // afterwards. Example: a download tagged with another file but still
                        // pending gives true and lowers the count; an entry only present in the
                        // current map and not pending gives false.
                        boolean updateSaver = isCurrentCache || isPending(fromUri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        if (updateSaver) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // Runs whether or not the block above did, so a result for another file
                    // reaches AudioCacheUpdater even when the current map has no entry for it. The
                    // updater gets the original extras plus KEY and PATH, the extra names
                    // AudioCacheUpdaterReceiver reads from the updater's results.
                    if (!isCurrentCache) {
                        String toPath = intent.getStringExtra("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.extra.TO_PATH");
                        if (cacheFilename != null && cacheFilename.length() > 0 && fromUri != null && fromUri.length() > 0 && toPath != null && toPath.length() > 0) {
                            Intent updaterIntent = new Intent("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.extra.AUDIO_CACHE_FILENAME", cacheFilename);
                            updaterIntent.putExtra("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.extra.KEY", fromUri);
                            updaterIntent.putExtra("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            } else if ("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // Progress only updates the notification; the map is not touched here.
                String fromUri = intent.getStringExtra("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrentCache || currentCache.containsKey(fromUri))) {
                    long progressBytes = intent.getLongExtra("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.extra.TOTAL_BYTES", 0);
                    String toPath = intent.getStringExtra("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.extra.TO_PATH");
                    // The notification text is the last path segment, split at '/' or, failing
                    // that, '\\'. Example: "/data/cache/song.mp3" shows "song.mp3"; a path with no
                    // separator is shown whole; a null path shows nothing.
                    String filename = "";
                    if (toPath != null) {
                        int index = toPath.lastIndexOf('/');
                        if (index < 0) {
                            index = toPath.lastIndexOf('\\');
                        }
                        if (index >= 0) {
                            filename = toPath.substring(index + 1);
                        } else {
                            filename = toPath;
                        }
                    }
                    // The long byte counts are cast to int for setProgress, which keeps sizes up
                    // to Integer.MAX_VALUE bytes exact; posting with the foreground id replaces
                    // the foreground notification in place.
                    Notification notification = getNotificationBuilder()
                            .setContentText(filename)
                            .setProgress((int) totalBytes, (int) progressBytes, false)
                            .build()
                    ;
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrentCache || currentCache.containsKey(fromUri))) {
                    currentCache.setStatus(fromUri, CacheItem.CacheStatus.CANCELLED);
                    // Same bookkeeping as DOWNLOADED: a result for the current file or a
                    // still-pending URI clears the pending entry and lowers the count, stopping
                    // the foreground at zero.
                    if (isCurrentCache || isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrentCache || currentCache.containsKey(fromUri))) {
                    currentCache.setStatus(fromUri, CacheItem.CacheStatus.ERROR);
                    String error = intent.getStringExtra("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.extra.ERROR_MESSAGE");
                    // The downloader's message is passed on when it has one; otherwise a bare
                    // ERROR broadcast is sent.
                    if (error != null && error.length() > 0) {
                        broadcastErrorMessage(fromUri, error);
                    } else {
                        broadcastError();
                    }
                    if (isCurrentCache || isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
}
