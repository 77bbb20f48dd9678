package com.lanvotix.alfiyahmp3full;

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
 * Intents are handled one at a time on a single worker thread, while onStartCommand and onDestroy
 * run on the main thread, so state shared between them is volatile.
 */
public class Audio227585_PlaylistManager extends IntentService {
	/**
	 * Static so the last loaded or expanded playlist outlives this service, which stops itself
	 * once its queue is empty; ACTION_EXPAND and ACTION_SAVE both start from it.
	 */
	private static Playlist currentPlaylist = null;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set on the main thread by a cancel request and read on the worker thread between steps.
	 */
	private volatile boolean cancelled;

	private LocalBroadcastManager broadcaster;
	/*
	 * Named action constants for communicating with this service
	 */
    private static final String ACTION_BASE = "com.lanvotix.alfiyahmp3full.Audio227585.PlaylistManager.action.";
    static final String ACTION_LOAD        = ACTION_BASE + "LOAD";
    static final String ACTION_SAVE        = ACTION_BASE + "SAVE";
    static final String ACTION_EXPAND      = ACTION_BASE + "EXPAND";
    static final String ACTION_CANCEL      = ACTION_BASE + "CANCEL";
    
    static final String EXTRA_BASE = "com.lanvotix.alfiyahmp3full.PlaylistManager.";
    static final String EXTRA_FILENAME             = EXTRA_BASE + "extra.FILENAME";
    static final String EXTRA_FILES_RES_ID         = EXTRA_BASE + "extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID        = EXTRA_BASE + "extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID  = EXTRA_BASE + "extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID   = EXTRA_BASE + "extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + "extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_PLAYLIST_ID          = EXTRA_BASE + "extra.PLAYLIST_ID";
    static final String EXTRA_STATUS               = EXTRA_BASE + "extra.STATUS";
    static final String EXTRA_MAX_AGE_MILLISECS    = EXTRA_BASE + "extra.MAX_AGE_MILLISECS";
	
	private static final String BROADCAST_BASE = "com.lanvotix.alfiyahmp3full.Audio227585.PlaylistManager.broadcast.";
	static final String BROADCAST_ERROR            = BROADCAST_BASE + "ERROR";
	static final String BROADCAST_PLAYLIST_LOADED  = BROADCAST_BASE + "PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_BASE + "PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED= BROADCAST_BASE + "PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED   = BROADCAST_BASE + "PLAYLIST_SAVED";
	private static final String PREFS_NAME = "com.lanvotix.alfiyahmp3full.Audio227585.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	/**
	 * Replaced on every load, save and expand, so a cancel only reaches the loader or expander
	 * most recently created.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;

	/*
	 * Constructor
	 */
	public Audio227585_PlaylistManager() {
		// Names the worker thread.
		super("Audio227585_PlaylistManager");
	}

