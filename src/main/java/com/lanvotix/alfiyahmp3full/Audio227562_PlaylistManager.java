/*
 * Runs playlist work on the IntentService worker thread. Load intents read a saved playlist file
 * and can reject it by age. Expand intents rebuild the current playlist with tracks from
 * string-array resources and can save the result. Save intents write the current playlist to a
 * file. Each step records a PlaylistStatus in a field and in private SharedPreferences, so other
 * components can poll it through readStatus. Each outcome goes out as a local broadcast, and the
 * last loaded or expanded playlist is kept in a shared static. Cancel intents act in
 * onStartCommand, on the main thread, by marking the running loader and expander cancelled.
 */
package com.lanvotix.alfiyahmp3full;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio227562_PlaylistManager extends IntentService {
	public static final String ACTION_LOAD = "com.lanvotix.alfiyahmp3full.Audio227562.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.lanvotix.alfiyahmp3full.Audio227562.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.lanvotix.alfiyahmp3full.Audio227562.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.lanvotix.alfiyahmp3full.Audio227562.PlaylistManager.action.CANCEL";
	
	public static final String BROADCAST_PLAYLIST_LOADED = "com.lanvotix.alfiyahmp3full.Audio227562.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.lanvotix.alfiyahmp3full.Audio227562.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.lanvotix.alfiyahmp3full.Audio227562.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.lanvotix.alfiyahmp3full.Audio227562.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "com.lanvotix.alfiyahmp3full.Audio227562.PlaylistManager.broadcast.ERROR";
	
	public static final String EXTRA_STATUS = "com.lanvotix.alfiyahmp3full.PlaylistManager.extra.STATUS";
	public static final String EXTRA_FILENAME = "com.lanvotix.alfiyahmp3full.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.lanvotix.alfiyahmp3full.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID = "com.lanvotix.alfiyahmp3full.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.lanvotix.alfiyahmp3full.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.lanvotix.alfiyahmp3full.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.lanvotix.alfiyahmp3full.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.lanvotix.alfiyahmp3full.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.lanvotix.alfiyahmp3full.PlaylistManager.extra.MAX_AGE_MILLISECS";

	// preferences file: current status is saved within it
	public static final String PREFS_NAME = "com.lanvotix.alfiyahmp3full.Audio227562.PlaylistManager";

	/**
	 * Static, so the playlist outlives any one service instance. It is written after a successful
	 * load or expand and by setCurrentPlaylist, and read as the source for expand and save.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * Volatile because onHandleIntent assigns these on the worker thread while onStartCommand and
	 * onDestroy read them on the main thread to cancel work.
	 */
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistLoader loader;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a cancel intent; checked after a load finishes and before an expansion starts.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager localBroadcastManager;

	public Audio227562_PlaylistManager() {
		super("Audio227562_PlaylistManager");
	}

	/**
	 * Builds a load request with a max age of 0, which turns off the staleness check in
	 * loadPlaylist so any saved file is accepted; load intents without this extra get one day
	 * instead.
	 */
	static Intent createLoadIntent(final Context context, final String fileName) {
		final Intent i = new Intent(ACTION_LOAD, null, context, Audio227562_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, fileName);
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}

	/**
	 * Loads the playlist from a file.
	 * 
	 * @param fileName
	 *            name of the file which contains the playlist.
	 * @param maxAgeMillisecs
	 *            if &gt; 0 then load the playlist only if it has been saved less than maxAgeMillisecs milliseconds ago.
	 * 
	 * @return The loaded playlist, or null if it has not been loaded.
	 */
	private Playlist loadPlaylist(final String fileName, final long maxAgeMillisecs) {
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before load, so the time spent loading does not count toward the file's
				// age.
				final long nowMillisecs = System.currentTimeMillis();
				// will throw FileNotFoundException if not found
				loader.load(this, fileName);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// expired if file timestamp plus maxAge is less than now
					final long ageMillisecs = nowMillisecs - loader.timestamp;
					// Example: with the one-day default of 86,400,000 ms, a file saved 25 hours
					// ago gives an age of 90,000,000 and is STALE. A timestamp in the future gives
					// a negative age and is also STALE. The playlist then stays null, and
					// onHandleIntent sends PLAYLIST_NOT_LOADED carrying that status.
					if (maxAgeMillisecs > 0L && (ageMillisecs < 0L || ageMillisecs > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						// may throw IOException
						playlist = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService hears of the playlist before onHandleIntent sends the
						// PLAYLIST_LOADED broadcast.
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (final FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Reads the persisted status rather than the field, so callers outside the service see the
	 * last status any instance committed; the result is UNKNOWN when nothing has been stored yet.
	 */
	static PlaylistStatus readStatus(final ContextWrapper cw) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences sp = cw.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sp != null && sp.contains("STATUS")) {
			status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	public static String getPrefsName() {
		return PREFS_NAME + ".";
	}
	
	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Saves the playlist to a file. Also sends a local broadcast saying that the playlist has been saved.
	 * 
	 * @param playlist
	 *            the playlist
	 * @param fileName
	 *            file to be saved
	 */
	private void savePlaylist(final Playlist playlist, final String fileName) {
		// A null playlist or a null or empty file name skips straight to ERROR_SAVING and an error
		// broadcast.
		if (playlist != null && fileName != null && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				// will throw IOException on failure
				loader.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				Intent i = new Intent();
				i.setAction(BROADCAST_PLAYLIST_SAVED);
				i.addCategory(Intent.CATEGORY_DEFAULT);
				i.putExtra(EXTRA_FILENAME, fileName);
				// Returning here keeps a successful save from falling through to the error path
				// below.
				localBroadcastManager.sendBroadcast(i);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Reached on invalid arguments or when save throws IOException.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}
	
	/**
	 * commit() writes synchronously, so the status is stored before the worker moves on and
	 * readStatus elsewhere can see it. The field copy is what broadcastError and onDestroy use.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		final SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			final SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	private void broadcastError(final String fileName, final String playlistId) {
		final Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status set just before, such as CANCELLED_LOADING or ERROR_SAVING, so
		// receivers can tell which failure occurred.
		i.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			i.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		localBroadcastManager.sendBroadcast(i);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(final ContextWrapper cw) {
		return readStatus(cw) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(final ContextWrapper cw) {
		final PlaylistStatus status = readStatus(cw);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * An expand with saving passes through EXPANDING, EXPANDED, SAVING and SAVED, so this helper
	 * reports true during both writing phases.
	 */
	static boolean isSavingOrExpanding(final ContextWrapper cw) {
		final PlaylistStatus status = readStatus(cw);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is not marked cancelled when the service is destroyed, but a running
		// or pending load is; a running or pending expander is always cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isRunning() || loader.isPending())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		
		if (intent != null) {
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// A missing extra means one day; createLoadIntent passes 0 to turn the check off.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if (fileName != null && !"".equals(fileName)) {
					final Playlist playlist = loadPlaylist(fileName, maxAgeMillisecs);
					// Cancellation wins over success: even a loaded playlist is then neither
					// stored as current nor broadcast, and CANCELLED_LOADING is reported instead.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent i = new Intent();
							i.setAction(BROADCAST_PLAYLIST_LOADED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							i.putExtra(EXTRA_FILENAME, fileName);
							i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							localBroadcastManager.sendBroadcast(i);
						}
					} else {
						Intent i = new Intent();
						i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						// The status here is the one loadPlaylist left, such as STALE, NOT_FOUND
						// or ERROR_LOADING.
						i.putExtra(EXTRA_STATUS, status.name());
						i.putExtra(EXTRA_FILENAME, fileName);
						localBroadcastManager.sendBroadcast(i);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
				
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Expansion always starts from the static current playlist, so a load or
				// setCurrentPlaylist must come first; otherwise the result is ERROR_EXPANDING with
				// no id in the broadcast.
				final Playlist playlistToExpand = currentPlaylist;
				if (playlistToExpand != null) {
					final String playlistId = playlistToExpand.id;
					Playlist playlist = null;
					// Each id must name a string array resource; the four arrays are handed
					// together to addTracks.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String fileName = intent.getStringExtra(EXTRA_FILENAME);
					// Only an empty name forces save off; a null name leaves the flag as sent, and
					// savePlaylist then reports ERROR_SAVING.
					final boolean save = (!"".equals(fileName))? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.id);
						return;
					} else if (playlistToExpand != null) {
						final Resources resources = getResources();
						if (resources != null) {
							// The new playlist keeps the current id and title and copies author,
							// category, description and artwork, so the expanded playlist replaces
							// the old one under the same id.
							expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
							if (expander != null) {
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								expander.author = playlistToExpand.author;
								expander.category = playlistToExpand.category;
								expander.description = playlistToExpand.description;
								expander.artwork = playlistToExpand.artwork;
								playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
							Intent i = new Intent();
							i.setAction(BROADCAST_PLAYLIST_EXPANDED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before saving, so a later ACTION_SAVE also writes the
							// expanded playlist.
							currentPlaylist = playlist;
							i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							localBroadcastManager.sendBroadcast(i);
						}
						// Runs after the EXPANDED broadcast, so receivers learn of the expanded
						// playlist before SAVED or a save error arrives.
						if (save) {
							savePlaylist(playlist, fileName);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
	            savePlaylist(currentPlaylist, fileName);
				
			} else if (ACTION_CANCEL.equals(action)) {
				
			}
		}
	}

	/**
	 * onStartCommand runs on the main thread before the intent is queued, which lets a cancel
	 * reach work already running in onHandleIntent; the queued cancel intent then does nothing
	 * there.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// Allows also intents to cancel file loading operations
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// Stopping the service also runs onDestroy, which repeats the cancellation of any
			// pending loader or expander.
			stopSelf();
		}
		// Every intent, a cancel included, is still passed on so IntentService queues it.
		return super.onStartCommand(intent, flags, startId);
	}
}
