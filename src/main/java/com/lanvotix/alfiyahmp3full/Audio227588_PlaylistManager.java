/*
 * An IntentService that loads, expands and saves one playlist on its worker thread, one request
 * intent at a time. Each step records a PlaylistStatus in the status field and in private
 * SharedPreferences, and reports its outcome as a local broadcast whose action is ACTION_PREFIX_
 * followed by a "broadcast." name. The static sharedPlaylist links the operations: a successful
 * load or expand replaces it, setSharedPlaylist can set it, and expand and save work on whatever
 * it holds, so one of these must come first. A cancel request is handled in onStartCommand on the
 * main thread, which flags the loader and expander that the worker checks after it finishes. The
 * static status helpers read the stored status from any context.
 */
package com.lanvotix.alfiyahmp3full;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio227588_PlaylistManager extends IntentService {
    // broadcast action names, appended to the action prefix
    private static final String ACTION_PREFIX_B_ = "broadcast.";
    /**
     * Sent as ACTION_PREFIX_ plus this string, so receivers must filter on the full action, for
     * example the prefix followed by "broadcast.PLAYLIST_LOADED".
     */
    private static final String PLAYLIST_LOADED_B_ACTION = ACTION_PREFIX_B_ + "PLAYLIST_LOADED";
    private static final String PLAYLIST_SAVED_B_ACTION = ACTION_PREFIX_B_ + "PLAYLIST_SAVED";
    private static final String PLAYLIST_EXPANDED_B_ACTION = ACTION_PREFIX_B_ + "PLAYLIST_EXPANDED";
    private static final String PLAYLIST_NOT_LOADED_B_ACTION = ACTION_PREFIX_B_ + "PLAYLIST_NOT_LOADED";
    private static final String ERROR_B_ACTION = ACTION_PREFIX_B_ + "ERROR";
    // action names must only be appended to prefix
    private static final String ACTION_PREFIX_ = "com.lanvotix.alfiyahmp3full.Audio227588.PlaylistManager.";
    private static final String ACTION_LOAD_ = ACTION_PREFIX_ + "action.LOAD";
    private static final String ACTION_SAVE_ = ACTION_PREFIX_ + "action.SAVE";
    private static final String ACTION_EXPAND_ = ACTION_PREFIX_ + "action.EXPAND";
    private static final String ACTION_CANCEL_ = ACTION_PREFIX_ + "action.CANCEL";
    // intent extra names
    private static final String EXTRA_PREFIX = "com.lanvotix.alfiyahmp3full.PlaylistManager.extra.";
    /**
     * Extra names use their own prefix, which lacks the Audio227588 segment found in the action
     * prefix, so senders must use these constants rather than build names from getActionPrefix.
     */
    private static final String EXTRA_FILENAME_ = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_PLAYLIST_ID_ = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS_ = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING_ = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_FILES_RES_ID_ = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID_ = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID_ = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID_ = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_STATUS_ = EXTRA_PREFIX + "STATUS";
    // shared preference names
    private static final String PREFERENCES_NAME_ = ACTION_PREFIX_.substring(0, ACTION_PREFIX_.length() - 1);
    private static final String STATUS_SP_NAME = "STATUS";


    /**
     * Written on the main thread by onStartCommand and read on the worker thread, so it is
     * volatile.
     */
    private volatile boolean cancelled;
    /**
     * Replaced by each load and save on the worker thread; onStartCommand and onDestroy read it on
     * the main thread so they can cancel the current loader.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * In-memory copy of the last value passed to setStatus; broadcastError and the not-loaded
     * broadcast put its name in EXTRA_STATUS_.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Static, so it outlives this service instance; expand and save requests read it, and
     * getSharedPlaylist exposes it to other classes.
     */
    private static Playlist sharedPlaylist;

    public Audio227588_PlaylistManager() {
        // IntentService uses this as the name of its worker thread.
        super("Audio227588_PlaylistManager");
    }

    static Intent createLoadIntent(final Context callingContext, final
    String filenameRelativeToPlaylistDir) {
        Intent intent = new Intent(ACTION_LOAD_, null, callingContext, Audio227588_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME_, filenameRelativeToPlaylistDir);
        // A max age of 0 turns off the staleness check in loadPlaylist, whereas a load intent
        // without this extra falls back to one day in onHandleIntent.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS_, 0L);
        return intent;
    }

    // called in the service worker thread
    private Playlist loadPlaylist(final String filenameRelativeToPlaylistDir, long maxAge) {
        Playlist playlist = null;
        // A new loader for every load, stored in the field so that a cancel arriving on the main
        // thread reaches the loader that is running now.
        this.playlistLoader = new Playlist.PlaylistLoader();
        if (this.playlistLoader != null) {
            try {
                // Taken before load() runs, so the age compares the loader's timestamp with the
                // moment this request started.
                long creationTime = System.currentTimeMillis();
                this.playlistLoader.load(this, filenameRelativeToPlaylistDir);
                // If the loader was cancelled, the status stays as the caller set it and null is
                // returned. A loader that failed without throwing sets ERROR_LOADING.
                if (!(this.playlistLoader.isCancelled() || this.playlistLoader.hasFailed())) {
                    // loaded without being cancelled or failing
                    long age = creationTime - this.playlistLoader.timestamp;
                    // Example: maxAge 86,400,000 and a timestamp 90,000,000 ms before creationTime
                    // give an age above maxAge, so the result is STALE, the playlist is not read
                    // and null is returned. A negative age, from a timestamp later than
                    // creationTime, is stale as well.
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        this.setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = this.playlistLoader.read(this);
                        this.setStatus(PlaylistStatus.FRESH);
                        // AudioService receives the playlist here, before onHandleIntent stores it
                        // in sharedPlaylist and broadcasts.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (this.playlistLoader.hasFailed()) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                this.setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    // defaults to UNKNOWN when no status has been stored
    static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME_, Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains(STATUS_SP_NAME)) {
            // The stored string always comes from status.name() in setStatus; valueOf would throw
            // IllegalArgumentException on any other value.
            status = PlaylistStatus.valueOf(preferences.getString(STATUS_SP_NAME, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Every request action and every broadcast action this service sends starts with this prefix.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX_;
    }

    /**
     * Lets a caller supply the playlist that the next expand or save request will use, without
     * loading it first.
     */
    static void setSharedPlaylist(final Playlist playlist) {
        sharedPlaylist = playlist;
    }

    private void savePlaylist(final Playlist playlist, final String filenameRelativeToPlaylistDir) {
        // A null playlist, for example a save request sent before anything was loaded, ends here
        // as ERROR_SAVING with an error broadcast.
        if (playlist == null || filenameRelativeToPlaylistDir == null || "".equals(filenameRelativeToPlaylistDir)) {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filenameRelativeToPlaylistDir, null);
        } else {
            this.setStatus(PlaylistStatus.SAVING);
            // Stored in the field while status is SAVING, which makes onDestroy leave this loader
            // running.
            this.playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (this.playlistLoader != null) {
                try {
                    this.playlistLoader.save(this, filenameRelativeToPlaylistDir);
                    this.setStatus(PlaylistStatus.SAVED);
                    Intent intent = new Intent();
                    intent.setAction(ACTION_PREFIX_ + PLAYLIST_SAVED_B_ACTION);
                    intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME_, filenameRelativeToPlaylistDir);
                    // The saved broadcast carries only the filename and no status extra; receivers
                    // learn the status from the action.
                    this.broadcastManager.sendBroadcast(intent);
                } catch (IOException e) {
                    e.printStackTrace();
                    this.setStatus(PlaylistStatus.ERROR_SAVING);
                    this.broadcastError(filenameRelativeToPlaylistDir, null);
                }
            }
        }
    }

    // must be called by worker thread only!
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences preferences = this.getSharedPreferences(PREFERENCES_NAME_, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(STATUS_SP_NAME, status.name());
                // commit() writes synchronously, so readStatus on any thread sees the new value
                // once setStatus returns.
                editor.commit();
            }
        }
    }

    /**
     * Reports the current status field, so each caller calls setStatus with the failure status
     * first; the filename and playlist id extras are added only when they are non-null.
     */
    private void broadcastError(String filenameRelativeToPlaylistDir, String viewerPlaylistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PREFIX_ + ERROR_B_ACTION);
        intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS_, this.status.name());
        if (filenameRelativeToPlaylistDir != null) {
            intent.putExtra(EXTRA_FILENAME_, filenameRelativeToPlaylistDir);
        }
        if (viewerPlaylistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID_, viewerPlaylistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    static Playlist getSharedPlaylist() {
        return sharedPlaylist;
    }

    /**
     * These helpers read the stored status rather than the field, so code holding only a
     * ContextWrapper can query it without a service instance.
     */
    static boolean isExpanding(final ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast goes through this manager, so it must be set before onHandleIntent runs,
        // which onCreate ensures.
        this.broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader running while status is SAVING is left alone, so a save in progress is allowed
        // to finish when the service is destroyed.
        if (this.status != PlaylistStatus.SAVING && this.playlistLoader != null && (this.playlistLoader.isPending() || this.playlistLoader.isRunning())) {
            // stop the loader unless a save is in progress
            this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.playlistExpander != null && (this.playlistExpander.isPending() || this.playlistExpander.isRunning())) {
            // cancel an expansion still in progress
            this.playlistExpander.cancel();
        }
        super.onDestroy();
    }

    // does the work in the service worker thread assigned by the IntentService base class
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // Each branch first stores LOADING, EXPANDING or SAVING, so isLoadingOrExpanding and
            // isSavingOrExpanding report the work while it runs.
            if (ACTION_LOAD_.equals(action)) {
                this.setStatus(PlaylistStatus.LOADING);
                String filenameRelativeToPlaylistDir = intent.getStringExtra(EXTRA_FILENAME_);
                // Without the extra the limit is 86,400,000 ms (one day); createLoadIntent always
                // sets 0, which skips the check.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS_, 1000L * 60 * 60 * 24);
                Playlist loadedPlaylist = null;
                // A null or empty filename is rejected before any file access, as ERROR_LOADING.
                if (filenameRelativeToPlaylistDir == null || "".equals(filenameRelativeToPlaylistDir)) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filenameRelativeToPlaylistDir, null);
                } else {
                    loadedPlaylist = this.loadPlaylist(filenameRelativeToPlaylistDir, maxAgeMillisecs);
                    // A cancel takes priority over the result: even a playlist that loaded is not
                    // stored or broadcast, and CANCELLED_LOADING is reported through the error
                    // broadcast.
                    if (this.cancelled || (this.playlistLoader != null && this.playlistLoader.isCancelled()) || (this.playlistExpander != null && this.playlistExpander.isCancelled())) {
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(filenameRelativeToPlaylistDir, null);
                    } else if (loadedPlaylist == null) {
                        // broadcast not_loaded (including stale)
                        Intent notLoadedIntent = new Intent();
                        // Sent for STALE, NOT_FOUND and ERROR_LOADING alike, so receivers tell
                        // them apart by EXTRA_STATUS_.
                        notLoadedIntent.setAction(ACTION_PREFIX_ + PLAYLIST_NOT_LOADED_B_ACTION);
                        notLoadedIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                        // Carries STALE, NOT_FOUND or ERROR_LOADING.
                        notLoadedIntent.putExtra(EXTRA_STATUS_, this.status.name());
                        notLoadedIntent.putExtra(EXTRA_FILENAME_, filenameRelativeToPlaylistDir);
                        this.broadcastManager.sendBroadcast(notLoadedIntent);
                    } else {
                        if (loadedPlaylist != null) {
                            // broadcast loaded success
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction(ACTION_PREFIX_ + PLAYLIST_LOADED_B_ACTION);
                            loadedIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                            // Set before the broadcast, so a receiver calling getSharedPlaylist
                            // gets the playlist just loaded.
                            sharedPlaylist = loadedPlaylist;
                            loadedIntent.putExtra(EXTRA_FILENAME_, filenameRelativeToPlaylistDir);
                            loadedIntent.putExtra(EXTRA_PLAYLIST_ID_, loadedPlaylist.id);
                            this.broadcastManager.sendBroadcast(loadedIntent);
                        }
                    }
                }
            } else if (ACTION_EXPAND_.equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on whatever sharedPlaylist holds when this request is handled.
                Playlist expandPlaylist = sharedPlaylist;
                if (expandPlaylist != null) {
                    // Captured before expansion, so error broadcasts report the id of the source
                    // playlist.
                    String viewerPlaylistId = expandPlaylist.id;
                    // All four ids must name string-array resources; the 0 default is not a valid
                    // resource id, and getStringArray throws Resources.NotFoundException for it.
                    int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID_, 0);
                    int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID_, 0);
                    int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID_, 0);
                    int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID_, 0);
                    String filenameRelativeToPlaylistDir = intent.getStringExtra(EXTRA_FILENAME_);
                    // An empty filename turns saving off, but a missing filename passes this test
                    // and savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filenameRelativeToPlaylistDir) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING_, false);
                    Playlist expandedPlaylist = null;
                    // A cancel that came before the work started stops here with
                    // CANCELLED_EXPANDING and returns before any resources are read.
                    if (this.cancelled) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, expandPlaylist.id);
                        return;
                    } else if (expandPlaylist != null) {
                        Resources resources = this.getResources();
                        if (resources != null) {
                            this.playlistExpander = new Playlist.PlaylistExpander(expandPlaylist.id, expandPlaylist.title);
                            if (this.playlistExpander != null) {
                                String[] fileNames = resources.getStringArray(filesResourceId);
                                String[] titles = resources.getStringArray(titlesResourceId);
                                String[] descriptions = resources.getStringArray(descriptionsResourceId);
                                String[] trackTypes = resources.getStringArray(trackTypesResourceId);
                                // Copies the source playlist's author, description, category
                                // and artwork onto the expander before addTracks runs.
                                this.playlistExpander.author = expandPlaylist.author;
                                this.playlistExpander.description = expandPlaylist.description;
                                this.playlistExpander.category = expandPlaylist.category;
                                this.playlistExpander.artwork = expandPlaylist.artwork;
                                expandedPlaylist = this.playlistExpander.addTracks(fileNames, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancel during expansion wins even when build() returned a playlist, which
                    // is then dropped.
                    if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, viewerPlaylistId);
                    } else {
                        if (expandedPlaylist != null) {
                            this.setStatus(PlaylistStatus.EXPANDED);
                            // AudioService receives the expanded playlist, which the shared field
                            // also switches to below.
                            AudioService.onPlaylistExpanded(expandedPlaylist);
                            if (expandedPlaylist != null) {
                                Intent expandedIntent = new Intent();
                                expandedIntent.setAction(ACTION_PREFIX_ + PLAYLIST_EXPANDED_B_ACTION);
                                expandedIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                                // Set before the broadcast, so receivers see the expanded playlist
                                // through getSharedPlaylist.
                                sharedPlaylist = expandedPlaylist;
                                expandedIntent.putExtra(EXTRA_PLAYLIST_ID_, expandedPlaylist.id);
                                this.broadcastManager.sendBroadcast(expandedIntent);
                            }
                            // The save runs after the expanded broadcast, so receivers get
                            // PLAYLIST_EXPANDED before the saved broadcast or the error broadcast.
                            if (saveAfterExpanding) {
                                this.savePlaylist(expandedPlaylist, filenameRelativeToPlaylistDir);
                            }
                        } else {
                            // No playlist came back from build(), so the expansion is reported as
                            // failed with the source id.
                            this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                            this.broadcastError(null, viewerPlaylistId);
                        }
                    }
                } else {
                    // There was no shared playlist to expand; the error broadcast carries neither
                    // a filename nor an id.
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                }
            } else if (ACTION_SAVE_.equals(action)) {
                // The filename is checked here and again in savePlaylist; a null sharedPlaylist is
                // rejected only in savePlaylist.
                this.setStatus(PlaylistStatus.SAVING);
                String filenameRelativeToPlaylistDir = intent.getStringExtra(EXTRA_FILENAME_);
                if (filenameRelativeToPlaylistDir == null || "".equals(filenameRelativeToPlaylistDir)) {
                    this.setStatus(PlaylistStatus.ERROR_SAVING);
                    this.broadcastError(filenameRelativeToPlaylistDir, null);
                } else {
                    this.savePlaylist(sharedPlaylist, filenameRelativeToPlaylistDir);
                }
            } else if (ACTION_CANCEL_.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    // runs on the main thread, so a cancel can interrupt work still running on the worker thread
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent reaches the worker queue, so it can flag the
        // loader or expander that is working on an earlier request.
        if (intent != null && ACTION_CANCEL_.equals(intent.getAction())) {
            this.cancelled = true;
            if (this.playlistLoader != null) {
                this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.playlistExpander != null) {
                this.playlistExpander.cancel();
            }
            // Ends the service after flagging the work; onDestroy cancels the loader and expander
            // again under its own conditions.
            this.stopSelf();
        }
        // The base call still queues the cancel intent, and onHandleIntent then does nothing with
        // it.
        return super.onStartCommand(intent, flags, startId);
    }
}
