/*
 * Shows one playlist as a scrolling list with playback controls. It drives a bound AudioService
 * with start intents and reconciles download state through a bound AudioCacheService. onStart
 * binds both services and registers four local broadcast receivers, and onStop saves the playlist
 * when needed, cancels the sync task, unbinds and unregisters. The playlist is built at once from
 * resource arrays, or comes from Audio547872_PlaylistManager through load and expand broadcasts,
 * and is handed to the service when ids match. The context menu covers caching, playback, sharing,
 * ringtone setting through a write-settings and storage-permission round trip, and a track info
 * lookup shown through dialogs 3 and 2.
 */
package com.CalvoTra.Tembang.Terbaik.Pance.Pondaag;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

@SuppressWarnings({ "deprecation", "unused", })
public class Audio547872 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.OnItemClickListener, AudioListAdapter.OnItemContextMenuListener {
    private static boolean defaultFlag = true;
    // Shared by all instances; isParentReachable asks it whether a parent screen is reachable for
    // the "material" key.
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    // Background pass over every playlist row that makes each row's cache record agree with the
    // file on disk and with what the audio service is doing. It returns true when any record
    // changed, so onPostExecute can redraw the list. Its activity field must be set before
    // execute, which startCacheSync does, and onStop cancels it.
    final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {
        /**
         * Set by startCacheSync before execute; doInBackground reads the activity's playlist and
         * both service references directly through it.
         */
        Audio547872 activity;

        @Override
        protected final Boolean doInBackground(final Object[] params) {
            // Becomes true on the first record change and stays true, so one redraw covers all
            // changes of the pass.
            boolean updateViews = false;
            final Playlist playlist = this.activity.playlist;
            // Without a playlist or a bound cache service there is nothing to reconcile, and the
            // task returns false so no redraw happens.
            if (playlist != null && this.activity.cacheService != null) {
                // When the cache is disabled, every playable check below is false, so complete
                // records lose their complete flag and DOWNLOADED records fall back to NONE.
                final boolean offlineMode = NetworkChecker.isCacheEnabled();
                final boolean autoCacheMode = NetworkChecker.isAutoDownloadEnabled();
                if (this.activity.audioService != null) {
                    // playlistActive is true only when the service holds a playlist with this
                    // playlist's id; otherwise currentItem is AudioItem.empty(), which the rows
                    // are compared against instead of the service's item.
                    final boolean playlistActive = this.activity.playlist.hasSameId(this.activity.audioService.getPlaylist());
                    final AudioItem currentItem = playlistActive ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int nTracks = this.activity.playlist.size();
                    int t = 0;
                    // isCancelled is checked before each row, so cancel(true) from onStop ends the
                    // pass between rows instead of finishing the whole list.
                    while (t < nTracks && !this.isCancelled()) {
                        final AudioItem item = this.activity.playlist.getItem(t);
                        if (item != null) {
                            final String uri = item.uri;
                            final boolean isCurrentItem = item.isSameAs(currentItem);
                            // Only uris for which the cache service reports isDownloaded get the
                            // file checks and status corrections below.
                            if (this.activity.cacheService.isDownloaded(uri)) {
                                final CacheItem cacheItem = this.activity.cacheService.getItem(uri);
                                // A complete record stays complete only if the cache is enabled
                                // and a non-empty file name and the file at getCachePath exist.
                                // Example: cache enabled, file name set but the file deleted, so
                                // setComplete(uri, false) runs and a redraw is requested.
                                if (cacheItem.complete) {
                                    final boolean playable = offlineMode && this.activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(this.activity.cacheService.getCachePath(uri)).exists();
                                    if (!playable) {
                                        this.activity.cacheService.setComplete(uri, false);
                                        updateViews = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    final boolean playable = offlineMode && this.activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(this.activity.cacheService.getCachePath(uri)).exists();
                                    if (playable) {
                                        this.activity.cacheService.setComplete(uri, true);
                                    } else {
                                        this.activity.cacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                    }
                                    updateViews = true;
                                }
                                final CacheItem.CacheStatus status = cacheItem.status;
                                // With auto-download on, rows left in QUEUED are queued again, but
                                // only cacheable non-live items, since a live stream has no finite
                                // file to fetch.
                                if (autoCacheMode && status == CacheItem.CacheStatus.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        this.activity.cacheService.queueDownload(item.uri);
                                    }
                                } else if (status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING) {
                                    if (!playlistActive || !isCurrentItem) {
                                        this.activity.cacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
                                        updateViews = true;
                                    }
                                }
                            }
                            // The current row of the active playlist takes its status from the
                            // service: STREAMING or PLAYING while playing, PAUSED while paused.
                            // Any other service state leaves the record as it is.
                            if (playlistActive && isCurrentItem) {
                                CacheItem.CacheStatus status;
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        status = CacheItem.CacheStatus.STREAMING;
                                    } else {
                                        status = CacheItem.CacheStatus.PLAYING;
                                    }
                                    this.activity.cacheService.setStatus(uri, status);
                                    updateViews = true;
                                } else if (this.activity.audioService.isPaused()) {
                                    status = CacheItem.CacheStatus.PAUSED;
                                    this.activity.cacheService.setStatus(uri, status);
                                    updateViews = true;
                                }
                            }
                        }
                        ++t;
                    }
                } else {
                    // Without a bound audio service only the file checks run; no play, pause or
                    // queue statuses are touched because the current item cannot be known.
                    final int nTracks = this.activity.playlist.size();
                    int t = 0;
                    while (t < nTracks && !this.isCancelled()) {
                        final AudioItem item = this.activity.playlist.getItem(t);
                        if (item != null) {
                            final String uri = item.uri;
                            if (this.activity.cacheService.isDownloaded(uri)) {
                                final CacheItem cacheItem = this.activity.cacheService.getItem(uri);
                                if (cacheItem.complete) {
                                    final boolean playable = offlineMode && this.activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(this.activity.cacheService.getCachePath(uri)).exists();
                                    if (!playable) {
                                        this.activity.cacheService.setComplete(uri, false);
                                        updateViews = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    final boolean playable = offlineMode && this.activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(this.activity.cacheService.getCachePath(uri)).exists();
                                    if (playable) {
                                        this.activity.cacheService.setComplete(uri, true);
                                    } else {
                                        this.activity.cacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                    }
                                    updateViews = true;
                                }
                            }
                        }
                        ++t;
                    }
                }
            } else if (this.activity.playlist != null) {
                final AudioCacheService service = this.activity.cacheService;
            }
            return updateViews;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(final Boolean updateViews) {
            // Redraws only when the pass was not cancelled, something changed, and the list
            // exists; the whole data set is notified because any row may have changed.
            if (!this.isCancelled() && updateViews && this.activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    // True from cacheConnection's onServiceConnected until onStop or a disconnect.
    private boolean cacheBound;
    // Taken from the binder on connect. While it is null, the menu actions below fall back to
    // sending intents to AudioCacheService instead of calling it directly.
    private AudioCacheService cacheService;
    private boolean showShareAction;
    // Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
    private boolean retainingInstance;
    // The toolbar refresh item whose action view becomes a progress layout during expansion; null
    // before the menu exists or when the refresh item was removed.
    private MenuItem refreshMenuItem;
    private LocalBroadcastManager broadcastManager;
    // Last live-stream uri whose lookup failed; isNewUri refuses a new lookup for it. It survives
    // recreation under the key LastBad7Html.
    volatile String lastBadUri;
    // Records a refresh animation asked for before the menu item existed; onCreateOptionsMenu
    // starts it once the item is found.
    private boolean startProgressWhenReady;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private int displayRotation;
    // True while dialog 2 is meant to be visible. It is saved and restored, it makes
    // onPrepareDialog refill the views, and it forces a zero max age on the playlist load in
    // onCreate.
    boolean showingTrackInfo;
    // Last text passed to setTrackTitle; several checks compare it with the no_track string to
    // tell a placeholder from real text.
    private String statusText;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    // Whether the playlist has to be expanded by the playlist manager instead of being built from
    // the resource arrays at once; decides the load, restart and save paths.
    private boolean playlistExpandable;
    private int swatchColor;
    private View trackInfoView;
    // Vertical scroll of the track info dialog, captured on state save and reapplied by
    // refreshTrackInfoViews.
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    // Stream status block built by applyTrackInfo from a live-stream result; empty when there is
    // none, which hides that section.
    String trackInfoShoutcast;
    String trackInfoDescription;
    // Item whose info lookup is running. Non-null means a lookup is pending, and it is saved as
    // GettingTrackInfo so a recreated activity knows this.
    AudioItem trackInfoItem;
    // Running lookup task, kept so the progress dialog's cancel and onDestroy can cancel it.
    TrackInfoTask trackInfoTask;
    // Whether onCreateOptionsMenu keeps the refresh item; true for expandable playlists.
    private boolean needRefreshAction;
    // The playlist shown in the list. Load and expand broadcasts replace it, and
    // onServiceConnected swaps in the service's copy when the ids match.
    private Playlist playlist;
    private PlaybackMode playerType;
    private AudioCacheApi cacheApi;
    // At most one sync task per start: startCacheSync creates it only while this is null, and
    // onStop cancels it and clears it.
    private CacheSyncTask cacheSyncTask;
    // -1 until onCreate fills it from AdLevelProvider.getLevel; it is passed to
    // AdLevelProvider.getLabel for the fallback share text.
    int defaultColor;

    // Only the ringtone, notification and alarm types have a label; anything else throws, so
    // callers must translate request code 3 to the alarm type before calling.
    private String getRingtoneTypeLabel(final int ringtoneType) {
        final int resId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE: {
                resId = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                resId = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                resId = R.string.alarm_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
            }
        }
        return this.getString(resId);
    }

    // Request code of the pending ringtone request (1 ringtone, 2 notification, 3 alarm), or -1
    // when nothing is pending; it has to outlive the settings and permission round trips.
    private int pendingRequestCode;
    // Row position that the pending ringtone request applies to, or -1; onRequestPermissionsResult
    // reads it back.
    private int pendingItemIndex;
    // Builds share text for an item as the title followed by an optional parenthesized artist,
    // album and year and then a shareable uri. Example: title "Song", artist "A", no album, year
    // "1990" gives "Song (A, 1990)". A row without a title shares its raw uri, and a null item
    // gives an empty message. The result is always run through the listening_to format.
    private String buildNowPlayingText(final AudioItem item) {
        String message = "";
        if (item != null) {
            String nowPlaying = item.title;
            if (nowPlaying != null && nowPlaying.length() > 0) {
                final boolean haveArtist = item.artist != null && item.artist.length() > 0;
                final boolean haveAlbum = item.album != null && item.album.length() > 0;
                final boolean haveYear = item.year != null && item.year.length() > 0;
                // The parentheses appear only if at least one of artist, album or year is
                // non-empty, so a bare title stays bare.
                if (haveArtist || haveAlbum || haveYear) {
                    nowPlaying += " (";
                    if (haveArtist) {
                        nowPlaying += item.artist;
                        if (haveAlbum) {
                            nowPlaying = nowPlaying + ", " + item.album;
                        }
                        if (haveYear) {
                            nowPlaying = nowPlaying + ", " + item.year;
                        }
                    } else if (haveAlbum) {
                        nowPlaying += item.album;
                        if (haveYear) {
                            nowPlaying = nowPlaying + ", " + item.year;
                        }
                    } else if (haveYear) {
                        nowPlaying += item.year;
                    }
                    nowPlaying += ")";
                }
                // A shareable uri is appended after a space, giving for example "Song (A, 1990) "
                // followed by the uri.
                if (item.hasShareableUri()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += item.uri;
                }
                message = nowPlaying;
            } else {
                // Without a title the uri itself becomes the message, whether or not it counts as
                // shareable.
                final String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    message = item.uri;
                }
            }
        }
        return this.getString(R.string.listening_to, new Object[] {
                message
        });
    }

    // The position is kept in pendingItemIndex for startSetRingtone. The request code picks the
    // ringtone type: 1, 2 and 3 map to the ringtone, notification and alarm types. Both pending
    // values are reset to -1 once the request is finished or abandoned.
    private void requestStoragePermissionAndSet(final int requestCode, final int position) {
        this.pendingRequestCode = requestCode;
        this.pendingItemIndex = position;
        // When the permission is already granted, the ringtone is set at once
        // without a permission round trip.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED) {
            switch (this.pendingRequestCode) {
                case 1: {
                    this.startSetRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    this.startSetRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    this.startSetRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
                }
                default: {
                    break;
                }
            }
            this.pendingRequestCode = -1;
            this.pendingItemIndex = -1;
        }
        else {
            // The rationale check is true after an earlier denial. The user then sees an
            // explanation first, and OK asks again using pendingRequestCode as the request code,
            // so the answer arrives as 1, 2 or 3.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialog, final int which) {
                        switch (which) {
                            // Any button other than BUTTON_POSITIVE, like a
                            // cancel, drops the pending request so a later result cannot act on
                            // it.
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Audio547872.this, new String[] {
                                        "android.permission.WRITE_EXTERNAL_STORAGE"
                                }, Audio547872.this.pendingRequestCode);
                                return;
                            }
                            default: {
                                Audio547872.this.pendingRequestCode = -1;
                                Audio547872.this.pendingItemIndex = -1;
                                return;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        Audio547872.this.pendingRequestCode = -1;
                        Audio547872.this.pendingItemIndex = -1;
                    }
                });
            }
            else {
                // With no rationale to show, the system prompt comes at once; the answer arrives
                // in onRequestPermissionsResult with the same request code.
                ActivityCompat.requestPermissions(this, new String[] {
                        "android.permission.WRITE_EXTERNAL_STORAGE"
                }, requestCode);
            }
        }
    }

    // Asks the playlist manager service to load the saved playlist file, passing maxAge in
    // milliseconds. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast
    // handled by PlaylistManagerReceiver.
    private void startPlaylistLoad(final long maxAge) {
        final Intent loadIntent = new Intent("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.Audio547872.PlaylistManager.action.LOAD", null, this, Audio547872_PlaylistManager.class);
        loadIntent.putExtra("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.PlaylistManager.extra.FILENAME", "Audio547872_playlist.json");
        loadIntent.putExtra("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        this.startService(loadIntent);
    }

    // Fills the trackInfo fields that dialog 2 shows. The check against AudioLoadResult.empty() is
    // by reference. A real result adds the song title under the item title and builds the stream
    // status block. Artist, album and year are always cleared, so refreshTrackInfoViews hides
    // those sections.
    private void applyTrackInfo(final AudioItem item, final AudioLoadResult parseResult) {
        String statusString = "";
        if (parseResult != null && parseResult != AudioLoadResult.empty()) {
            final String lineSeparator = System.getProperty("line.separator");
            this.trackInfoTitle = item.title;
            // Two line separators put the stream's song title below the item title. Example: item
            // "Radio X" and song "Tune" give "Radio X", a blank line, then "Tune".
            if (parseResult.getSongTitle().length() > 0) {
                this.trackInfoTitle = this.trackInfoTitle + lineSeparator + lineSeparator + parseResult.getSongTitle();
            }
            // One status line each: online or offline (any nonzero streamStatus counts as online),
            // current and unique listeners, peak listeners, maximum listeners and bitrate.
            statusString = this.getString(parseResult.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator + this.getString(R.string.metadata_current_listeners, new Object[] {
                    parseResult.currentListeners, parseResult.uniqueListeners
            }) + lineSeparator + this.getString(R.string.metadata_peak_listeners, new Object[] {
                    parseResult.peakListeners
            }) + lineSeparator + this.getString(R.string.metadata_max_listeners, new Object[] {
                    parseResult.maxListeners
            }) + lineSeparator + this.getString(R.string.metadata_bitrate, new Object[] {
                    parseResult.bitrate
            });
        }
        else {
            this.trackInfoTitle = item.title;
        }
        this.trackInfoShoutcast = statusString;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    // Completion callback of a lookup. It clears the task and the item first, so a state save no
    // longer reports a pending fetch, and then does the dialog work on the activity's handler.
    // Nothing is shown when the handler is null.
    void showTrackInfo(final AudioItem item, final AudioLoadResult parseResult) {
        Audio547872.this.trackInfoTask = null;
        Audio547872.this.trackInfoItem = null;
        if (Audio547872.this.handler != null) {
            // The empty result follows a failed lookup: that toasts, and lastBadUri makes the
            // next request show the dialog without the stream block.
            if (parseResult == AudioLoadResult.empty()) {
                Audio547872.this.handler.post(new Audio547872ErrorRunnable(this));
                return;
            }
            // Removing dialog 3 rather than dismissing it makes the next showDialog(3) create it
            // again, which runs onPrepareDialog again and starts a new lookup.
            Audio547872.this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio547872.this.removeDialog(3);
                    Audio547872.this.applyTrackInfo(item, parseResult);
                    Audio547872.this.trackInfoScrollY = 0;
                    Audio547872.this.showingTrackInfo = true;
                    Audio547872.this.showDialog(2);
                }
            });
        }
    }

    // Clears the running lookup, so a state save no longer records a fetch in progress.
    void clearTrackInfo() {
        this.trackInfoTask = null;
        this.trackInfoItem = null;
    }

    // New info starts scrolled to the top.
    void prepareTrackInfoDialog() {
        this.trackInfoScrollY = 0;
    }

    // A null uri is never new, and neither is the uri of the last failed lookup; any other uri is.
    private boolean isNewUri(final String uri) {
        return uri != null && !uri.equals(this.lastBadUri);
    }

    // True only with the cache service bound, a non-empty uri, and a file at the service's cache
    // path for that uri.
    private boolean isCacheFilePresent(final String uri) {
        return this.cacheService != null && uri != null && uri.length() > 0 && new File(this.cacheService.getCachePath(uri)).exists();
    }

    // Context menu group ids. onItemContextMenu adds each entry with one of these as the group and
    // the row position as the item id, and onContextItemSelected switches on the group.
    private static final int MENU_ITEM_CREATE_RINGTONE = 1;
    private static final int MENU_ITEM_CREATE_NOTIFICATION = 2;
    private static final int MENU_ITEM_CREATE_ALARM = 3;
    private static final int MENU_ITEM_SHARE_TRACK = 4;
    private static final int MENU_ITEM_TRACK_INFO = 6;
    private static final int MENU_ITEM_CACHE_ADD = 11;
    private static final int MENU_ITEM_CACHE_QUEUE_ADD = 12;
    private static final int MENU_ITEM_CACHE_QUEUE_REMOVE = 13;
    private static final int MENU_ITEM_PLAY = 14;
    private static final int MENU_ITEM_PLAYLIST_SELECT = 15;
    private static final int MENU_ITEM_PAUSE = 16;
    private static final int MENU_ITEM_STOP = 17;
    private static final int MENU_ITEM_RESET = 18;
    private static final int MENU_ITEM_CACHE_DELETE = 19;
    // Used on API 23 and later when the app cannot write system settings. It keeps the request,
    // then OK opens the system write-settings screen for this package with request code 50, and
    // onActivityResult continues once the user is back. Cancel, or closing the dialog, clears both
    // pending values.
    private void requestWriteSettingsPermission(final int requestCode, final int position) {
        this.pendingRequestCode = requestCode;
        this.pendingItemIndex = position;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialog, final int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.CalvoTra.Tembang.Terbaik.Pance.Pondaag"));
                        Audio547872.this.startActivityForResult(intent, 50);
                        return;
                    }
                    default: {
                        Audio547872.this.pendingRequestCode = -1;
                        Audio547872.this.pendingItemIndex = -1;
                        return;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialog) {
                Audio547872.this.pendingRequestCode = -1;
                Audio547872.this.pendingItemIndex = -1;
            }
        });
    }

    // Prepares a freshly loaded playlist so the service keeps its place, then hands it to the
    // service. If the service's playlist differs from the shown one and also has another id than
    // the loaded one, the method returns without touching the service. With no service playlist,
    // the loaded one is handed over as it is.
    private void syncPlaylistFromService(final Playlist loadedPlaylist) {
        if (this.audioService != null && loadedPlaylist != null) {
            final Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.logState();
                if (!servicePlaylist.matches(this.playlist)) {
                    if (!servicePlaylist.hasSameId(loadedPlaylist)) {
                        return;
                    }
                    // The service's index is reused if it points at the service's current item.
                    // Otherwise the current item is looked up in the loaded list, first with
                    // indexOf and then by uri. Example: service index -1, current uri found at row
                    // 4 of the loaded list, so row 4 becomes current.
                    int i = servicePlaylist.getCurrentIndex();
                    if (i == -1 || !AudioItem.areSame(servicePlaylist.getItem(i), this.audioService.getCurrentItem())) {
                        final AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            i = loadedPlaylist.indexOf(currentItem);
                            if (i == -1) {
                                i = loadedPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            i = -1;
                        }
                    }
                    // An index that is still -1 or out of range leaves the loaded playlist's own
                    // current index untouched.
                    if (loadedPlaylist.isValidIndex(i)) {
                        loadedPlaylist.setCurrentIndex(i);
                    }
                }
                // The loaded copy takes the service's player state, so the rows show the right
                // playing state once it replaces the service's list.
                loadedPlaylist.playerState = this.audioService.getState();
            }
            this.audioService.setPlaylist(loadedPlaylist);
            this.audioService.startPosition = 0;
        }
    }

    // Both buttons share okListener, which tells them apart by the which argument (BUTTON_POSITIVE
    // versus anything else); cancelListener covers closing by back or outside touch.
    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener okListener, final DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, okListener)
        .setNegativeButton(android.R.string.cancel, okListener)
        .setOnCancelListener(cancelListener)
        .create().show();
    }

    // One Toast is reused, so quick successive messages replace each other instead of queueing.
    // Empty messages are skipped.
    private void showToast(final String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    // Sets activeColor and inactiveColor and tints the controls with them. A color of -1 means
    // take the text color of the toolbar theme. If that theme attribute does not resolve,
    // activeColor keeps its earlier value. inactiveColor is derived from activeColor through the
    // toolbar theme when there is one, or equals activeColor otherwise.
    private void applyThemeColors(int color) {
        int toolbarTheme;
        if (color == -1) {
            toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                final int toolbarSwatch = ThemeUtils.resolveTheme(this, toolbarTheme);
                color = ThemeUtils.getTextColor(toolbarSwatch);
                this.activeColor = color;
            }
        }
        else {
            this.activeColor = color;
        }
        this.inactiveColor = this.activeColor;
        toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            final int toolbarSwatch = ThemeUtils.resolveTheme(this, toolbarTheme);
            this.inactiveColor = ThemeUtils.getInactiveColor(toolbarSwatch, this.activeColor);
        }
        // Play, pause, prev, next, the title and both time labels take the active color; the
        // shuffle and repeat icons take the inactive one until updateShuffleIndicator and
        // updateRepeatIndicator recolor them by mode.
        final ImageView playIcon = (ImageView)this.findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseIcon = (ImageView)this.findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView songName = (TextView)this.findViewById(R.id.track_title);
        if (songName != null) {
            songName.setTextColor(this.activeColor);
        }
        final TextView currentTime = (TextView)this.findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(this.activeColor);
        }
        final ImageView prevIcon = (ImageView)this.findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView nextIcon = (ImageView)this.findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView shuffleIndicator = (ImageView)this.findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeatIndicator = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView totalTime = (TextView)this.findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(this.activeColor);
        }
    }

    // Checks run in this order: external storage mounted, a playlist present, a valid index, not a
    // live stream, and not a ringtone on a device without telephony. Each failure shows a long
    // toast and starts nothing.
    private void startSetRingtone(final int position, final int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (this.playlist != null) {
                AudioItem item = null;
                if (this.playlist.isValidIndex(position)) {
                    item = this.playlist.getItem(position);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, new Object[] {
                                this.getRingtoneTypeLabel(ringtoneType)
                        }), Toast.LENGTH_LONG).show();
                    }
                    else if (!this.hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        // SetRingtoneService does the work; it gets the item, the playlist's asset
                        // folder (for items stored as assets) and the ringtone type, and reports
                        // back through the RINGTONE_SET and ERROR broadcasts.
                        final Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                        setRingtoneIntent.putExtra("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.SetRingtoneService.AUDIO_ITEM", item);
                        setRingtoneIntent.putExtra("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.SetRingtoneService.AUDIO_FOLDER", this.playlist.assetFolder);
                        setRingtoneIntent.putExtra("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        this.startService(setRingtoneIntent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, new Object[] {
                    this.getRingtoneTypeLabel(ringtoneType)
            }), Toast.LENGTH_LONG).show();
        }
    }

    // Looks the label up once and caches it; onStop does not clear this cache, unlike titleView
    // and seekBar.
    private void setTotalTimeText(final String timeString) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(timeString);
        }
    }

    // statusText is recorded even when the view is missing, so state saving and the placeholder
    // checks still see the latest text.
    private void setTrackTitle(final String title) {
        this.statusText = title;
        if (this.titleView == null) {
            this.titleView = (TextView)this.findViewById(R.id.track_title);
        }
        if (this.titleView != null) {
            this.titleView.setText(title);
        }
    }

    // Plays a row: marks it current in the activity's playlist, hands the playlist to the service
    // and sends the play action with the row index. The row must resolve through the adapter and
    // the service reference must be set, or nothing is sent. recyclerView has to exist, which
    // onCreate guarantees.
    private void playTrack(final int position) {
        if (Audio547872.this.playlist != null) {
            Audio547872.this.playlist.setCurrentIndex(position);
        }
        final AudioListAdapter adapter = (AudioListAdapter)Audio547872.this.recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(position);
        }
        if (item != null && Audio547872.this.audioService != null) {
            Audio547872.this.audioService.setPlaylist(Audio547872.this.playlist);
            Audio547872.this.audioService.startPosition = 0;
            Audio547872.this.audioService.setRestoring(false);
            final Intent intent = new Intent(Audio547872.this.audioService.getPlayAction(), null, this, Audio547872.this.audioService.getClass());
            intent.putExtra("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.extra.TRACK_INDEX", position);
            Audio547872.this.startService(intent);
            // Dropping the cached title view makes the next setTrackTitle look it up again.
            Audio547872.this.titleView = null;
            // If the service is not bound yet, binding with Context.BIND_AUTO_CREATE
            // follows the start request, and bindRequested stops onStart from binding a second
            // time. Once bound, only the seek bar needs refreshing.
            if (!Audio547872.this.serviceBound) {
                Audio547872.this.bindRequested = true;
                Audio547872.this.bindService(intent, Audio547872.this.audioConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                this.updateSeekBar();
            }
        }
    }

    private void setCurrentTimeText(final String timeString) {
        if (Audio547872.this.currentTimeView == null) {
            Audio547872.this.currentTimeView = (TextView)Audio547872.this.findViewById(R.id.time_current);
        }
        if (Audio547872.this.currentTimeView != null) {
            Audio547872.this.currentTimeView.setText(timeString);
        }
    }

    // Zeroes the seek bar and the elapsed label; used when the service reports Stopped.
    private void resetPlaybackProgress() {
        if (Audio547872.this.seekBar == null) {
            Audio547872.this.seekBar = (SeekBar)Audio547872.this.findViewById(R.id.seekbar);
        }
        if (Audio547872.this.seekBar != null) {
            Audio547872.this.seekBar.setProgress(0);
        }
        Audio547872.this.setCurrentTimeText("0:00");
    }

    // True between audioConnection's onServiceConnected and onServiceDisconnected or onStop.
    private boolean serviceBound;
    // Set when a bind call is issued and not yet answered. onStart does not bind again while it is
    // set, and onStop uses it to unbind even before a connection arrived. It is cleared in onStop.
    private boolean bindRequested;
    private AudioService audioService;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    // These four flags are all set true in the constructor; each gates both the context menu entry
    // and its handler.
    private boolean ringtoneEnabled;
    private boolean notificationEnabled;
    private boolean alarmEnabled;
    private boolean shareEnabled;
    private ImageButton playButton;
    private ImageButton pauseButton;
    // When set, the first track plays once the playlist and the service are both ready; onCreate
    // clears it, and onServiceConnected and refreshPlaylistView clear it after acting on it.
    private boolean autoPlayPending;
    // Created in the constructor, so it posts onto the thread that builds the activity; track info
    // results use it to reach the dialogs.
    private final Handler handler;
    // Row requested through the AutoPlayTrack intent extra, -1 for none. Whichever of
    // onServiceConnected and refreshPlaylistView first has both the playlist and the service plays
    // it and resets it to -1.
    private int autoPlayTrack;

    // Connection to the audio service. On connect it refreshes the controls, settles which copy of
    // the playlist both sides use, runs any pending autoplay, redraws the mode icons and starts
    // the cache sync.
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName className, final IBinder service) {
            Audio547872.this.audioService = (AudioService)((LocalBinder)service).serviceRef.get();
            Audio547872.this.serviceBound = true;
            Audio547872.this.updateSeekBar();
            // Blinking the elapsed time marks a paused track, and only for this activity's
            // playlist.
            if (Audio547872.this.audioService != null && Audio547872.this.isPlayingCurrentPlaylist() && Audio547872.this.audioService.getState() == AudioService.State.Paused) {
                Audio547872.this.startBlinking();
            }
            if (Audio547872.this.playlist != null && Audio547872.this.audioService != null) {
                final Playlist servicePlaylist = Audio547872.this.audioService.getPlaylist();
                // Three cases. The service has a non-empty playlist with the same id: the activity
                // adopts the service's copy so the list shows its live order and index. It has
                // none or an empty one: the activity's playlist is handed over. It has another
                // non-empty playlist: neither side changes.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (Audio547872.this.playlist.hasSameId(servicePlaylist)) {
                        Audio547872.this.playlist = servicePlaylist;
                        Audio547872.this.audioService.startPosition = 0;
                        Audio547872.this.audioService.setRestoring(false);
                        final AudioListAdapter adapter = (AudioListAdapter)Audio547872.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    Audio547872.this.audioService.setPlaylist(Audio547872.this.playlist);
                    Audio547872.this.audioService.startPosition = 0;
                    Audio547872.this.audioService.setRestoring(false);
                }
                if (Audio547872.this.autoPlayTrack >= 0) {
                    Audio547872.this.playTrack(Audio547872.this.autoPlayTrack);
                    Audio547872.this.autoPlayTrack = -1;
                    Audio547872.this.autoPlayPending = false;
                }
                else if (Audio547872.this.autoPlayPending) {
                    Audio547872.this.playTrack(0);
                    Audio547872.this.autoPlayPending = false;
                }
            }
            Audio547872.this.updateShuffleIndicator(Audio547872.this.getShuffleMode());
            Audio547872.this.updateRepeatIndicator(Audio547872.this.getRepeatMode());
            // Cache sync needs both services; whichever connection completes last actually starts
            // it, because startCacheSync checks for both.
            Audio547872.this.startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(final ComponentName componentName) {
            // Only the flag is cleared; the audioService reference stays until onDestroy.
            Audio547872.this.serviceBound = false;
        }
    };
    // Connection to the cache service. It selects the shared cache file audio_cache.dat and calls
    // mergeAndDelete with this screen's own cache file name, then starts the cache sync.
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName componentName, final IBinder service) {
            Audio547872.this.cacheService = (AudioCacheService)((LocalBinder)service).serviceRef.get();
            Audio547872.this.cacheBound = true;
            Audio547872.this.cacheService.setCurrentFile("audio_cache.dat");
            Audio547872.this.cacheService.mergeAndDelete("Audio547872_cache.dat");
            Audio547872.this.startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(final ComponentName componentName) {
            // cacheApi is dropped with the binding so it is not used against a disconnected service.
            Audio547872.this.cacheBound = false;
            Audio547872.this.cacheApi = null;
        }
    };
    // Both colors start from the constructor's constant and are replaced by applyThemeColors.
    private int activeColor;
    private int inactiveColor;
    // Must match the literal request code 50 that requestWriteSettingsPermission passes to
    // startActivityForResult.
    private static final int REQUEST_WRITE_SETTINGS_FOR_RINGTONE = 50;
    private BlinkHelper blinker;
    // Blink phase: each blinker run shows or hides the elapsed-time label according to this flag
    // and then flips it.
    private boolean titleVisible;
    private Toast toast;
    // Created in the constructor. It copies the service position to the seek bar once per second
    // and stops rescheduling itself when playback stops.
    private Runnable progressUpdater;

    // True only with the service bound and holding a playlist whose id equals this one's; most
    // controls act on the service only when this holds.
    private boolean isPlayingCurrentPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.hasSameId(this.audioService.getPlaylist());
    }

    // Below API 23 (M) writing system settings needs no special access, so this is always true
    // there.
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    // A missing TelephonyManager counts as having telephony. Otherwise phone type
    // PHONE_TYPE_NONE means no telephony.
    private boolean hasTelephony() {
        final TelephonyManager manager = (TelephonyManager)this.getSystemService("phone");
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    // "mounted" is the value of Environment.MEDIA_MOUNTED, so this is true only when external
    // storage is readable and writable.
    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    private void startBlinking() {
        if (this.blinker != null) {
            this.blinker.start();
        }
    }

    // If the menu does not exist yet, the wish is remembered in startProgressWhenReady and
    // onCreateOptionsMenu starts the animation later.
    private void startRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.refresh_progress);
            this.startProgressWhenReady = false;
        } else {
            this.startProgressWhenReady = true;
        }
    }

    // Clears both the visible animation and any pending request for one.
    private void stopRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, null);
        }
        this.startProgressWhenReady = false;
    }

    // The pause button shows only when playing and the service holds this activity's playlist.
    // Otherwise play shows. The other one is GONE, so exactly one of the two is
    // visible.
    private void updatePlayPauseButtons(final boolean playing) {
        final boolean showPause = playing && this.isPlayingCurrentPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // Syncs the seek bar, time labels, title and play/pause buttons with the service. It looks the
    // seek bar up again every time, because onStop clears the field. When the service is not
    // playing this playlist, everything resets to zero and the no_track title, blinking stops and
    // the list redraws.
    private void updateSeekBar() {
        this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && this.isPlayingCurrentPlaylist()) {
                this.seekBar.setEnabled(true);
                // Until the player is prepared, its duration and position are not used, so the bar
                // stays at 0.
                if (this.audioService.isPrepared()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is replaced with the service's text only if there is no view yet,
                    // no text, or the placeholder; a blank or error title set by a broadcast is
                    // kept.
                    if (this.titleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    final int progress = this.audioService.getCurrentPosition();
                    String timeString = "0:00";
                    // A position of -1 means unknown, and shows as 0 with "0:00". Otherwise the
                    // bar and the label both use the service's position, in the same units as the
                    // duration that set the bar's maximum.
                    if (progress != -1) {
                        this.seekBar.setProgress(progress);
                        timeString = TimeFormatter.format(progress);
                    } else {
                        this.seekBar.setProgress(0);
                    }
                    this.setCurrentTimeText(timeString);
                    final int totalTime = this.audioService.getDuration();
                    if (totalTime != -1) {
                        timeString = TimeFormatter.format(totalTime);
                    }
                    else {
                        timeString = "0:00";
                    }
                    this.setTotalTimeText(timeString);
                    // Only a playing service starts the once-per-second progressUpdater; a paused
                    // or prepared-but-idle player keeps a fixed position.
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                // The listener is installed again on each call. Drags seek the service only while
                // it plays this playlist, but the elapsed label follows the thumb in any case.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                        if (fromUser && Audio547872.this.audioService != null) {
                            if (Audio547872.this.isPlayingCurrentPlaylist()) {
                                Audio547872.this.audioService.seekTo(progress);
                            }
                            Audio547872.this.setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(final SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(final SeekBar seekBar) {
                    }
                });
                this.updatePlayPauseButtons(this.audioService.isPlaying());
            } else {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                this.updatePlayPauseButtons(false);
                this.setCurrentTimeText("0:00");
                this.setTotalTimeText("0:00");
                this.setTrackTitle(this.getString(R.string.no_track));
                this.stopBlinking();
                final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    // The intent carries only the file name, so the playlist itself is handed to the manager
    // through setCurrentPlaylist before the service is started.
    private void savePlaylist() {
        final Intent savePlaylistIntent = new Intent("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.Audio547872.PlaylistManager.action.SAVE", null, this, Audio547872_PlaylistManager.class);
        savePlaylistIntent.putExtra("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.PlaylistManager.extra.FILENAME", "Audio547872_playlist.json");
        Audio547872_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(savePlaylistIntent);
    }

    // Reconciles the rows' cache states once per start, when the playlist and both services are
    // there.
    private void startCacheSync() {
        // Requiring a null cacheSyncTask keeps a second pass from starting while one runs. Since
        // the field is cleared only in onStop, each start gets at most one pass.
        if (this.cacheSyncTask == null && this.playlist != null && this.audioService != null && this.cacheService != null) {
            this.cacheSyncTask = new CacheSyncTask();
            this.cacheSyncTask.activity = this;
            this.cacheSyncTask.execute();
        }
    }

    private void updateModeIndicators() {
        this.updateShuffleIndicator(this.getShuffleMode());
        this.updateRepeatIndicator(this.getRepeatMode());
    }

    // Needs both the blinker and the label; the label is made visible so that stopping halfway
    // through a blink never leaves it hidden.
    private void stopBlinking() {
        if (this.blinker != null && this.currentTimeView != null) {
            this.blinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void onItemClick(final int position) {
        // Negative positions, such as RecyclerView.NO_POSITION for a row being removed, are
        // ignored.
        if (position < 0) {
            return;
        }
        this.playTrack(position);
        this.getAnalyticsEventName();
        this.getActivityTitleForAnalytics();
    }

    // Group ids are the MENU_ITEM constants and item ids are the row position, matching the
    // decoding in onContextItemSelected. Track info is offered only for a real item, the
    // ringtone entry only on devices with telephony, and the cache actions for a cacheable track.
    @Override
    public final void onItemContextMenu(final ContextMenu menu, final int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            final AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_ITEM_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneEnabled && this.hasTelephony()) {
                menu.add(MENU_ITEM_CREATE_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationEnabled) {
                menu.add(MENU_ITEM_CREATE_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled) {
                menu.add(MENU_ITEM_CREATE_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                menu.add(MENU_ITEM_SHARE_TRACK, position, 0, R.string.audio_context_menu_share);
            }
            // Cache actions fit the track's cache record (known only with the cache service bound)
            // and whether the track is the current one of the service's playlist, as the handlers
            // in onContextItemSelected require.
            if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                // Without the cache service the record is CacheItem.empty(), so the entries below
                // depend only on that empty record's status and complete flag.
                final CacheItem cacheItem = this.cacheService != null ? this.cacheService.getItem(item.uri) : CacheItem.empty();
                final boolean isCurrent = this.isPlayingCurrentPlaylist() && this.playlist.isCurrent(position);
                // A track that is queued or downloading offers cancel, and only when the cache
                // service can be called directly; any other incomplete track offers download and
                // play, or download only.
                if (cacheItem.status == CacheItem.CacheStatus.QUEUED || cacheItem.status == CacheItem.CacheStatus.DOWNLOADING) {
                    if (this.cacheService != null) {
                        menu.add(MENU_ITEM_CACHE_QUEUE_REMOVE, position, 0, R.string.audio_context_menu_cancel_download);
                    }
                }
                else if (!cacheItem.complete) {
                    menu.add(MENU_ITEM_CACHE_ADD, position, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(MENU_ITEM_CACHE_QUEUE_ADD, position, 0, R.string.audio_context_menu_download);
                }
                // For the current track of a service that is not stopped, a playing track offers
                // pause and a paused one offers play, both along with stop; any other track gets a
                // plain play entry.
                if (isCurrent && !this.audioService.isStopped()) {
                    if (this.audioService.isPlaying()) {
                        menu.add(MENU_ITEM_PAUSE, position, 0, R.string.audio_context_menu_pause);
                    }
                    else {
                        menu.add(MENU_ITEM_PLAYLIST_SELECT, position, 0, R.string.audio_context_menu_play);
                    }
                    menu.add(MENU_ITEM_STOP, position, 0, R.string.audio_context_menu_stop);
                }
                else {
                    menu.add(MENU_ITEM_PLAY, position, 0, R.string.audio_context_menu_play);
                }
                // Reset is offered when the service is bound and the track is current (it can
                // seek) or the cache service is bound (it can clear the saved position), as the
                // MENU_ITEM_RESET handler requires.
                if (this.audioService != null && (isCurrent || this.cacheService != null)) {
                    menu.add(MENU_ITEM_RESET, position, 0, R.string.audio_context_menu_reset_position);
                }
                if (cacheItem.complete) {
                    menu.add(MENU_ITEM_CACHE_DELETE, position, 0, R.string.audio_context_menu_delete_cached_file);
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio547872_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared checker with this activity and the "material" key.
        return Audio547872.parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    // Handles only the return from the write-settings screen (request 50). If access is now
    // granted and a ringtone request is still pending, the flow continues with the storage
    // permission step using the saved code and row; if access is still missing, the pending
    // request is dropped. Every result also goes to super.
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS_FOR_RINGTONE) {
            if (this.canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingItemIndex != -1) {
                    this.requestStoragePermissionAndSet(this.pendingRequestCode, this.pendingItemIndex);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    // Handles the transport and mode buttons. Play hands this playlist to the service and plays
    // its current row, or row 0 with no playlist. Pause and stop only send the service action.
    // Prev and next drive the service only while it plays this playlist; otherwise they move the
    // local current row and redraw, so the highlight moves without starting playback.
    @Override
    public void onClick(final View view) {
        if (view != null) {
            final int viewId = view.getId();
            if (viewId == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startPosition = 0;
                    final Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    playIntent.putExtra("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.extra.TRACK_INDEX", (this.playlist != null) ? this.playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.extra.PLAYER_TYPE", 0);
                    this.startService(playIntent);
                    this.getAnalyticsEventName();
                    this.getActivityTitleForAnalytics();
                }
            }
            else if (viewId == R.id.pause) {
                if (this.audioService != null) {
                    final Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    this.startService(pauseIntent);
                }
            }
            else if (viewId == R.id.stop) {
                if (this.audioService != null) {
                    final Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(stopIntent);
                }
            }
            else if (viewId == R.id.prev) {
                if (this.isPlayingCurrentPlaylist()) {
                    final Intent backIntent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
                    this.startService(backIntent);
                }
                else if (this.playlist != null) {
                    this.playlist.previous();
                    final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (viewId == R.id.next) {
                if (this.isPlayingCurrentPlaylist()) {
                    final Intent forwardIntent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                    this.startService(forwardIntent);
                }
                else if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (viewId == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, with a toast saying which is now
                // active.
                if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                }
                else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (viewId == R.id.indicator_repeat) {
                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, toasting
                // the new mode each time.
                final Playlist.RepeatMode mode = this.getRepeatMode();
                switch (mode) {
                    case OFF: {
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        }
    }

    // The item id carries the row position and the group id the action, as onItemContextMenu
    // encodes them. A position of -1 and unknown groups go to super; every handled group returns
    // true even when its guards let nothing happen.
    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        final int position = menuItem.getItemId();
        if (position != -1) {
            switch (menuItem.getGroupId()) {
                // Download and play: builds a PendingIntent that will make AudioService play this
                // row once the file is cached. It carries the playlist id, the manager's action
                // prefix, the title and a second PendingIntent that reloads the playlist file,
                // then asks the cache service to download with autoplay.
                case MENU_ITEM_CACHE_ADD: {
                    if (this.playlist != null) {
                        final AudioItem item = this.playlist.getItem(position);
                        if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                            final int itemIndex = position;
                            // Each PendingIntent gets a fresh request code. Extras are not part of
                            // PendingIntent matching, so with a reused code and flags 0 an older
                            // autoplay intent, with another track index, would be returned
                            // instead.
                            final int requestCode = RequestCodeGenerator.next();
                            final Playlist localPlaylist = this.playlist;
                            final String trackTitle = item.title;
                            final Intent autoPlayIntent = new Intent("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.audio.action.PLAY", null, this, AudioService.class);
                            autoPlayIntent.putExtra("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.extra.TRACK_INDEX", itemIndex);
                            autoPlayIntent.putExtra("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.extra.PLAYER_TYPE", 0);
                            if (localPlaylist != null) {
                                autoPlayIntent.putExtra("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.extra.PLAYLIST_ID", localPlaylist.id);
                            }
                            autoPlayIntent.putExtra("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.extra.PLAYLIST_MANAGER_PREFIX", Audio547872_PlaylistManager.getActionPrefix());
                            if (trackTitle != null && !trackTitle.isEmpty()) {
                                autoPlayIntent.putExtra("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.extra.TITLE", trackTitle);
                            }
                            final Intent loadIntent = Audio547872_PlaylistManager.createLoadIntent(this, "Audio547872_playlist.json");
                            final PendingIntent loadPendingIntent = PendingIntent.getService(this, RequestCodeGenerator.next(), loadIntent, 0);
                            autoPlayIntent.putExtra("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
                            final PendingIntent autoPlayPendingIntent = PendingIntent.getService(this, requestCode, autoPlayIntent, 0);
                            if (autoPlayPendingIntent != null) {
                                // With the cache service bound it is called directly; otherwise a
                                // DOWNLOAD intent carries the uri, AUTOPLAY true and the same
                                // autoplay PendingIntent.
                                if (this.cacheService != null) {
                                    this.cacheService.download(item.uri, false, true, autoPlayPendingIntent);
                                }
                                else {
                                    final Intent downloadIntent = new Intent("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.extra.FROM_URI", item.uri);
                                    downloadIntent.putExtra("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.extra.AUTOPLAY_INTENT", autoPlayPendingIntent);
                                    this.startService(downloadIntent);
                                }
                                this.getAnalyticsEventName();
                                this.getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }
                // Deletes the cached file for the row, directly when the service is bound or with
                // a DELETE intent otherwise.
                case MENU_ITEM_CACHE_DELETE: {
                    if (this.playlist != null) {
                        final AudioItem item = this.playlist.getItem(position);
                        if (item != null) {
                            if (this.cacheService != null) {
                                this.cacheService.deleteCache(item.uri);
                            }
                            else {
                                final Intent deleteIntent = new Intent("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.extra.FROM_URI", item.uri);
                                this.startService(deleteIntent);
                            }
                        }
                    }
                    break;
                }
                // Queues a download without autoplay; the unbound path sends the same DOWNLOAD
                // action as download-and-play, with AUTOPLAY false and no PendingIntent.
                case MENU_ITEM_CACHE_QUEUE_ADD: {
                    if (this.playlist != null) {
                        final AudioItem item = this.playlist.getItem(position);
                        if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                            if (this.cacheService != null) {
                                this.cacheService.queueDownload(item.uri);
                            }
                            else {
                                final Intent queueIntent = new Intent("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                queueIntent.putExtra("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.extra.FROM_URI", item.uri);
                                queueIntent.putExtra("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.extra.AUTOPLAY", false);
                                this.startService(queueIntent);
                            }
                        }
                    }
                    break;
                }
                // Cancelling needs the bound service, which matches the menu offering this entry
                // only in that case.
                case MENU_ITEM_CACHE_QUEUE_REMOVE: {
                    if (this.playlist != null && this.cacheService != null) {
                        final AudioItem item = this.playlist.getItem(position);
                        if (item != null) {
                            this.cacheService.cancelDownload(item.uri);
                        }
                    }
                    break;
                }
                case MENU_ITEM_PLAY:
                case MENU_ITEM_PLAYLIST_SELECT: {
                    this.playTrack(position);
                    this.getAnalyticsEventName();
                    this.getActivityTitleForAnalytics();
                    break;
                }
                case MENU_ITEM_PAUSE: {
                    // Pause and stop act only if the service holds this playlist and the row is
                    // its current one, so a stale menu cannot stop another track.
                    if (this.audioService != null && this.playlist != null && this.playlist.hasSameId(this.audioService.getPlaylist()) && this.playlist.isCurrent(position)) {
                        this.audioService.startPosition = 0;
                        this.audioService.setRestoring(false);
                        final Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                        this.startService(pauseIntent);
                    }
                    break;
                }
                case MENU_ITEM_STOP: {
                    if (this.audioService != null && this.playlist != null && this.playlist.hasSameId(this.audioService.getPlaylist()) && this.playlist.isCurrent(position)) {
                        this.audioService.startPosition = 0;
                        this.audioService.setRestoring(false);
                        final Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                        this.startService(stopIntent);
                    }
                    break;
                }
                // Reset: for the service's current row it seeks to 0 and clears the stored
                // position; for any other row it only clears the stored position, which needs the
                // cache service. The list redraws when either happened.
                case MENU_ITEM_RESET: {
                    if (this.audioService != null && this.playlist != null) {
                        boolean changed = false;
                        if (this.playlist.hasSameId(this.audioService.getPlaylist()) && this.playlist.isCurrent(position)) {
                            this.audioService.startPosition = 0;
                            this.audioService.setRestoring(false);
                            this.audioService.seekTo(0);
                            if (this.cacheService != null) {
                                this.cacheService.setProgress(this.playlist.getItemUri(position), 0);
                            }
                            changed = true;
                        }
                        else if (this.cacheService != null) {
                            this.cacheService.setProgress(this.playlist.getItemUri(position), 0);
                            changed = true;
                        }
                        if (changed) {
                            final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                // Only records the item and shows progress dialog 3; the lookup itself starts in
                // onPrepareDialog(3).
                case MENU_ITEM_TRACK_INFO: {
                    if (this.playlist != null) {
                        final AudioItem trackInfoItem = this.playlist.getItem(position);
                        if (trackInfoItem != null) {
                            this.trackInfoItem = trackInfoItem;
                            this.showDialog(3);
                        }
                    }
                    break;
                }
                // Shares the row's text through an ACTION_SEND chooser. A missing playlist or item
                // shows an error toast instead, and errorMessageId 0 means there is no error.
                case MENU_ITEM_SHARE_TRACK: {
                    if (this.shareEnabled) {
                        Intent rtIntent = null;
                        int errorMessageId = 0;
                        if (this.playlist != null) {
                            final AudioItem item = this.playlist.getItem(position);
                            if (item != null) {
                                String itemText = this.buildNowPlayingText(item);
                                if (itemText.length() == 0) {
                                    itemText = this.getString(R.string.listening_to, new Object[]{AdLevelProvider.getLabel(this, this.defaultColor)});
                                }
                                rtIntent = new Intent("android.intent.action.SEND");
                                rtIntent.setType("text/plain");
                                rtIntent.putExtra("android.intent.extra.TEXT", itemText);
                            }
                            else {
                                errorMessageId = R.string.error_could_not_get_selected_item;
                            }
                        }
                        else {
                            errorMessageId = R.string.error_no_playlist;
                        }
                        if (rtIntent != null) {
                            this.startActivity(rtIntent);
                        }
                        else if (errorMessageId != 0) {
                            Toast.makeText(this, errorMessageId, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                }
                // Each ringtone type first needs write-settings access and then the storage
                // permission; codes 1, 2 and 3 carry the type through both round trips.
                case MENU_ITEM_CREATE_RINGTONE: {
                    if (this.ringtoneEnabled) {
                        if (this.canWriteSettings()) {
                            this.requestStoragePermissionAndSet(1, position);
                        }
                        else {
                            this.requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;
                }
                case MENU_ITEM_CREATE_NOTIFICATION: {
                    if (this.notificationEnabled) {
                        if (this.canWriteSettings()) {
                            this.requestStoragePermissionAndSet(2, position);
                        }
                        else {
                            this.requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;
                }
                case MENU_ITEM_CREATE_ALARM: {
                    if (this.alarmEnabled) {
                        if (this.canWriteSettings()) {
                            this.requestStoragePermissionAndSet(3, position);
                        }
                        else {
                            this.requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;
                }
                default: {
                    return super.onContextItemSelected(menuItem);
                }
            }
            return true;
        }
        return super.onContextItemSelected(menuItem);
    }

    // Builds the screen. It inflates the controls stub, wires the buttons, sets up the list and
    // restores saved dialog and title state. It then picks a playlist source: a saved-file load
    // for an expandable playlist, a synchronous build from resource arrays otherwise, or, while
    // the manager is busy, waiting for its broadcast. Finally it sets the volume stream, loads the
    // ad, records the display rotation and applies the theme colors.
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio547872_activity_title);
        final ViewStub stubView = (ViewStub)this.findViewById(R.id.music_controls);
        if (stubView != null) {
            stubView.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated controls keep the id from their own layout, which
            // later findViewById calls rely on.
            stubView.setInflatedId(View.NO_ID);
            if (stubView.inflate() == null) {
                stubView.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        final ImageButton prevButton = (ImageButton)this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton = (ImageButton)this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        final ImageButton shuffleIndicator = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        final ImageButton repeatIndicator = (ImageButton)this.findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }
        (this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler)).setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // Fills the level used for the fallback share label once per instance.
        if (this.defaultColor == -1) {
            this.defaultColor = AdLevelProvider.getLevel(this);
        }
        boolean fetchingTrackInfo = false;
        if (savedInstanceState != null) {
            // The fields restored here are the ones onSaveInstanceState writes, under the same
            // keys.
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadUri = savedInstanceState.getString("LastBad7Html");
            this.trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A non-null item means track info was still being fetched when the state was saved.
            // fetchingTrackInfo records this for the playlist load below.
            if (this.trackInfoItem != null) {
                fetchingTrackInfo = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        final Intent intent = this.getIntent();
        if (intent != null) {
            // AutoPlayTrack defaults to -1, meaning no row should start playing on its own.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayPending = false;
        // When the manager is not already loading or expanding, this activity starts the work;
        // otherwise the manager's pending broadcast will deliver the playlist.
        if (!Audio547872_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio547872_track_types, R.array.Audio547872_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                long maxCheckAge = 0L;
                // 86400000 ms is 24 hours. The max age stays 0 when a track info dialog was
                // showing or being fetched before recreation.
                if (!this.showingTrackInfo && !fetchingTrackInfo) {
                    maxCheckAge = 86400000L;
                }
                this.startPlaylistLoad(maxCheckAge);
            }
            else {
                // A non-expandable playlist is built at once from the resource arrays. Its id is
                // the class name, the same id expandPlaylist uses, so hasSameId can match it
                // with the service's copy.
                final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio547872/playlist_5";
                final Playlist.PlaylistExpander expandTask = expander.addTracks(this, R.array.Audio547872_track_files, R.array.Audio547872_track_titles, R.array.Audio547872_track_descriptions, R.array.Audio547872_track_types);
                expandTask.loadMode = Playlist.LoadMode.AUTOMATIC;
                expandTask.shuffleMode = this.getShuffleMode();
                expandTask.repeatMode = this.getRepeatMode();
                expandTask.ownerClassName = this.getClass().getName();
                this.playlist = expandTask.build();
                this.refreshPlaylistView();
            }
        }
        else {
            // A fresh start while the manager is busy still has to know whether the playlist is
            // expandable; after recreation the restored flags are kept.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio547872_track_types, R.array.Audio547872_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            // The refresh spinner is restarted so an expansion started by an earlier instance
            // still shows progress.
            if (Audio547872_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }
        // With STREAM_MUSIC the hardware volume keys change playback volume on
        // this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        final LinearLayout contentAdLayout = (LinearLayout)this.findViewById(R.id.contentAdLayout);
        AdLoader.load(this, contentAdLayout);
        final Display display = ((WindowManager)this.getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }
        this.applyThemeColors(-1);
    }

    // Dialog 2 is the track info dialog; its inflated view is kept in trackInfoView for
    // refreshTrackInfoViews, and closing it either way clears showingTrackInfo. Dialog 3 is the
    // indeterminate progress dialog of a running lookup.
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog;
        switch (id) {
            case 2: {
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(final DialogInterface dialog, final int which) {
                                Audio547872.this.showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(final DialogInterface dialog) {
                                Audio547872.this.showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog aborts the lookup and removes the dialog, so the
                // next showDialog(3) builds it again and starts a fresh lookup. Without a running
                // task nothing is cleared.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        if (Audio547872.this.trackInfoTask != null) {
                            Audio547872.this.trackInfoTask.cancel(true);
                            Audio547872.this.trackInfoTask = null;
                            Audio547872.this.trackInfoItem = null;
                            Audio547872.this.removeDialog(3);
                        }
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    // Inflates the options menu. Because showShareAction is set true in the constructor, share is
    // pinned to the toolbar with its icon. The refresh item is kept only for expandable playlists,
    // and an animation requested earlier starts now that the item exists.
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                // SHOW_AS_ACTION_ALWAYS puts sharing in the toolbar instead
                // of the overflow.
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                this.startRefreshAnimation();
            }
        }
        else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        final LinearLayout contentAdLayout = (LinearLayout)this.findViewById(R.id.contentAdLayout);
        AdLoader.load(this, contentAdLayout);
    }

    // Cancels any running lookup and drops the service reference; unbinding already happened in
    // onStop.
    @Override
    public void onDestroy() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.trackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    // Handles the options menu. Stop sends the service's stop action, goto_current_track only
    // shows a toast, and refresh saves the list position and re-expands the playlist. The shuffle
    // entries return unconsumed so super also sees them, and the repeat entries apply only with a
    // playlist.
    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        boolean consumed;
        switch (menuItem.getItemId()) {
            case R.id.stop: {
                if (this.audioService != null) {
                    final Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(stopIntent);
                }
                consumed = true;
                break;
            }
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                consumed = true;
                break;
            }
            case R.id.refresh: {
                this.saveListPosition();
                this.expandPlaylist();
                this.getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
                consumed = true;
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                consumed = false;
                break;
            }
            case R.id.shuffle_mode_off: {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                consumed = false;
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    consumed = true;
                    break;
                }
                consumed = false;
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    consumed = true;
                    break;
                }
                consumed = false;
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    consumed = true;
                    break;
                }
                consumed = false;
                break;
            }
            // Share prefers the prepared service's now-playing text, ignoring the no_track
            // placeholder and adding a shareable uri. Without a prepared service it builds the
            // text from this playlist's current row, and an empty result falls back to a label
            // from AdLevelProvider.
            case R.id.share: {
                String nowPlaying = "";
                if (this.audioService != null && this.audioService.isPrepared()) {
                    final String trackTitle = this.audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(this.getString(R.string.no_track))) {
                        nowPlaying = this.getString(R.string.listening_to, new Object[]{
                                trackTitle
                        });
                    }
                    final AudioItem trackItem = this.audioService.getCurrentItem();
                    if (trackItem != null && trackItem.hasShareableUri()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += trackItem.uri;
                    }
                }
                else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    final AudioItem item = this.playlist.getCurrentItem();
                    nowPlaying = this.buildNowPlayingText(item);
                }
                String shareText = nowPlaying;
                if (shareText.length() == 0) {
                    shareText = this.getString(R.string.listening_to, new Object[]{
                            AdLevelProvider.getLabel(this, this.defaultColor)
                    });
                }
                final Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(shareIntent);
                consumed = true;
                break;
            }
            default: {
                consumed = false;
                break;
            }
        }
        if (!consumed) {
            return super.onOptionsItemSelected(menuItem);
        }
        return true;
    }

    // Saves the list position each time the screen leaves the foreground, so restoreListPosition
    // can scroll back later.
    @Override
    public void onPause() {
        super.onPause();
        this.saveListPosition();
        this.retainingInstance = false;
    }

    // Dialog 2 refills its views only while showingTrackInfo is set. Dialog 3 starts a lookup
    // chosen by item kind: a live stream, an asset, or any other uri.
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: {
                if (this.showingTrackInfo) {
                    this.refreshTrackInfoViews();
                }
                break;
            }
            // Preparing dialog 3 starts the lookup for trackInfoItem. Each path ends by removing
            // dialog 3 and showing dialog 2, or a toast when the lookup fails.
            case 3: {
                final AudioItem localItem = this.trackInfoItem;
                if (localItem != null) {
                    if (localItem.type.isLiveStream()) {
                        // A live stream's status page is requested only if its uri has not failed
                        // before. A known failure goes straight to the dialog without the stream
                        // block.
                        if (this.isNewUri(localItem.uri)) {
                            this.trackInfoItem = localItem;
                            final TrackResolver metadataTask = new TrackResolver(new Audio547872LoadCallback(this, localItem));
                            this.trackInfoTask = metadataTask;
                            metadataTask.execute(new String[]{
                                    localItem.uri
                            });
                            return;
                        }
                        if (this.handler != null) {
                            this.handler.post(new Audio547872ShowInfoRunnable(this, localItem));
                        }
                        return;
                    }
                    this.trackInfoItem = localItem;
                    final Audio547872TrackInfoCallback callback = new Audio547872TrackInfoCallback(this, localItem);
                    // Assets are opened as file descriptors with the playlist's asset folder
                    // prefixed. Example: folder "audio" and uri "a.mp3" become "audio/a.mp3".
                    if (localItem.isAsset()) {
                        final AssetTrackInfoTask assetLoaderTask = new AssetTrackInfoTask(callback);
                        this.trackInfoTask = assetLoaderTask;
                        try {
                            String resolveUrl = localItem.uri;
                            final String assetDirectory = this.playlist.assetFolder;
                            if (assetDirectory != null && !"".equals(assetDirectory)) {
                                resolveUrl = assetDirectory + "/" + resolveUrl;
                            }
                            final AssetFileDescriptor afd = this.getAssets().openFd(resolveUrl);
                            assetLoaderTask.execute(new AssetFileDescriptor[]{
                                    afd
                            });
                            return;
                        }
                        catch (IOException e) {
                            e.printStackTrace();
                            this.trackInfoTask = null;
                            this.trackInfoItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Audio547872ShowInfoRunnable(this, localItem));
                            }
                            return;
                        }
                    }
                    // Any other uri is looked up by UrlTrackInfoTask, with the same callback as
                    // the asset path.
                    final UrlTrackInfoTask resolveTask = new UrlTrackInfoTask(callback);
                    this.trackInfoTask = resolveTask;
                    resolveTask.execute(new String[]{
                            localItem.uri
                    });
                    return;
                }
                // With no item to look up, the progress dialog is removed on the next handler
                // turn.
                if (this.handler != null) {
                    this.handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            Audio547872.this.removeDialog(3);
                        }
                    });
                }
                break;
            }
            default: {
                break;
            }
        }
    }

    // Pushes the track info fields to the dialog's views.
    // Each section (artist, album, year, stream status, description) is shown, with
    // its heading and divider, only when its text is non-empty, and hidden with GONE
    // otherwise.
    void refreshTrackInfoViews() {
        if (this.trackInfoView != null) {
            final TextView trackInfoTitleTextView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
            if (trackInfoTitleTextView != null) {
                // An empty or missing title shows the track_has_no_title string, so the title line
                // is never blank.
                final String title = (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) ? this.trackInfoTitle : this.getString(R.string.track_has_no_title);
                trackInfoTitleTextView.setText(title);
            }
            final View artistHeadingView = this.trackInfoView.findViewById(R.id.artist_heading);
            final View artistLineView = this.trackInfoView.findViewById(R.id.artist_line);
            final TextView artistTextView = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
            if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                if (artistHeadingView != null) {
                    artistHeadingView.setVisibility(View.VISIBLE);
                }
                if (artistLineView != null) {
                    artistLineView.setVisibility(View.VISIBLE);
                }
                if (artistTextView != null) {
                    artistTextView.setText(this.trackInfoArtist);
                    artistTextView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (artistHeadingView != null) {
                    artistHeadingView.setVisibility(View.GONE);
                }
                if (artistLineView != null) {
                    artistLineView.setVisibility(View.GONE);
                }
                if (artistTextView != null) {
                    artistTextView.setVisibility(View.GONE);
                }
            }
            final View albumHeadingView = this.trackInfoView.findViewById(R.id.album_heading);
            final View albumLineView = this.trackInfoView.findViewById(R.id.album_line);
            final TextView albumTextView = (TextView)this.trackInfoView.findViewById(R.id.album_text);
            if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                if (albumHeadingView != null) {
                    albumHeadingView.setVisibility(View.VISIBLE);
                }
                if (albumLineView != null) {
                    albumLineView.setVisibility(View.VISIBLE);
                }
                if (albumTextView != null) {
                    albumTextView.setText(this.trackInfoAlbum);
                    albumTextView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (albumHeadingView != null) {
                    albumHeadingView.setVisibility(View.GONE);
                }
                if (albumLineView != null) {
                    albumLineView.setVisibility(View.GONE);
                }
                if (albumTextView != null) {
                    albumTextView.setVisibility(View.GONE);
                }
            }
            final View yearHeadingView = this.trackInfoView.findViewById(R.id.year_heading);
            final View yearLineView = this.trackInfoView.findViewById(R.id.year_line);
            final TextView yearTextView = (TextView)this.trackInfoView.findViewById(R.id.year_text);
            if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                if (yearHeadingView != null) {
                    yearHeadingView.setVisibility(View.VISIBLE);
                }
                if (yearLineView != null) {
                    yearLineView.setVisibility(View.VISIBLE);
                }
                if (yearTextView != null) {
                    yearTextView.setText(this.trackInfoYear);
                    yearTextView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (yearHeadingView != null) {
                    yearHeadingView.setVisibility(View.GONE);
                }
                if (yearLineView != null) {
                    yearLineView.setVisibility(View.GONE);
                }
                if (yearTextView != null) {
                    yearTextView.setVisibility(View.GONE);
                }
            }
            final View shoutcastHeadingView = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            final View shoutcastLineView = this.trackInfoView.findViewById(R.id.shoutcast_line);
            final TextView shoutcastTextView = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
            if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                if (shoutcastHeadingView != null) {
                    shoutcastHeadingView.setVisibility(View.VISIBLE);
                }
                if (shoutcastLineView != null) {
                    shoutcastLineView.setVisibility(View.VISIBLE);
                }
                if (shoutcastTextView != null) {
                    shoutcastTextView.setText(this.trackInfoShoutcast);
                    shoutcastTextView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (shoutcastHeadingView != null) {
                    shoutcastHeadingView.setVisibility(View.GONE);
                }
                if (shoutcastLineView != null) {
                    shoutcastLineView.setVisibility(View.GONE);
                }
                if (shoutcastTextView != null) {
                    shoutcastTextView.setVisibility(View.GONE);
                }
            }
            final View descriptionHeadingView = this.trackInfoView.findViewById(R.id.description_heading);
            final View descriptionLineView = this.trackInfoView.findViewById(R.id.description_line);
            final TextView descriptionTextView = (TextView)this.trackInfoView.findViewById(R.id.description_text);
            if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                if (descriptionHeadingView != null) {
                    descriptionHeadingView.setVisibility(View.VISIBLE);
                }
                if (descriptionLineView != null) {
                    descriptionLineView.setVisibility(View.VISIBLE);
                }
                if (descriptionTextView != null) {
                    descriptionTextView.setText(this.trackInfoDescription);
                    descriptionTextView.setVisibility(View.VISIBLE);
                    final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // Scrolling is posted so it runs after the new text has been laid out; an
                        // immediate scrollTo could be clamped to the old content height.
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, Audio547872.this.trackInfoScrollY);
                            }
                        });
                    }
                }
            }
            else {
                if (descriptionHeadingView != null) {
                    descriptionHeadingView.setVisibility(View.GONE);
                }
                if (descriptionLineView != null) {
                    descriptionLineView.setVisibility(View.GONE);
                }
                if (descriptionTextView != null) {
                    descriptionTextView.setVisibility(View.GONE);
                }
            }
        }
    }

    // Checks the submenu entries that match the current shuffle and repeat modes; repeat modes
    // other than ONE_TRACK and ALL_TRACKS check the off entry.
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        final MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            final SubMenu submenu = shuffleModeItem.getSubMenu();
            if (submenu != null) {
                final MenuItem checkItem = submenu.findItem((this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkItem != null) {
                    checkItem.setChecked(true);
                }
            }
        }
        final MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            final SubMenu submenu = repeatModeItem.getSubMenu();
            if (submenu != null) {
                final Playlist.RepeatMode repeatMode = this.getRepeatMode();
                int repeatModeItemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK: {
                        repeatModeItemId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        repeatModeItemId = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                final MenuItem checkItem = submenu.findItem(repeatModeItemId);
                if (checkItem != null) {
                    checkItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    // Continues the ringtone flow after the storage permission prompt, using the row saved in
    // pendingItemIndex. Both pending values are cleared after every result, including ones passed
    // on to super, so a later result cannot act on them.
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // grantResults can be empty when the request was interrupted, so the length is
                // checked first. Request codes 1, 2 and 3 map to the ringtone,
                // notification and alarm types.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.startSetRingtone(this.pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.startSetRingtone(this.pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.startSetRingtone(this.pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        this.pendingRequestCode = -1;
        this.pendingItemIndex = -1;
    }

    // Runs only for expandable playlists when the activity comes back from being stopped. A
    // manager status of EXPANDED triggers a new expansion, SAVED reloads the file with a one-day
    // max age, and any other status does nothing.
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdLoader.reset();
            final PlaylistStatus status = Audio547872_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                this.startPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    // Marks that a configuration change is in progress; onPause clears the mark.
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    // Saves the dialog and title state that onCreate restores. The pending item is written only
    // when non-null, so a restored null means no lookup was running. The scroll offset is captured
    // only while the dialog shows.
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }
        outState.putString("LastBad7Html", this.lastBadUri);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    // Binds both services once per start, guarded together by bindRequested, and registers the
    // four local receivers unless they already exist. It ends with updateSeekBar, which resets the
    // controls until the audio connection arrives and calls it again.
    @Override
    public void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlaybackMode(this);
        if (!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            // BIND_AUTO_CREATE creates each service if needed; the START action and PLAYER_TYPE 0
            // ride on the bind intent.
            final Intent startIntent = new Intent("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.extra.PLAYER_TYPE", 0);
            this.bindService(startIntent, this.audioConnection, Context.BIND_AUTO_CREATE);
            this.bindService(new Intent("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.AudioCache.action.START", null, this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.audioServiceReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.broadcast.STATE_CHANGED");
            filter.addAction("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.broadcast.POSITION_CHANGED");
            filter.addAction("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.broadcast.TRACK_CHANGED");
            filter.addAction("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }
        if (this.ringtoneReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
            }
        }
        if (this.playlistReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.Audio547872.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.Audio547872.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.Audio547872.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.Audio547872.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.Audio547872.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
            }
        }
        // Unlike the other three receivers, this one is registered without a null check, as it was
        // just created.
        if (this.cacheReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.AudioCache.broadcast.DELETED");
            filter.addCategory("android.intent.category.DEFAULT");
            this.cacheReceiver = new AudioCacheServiceReceiver();
            this.broadcastManager.registerReceiver(this.cacheReceiver, filter);
        }
        this.updateSeekBar();
    }

    // Saves an expandable playlist unless the manager is already saving or expanding, and cancels
    // the sync pass. Both connections are unbound when bound or merely requested, because a bind
    // call must be matched by unbind even before it connects. Receivers are unregistered and
    // cached views dropped so onStart can rebuild everything.
    @Override
    public void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio547872_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        if (this.serviceBound || this.bindRequested) {
            this.unbindService(this.audioConnection);
            this.serviceBound = false;
        }
        if (this.cacheBound || this.bindRequested) {
            this.unbindService(this.cacheConnection);
            this.cacheBound = false;
            this.bindRequested = false;
        }
        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        if (this.cacheReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.cacheReceiver);
            this.cacheReceiver = null;
        }
        this.titleView = null;
        this.seekBar = null;
        this.stopRefreshAnimation();
    }

    // A background of -1 means no swatch, so the controls keep their background; the text color
    // always goes to applyThemeColors, where -1 triggers the theme lookup.
    @Override
    protected void onToolbarSwatchReady(final int backgroundColor, final int primaryTextColor) {
        if (backgroundColor != -1) {
            this.swatchColor = backgroundColor;
            final LinearLayout topArea = (LinearLayout)this.findViewById(R.id.music_controls);
            if (topArea != null) {
                topArea.setBackgroundColor(this.swatchColor);
            }
        }
        this.applyThemeColors(primaryTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    // Stores the first fully visible row (0 when none is fully visible), plus the playlist's
    // player state name and current row, in this activity's preferences; commit writes them
    // synchronously.
    private void saveListPosition() {
        if (this.layoutManager != null) {
            int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            final SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    // Scrolls the list to the saved row, or row 0 if none was saved; called whenever the adapter
    // gets a playlist.
    private void restoreListPosition() {
        final SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            final int listIndex = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    // Stored preference first. loadShuffleModePref returns SEQUENTIAL when nothing is stored and
    // null only if no preferences object exists, so the playlist, service and SEQUENTIAL fallbacks
    // apply only in that case.
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = this.loadShuffleModePref();
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            }
            else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    // Same lookup order as getShuffleMode, with OFF as the stored default and the final fallback.
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = this.loadRepeatModePref();
        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            }
            else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    // A fixed preferences file, separate from getPreferences, which keeps the list position.
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.ShuffleMode loadShuffleModePref() {
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            // The stored string must be a ShuffleMode constant name; setShuffleMode writes name()
            // so the two match.
            return Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return null;
    }

    private Playlist.RepeatMode loadRepeatModePref() {
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            // The stored string must be a RepeatMode constant name, which setRepeatMode guarantees
            // by writing name().
            return Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return null;
    }

    // OFF shows the repeat icon in the inactive color, ONE_TRACK shows the repeat-one icon in the
    // active color, and ALL_TRACKS shows the repeat icon with the active color applied last.
    private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode) {
        final ImageView modeIcon = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (modeIcon != null) {
            int color;
            switch (repeatMode) {
                case OFF: {
                    modeIcon.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.inactiveColor;
                    break;
                }
                case ONE_TRACK: {
                    modeIcon.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = this.activeColor;
                    break;
                }
                case ALL_TRACKS: {
                    modeIcon.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    modeIcon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = this.activeColor;
                    break;
                }
                default: {
                    modeIcon.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    modeIcon.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            modeIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    // Applies a repeat mode everywhere it lives: the service, the shown playlist, the icon and the
    // stored preference. The toast shows only for a non-empty message; the options menu passes
    // null.
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        this.updateRepeatIndicator(repeatMode);
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", repeatMode.name());
                prefsEditor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    // SHUFFLE keeps whatever drawable is set and only tints it active; SEQUENTIAL resets the
    // shuffle icon and tints it inactive.
    private void updateShuffleIndicator(final Playlist.ShuffleMode shuffleMode) {
        final ImageButton modeIcon = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (modeIcon != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    modeIcon.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.inactiveColor;
                    break;
                }
                case SHUFFLE: {
                    color = this.activeColor;
                    break;
                }
                default: {
                    modeIcon.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    modeIcon.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            modeIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    // Sets the shuffle mode on the shown playlist and reshuffles it when turning shuffle on. The
    // service's playlist gets the mode too, but is reshuffled only when sharesOrderWith says it
    // does not share the shown playlist's order, so a shared order is not shuffled twice. Turning
    // shuffle off only changes the mode.
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !servicePlaylist.sharesOrderWith(this.playlist))) {
                servicePlaylist.shuffle();
            }
        }
        this.updateShuffleIndicator(shuffleMode);
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
                prefsEditor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    // Always returns "audio_event": the lower-cased type name, an underscore and "event".
    private static String getAnalyticsEventName() {
        final String typeName = "Audio".toLowerCase();
        return typeName + '_' + "event";
    }

    // Shows the current playlist. The first call creates the adapter with this activity as its
    // click and context-menu listener; later calls swap the playlist into it. Then it restores the
    // scroll position, starts the cache sync and handles autoplay.
    private void refreshPlaylistView() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new AudioListAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio547872));
        }
        else {
            final AudioListAdapter adapter = (AudioListAdapter)this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        this.restoreListPosition();
        this.startCacheSync();
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                final boolean samePlaylist = this.playlist.hasSameId(this.audioService.getPlaylist());
                // && binds tighter than ||, so autoplay starts when the service is stopped, or
                // paused on a different playlist. A pause on this same playlist is left alone.
                // Either way the request is consumed.
                if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    this.playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            }
            else {
                if (!this.autoPlayPending) {
                    return;
                }
                final boolean samePlaylist = this.playlist.hasSameId(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    this.playTrack(0);
                }
            }
            this.autoPlayPending = false;
        }
    }

    // Hands the manager an empty playlist carrying the path, modes and owner class name, then
    // sends EXPAND with the four resource array ids and the file name, asking it to save
    // afterwards. The refresh spinner runs until the PLAYLIST_EXPANDED or ERROR broadcast.
    private void expandPlaylist() {
        final Intent expandPlaylistIntent = new Intent("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.Audio547872.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio547872_PlaylistManager.class);
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio547872/playlist_5";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = this.getShuffleMode();
        expander.repeatMode = this.getRepeatMode();
        expander.ownerClassName = this.getClass().getName();
        final Playlist emptyPlaylist = expander.build();
        Audio547872_PlaylistManager.setCurrentPlaylist(emptyPlaylist);
        expandPlaylistIntent.putExtra("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.PlaylistManager.extra.FILES_RES_ID", R.array.Audio547872_track_files);
        expandPlaylistIntent.putExtra("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio547872_track_titles);
        expandPlaylistIntent.putExtra("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio547872_track_descriptions);
        expandPlaylistIntent.putExtra("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio547872_track_types);
        expandPlaylistIntent.putExtra("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.PlaylistManager.extra.FILENAME", "Audio547872_playlist.json");
        expandPlaylistIntent.putExtra("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(expandPlaylistIntent);
        this.startRefreshAnimation();
    }

    // Sets the starting values that onCreate and the flows rely on: no pending ringtone request,
    // no autoplay row, feature flags on, and the color placeholders that applyThemeColors
    // replaces.
    public Audio547872() {
        this.defaultColor = -1;
        this.pendingRequestCode = -1;
        this.pendingItemIndex = -1;
        this.playerType = PlaybackMode.STREAM;
        this.toast = null;
        this.activeColor = -536870913;
        this.inactiveColor = -536870913;
        this.serviceBound = false;
        this.bindRequested = false;
        this.ringtoneEnabled = true;
        this.notificationEnabled = true;
        this.alarmEnabled = true;
        this.shareEnabled = true;
        this.showShareAction = true;
        this.titleVisible = false;
        this.handler = new Handler();
        this.displayRotation = -1;
        this.autoPlayTrack = -1;
        // Toggles the elapsed-time label to make it blink while playback is paused
        this.blinker = new BlinkHelper(new Runnable() {
            @Override
            public final void run() {
                if (Audio547872.this.currentTimeView != null) {
                    if (Audio547872.this.titleVisible) {
                        Audio547872.this.currentTimeView.setVisibility(View.VISIBLE);
                    }
                    else {
                        Audio547872.this.currentTimeView.setVisibility(View.INVISIBLE);
                    }
                    Audio547872.this.titleVisible = !Audio547872.this.titleVisible;
                }
            }
        });
        // Once per second while playing, the bar and the elapsed label follow the service. A
        // position of -1 shows "0:00", and the bar clamps the -1 to its minimum.
        this.progressUpdater = new Runnable() {
            @Override
            public final void run() {
                if (Audio547872.this.audioService != null) {
                    if (Audio547872.this.seekBar != null) {
                        final int curPosition = Audio547872.this.audioService.getCurrentPosition();
                        if (curPosition != -1) {
                            Audio547872.this.seekBar.setProgress(curPosition);
                            Audio547872.this.setCurrentTimeText(TimeFormatter.format(curPosition));
                        }
                        else {
                            Audio547872.this.seekBar.setProgress(curPosition);
                            Audio547872.this.setCurrentTimeText("0:00");
                        }
                        if (Audio547872.this.audioService.isPlaying()) {
                            Audio547872.this.seekBar.postDelayed(Audio547872.this.progressUpdater, 1000L);
                        }
                    }
                }
            }
        };
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!"com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    // Applies the playlist manager's results. LOADED and EXPANDED take the manager's playlist,
    // apply the current modes, sync it with the service, redraw and hand it to the service when
    // appropriate. NOT_LOADED falls back to expanding from the resource arrays, and an ERROR whose
    // status is ERROR_EXPANDING stops the spinner.
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.Audio547872.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced. It is true when the service is bound
                // and either has no playlist or has one with the same id as the old shown
                // playlist. Example: the service plays another screen's list, so this is false and
                // that list is left alone.
                final boolean servicePlaylistActive = !(Audio547872.this.audioService == null
                        || Audio547872.this.audioService.getPlaylist() != null && !Audio547872.this.audioService.getPlaylist().hasSameId(Audio547872.this.playlist));
                final Playlist.RepeatMode repeatMode = Audio547872.this.getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Audio547872.this.getShuffleMode();
                final Playlist loadedPlaylist = Audio547872_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Audio547872.this.playlist = loadedPlaylist;
                    Audio547872.this.playlist.repeatMode = repeatMode;
                    Audio547872.this.playlist.shuffleMode = shuffleMode;
                    Audio547872.this.syncPlaylistFromService(Audio547872.this.playlist);
                    Audio547872.this.refreshPlaylistView();
                    Audio547872.this.updateModeIndicators();
                    // Only the load path saves here; expansion asked for SAVE_AFTER_EXPANDING
                    // instead.
                    Audio547872.this.savePlaylist();
                    if (servicePlaylistActive) {
                        Audio547872.this.audioService.setPlaylist(Audio547872.this.playlist);
                        Audio547872.this.audioService.startPosition = 0;
                    }
                    Audio547872.this.updateSeekBar();
                    if (Audio547872.this.audioService != null && Audio547872.this.isPlayingCurrentPlaylist()
                            && Audio547872.this.audioService.getState() == AudioService.State.Paused) {
                        Audio547872.this.startBlinking();
                    }
                }
                return;
            }
            if ("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.Audio547872.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio547872.this.expandPlaylist();
                return;
            }
            if ("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.Audio547872.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                final boolean servicePlaylistActive = !(Audio547872.this.audioService == null
                        || Audio547872.this.audioService.getPlaylist() != null && !Audio547872.this.audioService.getPlaylist().hasSameId(Audio547872.this.playlist));
                final Playlist.RepeatMode repeatMode = Audio547872.this.getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Audio547872.this.getShuffleMode();
                final Playlist expandedPlaylist = Audio547872_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    Audio547872.this.playlist = expandedPlaylist;
                    Audio547872.this.playlist.repeatMode = repeatMode;
                    Audio547872.this.playlist.shuffleMode = shuffleMode;
                    Audio547872.this.syncPlaylistFromService(Audio547872.this.playlist);
                    Audio547872.this.refreshPlaylistView();
                    Audio547872.this.updateModeIndicators();
                    if (servicePlaylistActive) {
                        Audio547872.this.audioService.setPlaylist(Audio547872.this.playlist);
                        Audio547872.this.audioService.startPosition = 0;
                    }
                }
                // The spinner stops even if the manager had no playlist to give.
                Audio547872.this.stopRefreshAnimation();
                return;
            }
            if (!"com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.Audio547872.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.Audio547872.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String statusName = intent.getStringExtra("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // The status extra must be a PlaylistStatus constant name; only
                    // ERROR_EXPANDING changes anything here.
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    if (status == PlaylistStatus.ERROR_EXPANDING) {
                        Audio547872.this.stopRefreshAnimation();
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // A cache record changed: the rows redraw their cache states.
            final RecyclerView.Adapter adapter = Audio547872.this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    // Follows the audio service's broadcasts, and ignores every one while the service is not
    // playing this playlist, so another screen's playback never changes these controls.
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!Audio547872.this.isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.broadcast.STATE_CHANGED".equals(action)) {
                final String stateName = intent.getStringExtra("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.extra.STATE");
                intent.getIntExtra("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.extra.PLAYER_TYPE", 0);
                // Preparing shows the new title, the pause button and zero progress. Stopped
                // resets progress and blanks a real title. Playing restarts the progress updates
                // through updateSeekBar. Paused shows play and blinks the time. The list redraws
                // after each state.
                switch (AudioService.State.valueOf(stateName)) {
                    case Preparing: {
                        if (Audio547872.this.audioService != null) {
                            Audio547872.this.setTrackTitle(Audio547872.this.audioService.getNowPlayingText());
                        }
                        Audio547872.this.updatePlayPauseButtons(true);
                        Audio547872.this.stopBlinking();
                        if (Audio547872.this.seekBar != null) {
                            Audio547872.this.seekBar.setProgress(0);
                        }
                        Audio547872.this.setCurrentTimeText("0:00");
                        break;
                    }
                    case Stopped: {
                        Audio547872.this.resetPlaybackProgress();
                        Audio547872.this.updatePlayPauseButtons(false);
                        Audio547872.this.stopBlinking();
                        if (Audio547872.this.statusText != null
                                && !Audio547872.this.statusText.equals(Audio547872.this.getString(R.string.no_track))) {
                            Audio547872.this.setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        Audio547872.this.updateSeekBar();
                        Audio547872.this.updatePlayPauseButtons(true);
                        Audio547872.this.stopBlinking();
                        break;
                    }
                    case Paused: {
                        Audio547872.this.updatePlayPauseButtons(false);
                        Audio547872.this.startBlinking();
                        break;
                    }
                    default: {
                        break;
                    }
                }
                final RecyclerView.Adapter adapter = Audio547872.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // A seek reported by the service moves the bar and the label at once, without waiting
            // for the next one-second update.
            if ("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio547872.this.seekBar != null) {
                    final int seekPosition = intent.getIntExtra("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.extra.SEEK_POSITION", 0);
                    Audio547872.this.seekBar.setProgress(seekPosition);
                    Audio547872.this.setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
                return;
            }
            // Empty text becomes the no_track placeholder. New text that arrives while the service
            // is stopped is blanked instead, unless the title already shows the placeholder.
            if ("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    if (Audio547872.this.audioService != null && Audio547872.this.audioService.getState() == AudioService.State.Stopped
                            && Audio547872.this.statusText != null
                            && !Audio547872.this.statusText.equals(Audio547872.this.getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                } else {
                    nowPlayingText = Audio547872.this.getString(R.string.no_track);
                }
                Audio547872.this.setTrackTitle(nowPlayingText);
                return;
            }
            // Only ERROR shows anything: its message replaces the title. TRACK_CHANGED falls
            // through with no effect here.
            if (!"com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.broadcast.TRACK_CHANGED".equals(action)
                    && "com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.broadcast.ERROR".equals(action)) {
                final String errorMessage = intent.getStringExtra("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Audio547872.this.setTrackTitle(errorMessage);
                }
            }
        }
    }
}
