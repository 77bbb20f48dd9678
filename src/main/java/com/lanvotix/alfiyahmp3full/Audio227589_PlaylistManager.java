/*
 * Runs playlist loading, expanding and saving as queued background jobs. Each job records its
 * progress in a status value that is also persisted to private preferences, so callers can poll it
 * through readStatus and the isLoading, isExpanding and isSaving helpers. Outcomes go out as local
 * broadcasts whose actions start with getActionPrefix. LOAD stores its result in the static
 * loadedPlaylist. EXPAND and SAVE then work from that static playlist, so a LOAD has to succeed
 * first. A CANCEL intent is seen on the main thread in onStartCommand and flags the loader or
 * expander that the worker thread is running.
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

public class Audio227589_PlaylistManager extends IntentService {
	// load a saved playlist file
	public static final String ACTION_LOAD = "com.lanvotix.alfiyahmp3full.Audio227589.PlaylistManager.action.LOAD";

	// attempt to expand loaded playlist file metadata into track metadata
	public static final String ACTION_EXPAND = "com.lanvotix.alfiyahmp3full.Audio227589.PlaylistManager.action.EXPAND";

	// cancel loading and/or expanding
	public static final String ACTION_CANCEL = "com.lanvotix.alfiyahmp3full.Audio227589.PlaylistManager.action.CANCEL";

	// attempt to save the loaded playlist to a file
	public static final String ACTION_SAVE = "com.lanvotix.alfiyahmp3full.Audio227589.PlaylistManager.action.SAVE";

	/**
	 * Intent extra keys use a different prefix from the action strings and from getActionPrefix,
	 * so a receiver must use these constants and not build the keys by hand.
	 */
	private final static String EXTRA_PREFIX = "com.lanvotix.alfiyahmp3full.PlaylistManager.extra.";
	public final static String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	public final static String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	public final static String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	public final static String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	public final static String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public final static String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	public final static String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	public final static String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	public final static String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	
	/**
	 * Key under which setStatus stores the status enum name and readStatus reads it back.
	 */
	private final static String PREF_STATUS = "STATUS";

	private LocalBroadcastManager broadcastManager;

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and set these fields,
	 * while onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader store;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	
	/**
	 * In-memory copy of the last status set; broadcasts read it to fill EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Static, so the playlist outlives this service instance, which IntentService stops once its
	 * queue is empty.
	 */
	private static Playlist loadedPlaylist;

	public Audio227589_PlaylistManager() {
		super("Audio227589_PlaylistManager");
	}
	
	// use for launching LOAD action
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio227589_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	// load the playlist file; returns null if it is stale, missing or could not be read
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		store = new Playlist.PlaylistLoader();
		if (store == null) {
			return playlist;
		}
		try {
			// The time is taken before the load so that the load's own duration does not count
			// toward the file's age.
			long timestampOfPreperation = System.currentTimeMillis();
			store.load(this, filename);
			if (store.isCancelled() || store.hasFailed()) {
				if (store.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return playlist;
			}
			long filestampAgeMillis = timestampOfPreperation - store.timestamp;
			// A file stamped 2 days ago with a maxAge of one day is older than allowed and is
			// marked STALE. A negative age, meaning the stamp is in the future, is also STALE
			// unless maxAge is 0 or less.
			if (maxAgeMillis <= 0L || (filestampAgeMillis >= 0L && filestampAgeMillis <= maxAgeMillis)) {
				playlist = store.read(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService is told about the playlist before the LOADED broadcast goes out.
				AudioService.onPlaylistLoaded(playlist);
			} else {
				setStatus(PlaylistStatus.STALE);
			}
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	/**
	 * Reads the persisted status rather than the instance field, so it works from any context even
	 * when no service instance exists. It returns UNKNOWN when nothing has been stored yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences("com.lanvotix.alfiyahmp3full.Audio227589.PlaylistManager", MODE_PRIVATE);
		if (settings != null && settings.contains(PREF_STATUS)) {
			String strStatus = settings.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(strStatus);
		}
		return status;
	}
	
	public static String getActionPrefix() {
		// The result ends with a dot, so the broadcast actions built from it read as prefix plus
		// "broadcast.NAME".
		return "com.lanvotix.alfiyahmp3full.Audio227589.PlaylistManager".concat(".");
	}

	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}
	
	// save the playlist to the given file
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		store = new Playlist.PlaylistLoader(playlist);
		if (store == null) {
			return;
		}
		try {
			store.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			Intent broadcast = new Intent();
			broadcast.setAction(getActionPrefix().concat("broadcast.PLAYLIST_SAVED"));
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			broadcast.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(broadcast);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences settings = getSharedPreferences("com.lanvotix.alfiyahmp3full.Audio227589.PlaylistManager", MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, status.name());
				// commit writes the status synchronously, so a readStatus call made right after
				// this returns sees the new value.
				editor.commit();
			}
		}
	}

	/**
	 * Sends the current status as EXTRA_STATUS. Callers therefore set the failure status first and
	 * only then call this.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(getActionPrefix().concat("broadcast.ERROR"));
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// True only while an EXPAND job is running.
		if (status == PlaylistStatus.EXPANDING) {
			return true;
		}
		return false;
	}

	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// EXPANDING counts as loading here, and also counts as saving in isSaving, because an
		// expand may end in a save.
		if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
			return true;
		}
		return false;
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
			return true;
		}
		return false;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A save in progress is not cancelled when the service is destroyed. Only a loader that is
		// running or pending gets marked CANCELLED.
		if (status != PlaylistStatus.SAVING && store != null  && (store.isRunning() || store.isPending())) {
			store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	// used to cancel loading, expanding or saving
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so the job already running on
		// the worker thread sees the cancellation. The cancelled flag is never cleared, so later
		// LOAD or EXPAND jobs in this same instance report cancellation.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (store != null) {
				store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null){
				expander.cancel();
			}
			stopSelf();
		}
		// The CANCEL intent is still queued and reaches onHandleIntent, where its branch does
		// nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// called for multiple startService() intents queued while service is running as serial intents processed by serial background thread
		if (intent == null) {
			return;
		}
		String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			String MET_FILENAME = intent.getStringExtra(EXTRA_FILENAME);
			// Falls back to one day when the extra is absent, whereas createLoadIntent always sets
			// it to 0.
			long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
			if (MET_FILENAME == null || "".equals(MET_FILENAME)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(MET_FILENAME, null);
				return;
			}
			Playlist playlist = loadPlaylist(MET_FILENAME, maxAge);
			// Despite the name, this is true only when the loader was marked cancelled, for
			// example by onStartCommand during the load.
			boolean loaderBusy = store != null && store.isCancelled();
			boolean expanderBusy = expander != null && expander.isCancelled();
			if (cancelled || loaderBusy || expanderBusy) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(MET_FILENAME, null);
			} else if (playlist == null) {
				Intent broadcast = new Intent();
				broadcast.setAction(getActionPrefix().concat("broadcast.PLAYLIST_NOT_LOADED"));
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_STATUS, status.name());
				broadcast.putExtra(EXTRA_FILENAME, MET_FILENAME);
				broadcastManager.sendBroadcast(broadcast);
			} else {
				if (playlist != null) {
					Intent broadcast = new Intent();
					broadcast.setAction(getActionPrefix().concat("broadcast.PLAYLIST_LOADED"));
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					Audio227589_PlaylistManager.setLoadedPlaylist(playlist);
					broadcast.putExtra(EXTRA_FILENAME, MET_FILENAME);
					broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(broadcast);
				}
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist basePlaylist = getLoadedPlaylist();
			if (basePlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String basePlaylistId = basePlaylist.id;
			// The resource ids default to 0 when absent and are passed unchanged to
			// getStringArray.
			int filenamesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A null filename gets past this check, so saveAfterExpanding can be true.
			// savePlaylist then rejects the null filename with ERROR_SAVING.
			boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			Playlist playlist = null;

			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, basePlaylist.id);
				return;
			} else if (basePlaylist != null) {
				Resources resources = getResources();
				if (resources != null) {
					expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.title);
					if (expander != null) {
						String[] filenames = resources.getStringArray(filenamesResId);
						String[] titles = resources.getStringArray(titlesResId);
						String[] descriptions = resources.getStringArray(descriptionsResId);
						String[] trackType = resources.getStringArray(trackTypesResId);
						// The expanded playlist keeps the base playlist's id and title through the
						// constructor. Author, category, description and artwork are copied here,
						// and the tracks come from the four parallel resource arrays.
						final Playlist.PlaylistExpander builder = expander;
						builder.author =  basePlaylist.author;
						builder.category = basePlaylist.category;
						builder.description = basePlaylist.description;
						builder.artwork = basePlaylist.artwork;
						playlist = builder.addTracks(filenames, titles, descriptions, trackType).build();
					}
				}
			}
			// A cancel that arrives during addTracks or build is checked only once expansion has
			// finished, and any result built is discarded.
			if (expander != null && expander.isCancelled()) {
				// expanding was cancelled
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, basePlaylistId);
				return;
			}
			if (playlist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// The expanded playlist replaces the static loaded playlist, so a later SAVE
				// writes the expanded version.
				AudioService.onPlaylistExpanded(playlist);
				if (playlist != null) {
					Intent broadcast = new Intent();
					broadcast.setAction(getActionPrefix().concat("broadcast.PLAYLIST_EXPANDED"));
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					Audio227589_PlaylistManager.setLoadedPlaylist(playlist);
					broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(broadcast);
				}
				// The save happens after the EXPANDED broadcast, so receivers first get EXPANDED
				// and then PLAYLIST_SAVED or ERROR.
				if (saveAfterExpanding) {
					savePlaylist(playlist, filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, basePlaylistId);
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// This saves whatever playlist the last LOAD or EXPAND stored. If none exists,
			// savePlaylist reports ERROR_SAVING.
			savePlaylist(getLoadedPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
		} else if (ACTION_CANCEL.equals(action)) {
		}
	}
}
