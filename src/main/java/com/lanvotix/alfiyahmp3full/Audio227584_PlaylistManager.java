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
 * Manages the task of loading, saving and expanding the playlists of audio
 * files to be played. All tasks are run on a background thread.
 * 
 */
public class Audio227584_PlaylistManager extends IntentService {

	private static final String ACTION_PREFIX = "com.lanvotix.alfiyahmp3full.Audio227584.PlaylistManager.";
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX
			+ "action.CANCEL";
	static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX
			+ "PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX
			+ "ERROR";
	private static final String EXTRA_PREFIX = "com.lanvotix.alfiyahmp3full.PlaylistManager.extra.";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX
			+ "MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX
			+ "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX
			+ "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX
			+ "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX
			+ "TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX
			+ "SAVE_AFTER_EXPANDING";
	static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

	private LocalBroadcastManager broadcastManager;
	/**
	 * Static so the playlist outlives each service instance. It is set after a successful load or
	 * expand, and ACTION_EXPAND and ACTION_SAVE read it.
	 */
	private static Playlist sharedPlaylist = null;
	/**
	 * The task fields and the flag are volatile because onStartCommand writes them on the main
	 * thread while onHandleIntent reads them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader fileTask;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;

	/**
	 * Mirrored into shared preferences by setStatus so that the static readStatus callers can see
	 * it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Instantiates a new instance of PlaylistManager.
	 */
	public Audio227584_PlaylistManager() {
		super("Audio227584_PlaylistManager");
	}

