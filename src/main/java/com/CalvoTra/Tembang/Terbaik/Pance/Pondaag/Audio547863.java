/*
 * Shows one bundled playlist as a scrolling list with music controls, and drives a bound playback
 * service and a bound cache service from it. The list is built straight from resource arrays, or,
 * when it is expandable, comes from a playlist manager service that loads or expands it in the
 * background and answers with local broadcasts; the receiver then adopts it and passes it to the
 * playback service when that service holds the same list. Playback broadcasts update the seek bar,
 * title, buttons and pause blink, but only while the service holds this screen's list. Row context
 * menus set ringtones after permission steps, share, manage offline downloads, or start a track
 * info lookup whose helpers write back into shared info fields. Services are bound in onStart and
 * unbound in onStop, and a cache reconciliation runs once per start, after the playlist and both
 * services are all present.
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
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The third playlist screen (Audio547863/playlist_3), built like Audio547855. Its track info
 * lookups report through the helper classes Audio547863_AudioLoadListener,
 * Audio547863_TrackInfoListener, Audio547863_ShowTrackInfoTask and Audio547863_TrackInfoErrorTask.
 */
public class Audio547863 extends AndromoActivity
        implements View.OnClickListener, AudioListAdapter.OnItemClickListener, AudioListAdapter.OnItemContextMenuListener {
    /**
     * Managed dialog id. onCreateDialog builds this dialog once, and onPrepareDialog refills it
     * from the info fields each time showDialog is called.
     */
    static final int DIALOG_TRACK_INFO = 2;
    /**
     * Managed progress dialog id. Preparing this dialog is what starts a track info lookup, so
     * showDialog with this id must come after pendingItem is set.
     */
    static final int DIALOG_GETTING_INFO = 3;
    /**
     * Kept apart from the permission request codes 1 to 3, so onActivityResult can tell the
     * settings screen's return from those requests.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;
    /**
     * Joined with an item's uri to open bundled asset tracks, and given to the expander as the
     * playlist path.
     */
    private static final String ASSET_FOLDER = "Audio547863/playlist_3";
    /**
     * The one file name used for every load, save and expand request sent to the playlist manager,
     * and for the load intent packed into download-and-play.
     */
    private static final String PLAYLIST_FILE = "Audio547863_playlist.json";
    /**
     * 86,400,000 ms is 24 × 60 × 60 × 1000, so a saved list older than one day is not loaded, and
     * the manager's not-loaded broadcast leads to a fresh expand.
     */
    private static final long MAX_PLAYLIST_AGE = 86400000L;
    /**
     * Prefix for every extra this screen puts on service intents or reads from broadcasts; for
     * example, the track row goes under this prefix plus "TRACK_INDEX".
     */
    private static final String EXTRA = "com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.extra.";
    /**
     * The key string differs from the constant's name, but this key is what holds the shuffle
     * mode's enum name in the shared preferences.
     */
    private static final String SHUFFLE_MODE = "PLAYLIST_MODE";
    private static final String REPEAT_MODE = "REPEAT_MODE";
    /**
     * Key in this activity's own preferences for the first fully visible row. It is written on
     * pause and before a refresh, and read back whenever the list is shown again.
     */
    private static final String LISTINDEX = "listIndex";
    /**
     * Bundle keys from here to STATUS_TEXT are written in onSaveInstanceState and read back in
     * onCreate, so the info dialogs, title and refresh spinner survive a recreation.
     */
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    /**
     * Holds lastBadUri, so a recreated screen still skips the stream status page that failed
     * before.
     */
    private static final String LAST_BAD7_HTML = "LastBad7Html";
    /**
     * Holds the parcelable pendingItem, so the lookup can restart when the progress dialog is
     * restored.
     */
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
     * Read from the launching intent, not from saved state. It names the row to play once the list
     * and the service are ready.
     */
    private static final String AUTO_PLAY_TRACK = "AutoPlayTrack";
    /**
     * Static and shared by every instance, and used only by isParentReachable.
     */
    private static final AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Stays -1 until onCreate fills it from AdLevelProvider.getLevel. The share menu later passes
     * it to AdLevelProvider.getLabel for its last-resort text.
     */
    int accentColor = -1;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    /**
     * Either built here from the arrays or adopted from the playlist manager. It can be swapped
     * for the service's own instance on connect, so both share the current index and order.
     */
    private Playlist currentPlaylist;
    /**
     * Set when a refresh spinner is asked for before the options menu exists. onCreateOptionsMenu
     * then shows the spinner and clears this flag.
     */
    private boolean startProgressWhenReady;
    /**
     * The last text handed to setTrackTitle, kept even when the title view is missing. Other code
     * compares it with the "no track" string, and it is saved across recreation.
     */
    private String statusText;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is true only for an
     * expandable playlist.
     */
    private boolean needRefreshAction;
    /**
     * True when the resource arrays describe a list that needs the playlist manager. It then gates
     * saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Null until the menu is created, and stays null when the refresh item was removed; both
     * spinner methods check it.
     */
    private MenuItem refreshItem;
    private AudioServiceReceiver serviceReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Row to play on arrival, or -1 for none. refreshList or the service connection uses it once
     * and then resets it to -1.
     */
    private int autoPlayTrack = -1;
    private AudioService audioService;
    private AudioCacheService cacheService;
    private boolean serviceBound;
    /**
     * Set before bindService, so neither onStart nor playTrack binds twice while a connection is
     * pending. onStop uses it to unbind even when no connection has arrived yet.
     */
    private boolean serviceBindRequested;
    private boolean cacheBound;
    /**
     * Non-null once a sync has started during this start. onStop cancels it and sets it back to
     * null, so the next start runs a new sync.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Created with the activity on the main thread, so runnables that helpers post from background
     * tasks run on the UI thread.
     */
    private final Handler handler = new Handler();

    // Track info dialog state, filled here and by the track info helpers.
    private View trackInfoView;
    /**
     * True from the moment info is shown until the dialog's OK or cancel. It is saved, so a
     * recreated screen prepares the restored dialog with the same text.
     */
    boolean showingTrackInfo;
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoYear;
    String infoShoutcast;
    String infoDescription;
    /**
     * Vertical scroll of the description panel. It is read from the live view when state is saved,
     * and applied after layout in refreshTrackDisplay.
     */
    int infoScrollY;
    /**
     * The row whose info is being fetched. It is set by the track info menu choice before the
     * progress dialog shows, and cleared by clearLoadingState.
     */
    AudioItem pendingItem;
    /**
     * The running lookup task, kept so that cancelling the progress dialog or destroying the
     * screen can cancel it.
     */
    TrackInfoTask pendingTask;
    /** The uri of the live stream whose status page last failed; it is not asked again. */
    volatile String lastBadUri;

    // Ringtone request waiting for a permission: type 1-3 and row, -1 when none.
    private int pendingRequestCode = -1;
    /**
     * Row index paired with pendingRequestCode. Both are reset together on every finish or cancel
     * path.
     */
    private int pendingItemIndex = -1;

    /**
     * These views are looked up lazily. onStop nulls seekBar and trackTitleView, so the next start
     * looks them up again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * One reused toast, so quick toggles replace its text instead of stacking several toasts.
     */
    private Toast toast;
    /**
     * applyThemeColors overwrites both colours from the theme or the toolbar swatch, and the
     * indicators use them for the on and off states.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * Flips on each blink tick, so the elapsed time alternates between shown and hidden.
     */
    private boolean blinkVisible;

    private final ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The checks below allow audioService to still be null after this line.
            audioService = (AudioService) ((LocalBinder) service).serviceRef.get();
            serviceBound = true;
            // Syncs the controls with the service before the playlist handoff, so a service
            // already playing this list shows its times at once.
            updateSeekBar();

            // A service found paused on this list resumes the blink that the pause broadcast would
            // have started.
            if (audioService != null && isCurrentPlaylistPlaying() && audioService.getState() == AudioService.State.Paused) {
                blinkHandler.start();
            }

            if (currentPlaylist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty service adopts this list; one holding this list lends its instance.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(currentPlaylist);
                    // Every handoff in this class resets startPosition and turns restoring off
                    // before any play request.
                    audioService.startPosition = 0;
                    audioService.setRestoring(false);
                } else if (currentPlaylist.hasSameId(servicePlaylist)) {
                    // Sharing the service's instance means row highlights and the service's
                    // current index and order can never drift apart.
                    currentPlaylist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setRestoring(false);
                    AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // Auto-play left waiting by refreshList, because the service was not connected
                // yet, runs here. It plays only when the service was empty or already held this
                // list; a service holding another list keeps it, and the row is still consumed.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                }
            }

            // The indicators read the stored modes, not the service's list, because the
            // preferences are what every screen shares.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
            // The cache sync needs both services, so it is tried from both connections and from
            // refreshList; whichever arrives last starts it.
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // This callback comes only when the connection is lost, not on unbindService.
            // audioService keeps its last reference here.
            serviceBound = false;
        }
    };

    private final ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // Same binder pattern as the audio connection. cacheService is used without a null
            // check below.
            cacheService = (AudioCacheService) ((LocalBinder) service).serviceRef.get();
            cacheBound = true;
            // Gives the service the shared record file name and then this screen's own file name
            // before the first sync can read any records.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio547863_cache.dat");
            // May be the last of the three prerequisites to arrive, so the sync is tried here as
            // well.
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
        }
    };

    // Blinks the elapsed time while playback is paused.
    private final BlinkHelper blinkHandler = new BlinkHelper(new Runnable() {
        @Override
        public void run() {
            // currentTimeView is only filled by setCurrentTime, so a blink before the first time
            // update does nothing.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                // Each tick flips visibility; the blink rate is set by BlinkHelper's own schedule.
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Moves the seek bar once a second while the service plays.
    private final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Once onStop nulls seekBar, the loop stops rescheduling itself.
            if (audioService != null && seekBar != null) {
                int progress = audioService.getCurrentPosition();
                seekBar.setProgress(progress);
                // A position of -1 shows as "0:00" and is still set on the bar as given.
                setCurrentTime(progress != -1 ? TimeFormatter.format(progress) : "0:00");
                // The loop reposts only while the service plays, so a pause ends it, and the
                // Playing broadcast restarts it through updateSeekBar.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Shared by both confirm dialogs, their negative buttons and their back-press cancel, so any
     * way of declining clears the waiting ringtone request.
     */
    private final DialogInterface.OnCancelListener pendingRequestCancel = new DialogInterface.OnCancelListener() {
        @Override
        public final void onCancel(DialogInterface dialog) {
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    };

    /**
     * "Title (artist, album, year)" with the empty credits left out, then the uri when it may be
     * shared; the bare uri for an untitled track.
     */
    private String getNowPlayingText(AudioItem audio) {
        // Stays empty for a null item, or an item with no title and no uri, so the result is the
        // listening_to format with an empty argument.
        String playingText = "";
        if (audio != null) {
            if (audio.title != null && audio.title.length() > 0) {
                StringBuilder credits = new StringBuilder();
                // Credits are joined in the order artist, album, year, and empty ones are skipped.
                // For example, title "Song", artist "A", empty album and year "1990" give "Song
                // (A, 1990)".
                for (String credit : new String[]{audio.artist, audio.album, audio.year}) {
                    if (credit != null && credit.length() > 0) {
                        if (credits.length() > 0) {
                            credits.append(", ");
                        }
                        credits.append(credit);
                    }
                }
                playingText = credits.length() > 0 ? audio.title + " (" + credits + ")" : audio.title;
                // The uri goes after the credits, separated by one space, only when
                // hasShareableUri allows it.
                if (audio.hasShareableUri()) {
                    playingText += " " + audio.uri;
                }
            } else if (audio.uri != null) {
                playingText = audio.uri;
            }
        }
        // Both the share intent and the share menu fallback send this formatted string as plain
        // text.
        return getString(R.string.listening_to, playingText);
    }

    /**
     * type 1 ringtone, 2 notification sound, 3 alarm sound; it is also the permission request code.
     */
    private void requestRingtonePermission(int type, int position) {
        // Stored first, so the rationale dialog's callback and onRequestPermissionsResult, which
        // both run later, know what to set and for which row.
        pendingRequestCode = type;
        pendingItemIndex = position;

        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            // Uses the stored pendingRequestCode instead of type, because this
                            // callback runs after the dialog closes.
                            ActivityCompat.requestPermissions(Audio547863.this,
                                    new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                        } else {
                            pendingRequestCancel.onCancel(dialog);
                        }
                    }
                });
            } else {
                // The request code is the type 1, 2 or 3, which is how onRequestPermissionsResult
                // tells these results apart from others.
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // Types 1 and 2 already equal RingtoneManager's TYPE_RINGTONE and TYPE_NOTIFICATION,
            // but 3 must become TYPE_ALARM, whose value is 4. So the alarm choice, group 3, calls
            // setAsRingtone(row, 4).
            setAsRingtone(position, type == 3 ? RingtoneManager.TYPE_ALARM : type);
            // The permission was already granted and the work ran at once, so nothing is left
            // waiting.
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Used when system settings cannot be written yet. It opens the settings screen, and
     * onActivityResult goes on to the storage step only if writing is then allowed.
     */
    private void requestWriteSettingsPermission(int type, int position) {
        pendingRequestCode = type;
        pendingItemIndex = position;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    // The package uri takes the user straight to this app's entry in the
                    // write-settings screen.
                    intent.setData(Uri.parse("package:com.CalvoTra.Tembang.Terbaik.Pance.Pondaag"));
                    // The result comes back with REQUEST_CODE_WRITE_SETTINGS, and the stored type
                    // and row carry over to onActivityResult.
                    startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                } else {
                    pendingRequestCancel.onCancel(dialog);
                }
            }
        });
    }

    /**
     * One listener serves both buttons and tells them apart by which. A back press goes to
     * pendingRequestCancel instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener action) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, action)
                .setNegativeButton(android.R.string.cancel, action)
                .setOnCancelListener(pendingRequestCancel)
                .create()
                .show();
    }

    /** maxAge in ms: a saved playlist older than that is not loaded (0: any age). */
    private void loadPlaylist(long maxAge) {
        // The manager answers with a loaded or a not-loaded broadcast. The not-loaded one makes
        // the receiver expand the list from the arrays.
        Intent intent = new Intent(Audio547863_PlaylistManager.ACTION_LOAD, null, this, Audio547863_PlaylistManager.class);
        intent.putExtra(Audio547863_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILE);
        intent.putExtra(Audio547863_PlaylistManager.EXTRA_MAX_AGE_MSECS, maxAge);
        startService(intent);
    }

    /**
     * Passes the manager a playlist built with the path, modes and owner class, and the four
     * resource array ids in the intent. The expanded list comes back in an expanded broadcast, and
     * the spinner runs until that or an expanding error.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(Audio547863_PlaylistManager.ACTION_EXPAND, null, getApplicationContext(), Audio547863_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        expander.path = ASSET_FOLDER;
        // The playlist goes through the manager's static slot, not through the intent, so the
        // manager and this screen share the same object.
        Audio547863_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra(Audio547863_PlaylistManager.EXTRA_FILES_RES_ID, R.array.Audio547863_track_files);
        intent.putExtra(Audio547863_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.Audio547863_track_titles);
        intent.putExtra(Audio547863_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.Audio547863_track_descriptions);
        intent.putExtra(Audio547863_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.Audio547863_track_types);
        intent.putExtra(Audio547863_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILE);
        // Asks the manager to write the expanded list to the playlist file, so the next start can
        // load it instead of expanding again.
        intent.putExtra(Audio547863_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
        startService(intent);
        showRefreshAction();
    }

    private void savePlaylist() {
        Intent intent = new Intent(Audio547863_PlaylistManager.ACTION_SAVE, null, this, Audio547863_PlaylistManager.class);
        intent.putExtra(Audio547863_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILE);
        // The list to save goes through the same static slot that expandPlaylist uses, just before
        // the save request.
        Audio547863_PlaylistManager.setCurrentPlaylist(currentPlaylist);
        startService(intent);
    }

    /** Called by Audio547863_AudioLoadListener with a live stream's status, or the empty result of a failed lookup, which toasts. */
    static void handleAudioLoadResult(Audio547863 player, AudioItem item, AudioLoadResult result) {
        // The empty result stands for a failed lookup. The waiting state is cleared before the
        // error task is posted.
        if (result == AudioLoadResult.empty()) {
            clearLoadingState(player);
            // Posted to the main-thread handler, because the listener may call this from a
            // background task.
            player.handler.post(new Audio547863_TrackInfoErrorTask(player));
        } else {
            player.showTrackInfo(item, result);
        }
    }

    /** Ends the pending lookup, so nothing waits for it any more. */
    static void clearLoadingState(Audio547863 player) {
        // With both cleared, a later cancel of the progress dialog finds no task to cancel, and
        // onSaveInstanceState no longer saves an item.
        player.pendingTask = null;
        player.pendingItem = null;
    }

    /** New info starts with the info panel scrolled to its top. */
    static void hideTrackPanel(Audio547863 player) {
        player.infoScrollY = 0;
    }

    /** Pushes the info fields to the track info dialog's views, once the dialog exists. */
    static void refreshTrackDisplay(Audio547863 player) {
        // trackInfoView stays null until onCreateDialog inflates the info layout, so calls made
        // before the first showDialog do nothing.
        View view = player.trackInfoView;
        if (view == null) {
            return;
        }
        TextView titleText = (TextView) view.findViewById(R.id.title_text);
        if (titleText != null) {
            // Falls back to the track_has_no_title string when the title is null or empty.
            titleText.setText(player.infoTitle != null && player.infoTitle.length() > 0 ? player.infoTitle : player.getString(R.string.track_has_no_title));
        }
        showSection(view, R.id.artist_heading, R.id.artist_line, R.id.artist_text, player.infoArtist);
        showSection(view, R.id.album_heading, R.id.album_line, R.id.album_text, player.infoAlbum);
        showSection(view, R.id.year_heading, R.id.year_line, R.id.year_text, player.infoYear);
        showSection(view, R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, player.infoShoutcast);
        // The saved scroll is applied only when the description section is shown, since the other
        // sections stay short.
        if (showSection(view, R.id.description_heading, R.id.description_line, R.id.description_text, player.infoDescription)) {
            final ScrollView scrollView = (ScrollView) view.findViewById(R.id.scrollview);
            // Captured now, because infoScrollY may change before the posted runnable runs.
            final int scrollY = player.infoScrollY;
            if (scrollView != null) {
                // After layout, when there is something to scroll.
                scrollView.post(new Runnable() {
                    @Override
                    public final void run() {
                        scrollView.scrollTo(0, scrollY);
                    }
                });
            }
        }
    }

    /** Heading, line and text of a section show only with some text; true when shown. */
    private static boolean showSection(View root, int headingId, int lineId, int textId, String text) {
        // An empty string counts the same as null, so a blank field hides its heading, divider
        // line and text together.
        boolean shown = text != null && text.length() > 0;
        int visibility = shown ? View.VISIBLE : View.GONE;
        View heading = root.findViewById(headingId);
        if (heading != null) {
            heading.setVisibility(visibility);
        }
        View line = root.findViewById(lineId);
        if (line != null) {
            line.setVisibility(visibility);
        }
        TextView textView = (TextView) root.findViewById(textId);
        if (textView != null) {
            // A hidden section keeps its old text but stays GONE, so stale text is never shown.
            if (shown) {
                textView.setText(text);
            }
            textView.setVisibility(visibility);
        }
        return shown;
    }

    /**
     * Shows the info dialog for an item with a live stream's status block. Posted, so it never runs
     * inside onPrepareDialog.
     */
    private void showTrackInfo(final AudioItem item, final AudioLoadResult result) {
        // Cleared before the post, so a cancel arriving in between finds no task to cancel.
        clearLoadingState(this);
        handler.post(new Runnable() {
            @Override
            public void run() {
                // removeDialog, not dismiss, so the next lookup's showDialog creates a fresh
                // progress dialog and runs onPrepareDialog again.
                removeDialog(DIALOG_GETTING_INFO);
                infoTitle = item.title;
                String separator = System.getProperty("line.separator");
                if (result.getSongTitle().length() > 0) {
                    // Adds the stream's current song below the station title after a blank line.
                    // For example, item title "Radio" and song "Tune" give "Radio", an empty line,
                    // then "Tune".
                    infoTitle = item.title + separator + separator + result.getSongTitle();
                }
                // Builds a five-line status block: online or offline (any non-zero streamStatus
                // counts as online), current and unique listeners, peak, maximum and bitrate.
                infoShoutcast = getString(result.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator
                        + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + separator
                        + getString(R.string.metadata_peak_listeners, result.peakListeners) + separator
                        + getString(R.string.metadata_max_listeners, result.maxListeners) + separator
                        + getString(R.string.metadata_bitrate, result.bitrate);
                // Stream results carry no tags, so these three fields are blanked and their
                // sections hide.
                infoArtist = "";
                infoAlbum = "";
                infoYear = "";
                infoDescription = item.description;
                hideTrackPanel(Audio547863.this);
                showingTrackInfo = true;
                // With showingTrackInfo set, onPrepareDialog pushes these fields into the dialog
                // through refreshTrackDisplay.
                showDialog(DIALOG_TRACK_INFO);
            }
        });
    }

    /** False for a stream uri whose status page failed before. */
    private boolean isNewUri(String uri) {
        // A null uri also returns false, so a live stream without a uri never starts a status
        // lookup.
        return uri != null && !uri.equals(lastBadUri);
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            // The icon is always the same; only the tint shows whether shuffle is on (activeColor)
            // or off (inactiveColor).
            indicator.setImageResource(R.drawable.ic_shuffle_black_24dp);
            indicator.setColorFilter(shuffleMode == Playlist.ShuffleMode.SHUFFLE ? activeColor : inactiveColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            // The icon tells one-track repeat from all-tracks repeat, and the tint tells off
            // (inactive) from either repeat mode (active).
            indicator.setImageResource(repeatMode == Playlist.RepeatMode.ONE_TRACK ? R.drawable.ic_repeat_one_black_24dp : R.drawable.ic_repeat_black_24dp);
            indicator.setColorFilter(repeatMode == Playlist.RepeatMode.OFF ? inactiveColor : activeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (currentPlaylist != null) {
            // Switching to sequential only changes the mode field. shuffle() runs only when
            // shuffle is turned on.
            currentPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                currentPlaylist.shuffle();
            }
        }
        // The service's list is updated as well, because after a handoff it may be a different
        // instance from currentPlaylist.
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // The service's list is shuffled too, unless it is the list shuffled above.
            if (mode == Playlist.ShuffleMode.SHUFFLE && (currentPlaylist == null || !servicePlaylist.sharesOrderWith(currentPlaylist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        // The mode is stored by enum name with a synchronous commit, so every screen that reads
        // these preferences sees it at once.
        getPrefs().edit().putString(SHUFFLE_MODE, mode.name()).commit();
        // The options menu passes null, so its mode changes stay silent; the indicator buttons
        // pass a message.
        showToast(message);
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            // The service gets the repeat mode through its setter, while the local list gets the
            // field directly.
            audioService.setRepeatMode(mode);
        }
        if (currentPlaylist != null) {
            currentPlaylist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        getPrefs().edit().putString(REPEAT_MODE, mode.name()).commit();
        showToast(message);
    }

    /** Shuffle and repeat modes are shared by all screens, stored by name. */
    private SharedPreferences getPrefs() {
        // A preferences file shared by name across screens, unlike getPreferences, which holds
        // this activity's list position.
        return getSharedPreferences("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // A stored name that matches no ShuffleMode constant makes valueOf throw
        // IllegalArgumentException. Nothing stored means SEQUENTIAL.
        return Playlist.ShuffleMode.valueOf(getPrefs().getString(SHUFFLE_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
    }

    private Playlist.RepeatMode getRepeatMode() {
        // Nothing stored means OFF, the first state of the indicator's cycle.
        return Playlist.RepeatMode.valueOf(getPrefs().getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
    }

    /** Pause shows only while the service plays this screen's playlist; Play otherwise. */
    private void updatePlayPauseButtons(boolean isPlaying) {
        // A service playing another screen's list still shows Play here.
        boolean playing = isPlaying && isCurrentPlaylistPlaying();
        if (playButton == null) {
            // Both buttons are looked up lazily and cached, and are skipped when the layout has no
            // such view.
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
     * Hands a newly loaded playlist to the service when it holds this playlist, keeping the track
     * it plays current.
     */
    private void updateServicePlaylist(Playlist playlist) {
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.logState();
                // When the service's list does not match currentPlaylist, a list with a different
                // id is left untouched by returning early, so the service is never given this
                // screen's list while it plays another.
                if (!servicePlaylist.matches(currentPlaylist)) {
                    if (!servicePlaylist.hasSameId(playlist)) {
                        return;
                    }
                    // The service's index is trusted only if its item is the one actually playing.
                    // Otherwise the playing item is searched in the new list, first by item and
                    // then by uri. For example, if the playing track was row 3 and sits at row 5
                    // in the reloaded list, indexOf gives 5.
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    AudioItem playing = audioService.getCurrentItem();
                    if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), playing)) {
                        trackIndex = -1;
                        if (playing != null) {
                            trackIndex = playlist.indexOf(playing);
                            if (trackIndex == -1) {
                                trackIndex = playlist.indexOfUri(playing.uri);
                            }
                        }
                    }
                    // -1, or any index out of range, leaves the new list's own current index as it
                    // is.
                    if (playlist.isValidIndex(trackIndex)) {
                        playlist.setCurrentIndex(trackIndex);
                    }
                }
                // The new list takes over the service's player state before the handoff.
                playlist.playerState = audioService.getState();
            }
            // Also reached when the service holds no list at all, which then takes this screen's
            // list.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
        }
    }

    private void showToast(String text) {
        // Null or empty text shows nothing, which is how the options menu paths stay silent.
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            toast.setText(text);
            toast.show();
        }
    }

    /** themeColor -1: the text colour of the toolbar theme. */
    private void applyThemeColors(int themeColor) {
        // Resolves to 0 when the theme defines no toolbar theme; the colour steps below then skip
        // the theme lookups.
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        // An explicit colour wins; otherwise the toolbar theme's text colour is used; with
        // neither, the previous activeColor stays.
        if (themeColor != -1) {
            activeColor = themeColor;
        } else if (themeId != 0) {
            activeColor = ThemeUtils.getTextColor(ThemeUtils.resolveTheme(this, themeId));
        }
        // Without a toolbar theme, inactive equals active, so the indicators look the same whether
        // on or off.
        inactiveColor = themeId != 0 ? ThemeUtils.getInactiveColor(ThemeUtils.resolveTheme(this, themeId), activeColor) : activeColor;

        // Tints the four transport buttons and colours the three text views. Any view missing from
        // the layout is skipped.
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
        // The indicators are redrawn last so they take the new pair of colours.
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * type 1 ringtone, 2 notification sound, 4 alarm sound. SetRingtoneService copies the track
     * and sets it; a live stream, no external storage, or no phone (ringtone) is refused.
     */
    private void setAsRingtone(int position, int type) {
        // The checks run in order: storage mounted, a playlist present, the row resolves, not a
        // live stream, and a phone for TYPE_RINGTONE. The first one that fails shows a long toast
        // and stops.
        if (!isExternalStorageMounted()) {
            // getRingtoneTypeName throws for any type other than 1, 2 or 4, so type here must
            // already be mapped.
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
                // The service receives the item, the list's asset folder and the RingtoneManager
                // type as extras.
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.assetFolder);
                intent.putExtra("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.SetRingtoneService.RINGTONE_TYPE", type);
                startService(intent);
            }
        }
    }

    private String getRingtoneTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                // An unmapped 3 would land here, which is why the callers turn 3 into TYPE_ALARM
                // first.
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /** Hands this playlist to the service and plays the row. */
    private void playTrack(int trackIndex) {
        if (currentPlaylist != null) {
            // The row becomes current on the list even when nothing can be played yet.
            currentPlaylist.setCurrentIndex(trackIndex);
        }
        // The adapter exists only after refreshList, and the item comes from the adapter rather
        // than the list.
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem track = adapter != null ? adapter.getItem(trackIndex) : null;
        // With no adapter item or no connected service, the call only moves the current index.
        if (track != null && audioService != null) {
            audioService.setPlaylist(currentPlaylist);
            audioService.startPosition = 0;
            audioService.setRestoring(false);
            // The play request carries the row index under the extras prefix, and the service's
            // own action and class come from the bound instance.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra(EXTRA + "TRACK_INDEX", trackIndex);
            startService(intent);
            // The title then shows the service's now-playing text.
            trackTitleView = null;
            // The bind uses the play intent itself. serviceBindRequested keeps onStart from
            // binding a second time.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                // When already bound, the controls refresh at once instead of waiting for the
                // connection callback.
                updateSeekBar();
            }
        }
    }

    private void setCurrentTime(String text) {
        // Looked up lazily and cached. The blink runnable and stopBlinking use this same field.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setTrackTitle(String text) {
        // statusText is stored even when no title view exists, so it is saved and compared by the
        // broadcast handlers.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /** Shows the playlist in the list, then plays the auto-play row when the service is free. */
    private void refreshList() {
        // A null recyclerView means onCreate has not set up the list yet, so nothing is shown and
        // no auto-play happens.
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            // The adapter is created once with this activity as click and context-menu listener;
            // later calls only swap its playlist.
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, currentPlaylist, R.layout.audio_list_row_audio547863));
        } else {
            ((AudioListAdapter) recyclerView.getAdapter()).setPlaylist(currentPlaylist);
        }
        // Scrolls back to the row saved by onPause or by the refresh action; 0 when none was
        // saved.
        restoreListPosition();
        startCacheSync();

        // Auto-play runs when the service is stopped, or is paused on another list; a service
        // playing or paused on this list, or playing another, is left alone. Either way the row is
        // used up, so it never fires twice.
        if (currentPlaylist != null && audioService != null && autoPlayTrack >= 0) {
            boolean sameAsActive = currentPlaylist.hasSameId(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !sameAsActive)) {
                playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
        }
    }

    private void restoreListPosition() {
        if (layoutManager != null) {
            // Reads this activity's own preferences, defaulting to row 0.
            layoutManager.scrollToPosition(getPreferences(Context.MODE_PRIVATE).getInt(LISTINDEX, 0));
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // NO_POSITION, when no row is fully visible, is saved as 0.
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            SharedPreferences.Editor editor = getPreferences(Context.MODE_PRIVATE).edit();
            // A synchronous commit, so the position is on disk before an expand or the next
            // restore reads it.
            editor.putInt(LISTINDEX, firstVisible == RecyclerView.NO_POSITION ? 0 : firstVisible);
            editor.commit();
        }
    }

    /** True while the service holds this screen's playlist, playing, paused or stopped. */
    private boolean isCurrentPlaylistPlaying() {
        // This holds whenever the ids match, whatever the player state, so callers that need
        // playback check the state separately.
        return audioService != null && currentPlaylist != null && currentPlaylist.hasSameId(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // Below API 23 writing system settings needs no runtime grant, so the write-settings step
        // is skipped.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony manager counts as having a phone; only a PHONE_TYPE_NONE device is
        // refused.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        // Only MEDIA_MOUNTED passes; a read-only mount fails this check.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** The refresh spinner; before the menu exists it starts in onCreateOptionsMenu. */
    private void showRefreshAction() {
        if (refreshItem != null) {
            // The refresh item's action view becomes the progress layout until hideRefreshAction
            // clears it.
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshAction() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, null);
        }
        // Clearing the flag also cancels a spinner still waiting for the menu.
        startProgressWhenReady = false;
    }

    /**
     * The music controls: enabled with the track's times while the service holds this playlist,
     * "no track" otherwise.
     */
    private void updateSeekBar() {
        // Looked up on every call rather than cached, because onStop nulls this field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }
        // The service must hold this screen's list; otherwise the controls reset to "no track" and
        // stay disabled.
        if (audioService != null && isCurrentPlaylistPlaying()) {
            seekBar.setEnabled(true);
            if (audioService.isPrepared()) {
                // The bar's range is the track duration, in the same units that seekTo and
                // getCurrentPosition use.
                seekBar.setMax(audioService.getDuration());
                // The title is replaced only when it was never shown or still reads "no track", so
                // texts from the now-playing broadcasts are kept.
                if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int progress = audioService.getCurrentPosition();
                seekBar.setProgress(progress != -1 ? progress : 0);
                setCurrentTime(progress != -1 ? TimeFormatter.format(progress) : "0:00");
                // A duration of -1 shows as "0:00", the same rule as the current time.
                int duration = audioService.getDuration();
                setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                if (audioService.isPlaying()) {
                    // Starts the once-a-second progress loop, which keeps going only while the
                    // service plays.
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            } else {
                seekBar.setProgress(0);
            }
            // The listener is replaced on every call; the two empty callbacks need nothing.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onStopTrackingTouch(SeekBar bar) {
                }

                @Override
                public void onStartTrackingTouch(SeekBar bar) {
                }

                @Override
                public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                    // Only drags by the user seek. The setProgress calls made here and by the loop
                    // report fromUser as false.
                    if (fromUser && audioService != null) {
                        if (isCurrentPlaylistPlaying()) {
                            audioService.seekTo(progress);
                        }
                        // The time label follows the drag even when the service has since moved to
                        // another list.
                        setCurrentTime(TimeFormatter.format(progress));
                    }
                }
            });
            updatePlayPauseButtons(audioService.isPlaying());
        } else {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            // The blink stops and the rows redraw so no row keeps a playing state.
            stopBlinking();
            notifyListChanged();
        }
    }

    /** Reconciles the rows' cache states once per start, when the playlist and both services are there. */
    private void startCacheSync() {
        // Needs the playlist and both services; the null check on cacheSyncTask lets it run only
        // once until onStop resets it.
        if (cacheSyncTask == null && currentPlaylist != null && audioService != null && cacheService != null) {
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }
    }

    /** Stops the pause blink and leaves the time visible. */
    private void stopBlinking() {
        // BlinkHelper is stopped only when the time view exists, because the blink runnable
        // touches nothing else.
        if (currentTimeView != null) {
            blinkHandler.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void notifyListChanged() {
        // Skipped until refreshList has set an adapter.
        if (recyclerView != null && recyclerView.getAdapter() != null) {
            recyclerView.getAdapter().notifyDataSetChanged();
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as a row being removed, are ignored.
        if (position >= 0) {
            playTrack(position);
        }
    }

    /**
     * The group id is the action, the item id the row: 6 track info, 1-3 ringtone, notification
     * and alarm sound, 4 share, 11-19 the offline cache actions of a cacheable track.
     */
    @Override
    public final void onItemContextMenu(ContextMenu menu, int position) {
        // Invalid rows get no menu items at all, not even a header.
        if (currentPlaylist == null || !currentPlaylist.isValidIndex(position)) {
            return;
        }
        AudioItem audio = currentPlaylist.getItem(position);
        menu.setHeaderTitle(audio.title);
        // Each action's group id is what onContextItemSelected switches on, and the item id
        // carries the row.
        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        // The ringtone choice appears only on devices with a phone, matching the check in
        // setAsRingtone.
        if (hasTelephony()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        menu.add(4, position, 0, R.string.audio_context_menu_share);
        if (audio.isCacheable() && !audio.type.isLiveStream()) {
            // With no cache service, an empty record is used, so a cacheable row is offered both
            // download choices.
            CacheItem cacheItem = cacheService != null ? cacheService.getItem(audio.uri) : CacheItem.empty();
            boolean isCurrent = isCurrentPlaylistPlaying() && currentPlaylist.isCurrent(position);
            // A queued or downloading row offers cancel only while the cache service is bound;
            // otherwise it offers neither cancel nor download.
            if (cacheItem.status == CacheItem.CacheStatus.QUEUED || cacheItem.status == CacheItem.CacheStatus.DOWNLOADING) {
                if (cacheService != null) {
                    menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                }
            } else if (!cacheItem.complete) {
                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, position, 0, R.string.audio_context_menu_download);
            }
            // isCurrent already needs audioService to be non-null, so it is safe to use here. The
            // row the service plays and does not stop gets pause or play (15) plus stop; every
            // other row gets play (14).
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
            // Reset needs the service, plus either this row being the playing one or a cache
            // service to clear the saved progress.
            if (audioService != null && (isCurrent || cacheService != null)) {
                menu.add(18, position, 0, R.string.audio_context_menu_reset_position);
            }
            // Delete is offered only when the record says the file is complete.
            if (cacheItem.complete) {
                menu.add(19, position, 0, R.string.audio_context_menu_delete_cached_file);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio547863_activity_title);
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
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /** Back from the write-settings screen: go on to the storage permission, or drop the request. */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the write-settings screen's return is handled here; every request code still
        // reaches super.
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                // When writing is now allowed, the waiting request moves on to the storage
                // permission step with the same type and row.
                if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                    requestRingtonePermission(pendingRequestCode, pendingItemIndex);
                }
            } else {
                // Declined on the settings screen, so the waiting request is dropped.
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        switch (view.getId()) {
            case R.id.play:
                // Play hands this list to the service and plays its current row; with no list, row
                // 0 is sent. Player type 0 matches the bind in onStart.
                if (audioService != null) {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra(EXTRA + "TRACK_INDEX", currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0);
                    intent.putExtra(EXTRA + "PLAYER_TYPE", 0);
                    startService(intent);
                }
                break;

            case R.id.pause:
                if (audioService != null) {
                    // Pause goes through the service's own action and needs no playlist check.
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;

            case R.id.prev:
            case R.id.next:
                // Through the service while it holds this playlist; else the selection moves.
                boolean previous = view.getId() == R.id.prev;
                // The service only moves when it holds this list; otherwise the list's own current
                // row moves and the rows redraw.
                if (isCurrentPlaylistPlaying()) {
                    String action = previous ? audioService.getPreviousAction() : audioService.getNextAction();
                    startService(new Intent(action, null, this, audioService.getClass()));
                } else if (currentPlaylist != null) {
                    if (previous) {
                        currentPlaylist.previous();
                    } else {
                        // Next is marked as a manual advance.
                        currentPlaylist.next(Playlist.AdvanceReason.MANUAL);
                    }
                    notifyListChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.indicator_shuffle:
                // The button flips between the two shuffle modes and shows a toast.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;

            case R.id.indicator_repeat:
                // OFF, ONE_TRACK, ALL_TRACKS, OFF...
                Playlist.RepeatMode repeatMode = getRepeatMode();
                if (repeatMode == Playlist.RepeatMode.OFF) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                } else if (repeatMode == Playlist.RepeatMode.ONE_TRACK) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                } else {
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                }
                break;

            default:
                break;
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Row menu items use the row as their item id, and rows are never -1, so -1 belongs to
        // some other menu.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        // audio is null when there is no list or the row no longer resolves. Each case checks it
        // for itself.
        AudioItem audio = currentPlaylist != null ? currentPlaylist.getItem(position) : null;

        switch (item.getGroupId()) {
            case 1: // ringtone
            case 2: // notification sound
            case 3: // alarm sound
                // On API 23 and up, the write-settings grant comes first; the storage permission
                // step follows from onActivityResult.
                if (canWriteSettings()) {
                    requestRingtonePermission(item.getGroupId(), position);
                } else {
                    requestWriteSettingsPermission(item.getGroupId(), position);
                }
                break;

            case 4: // share
                if (currentPlaylist == null) {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                } else if (audio == null) {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                } else {
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    // Shares the row's own text, not whatever the service is playing.
                    intent.putExtra(Intent.EXTRA_TEXT, getNowPlayingText(audio));
                    startActivity(intent);
                }
                break;

            case 11: // download and play
                if (audio != null && audio.isCacheable() && !audio.type.isLiveStream()) {
                    // Own request codes, so one download's PendingIntent is not another's.
                    Intent intent = new Intent("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.audio.action.PLAY", null, this, AudioService.class);
                    // The play request carries the row, player type 0, the playlist id, the
                    // manager's action prefix, the title when there is one, and a pending load
                    // request for the playlist file.
                    intent.putExtra(EXTRA + "TRACK_INDEX", position);
                    intent.putExtra(EXTRA + "PLAYER_TYPE", 0);
                    intent.putExtra(EXTRA + "PLAYLIST_ID", currentPlaylist.id);
                    intent.putExtra(EXTRA + "PLAYLIST_MANAGER_PREFIX", Audio547863_PlaylistManager.getActionPrefix());
                    if (audio.title != null && !audio.title.isEmpty()) {
                        intent.putExtra(EXTRA + "TITLE", audio.title);
                    }
                    Intent loadIntent = Audio547863_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE);
                    // Both PendingIntents use flags 0 with fresh request codes from
                    // RequestCodeGenerator.
                    intent.putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodeGenerator.next(), loadIntent, 0));
                    PendingIntent autoPlayIntent = PendingIntent.getService(this, RequestCodeGenerator.next(), intent, 0);
                    if (cacheService != null) {
                        // The bound service takes the pending play intent directly; unbound, the
                        // same request travels in a DOWNLOAD start intent with AUTOPLAY set.
                        cacheService.download(audio.uri, false, true, autoPlayIntent);
                    } else {
                        // Uses the application context, so the start request is not tied to this
                        // activity.
                        Intent cacheIntent = new Intent("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra(EXTRA + "FROM_URI", audio.uri);
                        cacheIntent.putExtra(EXTRA + "AUTOPLAY", true);
                        cacheIntent.putExtra(EXTRA + "AUTOPLAY_INTENT", autoPlayIntent);
                        startService(cacheIntent);
                    }
                }
                break;

            case 12: // download
                if (audio != null && audio.isCacheable() && !audio.type.isLiveStream()) {
                    if (cacheService != null) {
                        // A plain download is queued on the bound service, or sent as a DOWNLOAD
                        // intent with AUTOPLAY false.
                        cacheService.queueDownload(audio.uri);
                    } else {
                        Intent cacheIntent = new Intent("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra(EXTRA + "FROM_URI", audio.uri);
                        cacheIntent.putExtra(EXTRA + "AUTOPLAY", false);
                        startService(cacheIntent);
                    }
                }
                break;

            case 13: // cancel download
                if (audio != null && cacheService != null) {
                    // Cancelling needs the bound service; without it the choice does nothing.
                    cacheService.cancelDownload(audio.uri);
                }
                break;

            case 14: // play
            // 15 is the play choice for the current paused row, 14 for any other row; both restart
            // the row through playTrack.
            case 15:
                playTrack(position);
                break;

            case 16: // pause and stop: only the row the service plays
            case 17:
                // Checked again here, because playback may have moved on since the menu was built.
                if (isCurrentPlaylistPlaying() && currentPlaylist.isCurrent(position)) {
                    audioService.startPosition = 0;
                    audioService.setRestoring(false);
                    // Group 16 sends the service's pause action, and 17 its stop action.
                    String action = item.getGroupId() == 16 ? audioService.getPauseAction() : audioService.getStopAction();
                    startService(new Intent(action, null, this, audioService.getClass()));
                }
                break;

            case 18: // reset position: the playing row rewinds, any row's saved position is cleared
                if (audioService != null && currentPlaylist != null) {
                    boolean changed = false;
                    // Only the row being played rewinds in the service, while the stored progress
                    // is cleared for any row when the cache service is bound.
                    if (isCurrentPlaylistPlaying() && currentPlaylist.isCurrent(position)) {
                        audioService.startPosition = 0;
                        audioService.setRestoring(false);
                        audioService.seekTo(0);
                        changed = true;
                    }
                    if (cacheService != null) {
                        // The uri comes from the list by row, so it works even when the row has no
                        // item object in hand.
                        cacheService.setProgress(currentPlaylist.getItemUri(position), 0);
                        changed = true;
                    }
                    if (changed) {
                        notifyListChanged();
                    }
                }
                break;

            case 19: // delete cached file
                if (audio != null) {
                    if (cacheService != null) {
                        cacheService.deleteCache(audio.uri);
                    } else {
                        Intent cacheIntent = new Intent("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra(EXTRA + "FROM_URI", audio.uri);
                        startService(cacheIntent);
                    }
                }
                break;

            case 6: // track info: onPrepareDialog starts the lookup
                if (audio != null) {
                    // Set before showDialog, because onPrepareDialog reads pendingItem to start
                    // the lookup.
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

        // The local broadcast manager is kept for registering the receivers in onStart.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio547863_activity_title);

        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated controls with the id from their own layout.
            musicControls.setInflatedId(View.NO_ID);
            if (musicControls.inflate() == null) {
                musicControls.setVisibility(View.GONE);
            }
        }
        // This activity handles clicks for all six controls; any missing from the layout is
        // skipped.
        for (int id : new int[]{R.id.play, R.id.pause, R.id.prev, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat}) {
            View button = findViewById(id);
            if (button != null) {
                button.setOnClickListener(this);
            }
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Rows do not change the list's own size, so layout passes skip measuring it.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Filled once per instance, and only while it is still -1.
        if (accentColor == -1) {
            accentColor = AdLevelProvider.getLevel(this);
        }

        // Restores everything the dialogs, title and spinner need before the playlist load below
        // runs.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            lastBadUri = savedInstanceState.getString(LAST_BAD7_HTML);
            pendingItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            infoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            infoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            infoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            infoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            infoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            infoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            infoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLLY, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT);
            // A restored title is shown at once, before the service connects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }

        if (getIntent() != null) {
            // -1 when the launching intent has no row.
            autoPlayTrack = getIntent().getIntExtra(AUTO_PLAY_TRACK, -1);
        }

        // While the manager is busy its broadcast brings the playlist.
        if (!Audio547863_PlaylistManager.isLoadingOrExpanding(this)) {
            // An expandable list loads the saved file, and a not-loaded answer leads to an expand.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio547863_track_types, R.array.Audio547863_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A dialog being restored takes the saved list of any age.
                loadPlaylist(showingTrackInfo || pendingItem != null ? 0 : MAX_PLAYLIST_AGE);
            } else {
                // A fixed list is built here from the four arrays with the stored modes, and shown
                // at once without the manager.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = ASSET_FOLDER;
                expander = expander.addTracks(this, R.array.Audio547863_track_files, R.array.Audio547863_track_titles, R.array.Audio547863_track_descriptions, R.array.Audio547863_track_types);
                expander.loadMode = Playlist.LoadMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                currentPlaylist = expander.build();
                refreshList();
            }
        } else {
            // Only a fresh start recomputes these flags; a recreation keeps the restored values
            // while the manager's answer is pending.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio547863_track_types, R.array.Audio547863_track_files);
                needRefreshAction = playlistExpandable;
            }
            // The spinner shows only while expanding, not for a plain load or save.
            if (Audio547863_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Volume keys change the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // -1 means the theme's colours until onToolbarSwatchReady supplies the swatch.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                // The view is kept in a field for refreshTrackDisplay and for reading the scroll
                // in onSaveInstanceState.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear the flag, so a recreation does not
                                // bring the dialog back.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

            case DIALOG_GETTING_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling while a lookup runs interrupts it, clears the waiting state and
                // removes the dialog, so the next lookup gets a new one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            clearLoadingState(Audio547863.this);
                            removeDialog(DIALOG_GETTING_INFO);
                        }
                    }
                });
                return progressDialog;

            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        MenuItem share = menu.findItem(R.id.share);
        if (share != null) {
            // Share always shows on the toolbar with a fixed icon.
            share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            share.setIcon(R.drawable.ic_share_black_24dp);
        }

        // The refresh item stays only for an expandable list; a spinner asked for earlier starts
        // now.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshItem = null;
            // Removed from the menu for a fixed list, so there is nothing to refresh.
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDestroy() {
        if (pendingTask != null) {
            // cancel(true) interrupts the running lookup, and the waiting state is cleared whether
            // or not one was running.
            pendingTask.cancel(true);
        }
        clearLoadingState(this);
        // Dropping the service reference makes later callbacks on this instance find no service.
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.repeat_mode_off:
            case R.id.repeat_mode_single:
            case R.id.repeat_mode_all:
                // The repeat options are ignored without a list, while the shuffle options below
                // apply anyway.
                if (currentPlaylist == null) {
                    break;
                }
                // A null message keeps this change silent.
                setRepeatMode(item.getItemId() == R.id.repeat_mode_off ? Playlist.RepeatMode.OFF
                        : item.getItemId() == R.id.repeat_mode_single ? Playlist.RepeatMode.ONE_TRACK : Playlist.RepeatMode.ALL_TRACKS, null);
                return true;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                // break rather than return, so super.onOptionsItemSelected still sees the item and
                // gives the result.
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.refresh:
                // The list comes back to this position.
                saveListPosition();
                expandPlaylist();
                return true;

            // Stop is sent only when the service is bound, and the item counts as handled either
            // way.
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                return true;

            case R.id.share:
                // The track now playing, else the selected row, else the app.
                String shareText = "";
                // The order is: the service's now-playing text plus a shareable uri, then this
                // list's current row, then the app label. For example, a now-playing "Song" with a
                // shareable uri u gives listening_to("Song") + " " + u.
                if (audioService != null && audioService.isPrepared()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    // The "no track" string is never shared as a title.
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem serviceItem = audioService.getCurrentItem();
                    if (serviceItem != null && serviceItem.hasShareableUri()) {
                        shareText += (shareText.length() > 0 ? " " : "") + serviceItem.uri;
                    }
                } else if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1) {
                    shareText = getNowPlayingText(currentPlaylist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    // Reached when nothing else produced text, for example with no prepared
                    // service and no current row.
                    shareText = getString(R.string.listening_to, AdLevelProvider.getLabel(this, accentColor));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                return true;

            case R.id.goto_current_track:
                // This item always answers with the "no current track" toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                return true;

            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saved on every pause, so a restart or recreation returns to the same row.
        saveListPosition();
    }

    /**
     * Preparing the progress dialog starts the lookup of pendingItem: a live stream's status page
     * (unless it failed before), else the tags of the bundled or remote track. The track info
     * helpers take the results.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_GETTING_INFO:
                // Captured at prepare time; the listeners get the item itself, not the field.
                AudioItem item = pendingItem;
                if (item == null) {
                    // Nothing to look up.
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(DIALOG_GETTING_INFO);
                        }
                    });
                } else if (item.type.isLiveStream()) {
                    // Only a stream whose status page has not failed before starts a resolver; a
                    // failed one shows the item's own info at once.
                    if (isNewUri(item.uri)) {
                        TrackResolver trackResolver = new TrackResolver(new Audio547863_AudioLoadListener(this, item));
                        pendingTask = trackResolver;
                        trackResolver.execute(item.uri);
                    } else {
                        handler.post(new Audio547863_ShowTrackInfoTask(this, item));
                    }
                } else if (item.isAsset()) {
                    // Bundled tracks are read through an asset file descriptor at the asset folder
                    // plus the item's uri.
                    AssetTrackInfoTask assetTask = new AssetTrackInfoTask(new Audio547863_TrackInfoListener(this, item));
                    pendingTask = assetTask;
                    try {
                        assetTask.execute(getAssets().openFd(ASSET_FOLDER + "/" + item.uri));
                    } catch (IOException e) {
                        // The dialog still shows the item's own title and description.
                        e.printStackTrace();
                        clearLoadingState(this);
                        handler.post(new Audio547863_ShowTrackInfoTask(this, item));
                    }
                } else {
                    // Any other track has its tags read from its uri by a URL task.
                    UrlTrackInfoTask urlTask = new UrlTrackInfoTask(new Audio547863_TrackInfoListener(this, item));
                    pendingTask = urlTask;
                    urlTask.execute(item.uri);
                }
                break;

            case DIALOG_TRACK_INFO:
                // Only prepared when info is ready, so a restored dialog without data is left as
                // it is.
                if (showingTrackInfo) {
                    refreshTrackDisplay(this);
                }
                break;

            default:
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The checked radio items are set from the stored modes each time the menu opens, so
        // changes made by the buttons show here.
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        SubMenu shuffleSubmenu = shuffleMenu != null ? shuffleMenu.getSubMenu() : null;
        if (shuffleSubmenu != null) {
            MenuItem shuffleItem = shuffleSubmenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
            if (shuffleItem != null) {
                shuffleItem.setChecked(true);
            }
        }

        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        SubMenu repeatSubmenu = repeatMenu != null ? repeatMenu.getSubMenu() : null;
        if (repeatSubmenu != null) {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            // The repeat mode maps to its menu item; anything else counts as off.
            int repeatId = repeatMode == Playlist.RepeatMode.ONE_TRACK ? R.id.repeat_mode_single
                    : repeatMode == Playlist.RepeatMode.ALL_TRACKS ? R.id.repeat_mode_all : R.id.repeat_mode_off;
            MenuItem repeatItem = repeatSubmenu.findItem(repeatId);
            if (repeatItem != null) {
                repeatItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /** Request codes 1-3 are ringtone, notification and alarm. */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only 1 to 3 are the ringtone requests; other codes go to super.
        if (requestCode >= 1 && requestCode <= 3) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // A denial or empty result sets nothing; on a grant, the stored row is used and 3
                // becomes TYPE_ALARM, as in requestRingtonePermission.
                setAsRingtone(pendingItemIndex, requestCode == 3 ? RingtoneManager.TYPE_ALARM : requestCode);
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // The waiting request ends whatever the result, including for codes passed to super.
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /** Back on screen: an expanded list not saved yet is expanded again, a saved one reloaded. */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            // Any status other than EXPANDED or SAVED, such as one still in progress, triggers
            // nothing here.
            PlaylistStatus status = Audio547863_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(MAX_PLAYLIST_AGE);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved only while a lookup is waiting, so a restore restarts that lookup.
        if (pendingItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO, pendingItem);
        }
        outState.putString(LAST_BAD7_HTML, lastBadUri);
        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll is read from the live view while the info dialog is showing; otherwise the
        // field keeps its last value but is not saved.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                infoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLLY, infoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE, infoTitle);
        outState.putString(TRACK_INFO_ALBUM, infoAlbum);
        outState.putString(TRACK_INFO_ARTIST, infoArtist);
        outState.putString(TRACK_INFO_YEAR, infoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, infoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, infoDescription);
        outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady);
        outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATUS_TEXT, statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Both services are bound in this one branch, so the cache service is bound only when the
        // audio bind was not already requested.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            // A START action with player type 0, the same type the play requests use.
            Intent intent = new Intent("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.audio.action.START", null, this, AudioService.class);
            intent.putExtra(EXTRA + "PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered on the local broadcast manager at most once per start;
        // onStop unregisters it and sets it back to null.
        if (serviceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.broadcast.STATE_CHANGED");
            filter.addAction("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.broadcast.POSITION_CHANGED");
            filter.addAction("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            serviceReceiver = new AudioServiceReceiver();
            broadcastManager.registerReceiver(serviceReceiver, filter);
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(Audio547863_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
            filter.addAction(Audio547863_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
            filter.addAction(Audio547863_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
            filter.addAction(Audio547863_PlaylistManager.BROADCAST_ERROR);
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

        // Runs before the service may have connected, showing "no track" until the connection
        // callback updates the controls again.
        updateSeekBar();
    }

    /** unbindService calls no onServiceDisconnected, so the flags are reset here. */
    @Override
    public void onStop() {
        super.onStop();

        // Saved only when the manager is not already saving or expanding.
        if (playlistExpandable && !Audio547863_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // Cancelled and reset so the next start runs a new reconciliation.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound || serviceBindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
        }
        // Unbound when bound or requested, and the request flag is cleared last, so the next
        // onStart binds both again.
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
        // Cleared so the next start looks the views up again and the progress loop stops.
        trackTitleView = null;
        seekBar = null;
        // Stops the spinner and any waiting spinner request; onCreateOptionsMenu or an expand
        // shows it again.
        hideRefreshAction();
    }

    /**
     * backgroundColor: the music controls' background (-1: none); primaryTextColor: the controls'
     * colour (-1: theme).
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int primaryTextColor) {
        // -1 leaves the controls' background unchanged.
        if (backgroundColor != -1) {
            View musicControls = findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(backgroundColor);
            }
        }
        // The swatch text colour, or -1 for the theme colour.
        applyThemeColors(primaryTextColor);
    }

    @Override
    protected void setContentView() {
        // Supplies the layout when the superclass asks for the content view.
        setContentView(R.layout.audio_main);
    }

    /** Takes the manager's loaded or expanded playlist with the chosen modes, and shows it. */
    private void adoptPlaylist(Playlist newPlaylist) {
        // The stored modes override whatever modes the manager's list came with.
        newPlaylist.repeatMode = getRepeatMode();
        newPlaylist.shuffleMode = getShuffleMode();
        currentPlaylist = newPlaylist;
        // The service gets the list before refreshList, so the auto-play check sees the service's
        // updated list.
        updateServicePlaylist(currentPlaylist);
        refreshList();
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    final class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Audio547863_PlaylistManager.BROADCAST_PLAYLIST_LOADED.equals(action)) {
                // The list comes from the manager's static slot, not from the broadcast.
                Playlist newPlaylist = Audio547863_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    adoptPlaylist(newPlaylist);
                    // After adopting the loaded list it is saved back through the same slot, then
                    // the controls are refreshed.
                    savePlaylist();
                    updateSeekBar();
                    // A service found paused on this list starts the blink, as on connect.
                    if (isCurrentPlaylistPlaying() && audioService.getState() == AudioService.State.Paused) {
                        blinkHandler.start();
                    }
                }
            } else if (Audio547863_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED.equals(action)) {
                // No fresh saved list: build it from the arrays.
                expandPlaylist();
            } else if (Audio547863_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED.equals(action)) {
                Playlist newPlaylist = Audio547863_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    adoptPlaylist(newPlaylist);
                }
                // The spinner stops even when the expand produced no list.
                hideRefreshAction();
            } else if (Audio547863_PlaylistManager.BROADCAST_ERROR.equals(action)) {
                String status = intent.getStringExtra(Audio547863_PlaylistManager.EXTRA_STATUS);
                // Only an expand error stops the spinner; other errors leave it running.
                if (PlaylistStatus.ERROR_EXPANDING.name().equals(status)) {
                    hideRefreshAction();
                }
            }
        }
    }

    final class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A cache record changed: the rows redraw their cache states.
            notifyListChanged();
        }
    }

    final class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The controls follow the service only while it holds this playlist.
            if (!isCurrentPlaylistPlaying()) {
                return;
            }
            String action = intent.getAction();
            if ("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.broadcast.STATE_CHANGED".equals(action)) {
                // The state comes as an enum name in the broadcast extra.
                AudioService.State state = AudioService.State.valueOf(intent.getStringExtra(EXTRA + "STATE"));
                if (state == AudioService.State.Preparing) {
                    if (audioService != null) {
                        // Preparing shows the new track's title and the Pause button at once, and
                        // resets the bar and time.
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    updatePlayPauseButtons(true);
                    stopBlinking();
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime("0:00");
                } else if (state == AudioService.State.Stopped) {
                    if (seekBar == null) {
                        seekBar = (SeekBar) findViewById(R.id.seekbar);
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime("0:00");
                    updatePlayPauseButtons(false);
                    stopBlinking();
                    // Stopping blanks the title unless it already reads "no track".
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                } else if (state == AudioService.State.Playing) {
                    // Restarts the progress loop, which ends on pause or stop.
                    updateSeekBar();
                    updatePlayPauseButtons(true);
                    stopBlinking();
                } else if (state == AudioService.State.Paused) {
                    updatePlayPauseButtons(false);
                    // Paused shows Play and starts the blink; the progress loop has already ended
                    // because the service no longer plays.
                    blinkHandler.start();
                }
                // Every state change redraws the rows so their playing marks follow the service.
                notifyListChanged();
            } else if ("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing extra counts as position 0.
                    int position = intent.getIntExtra(EXTRA + "SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra(EXTRA + "NOW_PLAYING_TEXT");
                // An empty text becomes "no track", while a stopped service that still shows a
                // title gets an empty title. For example, text "Song" arriving after a stop, with
                // "Song" shown, gives "".
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.State.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                setTrackTitle(text);
            } else if ("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra(EXTRA + "ERROR_MESSAGE");
                if (message != null) {
                    // Errors replace the title; a broadcast with no message changes nothing.
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Reconciles the cache records of the playlist's rows with the files on disk and with what the
     * service plays; the list redraws when a record changed. activity is set before execute.
     */
    static final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Set by startCacheSync before execute; doInBackground reads the activity's fields through
         * it.
         */
        Audio547863 activity;

        @Override
        protected Boolean doInBackground(Void... params) {
            // These references are read once, on the background thread, when the task starts.
            Playlist playlist = activity.currentPlaylist;
            AudioService audioService = activity.audioService;
            AudioCacheService cacheService = activity.cacheService;
            boolean changed = false;
            if (playlist == null || audioService == null || cacheService == null) {
                return false;
            }
            // The cache and auto-download flags are read once for the whole pass.
            boolean cacheEnabled = NetworkChecker.isCacheEnabled();
            boolean autoDownload = NetworkChecker.isAutoDownloadEnabled();
            boolean playlistIsActive = playlist.hasSameId(audioService.getPlaylist());
            // nowPlaying below also requires playlistIsActive, so no row counts as playing when
            // the service holds another list.
            AudioItem activeItem = playlistIsActive ? audioService.getCurrentItem() : AudioItem.empty();

            // Stops early when onStop cancels the task.
            for (int i = 0; i < playlist.size() && !isCancelled(); i++) {
                AudioItem playItem = playlist.getItem(i);
                if (playItem == null) {
                    continue;
                }
                String uri = playItem.uri;
                boolean nowPlaying = playlistIsActive && playItem.isSameAs(activeItem);
                if (cacheService.isDownloaded(uri)) {
                    CacheItem cacheItem = cacheService.getItem(uri);
                    // Caching off counts as no file.
                    boolean fileExists = cacheEnabled && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                            && new File(cacheService.getCachePath(uri)).exists();
                    // A complete record whose file is missing, or whose caching is off, becomes
                    // incomplete. A DOWNLOADED record that is not complete becomes complete when
                    // its file exists, or is reset to NONE when it does not.
                    if (cacheItem.complete) {
                        if (!fileExists) {
                            cacheService.setComplete(uri, false);
                            changed = true;
                        }
                    } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                        if (fileExists) {
                            cacheService.setComplete(uri, true);
                        } else {
                            cacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                        }
                        changed = true;
                    }
                    // Uses the status from the record fetched above, before any changes this pass
                    // made.
                    CacheItem.CacheStatus cacheStatus = cacheItem.status;
                    // With auto-download on, queued cacheable non-stream rows are queued again
                    // with the cache service.
                    if (autoDownload && cacheStatus == CacheItem.CacheStatus.QUEUED) {
                        if (playItem.isCacheable() && !playItem.type.isLiveStream()) {
                            cacheService.queueDownload(uri);
                        }
                    } else if ((cacheStatus == CacheItem.CacheStatus.PLAYING || cacheStatus == CacheItem.CacheStatus.STREAMING) && !nowPlaying) {
                        cacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
                        changed = true;
                    }
                }
                // The row being played always gets its live state: streaming or playing, or
                // paused; a stopped service leaves it alone.
                if (nowPlaying) {
                    if (audioService.isPlaying()) {
                        cacheService.setStatus(uri, audioService.isStreaming() ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING);
                        changed = true;
                    } else if (audioService.isPaused()) {
                        cacheService.setStatus(uri, CacheItem.CacheStatus.PAUSED);
                        changed = true;
                    }
                }
            }
            return changed;
        }

        @Override
        protected void onPostExecute(Boolean changed) {
            // Runs on the main thread; the rows redraw only when a record changed and the task was
            // not cancelled.
            if (!isCancelled() && changed) {
                activity.notifyListChanged();
            }
        }
    }
}
