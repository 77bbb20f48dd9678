/*
 * An IntentService that loads, expands and saves one shared playlist on a worker thread, driven by
 * ACTION_LOAD, ACTION_EXPAND, ACTION_SAVE and ACTION_CANCEL intents. Each step records a
 * PlaylistStatus in the volatile status field and in private shared preferences, so the static
 * getStatus, isLoading, isExpanding and isSaving helpers can report progress from any context.
 * Results go to AudioService and out as local broadcasts. A loaded or expanded playlist is kept in
 * the static lastPlaylist, which EXPAND and SAVE then work on, so EXPAND needs an earlier
 * successful LOAD or setLastPlaylist call. Cancel intents are handled in onStartCommand so they
 * can interrupt the current work.
 */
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

public class Audio227560_PlaylistManager extends IntentService {
    private static final String ACTION_PREFIX = "com.lanvotix.alfiyahmp3full.Audio227560.PlaylistManager.";
    /**
     * Drops the trailing dot of ACTION_PREFIX, giving
     * "com.lanvotix.alfiyahmp3full.Audio227560.PlaylistManager"; this names the preferences file
     * and also begins every broadcast action.
     */
    private static final String PREFERENCES_NAME =
            ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);

    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String EXTRA_PREFIX = "com.lanvotix.alfiyahmp3full.PlaylistManager.extra.";

    /**
     * Carries the PlaylistStatus name in NOT_LOADED and ERROR broadcasts.
     */
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    /**
     * Read as a long; a value of 0 or below accepts a playlist of any age, see loadPlaylist.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    /**
     * Resource ids of string arrays for ACTION_EXPAND; the four arrays are passed together to
     * PlaylistExpander.addTracks.
     */
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    /**
     * Honoured only when EXTRA_FILENAME is not the empty string; the save then goes to that
     * filename after the expanded broadcast.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    private static final String BROADCAST_PREFIX = PREFERENCES_NAME + ".broadcast.";

    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    /**
     * Preference key under which setStatus stores the status name and getStatus reads it back.
     */
    private static final String KEY_STATUS = "STATUS";

    private LocalBroadcastManager broadcastManager;

    /**
     * Replaced by each load and save; volatile because onStartCommand and onDestroy mark it
     * cancelled on the main thread while onHandleIntent uses it on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;

    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set only by a cancel intent and never cleared, so once set, every later LOAD or EXPAND
     * handled by this service instance ends as cancelled.
     */
    private volatile boolean cancelled;

    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static so it outlives each intent; LOAD and EXPAND replace it on success, and EXPAND and
     * SAVE read it.
     */
    private static Playlist lastPlaylist;

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Reads the persisted status rather than the instance field, so it works without a reference
     * to the running service; a missing key gives UNKNOWN. Values written by setStatus are
     * constant names, so valueOf maps them back.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences(PREFERENCES_NAME,
                MODE_PRIVATE);
        if ((sharedPrefs != null) && sharedPrefs.contains(KEY_STATUS)) {
            result = PlaylistStatus.valueOf(sharedPrefs.getString(KEY_STATUS,
                    PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        // EXPANDING counts as loading here and as saving in isSaving, because an expansion may end
        // with a save.
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    static Playlist getLastPlaylist() {
        return lastPlaylist;
    }

    static void setLastPlaylist(Playlist lastPl) {
        lastPlaylist = lastPl;
    }

    public Audio227560_PlaylistManager() {
        super("Audio227560_PlaylistManager");
    }

    /**
     * Builds an explicit LOAD intent with a max age of 0, so the stored playlist is accepted
     * whatever its timestamp.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent result = new Intent(ACTION_LOAD, null, context,
                Audio227560_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, filename);
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return result;
    }

    /**
     * Updates the field and commits the preference synchronously, so a getStatus call made right
     * after sees the new value; broadcastError and the NOT_LOADED broadcast read the field, so
     * this must be called before them.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences sharedPrefs = getSharedPreferences(PREFERENCES_NAME,
                MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString(KEY_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns null when the playlist is stale, missing or unreadable, or when the loader is
     * cancelled or failed. A cancel leaves the status at LOADING; a failure sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist result = null;
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            try {
                // The time is taken before loading, so the age is measured from the moment the
                // load started. Example: a max age of 86400000 and a timestamp 3600000 ms before
                // now give a difference of 3600000, which is in range, so the playlist is read and
                // marked FRESH; a timestamp later than now gives a negative difference and STALE.
                long currentTimeMillisecs = System.currentTimeMillis();
                this.loader.load(this, filename);
                if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
                    long timeDiffMillisecs =
                            (currentTimeMillisecs - this.loader.timestamp);
                    // A non-positive maximum age accepts a playlist of any age.
                    if ((maxAgeMillisecs <= 0) || ((timeDiffMillisecs >= 0) &&
                            (timeDiffMillisecs <= maxAgeMillisecs))) {
                        result = this.loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before onHandleIntent broadcasts the result.
                        AudioService.onPlaylistLoaded(result);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (this.loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        boolean errorOccurred = false;
        // A null playlist or a null or empty filename skips saving and reports ERROR_SAVING with
        // an error broadcast.
        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the field with a saving loader; onDestroy does not mark it cancelled while
            // the status is SAVING.
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader != null) {
                try {
                    this.loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                } catch (IOException e) {
                    e.printStackTrace();
                    errorOccurred = true;
                }
            }
        } else {
            errorOccurred = true;
        }
        if (errorOccurred) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            // playlistId is passed as null, so the error broadcast carries only the status and,
            // when present, the filename.
            broadcastError(filename, null);
        }
    }

    /**
     * Sends the current status field plus whichever of filename and playlistId are non-null; each
     * caller sets the error status first.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every result intent goes through this local manager, so broadcasts stay inside the app's
        // process.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // Marks a running or pending loader cancelled unless a save is under way, so a write in
        // progress when the service is destroyed is left alone.
        if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) &&
                (this.loader.isRunning() || this.loader.isPending())) {
            this.loader.state =
                    Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // The expander is cancelled whatever the status.
        if ((this.expander != null) &&
                (this.expander.isRunning() || this.expander.isPending())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the service's worker thread, one intent at a time; an intent with an unknown
        // action, or ACTION_CANCEL, does nothing here.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Set before any work, so isLoading reports true while the file is read.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // This default applies only when the intent has no such extra; createLoadIntent
                // always sets 0.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        86400000L);
                if ((filename != null) && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation is checked first: a cancel flag on the service, the loader, or
                    // an expander left from an earlier EXPAND gives CANCELLED_LOADING even if a
                    // playlist came back.
                    if (this.cancelled || ((this.loader != null) && this.loader.isCancelled()) ||
                            ((this.expander != null) && this.expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before sending, so a receiver that calls getLastPlaylist gets
                            // this playlist.
                            lastPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // Status is STALE, NOT_FOUND or ERROR_LOADING here.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // A missing or empty filename fails at once without touching the file system.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // While EXPANDING, both isLoading and isSaving report true until a final status is
                // set.
                setStatus(PlaylistStatus.EXPANDING);
                // Works on the playlist kept by the last LOAD, EXPAND or setLastPlaylist; with
                // none, it ends in ERROR_EXPANDING and a broadcast with no id.
                Playlist currentPlaylist = lastPlaylist;
                if (currentPlaylist != null) {
                    String playlistId = currentPlaylist.id;
                    // Each id defaults to 0 when absent; getStringArray throws
                    // Resources.NotFoundException for an id that names no resource, so all four
                    // must be supplied.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descrsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename is not equal to the empty string, so with the flag set the
                    // save still runs and savePlaylist turns it into ERROR_SAVING.
                    boolean saveAfterExpanding = (!"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    Playlist playlist = null;

                    // A cancel that arrived earlier stops expansion before any resources are read.
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    } else {
                        if (currentPlaylist != null) {
                            Resources resources = getResources();
                            if (resources != null) {

                                String[] files = null;
                                String[] titles = null;
                                String[] descrs = null;
                                String[] trackTypes = null;

                                // id and title go through the constructor; description, author,
                                // category and artwork are copied below so the expanded playlist
                                // keeps them.
                                this.expander = new Playlist.PlaylistExpander(
                                        currentPlaylist.id, currentPlaylist.title);
                                if (this.expander != null) {
                                    files = resources.getStringArray(filesResId);
                                    titles = resources.getStringArray(titlesResId);
                                    descrs = resources.getStringArray(descrsResId);
                                    trackTypes = resources.getStringArray(trackTypesResId);
                                    this.expander.description = currentPlaylist.description;
                                    this.expander.author = currentPlaylist.author;
                                    this.expander.category = currentPlaylist.category;
                                    this.expander.artwork = currentPlaylist.artwork;

                                    // The four arrays are passed in the same order as their
                                    // extras, and build produces the expanded playlist.
                                    playlist = expander.addTracks(files, titles, descrs, trackTypes).build();
                                }
                            }
                        }
                    }
                    // Checked before the result, so a cancel during addTracks or build wins over
                    // any playlist returned.
                    if ((this.expander != null) && this.expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told before the broadcast, and lastPlaylist is then
                        // replaced, so a later SAVE writes the expanded playlist.
                        AudioService.onPlaylistExpanded(
                                playlist);
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            lastPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // The save runs after the broadcast and moves the status on from EXPANDED
                        // to SAVING and then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            this.savePlaylist(playlist, filename);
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
                // Saves whatever lastPlaylist holds; with none, savePlaylist reports ERROR_SAVING.
                savePlaylist(lastPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel reaches work already
        // running in onHandleIntent instead of waiting behind it.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            stopSelf();

        }
        // Every intent, a cancel included, is passed on to the superclass, which queues it for
        // onHandleIntent; there ACTION_CANCEL does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
