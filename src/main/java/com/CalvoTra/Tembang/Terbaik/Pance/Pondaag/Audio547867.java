/*
 * Runs a playlist screen: a list of audio tracks, a control bar with transport buttons, seek bar,
 * times and title, and a per-track context menu for ringtones, sharing, track info and offline
 * caching. The playlist is either built at once from four resource arrays, or loaded and expanded
 * by a background playlist manager service that answers with local broadcasts. From onStart to
 * onStop a playback service and a cache service are bound and four receivers are registered, and
 * playback state comes back through broadcasts that redraw the controls and rows. Shuffle and
 * repeat modes are stored in preferences and pushed to both the local playlist and the service's
 * playlist.
 */
package com.CalvoTra.Tembang.Terbaik.Pance.Pondaag;

import android.Manifest;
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

/**
 * Acts as its own click listener for the control buttons and as the list adapter's item click and
 * context menu listener, so row taps and long presses come straight back to onItemClick and
 * onItemContextMenu.
 */
public class Audio547867 extends AndromoActivity
implements View.OnClickListener,
		   AudioListAdapter.OnItemClickListener,
		   AudioListAdapter.OnItemContextMenuListener {

	/**
	 * cacheBound follows the cache service connection. cacheService stays null until
	 * onServiceConnected. Download, download-and-play and delete then fall back to starting the
	 * service with an intent, while cancel is offered and handled only while it is bound.
	 */
	private boolean cacheBound;
	private AudioCacheService cacheService;
	/**
	 * Non-null once a sync has been started in this start cycle. onStop cancels and clears it,
	 * which lets startCacheSync run again after the next onStart.
	 */
	private CacheSyncTask cacheSyncTask;
	private AudioCacheApi cacheHandler;

	/**
	 * Track index to start once the playlist and the playback service are both ready; -1 means
	 * none. It comes from the AutoPlayTrack extra in onCreate and is reset to -1 by whichever of
	 * playbackConnection or refreshList consumes it first.
	 */
	private int autoPlayIndex = -1;
	private int toolbarColor;
	private static final String EVENT_PROPERTY_AUDIO = "Audio";
	/**
	 * Group ids pick the action in onContextItemSelected, while each menu item's id carries the
	 * track index. Groups 1 to 3 also serve as runtime permission request codes, so
	 * onRequestPermissionsResult can map a grant back to the sound type.
	 */
	private static final int AUDIO_CONTEXT_MENU_GROUP_ID_SET_RINGTONE = 1;
	private static final int AUDIO_CONTEXT_MENU_GROUP_ID_SET_NOTIFICATION_SOUND = 2;
	private static final int AUDIO_CONTEXT_MENU_GROUP_ID_SET_ALARM_SOUND = 3;
	private static final int AUDIO_CONTEXT_MENU_GROUP_ID_SHARE = 4;
	private static final int AUDIO_CONTEXT_MENU_GROUP_ID_TRACK_INFO = 6;
	private static final int AUDIO_CONTEXT_MENU_GROUP_ID_DOWNLOAD_FOR_PLAY = 11;
	private static final int AUDIO_CONTEXT_MENU_GROUP_ID_DOWNLOAD = 12;
	private static final int AUDIO_CONTEXT_MENU_GROUP_ID_CANCEL_DOWNLOAD = 13;
	private static final int AUDIO_CONTEXT_MENU_GROUP_ID_PLAYLIST_PLAY_TO = 14;
	private static final int AUDIO_CONTEXT_MENU_GROUP_ID_PLAYLIST_PLAY_FROM = 15;
	private static final int AUDIO_CONTEXT_MENU_GROUP_ID_PLAYLIST_PAUSE = 16;
	private static final int AUDIO_CONTEXT_MENU_GROUP_ID_PLAYLIST_STOP = 17;
	private static final int AUDIO_CONTEXT_MENU_GROUP_ID_PLAYLIST_RESET = 18;
	private static final int AUDIO_CONTEXT_MENU_GROUP_ID_DELETE_CACHE = 19;
	/**
	 * Last text written by setTrackTitle. It is saved and restored across recreation, and it is
	 * compared with the no_track string to decide when a title may be replaced or cleared.
	 */
	private String statusText;
	private AudioService audioService;

	/**
	 * Stays -1 until onCreate fills it from AdLevelProvider.getLevel. It is only passed back to
	 * AdLevelProvider.getLabel for the fallback share text.
	 */
	int themeColor = -1;
	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioReceiver;
	/**
	 * Passed to the playlist manager for load, save and expand, so all three work on the same
	 * stored file.
	 */
	private static final String MY_PLAYLIST_FILENAME = "Audio547867_playlist.json";
	/**
	 * Shuffle and repeat modes go in this named preferences file through getPrefs. The list scroll
	 * position and player state use the activity's default getPreferences file, so the two stores
	 * are separate.
	 */
	private static final String MY_PREFERENCE_NAME = "com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.AudioActivity";
	private static final String PREFERENCE_PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String PREFERENCE_REPEAT_MODE = "REPEAT_MODE";
	private static final String PREFERENCE_LIST_INDEX = "listIndex";
	private static final String PREFERENCE_CURRENT_TRACK = "currentTrack";
	private static final String PREFERENCE_PLAYER_STATE = "playerState";
	/**
	 * Given as the path to every PlaylistExpander built in this class.
	 */
	private static final String PLAYLIST_EXPANDED_FOLDER = "Audio547867/playlist_4";
	/**
	 * The four arrays describe the original tracks by position. Playlist.isExpandable reads the
	 * types and files arrays to choose between building the playlist directly and going through
	 * the manager.
	 */
	private static final int PLAYLIST_ORIGINAL_TRACK_FILES_RES = R.array.Audio547867_track_files;
	private static final int PLAYLIST_ORIGINAL_TRACK_TITLES_RES = R.array.Audio547867_track_titles;
	private static final int PLAYLIST_ORIGINAL_TRACK_DESCRIPTIONS_RES = R.array.Audio547867_track_descriptions;
	private static final int PLAYLIST_ORIGINAL_TRACK_TYPES_RES = R.array.Audio547867_track_types;
	private PlaylistManagerReceiver playlistReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	/**
	 * Feature switches checked both when the context menu is built and again when its items are
	 * handled.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private SetRingtoneReceiver ringtoneReceiver;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * A live stream whose uri equals this value skips the metadata lookup, as checked by isNewUri.
	 * The value is kept across recreation under the LastBad7Html key.
	 */
	volatile String lastBadUri;

	/**
	 * Track info state: showingTrackInfo marks the info dialog as open, and the trackInfo strings
	 * hold what updateTrackInfoFields shows. infoScrollY is the description's scroll offset,
	 * pendingItem the track being looked up and infoTask the running lookup. All of these except
	 * infoTask survive recreation through the saved state.
	 */
	boolean showingTrackInfo;
	static final int DIALOG_TRACK_INFO_ID = 2;
	private View infoDialogView;
	int infoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	static final int DIALOG_GET_TRACK_INFO_ID = 3;
	AudioItem pendingItem;
	TrackInfoTask infoTask;

	/**
	 * refreshItem is the menu's refresh item, or null before the menu is built or when the item
	 * was removed. needRefresh decides whether the menu keeps that item. progressWhenReady records
	 * a spinner request made before refreshItem existed.
	 */
	private MenuItem refreshItem;
	private boolean needRefresh;
	private boolean progressWhenReady;

	/**
	 * True when the tracks must go through the playlist manager. It decides whether onRestart
	 * reloads and onStop saves through the manager.
	 */
	private boolean playlistExpandable;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * When set, track 0 plays once the playlist and the service are ready. onCreate sets it false,
	 * and the code in this class only clears it afterwards.
	 */
	private boolean autoPlayPending;
	private boolean retainingInstance;
	private Playlist playlist;

	/**
	 * Sound type (group id 1 to 3) and track index waiting for a permission grant; -1 in either
	 * means nothing is pending. Both are set before any prompt and cleared once it resolves.
	 */
	private int pendingPermissionType = -1;
	private int pendingPermissionTrack = -1;

	/**
	 * Asks the playlist manager to load the stored playlist, passing the age limit in
	 * milliseconds. The answer arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which
	 * PlaylistManagerReceiver answers with expandPlaylist.
	 */
	private void loadPlaylistIfStale(long maxAge) {
    	// Use a background IntentService to load the playlist because it may
    	// take a while to expand
		Intent loadIntent = new Intent("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.Audio547867.PlaylistManager.action.LOAD", null, this, Audio547867_PlaylistManager.class);
		loadIntent.putExtra("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.PlaylistManager.extra.FILENAME", MY_PLAYLIST_FILENAME);
		loadIntent.putExtra("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(loadIntent);
	}
	
	/**
	 * Refreshed from PodcastPreferences in each onStart.
	 */
	private PlaybackMode playerType = PlaybackMode.STREAM;

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return this.getString(R.string.Audio547867_activity_title);
	}
	
	@Override
	protected String getActivityTypeForAnalytics() {
		return EVENT_PROPERTY_AUDIO;
	}
	
	private static boolean enabled = true;
	/**
	 * Static, so one checker is shared by every instance of this activity. isParentReachable asks
	 * it about the "material" parent.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	/**
	 * Returns "audio_event": "Audio" lowercased, followed by the suffix.
	 */
	private static String getEventName() {
		return EVENT_PROPERTY_AUDIO.toLowerCase() + "_event";
	}

	/**
	 * Sets things up in a fixed order: control bar, buttons, list, saved state, then the playlist.
	 * refreshList and the playlist routes need the recycler view and the restored flags already in
	 * place.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio547867_activity_title);
		
		// NO_ID as the inflated id keeps the id from the music_controls layout on the inflated
		// view. If inflation yields nothing, the stub is hidden.
		ViewStub stub = (ViewStub)this.findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}
	    
	    // The buttons are cached in fields and looked up only while still null, the same lazy
	    // pattern that updateControls uses.
	    if (playButton == null) {
	    	playButton = (ImageButton)this.findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
	    if (pauseButton == null) {
	    	pauseButton = (ImageButton)this.findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton controlButton = (ImageButton)this.findViewById(R.id.prev);
		if (controlButton != null) {
			controlButton.setOnClickListener(this);
		}
	    controlButton = (ImageButton)this.findViewById(R.id.next);
	    if (controlButton != null) {
	    	controlButton.setOnClickListener(this);
	    }
	    controlButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
	    if (controlButton != null) {
	    	controlButton.setOnClickListener(this);
	    }
	    controlButton = (ImageButton)this.findViewById(R.id.indicator_repeat);
	    if (controlButton != null) {
	    	controlButton.setOnClickListener(this);
	    }

	    // Later code such as playTrack and the receivers uses the recycler view without a null
	    // check, so the audio_main layout must provide R.id.recycler.
	    recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (themeColor == -1) {
			themeColor = AdLevelProvider.getLevel(this);
		}

		boolean gettingInfo = false;
		// Restores what onSaveInstanceState wrote, using the same keys. gettingInfo is true when a
		// track info lookup was under way, and it later changes the age passed to the playlist
		// load.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadUri = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			gettingInfo = (pendingItem != null);
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// Puts the last title back at once, so the bar is not blank while the service
			// reconnects.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent startIntent = this.getIntent();
		if (startIntent != null) {
			// AutoPlayTrack names a track index to start; it is -1 when the extra is absent.
			autoPlayIndex = startIntent.getIntExtra("AutoPlayTrack", -1);
			startIntent.getBooleanExtra("fromNotification", false);
		}
		this.autoPlayPending = false;
		// Three routes. If the manager is idle and the playlist is expandable, ask it to load; the
		// playlist stays null until its broadcast. If the playlist is not expandable, build it now
		// from the resources and show it. If the manager is already busy, only restore the flags
		// and the spinner, and wait for its broadcast.
		if (!Audio547867_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, PLAYLIST_ORIGINAL_TRACK_TYPES_RES, PLAYLIST_ORIGINAL_TRACK_FILES_RES);
			if (playlistExpandable) {
				// needRefresh keeps the refresh item in the options menu.
				this.needRefresh = true;

				// If it's older than 24 hours, expand it again
				long maxAge = 86400000L;
				if (showingTrackInfo || gettingInfo) {
					// If we're showing track info, don't refresh metadata
					maxAge = 0;
				}
				this.loadPlaylistIfStale(maxAge);
			}
		    else {
		    	// Built synchronously: addTracks returns the expander that build() turns into the
		    	// playlist. The modes come from preferences, so the list starts in the user's last
		    	// shuffle and repeat state.
		    	Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
		    	playlistExpander.path = PLAYLIST_EXPANDED_FOLDER;
		    	Playlist.PlaylistExpander resourceExpander = playlistExpander.addTracks(
					this, 
					PLAYLIST_ORIGINAL_TRACK_FILES_RES, 
					PLAYLIST_ORIGINAL_TRACK_TITLES_RES, 
					PLAYLIST_ORIGINAL_TRACK_DESCRIPTIONS_RES,
					PLAYLIST_ORIGINAL_TRACK_TYPES_RES);

				resourceExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
				resourceExpander.shuffleMode = this.getShuffleMode();
				resourceExpander.repeatMode = this.getRepeatMode();
				resourceExpander.ownerClassName = getClass().getName();

				this.playlist = resourceExpander.build();

				refreshList();
			}
	    } else {
			// With saved state the flag was already restored above, so it is recomputed only on a
			// fresh create.
			if (savedInstanceState == null) {
	    		playlistExpandable = Playlist.isExpandable(this, PLAYLIST_ORIGINAL_TRACK_TYPES_RES, PLAYLIST_ORIGINAL_TRACK_FILES_RES);
				this.needRefresh = playlistExpandable;
		    }
			// Shows the refresh spinner while an expansion runs. If the menu is not built yet,
			// startRefreshSpinner defers it through progressWhenReady.
			if (Audio547867_PlaylistManager.isExpanding(this)) {
				this.startRefreshSpinner();
			}
		}

		// Hardware volume keys adjust the music stream on this screen.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		AdLoader.load(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));

		WindowManager windowManager = (WindowManager)getSystemService(WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		// The default display's rotation is stored when a display is available; the field stays -1
		// otherwise.
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// Passing -1 makes applyThemeColors take its text color from the toolbar theme.
		applyThemeColors(-1);
	}

	private int displayRotation = -1;
	
	/**
	 * A backgroundColor of -1 means no color, so the control bar keeps its own; any other value
	 * paints it. primaryTextColor is passed on, where -1 again means the toolbar theme decides.
	 */
	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int primaryTextColor) {
		if (backgroundColor != -1) {
			toolbarColor = backgroundColor;
			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(primaryTextColor);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.load(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
	}

	/**
	 * Color for the active controls and the labels. Its initial value remains only when no toolbar
	 * theme resolves and no text color is given.
	 */
	private int primaryColor = -536870913;
	
	/**
	 * Dimmer color for inactive shuffle and repeat indicators. It is derived from primaryColor
	 * with ThemeUtils.getInactiveColor when a toolbar theme exists, and otherwise equals
	 * primaryColor.
	 */
	private int accentTint = -536870913;
	
	/**
	 * Tints play, pause, previous, next and the three labels with primaryColor, and the shuffle
	 * and repeat indicators with accentTint. updateShuffleIcon and updateRepeatIcon later switch
	 * an active mode's indicator to primaryColor. SRC_IN keeps each icon's shape and replaces its
	 * color.
	 */
	private void applyThemeColors(int textColor) {
		if (textColor == -1) {
			int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarThemeId != 0) {
				textColor = ThemeUtils.getTextColor(ThemeUtils.resolveTheme(this, toolbarThemeId));
				primaryColor = textColor;
			}
		}
		else {
			primaryColor = textColor;
		}
		// accentTint starts equal to primaryColor and becomes the inactive variant only when the
		// toolbar theme resolves.
		accentTint = primaryColor;
		int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarThemeId != 0) {
			accentTint = ThemeUtils.getInactiveColor(ThemeUtils.resolveTheme(this, toolbarThemeId), primaryColor);
		}
		ImageView imageView = (ImageView)findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(this.primaryColor);
		}
		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(this.primaryColor);
		}
		
		imageView = (ImageView)findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.next);
		if (imageView!= null) {
			imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
		}
		
		textView = (TextView)findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(this.primaryColor);
		}
	}

	@Override
	protected void setContentView() {
		this.setContentView(R.layout.audio_main);
	}

	private SharedPreferences getPrefs() {
		return this.getSharedPreferences(MY_PREFERENCE_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * A missing key gives SEQUENTIAL, so null is returned only when getPrefs returns null.
	 * Enum.valueOf throws IllegalArgumentException for a stored name that matches no constant.
	 */
	private Playlist.ShuffleMode loadSavedPlaylistMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = this.getPrefs();
		if (prefs != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(
					prefs.getString(PREFERENCE_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		return shuffleMode;
	}

	/**
	 * The stored preference wins. The local playlist, then the service, then SEQUENTIAL are
	 * consulted only when loadSavedPlaylistMode returns null.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = loadSavedPlaylistMode();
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

	private Playlist.RepeatMode loadSavedRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = this.getPrefs();
		if (prefs != null) {
			repeatMode = Playlist.RepeatMode.valueOf(
					prefs.getString(PREFERENCE_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
		}
		return repeatMode;
	}

	/**
	 * Works like getShuffleMode: the stored value wins, and the fallbacks to the playlist, the
	 * service and OFF apply only when no preferences object is returned.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = loadSavedRepeatMode();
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

	/**
	 * Scrolls to the row saved by saveScrollPosition, or to row 0 when nothing was saved.
	 */
	private void restoreScrollPosition() {
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int index = prefs.getInt(PREFERENCE_LIST_INDEX, 0);
			if (this.layoutManager != null) {
				this.layoutManager.scrollToPosition(index);
			}
		}
	}

	private void saveScrollPosition() {
		if (this.layoutManager != null) {
			// Saves the first fully visible row, with NO_POSITION turned into 0, plus the player
			// state and current index when a playlist exists. commit writes synchronously, so the
			// values are on disk before onPause returns.
			int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION) {
				index = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt(PREFERENCE_LIST_INDEX, index);
					if (this.playlist != null) {
						editor.putString(PREFERENCE_PLAYER_STATE, this.playlist.playerState.name());
						editor.putInt(PREFERENCE_CURRENT_TRACK, playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	@Override
	public void onItemClick(int position) {
		// Negative positions such as RecyclerView.NO_POSITION are ignored.
		if (position < 0) {
			return;
		}
		this.playTrack(position);
		getEventName();
		this.getActivityTitleForAnalytics();
	}
	
	/**
	 * The service counts as playing this playlist when both playlists share an id. Controls, seek
	 * bar and receivers react to the service only in that case.
	 */
	private boolean isPlayingPlaylist() {
		return (audioService != null && playlist != null && playlist.hasSameId(audioService.getPlaylist()));
	}

	/**
	 * position is the track index. It is stored as each menu item's id and read back in
	 * onContextItemSelected, where the group id selects the action. A cacheable track also gets
	 * the offline cache actions, groups 11 to 19.
	 */
	@Override
	public void onItemContextMenu(ContextMenu menu, int position) {
		if (playlist == null) {
			return;
		}
		if (playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(AUDIO_CONTEXT_MENU_GROUP_ID_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone item appears only on devices that hasPhoneService reports as having
			// telephony.
			if (ringtoneEnabled && this.hasPhoneService()) {
				menu.add(AUDIO_CONTEXT_MENU_GROUP_ID_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(AUDIO_CONTEXT_MENU_GROUP_ID_SET_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(AUDIO_CONTEXT_MENU_GROUP_ID_SET_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(AUDIO_CONTEXT_MENU_GROUP_ID_SHARE, position, 0, R.string.audio_context_menu_share);
			}
			// Cache actions fit the track's cache record (known only with the cache service bound)
			// and whether the track is the current one of the service's playlist, as the handlers
			// in onContextItemSelected require.
			if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
				// Without the bound cache service the record is CacheItem.empty(). Cancel needs
				// the bound service, while the download items can also be handled by starting the
				// service.
				CacheItem cacheItem = cacheService != null ? cacheService.getItem(item.uri) : CacheItem.empty();
				// True when this track is the current one of the playlist the service is playing.
				boolean isCurrent = isPlayingPlaylist() && playlist.isCurrent(position);
				if (cacheItem.status == CacheItem.CacheStatus.QUEUED || cacheItem.status == CacheItem.CacheStatus.DOWNLOADING) {
					if (cacheService != null) {
						menu.add(AUDIO_CONTEXT_MENU_GROUP_ID_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
					}
				}
				else if (!cacheItem.complete) {
					menu.add(AUDIO_CONTEXT_MENU_GROUP_ID_DOWNLOAD_FOR_PLAY, position, 0, R.string.audio_context_menu_download_and_play);
					menu.add(AUDIO_CONTEXT_MENU_GROUP_ID_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
				}
				// isCurrent implies audioService is non-null, which these calls rely on. For a
				// current, non-stopped track the menu offers pause or resume plus stop; any other
				// track offers play, which goes through playTrack.
				if (isCurrent && !audioService.isStopped()) {
					if (audioService.isPlaying()) {
						menu.add(AUDIO_CONTEXT_MENU_GROUP_ID_PLAYLIST_PAUSE, position, 0, R.string.audio_context_menu_pause);
					}
					else {
						menu.add(AUDIO_CONTEXT_MENU_GROUP_ID_PLAYLIST_PLAY_FROM, position, 0, R.string.audio_context_menu_play);
					}
					menu.add(AUDIO_CONTEXT_MENU_GROUP_ID_PLAYLIST_STOP, position, 0, R.string.audio_context_menu_stop);
				}
				else {
					menu.add(AUDIO_CONTEXT_MENU_GROUP_ID_PLAYLIST_PLAY_TO, position, 0, R.string.audio_context_menu_play);
				}
				// Reset is offered only when it can act: either by seeking the service for the
				// current track or by clearing the stored progress through the bound cache
				// service.
				if (audioService != null && (isCurrent || cacheService != null)) {
					menu.add(AUDIO_CONTEXT_MENU_GROUP_ID_PLAYLIST_RESET, position, 0, R.string.audio_context_menu_reset_position);
				}
				if (cacheItem.complete) {
					menu.add(AUDIO_CONTEXT_MENU_GROUP_ID_DELETE_CACHE, position, 0, R.string.audio_context_menu_delete_cached_file);
				}
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		
		// The result dialog is built once, and its view is kept in infoDialogView for
		// updateTrackInfoFields and for saving the scroll offset. Both OK and cancel clear
		// showingTrackInfo, so the dialog is not reopened after recreation.
		switch(id) {
		case DIALOG_TRACK_INFO_ID:
			LayoutInflater inflater = LayoutInflater.from(this);
			infoDialogView = inflater.inflate(R.layout.audio_track_info, null);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder
			.setTitle(R.string.track_info_dialog_title)
			.setView(infoDialogView)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int which) {
					showingTrackInfo = false;
				}
			})
			.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialogInterface) {
					showingTrackInfo = false;
				}
			});
			dialog = builder.create();
			break;
		// Indeterminate progress dialog shown while the lookup runs. onPrepareDialog starts the
		// lookup itself.
		case DIALOG_GET_TRACK_INFO_ID:
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialogInterface) {
					// Cancelling the wait stops the lookup and discards the dialog with
					// removeDialog. The next showDialog then builds a new dialog, and
					// onPrepareDialog starts a fresh lookup.
					if (infoTask != null) {
						infoTask.cancel(true);
						infoTask = null;
						pendingItem = null;
						removeDialog(DIALOG_GET_TRACK_INFO_ID);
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
	 * Returns false only when the telephony service reports PHONE_TYPE_NONE; a missing
	 * TelephonyManager counts as having phone service.
	 */
	private boolean hasPhoneService() {
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null) {
			if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
				return false;
			}
		}
		return true;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Created with the activity, so runnables posted through it run on the looper of the thread
	 * that constructs the activity, which is the main thread.
	 */
	private final Handler handler = new Handler();

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Item ids are the track indexes set in onItemContextMenu. An id of -1 and unknown groups
		// go to the base class, and every handled group returns true.
		int id = item.getItemId();
		if (id == -1) {
			return super.onContextItemSelected(item);
		}
		int menuInfo = id;
		boolean requestedAutoplay = false;
		int groupId = item.getGroupId();
		switch (groupId) {
		case AUDIO_CONTEXT_MENU_GROUP_ID_TRACK_INFO:
			if (playlist != null) {
				AudioItem selectedItem = playlist.getItem(menuInfo);
				if (selectedItem != null) {
					pendingItem = selectedItem;
					showDialog(DIALOG_GET_TRACK_INFO_ID);
				}
			}
			break;
		case AUDIO_CONTEXT_MENU_GROUP_ID_SET_RINGTONE:
			if (ringtoneEnabled) {
				// Setting a system sound first needs the write settings permission. With it, the
				// storage permission path runs. Without it, the settings screen is offered and the
				// choice continues in onActivityResult.
				if (canWriteSettings()) {
					setRingtoneWithPermission(AUDIO_CONTEXT_MENU_GROUP_ID_SET_RINGTONE, menuInfo);
				}
				else {
					requestWriteSettingsPermission(AUDIO_CONTEXT_MENU_GROUP_ID_SET_RINGTONE, menuInfo);
				}
			}
			break;
		case AUDIO_CONTEXT_MENU_GROUP_ID_SET_NOTIFICATION_SOUND:
			if (notificationEnabled) {
				if (canWriteSettings()) {
					setRingtoneWithPermission(AUDIO_CONTEXT_MENU_GROUP_ID_SET_NOTIFICATION_SOUND, menuInfo);
				}
				else {
					requestWriteSettingsPermission(AUDIO_CONTEXT_MENU_GROUP_ID_SET_NOTIFICATION_SOUND, menuInfo);
				}
			}
			break;
		case AUDIO_CONTEXT_MENU_GROUP_ID_SET_ALARM_SOUND:
			if (alarmEnabled) {
				if (canWriteSettings()) {
					setRingtoneWithPermission(AUDIO_CONTEXT_MENU_GROUP_ID_SET_ALARM_SOUND, menuInfo);
				}
				else {
					requestWriteSettingsPermission(AUDIO_CONTEXT_MENU_GROUP_ID_SET_ALARM_SOUND, menuInfo);
				}
			}
			break;
		case AUDIO_CONTEXT_MENU_GROUP_ID_SHARE:
			if (shareEnabled) {
				Intent intent = null;
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(menuInfo);
					if (selectedItem != null) {
						// The share text describes the chosen track; an empty result falls back to
						// the generic listening text.
						String infoText = buildNowPlayingText(selectedItem);
						if (infoText.length() == 0) {
							infoText = getString(R.string.listening_to, AdLevelProvider.getLabel(this, themeColor));
						}
						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, infoText);
					}
					else {
						Toast.makeText(Audio547867.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				}
				else {
					Toast.makeText(Audio547867.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				if (intent != null) {
					startActivity(intent);
				}
			}
			break;
		case AUDIO_CONTEXT_MENU_GROUP_ID_DOWNLOAD_FOR_PLAY:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(menuInfo);
				if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
					// Each call uses fresh request codes for the play and load PendingIntents.
					// Otherwise, with flags 0, a match with an earlier equal intent would be
					// returned with its old extras. The play intent carries the track index,
					// playlist id, manager prefix, title and the load PendingIntent, and it is
					// handed to the cache service with the download request.
					int requestCode = RequestCodeGenerator.next();
					Playlist currentPlaylist = this.playlist;
					String title = audioItem.title;
					Intent playIntent = new Intent("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.audio.action.PLAY", null, this, AudioService.class);
					playIntent.putExtra("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.extra.TRACK_INDEX", menuInfo);
					playIntent.putExtra("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.extra.PLAYER_TYPE", 0);
					if (currentPlaylist != null) {
						playIntent.putExtra("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.extra.PLAYLIST_ID", currentPlaylist.id);
					}
					playIntent.putExtra("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.extra.PLAYLIST_MANAGER_PREFIX", Audio547867_PlaylistManager.getPrefix());
					if (title != null && !title.isEmpty()) {
						playIntent.putExtra("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.extra.TITLE", title);
					}
					Intent loadIntent = Audio547867_PlaylistManager.createLoadIntent(this, MY_PLAYLIST_FILENAME);
					playIntent.putExtra("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, RequestCodeGenerator.next(), loadIntent, 0));
					PendingIntent playAfterDownloadIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
					if (playAfterDownloadIntent != null) {
						// When bound, the request goes straight to the cache service. When
						// unbound, a DOWNLOAD intent with AUTOPLAY true and the same PendingIntent
						// starts the service instead.
						if (cacheService != null) {
							cacheService.download(audioItem.uri, false, true, playAfterDownloadIntent);
						}
						else {
							Intent autoplayDownloadIntent = new Intent("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
							autoplayDownloadIntent.putExtra("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.extra.FROM_URI", audioItem.uri);
							autoplayDownloadIntent.putExtra("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.extra.AUTOPLAY", true);
							autoplayDownloadIntent.putExtra("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.extra.AUTOPLAY_INTENT", playAfterDownloadIntent);
							this.startService(autoplayDownloadIntent);
						}
						requestedAutoplay = true;
					}
					else {
						Toast.makeText(Audio547867.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
				}
			}
			break;
		case AUDIO_CONTEXT_MENU_GROUP_ID_DOWNLOAD:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(menuInfo);
				if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
					// When unbound, the cache service is started with a DOWNLOAD intent and
					// AUTOPLAY false. When bound, the uri is queued directly.
					if (cacheService == null) {
						Intent downloadIntent = new Intent("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.extra.FROM_URI", audioItem.uri);
						downloadIntent.putExtra("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.extra.AUTOPLAY", false);
						this.startService(downloadIntent);
					}
					else {
						cacheService.queueDownload(audioItem.uri);
					}
				}
			}
			break;
		case AUDIO_CONTEXT_MENU_GROUP_ID_CANCEL_DOWNLOAD:
			if (playlist != null && cacheService != null) {
				AudioItem audioItem = playlist.getItem(menuInfo);
				if (audioItem != null) {
					cacheService.cancelDownload(audioItem.uri);
				}
			}
			break;
		// Both play items go through playTrack, which sets the current index, hands the playlist
		// to the service and starts playback.
		case AUDIO_CONTEXT_MENU_GROUP_ID_PLAYLIST_PLAY_TO:
		case AUDIO_CONTEXT_MENU_GROUP_ID_PLAYLIST_PLAY_FROM:
			playTrack(menuInfo);
			requestedAutoplay = true;
			break;
		case AUDIO_CONTEXT_MENU_GROUP_ID_PLAYLIST_PAUSE:
			// Pause and stop act only on the current track of the playlist the service plays.
			// startPosition 0 and setRestoring(false) are set before the action intent is sent.
			if (audioService != null && playlist != null
					&& playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrent(menuInfo)) {
				audioService.startPosition = 0;
				audioService.setRestoring(false);
				Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Audio547867.this, audioService.getClass());
				startService(pauseIntent);
			}
			break;
		case AUDIO_CONTEXT_MENU_GROUP_ID_PLAYLIST_STOP:
			if (audioService != null && playlist != null
					&& playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrent(menuInfo)) {
				audioService.startPosition = 0;
				audioService.setRestoring(false);
				Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio547867.this, audioService.getClass());
				startService(stopIntent);
			}
			break;
		case AUDIO_CONTEXT_MENU_GROUP_ID_PLAYLIST_RESET:
			// For the current track of the service's playlist, the service seeks to 0 and the
			// stored progress is cleared. For another track only the stored progress is cleared,
			// and only with the cache service bound. Rows are redrawn only when something changed.
			if (audioService != null && playlist != null) {
				boolean positionChanged = false;
				if (playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrent(menuInfo)) {
					audioService.startPosition = 0;
					audioService.setRestoring(false);
					audioService.seekTo(0);
					if (cacheService != null) {
						cacheService.setProgress(playlist.getItemUri(menuInfo), 0);
					}
					positionChanged = true;
				}
				else if (cacheService != null) {
					cacheService.setProgress(playlist.getItemUri(menuInfo), 0);
					positionChanged = true;
				}
				if (positionChanged) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;
		case AUDIO_CONTEXT_MENU_GROUP_ID_DELETE_CACHE:
			if (playlist != null) {
				AudioItem selectedItem = playlist.getItem(menuInfo);
				if (selectedItem != null) {
					// When unbound, the cache service is started with a DELETE intent for the uri;
					// when bound, deleteCache is called directly.
					if (cacheService == null) {
						Intent deleteIntent = new Intent("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
						deleteIntent.putExtra("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.extra.FROM_URI", selectedItem.uri);
						this.startService(deleteIntent);
					}
					else {
						cacheService.deleteCache(selectedItem.uri);
					}
				}
			}
			break;
		default:
			return super.onContextItemSelected(item);
		}
		if (requestedAutoplay) {
			getEventName();
			this.getActivityTitleForAnalytics();
		}
		return true;
	}

	private static boolean isStorageMounted() {
		String state = Environment.getExternalStorageState();
		return (Environment.MEDIA_MOUNTED.equals(state));
	}

	/**
	 * Exactly one of play and pause is visible. Pause shows only when play is true and the service
	 * is playing this playlist.
	 */
	private void updateControls(boolean play) {
		boolean showPause = (play && isPlayingPlaylist());
		if (playButton == null) {
			playButton = (ImageButton)this.findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)this.findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private boolean blinkState;

	// Toggles the current time label while playback is paused
	private BlinkHelper blinkRunner = new BlinkHelper(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
				blinkState = !blinkState;
			}
		}
	});

	/**
	 * Updates the bar and current time from the service, then reposts itself after 1000 ms while
	 * the service is playing. Once playback stops the chain ends, and updateSeekBar starts a new
	 * one. A position of -1 shows 0:00.
	 */
	private Runnable progressRunner = new Runnable() {
	  @Override
	  public void run() {
	      if (audioService != null) {
	    	  // Update the progress bar
	    	  if (seekBar != null) {
	    		  int seekPosition = audioService.getCurrentPosition();
	    		  if (seekPosition != -1) {
		    		  seekBar.setProgress(seekPosition);
		    		  setCurrentTime(TimeFormatter.format(seekPosition));
	    		  }
	    		  else {
		    		  seekBar.setProgress(seekPosition);
		    		  setCurrentTime("0:00");	    			  
	    		  }
	    		  
	    		  if (audioService.isPlaying()) {
			          // Repeat every 1 seconds
			          seekBar.postDelayed(this, 1000L);
	    		  }
	    	  }
	      }
	  }
	};

	/**
	 * The binder is a LocalBinder whose serviceRef holds the service. The current cache file is
	 * set, mergeAndDelete is called with Audio547867_cache.dat, and the sync starts last;
	 * startCacheSync runs only once the playback service is also bound. Disconnecting clears
	 * cacheBound and cacheHandler.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			cacheService = (AudioCacheService)((LocalBinder)binder).serviceRef.get();
			cacheBound = true;
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.mergeAndDelete("Audio547867_cache.dat");
			startCacheSync();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			cacheHandler = null;
		}
	};

	/**
	 * Maps a RingtoneManager type to its display name for toasts. Any other type throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		int typeNameResId;
		switch (ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE:
			typeNameResId = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			typeNameResId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			typeNameResId = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
		}
		return this.getString(typeNameResId);
	}
	
	/**
	 * requestCode is the group id and doubles as the permission request code. Without storage
	 * permission, a rationale dialog is shown or the permission is requested directly, and the
	 * grant arrives in onRequestPermissionsResult. With the permission, the matching sound is set
	 * at once and the pending pair is cleared.
	 */
	private void setRingtoneWithPermission(int requestCode, int menuIndex) {
		pendingPermissionType = requestCode;
		pendingPermissionTrack = menuIndex;
		
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {

			// Permission is not granted
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String message = this.getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						 switch (which){
                         case DialogInterface.BUTTON_POSITIVE:
                             ActivityCompat.requestPermissions(Audio547867.this,
                                     new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
                             break;

                         case DialogInterface.BUTTON_NEGATIVE:
                        	 // Permission not granted
                        	 pendingPermissionType = -1;
     						 pendingPermissionTrack = -1;
                             break;

                         default:
                        	 pendingPermissionType = -1;
     						 pendingPermissionTrack = -1;
                             break;
                         }
                     }
                 };
                 
                 DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
	                	 // Permission not granted
	                	 pendingPermissionType = -1;
						 pendingPermissionTrack = -1;	
					}
				};
				
				this.showConfirmDialog(message, clickListener, cancelListener);
					
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		} else {
			// Permission has already been granted
			switch (requestCode) {
			case AUDIO_CONTEXT_MENU_GROUP_ID_SET_RINGTONE:
				this.setRingtone(menuIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case AUDIO_CONTEXT_MENU_GROUP_ID_SET_NOTIFICATION_SOUND:
				this.setRingtone(menuIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case AUDIO_CONTEXT_MENU_GROUP_ID_SET_ALARM_SOUND:
				this.setRingtone(menuIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}
			
			// Permission doesn't need to be held any longer
			pendingPermissionType = -1;
			pendingPermissionTrack = -1;
		}
	}

	// Write settings is a special permission that is granted from the Settings panel
	private void requestWriteSettingsPermission(int requestCode, int menuIndex) {
		// Keep track of these so we know what to set if permission granted
		pendingPermissionType = requestCode;
		pendingPermissionTrack = menuIndex;
			// OK opens the system write settings screen for this package with
			// REQUEST_WRITE_SETTINGS, and the result returns in onActivityResult. Cancel, back and
			// any other button clear the pending pair.
			String message = this.getString(R.string.write_settings_permission_request);
			DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					 switch (which){
                     case DialogInterface.BUTTON_POSITIVE:
                    	Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    	intent.setData(Uri.parse("package:com.CalvoTra.Tembang.Terbaik.Pance.Pondaag"));
                    	startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                   	 // Permission not granted
                   	 pendingPermissionType = -1;
						 pendingPermissionTrack = -1;
                        break;

                    default:
                   	 pendingPermissionType = -1;
						 pendingPermissionTrack = -1;
                        break;
                    }
                }
            };
            
            DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
               	 // Permission not granted
               	 	pendingPermissionType = -1;
						pendingPermissionTrack = -1;	
				}
			};
			
			this.showConfirmDialog(message, clickListener, cancelListener);
	}

	/**
	 * One listener serves both buttons and tells them apart by its which argument. cancelListener
	 * covers back presses and taps outside the dialog.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
			DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
		.setMessage(message)
		.setPositiveButton(android.R.string.ok, clickListener)
		.setNegativeButton(android.R.string.cancel, clickListener)
		.setOnCancelListener(cancelListener)
		.create()
		.show();
	}

	/**
	 * Before API 23 the permission is granted at install, so it counts as held.
	 */
	private boolean canWriteSettings() {
		boolean canWrite;
		if (Build.VERSION.SDK_INT >= 23) {
			canWrite = Settings.System.canWrite(this);
		}
		else {
			canWrite = true;
		}
		return canWrite;
	}

	/**
	 * Request code for the write settings screen. It is kept apart from the group ids 1 to 3 used
	 * as permission request codes.
	 */
	static final int REQUEST_WRITE_SETTINGS = 50;

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
	    // On return from settings with the grant, the flow resumes through
	    // setRingtoneWithPermission, which may still ask for storage permission. Example:
	    // notification sound for track 4 is pending as 2 and 4, so setRingtoneWithPermission(2, 4)
	    // runs. Without the grant the pending pair is cleared.
	    switch (requestCode) {
	    	case REQUEST_WRITE_SETTINGS:
	    		if (canWriteSettings()) {
                    if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
						setRingtoneWithPermission(pendingPermissionType, pendingPermissionTrack);
				    }
	    		}
	    		else {
	                // Permission not granted
	                pendingPermissionType = -1;
					pendingPermissionTrack = -1;
	    		}
	    		break;
	    	default:
	    		break;
	    }
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Codes 1, 2 and 3 map to ringtone, notification and alarm. A grant sets that sound for
		// pendingPermissionTrack. Any answer, including a denial or an empty grantResults array,
		// clears the pending pair afterwards.
		switch (requestCode) {
		case AUDIO_CONTEXT_MENU_GROUP_ID_SET_RINGTONE:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case AUDIO_CONTEXT_MENU_GROUP_ID_SET_NOTIFICATION_SOUND:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case AUDIO_CONTEXT_MENU_GROUP_ID_SET_ALARM_SOUND:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingPermissionType = -1;
		pendingPermissionTrack = -1;
	}
	
    /**
     * Checks run in order: external storage mounted, a playlist, a valid index, not a live stream,
     * and a phone for ringtones. Each failure shows a toast and stops. Otherwise
     * SetRingtoneService receives the item, the asset folder and the type.
     */
    private void setRingtone(int trackNumber, int ringtoneType) {
		if (!isStorageMounted()) {
			String ringtoneTypeName = getRingtoneTypeName(ringtoneType);
			String message = this.getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName);
			Toast.makeText(Audio547867.this, message, Toast.LENGTH_LONG).show();
			return;
		}
		if (playlist != null) {
			AudioItem audioItem;
			if (playlist.isValidIndex(trackNumber)) {
				audioItem = playlist.getItem(trackNumber);
			}
			else {
				audioItem = null;
			}
			if (audioItem != null) {
				if (audioItem.type.isLiveStream()) {
					String message = this.getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
					Toast.makeText(Audio547867.this, message, Toast.LENGTH_LONG).show();
					return;
				}
				if (!this.hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
					Toast.makeText(Audio547867.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					return;
				}
				Intent intent = new Intent(Audio547867.this, SetRingtoneService.class);
				intent.putExtra("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.SetRingtoneService.AUDIO_ITEM", audioItem);
				intent.putExtra("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.SetRingtoneService.AUDIO_FOLDER", playlist.assetFolder);
				intent.putExtra("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
				startService(intent);
			}
			else {
				Toast.makeText(Audio547867.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(Audio547867.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}
    
    /**
     * Registered in onStart for the cache status change, downloaded and deleted broadcasts.
     */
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
    
    /**
     * Drops every broadcast unless the service is playing this playlist. A state change updates
     * controls, blinking and the seek bar, and then redraws the rows.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
		    if (isPlayingPlaylist()) {
		    	if ("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.broadcast.STATE_CHANGED".equals(action)) {
					String stateName = intent.getStringExtra("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.extra.STATE");
					intent.getIntExtra("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.extra.PLAYER_TYPE", 0);
					AudioService.State state = AudioService.State.valueOf(stateName);
					switch (state) {
					case Playing:
						updateSeekBar();
						updateControls(true);
						stopBlinking();
						break;
					case Paused:
						updateControls(false);
						startBlinking();
						break;
					// On stop, the bar and time reset to zero. The title is cleared unless it
					// already reads no_track, so that text stays.
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00"); 
						updateControls(false);
						stopBlinking();
						if (statusText != null && !statusText.equals(getString(R.string.no_track)) ) {
							setTrackTitle("");
						}	
						break;
					// While preparing, the service's now-playing text and the pause button appear
					// at once, with the time at zero.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());							
						}
						updateControls(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					default:
						break;
					}
					// Ensure UI is updated to reflect correct button state
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
		        }
				else if ("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						int position = intent.getIntExtra("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}
				}
				else if ("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String text = intent.getStringExtra("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.extra.NOW_PLAYING_TEXT");
					
					// An empty text becomes no_track. A non-empty text that arrives while the
					// service is stopped and a real title is shown blanks the title instead.
					if (text != null && text.length() != 0) {
						// Don't show invalid data
						if (audioService != null && audioService.getState() == AudioService.State.Stopped
								&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
							text = "";
						}
					}
					else {
						text = getString(R.string.no_track);
					}
					
				    setTrackTitle(text);
				}
				else if ("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.broadcast.TRACK_CHANGED".equals(action)) {
					// Nothing to do here
				}
				else if ("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.broadcast.ERROR".equals(action)) {
					// An error message replaces the title; a null message is ignored.
					String message = intent.getStringExtra("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.extra.ERROR_MESSAGE");
					if (message != null) {
						setTrackTitle(message);
					}
				}
		    }
		}
	}

	/**
	 * True only when the cache service is bound, the uri is non-empty and the file cached for it
	 * exists.
	 */
	private boolean isCacheFileAvailable(String fromUri) {
		return cacheService != null && fromUri != null && fromUri.length() > 0
				&& new File(cacheService.getCachePath(fromUri)).exists();
	}

    /**
     * doInBackground compares each track's cache record with the file on disk and with what the
     * service plays. It writes corrections through the cache service and returns whether anything
     * changed, and onPostExecute then redraws the rows. It reads activity fields from the
     * background thread through the activity reference that startCacheSync sets.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
    	Audio547867 activity;
		@Override
		protected Object doInBackground(Object... args) {
			boolean changed = false;
			if (activity.playlist != null) {
				if (activity.cacheService != null) {
					// allowedByStatus must hold for a cached file to count as playable.
					// allowedByType must hold for queued downloads to be queued again.
					boolean allowedByStatus = NetworkChecker.isCacheEnabled();
					boolean allowedByType = NetworkChecker.isAutoDownloadEnabled();
					if (activity.audioService != null) {
						boolean playlistBound = activity.playlist.hasSameId(activity.audioService.getPlaylist());
						AudioItem audioItem;
						// When the service plays another playlist, AudioItem.empty() is used for
						// comparison, so no row counts as current.
						if (playlistBound) {
							audioItem = activity.audioService.getCurrentItem();
						}
						else {
							audioItem = AudioItem.empty();
						}
						final int count = activity.playlist.size();
				    	for (int index = 0; index < count && (!isCancelled()); index++) {
				    		AudioItem itemInList = activity.playlist.getItem(index);
				    		if (itemInList != null) {
								String fromUri = itemInList.uri;
								boolean isCurrentItem = itemInList.isSameAs(audioItem);
								if (activity.cacheService.isDownloaded(fromUri)) {
				    				CacheItem cacheItem = activity.cacheService.getItem(fromUri);
									// A complete record whose file is gone, or caching disallowed,
									// gets setComplete false. A DOWNLOADED record with its file
									// present gets setComplete true; without the file its status
									// becomes NONE. Each of these sets changed.
									if (cacheItem.complete) {
					    				boolean streamPlayIsAvailable = allowedByStatus
					    						&& activity.isCacheFileAvailable(fromUri);
					    				if (!streamPlayIsAvailable) {
					    					// Reset file status
					    					activity.cacheService.setComplete(fromUri, false);
					    					changed = true;
					    				}	    					
				    				}
				    				else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
			    						boolean filePlayIsAvailable = allowedByStatus
			    								&& activity.isCacheFileAvailable(fromUri);
			    						if (filePlayIsAvailable) {
				    						activity.cacheService.setComplete(fromUri, true);
			    						}
			    						else {
				    						activity.cacheService.setStatus(fromUri, CacheItem.CacheStatus.NONE);
			    						}
				    					changed = true;
				    				}
					    			CacheItem.CacheStatus state = cacheItem.status;
					    			// QUEUED records are queued again when auto download is
					    			// allowed and the track is cacheable and not live. PLAYING or
					    			// STREAMING on a track that is not the service's current one
					    			// becomes STOPPED.
					    			if (allowedByType && state == CacheItem.CacheStatus.QUEUED) {
					    				if (itemInList.isCacheable()) {
					    					if (!itemInList.type.isLiveStream()) {
						    					// Requeue the download
					    						activity.cacheService.queueDownload(itemInList.uri);
						    				}
					    				}
					    			}
					    			else if (state == CacheItem.CacheStatus.PLAYING
					    					|| state == CacheItem.CacheStatus.STREAMING) {
					    				if (!playlistBound || !isCurrentItem) {
					    					// If it's not the current item, or the playlist isn't bound, then it isn't playing
					    					activity.cacheService.setStatus(fromUri, CacheItem.CacheStatus.STOPPED);
					    					changed = true;
					    				}
					    			}
				    			}

			    				// The current track's status is rewritten from the live service
			    				// state on every run, and changed is set even when the status was
			    				// already the same, so the rows are redrawn.
			    				if (playlistBound) {
				    				if (isCurrentItem) {
						    			// This is the item that is playing
				    					if (activity.audioService.isPlaying()) {
				    						if (activity.audioService.isStreaming()) {
				    							activity.cacheService.setStatus(fromUri, CacheItem.CacheStatus.STREAMING);
				    						}
				    						else {
				    							activity.cacheService.setStatus(fromUri, CacheItem.CacheStatus.PLAYING);
				    						}
				    						changed = true;
				    					}
				    					else if (activity.audioService.isPaused()) {
				    						activity.cacheService.setStatus(fromUri, CacheItem.CacheStatus.PAUSED);
				    						changed = true;
				    					}
				    				}
			    				}
				    		}
				    	}
					}
					else {
						// Without a playback service only the file checks run; no status tied to
						// playback is touched.
						final int count = activity.playlist.size();
				    	for (int index = 0; index < count && (!isCancelled()); index++) {
				    		AudioItem audioItem = activity.playlist.getItem(index);
				    		if (audioItem != null) {
								String fromUri = audioItem.uri;
								if (activity.cacheService.isDownloaded(fromUri)) {
				    				CacheItem cacheItem = activity.cacheService.getItem(fromUri);
									if (cacheItem.complete) {
					    				boolean streamPlayIsAvailable = allowedByStatus
					    						&& activity.isCacheFileAvailable(fromUri);
					    				if (!streamPlayIsAvailable) {
					    					// Reset file status
					    					activity.cacheService.setComplete(fromUri, false);
					    					changed = true;
					    				}
				    				}
				    				else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
			    						boolean filePlayIsAvailable = allowedByStatus
			    								&& activity.isCacheFileAvailable(fromUri);
			    						if (filePlayIsAvailable) {
				    						activity.cacheService.setComplete(fromUri, true);
			    						}
				    					else {
				    						activity.cacheService.setStatus(fromUri, CacheItem.CacheStatus.NONE);
			    						}
				    					changed = true;
				    				}
				    			}
				    		}
				    	}
					}
				}
			}
			return changed;
		}
		
		@Override
		protected void onPostExecute(Object result) {
			// The Boolean from doInBackground is unboxed here. A cancelled task leaves the list
			// alone.
			boolean changed = (Boolean)result;
			if (!isCancelled()) {
				if (changed) {
					if (activity.recyclerView != null) {
						RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}
		
		@Override
		protected void onCancelled() {
			
		}
		
	}

	/**
	 * Reconciles the rows' cache states once per start, when the playlist and both services are
	 * there.
	 */
	private void startCacheSync() {
		if (cacheSyncTask == null && playlist != null && audioService != null && cacheService != null) {
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = this;
			cacheSyncTask.execute();
		}
	}

	/**
	 * Share is pinned to the action bar with its icon, or removed when disabled. The refresh item
	 * stays only when needRefresh is set, and a spinner requested before the menu existed starts
	 * now.
	 */
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		
		if (this.shareMenuEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		if (this.needRefresh) {
			refreshItem = menu.findItem(R.id.refresh);
	        if (progressWhenReady) {
	        	startRefreshSpinner();
	        }
		}
		else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		return super.onCreateOptionsMenu(inflater, menu, false);
    }
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				// Each time the menu opens, the submenu entry matching the current mode is
				// checked. Any repeat mode other than ONE_TRACK or ALL_TRACKS checks repeat off.
				int menuItemId = (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
						? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on;
				item = subMenu.findItem(menuItemId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = this.getRepeatMode();
				int menuItemId;
				switch (repeatMode) {
				case ONE_TRACK:
					menuItemId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					menuItemId = R.id.repeat_mode_all;
					break;
				default:
					menuItemId = R.id.repeat_mode_off;
				}
				item = subMenu.findItem(menuItemId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        // Handle item selection
        switch (item.getItemId()) {
        // Always answers with the no_current_track toast.
        case R.id.goto_current_track:
        	Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        	handled = true;
        	break;
        // Refresh saves the scroll row first, then starts a full expansion with the spinner.
        case R.id.refresh:
        	saveScrollPosition();
			expandPlaylist();

	        getEventName();
			this.getActivityTitleForAnalytics();
			handled = true;
            break;
        // The shuffle items leave handled false, so super.onOptionsItemSelected also sees them.
        // The repeat items change the mode only when a playlist exists.
        case R.id.shuffle_mode_off:
			this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        	break;
        case R.id.shuffle_mode_on:
        	this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        	break;
        case R.id.repeat_mode_off:
			if (playlist != null) {
				this.setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
        	}
        	break;
        case R.id.repeat_mode_single:
        	if (playlist != null) {
        		this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
        	}
        	break;
        case R.id.repeat_mode_all:
        	if (playlist != null) {
        		this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
        	}
        	break;
        case R.id.share:
        	String infoText = "";
        	// With a prepared service, the text uses its now-playing title unless that is empty or
        	// no_track, then appends the current item's uri when it can be shared. Otherwise it
        	// describes the local playlist's current track. An empty result falls back to the
        	// generic text.
        	if (audioService != null && audioService.isPrepared()) {
				String title = audioService.getNowPlayingText();
				if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
					infoText = getString(R.string.listening_to, title); 
				}
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null) {
					if (currentItem.hasShareableUri()) {
						if (infoText.length() > 0) {
							infoText += " ";
						}
						infoText += currentItem.uri;
					}
				}
        	}
        	else {
        		if (playlist != null && playlist.getCurrentIndex() != -1) {
        			infoText = buildNowPlayingText(playlist.getCurrentItem());
        		}
        	}
			if (infoText.length() == 0) {
				infoText = getString(R.string.listening_to, AdLevelProvider.getLabel(this, themeColor));
			}
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, infoText);
        	startActivity(intent);
			handled = true;
        	break;
        case R.id.stop:
        	if (audioService != null) {
        		Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio547867.this, audioService.getClass());
				startService(stopIntent);
        	}
			handled = true;
        	break;
        default:
        	break;
        }
		return handled || super.onOptionsItemSelected(item);
    }
	
	/**
	 * Example: title "Song", album "Hits", artist "Band" and no year give "Song (Hits, Band)";
	 * with only the year "1999" it gives "Song (1999)". A shareable uri is appended after a space.
	 * With no title the uri alone is used, and the result is wrapped in listening_to even for a
	 * null item.
	 */
	private String buildNowPlayingText(AudioItem audioItem) {
		String trackName = "";
		if (audioItem != null) {
			String title = audioItem.title;
			if (title != null && title.length() > 0) {
				String album = audioItem.album;
				String artist = audioItem.artist;
				String year = audioItem.year;
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				if (hasAlbum || hasArtist || hasYear) {
					title += " (";
					if (hasAlbum) {
						title += album;
						if (hasArtist) {
							title += ", " + artist;
						}
						if (hasYear) {
							title += ", " + year;
						}
					}
					else if (hasArtist) {
						title += artist;
						if (hasYear) {
							title += ", " + year;
						}
					}
					else if (hasYear) {
						title += year;
					}
					title += ")";
				}
				if (audioItem.hasShareableUri()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += audioItem.uri;
				}
				trackName = title;
			}
			else {
				String uri = audioItem.uri;
				if (uri != null && uri.length() > 0) {
					trackName = audioItem.uri;
				}
			}
		}
		
		return getString(R.string.listening_to, trackName);
	}

	/**
	 * On the manager path, a stored status of EXPANDED expands again, and SAVED reloads through
	 * loadPlaylistIfStale with a one-day limit. Any other status leaves the playlist as it is.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		
		if (playlistExpandable) {
			AdLoader.reset();
			PlaylistStatus status = Audio547867_PlaylistManager.readStatus(this);
	        if (status == PlaylistStatus.EXPANDED) {
				this.expandPlaylist();
	        }
	        else if (status == PlaylistStatus.SAVED) {
	        	// If it's older than 24 hours, expand it again
				long maxAge = 86400000L;
	        	this.loadPlaylistIfStale(maxAge);
	        }
		}
	}
	
	@Override
    public void onResume() {
    	super.onResume();
    }

	@Override
	public void onPause() {
		// Saving on every pause keeps the scroll row and player state current even if the process
		// is later killed.
		super.onPause();
		saveScrollPosition();
		retainingInstance = false;
	}
    
	@Override
    public Object onRetainCustomNonConfigurationInstance() {
    	retainingInstance = true;
    	return super.onRetainCustomNonConfigurationInstance();
    }

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	/**
	 * Keys match those read in onCreate. The info dialog's scroll offset is read from its scroll
	 * view only while the dialog is open; otherwise no offset is written and onCreate reads 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle saveState) {
		super.onSaveInstanceState(saveState);
		if (pendingItem != null) {
			saveState.putParcelable("GettingTrackInfo", pendingItem);
		}
		saveState.putString("LastBad7Html", lastBadUri);
		saveState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && infoDialogView != null) {
			View detailScroller = infoDialogView.findViewById(R.id.scrollview);
			if (detailScroller != null) {
				infoScrollY = detailScroller.getScrollY();
				saveState.putInt("TrackInfoScrollY", infoScrollY);
			}
		}
		saveState.putString("TrackInfoTitle", trackInfoTitle);
		saveState.putString("TrackInfoAlbum", trackInfoAlbum);
		saveState.putString("TrackInfoArtist", trackInfoArtist);
		saveState.putString("TrackInfoYear", trackInfoYear);
		saveState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		saveState.putString("TrackInfoDescription", trackInfoDescription);
		saveState.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
		saveState.putBoolean("NeedRefreshAction", this.needRefresh);
		saveState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		saveState.putString("StatusText", this.statusText);
	}

	/**
	 * serviceBound follows the playback connection. bindRequested is set when bindService is
	 * called and stops onStart from binding twice before the connection arrives. onStop unbinds
	 * when either flag is set.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;

	@Override
	public void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlaybackMode(this);

		// Both services are bound together, once per start, with PLAYER_TYPE 0 in the playback
		// bind intent.
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent intent = new Intent("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.extra.PLAYER_TYPE", 0);
			bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
			bindService(new Intent("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

	    // Each receiver is registered with the local broadcast manager only while its field is
	    // null. onStop unregisters and nulls it, so each start registers each receiver once.
	    if (audioReceiver == null) {
		    // Attach receiver to intercept playback events
	        IntentFilter filter = new IntentFilter("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.broadcast.STATE_CHANGED");
	        filter.addAction("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.broadcast.NOW_PLAYING_TEXT_CHANGED");
	        filter.addAction("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.broadcast.POSITION_CHANGED");
	        filter.addAction("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.broadcast.TRACK_CHANGED");
	        filter.addAction("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.broadcast.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
	        audioReceiver = new AudioServiceReceiver();
	        if (audioReceiver != null) {
	            broadcastManager.registerReceiver(audioReceiver, filter);
	        }
	    }
	    if (ringtoneReceiver == null) {
	    	// Attach receiver for messages from SetRingtoneService
	    	IntentFilter filter = new IntentFilter("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.SetRingtoneService.RINGTONE_SET");
	        filter.addAction("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.SetRingtoneService.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
	        ringtoneReceiver = new SetRingtoneReceiver();
	        if (ringtoneReceiver != null) {
	            broadcastManager.registerReceiver(ringtoneReceiver, filter);
	        }
	    }
	    if (playlistReceiver == null) {
	    	// Attach receivers for messages from PlaylistManager
	    	IntentFilter filter = new IntentFilter("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.Audio547867.PlaylistManager.broadcast.PLAYLIST_LOADED");
	        filter.addAction("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.Audio547867.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	        filter.addAction("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.Audio547867.PlaylistManager.broadcast.PLAYLIST_SAVED");
	        filter.addAction("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.Audio547867.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	        filter.addAction("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.Audio547867.PlaylistManager.broadcast.ERROR");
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
	    
	    // Brings the bar in line with whatever service reference is held. playbackConnection calls
	    // this again once the binding arrives.
	    this.updateSeekBar();
	}

	/**
	 * If the service already has a non-empty playlist with the same id, the local playlist is
	 * replaced by the service's object, so both share the current index. If the service has none
	 * or an empty one, the local playlist is handed over. A different non-empty playlist stays in
	 * the service. Afterwards any pending autoplay runs, the icons update and the cache sync
	 * starts.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			audioService = (AudioService)((LocalBinder)binder).serviceRef.get();
			serviceBound = true;
			
			// Update the state based on connection to API
			updateSeekBar();

			if (audioService != null && isPlayingPlaylist()
					&& audioService.getState() == AudioService.State.Paused) {
				startBlinking();
			}
			if (playlist != null && audioService != null) {
				// Synchronize playlist with audio service
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.hasSameId(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.startPosition = 0;
						audioService.setRestoring(false);
						AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setRestoring(false);
				}
				// autoPlayIndex takes priority over autoPlayPending. Either one is consumed here
				// only when a playlist exists.
				if (autoPlayIndex >= 0) {
					playTrack(autoPlayIndex);
					autoPlayIndex = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
			startCacheSync();
		}
		
		@Override
		public void onServiceDisconnected(ComponentName currentClassName) {
			serviceBound = false;
		}
	};

	/**
	 * Hands newPlaylist to the service. If the service holds a playlist that differs from the
	 * local one and has another id than newPlaylist, nothing changes. With the same id, the
	 * current index carries over: the service's index is kept while its item is the playing one;
	 * otherwise the playing item is looked up in newPlaylist, by item and then by uri. Example:
	 * found at 5 gives current index 5. The player state is copied too.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.logState();
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.hasSameId(newPlaylist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}
    
	/**
	 * Consumes the ringtone service's success and error broadcasts without showing anything.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.SetRingtoneService.RINGTONE_SET".equals(action)) {
				// Nothing to report
			}
			else if ("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.SetRingtoneService.ERROR".equals(action)) {
				// Nothing to report
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.Audio547867.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
	    		// synced is computed before the playlist field is replaced. It holds when the
	    		// service has no playlist or one with the old local playlist's id, and only then
	    		// is the new playlist pushed to the service again below.
	    		boolean synced = (audioService != null &&
	    				(audioService.getPlaylist() == null || audioService.getPlaylist().hasSameId(playlist))
	    				);
	    		Playlist.RepeatMode repeatMode = getRepeatMode();
	    		Playlist.ShuffleMode shuffleMode = getShuffleMode();
	    		Playlist servicePlaylist = Audio547867_PlaylistManager.getCurrentPlaylist();
				if (servicePlaylist != null) {
					// The manager's playlist becomes the local one, with the stored modes put
					// back. It is then synced with the service, shown and saved, and the bar and
					// blinking are refreshed.
					playlist = servicePlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					Audio547867.this.syncServicePlaylist(playlist);
		    		refreshList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					savePlaylist();
					if (synced) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					updateSeekBar();
		      	     if (Audio547867.this.audioService != null && Audio547867.this.isPlayingPlaylist()
		      	    		 && Audio547867.this.audioService.getState() == AudioService.State.Paused) {
		      	    	 startBlinking();
		      	     }
				}
			}
			else if ("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.Audio547867.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			}
			else if ("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.Audio547867.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
	    		// Same adoption as for PLAYLIST_LOADED, without saving here because expandPlaylist
	    		// already asks the manager to save after expanding. The spinner stops whether or
	    		// not a playlist came back.
	    		boolean synced = (audioService != null &&
	    				(audioService.getPlaylist() == null || audioService.getPlaylist().hasSameId(playlist))
	    				);
	    		Playlist.RepeatMode repeatMode = getRepeatMode();
	    		Playlist.ShuffleMode shuffleMode = getShuffleMode();
	    		Playlist servicePlaylist = Audio547867_PlaylistManager.getCurrentPlaylist();
				if (servicePlaylist != null) {
					playlist = servicePlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					Audio547867.this.syncServicePlaylist(playlist);
		    		refreshList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					if (synced) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				stopRefreshSpinner();
			}
			else if ("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.Audio547867.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Nothing to do here
			}
			else if ("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.Audio547867.PlaylistManager.broadcast.ERROR".equals(action)) {
    			final String statusMessage = intent.getStringExtra("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.PlaylistManager.extra.STATUS");
    			if (statusMessage != null) {
    				PlaylistStatus status = PlaylistStatus.valueOf(statusMessage);
    				// Only ERROR_EXPANDING stops the spinner; other status names are ignored.
    				switch (status) {
    				case ERROR_EXPANDING:
    					stopRefreshSpinner();
    					break;
    				default:
    					break;
    				}
    			}
			}
		}
	}

	/**
	 * Runs on every showDialog. The info dialog is filled from the fields only while
	 * showingTrackInfo is set, and the get-info dialog starts a lookup for pendingItem each time
	 * it is shown.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
	super.onPrepareDialog(id, dialog);
		
	switch(id) {
	case DIALOG_TRACK_INFO_ID:
		if (this.showingTrackInfo) {
			updateTrackInfoFields();
		}
		break;
	// Starts the lookup behind the progress dialog. Live streams are queried unless their uri
	// equals lastBadUri. Assets are read through the asset manager, and anything else by URL.
	// Every path ends in the info dialog, or in a toast when the lookup fails.
	case DIALOG_GET_TRACK_INFO_ID:
		final AudioItem item = this.pendingItem;
		if (item != null) {		
			if (item.type.isLiveStream()) {
				String streamUri = item.uri;
				if (isNewUri(streamUri)) {
					// The resolver reports to a load listener for this activity and item. infoTask
					// keeps it so that cancelling the dialog or onDestroy can stop it.
					this.pendingItem = item;
					TrackResolver trackResolver = new TrackResolver(new Audio547867_AudioLoadListener(this, item));
					infoTask = trackResolver;
					trackResolver.execute(new String[]{streamUri});
				}
				else if (handler != null) {
					handler.post(new Audio547867_ShowTrackInfoTask(this, item));
				}
			}
			else {
				this.pendingItem = item;
				Audio547867_TrackInfoListener callback = new Audio547867_TrackInfoListener(this, item);
				if (item.isAsset()) {
					AssetTrackInfoTask assetInfoTask = new AssetTrackInfoTask(callback);
					infoTask = assetInfoTask;
					try {
						String assetFile = item.uri;
						// Example: asset folder "audio" and uri "a.mp3" open "audio/a.mp3". With
						// no folder the uri is opened as it is.
						String assetFolder = playlist.assetFolder;
		    			if (assetFolder != null && !"".equals(assetFolder)) {
		    				assetFile = assetFolder + "/" + assetFile;
		    			} 
						AssetFileDescriptor assetFd = getAssets().openFd(assetFile);
						assetInfoTask.execute(new AssetFileDescriptor[]{assetFd});
					} catch (IOException e) {
						e.printStackTrace();
						infoTask = null;
						this.pendingItem = null;
						if (handler != null) {
							handler.post(new Audio547867_ShowTrackInfoTask(this, item));
						}
					}
				} else {
					UrlTrackInfoTask urlInfoTask = new UrlTrackInfoTask(callback);
					infoTask = urlInfoTask;
					urlInfoTask.execute(new String[] {item.uri});
				}
			}
		}
		else {
			// Without an item, the progress dialog is removed on a later pass of the looper rather
			// than during its own prepare call.
			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(DIALOG_GET_TRACK_INFO_ID);
					}
				});
			}
		}
		break;
	default:
		break;
	}
}

	/**
	 * Pushes the track info fields to the dialog's views.
	 */
	void updateTrackInfoFields() {
		// The title falls back to track_has_no_title. Every other section (heading, divider and
		// text) shows only for a non-empty value and is gone otherwise.
		if (infoDialogView != null) {
			TextView titleView = (TextView)infoDialogView.findViewById(R.id.title_text);
			if (titleView != null) {
				titleView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
			}
			
			View artistHeadingView = infoDialogView.findViewById(R.id.artist_heading);
			View artistLineView = infoDialogView.findViewById(R.id.artist_line);
			TextView artistTextView = (TextView)infoDialogView.findViewById(R.id.artist_text);
			if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
				if (artistHeadingView != null) {
					artistHeadingView.setVisibility(View.VISIBLE);
				}
				if (artistLineView != null) {
					artistLineView.setVisibility(View.VISIBLE);
				}
				if (artistTextView != null) {
					artistTextView.setText(trackInfoArtist);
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
			
			View albumHeadingView = infoDialogView.findViewById(R.id.album_heading);
			View albumLineView = infoDialogView.findViewById(R.id.album_line);
			TextView albumTextView = (TextView)infoDialogView.findViewById(R.id.album_text);
			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
				if (albumHeadingView != null) {
					albumHeadingView.setVisibility(View.VISIBLE);
				}
				if (albumLineView != null) {
					albumLineView.setVisibility(View.VISIBLE);
				}
				if (albumTextView != null) {
					albumTextView.setText(trackInfoAlbum);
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
			
			View yearHeadingView = infoDialogView.findViewById(R.id.year_heading);
			View yearLineView = infoDialogView.findViewById(R.id.year_line);
			TextView yearTextView = (TextView)infoDialogView.findViewById(R.id.year_text);
			if (trackInfoYear != null && trackInfoYear.length() > 0) {
				if (yearHeadingView != null) {
					yearHeadingView.setVisibility(View.VISIBLE);
				}
				if (yearLineView != null) {
					yearLineView.setVisibility(View.VISIBLE);
				}
				if (yearTextView != null) {
					yearTextView.setText(trackInfoYear);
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
			
			View shoutcastHeadingView = infoDialogView.findViewById(R.id.shoutcast_heading);
			View shoutcastLineView = infoDialogView.findViewById(R.id.shoutcast_line);
			TextView shoutcastTextView = (TextView)infoDialogView.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
				if (shoutcastHeadingView != null) {
					shoutcastHeadingView.setVisibility(View.VISIBLE);
				}
				if (shoutcastLineView != null) {
					shoutcastLineView.setVisibility(View.VISIBLE);
				}
				if (shoutcastTextView != null) {
					shoutcastTextView.setText(trackInfoShoutcast);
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
			
			View descriptionHeadingView = infoDialogView.findViewById(R.id.description_heading);
			View descriptionLineView = infoDialogView.findViewById(R.id.description_line);
			TextView descriptionTextView = (TextView)infoDialogView.findViewById(R.id.description_text);
			if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
				if (descriptionHeadingView != null) {
					descriptionHeadingView.setVisibility(View.VISIBLE);
				}
				if (descriptionLineView != null) {
					descriptionLineView.setVisibility(View.VISIBLE);
				}
				if (descriptionTextView != null) {
					descriptionTextView.setText(trackInfoDescription);
					descriptionTextView.setVisibility(View.VISIBLE);
					
					// Needed to restore scroll position
					final ScrollView scrollView = (ScrollView)infoDialogView.findViewById(R.id.scrollview);
					if (scrollView != null) {
					    // Posting waits until the description has been laid out, so scrollTo can
					    // reach offsets past the first screen.
					    scrollView.post(new Runnable() {
					        @Override
					        public void run() {
					            scrollView.scrollTo(0, infoScrollY);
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

	/**
	 * With a result, the stream block lists online or offline (a non-zero streamStatus means
	 * online), current and unique listeners, peak, max and bitrate, one per line. Without a result
	 * only the title is set. Artist, album and year are always cleared, and the description comes
	 * from the item.
	 */
	private void setTrackInfo(AudioItem trackInfoItem, AudioLoadResult result) {
		String text = "";
		if (result != null && result != AudioLoadResult.empty()) {
			String eol = System.getProperty("line.separator");
			// Example: item "Radio One" with song "Tune" gives "Radio One", a blank line, then
			// "Tune".
			if (result.getSongTitle().length() > 0) {
				trackInfoTitle = trackInfoItem.title + eol + eol + result.getSongTitle();
			}
			else {
				trackInfoTitle = trackInfoItem.title;
			}
			text += getString(
					(result.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
					) + eol;
			text += getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + eol;
			text += getString(R.string.metadata_peak_listeners, result.peakListeners) + eol;
			text += getString(R.string.metadata_max_listeners, result.maxListeners) + eol;
			text += getString(R.string.metadata_bitrate, result.bitrate);
		}
		else {
			trackInfoTitle = trackInfoItem.title;
		}
		trackInfoShoutcast = text;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = trackInfoItem.description;
	}

	void showTrackInfo(final AudioItem trackInfoItem, final AudioLoadResult result) {
		infoTask = null;
		pendingItem = null;
		
		if (handler != null) {
			// The empty result follows a failed lookup: that toasts, and lastBadUri makes the next
			// request show the dialog without the stream block.
			if (result == AudioLoadResult.empty()) {
				handler.post(new Audio547867_TrackInfoErrorTask(this));
				return;
			}
			// showingTrackInfo is set before showDialog, so onPrepareDialog fills the views
			// through updateTrackInfoFields. The progress dialog is removed first.
			Runnable showMetadata = new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GET_TRACK_INFO_ID);
					setTrackInfo(trackInfoItem, result);
					infoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO_ID);
				}
			};
			handler.post(showMetadata);
		}
	}

	/**
	 * Clears the pending lookup, so a state save does not resume it.
	 */
	void resetTrackInfo() {
		infoTask = null;
		pendingItem = null;
	}

	/**
	 * New info starts scrolled to the top.
	 */
	void refreshTrackInfoView() {
		infoScrollY = 0;
	}

	/**
	 * True for a non-null uri that differs from lastBadUri.
	 */
	private boolean isNewUri(String uri) {
		boolean isNew = false;
		if (uri != null) {
			if (!uri.equals(lastBadUri)) {
				isNew = true;
			}
		}
		return isNew;
	}

	/**
	 * Cancels a running lookup and drops the service reference; the binding itself was released in
	 * onStop.
	 */
	@Override
	public void onDestroy() {
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public void onStop() {
		super.onStop();
		// Order: the playlist is saved unless the manager is already saving, cache sync stops, the
		// services are unbound, and receivers are removed. Cached views are dropped so they are
		// looked up again on the next start.
		if (playlistExpandable) {
			if (!Audio547867_PlaylistManager.isSaving(this)) {
				this.savePlaylist();
			}
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// Unbind from the service
		if (this.serviceBound || this.bindRequested) {
			unbindService(playbackConnection);
			this.serviceBound = false;
		}
		// bindRequested is cleared only here, after both unbinds, so the next onStart binds again.
		if (cacheBound || this.bindRequested) {
			unbindService(cacheConnection);
			cacheBound = false;
			this.bindRequested = false;
		}
	    if (audioReceiver != null) {
	    	broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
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

		titleView = null;
		seekBar = null;
		
		stopRefreshSpinner();
	}
	
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;

	/**
	 * statusText is updated even when the title view is missing, so the text is still saved and
	 * can be shown later.
	 */
	private void setTrackTitle(String title) {
    	this.statusText = title;
		if (titleView == null) {
			titleView = (TextView)this.findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(title);
		}
	}

	private ImageButton playButton;

	private ImageButton pauseButton;

	private void setCurrentTime(String currentTime) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)this.findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(currentTime);
		}
	}

	private void setTotalTime(String totalTime) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)this.findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(totalTime);
		}
	}

	@Override
	public void onClick(View v) {
		if (v != null) {
			int viewId = v.getId();
			// Play hands the local playlist to the service and plays its current index, or index 0
			// without a playlist.
			if (viewId == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					Intent startPlaybackIntent = new Intent(audioService.getPlayAction(), null, Audio547867.this, audioService.getClass());
					int trackIndex;
					if (playlist != null) {
						trackIndex = playlist.getCurrentIndex();
					}
					else {
						trackIndex = 0;
					}
					startPlaybackIntent.putExtra("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.extra.TRACK_INDEX", trackIndex);
					startPlaybackIntent.putExtra("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.extra.PLAYER_TYPE", 0);
					startService(startPlaybackIntent);
				    getEventName();
					this.getActivityTitleForAnalytics();
				}
			}
			else if (viewId == R.id.pause) {
				if (audioService != null) {
					Intent pauseAudioIntent = new Intent(audioService.getPauseAction(), null, Audio547867.this, audioService.getClass());
					startService(pauseAudioIntent);
				}
			}
			else if (viewId == R.id.stop) {
				if (audioService != null) {
					Intent stopAudioIntent = new Intent(audioService.getStopAction(), null, Audio547867.this, audioService.getClass());
					startService(stopAudioIntent);
				}
			}
			else if (viewId == R.id.prev) {
				// Previous and next go through the service when it is playing this playlist.
				// Otherwise only the local cursor moves and the rows redraw, without starting
				// playback.
				if (isPlayingPlaylist()) {
					Intent prevAudioIntent = new Intent(audioService.getPreviousAction(), null, Audio547867.this, audioService.getClass());
					startService(prevAudioIntent);
				}
				else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(Audio547867.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (viewId == R.id.next) {
				if (isPlayingPlaylist()) {
					Intent nextAudioIntent = new Intent(audioService.getNextAction(), null, Audio547867.this, audioService.getClass());
					startService(nextAudioIntent);
				}
				else {
					if (playlist != null) {
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(Audio547867.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (viewId == R.id.indicator_shuffle) {
				// Shuffle toggles between its two modes. Repeat cycles OFF to ONE_TRACK to
				// ALL_TRACKS and back to OFF, each step with a toast.
				Playlist.ShuffleMode mode = this.getShuffleMode();
				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
					this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else {
					this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (viewId == R.id.indicator_repeat) {
				Playlist.RepeatMode mode = this.getRepeatMode();
				switch (mode) {
				case OFF:
					this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					this.setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
			}
		}
	}


	private SeekBar seekBar;

	private void startBlinking() {
		if (blinkRunner != null) {
			blinkRunner.start();
		}
	}

	/**
	 * Does nothing until currentTimeView has been looked up.
	 */
	private void stopBlinking() {
		if (blinkRunner != null) {
			if (currentTimeView != null) {
				blinkRunner.stop();
				// Make sure that time label is not invisible when blinking stops
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * SHUFFLE keeps the current drawable and tints it with the active color. SEQUENTIAL and
	 * anything else reset the drawable and use the inactive tint.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode) {
		ImageButton imageButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
		if (imageButton != null) {
			switch (mode) {
			case SHUFFLE:
				imageButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
				break;
			case SEQUENTIAL:
				imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				imageButton.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
				break;
			default:
				imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				imageButton.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
			}
		}
	}
	
	/**
	 * The local playlist reshuffles on SHUFFLE. The service's playlist reshuffles only when it
	 * does not already share the local order, which keeps the two in step. The mode is stored in
	 * preferences, and the toast, if any, comes last.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		if (this.playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = null; 
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist == null || !servicePlaylist.sharesOrderWith(playlist)) {
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIcon(mode);

		// Save shuffle mode to preferences
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREFERENCE_PLAYLIST_MODE, mode.name());
				editor.commit();
			}
		}
		
		if (message != null && message.length() > 0) {
			this.showToast(message);
		}
	}

	/**
	 * One toast is created on first use and reused; later messages replace its text.
	 */
	private void showToast(String message) {
		// Reuse a single toast so repeated messages replace each other
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * ONE_TRACK swaps in the repeat-one drawable. ONE_TRACK and ALL_TRACKS get the active color,
	 * while OFF and anything else get the inactive tint.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		ImageView imageView = (ImageView)this.findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			switch (mode) {
			case OFF:
				imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
			}
		}
	}

	/**
	 * Updates the service first, then the local playlist field, the icon and the stored
	 * preference.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIcon(mode);
		
		// Save repeat mode to preferences
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREFERENCE_REPEAT_MODE, mode.name());
				editor.commit();
			}
		}
		
		if (message != null && message.length() > 0) {
			this.showToast(message);
		}
	}

	private Toast toast = null;

	/**
	 * Looks the seek bar up again on each call. When the service plays this playlist the bar is
	 * enabled. Once prepared it gets the duration as max, the position, both times, the title if
	 * that is blank or no_track, and the 1-second loop while playing. Otherwise the bar is
	 * disabled and the whole control bar resets to no_track at 0:00.
	 */
	private void updateSeekBar() {
		this.seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			// Update the progress bar
			if (audioService != null && isPlayingPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					if (titleView ==  null
							|| statusText == null
							|| statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int seekPosition = audioService.getCurrentPosition();
					String currentTime;
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						currentTime = TimeFormatter.format(seekPosition);
					}
					else {
						seekBar.setProgress(0);
						currentTime = "0:00";
					}
					setCurrentTime(currentTime);
				    int totalTime = audioService.getDuration();
					setTotalTime(totalTime != -1 ? TimeFormatter.format(totalTime) : "0:00");

					// Repeat every 1 seconds
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunner, 1000L);
					}
		        }
			  else {
			   seekBar.setProgress(0);	      
			  }
		    // The listener is replaced on each call. Only user changes seek, and only while this
		    // playlist is playing, though the time label follows any drag.
		    seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			  @Override
			  public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Only react to changes made by the user
			   if (!fromUser || audioService == null) {
				    return;
				   }
				// Seek to the new progress value.
			   if (isPlayingPlaylist()) {
				    audioService.seekTo(progress);
				   }
			    setCurrentTime(TimeFormatter.format(progress));
			      }
			  @Override
			  public void onStartTrackingTouch(SeekBar seekBar) {
			  }
			  @Override
			  public void onStopTrackingTouch(SeekBar seekBar) {
			  }
				});
			    updateControls(audioService.isPlaying());
		      }
			else {
				seekBar.setEnabled(false);
			    seekBar.setProgress(0);
			    updateControls(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				this.setTrackTitle(this.getString(R.string.no_track));
				this.stopBlinking();
				// Ensure UI is reset if there is no current item
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Creates the adapter on first use and reuses it afterwards, then restores the scroll row and
	 * tries the cache sync. A pending autoplay runs only if the service is stopped, or paused on
	 * another playlist. Example: autoPlayIndex 2 with the service paused on this playlist plays
	 * nothing and the index goes back to -1.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			RecyclerView.Adapter adapter = new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio547867);
			recyclerView.setAdapter(adapter);
		}
		else {
			AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		this.restoreScrollPosition();
		startCacheSync();

		if (playlist != null && audioService != null) {
			// Synchronize playlist with audio service
			if (autoPlayIndex >= 0) {
				boolean synced =
					(playlist.hasSameId(audioService.getPlaylist()));
				if (audioService.isStopped() || (audioService.isPaused() && !synced)) {
					playTrack(autoPlayIndex);
				}
				autoPlayIndex = -1;
			}
			else if (autoPlayPending) {
				boolean synced =
					(playlist.hasSameId(audioService.getPlaylist()));
				if (audioService.isStopped() || (audioService.isPaused() && !synced)) {
					playTrack(0);
				}
			}
			else {
				return;
			}
			// Reached after either autoplay request was checked, so the pending flag is cleared
			// whether or not a track started.
			autoPlayPending = false;
		}
	}

	/**
	 * The item comes from the adapter, so nothing plays before refreshList has created it. The
	 * playlist goes to the service with a restart from position 0, and PLAY names the index.
	 * titleView is dropped so it is looked up again. If unbound, the same intent is used to bind
	 * so the connection can sync; otherwise the bar refreshes at once.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null) {
			item = adapter.getItem(index);
		}
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setRestoring(false);
			Intent startPlaybackIntent = new Intent(audioService.getPlayAction(), null, Audio547867.this, audioService.getClass());
			startPlaybackIntent.putExtra("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.extra.TRACK_INDEX", index);
			startService(startPlaybackIntent);
			
			this.titleView = null;
			if (!serviceBound) {
				// Bind now, so we can synchronise
				bindRequested = true;
				bindService(startPlaybackIntent, playbackConnection, Context.BIND_AUTO_CREATE); 
			}
			else {
				this.updateSeekBar();
			}
		}
	}

	@Override
	public void onBackPressed() {
	    super.onBackPressed();
    }

	/**
	 * The playlist is handed over through setCurrentPlaylist before the SAVE intent is sent,
	 * because the intent carries only the file name.
	 */
	private void savePlaylist() {
		Intent savePlaylistIntent = new Intent("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.Audio547867.PlaylistManager.action.SAVE", null, this, Audio547867_PlaylistManager.class);
		savePlaylistIntent.putExtra("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.PlaylistManager.extra.FILENAME", MY_PLAYLIST_FILENAME);
		Audio547867_PlaylistManager.setCurrentPlaylist(playlist);
		this.startService(savePlaylistIntent);
	}

	/**
	 * The manager gets an expander-built playlist with path, modes and owner set, but no tracks
	 * are added here; the four resource ids travel as extras. SAVE_AFTER_EXPANDING requests a save
	 * afterwards, and PLAYLIST_EXPANDED brings the result back.
	 */
	private void expandPlaylist() {
		Intent expandPlaylistIntent =
			new Intent("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.Audio547867.PlaylistManager.action.EXPAND", null,
					this.getApplicationContext(),
					Audio547867_PlaylistManager.class);

		Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
		playlistExpander.path = PLAYLIST_EXPANDED_FOLDER;
		playlistExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
		playlistExpander.shuffleMode = this.getShuffleMode();
		playlistExpander.repeatMode = this.getRepeatMode();
		playlistExpander.ownerClassName = getClass().getName();
		
		Audio547867_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
		expandPlaylistIntent.putExtra("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.PlaylistManager.extra.FILES_RES_ID", R.array.Audio547867_track_files);
		expandPlaylistIntent.putExtra("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio547867_track_titles);
		expandPlaylistIntent.putExtra("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio547867_track_descriptions);
		expandPlaylistIntent.putExtra("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio547867_track_types);
		expandPlaylistIntent.putExtra("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.PlaylistManager.extra.FILENAME", MY_PLAYLIST_FILENAME);
		expandPlaylistIntent.putExtra("com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		this.startService(expandPlaylistIntent);
		this.startRefreshSpinner();
	}

	/**
	 * When the refresh item exists, its action view becomes the progress layout. Otherwise
	 * progressWhenReady makes onCreateOptionsMenu start the spinner later.
	 */
	private void startRefreshSpinner() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
			progressWhenReady = false;
		}
		else {
			progressWhenReady = true;
		}
	}

	private void stopRefreshSpinner() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
		}
		progressWhenReady = false;
	}

	@Override
	protected void onUserLeaveHint() {
		
	}
}