	/**
	 * Instantiates and returns an explicit Intent to load a playlist of audio
	 * items using {@link Audio227584_PlaylistManager}. The creator of the Intent
	 * still needs to explicitly invoke {@link Context#startService(Intent)}
	 * 
	 * @param context A context to pass to the constructor of the Intent
	 *            instance.
	 * @param filename The name of the file from which to load the playlist.
	 * @return The Intent instance that was created.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent service = new Intent(ACTION_LOAD, null, context,
				Audio227584_PlaylistManager.class);
		service.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 disables the age check in loadPlaylist. The one-day default in
		// onHandleIntent (86400000 ms = 24 × 60 × 60 × 1000) applies only when this extra is
		// absent.
		service.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0L);
		return service;
	}

	/**
	 * This is a synchronous task (not having its own thread). It loads a
	 * playlist of audio items from a file.
	 * 
	 * @param filename The name of the file from which to load the playlist
	 * @param maxTimelapse The maximum number of milliseconds old a file can be
	 *            to be eligible for loading
	 * @return The playlist that was loaded
	 */
	private Playlist loadPlaylist(String filename, long maxTimelapse) {
		Playlist playlist = null;
		// Kept in a field so onStartCommand and onDestroy can mark it cancelled while it runs.
		fileTask = new Playlist.PlaylistLoader();
		try {
			if (fileTask != null) {
				// The time is taken before open(), so time spent opening does not count towards
				// the file's age.
				long currentTime = System.currentTimeMillis();
				fileTask.load(this, filename);
				if (fileTask != null && fileTask.isCancelled()) {
					// Cancelled opens return null without changing status. The caller then
					// reports CANCELLED_LOADING.
					return playlist;
				}
				if (fileTask != null && fileTask.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					return playlist;
				}
				// Example: with maxTimelapse 86400000, a file 90000000 ms old is STALE. A
				// timestamp later than now gives a negative timelapse, which is also STALE unless
				// maxTimelapse <= 0.
				long timelapse = currentTime - fileTask.timestamp;
				if (maxTimelapse <= 0 || timelapse >= 0
						&& timelapse <= maxTimelapse) {
					playlist = fileTask.read(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				} else {
					setStatus(PlaylistStatus.STALE);
				}
			}
		} catch (FileNotFoundException e) {
			// This catch must stay before IOException, because FileNotFoundException is a subclass
			// of it.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	/**
	 * Returns the status of the PlaylistManager.
	 * 
	 * @param context The context from which to access the shared preferences.
	 * @return A constant from {@link PlaylistStatus} representing the current status of
	 *         the PlaylistManager.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// The preferences name and the "STATUS" key must match setStatus. Mode 0 is MODE_PRIVATE.
		SharedPreferences pref = context.getSharedPreferences(
				"com.lanvotix.alfiyahmp3full.Audio227584.PlaylistManager", 0);
		if (pref != null && pref.contains("STATUS")) {
			// valueOf throws IllegalArgumentException if the stored name is not a current
			// PlaylistStatus constant.
			status = PlaylistStatus.valueOf(pref.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Returns the prefix used in action and broadcast names.
	 * 
	 * @return The prefix used in action and broadcast names.
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Static accessor to the current shared playlist.
	 * 
	 * @return The playlist that is to be shared
	 */
	static Playlist getSharedPlaylist() {
		return sharedPlaylist;
	}

	/**
	 * Static setter for the playlist to be shared.
	 * 
	 * @param playlist The playlist that is to be shared
	 */
	static void setSharedPlaylist(Playlist playlist) {
		sharedPlaylist = playlist;
	}

	/**
	 * Returns true if the PlaylistManager is currently expanding the last
	 * playlist entries.
	 * 
	 * @param context The context to use to access the shared preferences.
	 * @return True if the PlaylistManager is currently expanding playlist
	 *         entries.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns true if the PlaylistManager is currently expanding playlist
	 * entries or loading a playlist.
	 * 
	 * @param context The context to use to access the shared preferences.
	 * @return True if the PlaylistManager is currently loading a playlist or
	 *         expanding playlist entries.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// EXPANDING counts as loading, and isSaving counts it as saving too.
		return (status == PlaylistStatus.LOADING ? true
				: (status == PlaylistStatus.EXPANDING ? true : false));
	}

	/**
	 * Returns true if the PlaylistManager is currently saving a playlist or
	 * expanding playlist entries.
	 * 
	 * @param context The context to use to access the shared preferences.
	 * @return True if the PlaylistManager is currently saving a playlist or
	 *         expanding playlist entries.
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING ? true
				: (status == PlaylistStatus.EXPANDING ? true : false));
	}

	/**
	 * Save the playlist to permanent storage.
	 * 
	 * @param playlist The playlist to be saved.
	 * @param filename The filename to use when saving.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, or a null or empty filename, skips straight to ERROR_SAVING and an
		// error broadcast.
		if (playlist != null && filename != null && !"".equals(filename)) {
			Intent broadcast;
			setStatus(PlaylistStatus.SAVING);
			fileTask = new Playlist.PlaylistLoader(playlist);
			try {
				if (fileTask == null) {
					return;
				}
				fileTask.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcast = new Intent();
				broadcast.setAction(Audio227584_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(Audio227584_PlaylistManager.EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcast);
				// Only this return avoids the error path below. An IOException falls through to
				// it.
				return;
			} catch (IOException e) {
				e.printStackTrace();
				// If nothing has been returned yet, then an error has occurred
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Stores the status of the PlaylistManager.
	 * 
	 * @param status A value from {@link PlaylistStatus} representing the status of the
	 *            PlaylistManager.
	 */
	private void setStatus(PlaylistStatus status) {
		// The field is set before the preferences, so broadcastError sees the new value even if no
		// editor is available.
		this.status = status;
		SharedPreferences pref = getSharedPreferences(
				"com.lanvotix.alfiyahmp3full.Audio227584.PlaylistManager", 0);
		if (pref != null) {
			SharedPreferences.Editor ed = pref.edit();
			if (ed != null) {
				ed.putString("STATUS", status.name());
				// commit() writes synchronously, so a readStatus right after this call sees the
				// new value.
				ed.commit();
			}
		}
	}

	/**
	 * Broadcasts an Intent to indicate that an error has occurred.
	 * 
	 * @param filename The name of the file associated with the error, if any.
	 * @param playlistId The ID of the playlist associated with the error
	 *            message, if any.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// This reports the status current at call time, so callers must set the error status
		// before calling.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast in this class goes through broadcastManager, so it must be set before
		// any intent is handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A running save is never marked cancelled here. Only loads and expansions are stopped.
		if (status != PlaylistStatus.SAVING && fileTask != null) {
			if (fileTask.isPending() || fileTask.isRunning()) {
				fileTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	// Called on the worker thread with the Intent passed in to
	// startService(intent)
	// When this method returns, the service is stopped
	@Override
	@SuppressWarnings("resource")
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			Playlist playlist;
			String action = intent.getAction();
			// IntentService handles one intent at a time on its worker thread.
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default is one day in milliseconds.
				long maxTimelagMillis = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					playlist = loadPlaylist(filename, maxTimelagMillis);
					// Cancellation is checked before the result, so a cancelled load never
					// broadcasts PLAYLIST_LOADED.
					if (cancelled
							|| (fileTask != null && fileTask.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					if (playlist == null) {
						Intent broadcast = new Intent();
						// EXTRA_STATUS tells receivers why the load failed: NOT_FOUND, STALE
						// or ERROR_LOADING.
						broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcast);
					} else {
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The playlist is published before the broadcast, so receivers calling
							// getSharedPlaylist get the new one.
							sharedPlaylist = playlist;
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcast.putExtra(EXTRA_PLAYLIST_ID,
									playlist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
					}
					return;
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				playlist = Audio227584_PlaylistManager.getSharedPlaylist();
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					String playlistId = playlist.id;
					// All four resource ids are needed. getStringArray throws
					// Resources.NotFoundException for an id that does not exist, such as the
					// default 0.
					int filesResId = intent.getIntExtra(
							EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(
							EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					boolean saveAfterExpanding = false;
					// A null filename passes this check. savePlaylist then rejects it and reports
					// ERROR_SAVING.
					if (!"".equals(filename)) {
						saveAfterExpanding = intent.getBooleanExtra(
								EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						Resources res = getResources();
						if (res != null) {
							// Kept in a field so a cancel can reach it during expand().
							expander = new Playlist.PlaylistExpander(
									playlist.id, playlist.title);
							if (expander != null) {
								String[] files = res
										.getStringArray(filesResId);
								String[] titles = res
										.getStringArray(titlesResId);
								String[] descriptions = res
										.getStringArray(descriptionsResId);
								String[] trackTypes = res
										.getStringArray(trackTypesResId);
								// The metadata the constructor does not take is copied across so
								// the built playlist keeps it.
								expander.description = playlist.description;
								expander.category = playlist.category;
								expander.author = playlist.author;
								expander.artwork = playlist.artwork;
								playlist = expander.addTracks(files, titles,
										descriptions, trackTypes).build();
							} else {
								playlist = null;
							}
						} else {
							playlist = null;
						}
					}
					// Cancellation is checked first, so a cancelled expansion reports
					// CANCELLED_EXPANDING even if build() returned a playlist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						setStatus(PlaylistStatus.EXPANDED);
						// This runs before sharedPlaylist is replaced below, but it receives the
						// newly expanded playlist.
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							sharedPlaylist = playlist;
							broadcast.putExtra(EXTRA_PLAYLIST_ID,
									playlist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
						if (saveAfterExpanding) {
							// Status then moves from EXPANDED to SAVING, and on to SAVED or
							// ERROR_SAVING.
							savePlaylist(playlist, filename);
						}
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again on success or moves straight to ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(Audio227584_PlaylistManager.getSharedPlaylist(),
						intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Do nothing; this is handled in onStartCommand()
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// Cancel is handled here on the calling thread, because in onHandleIntent it would
			// wait behind the task it is meant to stop.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (fileTask != null) {
					fileTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The cancel intent is still queued by super. onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
	
}
