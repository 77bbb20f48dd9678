/*
 * Runs playlist load, save and expand requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Each step writes a PlaylistStatus both to a
 * volatile field and to private SharedPreferences, so the static query methods can read progress
 * from any component that has a Context. The most recent loaded or expanded playlist is kept in a
 * static field, which later SAVE and EXPAND requests read, so they only have data after a
 * successful load or expand, or a setCurrentPlaylist call. A cancel intent is handled on the main
 * thread in onStartCommand and reaches the running loader or expander through shared volatile
 * fields.
 */
package com.lanvotix.alfiyahmp3full;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.lanvotix.alfiyahmp3full.Playlist.PlaylistExpander;
import com.lanvotix.alfiyahmp3full.Playlist.PlaylistLoader;
import com.lanvotix.alfiyahmp3full.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio206050_PlaylistManager extends IntentService {

	/**
	 * Action names all share the getPrefix() namespace, and onHandleIntent and onStartCommand
	 * match them with equals, so senders must use these exact strings.
	 */
	static final String ACTION_EXPAND = getPrefix() + "action.EXPAND";
	private static final String ACTION_LOAD = getPrefix() + "action.LOAD";
	private static final String ACTION_SAVE = getPrefix() + "action.SAVE";
	private static final String ACTION_CANCEL = getPrefix() + "action.CANCEL";

	/**
	 * Sent only through LocalBroadcastManager, so only receivers registered in this app's process
	 * see them, and each one carries CATEGORY_DEFAULT.
	 */
	private static final String BROADCAST_ERROR = getPrefix() + "broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_LOADED = getPrefix() + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = getPrefix() + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = getPrefix() + "broadcast.PLAYLIST_SAVED";

	private static final String EXTRA_FILENAME = "com.lanvotix.alfiyahmp3full.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "com.lanvotix.alfiyahmp3full.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.lanvotix.alfiyahmp3full.PlaylistManager.extra.STATUS";
	/**
	 * A value of zero or less turns off the age check in loadPlaylist.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.lanvotix.alfiyahmp3full.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.lanvotix.alfiyahmp3full.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.lanvotix.alfiyahmp3full.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.lanvotix.alfiyahmp3full.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.lanvotix.alfiyahmp3full.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.lanvotix.alfiyahmp3full.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * This preferences file holds only the STATUS key, which setStatus writes and readStatus
	 * reads.
	 */
	private static final String PREFERENCES_NAME = "com.lanvotix.alfiyahmp3full.Audio206050.PlaylistManager";
	private static final String STATUS = "STATUS";

	/**
	 * Static, so it outlives the service instance. SAVE and EXPAND read it, and it is replaced
	 * only after a successful load or expand, or by setCurrentPlaylist.
	 */
	private static Playlist lastPlaylist;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Written on the worker thread and read on the main thread in onDestroy, hence volatile.
	 * broadcastError also reads this copy instead of the preferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * These three fields are shared between onHandleIntent on the worker thread and onStartCommand
	 * and onDestroy on the main thread. cancelled is only ever set to true, so in one service
	 * instance any LOAD or EXPAND handled after a cancel reports as cancelled.
	 */
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;
	private volatile boolean cancelled;

	public Audio206050_PlaylistManager() {
		super("Audio206050_PlaylistManager");
	}

	/**
	 * Stores a max age of 0, so loadPlaylist accepts the file whatever its timestamp. The one-day
	 * default in onHandleIntent applies only to intents that lack this extra.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent i = new Intent(ACTION_LOAD, null, context, Audio206050_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
		return i;
	}

	/**
	 * Returns a playlist only when the loader finished without cancel or failure and the age check
	 * passed. Otherwise it returns null with the status set. After a cancel without failure, the
	 * status stays LOADING and the caller detects the cancel. The loader goes into the field
	 * before load runs, so onStartCommand can cancel it.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;

		loader = new PlaylistLoader();
		if (loader != null) {
			try {
				long start = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Worked example with maxAgeMillis 86400000: a timestamp 2 hours before start
					// gives age 7200000, which is FRESH. A timestamp 2 days before gives
					// 172800000, which is STALE. A timestamp after start gives a negative age,
					// which is also STALE.
					long age = start - loader.timestamp;
					if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
						playlist = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before onHandleIntent stores the playlist and
						// broadcasts PLAYLIST_LOADED.
						AudioService.onPlaylistLoaded(playlist);
					} else
						setStatus(PlaylistStatus.STALE);
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Returns UNKNOWN when the key is absent. Otherwise valueOf turns the stored text back into a
	 * constant, so only names written by setStatus belong there.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (settings != null && settings.contains(STATUS))
			status = PlaylistStatus.valueOf(settings.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	/**
	 * EXPANDING counts as loading here and also as saving in isSaving.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	public static String getPrefix() {
		return "com.lanvotix.alfiyahmp3full.Audio206050.PlaylistManager.";
	}

	static Playlist getCurrentPlaylist() {
		return lastPlaylist;
	}

	/**
	 * Replaces the shared playlist that SAVE and EXPAND read, so those requests can run without a
	 * prior LOAD.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		lastPlaylist = playlist;
	}

	/**
	 * A null playlist, or a null or empty filename, ends in ERROR_SAVING and an error broadcast.
	 * Otherwise it moves through SAVING to SAVED and broadcasts PLAYLIST_SAVED with the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		// Set here as well as in onHandleIntent because the EXPAND path calls this method right
		// after setting EXPANDED. While the status is SAVING, onDestroy leaves the loader alone.
		setStatus(PlaylistStatus.SAVING);

		loader = new PlaylistLoader(playlist);
		if (loader != null) {
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(intent);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * The field is updated first for broadcastError. commit writes synchronously, so readStatus
	 * elsewhere sees the new value once this returns.
	 */
	private void setStatus(PlaylistStatus value) {
		status = value;

		SharedPreferences settings = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor settingsEditor = settings.edit();
			if (settingsEditor != null) {
				settingsEditor.putString(STATUS, value.name());
				settingsEditor.commit();
			}
		}
	}

	/**
	 * Sends the current status field, so each caller calls setStatus before this.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created before any intent is handled, because every result is sent through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null)
					loader.state = LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();

				stopSelf();
			}
		}

		// The cancel intent still goes to super, which queues it for onHandleIntent, where no
		// branch matches it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// A save in progress is never marked cancelled here.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending()))
			loader.state = LoaderState.CANCELLED;
		if (expander != null && (expander.isRunning() || expander.isPending()))
			expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is written before the filename check so readers see progress. An empty
				// filename replaces it with ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Default maximum age is one day
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				Playlist playlist = loadPlaylist(filename, maxAgeMillis);

				// Cancellation from any of the three sources takes precedence: a loaded playlist
				// is dropped and lastPlaylist is left unchanged.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				if (playlist == null) {
					// The status here is STALE, NOT_FOUND or ERROR_LOADING.
					Intent completedIntent = new Intent();
					completedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					completedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					completedIntent.putExtra(EXTRA_STATUS, status.name());
					completedIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(completedIntent);
					return;
				}

				if (playlist != null) {
					Intent completedIntent = new Intent();
					completedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					completedIntent.addCategory(Intent.CATEGORY_DEFAULT);

					// Remember the playlist we just loaded
					lastPlaylist = playlist;

					completedIntent.putExtra(EXTRA_FILENAME, filename);
					completedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(completedIntent);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				// If no playlist has been stored yet, savePlaylist reports ERROR_SAVING.
				Playlist playlist = lastPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);

				savePlaylist(playlist, filename);
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				Playlist playlist = lastPlaylist;
				// Captured before expansion so error broadcasts name the original playlist.
				String originalPlaylistId = playlist != null ? playlist.id : null;
				// Each resource id is 0 when its extra is absent.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Only an empty filename is excluded. For example, "" with the flag true gives
				// false. A null filename passes this test, and savePlaylist then reports
				// ERROR_SAVING after expansion.
				boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, originalPlaylistId);
					return;
				}

				// Expand files on background
				Playlist expandedPlaylist = null;

				// Checked before any resources are read or the expander is created.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				} else {
					Resources resources = getResources();
					if (resources != null) {
						// Published to the field before addTracks runs, so onStartCommand can
						// cancel it while tracks are added.
						expander = new PlaylistExpander(playlist.id, playlist.title);
						if (expander != null) {
							String[] listFiles = resources.getStringArray(filesResId);
							String[] listTitles = resources.getStringArray(titlesResId);
							String[] listDescriptions = resources.getStringArray(descriptionsResId);
							String[] listTrackTypes = resources.getStringArray(trackTypesResId);

							// The new playlist takes its metadata from the original, and the
							// tracks come from the resource arrays.
							expander.author = playlist.author;
							expander.description = playlist.description;
							expander.category = playlist.category;
							expander.artwork = playlist.artwork;

							expandedPlaylist = expander.addTracks(listFiles, listTitles, listDescriptions, listTrackTypes).build();
						}
					}
				}

				// Checked after build, so a cancel that arrives during addTracks discards whatever
				// build returned.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, originalPlaylistId);
					return;
				}

				if (expandedPlaylist != null) {
					// All audio files expanded successfully
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(expandedPlaylist);

					if (playlist != null) {
						// Broadcast the good news
						Intent completedIntent = new Intent();
						completedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						completedIntent.addCategory(Intent.CATEGORY_DEFAULT);

						// Remember the updated playlist if we were able to expand it
						lastPlaylist = expandedPlaylist;

						// lastPlaylist now holds the expanded playlist, so the broadcast carries
						// its id.
						completedIntent.putExtra(EXTRA_PLAYLIST_ID, lastPlaylist.id);
						broadcastManager.sendBroadcast(completedIntent);
					}

					// Save the expanded playlist if requested
					if (saveAfterExpanding)
						savePlaylist(lastPlaylist, filename);
				} else {
					// Something went wrong during expansion
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, originalPlaylistId);
				}
			}
		}
	}
}
