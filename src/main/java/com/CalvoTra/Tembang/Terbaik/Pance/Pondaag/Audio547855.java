/*
 * Runs a playlist screen: a RecyclerView of tracks above a control bar, with playback handed to a
 * bound AudioService through intents sent with startService. The playlist comes either straight
 * from resource arrays in onCreate or from Audio547855_PlaylistManager. That manager loads,
 * expands or saves the list and answers with local broadcasts, which PlaylistManagerReceiver turns
 * into a new currentPlaylist. onStart binds the audio and cache services and registers four
 * receivers, and onStop undoes all of it. Service callbacks and AudioServiceReceiver keep the seek
 * bar, title, buttons and rows in step, and CacheSyncTask reconciles cache records with files on
 * disk.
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
import android.support.v7.app.AlertDialog;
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

public class Audio547855 extends AndromoActivity
        implements View.OnClickListener, AudioListAdapter.OnItemClickListener, AudioListAdapter.OnItemContextMenuListener {
    /**
     * Ids for the managed dialogs. showDialog creates each dialog through onCreateDialog once and
     * refreshes it through onPrepareDialog on every show, so the fields those two methods read
     * must be set before showDialog is called.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_INFO = 3;
    /**
     * Request code for the system write-settings screen, matched in onActivityResult to resume the
     * sound flow. The three permission codes below take the values 1 to 3, which are also the
     * context menu group ids and the type argument of requestRingtonePermission. One number
     * therefore names the sound type from the menu through to the permission result.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;
    private static final int PERMISSIONS_REQUEST_CODE_RINGTONE = 1;
    private static final int PERMISSIONS_REQUEST_CODE_NOTIFICATION_SOUND = 2;
    private static final int PERMISSIONS_REQUEST_CODE_ALARM_SOUND = 3;
    /**
     * Preference keys for the shuffle and repeat modes in the getPrefs file. Values are stored as
     * enum names and read back with valueOf, which throws IllegalArgumentException for a name that
     * is not a constant, so renaming a Playlist enum constant makes values already stored
     * unreadable.
     */
    private static final String SHUFFLE_MODE = "PLAYLIST_MODE";
    private static final String REPEAT_MODE = "REPEAT_MODE";
    /**
     * Keys written to the activity's own getPreferences file by saveListPosition;
     * restoreListPosition reads LISTINDEX back to scroll the list.
     */
    private static final String LISTINDEX = "listIndex";
    private static final String PLAYERSTATE = "playerState";
    private static final String CURRENTTRACK = "currentTrack";
    /**
     * The keys from here to PLAYLIST_IS_EXPANDABLE name entries in the saved instance state
     * Bundle, written in onSaveInstanceState and read in onCreate; AUTO_PLAY_TRACK below is an
     * Intent extra read from the launching intent instead.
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
    private static final String AUTO_PLAY_TRACK = "AutoPlayTrack";
    private static boolean loggingEnabled = true;
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * -1 means not yet read. onCreate fills it from AdLevelProvider.getLevel, and both share
     * handlers pass it to AdLevelProvider.getLabel to build their fallback text.
     */
    int accentColor = -1;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    /**
     * The list the activity shows. It starts null and is built in onCreate or replaced by
     * PlaylistManagerReceiver. In onServiceConnected it is swapped for the service's own instance
     * when both carry the same id, so both sides then share one object.
     */
    private Playlist currentPlaylist;
    private boolean resumedFromConfig;
    private int swatchColor;
    /**
     * True when the refresh spinner was requested while no menu item existed yet.
     * onCreateOptionsMenu applies it once refreshItem is found, and it is saved across recreation
     * so a spinner requested during the old instance is not lost.
     */
    private boolean startProgressWhenReady;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. Several
     * handlers compare it with the no_track string to decide whether the title may be overwritten
     * or cleared.
     */
    private String statusText;
    /**
     * Whether the options menu keeps its refresh item. onCreate sets it from
     * Playlist.isExpandable, and it comes from the saved state when the playlist manager is
     * already busy at recreation.
     */
    private boolean needRefreshAction;
    private boolean playlistExpandable;
    private MenuItem refreshItem;
    private AudioServiceReceiver serviceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Track index from the AUTO_PLAY_TRACK intent extra, -1 for none. It is consumed once, by
     * onServiceConnected or refreshList, whichever first finds both the playlist and the service
     * present. autoPlayPending asks for track 0 under the same conditions.
     */
    private int autoPlayTrack = -1;
    private boolean autoPlayPending;
    private PlaybackMode playerType = PlaybackMode.STREAM;
    private AudioService audioService;
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private AudioCacheApi cacheApi;
    private View trackInfoView;
    /**
     * State of the track info dialog. showTrackInfo fills these strings, onPrepareDialog copies
     * them into the dialog's views, and onSaveInstanceState and onCreate carry them across
     * recreation, so a reopened dialog shows the same text at the same scroll offset.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * pendingItem is the track whose info is being fetched and pendingTask the task fetching it.
     * The listeners built in onPrepareDialog report themselves cancelled once pendingItem refers
     * to another object, so clearing or replacing it detaches a running fetch.
     */
    AudioItem pendingItem;
    TrackInfoTask pendingTask;
    /**
     * Compared with a live stream's uri by isNewUri before a stream query starts, and saved and
     * restored with the instance state. Being volatile, a write on one thread is visible to reads
     * on other threads.
     */
    volatile String lastBadUri;
    /**
     * Sound type (1 to 3) and row position waiting on the write-settings screen, a rationale
     * dialog or a permission result; -1 means nothing is pending. The exits of those flows,
     * granted or not, set both back to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;

    private SeekBar seekBar;

    private TextView currentTimeView;

    private TextView totalTimeView;

    private TextView trackTitleView;

    private ImageButton playButton;

    private ImageButton pauseButton;

    /**
     * One Toast reused by showToast, so a new message replaces the text of the toast on screen
     * instead of queueing a second toast behind it.
     */
    private Toast toast = null;
    /**
     * Tints for the controls and the mode indicators, recomputed by applyThemeColors from the
     * toolbar theme or from the swatch text colour.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;

    /**
     * serviceBound turns true only in onServiceConnected, while serviceBindRequested is set as
     * soon as bindService is called. onStart checks both so a bind still in progress is not
     * repeated, and onStop unbinds when either one is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
    /**
     * Phase of the blink: each run of the blink Runnable shows the label when this is true, hides
     * it when false, and then flips it.
     */
    private boolean blinkVisible = false;
    /**
     * Non-null once a sync has started in the current start cycle, which turns startCacheSync into
     * a no-op until onStop cancels the task and sets this back to null.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Created without a Looper argument, so it posts to the thread that builds the activity; task
     * callbacks use it to move dialog work onto that thread.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder is cast to LocalBinder and the service instance read from its serviceRef.
            // The result is null-checked below before use, while serviceBound is set either way.
            audioService = (AudioService) ((LocalBinder) service).serviceRef.get();
            serviceBound = true;
            updateSeekBar();

            if (audioService != null) {
                // A service already paused on this activity's playlist shows as a blinking time
                // label from the moment the activity connects, the same as after a Paused
                // broadcast.
                if (isCurrentPlaylistPlaying() && audioService.getState() == AudioService.State.Paused) {
                    if (blinkHandler != null) {
                        blinkHandler.start();
                    }
                }
            }

            // The two playlists are reconciled. An empty service gets the activity's list, and a
            // service already holding a list with the same id keeps its instance, which the
            // activity and adapter then adopt so the service's current index and state show in the
            // rows. A service playing a different playlist is left untouched.
            if (currentPlaylist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.startPosition = 0;
                    audioService.setRestoring(false);
                } else if (currentPlaylist.hasSameId(servicePlaylist)) {
                    currentPlaylist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setRestoring(false);

                    AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // Autoplay runs only after the playlists are reconciled, because playTrack hands
                // currentPlaylist to the service. An explicit index wins over the play-from-start
                // flag, and both are cleared so a later reconnection does not start playback
                // again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
            // startCacheSync needs both services, so it is called from both connection callbacks
            // and whichever connection finishes last actually starts the sync.
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its reference, and playTrack checks
            // serviceBound to decide whether to bind again.
            serviceBound = false;
        }
    };
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The current file is set before mergeAndDelete is given this activity's own cache
            // file name, and the sync starts last, after both calls have returned.
            cacheService = (AudioCacheService) ((LocalBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio547855_cache.dat");
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheApi = null;
        }
    };
    // Toggles the current time label so it blinks while playback is paused.
    private BlinkHelper blinkHandler = new BlinkHelper(new Runnable() {
        @Override
        public void run() {
            // blinkVisible starts false, so the first run hides the label and the second shows it
            // again. Stopping the blink between runs can leave the label hidden, which is why
            // startBlinkingTitle sets it visible after stopping.
            if (currentTimeView != null) {
                int visibility;
                if (blinkVisible) {
                    visibility = View.VISIBLE;
                } else {
                    visibility = View.INVISIBLE;
                }
                currentTimeView.setVisibility(visibility);
                blinkVisible = !blinkVisible;
            }
        }
    });
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Polls the service once a second. Each run reads the position, draws it, and posts
            // itself again only while the service reports isPlaying, so a pause or stop ends the
            // loop without an explicit cancel. A position of -1 is drawn as 0:00.
            if (audioService != null) {
                if (seekBar != null) {
                    int progress = audioService.getCurrentPosition();
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormatter.format(progress));
                    } else {
                        seekBar.setProgress(progress);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the text for sharing one track. It is the title, then the non-empty credits in the
     * order artist, album, year inside parentheses, then the URI when hasShareableUri is
     * true. For title "Song", album "B" and year "C" the inner text is "Song (B, C)". With
     * an empty title only the raw URI is used, shareable or not. The result always goes through
     * the listening_to string.
     */
    private String getNowPlayingText(AudioItem audio) {
        String playingText = "";
        String openParen = " (";

        if (audio != null) {
            String title = audio.title;
            if (title != null && title.length() > 0) {
                String artist = audio.artist;
                String album = audio.album;
                String year = audio.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasArtist || hasAlbum || hasYear) {
                    playingText = title + openParen;
                    if (hasArtist) {
                        playingText += artist;
                        if (hasAlbum) {
                            playingText += ", " + album;
                        }
                        if (hasYear) {
                            playingText += ", " + year;
                        }
                    } else if (hasAlbum) {
                        playingText += album;
                        if (hasYear) {
                            playingText += ", " + year;
                        }
                    } else {
                        playingText += year;
                    }
                    playingText += ")";
                } else {
                    playingText = title;
                }

                if (audio.hasShareableUri()) {
                    if (playingText.length() > 0) {
                        playingText += " ";
                    }
                    playingText += audio.uri;
                }
            } else {
                // Without a title the raw uri is the whole text; a null or empty uri leaves
                // playingText empty, and listening_to is then formatted with that empty argument.
                String uri = audio.uri;
                if (uri != null && uri.length() > 0) {
                    playingText = audio.uri;
                }
            }
        }
        return this.getString(com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.R.string.listening_to, playingText);
    }

    /**
     * Second step of the set-as-sound flow, reached once write-settings access is known. type (1,
     * 2 or 3) and position are stored first, because the rationale dialog and the permission
     * result read them later. With WRITE_EXTERNAL_STORAGE already granted the action runs at once;
     * otherwise the system request uses type as its request code, so onRequestPermissionsResult
     * can map the answer back to the sound type.
     */
    private void requestRingtonePermission(int type, int position) {
        pendingRequestCode = type;
        pendingItemIndex = position;

        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            boolean shouldShowRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
            // Android returns true here after the user has denied the permission once without
            // asking not to be asked again; the explanation is shown first and only its OK button
            // goes on to the system request.
            if (shouldShowRationale) {
                showConfirmDialog(this.getString(com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio547855.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                        break;

                                    // default falls into the negative case, so any answer other
                                    // than OK, like the cancel listener below, drops the pending
                                    // request.
                                    default:
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // Menu type 3 becomes RingtoneManager.TYPE_ALARM here; getRingtoneTypeName, which
            // setAsRingtone calls, throws for a raw 3.
            switch (type) {
                case 1:
                    setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to read the saved Audio547855_playlist.json, passing
     * maxAge as the MAX_AGE_MILLISECS extra. The answer arrives as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast, and PlaylistManagerReceiver either adopts the loaded list or
     * falls back to expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.Audio547855.PlaylistManager.action.LOAD", null, this, Audio547855_PlaylistManager.class);
        intent.putExtra("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.PlaylistManager.extra.FILENAME", "Audio547855_playlist.json");
        intent.putExtra("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        this.startService(intent);
    }

    private void showTrackInfo(final AudioItem item, final AudioLoadResult result) {
        // The pending state is cleared on the calling thread before anything is posted, so once a
        // result exists the progress dialog's cancel listener and onDestroy find no task left to
        // cancel. The dialog work itself runs through handler on the activity's thread.
        pendingTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_INFO);

                    // With a stream result the title becomes the track title, two line separators
                    // and the reported song title; "Radio" and "Tune" give Radio, a blank line,
                    // then Tune. The message lists status, listeners, peak, maximum and bitrate,
                    // one per line, with no separator after the last.
                    if (result != null && result != AudioLoadResult.empty()) {
                        StringBuilder message = new StringBuilder();
                        String separator = System.getProperty("line.separator");
                        if (result.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + separator + separator + result.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        message.append(result.streamStatus != 0 ?
                                Audio547855.this.getString(com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.R.string.metadata_status_online) :
                                Audio547855.this.getString(com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.R.string.metadata_status_offline)).append(separator);

                        message.append(Audio547855.this.getString(com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.R.string.metadata_current_listeners,
                                Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners))).append(separator);
                        message.append(Audio547855.this.getString(com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.R.string.metadata_peak_listeners,
                                Integer.valueOf(result.peakListeners))).append(separator);
                        message.append(Audio547855.this.getString(com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.R.string.metadata_max_listeners,
                                Integer.valueOf(result.maxListeners))).append(separator);
                        message.append(Audio547855.this.getString(com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.R.string.metadata_bitrate,
                                Integer.valueOf(result.bitrate)));

                        trackInfoShoutcast = message.toString();
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are blanked on every path here, so onPrepareDialog
                    // hides those sections; the description comes from the item and the scroll
                    // offset restarts at the top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                }
            });
        }
    }

    /**
     * SEQUENTIAL restores the plain shuffle icon with the inactive tint. SHUFFLE keeps whatever
     * drawable the button has and only switches to the active tint. Any other mode is drawn like
     * SEQUENTIAL and returns early.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton) this.findViewById(com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.R.id.indicator_shuffle);

        if (shuffleIndicator != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;

                case SHUFFLE:
                    color = activeColor;
                    break;

                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the mode on the activity's list and on the service's list, reshuffling on SHUFFLE, then
     * redraws the indicator, saves the mode name with a synchronous commit and shows message when
     * it is non-empty. The options menu passes null, so its changes show no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                currentPlaylist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // The service's list is shuffled separately unless sharesOrderWith reports that it
            // matches the activity's list, which was shuffled just above.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean sameAsPlaying = false;
                if (currentPlaylist != null) {
                    sameAsPlaying = servicePlaylist.sharesOrderWith(currentPlaylist);
                }
                if (!sameAsPlaying) {
                    servicePlaylist.shuffle();
                }
            }
        }
        this.updateShuffleIndicator(mode);

        SharedPreferences preferences = this.getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(SHUFFLE_MODE, mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * OFF uses the plain repeat icon with the inactive tint; ONE_TRACK uses the repeat-one icon
     * and ALL_TRACKS the plain icon, both with the active tint applied after the switch. Any other
     * mode is drawn like OFF and returns early.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) this.findViewById(com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.R.id.indicator_repeat);

        if (repeatIndicator != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;

                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;

                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.R.attr.colorPrimary));
                    color = activeColor;
                    break;

                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The service is told first through setRepeatMode, then the activity's list, the indicator and
     * the saved preference follow; a null or empty message shows no toast, as in setShuffleMode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (currentPlaylist != null) {
            currentPlaylist.repeatMode = mode;
        }
        this.updateRepeatIndicator(mode);

        SharedPreferences preferences = this.getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by its which argument; a
     * dialog dismissed by cancelling, such as with Back, goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener action, DialogInterface.OnCancelListener cancel) {
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, action)
                .setNegativeButton(android.R.string.cancel, action)
                .setOnCancelListener(cancel)
                .create();
        dialog.show();
    }

    /**
     * Exactly one of the two buttons is visible: pause only when the caller reports playback
     * running and the service's playlist has this list's id, play in every other case. Both views
     * are looked up lazily and then kept.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean playing = isPlaying && this.isCurrentPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton) this.findViewById(com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) this.findViewById(com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True when uri is non-null and differs from lastBadUri. A null uri counts as unchanged.
     */
    private boolean isNewUri(String uri) {
        return uri != null && !uri.equals(lastBadUri);
    }

    /**
     * First step of the set-as-sound flow, used while Settings.System.canWrite is false. The
     * positive button opens the system write-settings screen for this package; its result comes
     * back through onActivityResult with REQUEST_CODE_WRITE_SETTINGS, which resumes with
     * requestRingtonePermission using the stored type and position.
     */
    private void requestWriteSettingsPermission(int type, int position) {
        pendingRequestCode = type;
        pendingItemIndex = position;

        showConfirmDialog(this.getString(com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package: uri names this application, so the settings screen
                                // opens on its own entry.
                                intent.setData(Uri.parse("package:com.CalvoTra.Tembang.Terbaik.Pance.Pondaag"));
                                startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                                break;

                            default:
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    // Hands the loaded playlist to the service, keeping its current track where possible.
    private void updateServicePlaylist(Playlist playlist) {
        // When the service already has a list, the new one carries over the service's current
        // track only if the ids match; a service holding another playlist's list is left alone,
        // and the method returns without calling setPlaylist.
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.logState();
                // Callers assign the new list to currentPlaylist before calling, so this compares
                // the service's list with the incoming one; when they match, no index needs
                // carrying over.
                if (!servicePlaylist.matches(currentPlaylist)) {
                    if (!servicePlaylist.hasSameId(playlist)) {
                        return;
                    }
                    // The service's own index is trusted only while it points at the item the
                    // service is playing. Otherwise that item is looked up in the new list by
                    // identity, then by uri; a track playing at index 3 that sits at index 5 after
                    // expansion gives 5. A result of -1 or out of range leaves the new list's
                    // index unchanged.
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            trackIndex = playlist.indexOf(audioItem);
                            if (trackIndex == -1) {
                                trackIndex = playlist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    if (playlist.isValidIndex(trackIndex)) {
                        playlist.setCurrentIndex(trackIndex);
                    }
                }
                // The new list takes over the service's player state before it is handed to the
                // service.
                playlist.playerState = audioService.getState();
            }
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
        }
    }

    private void showToast(String toastString) {
        if (toastString != null && toastString.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastString);
                toast.show();
            }
        }
    }

    /**
     * themeColor -1 means no swatch text colour: the active tint then comes from the toolbar
     * theme's text colour, and keeps its previous value when the theme attribute resolves to 0.
     * The inactive tint starts equal to the active one and is derived by
     * ThemeUtils.getInactiveColor when the toolbar theme exists. Both indicators get the inactive
     * tint here; later calls to updateShuffleIndicator and updateRepeatIndicator apply the tint of
     * the actual mode.
     */
    private void applyThemeColors(int themeColor) {
        if (themeColor == -1) {
            int themeId = ThemeUtils.resolveResourceId(this, com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.R.attr.toolbar_theme);
            if (themeId != 0) {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.resolveTheme(this, themeId));
            }
        } else {
            activeColor = themeColor;
        }

        inactiveColor = activeColor;

        int themeId = ThemeUtils.resolveResourceId(this, com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.R.attr.toolbar_theme);
        if (themeId != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.resolveTheme(this, themeId), activeColor);
        }

        ImageView playButton = (ImageView) this.findViewById(com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView) this.findViewById(com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) this.findViewById(com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(activeColor);
        }

        TextView currentTime = (TextView) this.findViewById(com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(activeColor);
        }

        ImageView prevButton = (ImageView) this.findViewById(com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextButton = (ImageView) this.findViewById(com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIndicator = (ImageView) this.findViewById(com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIndicator = (ImageView) this.findViewById(com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView) this.findViewById(com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(activeColor);
        }
    }

    /**
     * type is 1 for ringtone, 2 for notification sound or 4 for alarm sound, the values
     * getRingtoneTypeName accepts. The checks run in order: external storage mounted, a playlist,
     * a valid item, not a live stream, and, for the ringtone only, a phone radio.
     */
    private void setAsRingtone(int position, int type) {
        if (Audio547855.isExternalStorageMounted()) {
            if (currentPlaylist != null) {
                AudioItem item = null;
                if (currentPlaylist.isValidIndex(position)) {
                    item = currentPlaylist.getItem(position);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.R.string.unable_to_set_live_stream, this.getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!this.hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // The service receives the item, its playlist's asset folder and the
                        // RingtoneManager type; it reports back through the RINGTONE_SET or ERROR
                        // broadcast that SetRingtoneReceiver is registered for.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.assetFolder);
                        intent.putExtra("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.SetRingtoneService.RINGTONE_TYPE", type);

                        this.startService(intent);
                    }
                } else {
                    Toast.makeText(this, com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTime(String text) {

        if (totalTimeView == null) {
            totalTimeView = (TextView) this.findViewById(com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Moves the activity's cursor to trackIndex and reads the track through the adapter; without
     * such a row or without a service nothing more happens. Otherwise the service receives this
     * list with a fresh start, and the play intent goes out through startService with TRACK_INDEX,
     * so the service is started as well as bound and keeps running after onStop unbinds.
     */
    private void playTrack(int trackIndex) {
        if (currentPlaylist != null) {
            currentPlaylist.setCurrentIndex(trackIndex);
        }

        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem track = null;
        if (adapter != null) {
            track = adapter.getItem(trackIndex);
        }
        if (track != null) {
            if (audioService != null) {
                audioService.setPlaylist(currentPlaylist);
                audioService.startPosition = 0;
                audioService.setRestoring(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                intent.putExtra("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.extra.TRACK_INDEX", trackIndex);
                startService(intent);
                // Dropping the cached title view makes updateSeekBar find trackTitleView null and
                // write the service's now-playing text, because its title check treats a null view
                // as no title yet.
                trackTitleView = null;
                // When not yet bound, the same intent is used to bind, and onServiceConnected runs
                // updateSeekBar once the connection exists.
                if (!serviceBound) {
                    serviceBindRequested = true;
                    bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    private void setCurrentTime(String text) {

        if (currentTimeView == null) {
            currentTimeView = (TextView) this.findViewById(com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Lower-cases "Audio" and appends "_event", giving audio_event.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Accepts only the ringtone, notification and alarm types; any other value throws
     * IllegalArgumentException. Menu type 3 must therefore be mapped to TYPE_ALARM before it
     * reaches here.
     */
    private String getRingtoneTypeName(int type) {
        int nameId = 0;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                nameId = com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                nameId = com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                nameId = com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
        }
        return this.getString(nameId);
    }

    /**
     * statusText is updated before the view lookup, so the text reaches onSaveInstanceState even
     * when the layout has no title view yet.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) this.findViewById(com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Builds an empty playlist shell carrying the current modes, owner class and asset path,
     * publishes it through the manager's static setCurrentPlaylist, then starts the EXPAND action
     * with the ids of the four resource arrays describing the tracks. SAVE_AFTER_EXPANDING asks
     * the manager to write the result to the same json file. The spinner shown here is hidden by
     * the PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.Audio547855.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio547855_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = this.getShuffleMode();
        expander.repeatMode = this.getRepeatMode();
        expander.ownerClassName = this.getClass().getName();
        expander.path = "Audio547855/playlist_1";
        Audio547855_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.PlaylistManager.extra.FILES_RES_ID", com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.R.array.Audio547855_track_files);
        intent.putExtra("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.PlaylistManager.extra.TITLES_RES_ID", com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.R.array.Audio547855_track_titles);
        intent.putExtra("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.PlaylistManager.extra.DESCRIPTIONS_RES_ID", com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.R.array.Audio547855_track_descriptions);
        intent.putExtra("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.PlaylistManager.extra.TRACK_TYPES_RES_ID", com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.R.array.Audio547855_track_types);
        intent.putExtra("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.PlaylistManager.extra.FILENAME", "Audio547855_playlist.json");
        intent.putExtra("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.showRefreshAction();
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, then restores the
     * scroll position and tries the cache sync. With both a playlist and a service it serves a
     * pending autoplay, starting playback only when the service is stopped or paused on another
     * playlist. A service paused on this same list is therefore not restarted, yet the request is
     * cleared anyway, as it is on every path past the early returns.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(
                    this, this, this, currentPlaylist, com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.R.layout.audio_list_row_audio547855));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(currentPlaylist);
            }
        }

        restoreListPosition();
        startCacheSync();
        if (currentPlaylist == null || audioService == null) {
            return;
        }

        boolean sameAsActive = false;
        if (autoPlayTrack >= 0) {
            sameAsActive = currentPlaylist.hasSameId(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !sameAsActive)) {
                playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
        } else if (autoPlayPending) {
            sameAsActive = currentPlaylist.hasSameId(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !sameAsActive)) {
                playTrack(0);
            }
        } else {
            return;
        }
        autoPlayPending = false;
    }

    /**
     * Named preferences file holding the shuffle and repeat mode names; it is separate from the
     * activity's getPreferences file used for the list position.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * loadRepeatMode returns OFF by default whenever the preferences object exists, so the
     * playlist and service fallbacks below are reached only if getSharedPreferences returns null.
     * getShuffleMode works the same way with SEQUENTIAL as its default.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = this.loadRepeatMode();
        if (mode == null) {
            if (currentPlaylist != null) {
                mode = currentPlaylist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = this.loadShuffleMode();
        if (mode == null) {
            if (currentPlaylist != null) {
                mode = currentPlaylist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode mode = null;

        SharedPreferences preferences = this.getPrefs();
        if (preferences != null) {
            mode = Playlist.RepeatMode.valueOf(preferences.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }
        return mode;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode mode = null;

        SharedPreferences preferences = this.getPrefs();
        if (preferences != null) {
            mode = Playlist.ShuffleMode.valueOf(preferences.getString(SHUFFLE_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return mode;
    }

    /**
     * Scrolls to the first completely visible row saved by saveListPosition, or to row 0 when
     * nothing was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt(LISTINDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * findFirstCompletelyVisibleItemPosition returns NO_POSITION when no row is fully on screen,
     * such as with an empty list, and that is stored as 0. The playlist's player state name and
     * current index are written alongside it in the same commit.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == RecyclerView.NO_POSITION) {
                firstVisible = 0;
            }
            SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt(LISTINDEX, firstVisible);
                    if (currentPlaylist != null) {
                        editor.putString(PLAYERSTATE, currentPlaylist.playerState.name());
                        editor.putInt(CURRENTTRACK, currentPlaylist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True whenever the service's playlist has this list's id, whether the service is playing,
     * paused or stopped; false without a service or a list. Handlers use it to decide whether a
     * control acts on the service or only on the activity's list.
     */
    private boolean isCurrentPlaylistPlaying() {
        boolean result = false;
        if (audioService != null && currentPlaylist != null) {
            result = currentPlaylist.hasSameId(audioService.getPlaylist());
        }
        return result;
    }

    /**
     * Settings.System.canWrite exists from API 23; below that there is no runtime check, and the
     * method returns true.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE reports no telephony,
     * which hides the ringtone menu entry and blocks setting a ringtone.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * With the menu item present, the spinner layout replaces it at once; before
     * onCreateOptionsMenu has found the item, the request is remembered in startProgressWhenReady
     * instead.
     */
    private void showRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Re-reads the seek bar and syncs every control with the service. With the service on this
     * list the bar is enabled; once the service is prepared, the maximum, position, labels and
     * title come from it and progressUpdater is posted while playing. Otherwise the bar is
     * disabled and zeroed, the labels read 0:00, the title shows no_track and the rows are
     * redrawn. onStart, onServiceConnected, playTrack and the receivers all call it.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);

                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's now-playing text is written only when no title is known: no
                    // cached view, no statusText, or the no_track placeholder. A title already set
                    // by a broadcast is left as it is.
                    if (trackTitleView == null || statusText == null || statusText.equals(this.getString(com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int progress = audioService.getCurrentPosition();
                    // -1 from getCurrentPosition means the position is unknown and is drawn as 0
                    // and 0:00; a duration of -1 is handled the same way for the total label.
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormatter.format(progress));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // The listener is installed again on each call. Only drags by the user seek: the
                // fromUser check filters out the setProgress calls from progressUpdater and the
                // broadcasts, which would otherwise send the service's own position back to it
                // each second. A drag while another playlist is active only moves the time label.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStopTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isCurrentPlaylistPlaying()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                    }
                });

                this.updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                this.updatePlayPauseButtons(false);

                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(this.getString(com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.R.string.no_track));
                this.startBlinkingTitle();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Publishes currentPlaylist through the manager's static setter and starts the SAVE action for
     * Audio547855_playlist.json; PlaylistManagerReceiver ignores the PLAYLIST_SAVED reply.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.Audio547855.PlaylistManager.action.SAVE", null, this, Audio547855_PlaylistManager.class);

        intent.putExtra("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.PlaylistManager.extra.FILENAME", "Audio547855_playlist.json");
        Audio547855_PlaylistManager.setCurrentPlaylist(currentPlaylist);
        this.startService(intent);
    }

    /**
     * Reconciles the rows' cache states once per start, when the playlist and both services are
     * there.
     */
    private void startCacheSync() {
        if (cacheSyncTask == null && currentPlaylist != null && audioService != null && cacheService != null) {
            cacheSyncTask = new CacheSyncTask();
            // The task reads the playlist and both services through this reference on its worker
            // thread.
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }
    }

    /**
     * Ends the blink: blinkHandler stops and the time label is forced visible. It runs when a
     * track is preparing, playing or stopped, and when no track is shown.
     */
    private void startBlinkingTitle() {
        if (blinkHandler != null && currentTimeView != null) {
            blinkHandler.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The group id selects the action in onContextItemSelected and the item id carries the row
     * position: 6 track info, 1 ringtone, 2 notification sound, 3 alarm sound, 4 share, and 11 to
     * 19 the offline cache actions of a cacheable track. Invalid positions add nothing.
     */
    @Override
    public final void onItemContextMenu(ContextMenu menu, int position) {
        AudioItem audio;

        if (currentPlaylist == null) {
            return;
        }
        if (currentPlaylist.isValidIndex(position)) {
            audio = currentPlaylist.getItem(position);
        } else {
            return;
        }
        if (audio != null) {
            menu.setHeaderTitle(audio.title);

            menu.add(6, position, 0, com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.R.string.audio_context_menu_title);
        }
        if (ringtoneEnabled && this.hasTelephony()) {
            menu.add(1, position, 0, com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(2, position, 0, com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(3, position, 0, com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(4, position, 0, com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.R.string.audio_context_menu_share);
        }
        // Cache actions fit the track's cache record (known only with the cache service bound)
        // and whether the track is the current one of the service's playlist, as the handlers in
        // onContextItemSelected require.
        if (audio != null && audio.isCacheable() && !audio.type.isLiveStream()) {
            // Without the cache service the row is judged from CacheItem.empty(). A QUEUED or
            // DOWNLOADING record offers only cancel; any other record that is not complete offers
            // download-and-play and download.
            CacheItem cacheItem = cacheService != null ? cacheService.getItem(audio.uri) : CacheItem.empty();
            boolean isCurrent = isCurrentPlaylistPlaying() && currentPlaylist.isCurrent(position);
            if (cacheItem.status == CacheItem.CacheStatus.QUEUED || cacheItem.status == CacheItem.CacheStatus.DOWNLOADING) {
                if (cacheService != null) {
                    menu.add(13, position, 0, com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.R.string.audio_context_menu_cancel_download);
                }
            } else if (!cacheItem.complete) {
                menu.add(11, position, 0, com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.R.string.audio_context_menu_download_and_play);
                menu.add(12, position, 0, com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.R.string.audio_context_menu_download);
            }
            // The current track, when not stopped, gets pause while playing or play while paused,
            // plus stop; any other row gets a plain play. Groups 14 and 15 both end in playTrack.
            if (isCurrent && !audioService.isStopped()) {
                if (audioService.isPlaying()) {
                    menu.add(16, position, 0, com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.R.string.audio_context_menu_pause);
                } else {
                    menu.add(15, position, 0, com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.R.string.audio_context_menu_play);
                }
                menu.add(17, position, 0, com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.R.string.audio_context_menu_stop);
            } else {
                menu.add(14, position, 0, com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.R.string.audio_context_menu_play);
            }
            // Reset position needs the service and either a current row, where case 18 seeks to 0,
            // or the cache service, which holds the stored progress.
            if (audioService != null && (isCurrent || cacheService != null)) {
                menu.add(18, position, 0, com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.R.string.audio_context_menu_reset_position);
            }
            if (cacheItem.complete) {
                menu.add(19, position, 0, com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.R.string.audio_context_menu_delete_cached_file);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.R.string.Audio547855_activity_title);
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
        return this.getResources().getStringArray(com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.R.array.activity_000_classes);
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

    /**
     * Return from the write-settings screen. The right is checked again, since the user may leave
     * without granting it; when granted and a request is still pending, the flow goes on to the
     * storage permission step, and otherwise the pending request is dropped. Every result still
     * reaches super.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {

            case REQUEST_CODE_WRITE_SETTINGS:
                if (this.canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                        requestRingtonePermission(pendingRequestCode, pendingItemIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingItemIndex = -1;
                }
                break;

        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control bar. Play and pause go to the service whenever one exists, even when it
     * holds another playlist; play first hands it this list and starts at the list's current
     * index. Previous and next move the service only when it holds this list; otherwise they move
     * this list's cursor and redraw the rows without playing. The indicators toggle shuffle
     * between its two modes and cycle repeat OFF, ONE_TRACK, ALL_TRACKS, then OFF.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {

                case com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startPosition = 0;
                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        // Without a list the play request starts at index 0.
                        int playlistIndex = 0;
                        if (currentPlaylist != null) {
                            playlistIndex = currentPlaylist.getCurrentIndex();
                        }
                        intent.putExtra("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.extra.TRACK_INDEX", playlistIndex);
                        intent.putExtra("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.extra.PLAYER_TYPE", 0);
                        this.startService(intent);

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;

                case com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.R.id.pause:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        this.startService(intent);
                    }
                    break;

                case com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.R.id.stop:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        this.startService(intent);
                    }
                    break;

                case com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.R.id.prev:
                    // isCurrentPlaylistPlaying is true only with a service, so audioService is
                    // non-null inside this branch; the same holds for next below.
                    if (this.isCurrentPlaylistPlaying()) {
                        Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        this.startService(intent);
                    } else {
                        if (currentPlaylist != null) {
                            currentPlaylist.previous();
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;

                case com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.R.id.next:
                    if (this.isCurrentPlaylistPlaying()) {
                        Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        this.startService(intent);
                    } else {
                        if (currentPlaylist != null) {
                            currentPlaylist.next(Playlist.AdvanceReason.MANUAL);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;

                case com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.R.id.indicator_shuffle:
                    if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.R.string.audio_shuffle_is_on));
                    } else {
                        this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.R.string.audio_shuffle_is_off));
                    }
                    break;

                case com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.R.id.indicator_repeat:
                    Playlist.RepeatMode currentMode = getRepeatMode();
                    switch (currentMode) {
                        case OFF:
                            this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.R.string.repeating_current_song));
                            break;

                        case ONE_TRACK:
                            this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.R.string.repeating_all_songs));
                            break;

                        case ALL_TRACKS:
                            this.setRepeatMode(Playlist.RepeatMode.OFF, getString(com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.R.string.repeat_is_off));
                            break;
                    }
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * The item id carries the row position and the group id the action, as set up in
     * onItemContextMenu. An id of -1 and unknown groups go to super; every handled group returns
     * true, even when its guard skipped the work.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AudioItem audio = null;
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            // Ringtone, notification and alarm first make sure the app may write system settings,
            // then pass through the storage permission in requestRingtonePermission; the group
            // number travels on as the sound type.
            case 1: // Ringtone
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;

            case 2: // Notification sound
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;

            case 3: // Alarm sound
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;

            case 4: // Share
                if (shareEnabled) {
                    // Builds a plain-text ACTION_SEND for the chosen row from getNowPlayingText,
                    // or from the listening_to text around AdLevelProvider's label when that is
                    // empty. A missing playlist or item shows an error toast and starts nothing.
                    Intent intent = null;
                    if (currentPlaylist != null) {
                        audio = currentPlaylist.getItem(position);
                        if (audio != null) {
                            String nowPlaying = getNowPlayingText(audio);
                            if (nowPlaying.length() == 0) {
                                nowPlaying = getString(com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.R.string.listening_to, AdLevelProvider.getLabel(this, accentColor));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                        } else {
                            Toast.makeText(this, com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        this.startActivity(intent);
                    }
                }
                break;

            case 11:
                // Download-and-play prepares a PLAY intent for AudioService with the row index,
                // the playlist id, the manager's action prefix, the title and a PendingIntent that
                // reloads the playlist file. It wraps that intent in a PendingIntent handed to the
                // cache service as the autoplay action. A bound cache service gets it directly;
                // otherwise a DOWNLOAD intent starts the service with the same data.
                if (currentPlaylist != null) {
                    audio = currentPlaylist.getItem(position);
                    if (audio != null && audio.isCacheable() && !audio.type.isLiveStream()) {
                        // Each download gets its own request code from RequestCodeGenerator.next(). With
                        // flags 0, PendingIntent.getService returns an existing PendingIntent when
                        // the request code matches and the Intents differ only in extras. Reusing
                        // one code would give a second download the first track's index and title.
                        int requestCode = RequestCodeGenerator.next();
                        Playlist playlist = currentPlaylist;
                        String trackTitle = audio.title;
                        Intent intent = new Intent("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.extra.TRACK_INDEX", position);
                        intent.putExtra("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.extra.PLAYER_TYPE", 0);

                        if (playlist != null) {
                            intent.putExtra("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.extra.PLAYLIST_ID", playlist.id);
                        }

                        intent.putExtra("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.extra.PLAYLIST_MANAGER_PREFIX", Audio547855_PlaylistManager.getActionPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            intent.putExtra("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.extra.TITLE", trackTitle);
                        }

                        // The reload PendingIntent draws its own code from
                        // RequestCodeGenerator.next() as well, so it is not matched to one created
                        // for an earlier download.
                        Intent loadIntent = Audio547855_PlaylistManager.createLoadIntent(this, "Audio547855_playlist.json");
                        intent.putExtra("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodeGenerator.next(), loadIntent, 0));

                        PendingIntent autoPlayIntent = PendingIntent.getService(this,
                                requestCode, intent, 0);
                        if (autoPlayIntent != null) {
                            if (cacheService != null) {
                                cacheService.download(audio.uri, false, true, autoPlayIntent);
                            } else {
                                Intent cacheIntent = new Intent("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.extra.FROM_URI", audio.uri);
                                cacheIntent.putExtra("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                startService(cacheIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case 12:
                // Plain download: the bound cache service queues the uri; otherwise a DOWNLOAD
                // intent with AUTOPLAY false starts the service to do it.
                if (currentPlaylist != null) {
                    audio = currentPlaylist.getItem(position);
                    if (audio != null && audio.isCacheable() && !audio.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.queueDownload(audio.uri);
                        } else {
                            Intent cacheIntent = new Intent("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.extra.FROM_URI", audio.uri);
                            cacheIntent.putExtra("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                }
                break;

            case 13:
                // Cancel needs the bound cache service; onItemContextMenu offers this entry only
                // then.
                if (currentPlaylist != null && cacheService != null) {
                    audio = currentPlaylist.getItem(position);
                    if (audio != null) {
                        cacheService.cancelDownload(audio.uri);
                    }
                }
                break;

            case 14:
            case 15:
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            // Pause and stop act only when the row is the current track of the service's playlist;
            // startPosition 0 and restoring off are set on the service before the intent goes out.
            case 16:
                if (audioService != null && currentPlaylist != null) {
                    boolean isCurrent = currentPlaylist.hasSameId(audioService.getPlaylist());
                    isCurrent = isCurrent && currentPlaylist.isCurrent(position);
                    if (isCurrent) {
                        audioService.startPosition = 0;
                        audioService.setRestoring(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        this.startService(pauseIntent);
                    }
                }
                break;

            case 17:
                if (audioService != null && currentPlaylist != null) {
                    boolean isCurrent = currentPlaylist.hasSameId(audioService.getPlaylist());
                    isCurrent = isCurrent && currentPlaylist.isCurrent(position);
                    if (isCurrent) {
                        audioService.startPosition = 0;
                        audioService.setRestoring(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        this.startService(stopIntent);
                    }
                }
                break;

            // For the current track the service seeks to 0 and any stored progress is zeroed too;
            // for other rows only the cache service's stored progress can be reset. The rows
            // redraw only when something was reset.
            case 18:
                boolean progressReset = false;
                if (audioService != null && currentPlaylist != null) {
                    if (currentPlaylist.hasSameId(audioService.getPlaylist()) && currentPlaylist.isCurrent(position)) {
                        audioService.startPosition = 0;
                        audioService.setRestoring(false);
                        audioService.seekTo(0);
                        progressReset = true;
                        if (cacheService != null) {
                            cacheService.setProgress(currentPlaylist.getItemUri(position), 0);
                        }
                    } else {
                        if (cacheService != null) {
                            cacheService.setProgress(currentPlaylist.getItemUri(position), 0);
                            progressReset = true;
                        }
                    }
                    if (progressReset) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case 19:
                if (currentPlaylist != null) {
                    audio = currentPlaylist.getItem(position);
                    if (audio != null) {
                        if (cacheService != null) {
                            cacheService.deleteCache(audio.uri);
                        } else {
                            Intent cacheIntent = new Intent("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.extra.FROM_URI", audio.uri);
                            startService(cacheIntent);
                        }
                    }
                }
                break;

            // pendingItem must be set before showDialog, because onPrepareDialog reads it to start
            // the fetch and the listeners compare against it.
            case 6: // show track info
                if (currentPlaylist != null) {
                    audio = currentPlaylist.getItem(position);
                    if (audio != null) {
                        pendingItem = audio;
                        showDialog(DIALOG_GETTING_INFO);
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Builds the screen and picks a playlist source. When the manager is idle, an expandable
     * playlist is requested from the saved file, while a fixed one is built at once from the
     * resource arrays and shown. When the manager is already loading or expanding, only the
     * refresh flags and spinner are set, and the list arrives later by broadcast. Saved dialog and
     * title state is restored before that choice, because an open dialog changes the maximum age
     * requested.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.R.string.Audio547855_activity_title);

        ViewStub musicControls = (ViewStub) this.findViewById(com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.R.layout.music_controls);
            // With View.NO_ID the inflated layout keeps the id from its own XML.
            musicControls.setInflatedId(View.NO_ID);
            View musicLayout = musicControls.inflate();
            if (musicLayout == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) this.findViewById(com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) this.findViewById(com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleIndicator = (ImageButton) findViewById(com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }

        ImageButton repeatIndicator = (ImageButton) findViewById(com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.R.id.recycler);
        // setHasFixedSize tells RecyclerView that adapter changes do not change its own size, so
        // updates need not lay out the whole view again.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = AdLevelProvider.getLevel(Audio547855.this);
        }

        // True when either dialog was open at save time: the track info dialog, or a fetch still
        // pending for pendingItem.
        boolean isShowingDialog = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            isShowingDialog = showingTrackInfo;
            lastBadUri = savedInstanceState.getString(LAST_BAD7_HTML);
            pendingItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            if (pendingItem != null) {
                isShowingDialog = true;
            }
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLLY, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT);
            if (statusText != null) {
                this.setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }

        Intent intent = this.getIntent();
        if (intent != null) {
            // Read from every launching intent; -1 when the extra is absent.
            autoPlayTrack = intent.getIntExtra(AUTO_PLAY_TRACK, -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        if (!Audio547855_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.R.array.Audio547855_track_types, com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.R.array.Audio547855_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                // 86400000 ms is 24 hours; when a dialog is being restored, 0 is passed instead.
                long metadataAge = 86400000L;
                if (showingTrackInfo || isShowingDialog) {
                    metadataAge = 0;
                }
                loadPlaylist(metadataAge);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio547855/playlist_1";
                expander = expander.addTracks(this, com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.R.array.Audio547855_track_files, com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.R.array.Audio547855_track_titles, com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.R.array.Audio547855_track_descriptions, com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.R.array.Audio547855_track_types);
                expander.loadMode = Playlist.LoadMode.AUTOMATIC;
                expander.shuffleMode = this.getShuffleMode();
                expander.repeatMode = this.getRepeatMode();
                expander.ownerClassName = this.getClass().getName();
                currentPlaylist = expander.build();

                refreshList();
            }
        } else {
            // A fresh launch recomputes the flags; a recreation keeps the values read from the
            // saved state above.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.R.array.Audio547855_track_types, com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.R.array.Audio547855_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio547855_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // The hardware volume keys then adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.R.id.contentAdLayout);
        AdLoader.load(Audio547855.this, adLayout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        this.applyThemeColors(-1);
    }

    /**
     * DIALOG_TRACK_INFO keeps its inflated view in trackInfoView, which onPrepareDialog fills and
     * onSaveInstanceState reads for the scroll offset; OK and cancel clear showingTrackInfo so the
     * dialog is not restored. Cancelling the progress dialog while a task exists kills the task,
     * drops pendingItem and removes the dialog, so the next request builds a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(Audio547855.this).inflate(com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(Audio547855.this)
                        .setTitle(com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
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
                break;

            case DIALOG_GETTING_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(this.getString(com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_INFO);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;

        }
        return dialog;
    }

    /**
     * Share is pinned as an always-visible action. The refresh item survives only while
     * needRefreshAction is true; its reference is kept for the spinner, and a spinner requested
     * earlier is applied now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem share = menu.findItem(com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.R.id.share);
        }

        if (needRefreshAction) {
            refreshItem = menu.findItem(com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem(com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) this.findViewById(com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.R.id.contentAdLayout);
        AdLoader.load(Audio547855.this, adLayout);
    }

    /**
     * The info task is cancelled and pendingItem cleared, so a listener still running sees
     * isCancelled true. audioService is dropped here, after onStop has already unbound the
     * connection.
     */
    @Override
    public void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Repeat entries act only with a playlist. The shuffle entries change the mode but leave
     * handled false, so super receives them as well. Refresh saves the scroll position before
     * expanding. Share prefers the service's now-playing text and shareable uri, then this list's
     * current item, then the listening_to fallback.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.R.id.repeat_mode_off:
                if (this.currentPlaylist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.R.id.repeat_mode_single:
                if (this.currentPlaylist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.R.id.repeat_mode_all:
                if (this.currentPlaylist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.R.id.refresh:
                this.saveListPosition();
                this.expandPlaylist();
                getEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;

            case com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    this.startService(intent);
                }
                handled = true;
                break;

            case com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.R.id.share:
                String shareText = "";
                if (audioService != null && audioService.isPrepared()) {
                    String currentTrackTitle = audioService.getNowPlayingText();
                    if (currentTrackTitle != null && currentTrackTitle.length() > 0 && !currentTrackTitle.equals(this.getString(com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.R.string.no_track))) {
                        shareText = this.getString(com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.R.string.listening_to, currentTrackTitle);
                    }
                    AudioItem serviceItem = audioService.getCurrentItem();
                    if (serviceItem != null && serviceItem.hasShareableUri()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += serviceItem.uri;
                    }
                } else if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1) {
                    shareText = getNowPlayingText(currentPlaylist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = this.getString(com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.R.string.listening_to, AdLevelProvider.getLabel(this, accentColor));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                this.startActivity(shareIntent);
                handled = true;
                break;

            case com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.R.id.goto_current_track:
                Toast.makeText(this, com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
        }
        return handled ? handled : super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The first completely visible row is saved on every pause so refreshList can scroll back
        // to it.
        this.saveListPosition();
        resumedFromConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_GETTING_INFO:
                // Live streams are queried only when their URI differs from lastBadUri;
                // otherwise the dialog opens at once with an empty result. Other items read
                // metadata from the asset or from the URL.
                final AudioItem item = pendingItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (isNewUri(item.uri)) {
                            // Reassigning the same item keeps pendingItem pointing at it; each
                            // listener reports cancelled once pendingItem is another object, as
                            // after the dialog's cancel, onDestroy or showTrackInfo.
                            pendingItem = item;
                            TrackInfoProvider listener = new TrackInfoProvider() {
                                @Override
                                public final void onTrackInfoLoaded(AudioItem originalItem, AudioLoadResult metadata) {
                                    showTrackInfo(item, metadata);
                                }

                                @Override
                                public final boolean isCancelled(AudioItem originalItem) {
                                    return pendingItem != item;
                                }
                            };
                            TrackResolver trackResolver = new TrackResolver(listener);
                            pendingTask = trackResolver;
                            trackResolver.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, AudioLoadResult.empty());
                        }
                    } else {
                        pendingItem = item;
                        TrackInfoProvider listener = new TrackInfoProvider() {
                            @Override
                            public final void onTrackInfoLoaded(AudioItem originalItem, AudioLoadResult metadata) {
                                showTrackInfo(item, metadata);
                            }

                            @Override
                            public final boolean isCancelled(AudioItem originalItem) {
                                return pendingItem != item;
                            }
                        };
                        // Asset tracks are opened relative to the playlist's asset folder when it
                        // is set: folder "tracks" and uri "a.mp3" give tracks/a.mp3. A missing
                        // asset clears the pending state and posts an empty result, so the dialog
                        // still opens with the title and description.
                        if (item.isAsset()) {
                            AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
                            pendingTask = assetTask;
                            try {
                                String trackFile = item.uri;
                                String folder = currentPlaylist.assetFolder;
                                if (folder != null && !"".equals(folder)) {
                                    trackFile = folder + "/" + trackFile;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(trackFile);
                                assetTask.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                pendingTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            showTrackInfo(item, AudioLoadResult.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            UrlTrackInfoTask urlTask = new UrlTrackInfoTask(listener);
                            pendingTask = urlTask;
                            urlTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // With no pending item, such as after a restore without one, the progress
                    // dialog is removed in a posted call that runs after this prepare call
                    // returns.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(DIALOG_GETTING_INFO);
                            }
                        });
                    }
                }
                break;

            case DIALOG_TRACK_INFO:
                // Each section's heading, rule and text are shown only when its string is
                // non-empty and hidden together otherwise; an empty title falls back to
                // track_has_no_title.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.R.id.title_text);
                    if (titleText != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleText.setText(trackInfoTitle);
                        } else {
                            titleText.setText(this.getString(com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.R.string.track_has_no_title));
                        }
                    }

                    View artistHeading = trackInfoView.findViewById(com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    View streamHeading = trackInfoView.findViewById(com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.R.id.shoutcast_heading);
                    View streamLine = trackInfoView.findViewById(com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.R.id.shoutcast_line);
                    TextView streamText = (TextView) trackInfoView.findViewById(com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (streamHeading != null) {
                            streamHeading.setVisibility(View.VISIBLE);
                        }
                        if (streamLine != null) {
                            streamLine.setVisibility(View.VISIBLE);
                        }
                        if (streamText != null) {
                            streamText.setText(trackInfoShoutcast);
                            streamText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (streamHeading != null) {
                            streamHeading.setVisibility(View.GONE);
                        }
                        if (streamLine != null) {
                            streamLine.setVisibility(View.GONE);
                        }
                        if (streamText != null) {
                            streamText.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            // The saved scroll offset is applied in a posted call, after the
                            // description text has been set on the view.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries matching the stored modes every time the menu is prepared; an
        // unknown repeat mode checks OFF.
        MenuItem shuffleMenu = menu.findItem(com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.R.id.shuffle_mode);
        if (shuffleMenu != null) {
            SubMenu shuffleSubmenu = shuffleMenu.getSubMenu();
            if (shuffleSubmenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int shuffleId;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleId = com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.R.id.shuffle_mode_off;
                } else {
                    shuffleId = com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.R.id.shuffle_mode_on;
                }
                MenuItem shuffleItem = shuffleSubmenu.findItem(shuffleId);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }

        MenuItem repeatMenu = menu.findItem(com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.R.id.repeat_mode);
        if (repeatMenu != null) {
            SubMenu repeatSubmenu = repeatMenu.getSubMenu();
            if (repeatSubmenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int repeatId;
                switch (repeatMode) {
                    case ONE_TRACK:
                        repeatId = com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        repeatId = com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.R.id.repeat_mode_all;
                        break;

                    case OFF:
                    default:
                        repeatId = com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.R.id.repeat_mode_off;
                        break;
                }
                MenuItem repeatItem = repeatSubmenu.findItem(repeatId);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 map to the ringtone, notification and alarm types, as in
     * requestRingtonePermission. The pending state is cleared after every result, whether granted,
     * denied or belonging to another request code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSIONS_REQUEST_CODE_RINGTONE:
                // grantResults is empty when the request was interrupted, which counts as a denial
                // here.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case PERMISSIONS_REQUEST_CODE_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case PERMISSIONS_REQUEST_CODE_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Back from stopped, an expandable playlist is refreshed from the manager's state:
        // EXPANDED expands again from the resource arrays, SAVED reloads the file with the 24-hour
        // limit, and any other status does nothing.
        if (playlistExpandable) {
            AdLoader.reset();
            PlaylistStatus status = Audio547855_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set when the activity is being recreated for a configuration change; the next onPause
        // clears it.
        resumedFromConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // pendingItem is parcelled so onCreate can treat a fetch in progress as an open dialog.
        // The scroll offset is read from the live view and written only while the track info
        // dialog is showing; otherwise no offset is stored and onCreate reads 0.
        if (pendingItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO, pendingItem);
        }
        outState.putString(LAST_BAD7_HTML, lastBadUri);
        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLLY, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady);
        outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATUS_TEXT, statusText);
    }

    /**
     * Binds the audio and cache services once per start cycle, guarded by serviceBindRequested,
     * and registers the four local receivers unless they already exist. updateSeekBar runs last,
     * drawing the controls from whatever service reference exists; onServiceConnected draws them
     * again once connected.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlaybackMode(this);
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service for the binding if needed; a service that is
            // only bound is destroyed when its last client unbinds, unless it was also started, as
            // playTrack does.
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (serviceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.broadcast.STATE_CHANGED");
            filter.addAction("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.broadcast.POSITION_CHANGED");
            filter.addAction("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.broadcast.TRACK_CHANGED");
            filter.addAction("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            serviceReceiver = new AudioServiceReceiver();
            if (serviceReceiver != null) {
                broadcastManager.registerReceiver(serviceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.Audio547855.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.Audio547855.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.Audio547855.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.Audio547855.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.Audio547855.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.AudioCache.broadcast.DELETED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheReceiver, filter);
        }

        this.updateSeekBar();
    }

    /**
     * Saves an expandable playlist unless the manager is busy, cancels the cache sync so the next
     * start runs a new one, unbinds both services and unregisters every receiver.
     * serviceBindRequested is cleared only in the second unbind block, after both blocks have read
     * it. The cached title view and seek bar are dropped so the next start looks them up again.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio547855_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || serviceBindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
        }
        if (cacheBound || serviceBindRequested) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
            serviceBindRequested = false;
        }

        if (serviceReceiver != null) {
            broadcastManager.unregisterReceiver(serviceReceiver);
            serviceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;
        this.hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int primaryTextColor) {
        // A backgroundColor of -1 means no swatch colour, and the background is left alone.
        // primaryTextColor goes to applyThemeColors, where -1 again means using the toolbar
        // theme.
        if (backgroundColor != -1) {
            swatchColor = backgroundColor;
            LinearLayout musicControls = (LinearLayout) this.findViewById(com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(swatchColor);
            }
        }
        this.applyThemeColors(primaryTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.SetRingtoneService.ERROR".equals(action);
            }
        }

    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.Audio547855.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // wasPlaying is worked out before currentPlaylist is replaced: true when the
                // service has no list or holds one with the old list's id. It can be true only
                // with a non-null audioService, which the setPlaylist call below relies on.
                boolean wasPlaying = false;
                if (audioService != null) {
                    wasPlaying = audioService.getPlaylist() == null || audioService.getPlaylist().hasSameId(currentPlaylist);
                }
                // The stored modes are applied to the new list, so the user's last choice
                // overrides whatever the loaded file carries.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio547855_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist == null) {
                    return;
                }
                currentPlaylist = newPlaylist;
                currentPlaylist.repeatMode = repeatMode;
                currentPlaylist.shuffleMode = shuffleMode;
                updateServicePlaylist(currentPlaylist);

                Audio547855.this.refreshList();
                Audio547855.this.updateShuffleIndicator(getShuffleMode());
                Audio547855.this.updateRepeatIndicator(getRepeatMode());
                // The adopted list is written straight back to the json file through the manager.
                Audio547855.this.savePlaylist();

                if (wasPlaying) {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.startPosition = 0;
                }

                updateSeekBar();
                if (audioService != null) {
                    if (isCurrentPlaylistPlaying() && audioService.getState() == AudioService.State.Paused) {
                        if (blinkHandler != null) {
                            blinkHandler.start();
                        }
                    }
                }
                return;
            }
            if ("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.Audio547855.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                // No saved list could be loaded, so the list is built again from the resource
                // arrays.
                Audio547855.this.expandPlaylist();
            } else if ("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.Audio547855.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Same adoption as for a loaded list, except that nothing is saved here and the
                // refresh spinner is hidden even when the manager supplied no list.
                boolean wasPlaying = false;
                if (audioService != null) {
                    wasPlaying = audioService.getPlaylist() == null || audioService.getPlaylist().hasSameId(currentPlaylist);
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio547855_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    currentPlaylist = newPlaylist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;
                    updateServicePlaylist(currentPlaylist);

                    Audio547855.this.refreshList();
                    Audio547855.this.updateShuffleIndicator(getShuffleMode());
                    Audio547855.this.updateRepeatIndicator(getRepeatMode());
                    if (wasPlaying) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startPosition = 0;
                    }
                }
                Audio547855.this.hideRefreshAction();
                return;
            } else if ("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.Audio547855.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                return;
            } else if ("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.Audio547855.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.PlaylistManager.extra.STATUS");
                if (statusString == null) {
                    return;
                }
                // The status name is parsed with valueOf, which throws for an unknown name; only
                // ERROR_EXPANDING has an effect, hiding the spinner.
                PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                switch (status) {
                    case ERROR_EXPANDING:
                        Audio547855.this.hideRefreshAction();
                        break;

                    default:
                        break;
                }
                return;
            }
        }

    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // A cache record changed: the rows redraw their cache states.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }

    }

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            // Broadcasts are dropped unless the service's playlist has this list's id, so the
            // controls reflect only playback of this list.
            if (!isCurrentPlaylistPlaying()) {
                return;
            }

            if ("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.extra.STATE");
                intent.getIntExtra("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.extra.PLAYER_TYPE", 0);
                // State.valueOf throws on a missing or unknown state name. Preparing shows the
                // pause button and the service's title, Playing calls updateSeekBar, which also
                // restarts polling, Paused starts the blink, and every state redraws the rows
                // afterwards.
                AudioService.State state = AudioService.State.valueOf(stateString);
                switch (state) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        startBlinkingTitle();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");

                        updatePlayPauseButtons(false);
                        startBlinkingTitle();
                        // Stopping clears the title to an empty string unless it already shows
                        // no_track: a title "Song" becomes empty, while the no_track text stays.
                        if (statusText != null && !statusText.equals(getString(com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        updateSeekBar();

                        updatePlayPauseButtons(true);
                        startBlinkingTitle();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkHandler != null) {
                            blinkHandler.start();
                        }
                        break;

                    default:
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                String text = intent.getStringExtra("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. A non-empty text arriving while the service is
                // stopped is blanked unless the title shows no_track, matching the Stopped case
                // above.
                if (text == null || text.length() == 0) {
                    text = getString(com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.State.Stopped) {
                    if (statusText != null && !statusText.equals(getString(com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            } else if ("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.broadcast.ERROR".equals(action)) {

                String message = intent.getStringExtra("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.extra.ERROR_MESSAGE");
                // Errors replace the title with the service's message; a null message leaves the
                // title as it is.
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * doInBackground runs on an AsyncTask worker thread and returns a Boolean telling whether any
     * cache record changed; onPostExecute then redraws the rows on the main thread. It reads the
     * activity's fields directly through activity, which startCacheSync sets before execute.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio547855 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Boolean changed = false;
            if (activity.currentPlaylist != null && activity.cacheService != null) {
                // The caching and automatic download switches are read once per run from
                // NetworkChecker.
                boolean isCacheEnabled = NetworkChecker.isCacheEnabled();
                boolean autoLoad = NetworkChecker.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    CacheItem cacheItem = null;
                    // When the service holds another playlist, activeItem comes from
                    // AudioItem.empty() and playlistIsActive is false, so no row receives a
                    // playing status in this run and every record still PLAYING or STREAMING is
                    // set to STOPPED.
                    boolean playlistIsActive = activity.currentPlaylist.hasSameId(activity.audioService.getPlaylist());
                    AudioItem activeItem = null;
                    if (playlistIsActive) {
                        activeItem = activity.audioService.getCurrentItem();
                    } else {
                        activeItem = AudioItem.empty();
                    }

                    int playlistCount = activity.currentPlaylist.size();
                    for (int i = 0; i < playlistCount; i++) {
                        // The cancel flag is checked before each row, so cancel(true) from onStop
                        // ends the loop at the next row.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem playItem = activity.currentPlaylist.getItem(i);
                        if (playItem != null) {
                            String uri = playItem.uri;
                            boolean shownItemIsNowPlaying = playItem.isSameAs(activeItem);

                            if (activity.cacheService.isDownloaded(uri)) {
                                cacheItem = activity.cacheService.getItem(uri);
                                // A record marked complete stays complete only when caching is on,
                                // it names a file and that file exists; otherwise it is marked
                                // incomplete. With caching switched off, every complete record is
                                // therefore marked incomplete.
                                if (cacheItem.complete) {
                                    boolean isDownloaded = false;
                                    if (isCacheEnabled) {
                                        isDownloaded = activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0;
                                        if (isDownloaded) {
                                            File file = new File(activity.cacheService.getCachePath(uri));
                                            isDownloaded = file.exists();
                                        }
                                    }
                                    if (isDownloaded == false) {
                                        activity.cacheService.setComplete(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    boolean isDownloaded = false;
                                    if (isCacheEnabled) {
                                        isDownloaded = activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0;
                                        if (isDownloaded) {
                                            File file = new File(activity.cacheService.getCachePath(uri));
                                            isDownloaded = file.exists();
                                        }
                                    }
                                    if (isDownloaded) {
                                        activity.cacheService.setComplete(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                    }
                                    changed = true;
                                }

                                // cacheStatus is the status read before the updates above. With
                                // automatic download on, a QUEUED cacheable track that is not a
                                // live stream is queued again; a PLAYING or STREAMING record on
                                // any row but this list's now-playing one becomes STOPPED.
                                CacheItem.CacheStatus cacheStatus = cacheItem.status;
                                if (autoLoad && cacheStatus == CacheItem.CacheStatus.QUEUED) {
                                    if (playItem.isCacheable() && !playItem.type.isLiveStream()) {
                                        activity.cacheService.queueDownload(playItem.uri);
                                    }
                                } else if ((cacheStatus == CacheItem.CacheStatus.PLAYING || cacheStatus == CacheItem.CacheStatus.STREAMING) && !(playlistIsActive && shownItemIsNowPlaying)) {

                                    activity.cacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
                                    changed = true;
                                }
                            }
                            // Runs for every row, downloaded or not: the now-playing row of this
                            // list takes the live state, STREAMING or PLAYING by isStreaming while
                            // the service plays, or PAUSED; a stopped service leaves the record
                            // unchanged.
                            if (playlistIsActive) {
                                if (shownItemIsNowPlaying) {
                                    if (activity.audioService.isPlaying()) {
                                        if (activity.audioService.isStreaming()) {
                                            activity.cacheService.setStatus(uri, CacheItem.CacheStatus.STREAMING);
                                        } else {
                                            activity.cacheService.setStatus(uri, CacheItem.CacheStatus.PLAYING);
                                        }
                                        changed = true;
                                    } else if (activity.audioService.isPaused()) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheStatus.PAUSED);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only the file checks run, and a complete record
                    // whose file exists is skipped with continue.
                    CacheItem cacheItem = null;
                    int playlistCount = activity.currentPlaylist.size();
                    for (int i = 0; i < playlistCount; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem playItem = activity.currentPlaylist.getItem(i);
                        if (playItem != null) {
                            String uri = playItem.uri;
                            if (activity.cacheService.isDownloaded(uri)) {
                                cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.complete) {
                                    boolean isDownloaded = false;
                                    if (isCacheEnabled) {
                                        isDownloaded = activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0;
                                        if (isDownloaded) {
                                            File file = new File(activity.cacheService.getCachePath(uri));
                                            isDownloaded = file.exists();
                                        }
                                    }
                                    if (isDownloaded == true) {
                                        continue;
                                    }
                                    activity.cacheService.setComplete(uri, false);
                                    changed = true;
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    boolean isDownloaded = false;
                                    if (isCacheEnabled) {
                                        isDownloaded = activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0;
                                        if (isDownloaded) {
                                            File file = new File(activity.cacheService.getCachePath(uri));
                                            isDownloaded = file.exists();
                                        }
                                    }
                                    if (isDownloaded) {
                                        activity.cacheService.setComplete(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Rows are redrawn only when the run changed a record and was not cancelled.
            if (!isCancelled()) {
                if ((Boolean) result) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }
}
