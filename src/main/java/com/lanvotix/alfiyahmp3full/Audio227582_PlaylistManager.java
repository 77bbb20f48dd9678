/*
 * A background service that loads, expands and saves one in-memory playlist, handling queued
 * Intents one at a time on a worker thread through onHandleIntent. Each step records a
 * PlaylistStatus in the volatile status field and in private shared preferences. This lets the
 * static helpers getStatus, isLoading, isSaving and isExpanding read progress from any
 * ContextWrapper. Results go out as local broadcasts carrying the filename, the playlist id or the
 * status name. The playlist from a load or expand is kept in the static currentPlaylist, so EXPAND
 * and SAVE requests work on whatever a load or setCurrentPlaylist last put there. A CANCEL intent
 * is acted on in onStartCommand on the main thread by flagging and cancelling the running loader
 * or expander.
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

public class Audio227582_PlaylistManager extends IntentService
{
    /**
     * Actions and broadcasts are built on ACTION_PREFIX and extras on EXTRA_PREFIX, so senders and
     * receivers must use these constants; the two prefixes differ, so an extra key cannot be
     * rebuilt from the action prefix returned by getActionPrefix.
     */
    private static final String   ACTION_PREFIX                   = "com.lanvotix.alfiyahmp3full.Audio227582.PlaylistManager.";
    private static final String   EXTRA_PREFIX                    = "com.lanvotix.alfiyahmp3full.PlaylistManager.";
    /**
     * The preferences file holds only the STATUS key and outlives each service instance, so
     * getStatus reports the last status set even after the service has stopped.
     */
    private static final String   PREFS_NAME                      = "com.lanvotix.alfiyahmp3full.Audio227582.PlaylistManager";
    private static final String   ACTION_LOAD                     = ACTION_PREFIX + "action.LOAD";
    private static final String   ACTION_EXPAND                   = ACTION_PREFIX + "action.EXPAND";
    private static final String   ACTION_SAVE                     = ACTION_PREFIX + "action.SAVE";
    private static final String   ACTION_CANCEL                   = ACTION_PREFIX + "action.CANCEL";
    private static final String   BCAST_PLAYLIST_LOADED           = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String   BCAST_PLAYLIST_NOT_LOADED       = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String   BCAST_PLAYLIST_EXPANDED         = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String   BCAST_PLAYLIST_SAVED            = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String   BCAST_ERROR                     = ACTION_PREFIX + "broadcast.ERROR";
    private static final String   EXTRA_FILENAME                  = EXTRA_PREFIX + "extra.FILENAME";
    private static final String   EXTRA_PLAYLIST_ID               = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String   EXTRA_STATUS                    = EXTRA_PREFIX + "extra.STATUS";
    private static final String   EXTRA_MAX_AGE_MILLISECS         = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String   EXTRA_FILES_RES_ID              = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String   EXTRA_TITLES_RES_ID             = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String   EXTRA_DESCRIPTIONS_RES_ID       = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String   EXTRA_TRACK_TYPES_RES_ID        = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String   EXTRA_SAVE_AFTER_EXPANDING      = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private static final String   STATUS                          = "STATUS";
    /**
     * Static, so the playlist survives after IntentService stops an instance once its queue is
     * empty; it is replaced only by a successful load or expand, or by setCurrentPlaylist.
     */
    private static Playlist      currentPlaylist                 = null;

    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the worker thread and polls them.
     */
    private volatile PlaylistStatus      status                  = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader  loader                  = null;
    private volatile Playlist.PlaylistExpander expander               = null;
    /**
     * Assigned in onCreate; every broadcast goes through it, so nothing may broadcast before
     * onCreate has run.
     */
    private LocalBroadcastManager broadcastManager             = null;
    private volatile boolean             cancelled               = false;

    /**
     * Creates an Intent for loading a playlist by filename, with no age limit.
     * @param filename the name of the playlist file to load
     */
    static Intent createLoadIntent(Context context, final String filename)
    {
        final Intent intent = new Intent(
                Audio227582_PlaylistManager.ACTION_LOAD, null, context, Audio227582_PlaylistManager.class);
        intent.putExtra(Audio227582_PlaylistManager.EXTRA_FILENAME, filename);
        // The 0 is written explicitly because onHandleIntent falls back to DateUtils.DAY_IN_MILLIS
        // when the extra is absent, and 0 turns the age check off.
        intent.putExtra(Audio227582_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Loads a playlist.
     * @param filename the name of the file to load
     * @param maxAgeMillis the maximum number of milliseconds that a file may be
     * since last modification in order to be loaded; 0 or less for no limit
     * @return the loaded {@link Playlist} or null if the file was not loaded
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis)
    {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null)
        {
            try
            {
                // The time is taken before the load so that a slow load does not count against the
                // file's age.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                // If the loader was cancelled or failed, nothing more is done here: playlist stays
                // null and status stays LOADING, and onHandleIntent sorts out which case applies.
                if (!loader.isCancelled() && !loader.hasFailed())
                {
                    // Example: timestamp 90,000,000 ms before now with maxAgeMillis 86,400,000
                    // gives age 90,000,000, which is above the limit, so the result is STALE. A
                    // timestamp later than now gives a negative age, which is also STALE while a
                    // limit is set.
                    long age = now - loader.timestamp;
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis))
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else
                    {
                        playlist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before onHandleIntent stores the playlist in
                        // currentPlaylist and sends the loaded broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            }
            catch (FileNotFoundException e)
            {
                // FileNotFoundException is a subclass of IOException, so this handler must stay
                // ahead of the general one for a missing file to report NOT_FOUND rather than
                // ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }


    /**
     * Returns a {@link PlaylistStatus} representing the status of the service,
     * as last recorded in shared preferences.
     */
    static PlaylistStatus getStatus(final android.content.ContextWrapper parent)
    {
        // Falls back to UNKNOWN when the preferences file has never been written.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = parent.getSharedPreferences(Audio227582_PlaylistManager.PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS))
        {
            final String statusString = prefs.getString(Audio227582_PlaylistManager.STATUS, PlaylistStatus.UNKNOWN.name());
            // valueOf throws IllegalArgumentException for a string that names no constant; stored
            // values come from status.name() in setStatus, so they match as long as the enum
            // constants keep their names.
            status = PlaylistStatus.valueOf(statusString);
        }
        return status;
    }

    public Audio227582_PlaylistManager() {
        super("Audio227582_PlaylistManager");
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Sets the playlist held in memory.
     * @param playlist
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        // Lets callers supply the playlist that a later EXPAND or SAVE intent will use, without a
        // load.
        currentPlaylist = playlist;
    }

    /**
     * Saves a playlist and broadcasts the result.
     * @param playlist the playlist to save
     * @param filename the name of the file to save
     */
    private void savePlaylist(final Playlist playlist, final String filename)
    {
        // An empty or null filename or a null playlist ends as ERROR_SAVING with an error
        // broadcast; an empty filename is still put into that broadcast, a null one is left out.
        if (playlist == null || filename == null || "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else
        {
            setStatus(PlaylistStatus.SAVING);
            // The new loader replaces the loader field, and onDestroy leaves it alone while status
            // is SAVING, so shutdown does not mark a save in progress as cancelled.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) return;
            try
            {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                final Intent intent = new Intent();
                // The saved broadcast carries only the filename, not the playlist id.
                intent.setAction(BCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(intent);
            }
            catch (final IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    private void setStatus(final PlaylistStatus status)
    {
        this.status = status;
        final SharedPreferences prefs = getSharedPreferences(Audio227582_PlaylistManager.PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null)
        {
            final SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null)
            {
                prefsEditor.putString(Audio227582_PlaylistManager.STATUS, status.name());
                // commit writes synchronously, so a getStatus call made right after this returns
                // already sees the new value.
                prefsEditor.commit();
            }
        }
    }

    private void broadcastError(final String filename, final String playlistId)
    {
        final Intent intent = new Intent();
        intent.setAction(Audio227582_PlaylistManager.BCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The error broadcast reads the status field, so callers must call setStatus with the
        // failure status before calling this.
        intent.putExtra(Audio227582_PlaylistManager.EXTRA_STATUS, status.name());
        if (filename != null)
        {
            intent.putExtra(Audio227582_PlaylistManager.EXTRA_FILENAME, filename);
        }
        if (playlistId != null)
        {
            intent.putExtra(Audio227582_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * @return the currently loaded or expanded playlist or null if no
     * playlist is currently in memory
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(final android.content.ContextWrapper parent) {
        return getStatus(parent) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(final android.content.ContextWrapper parent) {
        final PlaylistStatus status = getStatus(parent);
        // EXPANDING counts here and in isSaving, so during an expand isExpanding, isLoading and
        // isSaving all return true.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(final android.content.ContextWrapper parent) {
        final PlaylistStatus status = getStatus(parent);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // The loader is cancelled on shutdown only while it is pending or running and no save is
        // under way; the expander is cancelled whenever it is pending or running.
        if (status != PlaylistStatus.SAVING
                && loader != null
                && (loader.isPending() || loader.isRunning()))
        {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null
                && (expander.isPending() || expander.isRunning()))
        {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                // LOADING is recorded before the filename is checked, so a rejected request still
                // moves through LOADING to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // With no age extra the limit is one day; intents from createLoadIntent always
                // pass 0, which means no limit.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (filename == null || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else
                {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked before the result, so a playlist that finished
                    // loading is still discarded if CANCEL arrived meanwhile.
                    if (cancelled
                            || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null)
                    {
                        if (playlist != null)
                        {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(Audio227582_PlaylistManager.BCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced only on this success path; a failed or
                            // cancelled load keeps the previous playlist in memory.
                            Audio227582_PlaylistManager.currentPlaylist = playlist;
                            broadcastIntent.putExtra(Audio227582_PlaylistManager.EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(Audio227582_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                    else
                    {
                        // Status here is STALE, NOT_FOUND or ERROR_LOADING. LOADING left by a
                        // loader that stopped with an error becomes ERROR_LOADING.
                        if (status == PlaylistStatus.LOADING)
                        {
                            setStatus(PlaylistStatus.ERROR_LOADING);
                        }
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(Audio227582_PlaylistManager.BCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status name is read after the LOADING fix-up above, so receivers get
                        // STALE, NOT_FOUND or ERROR_LOADING.
                        broadcastIntent.putExtra(Audio227582_PlaylistManager.EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(Audio227582_PlaylistManager.EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist playlistToExpand = Audio227582_PlaylistManager.currentPlaylist;
                if (playlistToExpand != null)
                {
                    final String playlistId = playlistToExpand.id;
                    // A missing resource id defaults to 0, which is not a valid resource id, so
                    // getStringArray would throw Resources.NotFoundException; callers must supply
                    // all four ids.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the flag and a filename other than the empty string; a null
                    // filename passes this test, and savePlaylist then rejects it with
                    // ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist expandedPlaylist;
                    // A cancel that arrived before expansion started ends the request here, with
                    // CANCELLED_EXPANDING and no expander created.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                        return;
                    }
                    else if (playlistToExpand != null)
                    {
                        final Resources resources = getResources();
                        if (resources != null)
                        {
                            // The expander starts from the current playlist's id and title, and
                            // the lines below copy its description, category, author and artwork,
                            // so the expanded playlist keeps the same metadata.
                            expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
                            if (expander != null)
                            {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                expander.description = playlistToExpand.description;
                                expander.category = playlistToExpand.category;
                                expander.author = playlistToExpand.author;
                                expander.artwork = playlistToExpand.artwork;
                                // The four resource arrays are passed together to addTracks, and
                                // build returns the expanded playlist that replaces the current
                                // one.
                                expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                            else
                            {
                                expandedPlaylist = null;
                            }
                        }
                        else
                        {
                            expandedPlaylist = null;
                        }
                    }
                    else
                    {
                        expandedPlaylist = null;
                    }
                    // A cancel during expansion overrides a playlist that was already built, so it
                    // is neither stored nor broadcast.
                    if (expander != null && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (expandedPlaylist != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the expanded playlist before currentPlaylist is
                        // replaced and the expanded broadcast goes out.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null)
                        {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(Audio227582_PlaylistManager.BCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            Audio227582_PlaylistManager.currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(Audio227582_PlaylistManager.EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        if (saveAfterExpanding)
                        {
                            // The save runs after the expanded broadcast, so status moves from
                            // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else
                {
                    // Without a current playlist there is nothing to expand, so the error
                    // broadcast carries neither filename nor playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        }
        else if (ACTION_SAVE.equals(action))
        {
            setStatus(PlaylistStatus.SAVING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // SAVE always writes the static current playlist; if none is held, savePlaylist
            // reports ERROR_SAVING.
            final Playlist playlist = Audio227582_PlaylistManager.currentPlaylist;
            savePlaylist(playlist, filename);
        }
        else if (ACTION_CANCEL.equals(action))
        {
            // cancellation is handled in onStartCommand
        }
    }
}

/**
 * Runs on the main thread, so a CANCEL reaches a load or expand that onHandleIntent is running on
 * the worker thread instead of waiting in the queue behind it.
 */
@Override
public int onStartCommand(final Intent intent, final int flags, final int startId)
{
    if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
    {
        // The flag catches a cancel that arrives before loader or expander exist; the direct
        // cancels below stop work that is already running.
        cancelled = true;
        if (loader != null)
        {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null)
        {
            expander.cancel();
        }
        stopSelf();
    }
    // The superclass call still queues the CANCEL intent, so it reaches onHandleIntent in turn.
    return super.onStartCommand(intent, flags, startId);
}

}
