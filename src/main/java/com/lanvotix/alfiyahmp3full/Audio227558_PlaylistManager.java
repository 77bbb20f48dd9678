/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work by intent action. Each step records a PlaylistStatus both in the volatile
 * status field and in private shared preferences, so the static readStatus, isLoading, isExpanding
 * and isSaving helpers can query it from other components. Results go out as local broadcasts that
 * carry the filename, the playlist id or the status name. The static currentPlaylist links the
 * actions: a successful load or expand stores it, expand uses it as its template, and save writes
 * it out, so expand and save need an earlier load or setCurrentPlaylist. CANCEL is caught in
 * onStartCommand on the main thread, which flags the worker's loader and expander before the
 * intent is queued.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio227558_PlaylistManager extends IntentService {
	/**
	 * Action and broadcast strings are both built from this prefix, which getActionPrefix exposes;
	 * extras use the separate EXTRA_PREFIX.
	 */
	private static final String ACTION_PREFIX = "com.lanvotix.alfiyahmp3full.Audio227558.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.lanvotix.alfiyahmp3full.PlaylistManager.extra.";
	/**
	 * Preferences file and key under which updateStatus stores the status enum name and readStatus
	 * reads it back.
	 */
	private static final String PREF_STATUS_NAME = "com.lanvotix.alfiyahmp3full.Audio227558.PlaylistManager";
	private static final String PREF_STATUS_KEY = "STATUS";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    /**
     * Static so it outlives each service instance: an IntentService stops once its queue drains,
     * yet a later expand or save still needs the loaded playlist.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and touch these while
     * onHandleIntent uses them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a CANCEL intent; a new service instance starts with it false.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * Holds the last value passed to updateStatus; the NOT_LOADED and error broadcasts read it to
     * tell receivers why the step ended.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio227558_PlaylistManager() {
        super("Audio227558_PlaylistManager");
    }

    /**
     * Creates a load intent for the given file. Results are broadcast as
     * BROADCAST_PLAYLIST_LOADED, BROADCAST_PLAYLIST_NOT_LOADED or BROADCAST_ERROR.
     *
     * @param context The context in which the service will be run.
     * @param filename The name of the file to read the playlist from.
     * @return An intent to be passed to {@link Context#startService(Intent)}.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // The explicit component routes the intent to this service, and the action selects the
        // branch in onHandleIntent.
        Intent intent = new Intent(Audio227558_PlaylistManager.ACTION_LOAD, null, context, Audio227558_PlaylistManager.class);
        intent.putExtra(Audio227558_PlaylistManager.EXTRA_FILENAME, filename);
	    // A max age of 0 means the file never expires.
	    intent.putExtra(Audio227558_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Runs on the single worker thread, one intent at a time in arrival order, so load, expand and
     * save never overlap within one instance.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                updateStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The one-day default applies only when the extra is missing; createLoadIntent
                // always sets 0, which turns the age check off.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Checked after loadPlaylist returns, so a cancel that arrives during the load
                    // discards even a playlist that was read successfully.
                    if (cancelled || (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        updateStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    if (playlist != null) {
                        if (playlist != null) {
                            final Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast is sent, so receivers that call
                            // getCurrentPlaylist see the new playlist.
                            Audio227558_PlaylistManager.currentPlaylist = playlist;
		                    broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    } else {
                        // serves as a "not found" broadcast message:
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                } else {
                    // A null or empty filename skips loading and goes straight to an error
                    // broadcast.
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                updateStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // Expand needs a loaded or set playlist; without one it ends in ERROR_EXPANDING
                // and an error broadcast with no filename or id.
                final Playlist template = Audio227558_PlaylistManager.currentPlaylist;
                if (template != null) {
                    final String playlistId = template.id;
	                // Callers must supply all four array resource ids; a missing extra reads as 0,
	                // which is not a valid resource id.
	                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off, while a null filename still passes the
                    // flag through and is rejected later by savePlaylist with ERROR_SAVING.
                    final boolean saveAfterExpanding = ("".equals(filename)) ? false :
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, template.id);
                        return;
                    } else {
					    final Resources res = getResources();
					    if (res != null) {
						    // The expander takes the template's id and title here, then its
						    // author, category, description and artwork, and builds tracks from
						    // the four string arrays.
						    expander = new Playlist.PlaylistExpander(template.id, template.title);
						    if (expander != null) {
							    final String[] filesResArray = res.getStringArray(filesResId);
							    final String[] titlesResArray = res.getStringArray(titlesResId);
							    final String[] descriptionsResArray = res.getStringArray(descriptionsResId);
							    final String[] trackTypesResArray = res.getStringArray(trackTypesResId);

                                expander.author = template.author;
                                expander.category = template.category;
                                expander.description = template.description;
                                expander.artwork = template.artwork;
                                playlist = expander.addTracks(filesResArray, titlesResArray,
                                        descriptionsResArray, trackTypesResArray).build();
						    }
					    }
                    }
                    // A cancel that lands during addTracks or build is seen only here, through the
                    // expander's own flag, and the built playlist is then dropped.
                    if (expander != null && expander.isCancelled()) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
		            }
                    if (playlist != null) {
                        updateStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told before the EXPANDED broadcast goes out, and
                        // currentPlaylist is replaced just before that broadcast.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            final Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            Audio227558_PlaylistManager.currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        // Saving runs after the EXPANDED broadcast, so listeners hear about the
                        // new playlist first; the save then moves status on to SAVING and then
                        // SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        updateStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                updateStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds at this moment; if it is null, savePlaylist
                // reports ERROR_SAVING.
                final Playlist playlist = Audio227558_PlaylistManager.currentPlaylist;
	            final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf leads to onDestroy, which also cancels a pending or running loader or
                // expander; super still queues the CANCEL intent, and onHandleIntent treats it as
                // a no-op.
                stopSelf();
            }
        }
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
    public void onCreate() {
	    super.onCreate();
	    // Every broadcast uses this manager, so it must exist before any intent is handled; the
	    // framework calls onCreate before onStartCommand.
	    broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress may finish, but a pending or running load is cancelled; the expander
        // is cancelled whatever the status.
        if (status != PlaylistStatus.SAVING && loader != null &&
                (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Handle action Load in the provided background thread with the provided
     * parameters.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        // Returns null when the file is missing, stale, failed, cancelled or unreadable; the
        // status set along the way tells which.
        Playlist playlist = null;
        // Kept in the field so onStartCommand and onDestroy can cancel it while load runs.
        loader = new Playlist.PlaylistLoader();
	    if (loader != null) {
            try {
                // Taken before loading, so the age is measured from when the request started.
                final long nowMillis = System.currentTimeMillis();
                loader.load(this, filename);
		        final boolean loaderCanceled = loader.isCancelled();
	            final boolean loaderFailed = loader.hasFailed();
                // A cancelled loader returns null and leaves the status at LOADING; a failed one
                // sets ERROR_LOADING.
                if (!loaderCanceled && !loaderFailed) {
	                // Example: a file saved two days ago gives about 172,800,000 ms, more than the
	                // 86,400,000 ms default, so it is STALE and null is returned; a negative age
	                // (timestamp in the future) also counts as stale.
	                final long millis = nowMillis - loader.timestamp;
                    // A max age of 0 or less disables the age check.
                    if (maxAgeMillisecs > 0 && (millis < 0 || millis > maxAgeMillisecs)) {
                        updateStatus(PlaylistStatus.STALE);
                    } else {
		                // The playlist is read only when the saved copy is fresh, and AudioService
		                // is notified only in that case.
		                playlist = loader.read(this);
                        updateStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loaderFailed) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                updateStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Handle action Save in the provided background thread with the provided
     * parameters.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename skips the write and falls through to
        // ERROR_SAVING.
        if (playlist != null && filename != null && !"".equals(filename)) {
            updateStatus(PlaylistStatus.SAVING);
            // Replaces the loader field; because the status is SAVING by now, onDestroy leaves
            // this save loader running.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
	            loader.save(this, filename);
                updateStatus(PlaylistStatus.SAVED);
                final Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	            broadcast.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcast);
                // Returning here skips the error path below; an IOException falls through to it.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        updateStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit writes synchronously, so readStatus in another component sees the new value as soon
     * as this returns.
     */
    private void updateStatus(PlaylistStatus status) {
        this.status = status;
	    final SharedPreferences prefs = getSharedPreferences(PREF_STATUS_NAME, Context.MODE_PRIVATE);
	    if (prefs != null) {
		    final SharedPreferences.Editor editor = prefs.edit();
		    if (editor != null) {
			    editor.putString(PREF_STATUS_KEY, status.name());
			    editor.commit();
		    }
	    }
    }

	/**
	 * Carries the current status name so receivers can tell which step failed; the filename and id
	 * extras are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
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

    /**
     * Returns UNKNOWN when no status has been stored yet; valueOf throws IllegalArgumentException
     * for a stored name that is not a PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
	    PlaylistStatus status = PlaylistStatus.UNKNOWN;
	    SharedPreferences prefs = context.getSharedPreferences(PREF_STATUS_NAME, Context.MODE_PRIVATE);
	    if (prefs != null && prefs.contains(PREF_STATUS_KEY)) {
		    String valueString = prefs.getString(PREF_STATUS_KEY, PlaylistStatus.UNKNOWN.name());
		    status = PlaylistStatus.valueOf(valueString);
		}
	    return status;
	}

    static Playlist getCurrentPlaylist() {
        return Audio227558_PlaylistManager.currentPlaylist;
    }
    
    static void setCurrentPlaylist(Playlist playlist) {
    	Audio227558_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Only one status is stored at a time, so after a load finishes as FRESH or STALE this reports
     * false; EXPANDING also counts as loading here.
     */
    static boolean isLoading(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        // EXPANDING counts as saving here too, since an expand may end in a save.
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }
}
