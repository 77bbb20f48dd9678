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
 * Service that loads playlists from files, expands them from resource arrays
 * and saves them again. Results are reported through local broadcasts, and the
 * current state is kept in the shared preferences.
 */
public class Audio206046_PlaylistManager extends IntentService {

	/**
	 * Prefix of the action names of this class. Without the trailing "." it
	 * is also the name of the preferences file that holds the state.
	 */
	public static String getActionPrefix() {
		// The trailing "." is required because readStatus and setStatus cut the last character to
		// get the preferences file name.
		return "com.lanvotix.alfiyahmp3full.Audio206046.PlaylistManager.";
	}

	/**
	 * Reads the current state of the service.
	 * 
	 * @param context
	 *            A {@link ContextWrapper} whose shared preferences are used to
	 *            read the state
	 * @return A {@link PlaylistStatus} with the current state obtained from the
	 *         shared preferences
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// This name must match the one in setStatus, or the stored state is never found.
		SharedPreferences sp = context.getSharedPreferences(getActionPrefix()
				.substring(0, getActionPrefix().length() - 1),
				Context.MODE_PRIVATE);
		if (sp != null && sp.contains("STATUS")) {
			// valueOf throws IllegalArgumentException if the stored name is not a current
			// PlaylistStatus constant, so renaming a constant breaks reading older stored state.
			status = PlaylistStatus.valueOf(sp.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Creates an {@code Intent} that asks PlaylistManager to load a playlist
	 * from a specified file. The maximum age is 0 milliseconds, so the file is
	 * loaded regardless of its age.
	 * 
	 * @param context
	 *            The {@link Context} in which to create the {@code Intent}
	 * @param filename
	 *            The name of the file to load the playlist from
	 * @return An {@link Intent} requesting PlaylistManager to load a playlist
	 *         from a file
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(getActionPrefix() + "action.LOAD", null,
				context, Audio206046_PlaylistManager.class);
		intent.putExtra("com.lanvotix.alfiyahmp3full.PlaylistManager.extra.FILENAME", filename);
		// 0 turns off the age check in loadPlaylist. Leaving this extra out would apply the
		// one-day default in onHandleIntent instead.
		intent.putExtra("com.lanvotix.alfiyahmp3full.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	public Audio206046_PlaylistManager() {
		super("Audio206046_PlaylistManager");
	}

	/**
	 * Loads a {@link Playlist} from a specified external file.
	 * 
	 * @param filename
	 *            The name of the file to load from
	 * @param maximumAge
	 *            The maximum age for the file to be considered valid. Older
	 *            files are not loaded; 0 disables the check.
	 * @return The loaded playlist or {@code null}
	 */
	private Playlist loadPlaylist(String filename, long maximumAge) {
		Playlist tempPlaylist = null;
		// Stored in the field so that onStartCommand and onDestroy can cancel it from the main
		// thread.
		loader = new Playlist.PlaylistLoader();

		if (loader != null) {
			try {
				// The time is taken before loading, so the age is measured from the start of the
				// job.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled load returns null without changing the status here, so the status
				// stays LOADING. A failed one sets ERROR_LOADING.
				if (!loader.isCancelled() && !loader.hasFailed()) { // normal end after no error
					long age = now - loader.timestamp;
					// With a one-day limit (86400000), a file stamped 90000000 ms ago is STALE and
					// returns null. A timestamp in the future (negative age) is also STALE.
					if (maximumAge > 0L
							&& (age < 0L || age > maximumAge)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						tempPlaylist = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(tempPlaylist);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException ex) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return tempPlaylist;
	}

	/**
	 * Saves a {@link Playlist} to a specified file.
	 * 
	 * @param playlist
	 *            The {@link Playlist} to save
	 * @param filename
	 *            The name of the file to create in order to store the playlist
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// check all parameters
		if (playlist != null && filename != null && !"".equals(filename)) {
			// set the appropriate status
			setStatus(PlaylistStatus.SAVING);

			// Replaces the loader field. onDestroy skips cancelling it while the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					// set the appropriate status
					setStatus(PlaylistStatus.SAVED);

					// create intent and send it using the broadcast manager
					Intent savedIntent = new Intent();
					savedIntent
							.setAction(getActionPrefix()
									+ "broadcast.PLAYLIST_SAVED");
					savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					savedIntent.putExtra("com.lanvotix.alfiyahmp3full.PlaylistManager.extra.FILENAME",
							filename);
					broadcastManager.sendBroadcast(savedIntent);
					// Only a successful save returns here. Bad parameters and IOException fall
					// through to ERROR_SAVING.
					return;
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		// filename may be null or empty here. In that case the broadcast has no FILENAME extra, or
		// an empty one.
		broadcastError(filename, null);
	}

	private PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Sets the current state of PlaylistManager and stores it in the shared
	 * preferences.
	 * 
	 * @param status
	 *            The {@link PlaylistStatus} to set PlaylistManager to
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences sp = getSharedPreferences(getActionPrefix()
				.substring(0, getActionPrefix().length() - 1),
				Context.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor spEditor = sp.edit();

			if (spEditor != null) {
				spEditor.putString("STATUS", status.name());
				// commit writes synchronously, so readStatus sees the new state as soon as this
				// returns.
				spEditor.commit();
			}
		}
	}

	/**
	 * Broadcasts an error message that one of PlaylistManager's jobs has
	 * failed or was cancelled.
	 * 
	 * @param filename
	 *            The name of the playlist file (or {@code null})
	 * @param playlistId
	 *            The unique ID of the playlist (or {@code null})
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent loadedIntent = new Intent();
		loadedIntent.setAction(getActionPrefix() + "broadcast.ERROR");
		loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends the current status field, so setStatus has to be called before this method.
		loadedIntent.putExtra("com.lanvotix.alfiyahmp3full.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			loadedIntent
					.putExtra("com.lanvotix.alfiyahmp3full.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			loadedIntent.putExtra("com.lanvotix.alfiyahmp3full.PlaylistManager.extra.PLAYLIST_ID",
					playlistId);
		}
		broadcastManager.sendBroadcast(loadedIntent);
	}

	/**
	 * Gets the shared {@link Playlist}.
	 */
	static Playlist getSharedPlaylist() {
		return sharedPlaylist;
	}

	/**
	 * Static, so it outlives the service instance. LOAD and EXPAND replace it, and EXPAND and SAVE
	 * read it.
	 */
	private static Playlist
			sharedPlaylist;

	static void
			setSharedPlaylist(
			Playlist playlist)
	{

		sharedPlaylist =
				playlist;
	}

	/**
	 * These are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread. cancelled is never cleared, so later jobs in the
	 * same instance end as cancelled.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Called after a service is constructed, before it is started.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Called after the service is no longer needed. Running jobs other than
	 * saving are cancelled.
	 */
	@Override
	public void onDestroy() {
		// A save in progress is left to finish; only loading and expanding are cancelled.
		if (status != PlaylistStatus.SAVING && loader != null) {
			if (loader.isPending() || loader.isRunning()) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	/**
	 * Handles incoming intents.
	 * 
	 * @param intent
	 *            The intent received in the service request
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ((getActionPrefix() + "action.LOAD").equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				// The default of 86400000 ms is 24 × 60 × 60 × 1000. createLoadIntent passes 0 to
				// skip the check.
				final String filename = intent
						.getStringExtra("com.lanvotix.alfiyahmp3full.PlaylistManager.extra.FILENAME");
				// defaults to one day
				final long maximumAge = intent.getLongExtra(
						"com.lanvotix.alfiyahmp3full.PlaylistManager.extra.MAX_AGE_MILLISECS",
						86400000L);

				// A missing or empty name fails before any loader is created.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				final Playlist loadedPlaylist = loadPlaylist(filename, maximumAge);

				// This is checked only after loadPlaylist returns. A cancel overrides any result,
				// so no PLAYLIST_LOADED is sent.
				if (cancelled || (loader != null && loader.isCancelled() || expander != null
						&& expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				// send the appropriate intent depending on the loading result
				if (loadedPlaylist != null) {
					Intent intentToSend = new Intent();
					intentToSend
							.setAction(getActionPrefix()
									+ "broadcast.PLAYLIST_LOADED");
					intentToSend.addCategory(Intent.CATEGORY_DEFAULT);
					// Set before the broadcast so that receivers calling getSharedPlaylist see the
					// new playlist.
					sharedPlaylist = loadedPlaylist;
					intentToSend.putExtra("com.lanvotix.alfiyahmp3full.PlaylistManager.extra.FILENAME",
							filename);
					intentToSend.putExtra(
							"com.lanvotix.alfiyahmp3full.PlaylistManager.extra.PLAYLIST_ID",
							loadedPlaylist.id);
					broadcastManager.sendBroadcast(intentToSend);
				} else {
					Intent intentToSend = new Intent();
					intentToSend
							.setAction(getActionPrefix()
									+ "broadcast.PLAYLIST_NOT_LOADED");
					intentToSend.addCategory(Intent.CATEGORY_DEFAULT);
					// Gives the reason for failure: STALE, NOT_FOUND or ERROR_LOADING.
					intentToSend.putExtra("com.lanvotix.alfiyahmp3full.PlaylistManager.extra.STATUS",
							status.name());
					intentToSend.putExtra("com.lanvotix.alfiyahmp3full.PlaylistManager.extra.FILENAME",
							filename);
					broadcastManager.sendBroadcast(intentToSend);
				}
			} else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				boolean saveAfterExpanding = false;
				// A missing resource ID extra stays 0, which getStringArray rejects with
				// Resources.NotFoundException; that exception is not caught here.
				int filesResId = 0;
				int titlesResId = 0;
				int descriptionsResId = 0;
				int trackTypesResId = 0;

				// Get the currently loaded collapsed playlist...
				final Playlist playlist = sharedPlaylist;
				if (playlist != null) {
					// ...and its ID.
					final String playlistId = playlist.id;

					// IDs of the string arrays in the application's resources
					// that the playlist is expanded from
					int index;
					index = 0;
					filesResId = intent.getIntExtra(
							"com.lanvotix.alfiyahmp3full.PlaylistManager.extra.FILES_RES_ID", index);

					index = 0;
					titlesResId = intent.getIntExtra(
							"com.lanvotix.alfiyahmp3full.PlaylistManager.extra.TITLES_RES_ID", index);

					index = 0;
					descriptionsResId = intent.getIntExtra(
							"com.lanvotix.alfiyahmp3full.PlaylistManager.extra.DESCRIPTIONS_RES_ID", index);

					index = 0;
					trackTypesResId = intent.getIntExtra(
							"com.lanvotix.alfiyahmp3full.PlaylistManager.extra.TRACK_TYPES_RES_ID", index);
					final String filename = intent
							.getStringExtra("com.lanvotix.alfiyahmp3full.PlaylistManager.extra.FILENAME");
					// A null filename passes this test, so with the flag set savePlaylist is still
					// called and reports ERROR_SAVING.
					saveAfterExpanding = (!"".equals(filename) && intent
							.getBooleanExtra(
									"com.lanvotix.alfiyahmp3full.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
									saveAfterExpanding));

					Playlist tempPlaylist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else {

						// Check that the playlist is non-null...
						if (playlist != null) {
							// ...and create the full version of the playlist
							// from a set of resources arrays.
							Resources resources = getResources();
							if (resources != null) {
								// The builder keeps the id and title of the collapsed playlist.
								// The other fields are copied below.
								expander = new Playlist.PlaylistExpander(
										playlist.id,
										playlist.title
										);

								if (expander != null) {
									String[] fileNames = resources
											.getStringArray(filesResId);
									String[] titles = resources
											.getStringArray(titlesResId);
									String[] descriptions = resources
											.getStringArray(descriptionsResId);
									String[] trackTypes = resources
											.getStringArray(trackTypesResId);

									expander.description = playlist.description;
									expander.artwork = playlist.artwork;
									expander.author = playlist.author;
									expander.category = playlist.category;
									tempPlaylist = expander.addTracks(fileNames, titles,
											descriptions, trackTypes)
											.build();
								}
							}
						}
					}
					// The builder was cancelled while expanding
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}

					// On success, announce the expanded playlist and save it
					// if that was requested
					if (tempPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// Receives the expanded playlist, which is also published through
						// sharedPlaylist below.
						AudioService.onPlaylistExpanded(tempPlaylist);

						if (tempPlaylist != null) {
							Intent expandedIntent = new Intent();
							expandedIntent
									.setAction(getActionPrefix()
											+ "broadcast.PLAYLIST_EXPANDED");
							expandedIntent
									.addCategory(Intent.CATEGORY_DEFAULT);
							sharedPlaylist = tempPlaylist;
							expandedIntent.putExtra(
									"com.lanvotix.alfiyahmp3full.PlaylistManager.extra.PLAYLIST_ID",
									tempPlaylist.id);
							broadcastManager.sendBroadcast(expandedIntent);
						}
						if (saveAfterExpanding) {
							// Runs after the EXPANDED broadcast and moves the status on to SAVING,
							// then SAVED or ERROR_SAVING.
							savePlaylist(tempPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
				} else {
					// EXPAND needs a playlist from an earlier LOAD or from setSharedPlaylist.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
			} else if ((getActionPrefix() + "action.SAVE").equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String fileName = intent
						.getStringExtra("com.lanvotix.alfiyahmp3full.PlaylistManager.extra.FILENAME");
				// Saves whatever sharedPlaylist holds. A null playlist or filename gives
				// ERROR_SAVING.
				savePlaylist(sharedPlaylist, fileName);
			} else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				// Cancelling is handled in onStartCommand()
			}
		}
	}

	@Override
	public int onStartCommand(
		Intent intent,
		int flags,
		int startId)
	{

		if (intent != null) {
			final String action = intent.getAction();
			// CANCEL is handled here because onHandleIntent runs queued jobs one at a time and
			// would only see it after the running job ends.
			if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// The CANCEL intent is still queued by super.onStartCommand and reaches
				// onHandleIntent, where it does nothing.
				stopSelf();
			}
		}

		return (
			super.onStartCommand(
				intent,
				flags,
				startId));
	}

	/**
	 * True while a playlist is on its way: loading, or expanding (the playlist
	 * is not ready until the expansion ends).
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * True while saving, or expanding (an expansion may save right afterwards).
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
}
