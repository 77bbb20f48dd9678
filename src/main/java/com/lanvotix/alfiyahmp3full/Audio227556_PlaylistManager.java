/*
 * Runs playlist work on the IntentService worker thread, one queued intent at a time: LOAD reads a
 * stored playlist through PlaylistLoader, EXPAND rebuilds the shared playlist with tracks from
 * string-array resources through PlaylistExpander, and SAVE writes the shared playlist to a file.
 * The static currentPlaylist links these steps: LOAD and EXPAND replace it, while EXPAND and SAVE
 * read it. Each step records a PlaylistStatus both in a field and in private SharedPreferences, so
 * the static getStatus and is... helpers can be queried without a service instance. Results go out
 * as local broadcasts that carry the filename, the playlist id or the status name. CANCEL is
 * intercepted in onStartCommand on the main thread, where it sets a flag and cancels whichever
 * loader or expander the worker thread is using.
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

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio227556_PlaylistManager extends IntentService {

    // Intent actions
    private static final String Intent_Action_Prefix = "com.lanvotix.alfiyahmp3full.Audio227556.PlaylistManager.";

    /**
     * onHandleIntent matches the incoming action against these with equals; CANCEL is also matched
     * in onStartCommand before the intent is queued.
     */
    private static final String Intent_Action_LOAD = Intent_Action_Prefix + "action.LOAD";
    private static final String Intent_Action_EXPAND = Intent_Action_Prefix + "action.EXPAND";
    private static final String Intent_Action_SAVE = Intent_Action_Prefix + "action.SAVE";
    private static final String Intent_Action_CANCEL = Intent_Action_Prefix + "action.CANCEL";

    // Variables for Intent extras parameters
    private static final String Intent_Extra_Prefix = "com.lanvotix.alfiyahmp3full.PlaylistManager.extra.";
    /**
     * When absent, the resource-id extras read as 0 and MAX_AGE_MILLISECS reads as the one-day
     * default; a MAX_AGE_MILLISECS of 0 turns off the age check.
     */
    private static final String Intent_Extra_FILENAME = Intent_Extra_Prefix + "FILENAME";
    private static final String Intent_Extra_MAX_AGE_MILLISECS = Intent_Extra_Prefix + "MAX_AGE_MILLISECS";
    private static final String Intent_Extra_FILES_RES_ID = Intent_Extra_Prefix + "FILES_RES_ID";
    private static final String Intent_Extra_TITLES_RES_ID = Intent_Extra_Prefix + "TITLES_RES_ID";
    private static final String Intent_Extra_DESCRIPTIONS_RES_ID = Intent_Extra_Prefix + "DESCRIPTIONS_RES_ID";
    private static final String Intent_Extra_TRACK_TYPES_RES_ID = Intent_Extra_Prefix + "TRACK_TYPES_RES_ID";
    private static final String Intent_Extra_SAVE_AFTER_EXPANDING = Intent_Extra_Prefix + "SAVE_AFTER_EXPANDING";
    private static final String Intent_Extra_STATUS = Intent_Extra_Prefix + "STATUS";
    private static final String Intent_Extra_PLAYLIST_ID = Intent_Extra_Prefix + "PLAYLIST_ID";

    //	Variables for Intent broadcast actions
    private static final String Intent_Broadcast_Prefix = Intent_Action_Prefix + "broadcast.";
    /**
     * These are sent through LocalBroadcastManager, so only receivers registered in the same
     * process get them, and each one carries CATEGORY_DEFAULT.
     */
    private static final String Intent_Broadcast_PLAYLIST_LOADED = Intent_Broadcast_Prefix + "PLAYLIST_LOADED";
    private static final String Intent_Broadcast_PLAYLIST_NOT_LOADED = Intent_Broadcast_Prefix + "PLAYLIST_NOT_LOADED";
    private static final String Intent_Broadcast_PLAYLIST_SAVED = Intent_Broadcast_Prefix + "PLAYLIST_SAVED";
    private static final String Intent_Broadcast_ERROR = Intent_Broadcast_Prefix + "ERROR";
    private static final String Intent_Broadcast_PLAYLIST_EXPANDED = Intent_Broadcast_Prefix + "PLAYLIST_EXPANDED";

    // Settings
    private static final String Settings_Name = "com.lanvotix.alfiyahmp3full.Audio227556.PlaylistManager";
    /**
     * Key under which setStatus stores the enum name; getStatus turns it back into a
     * PlaylistStatus with valueOf.
     */
    private static final String Settings_STATUS = "STATUS";

    // Default values
    private static final long Default_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000; // 	default age limit = 1 Day

    // Objects & variables
    private static Playlist currentPlaylist;
    /**
     * broadcastError and the NOT_LOADED broadcast read this field, so setStatus must run before
     * them. The volatile fields cross threads: the worker writes status and the loader and
     * expander fields, and onStartCommand and onDestroy read them on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL intent and never cleared, so every later LOAD or EXPAND handled by the
     * same instance ends as cancelled.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * Kept in fields so onStartCommand and onDestroy can cancel the loader or expander that the
     * worker is using; each new operation replaces the previous object.
     */
    private volatile PlaylistLoader playlistLoader;
    private volatile PlaylistExpander playlistExpander;

    public Audio227556_PlaylistManager() {
        // The name is given to the worker thread that IntentService creates.
        super("Audio227556_PlaylistManager");
    }

    /**
     * Sends a max age of 0, which makes loadPlaylist skip the staleness check and accept a file of
     * any age; the one-day default applies only when the extra is absent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent playlistIntent = new Intent(Intent_Action_LOAD, null, context, Audio227556_PlaylistManager.class);
        playlistIntent.putExtra(Intent_Extra_FILENAME, filename);
        playlistIntent.putExtra(Intent_Extra_MAX_AGE_MILLISECS, 0L);
        return playlistIntent;
    }

    /**
     * Returns null when the file is stale, missing or unreadable, or when the loader was cancelled
     * or failed. A cancel leaves the status as the caller set it; a failure sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        // Stored in the field before loading starts, so a CANCEL arriving on the main thread can
        // mark this loader cancelled while load is running.
        playlistLoader = new PlaylistLoader();
        try {
            if (playlistLoader != null) {
                // The clock is read before load runs, so the age is measured from the moment
                // loading began.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (!(playlistLoader.isCancelled() || playlistLoader.hasFailed())) {
                    long age = now - playlistLoader.timestamp;
                    // Example: with maxAgeMillis 86,400,000 and a timestamp 90,000,000 ms before
                    // now, age exceeds the limit and the result is STALE; a timestamp later than
                    // now gives a negative age and is also STALE; a maxAgeMillis of 0 or below
                    // skips both tests.
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistLoader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is notified here, before onHandleIntent checks for a
                        // cancel, so it can receive a playlist that is then reported as
                        // CANCELLED_LOADING.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (playlistLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
        } catch (FileNotFoundException e) {
            // FileNotFoundException is caught ahead of its superclass IOException, so a missing
            // file gets NOT_FOUND rather than ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Reads the persisted value rather than the instance field, so it returns whatever the last
     * setStatus stored, or UNKNOWN if nothing has been stored yet.
     */
    static PlaylistStatus getStatus(ContextWrapper w) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = w.getSharedPreferences(Settings_Name, Context.MODE_PRIVATE);
        if (settings != null && settings.contains(Settings_STATUS)) {
            status = PlaylistStatus.valueOf(settings.getString(Settings_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getActionPrefix() {
        return Intent_Action_Prefix;
    }

    /**
     * Lets other code set the playlist that EXPAND and SAVE work on without running LOAD.
     */
    static void setSharedPlaylist(Playlist playlistToShare) {
        Audio227556_PlaylistManager.currentPlaylist = playlistToShare;
    }

    /**
     * A null playlist or a null or empty filename falls through to ERROR_SAVING and an error
     * broadcast; success reports SAVED, broadcasts PLAYLIST_SAVED with the filename and returns
     * early so the error path is skipped.
     */
    private void savePlaylist(Playlist playlistToSave, String filename) {
        if (playlistToSave != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new PlaylistLoader(playlistToSave);
            if (playlistLoader == null) {
                return;
            }
            try {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(Intent_Broadcast_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(Intent_Extra_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcastIntent);
                return;
            } catch (IOException e) {
                // After the trace is printed, control falls through to the ERROR_SAVING path
                // below.
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit writes synchronously, so a getStatus call made after this returns sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences settings = getSharedPreferences(Settings_Name, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(Settings_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Always reports the current status field, so callers set the failure status first; the
     * filename and the id are added only when they are not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(Intent_Broadcast_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(Intent_Extra_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(Intent_Extra_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(Intent_Extra_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getSharedPlaylist() {
        return (currentPlaylist);
    }

    static boolean isExpanding(ContextWrapper w) {
        return getStatus(w) == PlaylistStatus.EXPANDING;
    }

    /**
     * These checks see only the last recorded step: after a save completes, the stored value is
     * SAVED, and isSavingOrExpanding returns false.
     */
    static boolean isLoadingOrExpanding(ContextWrapper w) {
        PlaylistStatus status = getStatus(w);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper w) {
        PlaylistStatus status = getStatus(w);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here because onCreate runs before any intent is delivered; every broadcast in
        // this service goes through this instance.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running loader is cancelled unless a save is in progress
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null) {
                if (playlistLoader.isRunning()) {
                    playlistLoader.state = PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        // The expander is cancelled whatever the status, including during a save that follows an
        // expand.
        if (playlistExpander != null) {
            if (playlistExpander.isPending() || playlistExpander.isRunning()) {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (Intent_Action_LOAD.equals(action)) {
                // LOADING is recorded before the filename is checked, so isLoadingOrExpanding
                // reports true for the whole attempt.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(Intent_Extra_FILENAME);
                final long maxAgeInMillis;
                // createLoadIntent always sends 0, which disables the age check; only intents
                // without this extra get the one-day limit.
                maxAgeInMillis = intent.getLongExtra(Intent_Extra_MAX_AGE_MILLISECS, Default_MAX_AGE_MILLISECS);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeInMillis);
                    // The cancel test comes before the result test, so a CANCEL that arrives after
                    // the file was read still ends as CANCELLED_LOADING with no LOADED broadcast;
                    // an expander cancelled earlier in this instance also counts.
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            // Broadcast load successful event
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(Intent_Broadcast_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Only a successful load replaces the shared playlist; a failed or
                            // cancelled load leaves the previous one in place.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(Intent_Extra_FILENAME, filename);
                            broadcastIntent.putExtra(Intent_Extra_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // Broadcast load unsuccessful event
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(Intent_Broadcast_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is STALE, NOT_FOUND or ERROR_LOADING.
                        broadcastIntent.putExtra(Intent_Extra_STATUS, status.name());
                        broadcastIntent.putExtra(Intent_Extra_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // A null or empty filename fails here without creating a loader.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (Intent_Action_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                String playlistId = null;
                // EXPAND needs a shared playlist from an earlier LOAD or setSharedPlaylist;
                // without one it ends as ERROR_EXPANDING, and the error broadcast has neither
                // filename nor id.
                if (currentPlaylist != null) {
                    playlistId = currentPlaylist.id;
                    final int filesResId = intent.getIntExtra(Intent_Extra_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(Intent_Extra_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(Intent_Extra_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(Intent_Extra_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(Intent_Extra_FILENAME);
                    boolean saveAfterExpanding = false;
                    // The save flag is read only when the filename is not empty; a null filename
                    // still reads it, and savePlaylist then takes its error path.
                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra(Intent_Extra_SAVE_AFTER_EXPANDING, false);
                    }
                    // A cancel that has already arrived ends the work before any resource is read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    } else if (currentPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The id and title, followed by the author, category, description and
                            // artwork, come from the current playlist, so the built playlist keeps
                            // that metadata and gains the tracks from the four resource arrays.
                            playlistExpander = new PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
                            if (playlistExpander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                playlistExpander.author = currentPlaylist.author;
                                playlistExpander.category = currentPlaylist.category;
                                playlistExpander.description = currentPlaylist.description;
                                playlistExpander.artwork = currentPlaylist.artwork;
                                playlist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Tested before the result, so an expander cancelled during addTracks or build
                    // reports CANCELLED_EXPANDING even if it produced a playlist.
                    if (playlistExpander != null && (playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // Receives the newly built playlist, while currentPlaylist is replaced
                        // only below.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            // Broadcast expand successful event
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(Intent_Broadcast_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared playlist is replaced before any save, so SAVE intents
                            // queued later see the expanded version.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(Intent_Extra_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        if (saveAfterExpanding) {
                            // The save runs in the same worker call, after the EXPANDED broadcast,
                            // and its own status overwrites EXPANDED.
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (Intent_Action_SAVE.equals(action)) {
                // SAVING is set here and again inside savePlaylist; a null shared playlist leads
                // to ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(Intent_Extra_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (Intent_Action_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so a CANCEL can act while
        // onHandleIntent is still busy with an earlier intent.
        if (intent != null) {
            String action = intent.getAction();
            if (Intent_Action_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // stopSelf leads to onDestroy, which repeats the cancellation.
                stopSelf();
            }
        }
        // Every intent, CANCEL included, is passed to the superclass and queued for
        // onHandleIntent, where CANCEL does nothing further.
        return super.onStartCommand(intent, flags, startId);
    }

}
