/*
 * Runs playlist work on a queued background worker: loading a playlist file, expanding the loaded
 * playlist with tracks taken from string-array resources, and saving it back to a file. The
 * intent's action picks the branch in onHandleIntent, and each outcome is announced by a local
 * broadcast carrying the filename, playlist id or status. The current PlaylistStatus is kept both
 * in a field and in private shared preferences, so static helpers such as isLoading can answer
 * without a service instance. The last loaded or expanded playlist lives in a static field that
 * later expand and save requests read, and AudioService is told when a load or an expand succeeds.
 * Cancel requests are caught in onStartCommand and set flags that the worker checks after its load
 * or expand returns.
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

public class Audio206042_PlaylistManager extends IntentService {
    /**
     * Broadcast actions sent through the local broadcast manager; every broadcast built below also
     * carries the DEFAULT category, which receivers can match on.
     */
    private static final String BROADCAST_ERROR = "com.sampleapps.alfiyahmp3full.Audio206042.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.sampleapps.alfiyahmp3full.Audio206042.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.sampleapps.alfiyahmp3full.Audio206042.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.sampleapps.alfiyahmp3full.Audio206042.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.sampleapps.alfiyahmp3full.Audio206042.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String EXTRA_FILENAME = "com.sampleapps.alfiyahmp3full.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.sampleapps.alfiyahmp3full.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.sampleapps.alfiyahmp3full.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.sampleapps.alfiyahmp3full.PlaylistManager.extra.STATUS";
    private static final String ACTION_CANCEL = "com.sampleapps.alfiyahmp3full.Audio206042.PlaylistManager.action.CANCEL";
    private static final String ACTION_EXPAND = "com.sampleapps.alfiyahmp3full.Audio206042.PlaylistManager.action.EXPAND";
    private static final String ACTION_LOAD = "com.sampleapps.alfiyahmp3full.Audio206042.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.sampleapps.alfiyahmp3full.Audio206042.PlaylistManager.action.SAVE";
    private static final String PLAYLIST_MANAGER_PREFS = "com.sampleapps.alfiyahmp3full.Audio206042.PlaylistManager";
    /**
     * Static so it outlives any one service instance: set by a successful load or expand, and read
     * by later expand and save requests and by getLoadedPlaylist.
     */
    private static Playlist loadedPlaylist = null;
    private LocalBroadcastManager broadcastManager;
    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent reads and writes them on the worker thread.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Holds the value last passed to setStatus; broadcastError and onDestroy read this copy rather
     * than the preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio206042_PlaylistManager() {
        super("Audio206042_PlaylistManager");
    }

    /**
     * The max age of 0 turns off the staleness check in loadPlaylist, so a file of any age is
     * read; a load intent without this extra gets 86400000 ms, one day, instead.
     */
    static Intent createLoadIntent(Context pContext, String pFilename) {
        Intent intent = new Intent(ACTION_LOAD, null, pContext, Audio206042_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, pFilename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Matches the start of the action and broadcast names above, but not the extra keys, which use
     * a prefix without Audio206042.
     */
    public static String getActionPrefix() {
        return "com.sampleapps.alfiyahmp3full.Audio206042.PlaylistManager.";
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static void setLoadedPlaylist(Playlist pLoadedPlaylist) {
        loadedPlaylist = pLoadedPlaylist;
    }

    /**
     * Also true while EXPANDING, as isSaving is, so an expand counts as both loading and saving
     * for callers of these helpers.
     */
    static boolean isLoading(ContextWrapper pContext) {
        PlaylistStatus status = readStatus(pContext);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper pContext) {
        PlaylistStatus status = readStatus(pContext);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper pContext) {
        return readStatus(pContext) == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns the parsed playlist only when the file loads, isn't cancelled or failed, and is
     * fresh enough; every other path returns null. A load that reports cancel without failing sets
     * no status here.
     */
    private Playlist loadPlaylist(String pFilename, long pMaxAgeMillisecs) {
        this.loader = new Playlist.PlaylistLoader();
        Playlist result = null;
        if (this.loader != null) {
            try {
                long startTime = System.currentTimeMillis();
                this.loader.load(this, pFilename);
                if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
                    // Age runs from the file's stored timestamp to the moment loading began. With
                    // a max age of 86400000 and a timestamp two days old, age is 172800000, which
                    // is larger, so the status is STALE and null is returned; a timestamp later
                    // than startTime gives a negative age and is stale too. A max age of 0 or less
                    // skips the check.
                    long ageMillisecs = startTime - this.loader.timestamp;
                    if (pMaxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > pMaxAgeMillisecs)) {
                        // File is too old
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        result = this.loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(result);
                    }
                } else if (this.loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException must be caught before its superclass IOException, or this
                // branch could never run; it lets receivers of PLAYLIST_NOT_LOADED tell a missing
                // file from other read errors.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();

                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Needs no running service because it reads only shared preferences; with no STATUS entry it
     * returns UNKNOWN. A stored name that isn't a PlaylistStatus constant makes valueOf throw
     * IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper pContext) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = pContext.getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
        if ((prefs != null) && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Needs a non-null playlist and a non-empty filename; otherwise, or when save throws
     * IOException, it ends with ERROR_SAVING and an error broadcast carrying the filename. On
     * success it sets SAVED and returns early, skipping that error path.
     */
    private void savePlaylist(Playlist pPlaylist, String pFilename) {
        if ((pPlaylist != null) && (pFilename != null) && (!"".equals(pFilename))) {
            setStatus(PlaylistStatus.SAVING);
            this.loader = new Playlist.PlaylistLoader(pPlaylist);
            if (this.loader == null) {
                return;
            }
            try {
                this.loader.save(this, pFilename);
                setStatus(PlaylistStatus.SAVED);

                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, pFilename);
                broadcastManager.sendBroadcast(intent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(pFilename, null);
    }

    /**
     * The field is set first so a broadcastError call right after reports the new status; commit
     * blocks until the value is written, so the stored status is on disk before the next step
     * runs.
     */
    private void setStatus(PlaylistStatus pStatus) {
        this.status = pStatus;

        SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", pStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status field as EXTRA_STATUS, so each caller sets the failure status
     * before calling; a null filename or playlist id is left out of the intent.
     */
    private void broadcastError(String pFilename, String pPlaylistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (pFilename != null) {
            intent.putExtra(EXTRA_FILENAME, pFilename);
        }
        if (pPlaylistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, pPlaylistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // IntentService runs onCreate before delivering any intent, so the broadcast manager is
        // ready for every broadcast sent from onHandleIntent.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is left alone while the status is SAVING, so destroying the service doesn't
        // mark a save as cancelled; a running or pending load and a running or pending expand are
        // cancelled.
        if ((status != PlaylistStatus.SAVING) && (this.loader != null)) {
            if (this.loader.isRunning() || this.loader.isPending()) {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if ((this.expander != null) && (this.expander.isRunning() || this.expander.isPending())) {
            this.expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent pIntent, int pFlags, int pStartId) {
        // Cancel is handled here on the main thread because onHandleIntent takes one intent at a
        // time, so a CANCEL queued behind a long load would only be seen after it finished. The
        // flags set here are checked by the worker once its current load or expand returns.
        if ((pIntent != null) && (ACTION_CANCEL.equals(pIntent.getAction()))) {
            this.cancelled = true;

            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            stopSelf();
        }
        // The CANCEL intent is still passed on and queued, and later reaches onHandleIntent, where
        // it does nothing.
        return super.onStartCommand(pIntent, pFlags, pStartId);
    }

    @Override
    protected void onHandleIntent(Intent pIntent) {
        if (pIntent != null) {
            String action = pIntent.getAction();
            if (ACTION_LOAD.equals(action)) {
                Playlist playlist = null;

                // LOADING is stored before any check so isLoading reports true for the whole
                // request, including the early error path.
                setStatus(PlaylistStatus.LOADING);

                String filename = pIntent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMillisecs = pIntent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                // A missing or empty filename fails at once with ERROR_LOADING, before any loader
                // is made.
                if ((filename == null) || ("".equals(filename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                playlist = loadPlaylist(filename, maxAgeMillisecs);

                // Cancellation wins over the load result: even a fully loaded playlist is dropped
                // if the cancel flag, the loader or the expander reports cancelled. The expander
                // is the one left by an earlier expand request on this instance, if any.
                if ((this.cancelled) || ((this.loader != null) && (this.loader.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled()))) {

                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (playlist != null) {
                    if (playlist != null) {
                        Intent intent = new Intent();
                        intent.setAction(BROADCAST_PLAYLIST_LOADED);
                        intent.addCategory(Intent.CATEGORY_DEFAULT);

                        // The static playlist is replaced only on success, so a failed load keeps
                        // the previous one for later expand or save requests.
                        loadedPlaylist = playlist;

                        intent.putExtra(EXTRA_FILENAME, filename);
                        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(intent);
                    }
                    return;
                }
                // The status sent is STALE, NOT_FOUND or ERROR_LOADING. It stays LOADING if the
                // loader reported cancel without throwing.
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_STATUS, status.name());
                intent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(intent);
                return;
            }
            if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expanding works on the playlist from the last successful load or expand; with
                // none, it fails with ERROR_EXPANDING and an error broadcast with neither filename
                // nor id.
                Playlist playlistToExpand = loadedPlaylist;
                if (playlistToExpand == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // The id is taken now so the cancel and error broadcasts below still name the
                // requested playlist when no expanded playlist is built.
                String playlistId = playlistToExpand.id;

                int filesResId = 0;
                int titlesResId = 0;
                int descriptionsResId = 0;
                int trackTypesResId = 0;

                // Each resource id falls back to 0 when its extra is missing; the caller must
                // supply all four, since each goes to getStringArray, which throws
                // Resources.NotFoundException for an id with no such resource.
                filesResId = pIntent.getIntExtra("com.sampleapps.alfiyahmp3full.PlaylistManager.extra.FILES_RES_ID", 0);
                titlesResId = pIntent.getIntExtra("com.sampleapps.alfiyahmp3full.PlaylistManager.extra.TITLES_RES_ID", 0);
                descriptionsResId = pIntent.getIntExtra("com.sampleapps.alfiyahmp3full.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                trackTypesResId = pIntent.getIntExtra("com.sampleapps.alfiyahmp3full.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                String filename = pIntent.getStringExtra("com.sampleapps.alfiyahmp3full.PlaylistManager.extra.FILENAME");
                // An empty filename turns saving off here; a null filename still lets the flag
                // through, and savePlaylist then ends in ERROR_SAVING after the expand has already
                // succeeded.
                boolean saveAfterExpanding = ("".equals(filename) ? false : pIntent.getBooleanExtra("com.sampleapps.alfiyahmp3full.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

                Playlist playlist = null;
                if (this.cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistToExpand.id);
                    return;
                } else {
                    Resources resources = getResources();
                    if (resources != null) {
                        // Id and title go to the expander's constructor, and author, description,
                        // category and artwork are copied below, so the built playlist keeps the
                        // loaded playlist's details alongside the new tracks.
                        this.expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
                        if (this.expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);

                            this.expander.author = playlistToExpand.author;
                            this.expander.description = playlistToExpand.description;
                            this.expander.category = playlistToExpand.category;
                            this.expander.artwork = playlistToExpand.artwork;

                            playlist = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // Checked after the build, so a cancel that arrives during the expand discards the
                // result instead of publishing it.
                if ((this.expander != null) && (this.expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if (playlist != null) {
                    // EXPANDED is stored before the optional save, which then moves the status on
                    // to SAVING and to SAVED or ERROR_SAVING.
                    setStatus(PlaylistStatus.EXPANDED);
                    // This receives the expanded playlist. loadedPlaylist is replaced by it just
                    // below.
                    AudioService.onPlaylistExpanded(playlist);
                    if (playlist != null) {
                        Intent intent = new Intent();
                        intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        intent.addCategory(Intent.CATEGORY_DEFAULT);

                        loadedPlaylist = playlist;

                        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(intent);
                    }
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, filename);
                    }
                    return;
                }
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            if (ACTION_SAVE.equals(action)) {
                // Saves whatever the static field holds; with no loaded playlist, savePlaylist
                // ends in ERROR_SAVING. SAVING is stored here and again inside savePlaylist.
                setStatus(PlaylistStatus.SAVING);
                String filename = pIntent.getStringExtra("com.sampleapps.alfiyahmp3full.PlaylistManager.extra.FILENAME");
                savePlaylist(loadedPlaylist, filename);
                return;
            }
            if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }
}
