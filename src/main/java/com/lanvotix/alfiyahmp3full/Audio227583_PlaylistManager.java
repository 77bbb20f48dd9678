/*
 * Handles LOAD, EXPAND and SAVE intents one at a time on the IntentService worker thread. CANCEL
 * is taken on the main thread and sets flags that the running work checks. The static
 * currentPlaylist is the hand-off: callers set a template before EXPAND or a list before SAVE, and
 * read the result after a PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast. Each step records a
 * PlaylistStatus both in a field and in private shared preferences, so readStatus and the
 * isLoading/isSaving helpers can report progress from outside the service. Failures and cancels
 * all end in an ERROR broadcast that carries the status name.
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
 * a service on a separate handler thread: it loads, expands and saves the
 * playlist of Audio227583 and broadcasts the results locally.
 */
public class Audio227583_PlaylistManager extends IntentService {
    /**
     * Actions and broadcasts are named under this section-specific prefix, while the extras share
     * a prefix common to all playlist managers.
     */
    private static final String ACTION_PREFIX = "com.lanvotix.alfiyahmp3full.Audio227583.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.lanvotix.alfiyahmp3full.PlaylistManager.extra.";
    /**
     * The shared-preferences file where updateStatus stores the last status for readStatus.
     */
    private static final String PREF_STATUS_NAME = "com.lanvotix.alfiyahmp3full.Audio227583.PlaylistManager";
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
     * The playlist handed between the activity and this service: the activity sets the template
     * to expand or the playlist to save, and reads the loaded or expanded one after the broadcast.
     */
    private static Playlist currentPlaylist;

    // Set on the main thread by onStartCommand and read on the worker thread.
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * Starts as UNKNOWN; each step overwrites it through updateStatus, which also persists it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio227583_PlaylistManager() {
        super("Audio227583_PlaylistManager");
    }

    /**
     * A load intent for the given file, with no maximum age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // A maximum age of 0 makes loadPlaylist accept a saved file of any age.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio227583_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            updateStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A load intent without the extra allows a file up to a day old.
            final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
            // A null or empty file name loads nothing and ends in ERROR_LOADING.
            if (filename != null && !"".equals(filename)) {
                Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                // loader is never null here, because loadPlaylist always assigns a new one before
                // reading.
                if (cancelled || loader.isCancelled()) {
                    updateStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                final Intent broadcast = new Intent();
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_FILENAME, filename);
                if (playlist != null) {
                    // Set before the broadcast is sent, so a receiver that reads
                    // getCurrentPlaylist gets the new list.
                    currentPlaylist = playlist;
                    broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                } else {
                    // stale, missing or unreadable: the status tells which
                    broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcast.putExtra(EXTRA_STATUS, status.name());
                }
                broadcastManager.sendBroadcast(broadcast);
            } else {
                updateStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            updateStatus(PlaylistStatus.EXPANDING);
            // Read once into a local, so a caller that swaps currentPlaylist during the expansion
            // does not change the template used.
            final Playlist template = currentPlaylist;
            if (template == null) {
                updateStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // With a null file name, !"".equals(null) is true, so a set flag still leads to
            // savePlaylist, which ends in ERROR_SAVING.
            final boolean saveAfterExpanding = !"".equals(filename) &&
                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            Playlist playlist = null;
            if (!cancelled) {
                final Resources res = getResources();
                // The expanded list takes its id, title and metadata from the template and its
                // tracks from the four resource arrays named in the intent.
                expander = new Playlist.PlaylistExpander(template.id, template.title);
                expander.author = template.author;
                expander.category = template.category;
                expander.description = template.description;
                expander.artwork = template.artwork;
                playlist = expander.addTracks(
                        res.getStringArray(intent.getIntExtra(EXTRA_FILES_RES_ID, 0)),
                        res.getStringArray(intent.getIntExtra(EXTRA_TITLES_RES_ID, 0)),
                        res.getStringArray(intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0)),
                        res.getStringArray(intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0))).build();
            }
            // Checked after the build, so a cancel that comes during the expansion throws away
            // even a finished list.
            if (cancelled || expander.isCancelled()) {
                updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, template.id);
                return;
            }
            if (playlist != null) {
                updateStatus(PlaylistStatus.EXPANDED);
                // The audio service is told about the new list before it becomes current and
                // before the broadcast goes out.
                AudioService.onPlaylistExpanded(playlist);
                currentPlaylist = playlist;
                final Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                broadcastManager.sendBroadcast(broadcast);
                // The save comes after the broadcast, so receivers can show the list while it is
                // written.
                if (saveAfterExpanding) {
                    savePlaylist(playlist, filename);
                }
            } else {
                updateStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, template.id);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // Saves whatever currentPlaylist holds, so the caller must set it before sending SAVE.
            savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        }
        // ACTION_CANCEL is handled in onStartCommand.
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A cancel is taken at once on the main thread, not queued behind the running work.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish.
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
     * Reads the playlist file; null when it is missing, unreadable, older than maxAgeMillisecs
     * (0 for any age) or the read was cancelled.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        try {
            // The current time is taken before the load, so the time spent loading does not count
            // toward the file's age.
            final long nowMillis = System.currentTimeMillis();
            loader.load(this, filename);
            if (!loader.isCancelled() && !loader.hasFailed()) {
                final long millis = nowMillis - loader.timestamp;
                // Example: with a maximum of 86400000 and a file saved 25 hours ago, millis is
                // 90000000, so the file is STALE and null is returned. A timestamp in the future
                // gives a negative age and is treated as stale too. A maximum of 0 always reads
                // the file.
                if (maxAgeMillisecs > 0 && (millis < 0 || millis > maxAgeMillisecs)) {
                    updateStatus(PlaylistStatus.STALE);
                } else {
                    playlist = loader.read(this);
                    updateStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                }
            } else if (loader.hasFailed()) {
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        } catch (FileNotFoundException e) {
            updateStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            updateStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        updateStatus(PlaylistStatus.SAVING);
        if (playlist != null && filename != null && !"".equals(filename)) {
            // Replaces loader, so onDestroy and the cancel path act on this save's loader.
            loader = new Playlist.PlaylistLoader(playlist);
            try {
                loader.save(this, filename);
                updateStatus(PlaylistStatus.SAVED);
                final Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcast);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached when the list or the file name is missing, or when the write throws.
        updateStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void updateStatus(PlaylistStatus status) {
        this.status = status;
        final SharedPreferences.Editor editor =
                getSharedPreferences(PREF_STATUS_NAME, Context.MODE_PRIVATE).edit();
        editor.putString(PREF_STATUS_KEY, status.name());
        // commit writes synchronously, so a readStatus call made right after sees the new value.
        editor.commit();
    }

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

    static PlaylistStatus readStatus(ContextWrapper context) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_STATUS_NAME, Context.MODE_PRIVATE);
        // Returns UNKNOWN until the service has stored a status.
        return PlaylistStatus.valueOf(prefs.getString(PREF_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /** Loading or expanding: the playlist is not ready yet. */
    static boolean isLoading(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    /** Saving, or expanding (an expansion is saved when done). */
    static boolean isSaving(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }
}
