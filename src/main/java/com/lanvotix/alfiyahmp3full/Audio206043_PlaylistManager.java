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
 * This class provides functionality for loading, expanding and saving playlists.
 */
public class Audio206043_PlaylistManager extends IntentService
{
	/**
	 * Status is kept in these shared preferences under the key "STATUS", so the static getters can
	 * read it without a running service instance.
	 */
	private static final String PREFS_NAME						= "com.lanvotix.alfiyahmp3full.Audio206043.PlaylistManager";
	private static final String ACTION_PREFIX					= "com.lanvotix.alfiyahmp3full.Audio206043.PlaylistManager.";
	private static final String BROADCAST_ACTION_PREFIX			= ACTION_PREFIX + "broadcast.";

	public static final String ACTION_LOAD 						= ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND					= ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE 						= ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL					= ACTION_PREFIX + "action.CANCEL";

	public static final String BROADCAST_PLAYLIST_LOADED 		= BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED 	= BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED 		= BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED			= BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR 					= BROADCAST_ACTION_PREFIX + "ERROR";

	public static final String EXTRA							= "com.lanvotix.alfiyahmp3full.PlaylistManager.extra.";
	public static final String EXTRA_FILENAME					= EXTRA + "FILENAME";
	public static final String EXTRA_PLAYLIST_ID				= EXTRA + "PLAYLIST_ID";
	public static final String EXTRA_STATUS						= EXTRA + "STATUS";
	public static final String EXTRA_MAX_AGE_MILLISEC 			= EXTRA + "MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXP				= EXTRA + "SAVE_AFTER_EXPANDING";
	public static final String EXTRA_FILES_RES_ID				= EXTRA + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID				= EXTRA + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID		= EXTRA + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID			= EXTRA + "TRACK_TYPES_RES_ID";

	/**
	 * Volatile because onStartCommand sets it on the main thread while onHandleIntent reads it on
	 * the worker thread. Nothing in this class resets it, so it stays set for the rest of this
	 * service instance.
	 */
	private	volatile boolean cancelled = false;

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Holds the most recently loaded playlist.
	 */
	private static Playlist loadedPlaylist;
	
	/**
	 * Creates an {@code Intent} for an activity to use to load a playlist. The activity needs to register to receive the {@link #BROADCAST_PLAYLIST_LOADED} broadcast in order to be notified when the playlist is loaded.
	 * @param context application context
	 * @param filename name of file to load the playlist from
	 * @return Intent ready for passing to {@link android.content.Context#startService(Intent) startService()}
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio206043_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// 0 turns the age check off. Without this extra, onHandleIntent uses its default of
		// 86400000 ms, which is 24 hours.
		intent.putExtra(EXTRA_MAX_AGE_MILLISEC, 0L);
		return intent;
	}

	/**
	 * Loads the playlist with the specified filename, using {@link Playlist.PlaylistLoader}.
	 * @param filename name of file to load the playlist from
	 * @param maxAgeMillisec maximum acceptable age (in milliseconds) of file or {@code 0} if not checking age of file
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisec)
	{
		Playlist playlist = null;

		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null)
		{
			try
			{
				// Taken before load() so the age is measured from when loading started.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				// If the loader is cancelled, no status is set here, so it stays LOADING and null
				// is returned. A loader that fails without throwing sets ERROR_LOADING.
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed())
				{
					// Example: with maxAge 86400000, a file modified 25 h earlier gives age
					// 90000000, which is stale. A future timestamp gives a negative age, which is
					// also stale.
					long age = now - playlistLoader.timestamp;    // get the age of the file
					if (maxAgeMillisec > 0L && (age < 0L || age > maxAgeMillisec))    // too old (or dated in the future), don't use it
						setStatus(PlaylistStatus.STALE);
					else
					{
						playlist = playlistLoader.read(this);
						setStatus(PlaylistStatus.FRESH);
						// This runs before onHandleIntent assigns loadedPlaylist and sends
						// BROADCAST_PLAYLIST_LOADED.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
				else if (playlistLoader.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e)
			{
				// This catch must stay ahead of the IOException catch, since FileNotFoundException
				// is a subclass. Reversing them does not compile.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	
	/**
	 * Retrieves the playlist status that is stored in shared preferences.
	 * 
	 * @param context application context
	 * @return stored playlist status
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus value = PlaylistStatus.UNKNOWN;

		// The stored value persists after the service stops. It reports the last status written,
		// not whether work is still running.
		SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sharedPreferences != null && sharedPreferences.contains("STATUS"))
			value = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));

		return value;
	}


	/**
	 * Gets the most recently loaded playlist.
	 * @return most recently loaded playlist
	 */
	static Playlist getLoadedPlaylist()
	{ 
		return loadedPlaylist;
	}

	
	/**
	 * Checks whether or not the playlist is being expanded.
	 * 
	 * @param context Application context
	 * @return whether playlist is being expanded
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	
	/**
	 * Checks whether or not the playlist is still loading or expanding.
	 * 
	 * @param context Application context
	 * @return whether playlist is still loading
	 */
	static boolean isLoading(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	
	/**
	 * Checks whether or not the playlist is saving or expanding.
	 * 
	 * @param context Application context
	 * @return whether playlist is saving or expanding
	 */
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	
	
	/**
	 * Gets the prefix for actions stored in an {@code Intent}.
	 * 
	 * @return prefix for action stored in an {@code Intent}
	 */
	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}