	/*
	 * Return required intent for placing a playlist load request.
	 */
	static Intent createLoadIntent(Context context, String data) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio227585_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, data);
        // Zero turns off the age check in loadPlaylist, so a load from here accepts a playlist of
        // any age.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
	}
	
	/*
	 * Static method to access the status stored in persistent shared preferences.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		// Get shared preferences.
		SharedPreferences sp = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sp != null) {
			// Check if shared preferences contains a status
			if (sp.contains(PREF_STATUS)) {
				// Get and parse status.
				String status = sp.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
				// The stored text must be a PlaylistStatus name, because valueOf throws
				// IllegalArgumentException for any other string.
				result = PlaylistStatus.valueOf(status);
			}
		}

		return result;
	}

	/*
	 * Access the prefix used as root for the actions and broadcasts of this service.
	 */
	public static String getPrefix() {
		// Same text as the shared start of ACTION_BASE and BROADCAST_BASE; EXTRA_BASE lacks the
		// Audio227585 part, so extra keys do not start with it.
		return "com.lanvotix.alfiyahmp3full.Audio227585.PlaylistManager.";
	}
	
	// ******************************************************************
	// public void onCreate()
	// Invoked following creation of the underlying service.
	// ******************************************************************
    @Override
    public void onCreate() {
		// Invoke base functionality.
        super.onCreate();
        
		// Get an intent broadcaster
		broadcaster = LocalBroadcastManager.getInstance(this);
    };

	// ******************************************************************
	// public void onDestroy()
	// Invoked on destruction of the underlying service.
	// ******************************************************************
	@Override
	public void onDestroy() {
		// Check if currently saving (don't want to cancel in mid-write)
		// and whether the loader is active
		if ((status != PlaylistStatus.SAVING) &&
			(playlistLoader != null) && (playlistLoader.isPending() || playlistLoader.isRunning())) {
			// Cancel loader.
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		// Check if expander currently running.
		if ((playlistExpander != null) && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			// Cancel expander.
			playlistExpander.cancel();
		}
		
		// Invoke base functionality.	
		super.onDestroy();
	}

	/*
	 * Set status (updating both member variable and shared preferences).
	 */
	private void setStatus(PlaylistStatus newStatus) {
		// Update status
		status = newStatus;

		// Update shared preferences
		SharedPreferences sp = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor e = sp.edit();
			if (e != null) {
				e.putString(PREF_STATUS, newStatus.name());
				// commit writes at once, so the static status readers see the new value as soon as
				// setStatus returns, even from other components.
				e.commit();
			}
		}
	}
	

	private void broadcastError(String filename, String playlistID) {
		Intent intent = new Intent();
		intent.setAction(Audio227585_PlaylistManager.BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reports whatever status is current, so callers must call setStatus before this.
		intent.putExtra(Audio227585_PlaylistManager.EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(Audio227585_PlaylistManager.EXTRA_FILENAME, filename);
		}
		if (playlistID != null) {
			intent.putExtra(Audio227585_PlaylistManager.EXTRA_PLAYLIST_ID, playlistID);
		}
		broadcaster.sendBroadcast(intent);
	}
	
	/*
	 * High level call to save a playlist.
	 */
	private void savePlaylist(Playlist data, String filename) {

		// Check playlist and filename
		if ((data == null) ||
			(filename == null) || "".equals(filename)) {
			// Update status.
			setStatus(PlaylistStatus.ERROR_SAVING);
			
			// Broadcast error
			broadcastError(filename, null);
			return;
		}

		// Create a loader instance.
		setStatus(PlaylistStatus.SAVING);
		// Status is SAVING before the loader exists, so a concurrent onDestroy leaves this write
		// alone.
		playlistLoader = new Playlist.PlaylistLoader(data);
		if (playlistLoader != null) {
			try {
				// Save the playlist.
				playlistLoader.save(this, filename);

				// Update status.
				setStatus(PlaylistStatus.SAVED);
				
				// Broadcast via a LocalBroadcastManager
				Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(intent);
				return;
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		// Update status.
		setStatus(PlaylistStatus.ERROR_SAVING);
		
		// Broadcast error
		broadcastError(filename, null);
		
	}
	
	////	protected methods	////
	// ******************************************************************
	// protected void onHandleIntent(Intent intent)
	// High level processing of the given intent.
	// ******************************************************************
	@Override
	protected void onHandleIntent(Intent intent) {
		// Check given action and take appropriate action.
		if (intent != null) {
			// Get action
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Update status & extract filename.
				setStatus(PlaylistStatus.LOADING);
				
				// Extract the filename and max age.
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// An absent extra means 86400000 ms, which is 24 hours; zero or a negative value
				// disables the age check.
				long maxPlaylistAgeMs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				
				// Check filename
				if ((filename == null) || "".equals(filename)) {
					// Update status.
					setStatus(PlaylistStatus.ERROR_LOADING);

					// Broadcast error
					broadcastError(filename, null);
					return;
				}

				// loadPlaylist sets FRESH, STALE, NOT_FOUND or ERROR_LOADING itself; on a cancel
				// of the loader it returns null and status stays LOADING.
				Playlist newPlaylist = loadPlaylist(filename, maxPlaylistAgeMs);

				// Check if cancelled and if so ignore outcomes.
				if (!cancelled &&
					(playlistLoader == null || !playlistLoader.isCancelled()) &&
					(playlistExpander == null || !playlistExpander.isCancelled())) {

					// Check playlist was loaded
					if (newPlaylist == null) {
						// Broadcast error
						Intent newIntent = new Intent();
						// Receivers tell a stale, missing or unreadable playlist apart by the
						// EXTRA_STATUS value.
						newIntent.setAction(Audio227585_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
						newIntent.addCategory(Intent.CATEGORY_DEFAULT);
						newIntent.putExtra(Audio227585_PlaylistManager.EXTRA_STATUS, status.name());
						newIntent.putExtra(Audio227585_PlaylistManager.EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(newIntent);
					}
					else {
						// Broadcast updated playlist by broadcast intent.
						if (newPlaylist != null) {
							// Create a new Intent to broadcast the playlist loaded.
							Intent newIntent = new Intent();
							newIntent.setAction(Audio227585_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
							newIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before the broadcast, so receivers calling getCurrentPlaylist
							// get the new playlist.
							currentPlaylist = newPlaylist;
							newIntent.putExtra(Audio227585_PlaylistManager.EXTRA_FILENAME, filename);
							newIntent.putExtra(Audio227585_PlaylistManager.EXTRA_PLAYLIST_ID, newPlaylist.id);
							broadcaster.sendBroadcast(newIntent);
						}
					}
				}
				// Update status.
				else {
					// Any cancel flag set during the load discards the result, even a playlist
					// that loaded.
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					
					// Broadcast error
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				// Update status & extract filename.
				setStatus(PlaylistStatus.EXPANDING);
				
				// Get the current Playlist and playlist ID for potential error reporting.
				Playlist playlist = currentPlaylist;
				// Expanding needs a playlist from an earlier load or from setCurrentPlaylist.
				if (playlist == null) {
					// Update status.
					setStatus(PlaylistStatus.ERROR_EXPANDING);

					// Broadcast error
					broadcastError(null, null);
					return;
				}
				String playlistID = playlist.id;
				
				// Retrieve the resource ids for the playlist expander to use.
				Playlist expandedPlaylist = null;
				// All four ids must be real string-array resources; getStringArray throws
				// Resources.NotFoundException for an unknown id such as the default 0.
				int filesResID        = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResID       = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descsResID        = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResID   = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename      = intent.getStringExtra(EXTRA_FILENAME);
				// A missing filename is null, not empty, so it passes this test; savePlaylist then
				// rejects it with ERROR_SAVING.
				boolean saveOnExpand  = (!"".equals(filename) &&
										intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) ? true : false;
				
				// Check if cancelled and if so ignore outcomes.
				if (cancelled) {
					// Update status
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);

					// Broadcast error
					broadcastError(null, playlist.id);
					return;
				}
				else {
					// Check resources
					Resources resources = getResources();
					if (resources != null) {
						// The current playlist's author, description, category and artwork are
						// copied over to the expanded playlist.
						playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
						if (playlistExpander != null) {
							String fileList[] = resources.getStringArray(filesResID);
							String titlesList[] = resources.getStringArray(titlesResID);
							String descriptionsList[] = resources.getStringArray(descsResID);
							String trackTypesList[] = resources.getStringArray(trackTypesResID);

							playlistExpander.author = playlist.author;
							playlistExpander.description = playlist.description;
							playlistExpander.category = playlist.category;
							playlistExpander.artwork = playlist.artwork;
							expandedPlaylist = playlistExpander.addTracks(fileList, titlesList, descriptionsList, trackTypesList).build();
						}
					}
				}

				// Check if expanding was cancelled.
				if ((playlistExpander != null) && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);

					// Broadcast error
					broadcastError(null, playlistID);
					return;
				}

				// Check if successful
				if (expandedPlaylist != null) {
					// Update status.
					setStatus(PlaylistStatus.EXPANDED);
					
					// The cached copy of the old playlist is dropped before the expanded one is
					// published.
					AudioService.onPlaylistExpanded(expandedPlaylist);

					// Broadcast updated playlist by broadcast intent.
					if (expandedPlaylist != null) {
						// Create a new Intent to broadcast the loader playlist.
						Intent newIntent = new Intent();
						newIntent.setAction(Audio227585_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
						newIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Replaced before the broadcast, so receivers read the expanded playlist.
						currentPlaylist = expandedPlaylist;
						newIntent.putExtra(Audio227585_PlaylistManager.EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcaster.sendBroadcast(newIntent);
					}

					// Check if saving required or not
					if (saveOnExpand) {
						
						// Save playlist
						savePlaylist(expandedPlaylist, filename);
					}
				}
				else {
					// Update status.
					setStatus(PlaylistStatus.ERROR_EXPANDING);

					// Broadcast error
					broadcastError(null, playlistID);
					return;
				}
			}
			else if (ACTION_SAVE.equals(action)) {

				// Update status & extract filename & current playlist.
				setStatus(PlaylistStatus.SAVING);
				// Saves the current playlist; when nothing has been loaded this is null and ends
				// in ERROR_SAVING.
				Playlist data = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				savePlaylist(data, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Do nothing, as this should only apply onStartCommand(...), but handle
				// anyway for clarity.
			}
		}
	}

	/*
	 * High level call to load a playlist.
	 */
	private Playlist loadPlaylist(String filename, long maxPlaylistAgeMs) {
		Playlist result = null;

		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				long currentTimeMs = System.currentTimeMillis();
				playlistLoader.load(this, filename);

				// Check if cancelled or failed
				if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
					if (playlistLoader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return result;
				}
				
				// The timestamp comes from the file; with maxPlaylistAgeMs 86400000 and a
				// timestamp 90000000 ms before now the age is 90000000 and the playlist is STALE.
				// A timestamp in the future gives a negative age, also STALE.
				long playlistAge = currentTimeMs - playlistLoader.timestamp;
				if ((maxPlaylistAgeMs > 0) &&
					((playlistAge < 0L) || (playlistAge > maxPlaylistAgeMs))) {
					setStatus(PlaylistStatus.STALE);
					return result;
				}

				result = playlistLoader.read(this);

				// Update status.
				setStatus(PlaylistStatus.FRESH);
				
				// The fresh playlist also goes to AudioService; currentPlaylist is only set later,
				// if no cancel came in.
				AudioService.onPlaylistLoaded(result);
			}
			catch (FileNotFoundException e) {
				// Update status.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				
				// Update status.
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return result;
	}
	
	/*
	 * Handles cancel requests as soon as they arrive, before queued intents are processed.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// Check the intent is not null and it contains the cancel action.
		if ((intent != null) &&
			ACTION_CANCEL.equals(intent.getAction())) {
			// Set cancelled flag and for any active playlist loader & expander.
			cancelled = true;
			
			// Runs on the main thread ahead of queued intents, so the worker sees the cancel at
			// its next check; the cancel intent itself is still queued and ignored by
			// onHandleIntent.
			if (playlistLoader != null) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			
			// Drop other requests and stop service.
			stopSelf();
		}

		// Invoke base functionality.
		return super.onStartCommand(intent, flags, startId);
	}

	/*
	 * Static method to identify if the service is expanding a playlist.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		// Reads the stored status, so it reflects the last setStatus even after the service has
		// stopped.
		return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}
	
	/*
	 * Static method to identify if the service is running a loader or expander.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return ((status == PlaylistStatus.LOADING) ||
				(status == PlaylistStatus.EXPANDING));
	}

	/*
	 * Static method to identify if the service is running a saver or expander.
	 */
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return ((status == PlaylistStatus.SAVING) ||
				(status == PlaylistStatus.EXPANDING));
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist newPlaylist) {
		currentPlaylist = newPlaylist;
	}
	

}
