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
 * IntentService: Load, Save and Expand Intents run one at a time on a worker thread in
 * onHandleIntent(). Cancel is handled in onStartCommand() on the main thread, so it can take
 * effect while a load or expand is still running.
 */
public class Audio547867_PlaylistManager extends IntentService {

	// set when a cancel Intent arrives in onStartCommand()
	private volatile boolean cancelled;

    // loader/saver and expander for the playlist
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * These are volatile because onHandleIntent() writes them on the worker thread while
	 * onStartCommand() and onDestroy() read them on the main thread.
	 */
	private volatile Playlist.PlaylistExpander expander;
	
	// broadcaster to let anyone listening know that we've done something useful
	private LocalBroadcastManager localBroadcaster;

	// stores the playlist we're working on
	private static Playlist currentPlaylist;
	
	// status of playlist-related activity. Saved in Shared Preferences so that any other class can check it
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// prefix to identify the actions of this service
	private static final String PREFIX = "com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.Audio547867.PlaylistManager.";

	// name of the Shared Preferences file holding the status
	private static final String PREFS_NAME = "com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.Audio547867.PlaylistManager";

	// prefix of the Intent extras
	private static final String EXTRA_PREFIX = "com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.PlaylistManager.extra.";
	
	// key for status shared preference
	private static final String STATUS_KEY = "STATUS";
	
	// actions for Intents processed by this IntentService
	// when one of these Intents is received, onHandleIntent() calls the appropriate playlist manager method
	private static final String ACTION_LOAD = PREFIX + "action.LOAD";
	private static final String ACTION_SAVE = PREFIX + "action.SAVE";
	private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
	/**
	 * Checked only in onStartCommand(). It has no branch in onHandleIntent().
	 */
	private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";

	// action returned in broadcast Intents sent out by this IntentService

	private static final String BROADCAST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";

	/**
	 * Receivers build their filters from getPrefix(), so changing PREFIX changes every broadcast
	 * action they must match.
	 */
	private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

