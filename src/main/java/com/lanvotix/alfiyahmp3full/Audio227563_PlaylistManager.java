/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. LOAD reads a file through a
 * Playlist.PlaylistLoader and makes the result the static current playlist. EXPAND adds tracks
 * from four string-array resources to that playlist and may save the result. SAVE writes the
 * current playlist to a file. Every step records a PlaylistStatus in memory, for the broadcasts,
 * and in SharedPreferences, for readStatus and the is* helpers. CANCEL is handled in
 * onStartCommand on the calling thread, setting flags that the worker checks afterwards.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio227563_PlaylistManager extends IntentService {

    /**
     * Return a unique String that will become the prefix of each "action" that
     * can be performed by this Service: "com.lanvotix.alfiyahmp3full.Audio227563.PlaylistManager."
     */
    public static String getActionPrefix() {
        return "com.lanvotix.alfiyahmp3full.Audio227563.PlaylistManager.";
    }

    // parameters for startService Actions
    private static final String EXTRA_FILENAME =
            "com.lanvotix.alfiyahmp3full.PlaylistManager.extra.FILENAME";
    /**
     * Long extra in milliseconds. A value of 0 accepts a file of any age, and a missing extra
     * means 24 hours (see onHandleIntent).
     */
    private static final String EXTRA_MAX_AGE =
            "com.lanvotix.alfiyahmp3full.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Each resource-id extra must name a string-array resource, read with getStringArray during
     * EXPAND. The four arrays become the files, titles, descriptions and track types passed to
     * addTracks.
     */
    private static final String EXTRA_FILES_RES_ID = "com.lanvotix.alfiyahmp3full.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.lanvotix.alfiyahmp3full.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.lanvotix.alfiyahmp3full.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.lanvotix.alfiyahmp3full.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Honoured only when the EXPAND intent also carries a filename that is not empty.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.lanvotix.alfiyahmp3full.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // parameters for broadcast Actions
    static final String EXTRA_STATUS = "com.lanvotix.alfiyahmp3full.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.lanvotix.alfiyahmp3full.PlaylistManager.extra.PLAYLIST_ID";

    // actions
    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    // broadcasts
    static final String ACTION_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR = getActionPrefix() + "broadcast.ERROR";

    /**
     * Creates an intent that loads the specified playlist file regardless of its age.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        // Explicit component intent, so it starts this service directly. The 0 max age is what
        // loadPlaylist treats as no age limit.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio227563_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE, 0L);
        return intent;
    }

    /**
     * store and expander are written on the worker thread and cancelled from onStartCommand and
     * onDestroy on the main thread, hence volatile. store is replaced by each load and each save.
     */
    private volatile Playlist.PlaylistLoader store;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Once CANCEL sets this, it stays true for the rest of this instance's life. Later LOAD or
     * EXPAND intents handled by the same instance therefore report as cancelled.
     */
    private volatile boolean cancelled;
    private android.support.v4.content.LocalBroadcastManager localBroadcastManager;
    /**
     * Static, so it outlives this service instance and is shared with callers through
     * getCurrentPlaylist and setCurrentPlaylist. Both EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set here, before any intent is handled, since every broadcast helper uses it.
        localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    /**
     * Cancels any load or expansion still in progress when this Service instance is destroyed.
     */
    @Override
    public void onDestroy() {
        // The loader is left alone while SAVING because savePlaylist reuses the store field for
        // the write.
        if (PlaylistStatus.SAVING != getStatus() && null != store
                && (store.isRunning() || store.isPending())) {
            store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (null != expander
                && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Creates the service; its worker thread is named after the class.
     */
    public Audio227563_PlaylistManager() {
        super("Audio227563_PlaylistManager");
    }

    /**
     * Handles CANCEL right away, before any queued intent is processed, by
     * cancelling the running load or expansion and stopping the service.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Runs on the main thread before the intent is queued, so CANCEL takes effect while a
        // worker call is still in progress. The intent is still passed to super and later reaches
        // onHandleIntent, which has no branch for it.
        if (null != intent && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (null != store) {
                store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (null != expander) {
                expander.cancel();
            }
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Method is executed on a handler thread, so the intents are
     * processed serially.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        if (null != intent) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra defaults to 24 * 60 * 60 * 1000 = 86,400,000 ms, so a file saved
                // 25 hours earlier is reported STALE. createLoadIntent passes 0 instead.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, 24 * 60 * 60 * 1000L);
                // An empty or missing filename fails before any loader is created, and the error
                // broadcast carries ERROR_LOADING.
                if (null == filename || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                final Playlist playlist = loadPlaylist(filename, maxAge);

                // Checked after the load returns because cancellation arrives from another thread.
                // An expander cancelled during an earlier EXPAND also makes this load count as
                // cancelled, and any loaded playlist is then dropped.
                if (cancelled || (null != store && store.isCancelled())
                        || (null != expander && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
                else if (null == playlist) {
                    // The broadcast carries whatever status loadPlaylist left: STALE, NOT_FOUND or
                    // ERROR_LOADING.
                    broadcastPlaylistNotLoaded(filename);
                }
                else {
                    broadcastPlaylistLoaded(filename, playlist);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Read once into a local, so the id used in later error broadcasts stays that of
                // the playlist being expanded, even though a successful broadcast replaces the
                // static field.
                final Playlist currentPlaylist = Audio227563_PlaylistManager.currentPlaylist;
                if (null == currentPlaylist) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String playlistId = currentPlaylist.id;

                // A missing extra gives 0, which is not a valid resource id, so getStringArray
                // below would throw Resources.NotFoundException.
                final int filesResId =
                        intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId =
                        intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId =
                        intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId =
                        intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename still yields true when the flag is set. savePlaylist then
                // rejects it and reports ERROR_SAVING.
                final boolean saveAfterExpand =
                        !"".equals(filename) &&
                                intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                Playlist expandedPlaylist = null;

                // A CANCEL received before this point stops the expansion without building
                // anything.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylist.id);
                    return;
                }
                else if (null != currentPlaylist) {
                    final Resources res = getResources();
                    if (null != res) {
                        // Kept in a field so that onStartCommand or onDestroy can cancel it while
                        // addTracks and build run.
                        expander = new Playlist.PlaylistExpander(
                                currentPlaylist.id, currentPlaylist.title);
                        if (null != expander) {
                            // carry the playlist's own attributes over to the expanded playlist
                            expander.description = currentPlaylist.description;
                            expander.author = currentPlaylist.author;
                            expander.artwork = currentPlaylist.artwork;
                            expander.category = currentPlaylist.category;
                            expandedPlaylist = expander
                                    .addTracks(res.getStringArray(filesResId),
                                            res.getStringArray(titlesResId),
                                            res.getStringArray(descriptionsResId),
                                            res.getStringArray(trackTypesResId))
                                    .build();
                        }
                    }
                }
                // A cancel that lands during the build wins over its result. The expanded playlist
                // is discarded, and CANCELLED_EXPANDING is broadcast with the original id.
                if (null != expander && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if (null != expandedPlaylist) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // Gets the expanded playlist; the broadcast below then replaces the static
                    // field with it.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    broadcastPlaylistExpanded(expandedPlaylist);
                    // When a save follows, the status moves on to SAVING and then to SAVED or
                    // ERROR_SAVING, and a second broadcast reports the save.
                    if (saveAfterExpand) {
                        savePlaylist(expandedPlaylist, filename);
                        return;
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // Setting SAVING here makes onDestroy leave the store running during the write.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever playlist is in the static field. With none, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            }
        }
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * In-memory copy of the last status, used in broadcast extras and by onDestroy. setStatus
     * keeps it and the stored copy in step.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private PlaylistStatus getStatus() {
        return status;
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // The preferences file is named after the action prefix without its trailing dot. commit
        // writes synchronously, so the value is stored before any broadcast that follows this
        // call.
        SharedPreferences prefs = getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);
        if (null != prefs) {
            final SharedPreferences.Editor prefsEditor = prefs.edit();
            if (null != prefsEditor) {
                prefsEditor.putString("STATUS", status.name());
                prefsEditor.commit();
            }
        }
    }

    /**
     * Reads the status last stored by setStatus under the same file name and key, returning
     * UNKNOWN if none has been stored yet.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);
        if (null != prefs && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return  PlaylistStatus.EXPANDING == Audio227563_PlaylistManager.readStatus(contextWrapper);
    }
    /**
     * EXPANDING counts as loading here, and isSaving below counts it as saving too.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = Audio227563_PlaylistManager.readStatus(contextWrapper);
        return  PlaylistStatus.LOADING == status ||
                PlaylistStatus.EXPANDING == status;
    }
    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = Audio227563_PlaylistManager.readStatus(contextWrapper);
        return  PlaylistStatus.SAVING == status ||
                PlaylistStatus.EXPANDING == status;
    }

    /** Sets the current playlist */
    static void setCurrentPlaylist(final Playlist currentPlaylist) {
        Audio227563_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /** LOAD: loads the named Playlist file unless it is older than maxAgeForLoading (0 accepts any age) */
    private Playlist loadPlaylist(final String filename, final long maxAgeForLoading) {
        Playlist playlist = null;
        // A new loader is created for each load and stored in the field, so CANCEL can mark it
        // cancelled while load runs.
        store = new Playlist.PlaylistLoader();
        if (null != store) {
            try {
                // Taken before loading, so the age compares the file's timestamp with the moment
                // the request started.
                final long now = System.currentTimeMillis();
                store.load(this, filename);
                // Cancelled loads return null without changing the status, failed ones set
                // ERROR_LOADING.
                if (store.isCancelled() || store.hasFailed()) {
                    if (store.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return null;
                }
                final long age = now - store.timestamp;
                // Age is enforced only when maxAgeForLoading is positive. Example: with 86,400,000
                // ms, a timestamp 90,000,000 ms before now is STALE. A timestamp after now gives a
                // negative age and is also STALE.
                if ((maxAgeForLoading > 0) && ((age < 0) || (age > maxAgeForLoading))) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                // Read only after the age check passes. AudioService is told of the playlist
                // before the caller broadcasts it and sets it as current.
                playlist = store.read(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
            }
            catch (final FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (final IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /** LOAD: broadcast the receipt of a Playlist that failed to load */
    private void broadcastPlaylistNotLoaded(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the status that loadPlaylist set, so this must be called after loadPlaylist
        // returns.
        broadcastIntent.putExtra(EXTRA_STATUS, getStatus().name());
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /** LOAD: broadcast the receipt of a Playlist that has been loaded */
    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        if (null != playlist) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // set the playlist field here so handlers can read it in response to the broadcast
            setCurrentPlaylist(playlist);
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            localBroadcastManager.sendBroadcast(broadcastIntent);
        }
    }

    /** Broadcasts an error carrying the current status */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Callers set the status first. The filename and playlist id extras are omitted when null.
        broadcastIntent.putExtra(EXTRA_STATUS, getStatus().name());
        if (null != filename)
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if (null != playlistId)
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /** EXPAND: broadcast the receipt of a Playlist that has been expanded */
    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (null != playlist) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // set the playlist field here so handlers can read it in response to the broadcast
            setCurrentPlaylist(playlist);
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            localBroadcastManager.sendBroadcast(broadcastIntent);
        }
    }

    /** SAVE: save the given playlist to the internal storage area specified by filename */
    private void savePlaylist(Playlist playlistToSave, String filename) {
        Playlist playlist = playlistToSave;
        // A null playlist, or a null or empty filename, skips saving and falls through to the
        // ERROR_SAVING broadcast below.
        if (null != playlist && null != filename && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // This replacement of store is why onDestroy does not cancel the store while SAVING.
            store = new Playlist.PlaylistLoader(playlist);
            if (null == store) {
                return;
            }
            try {
                store.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                localBroadcastManager.sendBroadcast(broadcastIntent);
                return;
            }
            catch (final IOException e) {
                // An IOException falls through to ERROR_SAVING, and the saved broadcast is not
                // sent.
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
}