	/**
	 * Sets the last loaded playlist (to the specified playlist).
	 */
	static void setLoadedPlaylist(Playlist playlist)
	{
		loadedPlaylist = playlist;
	}


	
	/**
	 * Saves the playlist with the specified filename, using {@link Playlist.PlaylistLoader}.
	 * @param playlist playlist to save (must not be {@code null})
	 * @param filename name of file to save the playlist to (must not be empty)
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		// A null playlist, or a null or empty filename, skips straight to ERROR_SAVING plus an
		// error broadcast.
		if (playlist != null && filename != null && !"".equals(filename))
		{
			// SAVING must be set before any write happens, because onDestroy skips cancelling the
			// loader while the status is SAVING.
			setStatus(PlaylistStatus.SAVING);
			// This replaces the field, so a cancel from onStartCommand or onDestroy now targets
			// this writer.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null)
				return;

			try
			{
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcastIntent);
				// Returning here keeps a successful save out of the ERROR_SAVING path below. An
				// IOException falls through to that path.
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	
	/**
	 * Sets the status of the playlist to the specified value and updates the status value that is stored in shared preferences.
	 * 
	 * @param status new playlist status
	 */
	private void setStatus(PlaylistStatus status)
	{
		// The field is set first because broadcastError and the NOT_LOADED broadcast read it.
		this.status = status;

		SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sharedPreferences != null)
		{
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null)
			{
				editor.putString("STATUS", status.name());
				// commit() writes synchronously, so a getStatus call made right afterwards sees
				// the new value.
				editor.commit();
			}
		}
	}


	/**
	 * Broadcasts an error with the current status of the playlist.  If filename is specified, it is passed in the broadcast.  Any non-null note is passed as the playlist ID.
	 */
	private void broadcastError(String filename, String note)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends whatever status was set last, so callers set the status before calling this.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());

		if (filename != null)
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			
		if (note != null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, note);

		broadcastManager.sendBroadcast(broadcastIntent);
	}
	

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Every broadcast in this class goes through this manager, and it is null until onCreate
		// has run.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * When the service is destroyed, cancel any active load or expansion.
	 */
	@Override
	public void onDestroy()
	{
		// the loader is not cancelled while saving
		if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending()))
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending()))
			playlistExpander.cancel();

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null)
			return;
		
		String action = intent.getAction();
		if (ACTION_LOAD.equals(action))
		{
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A missing extra means a 24-hour limit (86400000 ms). Pass 0 to skip the check.
			long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISEC, 86400000L);
			if (filename == null || "".equals(filename))
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			Playlist playlist = loadPlaylist(filename, maxAge);
			// The cancel check runs after load(), so a cancel that arrives mid-load is reported as
			// CANCELLED_LOADING even if the file was read.
			if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled()))
			{
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}

			if (playlist != null)
			{
				if (playlist != null)
				{
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// loadedPlaylist is replaced only when a load succeeds.
					loadedPlaylist = playlist;
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
				return;
			}
			
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// The status here is STALE, NOT_FOUND or ERROR_LOADING.
			broadcastIntent.putExtra(EXTRA_STATUS, status.name());
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(broadcastIntent);
			return;
		}

		if (ACTION_EXPAND.equals(action))
		{
			setStatus(PlaylistStatus.EXPANDING);
			String playlistId = null;
			Playlist playlist = loadedPlaylist;
			Playlist extendedPlaylist = null;
			if (playlist != null)
			{
				playlistId = playlist.id;
				
				// All four IDs must be supplied. A missing extra gives 0, which getStringArray
				// rejects with Resources.NotFoundException.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID,  0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID,  0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,  0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,  0);
				boolean saveAfterExpanding = false;
				String filename = intent.getStringExtra(Audio206043_PlaylistManager.EXTRA_FILENAME);
				
				// Only an empty filename suppresses the save flag. A null filename still reads it,
				// and savePlaylist then reports ERROR_SAVING.
				if (!"".equals(filename))
					saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXP,  false);

				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				}
				else if (playlist != null)
				{
					Resources resources = getResources();
					if (resources != null)
					{
						playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
						if (playlistExpander != null)
						{
							String [] files = resources.getStringArray(filesResId);
							String [] titles = resources.getStringArray(titlesResId);
							String [] descriptions = resources.getStringArray(descriptionsResId);
							String [] types = resources.getStringArray(trackTypesResId);

							// The expanded playlist keeps the source playlist's details.
							playlistExpander.author = playlist.author;
							playlistExpander.description = playlist.description;
							playlistExpander.category = playlist.category;
							playlistExpander.artwork = playlist.artwork;

							extendedPlaylist = playlistExpander.addTracks(files, titles, descriptions, types).build();
						}
					}
				}

				if (playlistExpander != null && playlistExpander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}
				else if (extendedPlaylist != null)
				{
					setStatus(PlaylistStatus.EXPANDED);

					// AudioService receives the expanded playlist. loadedPlaylist switches to
					// extendedPlaylist just below.
					AudioService.onPlaylistExpanded(extendedPlaylist);
					if (extendedPlaylist != null)
					{
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						loadedPlaylist = extendedPlaylist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, extendedPlaylist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}

					// save playlist if requested
					if (saveAfterExpanding)
						savePlaylist(extendedPlaylist, filename);
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}

			return;
		}
		
		if (ACTION_SAVE.equals(action))
		{
			setStatus(PlaylistStatus.SAVING);
			// Saves the static loadedPlaylist, which is the last loaded or expanded playlist.
			savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			return;
		}
	
		if (ACTION_CANCEL.equals(action))
		{
			// nothing to do here, cancelling is handled in onStartCommand()
		}
	}
	
	/**
	 * When the service receives a command to stop, cancel loading or expanding.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			// This runs on the main thread before super queues the intent, so a cancel reaches a
			// LOAD or EXPAND already running on the worker thread.
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
	
				if (playlistLoader != null)
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

				if (playlistExpander != null)
					playlistExpander.cancel();
					
				// stopSelf leads to onDestroy, which also cancels active work.
				stopSelf();
			}
		}
				
		// super must still be called so that IntentService queues the intent for onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}

	public Audio206043_PlaylistManager()
	{
		// Used as the name of the worker thread.
		super("Audio206043_PlaylistManager");
	}
}