	// extras in Intents passed to this IntentService
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	/**
	 * A value of zero or less means a cached playlist of any age is accepted. If the extra is
	 * missing, the age limit is 24 * 60 * 60 * 1000 = 86,400,000 ms.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	/**
	 * If this is true but the filename is null, the save still runs and reports ERROR_SAVING.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	// extras in Intents sent out by this IntentService
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

	
	// default expiration period for a playlist. Used in case a Load Intent doesn't include it.
	private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;

	// very important constructor, in case you're thinking of taking it for granted
	public Audio547867_PlaylistManager() {
		// Android creates the service through this no-arg constructor. The name passed to super is
		// used for the worker thread.
		super("Audio547867_PlaylistManager");
	}

	// creates and returns an Intent that will load a playlist. This is what methods in other classes will call to
	// kick off a playlist load, passing the returned Intent to startService()
	static Intent createLoadIntent(Context context, String filename) {
		// create a new Intent
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio547867_PlaylistManager.class);
		
		// put the filename into it as an extra
		intent.putExtra(EXTRA_FILENAME, filename);
		
		// set the extra with the expiration time to 0 so that cached playlists are not considered stale (i.e. never expire)
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
	    // return the intent
		return intent;
	}
	
	// loads a playlist
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		// return value
		Playlist retval = null;

		// create a loader. If we already have one from a previous cancelled iteration, it'll get replaced.
		loader = new Playlist.PlaylistLoader();
		
		// make sure everything went okay creating the loader, otherwise, there's no point in going on
		if (null == loader) {
			return null;
		}
		
		// status to set if loading fails; changed in the catch blocks
		PlaylistStatus newStatus = PlaylistStatus.ERROR_LOADING;

		// The start time is taken before loading, so load time doesn't count toward the age. The
		// playlist is used when maxAge <= 0 or 0 <= age <= maxAge. For example, a save 30 h old
		// checked against the 24 h default gives STALE. A save time later than the start gives a
		// negative age, which also counts as stale.
		try {
			// save the current time as the time we started
			long startedMillisecs = System.currentTimeMillis();
			
			// try to load the playlist file. FileNotFoundException is thrown if the file can't be opened
			loader.load(this, filename);
			
			// return nothing if the loader was cancelled or failed
			if (loader.isCancelled() || loader.hasFailed()) {
				// A cancel leaves the status LOADING as set by the caller; a failure sets ERROR_LOADING.
				if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return retval;
			}
			
			// get the time that has passed since the last time the playlist was saved to a local file
			long timeSinceLastSaveMillisecs = startedMillisecs - loader.timestamp;

			// if we want to load the playlist regardless of when it was last saved
			// or if the amount of time since it was last saved is within the
			// maximum age we're willing to accept, then go ahead and unparcel
			if (maxAgeMillisecs <= 0 || ((timeSinceLastSaveMillisecs >= 0) && (timeSinceLastSaveMillisecs <= maxAgeMillisecs))) {
				// get the playlist itself
				retval = loader.getPlaylist(this);
				
				// update status in local variable
				newStatus = PlaylistStatus.FRESH;
				// FRESH is stored before AudioService is told, so a status check from there
				// already sees it.
				setStatus(newStatus);
				
				// hand the loaded playlist to the audio service
				AudioService.onPlaylistLoaded(retval);
				return retval;
			}
			else {
				// set status to file stale. this is not an error yet
				newStatus = PlaylistStatus.STALE;
				setStatus(newStatus);
				// Returns null, so the caller broadcasts NOT_LOADED with status STALE.
				return retval;
			}
		} catch (FileNotFoundException e) {
			// Only IOException is logged. A missing file just sets NOT_FOUND.
			newStatus = PlaylistStatus.NOT_FOUND;
		} catch (IOException e) {
			newStatus = PlaylistStatus.ERROR_LOADING;
			e.printStackTrace();
		}
		// Only reached through an exception, because every path inside the try returns.
		setStatus(newStatus);
	
		return retval;
	}

	// static method that any activity class can call to get the current playlist record
	static Playlist getCurrentPlaylist() {
		// This is static, so it outlives a single service instance for as long as the process
		// lives.
		return currentPlaylist;
	}
	
	// any class can call this method to check to see if the playlist is being expanded
	static boolean isExpanding(ContextWrapper context) {
		// Reads the persisted value, so it can be a status left over from an earlier run that
		// never finished.
		return (PlaylistStatus.EXPANDING == Audio547867_PlaylistManager.readStatus(context));
	}

	// any class can call this method to check to see if the playlist is loading
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = Audio547867_PlaylistManager.readStatus(context);
		// EXPANDING counts as loading here and also as saving in isSaving().
		return ((PlaylistStatus.LOADING == status) || (PlaylistStatus.EXPANDING == status));
	}

	// any class can call this method to check to see if the playlist is being saved
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = Audio547867_PlaylistManager.readStatus(context);
		return ((PlaylistStatus.SAVING == status) || (PlaylistStatus.EXPANDING == status));
	}

	// any class can call this method to read the current status of the playlist 
	// without having to use a local copy of the PlaylistManager service
	static PlaylistStatus readStatus(ContextWrapper context) {
		// value to return. Default is returned if no saved value can be retrieved.
		PlaylistStatus retval = PlaylistStatus.UNKNOWN;

		// open Shared Preferences
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		if ((settings != null) && settings.contains(STATUS_KEY)) {
			// If the stored string no longer names a PlaylistStatus constant, valueOf throws
			// IllegalArgumentException.
			retval = PlaylistStatus.valueOf(settings.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		return retval;
	}

	// any class can call this method to get the prefix used to create Intent filters
	// both this class and activity classes have to know this to create Intent filters 
	public static String getPrefix() {
		return PREFIX;
	}

	// static method to update the current playlist
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	// save the current playlist to a file 
	private void savePlaylist(Playlist playlist, String filename) {
		// only continue if everything is okay, otherwise report an error
		if ((null == playlist) || (null == filename) || ("".equals(filename))) {
			// The error broadcast omits the filename extra when the filename is null.
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		// set status to SAVING
		setStatus(PlaylistStatus.SAVING);
		
		// create a loader so we can use it to write the playlist to a file
		loader = new Playlist.PlaylistLoader(playlist);
		
		// make sure everything went okay creating the loader, otherwise, there's no point in going on
		if (null == loader)
			return;
		
		try {
			// write the playlist to the file
			loader.save(this, filename);
			
			// update status in local variable
			setStatus(PlaylistStatus.SAVED);

			broadcastSaved(filename);

			return;
		} catch (IOException e) {
			// report what we can
			e.printStackTrace();
		}
		// Only reached when save() throws IOException.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	// method to update the status field and save the value
	private void setStatus(PlaylistStatus status) {
		// The field must be set before any broadcast, since the broadcasts copy it into
		// EXTRA_STATUS.
		this.status = status;
		// save the current status as a shared preference
		saveStatus(STATUS_KEY, status);
	}

	/**
	 * The status extra is always included. The filename and playlist ID extras are added only when
	 * non-null.
	 */
	private void broadcastError(String filename, String playlistID) {

		// Create a new Intent for the broadcast. Set its action, category, and extras.
		Intent localIntent = new Intent();
		localIntent.setAction(BROADCAST_ERROR);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra(EXTRA_STATUS, status.name());
		if (null != filename) {    		
			localIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (null != playlistID) {    		
			localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		}
		localBroadcaster.sendBroadcast(localIntent);
	}

	// method to send a broadcast Intent after the playlist is saved	
	private void broadcastSaved(String filename) {
		// Create a new Intent for the broadcast. Set its action, category, and extras.
		Intent localIntent = new Intent();
		localIntent.setAction(BROADCAST_SAVED);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// put the filename of the playlist that was just saved so broadcast recipients can react appropriately
		localIntent.putExtra(EXTRA_FILENAME, filename);
		// Broadcasts the Intent to all local broadcast recipients
		localBroadcaster.sendBroadcast(localIntent);
	}

	// method to save the new status
	// this creates a Shared Preferences file and stores the updated value
	private void saveStatus(String key, PlaylistStatus status) {
		// open SharedPreferences for editing
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		// return right there if we can't open the preferences
		if (null == settings) {
			return;
		}
			
		// commit() below writes synchronously, so readStatus() from another component sees the new
		// value once this returns.
		SharedPreferences.Editor editor = settings.edit();

		// return right there if we can't open the editor
		if (null == editor) {
			return;
		}
			
		// store a string representation of the current status value
		editor.putString(key, status.name());

		// commit the changes
		editor.commit();
	}

	/**
	 * Every broadcast method depends on the broadcaster set here.
	 */
	@Override
	public void onCreate() {
		// call parent onCreate()
		super.onCreate();
		// get a broadcaster so we can broadcast from time to time
		localBroadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// if we're abruptly killed while the loader or expander is still working without first canceling that activity,
		// cancel it now, unless we're saving
		if ((status != PlaylistStatus.SAVING) && (null != loader) && (loader.isPending() || loader.isRunning())) {
			// The loader is left alone while the status is SAVING.
			loader.mode = Playlist.PlaylistLoader.LoaderMode.CANCELLED;
		}
		if ((null != expander) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	// this is where we do the work. an Intent arrives asking for the info we can get. The info is retrieved, 
	// packed into an Intent, and sent by broadcast.
	@Override
	protected void onHandleIntent(Intent intent) {
		if (null != intent) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
			    // update status
				setStatus(PlaylistStatus.LOADING);

				// get the filename, which should always be provided
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// get the maximum age we're willing to accept, which if not provided defaults to 24 hours
				// note that a value less than or equal to zero means it will always be loaded
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

				// if the client didn't specify a filename, bail with an error
				if ((null == filename) || ("".equals(filename))) {
					// The filename may be null here, in which case the broadcast carries no
					// filename extra.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				// attempt to load the playlist
				Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

				// check to see if the client cancelled the operation while we were loading
				if (cancelled || ((null != loader) && loader.isCancelled()) || ((null != expander) && expander.isCancelled())) {
					// This check comes after loadPlaylist(), so AudioService may already have been
					// given the playlist. The playlist is not stored in currentPlaylist.
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				// no playlist came back (stale, not found or error): tell the listeners it wasn't loaded
				if (null == playlist) {
					// initialize the Intent that will be broadcast later for sending the bad news
					Intent localIntent = new Intent();
					// Status here is STALE, NOT_FOUND or ERROR_LOADING.
					localIntent.setAction(BROADCAST_NOT_LOADED);
					localIntent.addCategory(Intent.CATEGORY_DEFAULT);
					localIntent.putExtra(EXTRA_STATUS, status.name());
					localIntent.putExtra(EXTRA_FILENAME, filename);
					// broadcast the "not loaded" Intent to all local broadcast recipients
					localBroadcaster.sendBroadcast(localIntent);
				} 
				else {
					if (null != playlist) {
						// YOU GOT A BRAND NEW PLAYLIST!
						// initialize the Intent that will be broadcast later for sending the good news
						Intent localIntent = new Intent();
						// The static playlist is updated before the broadcast so receivers calling
						// getCurrentPlaylist() get the new one.
						localIntent.setAction(BROADCAST_LOADED);
						localIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// create a static copy so we can expand it later on if it needed and/or output it
						currentPlaylist = playlist;
						// put the filename that was just loaded so broadcast recipients can react appropriately
						localIntent.putExtra(EXTRA_FILENAME, filename);
						// put the ID of the playlist that was just loaded so broadcast recipients can react appropriately
						localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						// broadcast the "loaded" Intent to all local broadcast recipients
						localBroadcaster.sendBroadcast(localIntent);
					}
				}
			}
			// expand the current playlist with the tracks from the given resource arrays
			else if (ACTION_EXPAND.equals(action)) {
			    // update status
				setStatus(PlaylistStatus.EXPANDING);

				// The local currentPlaylist declared below shadows the static field. The field
				// itself is written through the class-qualified name.
				Playlist playlist = null;

				// get a copy of the current playlist
				Playlist currentPlaylist = getCurrentPlaylist();

				// there's nothing to expand without a current playlist
				if (null == currentPlaylist) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
	
				// the ID of the current playlist
				String currentPlaylistID = currentPlaylist.id;
				
				// the resource ID of the array containing files
				int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				// the resource ID of the array containing titles
				int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				// the resource ID of the array containing descriptions
				int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				// the resource ID of the array containing track types
				int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

				// the filename to which we'll save the expanded playlist
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// whether to save the playlist after it's expanded
				boolean saveAfterExpanding = (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)
												&& !"".equals(filename));

				// The cancelled flag is checked once, before expanding. A cancel during expansion
				// shows up through expander.isCancelled().
				if (cancelled) {

					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylistID);
					return;
				}
				else {

					// get the resources so we can get the arrays of files, titles, etc.
					final Resources resources = getResources();

					if (null != resources) {
						// The expanded playlist keeps the id and name of the current one.
						expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);

						// make sure everything went okay creating the expander, otherwise, there's no point in going on
						if (null != expander) {
							// create arrays from the string resources
							final String[] rawFiles = resources.getStringArray(filesResID);
							// A missing resource extra gives ID 0. getStringArray throws
							// Resources.NotFoundException for an ID that doesn't exist.
							final String[] rawTitles = resources.getStringArray(titlesResID);
							final String[] rawDescriptions = resources.getStringArray(descriptionsResID);
							final String[] rawTrackTypes = resources.getStringArray(trackTypesResID);
						
	
							expander.description = currentPlaylist.description;
							expander.artwork = currentPlaylist.artwork;
	
							expander.author = currentPlaylist.author;
	
							expander.category = currentPlaylist.category;
							expander.path = currentPlaylist.assetFolder;
							
							// The four arrays are passed in the order files, titles, descriptions,
							// track types.
							playlist = expander.expand(rawFiles, rawTitles, rawDescriptions, rawTrackTypes).build();
						}
					}
				}

				// see if the expander was cancelled while it was working
				if ((null != expander) && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylistID);
					return;
				}

				// if we've got a new playlist, then we've successfully expanded the playlist
				if (null != playlist) {
					setStatus(PlaylistStatus.EXPANDED);
					
					// let the audio service know about the expanded playlist
					AudioService.onPlaylistExpanded(playlist);

					// YOU GOT AN EXPANDED PLAYLIST!
					// initialize the Intent that will be broadcast later for sending the good news
					if (null != playlist) {
						Intent localIntent = new Intent();
						// The static playlist is replaced before the broadcast so receivers get
						// the expanded one.
						localIntent.setAction(BROADCAST_EXPANDED);
						localIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// create a static copy so we can expand it later on if it needed and/or output it
						Audio547867_PlaylistManager.currentPlaylist = playlist;
						// put the ID of the playlist that was just expanded so broadcast recipients can react appropriately
						localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						// broadcast the "expanded" Intent to all local broadcast recipients
						localBroadcaster.sendBroadcast(localIntent);
					}

					// The save happens after the EXPANDED broadcast and moves the status on to
					// SAVING and then SAVED or ERROR_SAVING.
					if (saveAfterExpanding) {
						// save the expanded playlist to the specified file	 
						savePlaylist(playlist, filename);
					}

				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, currentPlaylistID);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
			    // update status
				setStatus(PlaylistStatus.SAVING);

				// find out who wants what
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				// save the playlist
				savePlaylist(currentPlaylist, filename);
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (null != intent) {
			final String action = intent.getAction();
			// stopSelf() without a start ID stops the service even with Intents still queued.
			if (ACTION_CANCEL.equals(action)) {
				// the user wants to cancel the current operation
				cancelled = true;
				
				// so, if the playlist is being loaded, tell the loader to stop
				if (null != loader) {
					loader.mode = Playlist.PlaylistLoader.LoaderMode.CANCELLED;
				}
				// if the playlist is being expanded, tell the expander to stop
				if (null != expander) {
					expander.cancel();
				}
				// stop the service
				stopSelf();
			}
		}
		// The cancel Intent is queued here as well and later reaches onHandleIntent(), which
		// ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
