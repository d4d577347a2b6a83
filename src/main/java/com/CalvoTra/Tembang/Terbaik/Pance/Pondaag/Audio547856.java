/*
 * Shows a list of tracks and drives playback, caching and track-info lookups for it. onStart binds
 * AudioService and AudioCacheService and registers three local broadcast receivers, and onStop
 * undoes both steps; an expandable list is also saved in onStop. The list is either built from
 * resource arrays in onCreate or loaded or expanded by the playlist manager, whose broadcasts
 * replace currentPlaylist. When the service already holds a list with the same id, the screen
 * takes the service's instance, so both work on one object. Row taps and context-menu groups
 * become service intents, permission flows, cache calls or a two-dialog info lookup, and
 * CacheSyncTask reconciles cache records once per start.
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The second playlist screen, on the model of Audio547855: its track list comes through
 * Audio547856_PlaylistManager, and its track info lookups answer through AudioLoadListener,
 * AudioResetRunnable, TrackInfoErrorRunnable and TrackInfoReadyHandler.
 */
public class Audio547856 extends AndromoActivity
        implements View.OnClickListener, AudioListAdapter.OnItemClickListener, AudioListAdapter.OnItemContextMenuListener {
    /**
     * Ids for the managed showDialog, onCreateDialog and onPrepareDialog cycle. DIALOG_TRACK_INFO
     * shows the collected fields, and preparing DIALOG_GETTING_INFO starts the lookup.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_INFO = 3;
    /**
     * Request code for the system write-settings screen, answered in onActivityResult. It is
     * separate from the ringtone types 1 to 3, which serve as permission request codes.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;
    /**
     * Asset path of the bundled tracks. onPrepareDialog opens ASSET_FOLDER + "/" + uri, and the
     * expanders record it as the playlist path.
     */
    private static final String ASSET_FOLDER = "Audio547856/playlist_2";
    /**
     * File under which the playlist manager saves and loads this screen's list; each managerIntent
     * carries it as FILENAME.
     */
    private static final String PLAYLIST_FILE = "Audio547856_playlist.json";
    /**
     * Extra-key prefixes. Each key is a prefix plus a suffix such as FILENAME or TRACK_INDEX, so
     * the sender and the receiving service must build the same string.
     */
    private static final String MANAGER_EXTRA = "com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.PlaylistManager.extra.";
    private static final String EXTRA = "com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.extra.";
    /**
     * Action prefix of AudioService's local broadcasts, matched in onStart's filter and in
     * AudioServiceReceiver.
     */
    private static final String BROADCAST = "com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.broadcast.";
    private static final String CACHE_ACTION = "com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.AudioCache.action.";
    /**
     * Keys in the shared AudioActivity preferences. The value is the enum name, read back with
     * valueOf.
     */
    private static final String SHUFFLE_MODE = "PLAYLIST_MODE";
    private static final String REPEAT_MODE = "REPEAT_MODE";
    /**
     * Key in this activity's own preferences for the first fully visible row.
     */
    private static final String LISTINDEX = "listIndex";
    /**
     * Keys of the saved-instance Bundle. onSaveInstanceState writes each value under one of these
     * constants and onCreate reads it back under the same one.
     */
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String LAST_BAD7_HTML = "LastBad7Html";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLLY = "TrackInfoScrollY";
    private static final String STATUS_TEXT = "StatusText";
    private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    /**
     * Launch-intent extra naming a row to start playing; -1 when absent.
     */
    private static final String AUTO_PLAY_TRACK = "AutoPlayTrack";
    /**
     * Has no state of its own, so one static instance serves every screen.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * -1 means not yet resolved. onCreate fills it from AdLevelProvider.getLevel, and it is only
     * handed on to getLabel for the share fallback.
     */
    int accentColor = -1;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    /**
     * May be the very object the service holds (taken over in onServiceConnected), so later index,
     * shuffle and mode changes made here can reach what the service plays.
     */
    private Playlist currentPlaylist;
    /**
     * True when the spinner was asked for before the options menu existed; onCreateOptionsMenu
     * starts it then. Saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Last text given to the title view, even if the view was missing. updateSeekBar, the Stopped
     * case and NOW_PLAYING_TEXT_CHANGED compare it with the no_track string.
     */
    private String statusText;
    /**
     * Whether the options menu keeps its refresh item. It is set only for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * True when the track arrays are expanded by the manager. It decides between load/expand and
     * building the list in place, and whether onStop saves and onRestart reloads.
     */
    private boolean playlistExpandable;
    /**
     * Null before the menu is built or after the refresh item was removed; show and hide then only
     * change the waiting flag.
     */
    private MenuItem refreshItem;
    /**
     * Each receiver is registered in onStart and unregistered and nulled in onStop; non-null means
     * registered.
     */
    private AudioServiceReceiver serviceReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Row to auto-play, taken from the launch intent. It is reset to -1 once onServiceConnected or
     * refreshList plays it, so a later rebind does not replay it.
     */
    private int autoPlayTrack = -1;
    /**
     * Set from the binder in onServiceConnected and nulled in onDestroy. Binding is asynchronous,
     * so most callers check it for null first.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * True between the cache connection arriving and onStop or a disconnect.
     */
    private boolean cacheBound;
    /**
     * Content view of DIALOG_TRACK_INFO, made when the dialog is created; while null,
     * updateTrackInfo does nothing.
     */
    private View trackInfoView;
    /**
     * True while the info dialog should be showing. Its OK and cancel handlers clear it, and it is
     * saved so a recreated screen shows the dialog again.
     */
    boolean showingTrackInfo;
    /**
     * Section texts of the info dialog; a null or empty one hides its section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the info dialog. It is saved from the ScrollView and applied again by
     * updateTrackInfo after layout.
     */
    int trackInfoScrollY;
    /**
     * Track whose info is being fetched. It is set before DIALOG_GETTING_INFO shows, read by
     * onPrepareDialog and saved as a Parcelable while a lookup runs.
     */
    AudioItem pendingItem;
    /**
     * Running lookup, kept so the progress dialog's cancel and onDestroy can cancel it.
     */
    TrackInfoTask pendingTask;
    /**
     * Volatile, so a write made on another thread is seen when the main thread compares in
     * isNewUri.
     */
    volatile String lastBadUri;
    /**
     * Ringtone type and row waiting for a permission grant; -1 in both means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;
    /**
     * Views looked up on first use and then cached; onStop drops trackTitleView and seekBar so the
     * next start looks them up afresh.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private Toast toast;
    /**
     * Replaced in applyThemeColors when a theme colour is given or the toolbar theme supplies one;
     * the inactive colour is then derived from it.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * serviceBindRequested keeps onStart from binding twice while a bind is pending; serviceBound
     * turns true only once the connection arrives.
     */
    private boolean serviceBound;
    private boolean serviceBindRequested;
    /**
     * Phase of the pause blink, flipped on each tick.
     */
    private boolean blinkVisible;
    /**
     * Non-null from the first sync until onStop cancels it, which limits the sync to once per
     * start.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Created on the main thread with the activity; lookup results post their dialog work through
     * it.
     */
    private final Handler handler = new Handler();

    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The service object comes from the binder's serviceRef; the code below checks
            // audioService for null before using it.
            audioService = (AudioService) ((LocalBinder) service).serviceRef.get();
            serviceBound = true;
            // Controls can now show the service's position and state.
            updateSeekBar();
            // The receiver only sees state changes made while it is registered, so a service that
            // is already paused on this list starts the blink here.
            if (audioService != null && isCurrentPlaylistPlaying() && audioService.getState() == AudioService.State.Paused) {
                blinkHandler.start();
            }
            if (currentPlaylist != null && audioService != null) {
                // Decides whether the screen's list and the service's list become one object.
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service without a list adopts this one; one holding this list by id lends the
                // screen its instance, so the rows show its current track and state.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // setPlaylist is followed by startPosition 0 and setRestoring(false) here, as
                    // in playTrack and the context-menu handlers.
                    audioService.setPlaylist(currentPlaylist);
                    audioService.startPosition = 0;
                    audioService.setRestoring(false);
                } else if (currentPlaylist.hasSameId(servicePlaylist)) {
                    // After this swap, shuffles, index moves and mode changes on currentPlaylist
                    // act on the service's own list.
                    currentPlaylist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setRestoring(false);
                    AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // Auto-play waits here when refreshList ran before the service was bound, which
                // happens whenever onCreate builds the list itself.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                }
            }
            // The indicators show the stored preferences, not the service's modes.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
            // One of the three callers of startCacheSync; whichever sees the playlist and both
            // services present last starts the sync.
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // Both cache calls below run on each connect, before the sync that reads the cache
            // records.
            cacheService = (AudioCacheService) ((LocalBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio547856_cache.dat");
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
        }
    };

    // Blinks the elapsed time while playback is paused.
    private BlinkHelper blinkHandler = new BlinkHelper(new Runnable() {
        @Override
        public void run() {
            // Each tick shows or hides the time according to the phase and then flips it, so
            // successive ticks alternate.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Moves the seek bar each second while the service plays.
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Runs on the main thread through seekBar.postDelayed; it stops when the bar or the
            // service reference is gone.
            if (audioService != null && seekBar != null) {
                int progress = audioService.getCurrentPosition();
                seekBar.setProgress(progress);
                // A position of -1 is shown as 0:00.
                setCurrentTime(progress != -1 ? TimeFormatter.format(progress) : "0:00");
                // Re-posts itself only while playing, so after a pause or stop the chain ends at
                // this tick.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * The share text of a track: its title with the non-empty artist, album and year in
     * parentheses, then its URI when that is shareable; without a title, the URI alone.
     */
    private String getNowPlayingText(AudioItem audio) {
        // Without an item, or with neither title nor URI, listening_to gets the empty string.
        String text = "";
        if (audio != null) {
            if (audio.title != null && audio.title.length() > 0) {
                StringBuilder credits = new StringBuilder();
                // Credits are taken in the order artist, album, year, and empty ones are skipped.
                // For example, artist "A", album "" and year "1990" give "Song (A, 1990)".
                for (String credit : new String[]{audio.artist, audio.album, audio.year}) {
                    if (credit != null && credit.length() > 0) {
                        if (credits.length() > 0) {
                            credits.append(", ");
                        }
                        credits.append(credit);
                    }
                }
                text = credits.length() > 0 ? audio.title + " (" + credits + ")" : audio.title;
                // The URI is added after a space only for items that report a shareable URI;
                // title-less items get their URI anyway.
                if (audio.hasShareableUri()) {
                    text += " " + audio.uri;
                }
            } else if (audio.uri != null) {
                text = audio.uri;
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * type is 1 ringtone, 2 notification sound, 3 alarm sound, and doubles as the permission
     * request code; once storage may be written, the track is set (3 as TYPE_ALARM).
     */
    private void requestRingtonePermission(int type, int position) {
        // Stored first, so the rationale dialog's callback and onRequestPermissionsResult know
        // which action and row to finish.
        pendingRequestCode = type;
        pendingItemIndex = position;
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // The rationale path asks through a dialog and then requests with pendingRequestCode;
            // the direct path below passes type, which holds the same value.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            ActivityCompat.requestPermissions(Audio547856.this,
                                    new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                        } else {
                            clearPendingRequest();
                        }
                    }
                });
            } else {
                // The result arrives in onRequestPermissionsResult with type as its request code.
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // Group 3 is not RingtoneManager's alarm constant, so it is mapped to TYPE_ALARM,
            // while 1 and 2 already equal TYPE_RINGTONE and TYPE_NOTIFICATION.
            setAsRingtone(position, type == 3 ? RingtoneManager.TYPE_ALARM : type);
            clearPendingRequest();
        }
    }

    /**
     * Used when canWriteSettings is false. The user goes to the system write-settings screen, and
     * onActivityResult continues with the storage step.
     */
    private void requestWriteSettingsPermission(int type, int position) {
        pendingRequestCode = type;
        pendingItemIndex = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    // The package URI opens the settings screen on this app, so it must name the
                    // app's package.
                    intent.setData(Uri.parse("package:com.CalvoTra.Tembang.Terbaik.Pance.Pondaag"));
                    startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                } else {
                    clearPendingRequest();
                }
            }
        });
    }

    /**
     * onActivityResult continues a request only when neither value is -1.
     */
    private void clearPendingRequest() {
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    // OK and Cancel share one listener; backing out of the dialog drops the pending request.
    private void showConfirmDialog(String message, DialogInterface.OnClickListener action) {
        // The Cancel button reaches the shared listener with BUTTON_NEGATIVE, which also clears
        // the request; onCancel covers back and outside taps.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, action)
                .setNegativeButton(android.R.string.cancel, action)
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        clearPendingRequest();
                    }
                })
                .create()
                .show();
    }

    /**
     * type is 1 ringtone, 2 notification sound or 4 alarm sound; SetRingtoneService copies the
     * track and sets it. A live stream, missing storage or, for a ringtone, no phone is refused.
     */
    private void setAsRingtone(int position, int type) {
        // The checks run in order (storage, playlist, item, live stream, phone), and the first
        // failure shows a toast without starting the service.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        } else if (currentPlaylist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else {
            AudioItem item = currentPlaylist.getItem(position);
            if (item == null) {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            } else if (item.type.isLiveStream()) {
                Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
            } else if (type == RingtoneManager.TYPE_RINGTONE && !hasTelephony()) {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            } else {
                // The item travels as an extra, so AudioItem must be Parcelable;
                // onSaveInstanceState stores it the same way.
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.assetFolder);
                intent.putExtra("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.SetRingtoneService.RINGTONE_TYPE", type);
                startService(intent);
            }
        }
    }

    /**
     * Takes RingtoneManager constants, not menu groups; 3 would throw, which is why callers first
     * map 3 to TYPE_ALARM.
     */
    private String getRingtoneTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * Below Marshmallow there is no separate write-settings grant, so the check passes.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    /**
     * A missing TelephonyManager counts as telephony; only a reported PHONE_TYPE_NONE means no
     * phone.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * The action is the manager's prefix + "action." + the verb, and the explicit component sends
     * it to the manager service.
     */
    private Intent managerIntent(String action) {
        return new Intent(Audio547856_PlaylistManager.getPrefix() + "action." + action, null, getApplicationContext(), Audio547856_PlaylistManager.class)
                .putExtra(MANAGER_EXTRA + "FILENAME", PLAYLIST_FILE);
    }

    // maxAge in ms: a saved list older than that is not loaded (0 loads any age).
    private void loadPlaylist(long maxAge) {
        // The result comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED through
        // PlaylistManagerReceiver.
        startService(managerIntent("LOAD").putExtra(MANAGER_EXTRA + "MAX_AGE_MILLISECS", maxAge));
    }

    /**
     * Rebuilds the list from the resource arrays (the manager expands on the empty playlist handed
     * to it) and saves it; the refresh spinner runs until PLAYLIST_EXPANDED or ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        // The expander gets no tracks here; it only sets the modes, owner class and asset path
        // that the expanded list keeps.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        expander.path = ASSET_FOLDER;
        // Must come before startService, since the EXPAND intent carries only resource ids and not
        // the list.
        Audio547856_PlaylistManager.setCurrentPlaylist(expander.build());
        startService(managerIntent("EXPAND")
                .putExtra(MANAGER_EXTRA + "FILES_RES_ID", R.array.Audio547856_track_files)
                .putExtra(MANAGER_EXTRA + "TITLES_RES_ID", R.array.Audio547856_track_titles)
                .putExtra(MANAGER_EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio547856_track_descriptions)
                .putExtra(MANAGER_EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio547856_track_types)
                .putExtra(MANAGER_EXTRA + "SAVE_AFTER_EXPANDING", true));
        // PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides the spinner again.
        showRefreshAction();
    }

    /**
     * The same static hand-over as in expandPlaylist: the list goes into the manager's slot, then
     * SAVE writes it to PLAYLIST_FILE.
     */
    private void savePlaylist() {
        Audio547856_PlaylistManager.setCurrentPlaylist(currentPlaylist);
        startService(managerIntent("SAVE"));
    }

    /**
     * Shows a live stream's SHOUTcast status. An empty result means the lookup failed: that
     * toasts, and lastBadUri (set by AudioLoadListener) makes the next request show the dialog
     * without the stream block.
     */
    void handleAudioLoaded(final AudioItem item, final AudioLoadResult result) {
        // Clearing the pending task first means a late cancel of the progress dialog finds nothing
        // to cancel.
        hideTrackInfoProgress();
        // Compared by identity with AudioLoadResult.empty().
        if (result == AudioLoadResult.empty()) {
            handler.post(new TrackInfoErrorRunnable(this));
            return;
        }
        // The dialog work is posted to the main handler and runs after the current callback
        // returns.
        handler.post(new Runnable() {
            @Override
            public void run() {
                removeDialog(DIALOG_GETTING_INFO);
                String separator = System.getProperty("line.separator");
                // With song title "X", the title becomes the item title, two line separators, then
                // "X"; an empty song title leaves the item title alone.
                trackInfoTitle = result.getSongTitle().length() > 0
                        ? item.title + separator + separator + result.getSongTitle() : item.title;
                // A streamStatus of 0 reads as offline and any other value as online; each
                // listener and bitrate figure gets its own line.
                trackInfoShoutcast = getString(result.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator
                        + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + separator
                        + getString(R.string.metadata_peak_listeners, result.peakListeners) + separator
                        + getString(R.string.metadata_max_listeners, result.maxListeners) + separator
                        + getString(R.string.metadata_bitrate, result.bitrate);
                // A stream shows status instead of tags, so the tag sections are emptied and
                // hidden.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
                refreshTrackInfo();
                // Must be set before showDialog, because onPrepareDialog fills the views only
                // while it is true.
                showingTrackInfo = true;
                showDialog(DIALOG_TRACK_INFO);
            }
        });
    }

    // Clears the pending lookup, so a cancel or a state save no longer refers to it.
    void hideTrackInfoProgress() {
        // onDestroy and the progress dialog's cancel call this after cancelling; handleAudioLoaded
        // calls it on arrival.
        pendingTask = null;
        pendingItem = null;
    }

    // New info starts scrolled to the top.
    void refreshTrackInfo() {
        trackInfoScrollY = 0;
    }

    /**
     * Pushes the track info fields to the dialog's views; a section shows only with text.
     */
    void updateTrackInfo() {
        // Null until the info dialog is first created.
        if (trackInfoView == null) {
            return;
        }
        TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (titleText != null) {
            // A null or empty title shows track_has_no_title, so the title line is never blank.
            titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
        }
        showSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
        showSection(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
        showSection(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
        showSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
        showSection(R.id.description_heading, R.id.description_line, R.id.description_text, trackInfoDescription);
        // The scroll is posted so it applies after the new text is laid out, when the content is
        // tall enough to scroll.
        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
        if (scrollView != null) {
            scrollView.post(new Runnable() {
                @Override
                public final void run() {
                    scrollView.scrollTo(0, trackInfoScrollY);
                }
            });
        }
    }

    /**
     * Heading, divider line and text hide or show together; the text is set even while hidden.
     */
    private void showSection(int headingId, int lineId, int textId, String text) {
        int visibility = text != null && text.length() > 0 ? View.VISIBLE : View.GONE;
        View heading = trackInfoView.findViewById(headingId);
        if (heading != null) {
            heading.setVisibility(visibility);
        }
        View line = trackInfoView.findViewById(lineId);
        if (line != null) {
            line.setVisibility(visibility);
        }
        TextView textView = (TextView) trackInfoView.findViewById(textId);
        if (textView != null) {
            textView.setText(text);
            textView.setVisibility(visibility);
        }
    }

    // True for a uri that did not fail its last status lookup.
    private boolean isNewUri(String uri) {
        // A null URI never counts as new, so such a stream goes straight to AudioResetRunnable.
        return uri != null && !uri.equals(lastBadUri);
    }

    /**
     * The icon stays the same; only the tint tells SHUFFLE (active colour) from SEQUENTIAL.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            indicator.setImageResource(R.drawable.ic_shuffle_black_24dp);
            indicator.setColorFilter(mode == Playlist.ShuffleMode.SHUFFLE ? activeColor : inactiveColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * With SHUFFLE, the screen's list is reshuffled on each call, including when shuffle was
     * already on.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                currentPlaylist.shuffle();
            }
        }
        // The service's list gets the mode too, even when it holds another playlist.
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // The service's list is shuffled too, unless it is this very order.
            if (mode == Playlist.ShuffleMode.SHUFFLE && (currentPlaylist == null || !servicePlaylist.sharesOrderWith(currentPlaylist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        // getShuffleMode reads this preference, so later calls and other screens sharing the store
        // see the new mode.
        getPrefs().edit().putString(SHUFFLE_MODE, mode.name()).commit();
        // The menu path passes null, which shows no toast; the indicator button passes a message.
        showToast(message);
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            // ONE_TRACK gets the repeat-one icon; OFF is tinted with the inactive colour.
            indicator.setImageResource(mode == Playlist.RepeatMode.ONE_TRACK ? R.drawable.ic_repeat_one_black_24dp : R.drawable.ic_repeat_black_24dp);
            indicator.setColorFilter(mode == Playlist.RepeatMode.OFF ? inactiveColor : activeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (currentPlaylist != null) {
            currentPlaylist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        getPrefs().edit().putString(REPEAT_MODE, mode.name()).commit();
        showToast(message);
    }

    // Pause shows only while the service plays this playlist; play shows otherwise.
    private void updatePlayPauseButtons(boolean isPlaying) {
        // isPlaying alone is not enough: while the service plays another screen's list, play stays
        // visible here.
        boolean playing = isPlaying && isCurrentPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Hands a new list to the service unless it holds another playlist; the service's track keeps
     * being current in the new list, found by item or by URI.
     */
    private void updateServicePlaylist(Playlist playlist) {
        // Called with the manager's new list after a load or expand, before refreshList.
        if (audioService == null || playlist == null) {
            return;
        }
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            // When the service's list does not match currentPlaylist, it must share playlist's id
            // to be replaced, and its current track is then carried over.
            if (!servicePlaylist.matches(currentPlaylist)) {
                if (!servicePlaylist.hasSameId(playlist)) {
                    return;
                }
                AudioItem playing = audioService.getCurrentItem();
                int trackIndex = servicePlaylist.getCurrentIndex();
                // The service's index counts only while it still points at the playing item;
                // otherwise the item is searched in the new list, first by item and then by URI.
                // For example, a track that moved from index 3 to 5 gives indexOf 5.
                if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), playing)) {
                    trackIndex = -1;
                    if (playing != null) {
                        trackIndex = playlist.indexOf(playing);
                        if (trackIndex == -1) {
                            trackIndex = playlist.indexOfUri(playing.uri);
                        }
                    }
                }
                // A track that cannot be found (-1) leaves the new list's own current index.
                if (playlist.isValidIndex(trackIndex)) {
                    playlist.setCurrentIndex(trackIndex);
                }
            }
            // The new list takes over the service's player state.
            playlist.playerState = audioService.getState();
        }
        // Also reached when the service had no list at all.
        audioService.setPlaylist(playlist);
        audioService.startPosition = 0;
    }

    // One Toast is reused; null or empty text shows nothing.
    private void showToast(String text) {
        // The single Toast replaces its text, so quick taps update one message instead of queueing
        // several.
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            toast.setText(text);
            toast.show();
        }
    }

    // themeColor -1 takes the toolbar theme's text colour.
    private void applyThemeColors(int themeColor) {
        // activeColor is settled first because the inactive colour is derived from it; without a
        // toolbar theme, both are the same.
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeColor != -1) {
            activeColor = themeColor;
        } else if (themeId != 0) {
            activeColor = ThemeUtils.getTextColor(ThemeUtils.resolveTheme(this, themeId));
        }
        // The transport buttons and texts take the active colour, and the indicators are then
        // retinted with both colours.
        inactiveColor = themeId != 0 ? ThemeUtils.getInactiveColor(ThemeUtils.resolveTheme(this, themeId), activeColor) : activeColor;
        for (int id : new int[]{R.id.play, R.id.pause, R.id.prev, R.id.next}) {
            ImageView button = (ImageView) findViewById(id);
            if (button != null) {
                button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
            }
        }
        for (int id : new int[]{R.id.track_title, R.id.time_current, R.id.time_total}) {
            TextView text = (TextView) findViewById(id);
            if (text != null) {
                text.setTextColor(activeColor);
            }
        }
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTrackTitle(String text) {
        // statusText is kept even when the view is missing, so it can be saved and shown again
        // after recreation.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    // Hands this playlist to the service and plays the row (binding first if need be).
    private void playTrack(int trackIndex) {
        // The index is set even when playback cannot start, so the selection still moves.
        if (currentPlaylist != null) {
            currentPlaylist.setCurrentIndex(trackIndex);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        // Without a bound service nothing plays; onServiceConnected later plays only
        // autoPlayTrack.
        if (adapter == null || adapter.getItem(trackIndex) == null || audioService == null) {
            return;
        }
        audioService.setPlaylist(currentPlaylist);
        audioService.startPosition = 0;
        audioService.setRestoring(false);
        // The action comes from the service, and the same intent is used below when a bind is
        // needed.
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra(EXTRA + "TRACK_INDEX", trackIndex);
        startService(intent);
        // A cleared title view makes updateSeekBar show the service's now-playing text.
        trackTitleView = null;
        // A first play may come before the bind, which is then made with this intent; once bound,
        // the controls update at once.
        if (!serviceBound) {
            serviceBindRequested = true;
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        } else {
            updateSeekBar();
        }
    }

    /**
     * Shows the current playlist, then plays the auto-play row once the service is free for it.
     */
    private void refreshList() {
        // Called from onCreate before the view exists elsewhere and from manager broadcasts; the
        // adapter is created once and then handed new lists.
        if (recyclerView == null) {
            return;
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        // The adapter gets this activity as context and as both row listeners, with the screen's
        // own row layout.
        if (adapter == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, currentPlaylist, R.layout.audio_list_row_audio547856));
        } else {
            adapter.setPlaylist(currentPlaylist);
        }
        restoreListPosition();
        startCacheSync();
        if (currentPlaylist == null || audioService == null || autoPlayTrack < 0) {
            return;
        }
        // Auto-play starts when the service is stopped or is paused on another list. When it plays
        // anything or is paused on this list, nothing starts, and the request is dropped either
        // way.
        boolean sameAsActive = currentPlaylist.hasSameId(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && !sameAsActive)) {
            playTrack(autoPlayTrack);
        }
        autoPlayTrack = -1;
    }

    // Shuffle and repeat are shared by the screens under the AudioActivity name.
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Stored as the enum name; without a stored value the mode is OFF, and SEQUENTIAL for shuffle
     * below.
     */
    private Playlist.RepeatMode getRepeatMode() {
        return Playlist.RepeatMode.valueOf(getPrefs().getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
    }

    private Playlist.ShuffleMode getShuffleMode() {
        return Playlist.ShuffleMode.valueOf(getPrefs().getString(SHUFFLE_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
    }

    /**
     * Reads this activity's own preferences, unlike the modes; without a stored row it scrolls to
     * 0.
     */
    private void restoreListPosition() {
        if (layoutManager != null) {
            layoutManager.scrollToPosition(getPreferences(Context.MODE_PRIVATE).getInt(LISTINDEX, 0));
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // NO_POSITION, when no row is fully visible, is stored as 0.
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            getPreferences(Context.MODE_PRIVATE).edit()
                    .putInt(LISTINDEX, firstVisible == RecyclerView.NO_POSITION ? 0 : firstVisible).commit();
        }
    }

    // True while the service holds this playlist, whatever its state.
    private boolean isCurrentPlaylistPlaying() {
        // Compares by playlist id, so a separately loaded copy of the same list also counts.
        return audioService != null && currentPlaylist != null && currentPlaylist.hasSameId(audioService.getPlaylist());
    }

    // Without the menu yet, onCreateOptionsMenu starts the spinner.
    private void showRefreshAction() {
        // With the menu present, the refresh item's view becomes the progress layout at once.
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Also cancels a spinner that was only waiting for the menu.
     */
    private void hideRefreshAction() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Shows the service's track, times and seek bar while it holds this playlist, else "no track".
     */
    private void updateSeekBar() {
        // Looked up again on each call, since onStop drops the reference.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }
        if (audioService != null && isCurrentPlaylistPlaying()) {
            seekBar.setEnabled(true);
            // Duration and position are read only once the service is prepared; before that the
            // bar sits at 0.
            if (audioService.isPrepared()) {
                seekBar.setMax(audioService.getDuration());
                // The title is replaced only when there is none yet or it reads no_track, so an
                // error message from the ERROR broadcast stays.
                if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int progress = audioService.getCurrentPosition();
                seekBar.setProgress(progress != -1 ? progress : 0);
                setCurrentTime(progress != -1 ? TimeFormatter.format(progress) : "0:00");
                int duration = audioService.getDuration();
                setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            } else {
                seekBar.setProgress(0);
            }
            // A fresh listener is set on each call; it only acts on user drags, since the
            // setProgress calls in this file pass fromUser false.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onStopTrackingTouch(SeekBar bar) {
                }

                @Override
                public void onStartTrackingTouch(SeekBar bar) {
                }

                @Override
                public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                    // The time label follows the drag even after the service moved to another
                    // list, but the seek happens only on this list.
                    if (fromUser && audioService != null) {
                        if (isCurrentPlaylistPlaying()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormatter.format(progress));
                    }
                }
            });
            updatePlayPauseButtons(audioService.isPlaying());
        } else {
            // No service, or the service is on another list: the controls reset and the rows
            // redraw.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            notifyRowsChanged();
        }
    }

    // Reconciles the rows' cache states once per start, with the playlist and both services there.
    private void startCacheSync() {
        // The task field stays set until onStop, so later calls during the same start do nothing.
        if (cacheSyncTask == null && currentPlaylist != null && audioService != null && cacheService != null) {
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }
    }

    // Stops the pause blink and leaves the time label visible.
    private void stopBlinking() {
        // If the time view was never looked up, nothing is stopped.
        if (currentTimeView != null) {
            blinkHandler.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void notifyRowsChanged() {
        if (recyclerView != null && recyclerView.getAdapter() != null) {
            recyclerView.getAdapter().notifyDataSetChanged();
        }
    }

    /**
     * audioService must be non-null; every caller checks it directly or through
     * isCurrentPlaylistPlaying.
     */
    private void startAudioAction(String action) {
        startService(new Intent(action, null, this, audioService.getClass()));
    }

    // Pause or stop for the row that is the current track of the service's list.
    private void controlCurrentRow(int position, boolean stop) {
        // isCurrentPlaylistPlaying also guarantees that currentPlaylist and audioService are
        // non-null for the lines below.
        if (isCurrentPlaylistPlaying() && currentPlaylist.isCurrent(position)) {
            audioService.startPosition = 0;
            audioService.setRestoring(false);
            startAudioAction(stop ? audioService.getStopAction() : audioService.getPauseAction());
        }
    }

    /**
     * The chooser lists the apps that accept plain-text sends.
     */
    private void share(String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        startActivity(intent);
    }

    @Override
    public final void onItemClick(int position) {
        // A negative position, for a row without an adapter position, is ignored.
        if (position >= 0) {
            playTrack(position);
        }
    }

    /**
     * Group ids pick the action in onContextItemSelected and item ids carry the row: 6 track info,
     * 1 ringtone, 2 notification sound, 3 alarm sound, 4 share, 11-19 the cache actions.
     */
    @Override
    public final void onItemContextMenu(ContextMenu menu, int position) {
        // The row may have gone when the list was replaced; no menu is built then.
        AudioItem audio = currentPlaylist != null ? currentPlaylist.getItem(position) : null;
        if (audio == null) {
            return;
        }
        menu.setHeaderTitle(audio.title);
        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        // Without telephony the ringtone entry is left out, and setAsRingtone refuses it again.
        if (hasTelephony()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        menu.add(4, position, 0, R.string.audio_context_menu_share);
        // Cache actions fit the track's cache record and whether it is the service's current track.
        if (audio.isCacheable() && !audio.type.isLiveStream()) {
            // Without the cache service the record is empty: the download entries show and cancel
            // does not.
            CacheItem cacheItem = cacheService != null ? cacheService.getItem(audio.uri) : CacheItem.empty();
            boolean isCurrent = isCurrentPlaylistPlaying() && currentPlaylist.isCurrent(position);
            // A queued or downloading track offers cancel; a track not fully cached offers the two
            // download entries instead.
            if (cacheItem.status == CacheItem.CacheStatus.QUEUED || cacheItem.status == CacheItem.CacheStatus.DOWNLOADING) {
                if (cacheService != null) {
                    menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                }
            } else if (!cacheItem.complete) {
                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, position, 0, R.string.audio_context_menu_download);
            }
            // For the service's current row: pause or play (15, resume) by state, plus stop. Other
            // rows get play (14), and both ids end in playTrack.
            if (isCurrent && !audioService.isStopped()) {
                if (audioService.isPlaying()) {
                    menu.add(16, position, 0, R.string.audio_context_menu_pause);
                } else {
                    menu.add(15, position, 0, R.string.audio_context_menu_play);
                }
                menu.add(17, position, 0, R.string.audio_context_menu_stop);
            } else {
                menu.add(14, position, 0, R.string.audio_context_menu_play);
            }
            // Reset needs the service, plus either the playing row to seek or a cache service to
            // reset stored progress.
            if (audioService != null && (isCurrent || cacheService != null)) {
                menu.add(18, position, 0, R.string.audio_context_menu_reset_position);
            }
            // Delete is offered only for a complete cache record.
            if (cacheItem.complete) {
                menu.add(19, position, 0, R.string.audio_context_menu_delete_cached_file);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio547856_activity_title);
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
        // Candidate parent screens from a resource array; ParentChecker takes the first that
        // resolves.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // The style is fixed to material, so the result depends only on a parent resolving.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    // Back from the write-settings screen: granted goes on to the storage permission step.
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            // The grant is read from canWriteSettings rather than resultCode, and the pending
            // values must still be set.
            if (canWriteSettings() && pendingRequestCode != -1 && pendingItemIndex != -1) {
                requestRingtonePermission(pendingRequestCode, pendingItemIndex);
            } else {
                clearPendingRequest();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.play:
                if (audioService != null) {
                    // Play hands this list to the service even if it held another, and resumes
                    // from the list's current index (0 without a list).
                    audioService.setPlaylist(currentPlaylist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Without a list, the index extra is 0.
                    intent.putExtra(EXTRA + "TRACK_INDEX", currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0);
                    intent.putExtra(EXTRA + "PLAYER_TYPE", 0);
                    startService(intent);
                }
                break;
            case R.id.pause:
                if (audioService != null) {
                    startAudioAction(audioService.getPauseAction());
                }
                break;
            case R.id.prev:
            case R.id.next:
                // Through the service while it holds this playlist; else the selection moves.
                boolean next = view.getId() == R.id.next;
                // The service path needs audioService, which isCurrentPlaylistPlaying guarantees.
                if (isCurrentPlaylistPlaying()) {
                    startAudioAction(next ? audioService.getNextAction() : audioService.getPreviousAction());
                } else if (currentPlaylist != null) {
                    if (next) {
                        currentPlaylist.next(Playlist.AdvanceReason.MANUAL);
                    } else {
                        currentPlaylist.previous();
                    }
                    notifyRowsChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.indicator_shuffle:
                // The indicator toggles between the two shuffle modes, with a toast for each.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;
            case R.id.indicator_repeat:
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each
                // step.
                switch (getRepeatMode()) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row position set in onItemContextMenu; -1 goes to the superclass.
        int position = item.getItemId();
        AudioItem audio = currentPlaylist != null ? currentPlaylist.getItem(position) : null;
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        // The group id picks the action from the numbering used in onItemContextMenu.
        switch (item.getGroupId()) {
            case 1:
            case 2:
            case 3:
                // Ringtone, notification sound, alarm: write-settings access, then storage.
                if (canWriteSettings()) {
                    requestRingtonePermission(item.getGroupId(), position);
                } else {
                    requestWriteSettingsPermission(item.getGroupId(), position);
                }
                break;
            case 4:
                if (currentPlaylist == null) {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                } else if (audio == null) {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                } else {
                    share(getNowPlayingText(audio));
                }
                break;
            case 11:
                // Download and play: the service plays the row once the file is cached, loading
                // this playlist first if it holds another.
                if (audio != null && audio.isCacheable() && !audio.type.isLiveStream()) {
                    Intent intent = new Intent("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.audio.action.PLAY", null, this, AudioService.class);
                    intent.putExtra(EXTRA + "TRACK_INDEX", position);
                    intent.putExtra(EXTRA + "PLAYER_TYPE", 0);
                    // Besides the row, the play request carries the playlist id, the manager
                    // prefix and a PendingIntent that starts the manager's load of PLAYLIST_FILE.
                    intent.putExtra(EXTRA + "PLAYLIST_ID", currentPlaylist.id);
                    intent.putExtra(EXTRA + "PLAYLIST_MANAGER_PREFIX", Audio547856_PlaylistManager.getPrefix());
                    if (audio.title != null && !audio.title.isEmpty()) {
                        intent.putExtra(EXTRA + "TITLE", audio.title);
                    }
                    Intent loadIntent = Audio547856_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE);
                    intent.putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodeGenerator.next(), loadIntent, 0));
                    // Each download has its own request code, so its PendingIntent keeps its own extras.
                    PendingIntent autoPlayIntent = PendingIntent.getService(this, RequestCodeGenerator.next(), intent, 0);
                    // A bound cache service is called directly; otherwise a DOWNLOAD intent starts
                    // it with the same arguments as extras.
                    if (cacheService != null) {
                        cacheService.download(audio.uri, false, true, autoPlayIntent);
                    } else {
                        startService(new Intent(CACHE_ACTION + "DOWNLOAD", null, getApplicationContext(), AudioCacheService.class)
                                .putExtra(EXTRA + "FROM_URI", audio.uri)
                                .putExtra(EXTRA + "AUTOPLAY", true)
                                .putExtra(EXTRA + "AUTOPLAY_INTENT", autoPlayIntent));
                    }
                }
                break;
            case 12:
                if (audio != null && audio.isCacheable() && !audio.type.isLiveStream()) {
                    if (cacheService != null) {
                        cacheService.queueDownload(audio.uri);
                    } else {
                        startService(new Intent(CACHE_ACTION + "DOWNLOAD", null, getApplicationContext(), AudioCacheService.class)
                                .putExtra(EXTRA + "FROM_URI", audio.uri)
                                .putExtra(EXTRA + "AUTOPLAY", false));
                    }
                }
                break;
            case 13:
                // Cancel needs the bound cache service; there is no intent fallback.
                if (audio != null && cacheService != null) {
                    cacheService.cancelDownload(audio.uri);
                }
                break;
            case 14:
            case 15:
                playTrack(position);
                break;
            case 16:
                controlCurrentRow(position, false);
                break;
            case 17:
                controlCurrentRow(position, true);
                break;
            case 18:
                // The playing row seeks to 0; every row's stored cache progress goes back to 0.
                if (audioService != null && currentPlaylist != null) {
                    boolean changed = false;
                    // Only the service's current row is sought back; the stored cache progress is
                    // reset for any row.
                    if (isCurrentPlaylistPlaying() && currentPlaylist.isCurrent(position)) {
                        audioService.startPosition = 0;
                        audioService.setRestoring(false);
                        audioService.seekTo(0);
                        changed = true;
                    }
                    if (cacheService != null) {
                        // getItemUri looks the URI up by position, as audio.uri would.
                        cacheService.setProgress(currentPlaylist.getItemUri(position), 0);
                        changed = true;
                    }
                    if (changed) {
                        notifyRowsChanged();
                    }
                }
                break;
            case 19:
                if (audio != null) {
                    if (cacheService != null) {
                        cacheService.deleteCache(audio.uri);
                    } else {
                        startService(new Intent(CACHE_ACTION + "DELETE", null, getApplicationContext(), AudioCacheService.class)
                                .putExtra(EXTRA + "FROM_URI", audio.uri));
                    }
                }
                break;
            case 6:
                // The progress dialog shows; onPrepareDialog starts the lookup.
                if (audio != null) {
                    // Set before showDialog, because onPrepareDialog reads it to choose the
                    // lookup.
                    pendingItem = audio;
                    showDialog(DIALOG_GETTING_INFO);
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Held for registering and unregistering the receivers in onStart and onStop.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio547856_activity_title);

        // The stub is filled with music_controls; NO_ID keeps the layout's own root id, which
        // onToolbarSwatchReady looks up.
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(View.NO_ID);
            if (musicControls.inflate() == null) {
                musicControls.setVisibility(View.GONE);
            }
        }
        // All transport and indicator buttons go to onClick, which tells them apart by view id.
        for (int id : new int[]{R.id.play, R.id.pause, R.id.prev, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat}) {
            View button = findViewById(id);
            if (button != null) {
                button.setOnClickListener(this);
            }
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Resolved once; a value already set is kept.
        if (accentColor == -1) {
            accentColor = AdLevelProvider.getLevel(this);
        }

        boolean isShowingDialog = false;
        if (savedInstanceState != null) {
            // Restores the dialog and title state written by onSaveInstanceState.
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            lastBadUri = savedInstanceState.getString(LAST_BAD7_HTML);
            pendingItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            // A dialog is being restored when the info was showing or a lookup was pending.
            isShowingDialog = showingTrackInfo || pendingItem != null;
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLLY, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }
        if (getIntent() != null) {
            // Launch intents without the extra give -1, meaning no auto-play.
            autoPlayTrack = getIntent().getIntExtra(AUTO_PLAY_TRACK, -1);
        }

        // While the manager loads or expands, its broadcast brings the list.
        if (!Audio547856_PlaylistManager.isLoading(this)) {
            // For expandable arrays the saved list is loaded; PLAYLIST_NOT_LOADED then triggers
            // expansion.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio547856_track_types, R.array.Audio547856_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A saved list under 24 h old; any age while a track info dialog is restored.
                loadPlaylist(isShowingDialog ? 0L : 86400000L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = ASSET_FOLDER;
                // addTracks returns the expander that the following lines go on to set.
                expander = expander.addTracks(this, R.array.Audio547856_track_files, R.array.Audio547856_track_titles,
                        R.array.Audio547856_track_descriptions, R.array.Audio547856_track_types);
                expander.loadMode = Playlist.LoadMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                currentPlaylist = expander.build();
                // The service is not bound yet in onCreate, so refreshList shows the rows and
                // leaves auto-play to onServiceConnected.
                refreshList();
            }
        } else {
            // After recreation the saved flags are kept; on a first start they are worked out
            // here.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio547856_track_types, R.array.Audio547856_track_files);
                needRefreshAction = playlistExpandable;
            }
            // An expansion already running gets its spinner back.
            if (Audio547856_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        // Volume keys adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Uses the toolbar theme's text colour; onPostCreate applies the colours again through
        // onToolbarSwatchReady.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Made each time the dialog is created. Managed dialogs are reused, so
                // updateTrackInfo keeps filling this same view.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                DialogInterface.OnCancelListener closed = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                };
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear the flag, so the dialog is not brought
                                // back after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(closed)
                        .create();
            case DIALOG_GETTING_INFO:
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling the spinner cancels the lookup and removes the dialog, so a recreated
                // screen does not restore it.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            hideTrackInfoProgress();
                            removeDialog(DIALOG_GETTING_INFO);
                        }
                    }
                });
                return progress;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Share is forced onto the toolbar with its own icon.
        getMenuInflater().inflate(R.menu.audio_list_options_menu, menu);
        MenuItem share = menu.findItem(R.id.share);
        if (share != null) {
            share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            share.setIcon(R.drawable.ic_share_black_24dp);
        }
        // Without a refresh need the item is removed; otherwise a spinner that was waiting starts
        // now.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The base class tints the icons with the toolbar text colour and returns the superclass
        // result.
        return super.onCreateOptionsMenu(getMenuInflater(), menu, false);
    }

    @Override
    public void onDestroy() {
        // A lookup still running is cancelled, and the service reference is dropped with the
        // screen.
        if (pendingTask != null) {
            pendingTask.cancel(true);
        }
        hideTrackInfoProgress();
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Menu choices pass a null message, so they show no toast, unlike the indicator buttons.
        switch (item.getItemId()) {
            case R.id.repeat_mode_off:
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                return true;
            case R.id.repeat_mode_single:
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                return true;
            case R.id.repeat_mode_all:
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                return true;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                return true;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                return true;
            case R.id.refresh:
                // The position is saved so the expanded list scrolls back to it.
                saveListPosition();
                // Rebuilds from the arrays and saves; the spinner runs until the manager answers.
                expandPlaylist();
                return true;
            case R.id.stop:
                // Stops whatever the service plays, even another screen's list.
                if (audioService != null) {
                    startAudioAction(audioService.getStopAction());
                }
                return true;
            case R.id.share:
                // The service's now-playing text, else the current row, else a label.
                String shareText = "";
                if (audioService != null && audioService.isPrepared()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    // Empty text or the no_track text is not shared.
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem serviceItem = audioService.getCurrentItem();
                    if (serviceItem != null && serviceItem.hasShareableUri()) {
                        // For now-playing "T" and URI "U", the text is listening_to with "T", then
                        // " U"; with no text, the URI alone.
                        shareText += (shareText.length() > 0 ? " " : "") + serviceItem.uri;
                    }
                } else if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1) {
                    shareText = getNowPlayingText(currentPlaylist.getCurrentItem());
                }
                // Neither source gave text, so the app label fills in.
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AdLevelProvider.getLabel(this, accentColor));
                }
                share(shareText);
                return true;
            case R.id.goto_current_track:
                // This screen shows no_current_track for this item.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saved on each pause and read back by refreshList.
        saveListPosition();
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // The info dialog is filled only while it is meant to show; a restored dialog uses the
        // saved fields.
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo) {
                updateTrackInfo();
            }
            return;
        }
        // Any other dialog id needs no preparing here.
        if (id != DIALOG_GETTING_INFO) {
            return;
        }
        // A stream's SHOUTcast status (unless it failed before), else the tags of the asset or URL.
        AudioItem item = pendingItem;
        // No item to look up: the spinner is removed, posted so that this runs after showDialog
        // returns.
        if (item == null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_INFO);
                }
            });
        } else if (item.type.isLiveStream()) {
            // A stream whose URI failed last time skips the network lookup.
            if (isNewUri(item.uri)) {
                TrackResolver resolver = new TrackResolver(new AudioLoadListener(this, item));
                // pendingTask is set before execute, so a cancel during the lookup can reach it.
                pendingTask = resolver;
                resolver.execute(item.uri);
            } else {
                handler.post(new AudioResetRunnable(this, item));
            }
        } else if (item.isAsset()) {
            AssetTrackInfoTask task = new AssetTrackInfoTask(new TrackInfoReadyHandler(this, item));
            pendingTask = task;
            try {
                // openFd fails on a compressed or missing asset; that case posts
                // AudioResetRunnable, as for a stream that failed before.
                task.execute(getAssets().openFd(ASSET_FOLDER + "/" + item.uri));
            } catch (IOException e) {
                e.printStackTrace();
                handler.post(new AudioResetRunnable(this, item));
            }
        } else {
            // Neither a stream nor an asset: the tags are read from the URI.
            UrlTrackInfoTask task = new UrlTrackInfoTask(new TrackInfoReadyHandler(this, item));
            pendingTask = task;
            task.execute(item.uri);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs each time the menu opens, so the checked entries follow the stored modes.
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        SubMenu shuffleSubmenu = shuffleMenu != null ? shuffleMenu.getSubMenu() : null;
        if (shuffleSubmenu != null) {
            MenuItem checked = shuffleSubmenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
            if (checked != null) {
                checked.setChecked(true);
            }
        }
        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        SubMenu repeatSubmenu = repeatMenu != null ? repeatMenu.getSubMenu() : null;
        if (repeatSubmenu != null) {
            int repeatId;
            // Any mode other than ONE_TRACK or ALL_TRACKS checks the off entry.
            switch (getRepeatMode()) {
                case ONE_TRACK:
                    repeatId = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    repeatId = R.id.repeat_mode_all;
                    break;
                default:
                    repeatId = R.id.repeat_mode_off;
                    break;
            }
            MenuItem checked = repeatSubmenu.findItem(repeatId);
            if (checked != null) {
                checked.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    // Request codes 1-3 set the ringtone, notification and alarm sounds once storage may be written.
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only codes 1 to 3 belong to the ringtone flow; others go to the superclass.
        if (requestCode >= 1 && requestCode <= 3) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // The row comes from pendingItemIndex, and request code 3 is mapped to TYPE_ALARM.
                setAsRingtone(pendingItemIndex, requestCode == 3 ? RingtoneManager.TYPE_ALARM : requestCode);
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // Granted or not, the pending request ends here.
        clearPendingRequest();
    }

    // An expanded list is expanded again; a saved one is loaded again while under 24 h old.
    @Override
    protected void onRestart() {
        super.onRestart();
        // A non-expandable list was built in onCreate and needs nothing here.
        if (playlistExpandable) {
            PlaylistStatus status = Audio547856_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved only while a lookup is pending; onCreate then shows the dialog again.
        if (pendingItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO, pendingItem);
        }
        outState.putString(LAST_BAD7_HTML, lastBadUri);
        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll is read from the live view only while the dialog shows; otherwise the key is
        // absent and onCreate reads 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                outState.putInt(TRACK_INFO_SCROLLY, scrollView.getScrollY());
            }
        }
        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        // The spinner and refresh flags are saved so the recreated menu can restore the spinner.
        outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady);
        outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATUS_TEXT, statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        // serviceBindRequested stays true until onStop, so repeated starts do not bind twice.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            // START binds without asking for playback; plays are sent as separate intents.
            Intent intent = new Intent("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.audio.action.START", null, this, AudioService.class);
            intent.putExtra(EXTRA + "PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            // The cache service is bound under the same condition, so onStop can unbind both on
            // serviceBindRequested.
            bindService(new Intent(CACHE_ACTION + "START", null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered at most once per start.
        if (serviceReceiver == null) {
            IntentFilter filter = new IntentFilter(BROADCAST + "STATE_CHANGED");
            filter.addAction(BROADCAST + "NOW_PLAYING_TEXT_CHANGED");
            filter.addAction(BROADCAST + "POSITION_CHANGED");
            filter.addAction(BROADCAST + "ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            serviceReceiver = new AudioServiceReceiver();
            broadcastManager.registerReceiver(serviceReceiver, filter);
        }
        if (playlistReceiver == null) {
            String prefix = Audio547856_PlaylistManager.getPrefix() + "broadcast.";
            IntentFilter filter = new IntentFilter(prefix + "PLAYLIST_LOADED");
            filter.addAction(prefix + "PLAYLIST_NOT_LOADED");
            filter.addAction(prefix + "PLAYLIST_EXPANDED");
            filter.addAction(prefix + "ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            broadcastManager.registerReceiver(playlistReceiver, filter);
        }
        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.AudioCache.broadcast.DELETED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheReceiver, filter);
        }
        // Brings the controls up to date before any service connection arrives.
        updateSeekBar();
    }

    // Undoes onStart; unbindService calls no onServiceDisconnected, so the flags reset here.
    @Override
    public void onStop() {
        super.onStop();
        // An expandable list is saved unless the manager is busy with it.
        if (playlistExpandable && !Audio547856_PlaylistManager.isBusy(this)) {
            savePlaylist();
        }
        // The sync is cancelled, and the null field lets the next start run it again.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // serviceBindRequested covers a bind whose connection has not arrived yet.
        if (serviceBound || serviceBindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
        }
        // Unbound under the same condition as it was bound in onStart.
        if (cacheBound || serviceBindRequested) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
            serviceBindRequested = false;
        }
        if (serviceReceiver != null) {
            broadcastManager.unregisterReceiver(serviceReceiver);
            serviceReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        // Views are dropped so the next start looks them up again.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    // backgroundColor -1: no toolbar colour; primaryTextColor -1: the toolbar theme's text colour.
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int primaryTextColor) {
        // -1 leaves the controls' background unchanged.
        if (backgroundColor != -1) {
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(backgroundColor);
            }
        }
        // applyThemeColors takes -1 as a request for the toolbar theme's text colour.
        applyThemeColors(primaryTextColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Receives the playlist manager's results for this screen's prefix.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        /**
         * Takes the manager's list, keeping the chosen modes, and hands it to the service when
         * that had none or held this list. False when the manager has none.
         */
        private boolean takeManagerPlaylist() {
            // The manager hands its list through a static slot, the same slot expandPlaylist and
            // savePlaylist fill.
            Playlist newPlaylist = Audio547856_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist == null) {
                return false;
            }
            // The stored modes override whatever the saved list carried.
            currentPlaylist = newPlaylist;
            currentPlaylist.repeatMode = getRepeatMode();
            currentPlaylist.shuffleMode = getShuffleMode();
            // The service gets the list before the rows show it.
            updateServicePlaylist(currentPlaylist);
            refreshList();
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
            return true;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Actions are compared as full strings built from the manager's prefix.
            String action = intent.getAction();
            String prefix = Audio547856_PlaylistManager.getPrefix() + "broadcast.";
            if ((prefix + "PLAYLIST_LOADED").equals(action)) {
                // A loaded list is saved back at once, then the controls follow the service.
                if (takeManagerPlaylist()) {
                    savePlaylist();
                    updateSeekBar();
                    if (isCurrentPlaylistPlaying() && audioService.getState() == AudioService.State.Paused) {
                        blinkHandler.start();
                    }
                }
            } else if ((prefix + "PLAYLIST_NOT_LOADED").equals(action)) {
                // No saved list (or a stale one): rebuild it from the arrays.
                expandPlaylist();
            } else if ((prefix + "PLAYLIST_EXPANDED").equals(action)) {
                // The spinner hides even when the manager had no list.
                takeManagerPlaylist();
                hideRefreshAction();
            } else if ((prefix + "ERROR").equals(action)) {
                // Only an ERROR_EXPANDING status hides the spinner; other errors leave it.
                String status = intent.getStringExtra(MANAGER_EXTRA + "STATUS");
                if (PlaylistStatus.ERROR_EXPANDING.name().equals(status)) {
                    hideRefreshAction();
                }
            }
        }
    }

    /**
     * Any cache broadcast (status change, download done or delete) redraws the rows.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // A cache record changed: the rows redraw their cache states.
            notifyRowsChanged();
        }
    }

    /**
     * Reacts to the service's local broadcasts while the screen is started.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The action decides which control to update.
            String action = intent.getAction();
            // Only this playlist's playback moves the controls.
            if (!isCurrentPlaylistPlaying()) {
                return;
            }
            if ((BROADCAST + "STATE_CHANGED").equals(action)) {
                // The STATE extra is an AudioService.State name; states without a case still reach
                // the row refresh.
                switch (AudioService.State.valueOf(intent.getStringExtra(EXTRA + "STATE"))) {
                    // A new track is starting: its title shows, pause shows, and the bar and time
                    // go back to 0.
                    case Preparing:
                        setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // The seek bar may not have been looked up yet; it is found here if needed.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // Stopped blanks the title unless it reads no_track.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // updateSeekBar re-reads duration and position and starts the per-second
                    // updates.
                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // The time blinks until the next Preparing, Stopped or Playing state.
                    case Paused:
                        updatePlayPauseButtons(false);
                        blinkHandler.start();
                        break;
                }
                // Each state change redraws the rows.
                notifyRowsChanged();
            } else if ((BROADCAST + "POSITION_CHANGED").equals(action)) {
                // The seek position is in the same units as the bar's progress.
                if (seekBar != null) {
                    int position = intent.getIntExtra(EXTRA + "SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ((BROADCAST + "NOW_PLAYING_TEXT_CHANGED").equals(action)) {
                // Empty text becomes no_track; while stopped, new text blanks the title unless it
                // reads no_track, as in the Stopped case.
                String text = intent.getStringExtra(EXTRA + "NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService.getState() == AudioService.State.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                setTrackTitle(text);
            } else if ((BROADCAST + "ERROR").equals(action)) {
                String message = intent.getStringExtra(EXTRA + "ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Reconciles the rows' cache records with the files on disk and with the service's playback,
     * off the main thread; the rows redraw when a record changed.
     */
    static final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Set before execute; doInBackground reads the activity's fields from a background thread.
         */
        Audio547856 activity;

        @Override
        protected Boolean doInBackground(Void... params) {
            Playlist playlist = activity.currentPlaylist;
            AudioCacheService cache = activity.cacheService;
            AudioService service = activity.audioService;
            boolean changed = false;
            // Fields may have changed since startCacheSync checked them, so they are checked
            // again.
            if (playlist == null || cache == null || service == null) {
                return false;
            }
            // Read once per run, so a setting change mid-run takes effect on the next sync.
            boolean cacheEnabled = NetworkChecker.isCacheEnabled();
            boolean autoLoad = NetworkChecker.isAutoDownloadEnabled();
            // When the service holds another list, nowPlaying is false for every row.
            boolean playlistIsActive = playlist.hasSameId(service.getPlaylist());
            AudioItem activeItem = playlistIsActive ? service.getCurrentItem() : AudioItem.empty();
            // isCancelled is checked on each pass, so onStop's cancel ends the loop between rows.
            for (int i = 0; i < playlist.size() && !isCancelled(); i++) {
                AudioItem playItem = playlist.getItem(i);
                if (playItem == null) {
                    continue;
                }
                String uri = playItem.uri;
                boolean nowPlaying = playlistIsActive && playItem.isSameAs(activeItem);
                // Only tracks the cache service reports as downloaded have their records
                // reconciled.
                if (cache.isDownloaded(uri)) {
                    CacheItem cacheItem = cache.getItem(uri);
                    // A complete record without its file becomes incomplete; a DOWNLOADED one
                    // becomes complete with its file, else NONE.
                    if (cacheItem.complete) {
                        if (!hasFile(cache, cacheItem, uri, cacheEnabled)) {
                            cache.setComplete(uri, false);
                            changed = true;
                        }
                    } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                        if (hasFile(cache, cacheItem, uri, cacheEnabled)) {
                            cache.setComplete(uri, true);
                        } else {
                            cache.setStatus(uri, CacheItem.CacheStatus.NONE);
                        }
                        changed = true;
                    }
                    CacheItem.CacheStatus status = cacheItem.status;
                    // With auto-download on, queued records are queued with the service again.
                    if (autoLoad && status == CacheItem.CacheStatus.QUEUED) {
                        if (playItem.isCacheable() && !playItem.type.isLiveStream()) {
                            cache.queueDownload(uri);
                        }
                    } else if ((status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING) && !nowPlaying) {
                        // A row marked playing or streaming that is not the service's current
                        // track becomes STOPPED.
                        cache.setStatus(uri, CacheItem.CacheStatus.STOPPED);
                        changed = true;
                    }
                }
                // The current row's record follows the service: STREAMING or PLAYING while it
                // plays, PAUSED when paused; a stopped service changes nothing.
                if (nowPlaying) {
                    if (service.isPlaying()) {
                        cache.setStatus(uri, service.isStreaming() ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING);
                        changed = true;
                    } else if (service.isPaused()) {
                        cache.setStatus(uri, CacheItem.CacheStatus.PAUSED);
                        changed = true;
                    }
                }
            }
            return changed;
        }

        /**
         * A file counts only with caching on, a non-empty file name in the record and a file at
         * the cache path.
         */
        private static boolean hasFile(AudioCacheService cache, CacheItem cacheItem, String uri, boolean cacheEnabled) {
            return cacheEnabled && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                    && new File(cache.getCachePath(uri)).exists();
        }

        @Override
        protected void onPostExecute(Boolean changed) {
            // onPostExecute runs on the main thread, where the rows can be redrawn.
            if (changed) {
                activity.notifyRowsChanged();
            }
        }
    }
}
