/*
 * Runs playlist loading, expanding and saving as queued background work, and reports each outcome
 * through local broadcasts. Each request intent carries an action that onHandleIntent handles on
 * the worker thread. The current step is stored both in the status field and in shared
 * preferences, so static helpers can read it without a service instance. A static current playlist
 * ties the steps together: a successful load or expand replaces it, and expand and save read it. A
 * cancel intent is handled earlier, in onStartCommand, where it flags the running loader and
 * expander.
 */
package com.lanvotix.alfiyahmp3full;

import static com.lanvotix.alfiyahmp3full.PlaylistStatus.*;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.lanvotix.alfiyahmp3full.Playlist.PlaylistExpander;
import com.lanvotix.alfiyahmp3full.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio206048_PlaylistManager extends IntentService {

    /**
     * Kept in fields so that onStartCommand and onDestroy, which run on the main thread, can
     * cancel work running on the worker thread; volatile makes those writes visible across
     * threads.
     */
    private volatile PlaylistLoader loader;
    private volatile PlaylistExpander expander;

    /**
     * Mirrors the last value written by setStatus; broadcastError reads this field, not the stored
     * preference.
     */
    private volatile PlaylistStatus status = UNKNOWN;
    /**
     * Static, so it is shared across service instances and read by the static getCurrentPlaylist;
     * a successful LOAD or EXPAND replaces it.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Set only by a CANCEL intent and never reset in this class, so any later LOAD or EXPAND
     * handled by the same instance ends as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Set in onCreate, before any intent is handled; every result broadcast goes through it, so
     * receivers must be registered with LocalBroadcastManager.
     */
    private LocalBroadcastManager broadcastManager;

    public Audio206048_PlaylistManager() {
        // Used to name the worker thread, important only for debugging.
        super("Audio206048_PlaylistManager");
    }

    private static final String ACTION_LOAD = "com.lanvotix.alfiyahmp3full.Audio206048.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.lanvotix.alfiyahmp3full.Audio206048.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.lanvotix.alfiyahmp3full.Audio206048.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.lanvotix.alfiyahmp3full.Audio206048.PlaylistManager.action.CANCEL";

    static final String EXTRA_FILENAME = "com.lanvotix.alfiyahmp3full.PlaylistManager.extra.FILENAME";
    static final String EXTRA_MAX_AGE_MILLISECS = "com.lanvotix.alfiyahmp3full.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.lanvotix.alfiyahmp3full.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.lanvotix.alfiyahmp3full.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.lanvotix.alfiyahmp3full.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.lanvotix.alfiyahmp3full.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.lanvotix.alfiyahmp3full.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.lanvotix.alfiyahmp3full.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.lanvotix.alfiyahmp3full.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Builds a LOAD request that always loads regardless of file age, because the max age it sends
     * is zero.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audio206048_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 disables the staleness check.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Loads the playlist from the given file.
     * This is a blocking method.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        Playlist playlist = null;
        loader = new PlaylistLoader();

        if (loader != null) {
            PlaylistStatus reason = ERROR_LOADING;

            try {
                // Taken before load runs, so the time spent loading counts toward the file's age.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);

                // A cancelled loader is reported as ERROR_LOADING here; onHandleIntent checks for
                // cancellation again afterwards and replaces that status with CANCELLED_LOADING.
                if (loader.isCancelled() || loader.hasFailed()) {
                    setStatus(reason);
                    return playlist;
                }

                final long lastModified = loader.timestamp;
                final long age = now - lastModified;

                // With a positive max age, a file is rejected if it is older than the limit or
                // dated in the future. For example, maxAge 86,400,000 (one day) and a file
                // modified two days earlier gives an age of 172,800,000, so the result is STALE
                // and null.
                if (maxAgeMillis > 0) {
                    if (age < 0 || age > maxAgeMillis) {
                        setStatus(STALE);
                        return null;
                    }
                }

                // AudioService is told about the playlist here, but the PLAYLIST_LOADED broadcast
                // and the update of currentPlaylist happen later, in onHandleIntent.
                playlist = loader.read(this);
                setStatus(FRESH);
                AudioService.onPlaylistLoaded(playlist);
                return playlist;
            } catch (final FileNotFoundException e) {
                reason = NOT_FOUND;
            } catch (final IOException e) {
                e.printStackTrace();
                reason = ERROR_LOADING;
            }

            setStatus(reason);
        }

        return playlist;
    }

    /**
     * @return the current PlaylistManager status. It can be UNKNOWN before any status has been stored.
     */
    static PlaylistStatus getStatus(final ContextWrapper context) {
        PlaylistStatus status = UNKNOWN;

        final SharedPreferences prefs = context.getSharedPreferences(
                "com.lanvotix.alfiyahmp3full.Audio206048.PlaylistManager", Context.MODE_PRIVATE);

        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                status = PlaylistStatus.valueOf(prefs.getString("STATUS", UNKNOWN.name()));
            }
        }

        return status;
    }

    /**
     * Matches the start of the action and broadcast strings in this class, but not the extras,
     * which use a shorter prefix.
     */
    public static String getActionPrefix() {
        return "com.lanvotix.alfiyahmp3full.Audio206048.PlaylistManager.";
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        Audio206048_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Needs a non-null playlist and a non-empty filename. On success it sets SAVED and broadcasts
     * PLAYLIST_SAVED with the filename. If the arguments are invalid or save throws IOException,
     * it sets ERROR_SAVING and broadcasts an error.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(SAVING);
            loader = new PlaylistLoader(playlist);

            if (loader == null) {
                return;
            }

            try {
                loader.save(this, filename);
                setStatus(SAVED);

                final Intent intent = new Intent();
                intent.setAction("com.lanvotix.alfiyahmp3full.Audio206048.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(intent);
                return;
            } catch (final IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit writes synchronously, so a static getStatus call made afterwards from another
     * component sees the new value.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;

        final SharedPreferences prefs = getSharedPreferences(
                "com.lanvotix.alfiyahmp3full.Audio206048.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status field, so callers must call setStatus before this method; the
     * filename and playlist id are added only when they are non-null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction("com.lanvotix.alfiyahmp3full.Audio206048.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(final ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == EXPANDING;
    }

    /**
     * Also counts EXPANDING as loading.
     */
    static boolean isLoading(final ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == LOADING || status == EXPANDING;
    }

    /**
     * Also counts EXPANDING as saving.
     */
    static boolean isSaving(final ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == SAVING || status == EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * A loader is left running while the status is SAVING, so a save in progress is not marked
     * cancelled. An active expander is cancelled whatever the status.
     */
    @Override
    public void onDestroy() {
        if (status != SAVING) {
            if (loader != null) {
                if (loader.isRunning() || loader.isPending()) {
                    loader.state = PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }

        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    /**
     * IntentService delivers intents to this method one at a time on its worker thread, so LOAD,
     * EXPAND and SAVE never overlap within one instance.
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The one-day default (1000*60*60*24 = 86,400,000 ms) applies only when the extra
                // is absent; createLoadIntent always sends 0.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);

                // A missing or empty filename skips loading and is reported as ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                    // one more check for cancellation once loading has finished
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    } else if (playlist != null) {
                        if (playlist != null) {
                            final Intent intentToBeBroadcast = new Intent();
                            intentToBeBroadcast.setAction("com.lanvotix.alfiyahmp3full.Audio206048.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            intentToBeBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            intentToBeBroadcast.putExtra(EXTRA_FILENAME, filename);
                            intentToBeBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(intentToBeBroadcast);
                        }
                    } else {
                        // The status extra tells receivers why: STALE, NOT_FOUND or ERROR_LOADING,
                        // as set by loadPlaylist.
                        final Intent intentToBeBroadcast = new Intent();
                        intentToBeBroadcast.setAction("com.lanvotix.alfiyahmp3full.Audio206048.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        intentToBeBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        intentToBeBroadcast.putExtra(EXTRA_STATUS, status.name());
                        intentToBeBroadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(intentToBeBroadcast);
                    }

                } else {
                    setStatus(ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(EXPANDING);
                // Expanding always starts from the static current playlist; if nothing has been
                // loaded or set, it fails with ERROR_EXPANDING.
                final Playlist playlist = currentPlaylist;

                if (playlist != null) {
                    final String playlistId = playlist.id;
                    // Each resource id defaults to 0 when its extra is absent.
                    final int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A save follows only when the flag is set and the filename is not the empty
                    // string. A null filename still passes this test; savePlaylist then rejects it
                    // and reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist expanded = null;

                    // A cancel that arrived earlier stops the work before any resources are read.
                    if (cancelled) {
                        setStatus(CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        final Resources resources = getResources();

                        if (resources != null) {
                            // add the tracks from all resource arrays to the current playlist
                            expander = new PlaylistExpander(playlist.id, playlist.title);

                            if (expander != null) {
                                final String[] files = resources.getStringArray(filesResourceId);
                                final String[] titles = resources.getStringArray(titlesResourceId);
                                final String[] descriptions = resources.getStringArray(descriptionsResourceId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResourceId);
                                // The expanded playlist keeps the current one's author, description,
                                // category and artwork.
                                expander.author = playlist.author;
                                expander.description = playlist.description;
                                expander.category = playlist.category;
                                expander.artwork = playlist.artwork;
                                expanded = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Cancellation takes priority over a built playlist, so a result finished
                    // after a cancel is dropped.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expanded != null) {
                        setStatus(EXPANDED);
                        AudioService.onPlaylistExpanded(expanded);

                        if (expanded != null) {
                            final Intent intentToBeBroadcast = new Intent();
                            intentToBeBroadcast.setAction("com.lanvotix.alfiyahmp3full.Audio206048.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            intentToBeBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expanded;
                            intentToBeBroadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                            broadcastManager.sendBroadcast(intentToBeBroadcast);
                        }

                        // savePlaylist then replaces the EXPANDED status with SAVING, and then
                        // with SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expanded, filename);
                        }
                    } else {
                        setStatus(ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(SAVING);

                // Saves whatever playlist is currently static-shared; a null playlist or missing
                // filename ends as ERROR_SAVING.
                final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // already handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread when the intent arrives, before it is queued for the worker. This
     * lets a cancel reach work already running in onHandleIntent. The cancel intent is still
     * passed to super, so it is queued and later ignored.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (loader != null) {
                    loader.state = PlaylistLoader.LoaderState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                // Stop the currently running instance of this service.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

}
