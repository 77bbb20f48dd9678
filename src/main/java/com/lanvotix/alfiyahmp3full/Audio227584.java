/*
 * Shows a list of audio tracks, plays them through a bound player service and tracks their
 * download state through a bound cache service. The playlist is built at once from four track
 * resource arrays, or, when those arrays need expanding, is loaded, expanded and saved by the
 * playlist manager service. That service hands the result back through its static shared playlist,
 * and a local broadcast tells the activity to pick it up. Clicks, context-menu items and
 * options-menu items become intents to the player, the cache service or the ringtone service.
 * Services are bound and receivers are registered in onStart, and both are released in onStop.
 * Playback is stopped when the user leaves the screen, when it is paused without a rotation, or
 * when it is destroyed outside a configuration change.
 */
package com.lanvotix.alfiyahmp3full;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio227584 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        public AudioCacheServiceReceiver()
        {
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Registered in onStart on the local broadcast manager for its five action constants, and
     * unregistered in onStop. It reacts only while the player service is playing this activity's
     * playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        /**
         * The action strings must match the ones the player broadcasts, because the IntentFilter
         * built in onStart matches on these constants exactly.
         */
        public static final String NOW_PLAYING_TEXT_CHANGED = "com.lanvotix.alfiyahmp3full.broadcast.NOW_PLAYING_TEXT_CHANGED";
        public static final String POSITION_CHANGED = "com.lanvotix.alfiyahmp3full.broadcast.POSITION_CHANGED";
        public static final String STATE_CHANGED = "com.lanvotix.alfiyahmp3full.broadcast.STATE_CHANGED";
        public static final String TRACK_CHANGED = "com.lanvotix.alfiyahmp3full.broadcast.TRACK_CHANGED";
        public static final String ERROR = "com.lanvotix.alfiyahmp3full.broadcast.ERROR";

        public AudioServiceReceiver()
        {
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Without this guard, broadcasts about another activity's playlist would redraw this
            // list and move this seek bar.
            if (!isPlayingThisPlaylist())
                return;

            // On a state change every row is rebound, so each row can show play or pause markers
            // that match the player's new state. The state and player-type extras are read here
            // but are not passed on.
            if (STATE_CHANGED.equals(action))
            {
                String state = intent.getStringExtra("com.lanvotix.alfiyahmp3full.extra.STATE");
                int playerType = intent.getIntExtra("com.lanvotix.alfiyahmp3full.extra.PLAYER_TYPE", 0);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }

            else if (POSITION_CHANGED.equals(action))
            {
                // Position updates are dropped while no seek bar is held. A missing position extra
                // counts as 0, which moves the bar to the start and shows the formatted time for
                // zero.
                if (seekBar != null)
                {
                    int position = intent.getIntExtra("com.lanvotix.alfiyahmp3full.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);

                    // The time view is looked up once and cached in the field. Later broadcasts
                    // reuse it, and if the layout has no such view the text is skipped.
                    if (currentTimeView == null)
                        currentTimeView = (TextView)findViewById(R.id.time_current);
                    if (currentTimeView != null)
                        currentTimeView.setText(TimeFormatter.format(position));
                }
            }

            else if (NOW_PLAYING_TEXT_CHANGED.equals(action))
            {
            }

            else if (TRACK_CHANGED.equals(action))
            {
            }

            else if (ERROR.equals(action))
            {
                // The message goes through setStatusText, so it also lands in statusText. That
                // lets onSaveInstanceState carry it across recreation, and onCreate puts it back
                // in the title view.
                String errorMessage = intent.getStringExtra("com.lanvotix.alfiyahmp3full.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                {
                    setStatusText(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        /**
         * Action strings for broadcasts from the ringtone service. onStart registers this receiver
         * for exactly these two, so they must match what that service sends.
         */
        public static final String RINGTONE_SET = "com.lanvotix.alfiyahmp3full.SetRingtoneService.RINGTONE_SET";
        public static final String ERROR = "com.lanvotix.alfiyahmp3full.SetRingtoneService.ERROR";

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (RINGTONE_SET.equals(action))
            {
            }
            else if (ERROR.equals(action))
            {
            }
        }
    }

    /**
     * Handles the playlist manager's answers to the LOAD, EXPAND and SAVE requests this activity
     * sends. The playlist itself is not in the intent: it is read from
     * Audio227584_PlaylistManager.getSharedPlaylist().
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        public PlaylistManagerReceiver()
        {
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.lanvotix.alfiyahmp3full.Audio227584.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // This is decided before the playlist field is replaced. The service gets the new
                // playlist only when it has none or when it plays the same playlist as the one
                // this activity showed until now.
                boolean syncAudioService = false;

                if (audioService != null)
                {
                    Playlist servicePlaylist = audioService.getPlaylist();

                    if (servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist))
                        syncAudioService = true;
                }

                // The current repeat and shuffle settings are read from preferences and defaults,
                // then written onto the loaded playlist. The user's present choice wins over
                // whatever modes the loaded object carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist sharedPlaylist = Audio227584_PlaylistManager.getSharedPlaylist();

                // A missing shared playlist leaves the list, the service and the saved file
                // untouched.
                if (sharedPlaylist != null)
                {
                    playlist = sharedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Order matters here. syncServicePlaylist first copies the service's current
                    // index and saved position onto the new playlist and hands it to the service.
                    // Then refreshList rebinds the adapter, which may auto-play. Finally
                    // savePlaylist writes the result back through the manager.
                    syncServicePlaylist(playlist);

                    refreshList();

                    savePlaylist();

                    // The service gets the new object only when it was idle or on this same
                    // playlist. A service playing another activity's list keeps it.
                    if (syncAudioService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
            }
            else if ("com.lanvotix.alfiyahmp3full.Audio227584.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // Expand the playlist
                expandPlaylist();
            }
            else if ("com.lanvotix.alfiyahmp3full.Audio227584.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // This mirrors the LOADED branch except that it does not call savePlaylist. The
                // EXPAND request already carries SAVE_AFTER_EXPANDING, so the manager saves on its
                // own.
                boolean syncAudioService = false;

                if (audioService != null)
                {
                    Playlist servicePlaylist = audioService.getPlaylist();

                    if (servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist))
                        syncAudioService = true;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist sharedPlaylist = Audio227584_PlaylistManager.getSharedPlaylist();

                if (sharedPlaylist != null)
                {
                    playlist = sharedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();

                    if (syncAudioService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }

                // The refresh spinner started by expandPlaylist is stopped even when no shared
                // playlist came back, so it never keeps spinning after the answer arrives.
                stopRefreshAnimation();
            }
            else if ("com.lanvotix.alfiyahmp3full.Audio227584.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.lanvotix.alfiyahmp3full.Audio227584.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The STATUS extra holds a PlaylistStatus constant name. valueOf throws
                // IllegalArgumentException for any name that is not a constant. Only a failed
                // expansion needs UI work, because it must stop the spinner that expandPlaylist
                // started; load and save errors change nothing on screen.
                String statusString = intent.getStringExtra("com.lanvotix.alfiyahmp3full.PlaylistManager.extra.STATUS");
                if (statusString != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status)
                    {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                        {
                            break;
                        }
                        case ERROR_EXPANDING:
                        {
                            stopRefreshAnimation();
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Runs off the main thread and reconciles, for each playlist item, what the cache service
     * records with the files on disk and with the player's state. The returned flag tells
     * onPostExecute whether the list must be redrawn. doInBackground dereferences activity without
     * a check, so the field must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Boolean>
    {
        Audio227584 activity;

        @Override
        protected final Boolean doInBackground(Object ... params)
        {
            boolean changed = false;

            // With no playlist or no bound cache service there is nothing to reconcile, and the
            // task returns false.
            if (activity.playlist != null && activity.cacheService != null)
            {
                // cacheEnabled decides whether a cached file can count as available at all.
                // downloadEnabled decides whether queued downloads may be started on this pass.
                boolean cacheEnabled = NetworkState.isAvailable();
                boolean downloadEnabled = NetworkState.isConnected();

                if (activity.audioService != null)
                {
                    // When the service plays another playlist, the current item is
                    // AudioItem.empty(). isSamePlaylist also guards each later use of
                    // isCurrentItem, so no item of this list is treated as playing.
                    boolean isSamePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = isSamePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();

                    // The loop also ends early once the task is cancelled, which onStop does, so a
                    // long playlist does not keep working after the activity stops.
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item == null)
                            continue;

                        String path = item.uri;

                        boolean isCurrentItem = item.matches(currentItem);

                        // Only items the cache already knows are reconciled here. The playing and
                        // paused status below is still written for the current item even if the
                        // cache had no record of it.
                        if (activity.cacheService.hasItem(path))
                        {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(path);

                            // The record says available, so the file is checked. If caching is off
                            // or the file is gone, the record is corrected to unavailable.
                            if (cacheItem.available)
                            {
                                // Verify that the file is actually available. First check the cache for global enable/disable, then check the actual file
                                boolean actuallyAvailable = cacheEnabled && activity.hasCachedFile(cacheItem.fileName);

                                if (!actuallyAvailable)
                                {
                                    activity.cacheService.setAvailable(path, false);
                                    changed = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                // The item was marked as downloaded but not as available
                                boolean actuallyAvailable = cacheEnabled && activity.hasCachedFile(cacheItem.fileName);

                                if (actuallyAvailable)
                                {
                                    activity.cacheService.setAvailable(path, true);
                                }
                                else // not actually available and was downloaded ... so its status is wrong
                                {
                                    activity.cacheService.setStatus(path, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }

                            CacheItem.CacheState state = cacheItem.state;

                            // Try downloading any items that are marked as queued
                            if (downloadEnabled && state == CacheItem.CacheState.QUEUED)
                            {
                                if (item.isDownloadable() && !item.type.isLiveStream())
                                    activity.cacheService.enqueueDownload(item.uri);
                            }
                            // Any items that are playing/streaming but are not current, mark as stopped
                            else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                            {
                                // A PLAYING or STREAMING status on anything that is not the
                                // service's current item of this playlist is stale. It is set to
                                // STOPPED so the row stops showing playback.
                                if (!isSamePlaylist || !isCurrentItem)
                                {
                                    activity.cacheService.setStatus(path, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }

                        // The current item's status follows the service: STREAMING or PLAYING
                        // while it plays, PAUSED while paused. A stopped service leaves the status
                        // as it is.
                        if (isSamePlaylist && isCurrentItem)
                        {
                            if (activity.audioService.isPlaying())
                            {
                                if (activity.audioService.isStreaming())
                                    activity.cacheService.setStatus(path, CacheItem.CacheState.STREAMING);
                                else
                                    activity.cacheService.setStatus(path, CacheItem.CacheState.PLAYING);
                                changed = true;
                            }
                            else if (activity.audioService.isPaused())
                            {
                                activity.cacheService.setStatus(path, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
                else
                {
                    // With no player bound, only file availability is reconciled, by the same
                    // rules as above, using continue for the cases that need no write.
                    int count = activity.playlist.size();

                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item == null)
                            continue;

                        String path = item.uri;

                        if (activity.cacheService.hasItem(path))
                        {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(path);

                            if (cacheItem.available)
                            {
                                // The record is available and the file exists, so nothing is
                                // written and the changed flag is left alone.
                                if (cacheEnabled && activity.hasCachedFile(cacheItem.fileName))
                                    continue;

                                activity.cacheService.setAvailable(path, false);
                            }
                            else
                            {
                                // Items that are neither available nor DOWNLOADED have nothing to
                                // correct here.
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    continue;

                                if (cacheEnabled && activity.hasCachedFile(cacheItem.fileName))
                                    activity.cacheService.setAvailable(path, true);
                                else
                                    activity.cacheService.setStatus(path, CacheItem.CacheState.NONE);
                            }
                            // Reached only after one of the two writes above, so changed is true
                            // exactly when some record was rewritten.
                            changed = true;
                        }
                    }
                }
            }

            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Boolean changed)
        {
            // Redrawing is skipped when the task was cancelled, when nothing changed, or when the
            // list view is gone.
            if (!isCancelled() && changed && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

    }

    private static boolean debugMode = true;
    /**
     * A single checker shared by every instance. isParentReachable asks it whether the parent
     * screen can be reached under the "material" setting.
     */
    private static ParentReachabilityChecker parentChecker = new ParentReachabilityChecker();

    private static String getEventName()
    {
        // "Soundboard" lowercased and suffixed gives "soundboard_event".
        return "Soundboard".toLowerCase() + "_event";
    }

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Set in playerConnection.onServiceConnected and cleared in onDestroy. It stays null until
     * binding completes, so callers check it, directly or through isPlayingThisPlaylist, before
     * use.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;

    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Set when the cache service connects. Where it is still null, download, queue and delete
     * actions fall back to starting AudioCacheService with an intent instead.
     */
    private AudioCacheService cacheService;
    /**
     * When set, the task is cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    private boolean cacheBound;

    private LocalBroadcastManager broadcastManager;
    /**
     * True when the track resources need expanding by the playlist manager. It decides whether
     * onStop saves, whether onRestart reloads, and it survives recreation through the instance
     * state.
     */
    private boolean playlistExpandable;
    /**
     * True only on a fresh launch that did not come from a notification. It is cleared the first
     * time refreshList or onServiceConnected runs with both a playlist and a service, so auto-play
     * happens at most once.
     */
    private boolean autoPlayOnStart;
    /**
     * Records that the refresh spinner was asked for before the menu item existed.
     * onCreateOptionsMenu starts the spinner once the item is inflated.
     */
    private boolean progressPending;
    /**
     * Keeps the refresh menu item. Without it, onCreateOptionsMenu removes the item.
     */
    private boolean refreshPending;
    private MenuItem refreshItem;
    /**
     * Stays -1 until onCreate reads the display rotation. onPause compares against it to tell a
     * rotation from leaving the screen.
     */
    private int rotationAtStartValue = -1;
    /**
     * Set in onRetainCustomNonConfigurationInstance during a configuration change and reset at the
     * end of onPause. While true, onDestroy and onUserLeaveHint leave playback running.
     */
    private boolean retainingInstance;

    private String statusText;
    /**
     * The running metadata fetch. It is cancelled when the loading dialog is cancelled and in
     * onDestroy, and it is cleared when its result arrives.
     */
    TrackInfoTask metadataTask;
    /**
     * The item whose track info is being fetched. It is parcelled into the instance state, so a
     * recreated activity re-prepares the loading dialog and starts the fetch again.
     */
    AudioItem pendingItem;
    /**
     * True while the track-info dialog is meant to be open. The dialog's OK and cancel handlers
     * clear it, and onPrepareDialog fills the dialog only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * A live-stream item whose uri equals this value skips the network fetch and shows empty
     * metadata. The field is saved and restored with the instance state.
     */
    volatile String lastBadHtml;

    /**
     * The track* fields hold the text shown in the track-info dialog. They are filled by
     * onTrackInfoLoaded or by the asset-error path and saved in the instance state.
     */
    String trackTitle;
    String trackAlbum;

    String trackArtist;

    String trackYear;

    String trackShoutcast;

    String trackDescription;

    private View trackInfoView;

    /**
     * Vertical scroll of the track-info dialog. It is captured in onSaveInstanceState and
     * reapplied in onPrepareDialog.
     */
    int trackInfoScrollY;

    /**
     * Stays -1 until onCreate fills it from AppInfo.getAppIconId. It is passed to AppInfo.getName
     * for the fallback share text.
     */
    int themeIndex = -1;

    /**
     * Together with pendingItemId, this remembers a set-as-sound request across a permission round
     * trip. -1 means no request is waiting. Each path that completes or abandons the request
     * resets both fields.
     */
    private int pendingRequestCode = -1;
    private int pendingItemId = -1;

    private Playlist playlist;

    private PendingTask playlistLoadTask;

    /**
     * One Toast is reused, so quick repeat-mode taps replace the shown text instead of queueing a
     * new toast each time.
     */
    private Toast toast = null;

    private int unsetPosition = -536870913;

    private int defaultPosition = -536870913;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private SeekBar seekBar;
    /**
     * serviceStarting is set when a bind is issued and cleared in onStop. It keeps onStart from
     * issuing a second bind before onServiceConnected has set serviceBound.
     */
    private boolean serviceBound = false;
    /**
     * Track index to play on start, taken from the launching intent's "AutoPlayTrack" extra. -1
     * means none, and the value is reset to -1 once used.
     */
    private int autoPlayTrack = -1;

    private boolean serviceStarting = false;

    /**
     * These flags decide which context-menu entries onCreateItemContextMenu adds and which of them
     * onContextItemSelected acts on. Ringtone, notification and alarm are on; share is off.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = false;
    private boolean shareButtonEnabled = false;

    private boolean titleBlinkOn = false;

    private int toolbarSwatch;

    /**
     * Created with the activity, so it posts to the thread that built the activity. Metadata
     * callbacks use it to move dialog and field updates onto that thread.
     */
    private final Handler handler = new Handler();

    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Builds "title (artist, album, year)", leaving out empty parts and dropping the parentheses
     * when all three are empty, then appends the uri for a remote item. Example: title "T", artist
     * "A", empty album, year "Y" gives "T (A, Y)". An item with no title gives just its uri. The
     * result is always wrapped by the listening_to format string.
     */
    private String buildTrackLabel(AudioItem item)
    {
        String label = "";

        if (item != null)
        {
            if (item.title != null && item.title.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                label = item.title;

                if (hasArtist || hasAlbum || hasYear)
                {
                    label += " (";

                    if (hasArtist)
                    {
                        label += artist;
                        if (hasAlbum)
                            label += ", " + album;
                        if (hasYear)
                            label += ", " + year;
                    }
                    else if (hasAlbum)
                    {
                        label += album;
                        if (hasYear)
                            label += ", " + year;
                    }
                    else if (hasYear)
                        label += year;

                    label += ")";
                }

                // If a remote sound, add the path
                if (item.isRemote())
                {
                    if (label.length() > 0)
                        label += " ";
                    label += item.uri;
                }
            }
            else if (item.uri != null && item.uri.length() > 0)
            {
                label = item.uri;
            }
        }

        label = getString(R.string.listening_to, label);
        return label;
    }

    /**
     * type is one of the request codes 1, 2 or 3. It is also used as the permission request code,
     * so onRequestPermissionsResult knows which sound to set. Without storage permission the
     * method only asks for it and returns; the actual setting then happens in
     * onRequestPermissionsResult.
     */
    private void setSoundWithPermission(int type, int itemId)
    {
        this.pendingRequestCode = type;
        this.pendingItemId = itemId;

        // Ensure we have the right permission
        int result = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (result != PackageManager.PERMISSION_GRANTED)
        {
            final boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (showRationale)
            {
                // When the system says a rationale should be shown, the user confirms first. OK
                // asks for the permission with the stored request code, while Cancel or Back drops
                // the pending request.
                showConfirmDialog(Audio227584.this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                ActivityCompat.requestPermissions(Audio227584.this, new String[]
                                        {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                            {
                                pendingRequestCode = -1;
                                pendingItemId = -1;
                                return;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingItemId = -1;
                        return;
                    }
                });
            }
            else
            {
                // No rationale is needed, so the system dialog is shown directly. The answer
                // arrives in onRequestPermissionsResult under this same type.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }

            return;
        }

        // Example: type 2 sets the item as the notification sound. Any other type sets nothing but
        // still clears the pending fields below.
        switch (type)
        {
            case 1: // ringtone
            {
                setAsSound(itemId, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case 2: // notification sound
            {
                setAsSound(itemId, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }

            case 3: // alarm sound
            {
                setAsSound(itemId, RingtoneManager.TYPE_ALARM);
                break;
            }
        }

        this.pendingRequestCode = -1;
        this.pendingItemId = -1;
    }

    /**
     * Asks the playlist manager to read the saved playlist file if it is younger than maxAge
     * milliseconds. For example, 24*60*60*1000 = 86,400,000 ms is one day. The answer comes back
     * as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to playlistReceiver.
     */
    private void loadPlaylist(long maxAge)
    {
        Intent loadIntent = new Intent("com.lanvotix.alfiyahmp3full.Audio227584.PlaylistManager.action.LOAD", null, this, Audio227584_PlaylistManager.class);

        loadIntent.putExtra("com.lanvotix.alfiyahmp3full.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        loadIntent.putExtra("com.lanvotix.alfiyahmp3full.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    /**
     * Called through the metadata task's listener. The task and pending item are cleared first, so
     * a later cancel or onDestroy does not touch a finished fetch. The dialog swap and field
     * writes are posted to the handler.
     */
    private void onTrackInfoLoaded(final AudioItem item, final TrackMetadata metadata)
    {
        metadataTask = null;
        pendingItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    removeDialog(DIALOG_LOADING_TRACK_INFO_ID);
                    String path;

                    String lineSeparator = System.getProperty("line.separator");
                    // The empty case is matched by reference against TrackMetadata.empty() as well
                    // as null. It leaves the server section blank and uses the plain item title.
                    if (metadata == null || metadata == TrackMetadata.empty())
                    {
                        path = "";
                        trackTitle = item.title;
                    }
                    else
                    {
                        // Builds five lines joined by the platform line separator. The first is
                        // online when status is non-zero and offline when it is 0; the others give
                        // current and unique listeners, peak, maximum and bitrate.
                        path = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator
                                + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)
                                + lineSeparator + getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineSeparator
                                + getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineSeparator
                                + getString(R.string.metadata_bitrate, metadata.bitrate);

                        if (metadata.getStreamTitle().length() > 0)
                        {
                            // A non-empty stream title is put under the item title after a blank
                            // line.
                            trackTitle = item.title + lineSeparator + lineSeparator + metadata.getStreamTitle();
                        }
                        else
                            trackTitle = item.title;
                    }

                    trackShoutcast = path;
                    // Stream metadata carries no artist, album or year. Clearing them makes
                    // onPrepareDialog hide those sections instead of showing values left from an
                    // earlier item.
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO_ID);

                    isDifferentFromLastHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies the mode to the service and the playlist, then stores its name under REPEAT_MODE in
     * SOUND_BOARD_SHARED_PREFS. getRepeatMode reads it back from there, so the choice outlasts the
     * process. commit writes synchronously.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);

        if (playlist != null)
            playlist.repeatMode = repeatMode;

        SharedPreferences sharedPrefs = getSharedPreferences(SOUND_BOARD_SHARED_PREFS, Context.MODE_PRIVATE);
        if (sharedPrefs != null)
        {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null)
            {
                editor.putString(STATE_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        // A null or empty message means no toast. The options-menu callers pass null so their
        // changes stay silent.
        if (message != null && message.length() > 0)
        {
            if (message != null && message.length() > 0)
            {
                if (toast == null)
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

                if (toast != null)
                {
                    toast.setText(message);
                    toast.show();
                }
            }
        }
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        // The same listener serves both buttons and tells them apart by the which argument. The
        // cancel listener covers Back and taps outside the dialog.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * False with no cache service or an empty name. Otherwise it checks that the file exists at
     * the path the cache service builds for that name. This touches the disk, which is why
     * CacheSyncTask calls it off the main thread.
     */
    private boolean hasCachedFile(String filename)
    {
        return cacheService != null && filename != null && filename.length() > 0 && new File(cacheService.getFilePath(filename)).exists();
    }

    /**
     * A null uri gives false. Any other uri gives true unless it equals lastBadHtml.
     */
    private boolean isDifferentFromLastHtml(String uri)
    {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Since API 23, writing system settings is granted on a settings screen, not by a runtime
     * dialog. OK opens that screen for this package, and the result comes back to onActivityResult
     * under REQUEST_CODE_PERMISSION, which resumes the stored request.
     */
    private void requestWriteSettingsPermission(final int type, final int itemId)
    {
        this.pendingRequestCode = type;
        this.pendingItemId = itemId;

        showConfirmDialog(getString(R.string.write_settings_permission_request) //
                        , new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                    {
                                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                        intent.setData(Uri.parse("package:com.lanvotix.alfiyahmp3full"));
                                        startActivityForResult(intent, REQUEST_CODE_PERMISSION);
                                        break;
                                    }

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                    {
                                        pendingRequestCode = -1;
                                        pendingItemId = -1;
                                        return;
                                    }
                                }
                            }
                        } //
                        , new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                pendingRequestCode = -1;
                                pendingItemId = -1;
                                return;
                            }
                        });
    }

    // Takes over the position of the service's playlist when it plays the same playlist, then hands the playlist to the service
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.prepare();

                // The index is carried over only when the service's playlist does not match the
                // activity's current playlist field. In that case it must be the same playlist as
                // newPlaylist, or the method returns without handing anything to the service.
                if (!servicePlaylist.matches(playlist))
                {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                        return;

                    // Check if the service's index is valid
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only if it points at the service's current
                    // item. Example: index 3 holding a different item from the one playing makes
                    // the code search newPlaylist, first by item and then by uri.
                    if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem()))
                    {
                        AudioItem item = audioService.getCurrentItem();

                        if (item != null)
                        {
                            // fall back to the path if the item itself is not found
                            currentIndex = newPlaylist.indexOf(item);
                            if (currentIndex == -1)
                                currentIndex = newPlaylist.indexOfUri(item.uri);
                        }
                        else
                            currentIndex = -1;
                    }

                    // An index the new playlist cannot hold, such as -1 from a failed search,
                    // leaves newPlaylist's own index as it was.
                    if (newPlaylist.isValidIndex(currentIndex))
                    {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }

                // The saved position is taken whenever the service had any playlist, so resuming
                // starts where the service stopped.
                newPlaylist.savedPosition = audioService.getSavedPosition();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 1;
        }
    }

    /**
     * Also keeps the text in statusText for onSaveInstanceState. The title view is looked up again
     * after playTrack or onStop null the cached reference.
     */
    private void setStatusText(String text)
    {
        statusText = text;

        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(text);
    }

    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    /**
     * The playlist index is moved first, even if nothing plays. The item is taken from the
     * adapter, so refreshList must have set one. Playing goes through startService with the track
     * index, which starts the service as well as sending it the command, and it binds only if no
     * binding exists yet.
     */
    private void playTrack(int trackIndex)
    {
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);

        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null)
            item = (AudioItem)adapter.getItem(trackIndex);

        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 1;
            audioService.setAutoPlay(false);

            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.lanvotix.alfiyahmp3full.extra.TRACK_INDEX", trackIndex);
            startService(playIntent);

            // Nulled so the next setStatusText looks the view up again instead of writing to a
            // stale reference.
            trackTitleView = null; // force reset
            if (!serviceBound)
            {
                serviceStarting = true;
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Checks run in order: external storage mounted, a playlist, a valid index, not a live stream,
     * and telephony for ringtones. Each failure shows its own toast. On success SetRingtoneService
     * gets the item, the playlist folder and the RingtoneManager type, and it reports back through
     * SetRingtoneReceiver.
     */
    private void setAsSound(int itemId, int type)
    {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                AudioItem item = playlist.isValidIndex(itemId) ? playlist.getItem(itemId) : null;

                if (item != null)
                {
                    // Do not set live streams as sounds
                    if (item.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Without telephony, ringtones cannot be set
                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(Audio227584.this, SetRingtoneService.class);
                    intent.putExtra("com.lanvotix.alfiyahmp3full.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.lanvotix.alfiyahmp3full.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.lanvotix.alfiyahmp3full.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts. Any other type throws
     * IllegalArgumentException, and every caller here passes one of these three.
     */
    private String getSoundTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * Builds an empty playlist carrying this activity's key, modes and class name and places it as
     * the manager's shared playlist. The manager then fills it from the four track resource arrays
     * and saves it. The spinner started here stops on PLAYLIST_EXPANDED, on ERROR_EXPANDING or in
     * onStop.
     */
    private void expandPlaylist()
    {
        Intent expandIntent = new Intent("com.lanvotix.alfiyahmp3full.Audio227584.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio227584_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.key = PLAYLIST_KEY;
        builder.expansionMode = Playlist.ExpansionMode.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();

        // Set the shared playlist which will be serialized/deserialized to another instance by the service
        Audio227584_PlaylistManager.setSharedPlaylist(builder.build());

        expandIntent.putExtra("com.lanvotix.alfiyahmp3full.PlaylistManager.extra.FILES_RES_ID", R.array.Audio227584_track_files);
        expandIntent.putExtra("com.lanvotix.alfiyahmp3full.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio227584_track_titles);
        expandIntent.putExtra("com.lanvotix.alfiyahmp3full.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio227584_track_descriptions);
        expandIntent.putExtra("com.lanvotix.alfiyahmp3full.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio227584_track_types);
        expandIntent.putExtra("com.lanvotix.alfiyahmp3full.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        expandIntent.putExtra("com.lanvotix.alfiyahmp3full.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);
        startRefreshAnimation();
    }

    /**
     * Prepares a PendingIntent that later starts playback of itemId on AudioService after the
     * download. It carries the playlist id, the manager prefix, the title, and a nested
     * PendingIntent that starts the manager's load of the playlist file.
     */
    private void downloadTrack(AudioItem item, int itemId)
    {
        // Each PendingIntent gets a fresh request code. With flags 0, getService returns an
        // existing PendingIntent with its old extras when the request code and intent match, so a
        // reused code could play the wrong track.
        int requestCode = IdGenerator.next();
        Playlist currentPlaylist = playlist;
        String title = item.title;

        // Set up the pending intent for the audio service to start playing the track after it has downloaded the track
        Intent intent = new Intent("com.lanvotix.alfiyahmp3full.audio.action.PLAY", null, this, AudioService.class);
        intent.putExtra("com.lanvotix.alfiyahmp3full.extra.TRACK_INDEX", itemId);
        intent.putExtra("com.lanvotix.alfiyahmp3full.extra.PLAYER_TYPE", 1);

        if (currentPlaylist != null)
            intent.putExtra("com.lanvotix.alfiyahmp3full.extra.PLAYLIST_ID", currentPlaylist.id);
        intent.putExtra("com.lanvotix.alfiyahmp3full.extra.PLAYLIST_MANAGER_PREFIX", Audio227584_PlaylistManager.getActionPrefix());

        if (title != null && !title.isEmpty())
            intent.putExtra("com.lanvotix.alfiyahmp3full.extra.TITLE", title);

        Intent playlistLoadIntent = Audio227584_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
        PendingIntent playlistLoadPendingIntent = PendingIntent.getService(this, IdGenerator.next(), playlistLoadIntent, 0);
        intent.putExtra("com.lanvotix.alfiyahmp3full.extra.PLAYLIST_LOAD_INTENT", playlistLoadPendingIntent);

        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);

        if (pendingIntent != null)
        {
            boolean autoPlay = true;

            // With the cache service bound it is called directly. Otherwise the service is started
            // with a DOWNLOAD intent that carries the same uri, autoplay flag and PendingIntent.
            if (cacheService != null)
            {
                cacheService.download(item.uri, false, autoPlay, pendingIntent);
            }
            else
            {
                Intent downloadIntent = new Intent("com.lanvotix.alfiyahmp3full.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                downloadIntent.putExtra("com.lanvotix.alfiyahmp3full.extra.FROM_URI", item.uri);
                downloadIntent.putExtra("com.lanvotix.alfiyahmp3full.extra.AUTOPLAY", autoPlay);
                downloadIntent.putExtra("com.lanvotix.alfiyahmp3full.extra.AUTOPLAY_INTENT", pendingIntent);
                startService(downloadIntent);
            }

            getEventName();
            getActivityTitleForAnalytics();
        }
        else
            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
    }

    /**
     * Creates the adapter on first use and otherwise swaps in the current playlist. It restores
     * the scroll row stored by saveScrollPosition, then runs any pending auto-play. This auto-play
     * logic mirrors onServiceConnected, so whichever of the playlist load and the service bind
     * finishes last starts playback.
     */
    private void refreshList()
    {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio227584));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // getPreferences is this activity's own preference file, separate from
        // SOUND_BOARD_SHARED_PREFS. A missing value scrolls to row 0.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            int listIndex = prefs.getInt(PREF_LIST_INDEX, 0);

            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }

        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean isSamePlaylist = playlist.isSamePlaylist(servicePlaylist);

                // Auto-play never interrupts the service while it plays, or while it is paused on
                // this same playlist. Example: autoPlayTrack 2 with a stopped service plays track
                // 2. Either way both auto-play flags are cleared, so it is tried only once.
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist))
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayOnStart = false;
            }
            else if (autoPlayOnStart)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean isSamePlaylist = playlist.isSamePlaylist(servicePlaylist);

                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist))
                {
                    playTrack(0);
                }
                autoPlayOnStart = false;
            }
        }
    }

    /**
     * The stored name defaults to OFF. valueOf throws IllegalArgumentException for a stored name
     * that is not a constant. The playlist, service and OFF fallbacks apply only if the preference
     * file is unavailable.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences sharedPrefs = getSharedPreferences(SOUND_BOARD_SHARED_PREFS, Context.MODE_PRIVATE);
        if (sharedPrefs != null)
        {
            String repeatModeString = sharedPrefs.getString(STATE_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeString);
        }

        if (repeatMode == null)
        {
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }

        return repeatMode;
    }

    /**
     * As written, this returns SEQUENTIAL in every case.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;

        if (shuffleMode == null)
        {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    private void saveScrollPosition()
    {
        if (layoutManager != null)
        {
            // The first fully visible row is stored. -1, when no row is fully visible, is stored
            // as row 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1)
                listIndex = 0;
            SharedPreferences sharedPrefs = getPreferences(MODE_PRIVATE);
            if (sharedPrefs != null)
            {
                SharedPreferences.Editor editor = sharedPrefs.edit();
                if (editor != null)
                {
                    editor.putInt(PREF_LIST_INDEX, listIndex);
                    editor.commit();
                }
            }
        }
    }

    /**
     * If the menu has not been inflated yet, the request is remembered in progressPending.
     * onCreateOptionsMenu then starts the spinner and the flag is cleared.
     */
    private void startRefreshAnimation()
    {
        if (refreshItem != null)
        {
            MenuItemCompat.expandActionView(refreshItem);
            progressPending = false;
        }
        else
        {
            // Start the animation once the refresh action is available
            progressPending = true;
        }
    }

    private void stopRefreshAnimation()
    {
        // progressPending is cleared even without a menu item, so a later menu inflation does not
        // restart a spinner that was already stopped.
        if (refreshItem != null)
            MenuItemCompat.collapseActionView(refreshItem);
        progressPending = false;
    }

    /**
     * Dialog ids for showDialog and removeDialog. onCreateDialog and onPrepareDialog branch on
     * them.
     */
    protected final static int DIALOG_TRACK_INFO_ID = 2;
    protected final static int DIALOG_LOADING_TRACK_INFO_ID = 3;

    /**
     * The request codes double as context-menu group ids and as permission request codes, and 14
     * and 15 are used as literals for play. The values must stay distinct from one another.
     */
    protected final static int REQUEST_CODE_PERMISSION = 50;
    protected final static int REQUEST_CODE_SET_RINGTONE = 1;
    protected final static int REQUEST_CODE_SET_NOTIFICATION = 2;
    protected final static int REQUEST_CODE_SET_ALARM = 3;
    protected final static int REQUEST_CODE_SHARE = 4;
    protected final static int REQUEST_CODE_GET_TRACK_INFO = 6;
    protected final static int REQUEST_CODE_DOWNLOAD = 11;
    protected final static int REQUEST_CODE_QUEUE_DOWNLOAD = 12;
    protected final static int REQUEST_CODE_CANCEL_DOWNLOAD = 13;
    protected final static int REQUEST_CODE_PAUSE = 16;
    protected final static int REQUEST_CODE_STOP = 17;
    protected final static int REQUEST_CODE_RESTART = 18;
    protected final static int REQUEST_CODE_DELETE_CACHED = 19;

    /**
     * Used for cache_prefs and state_prefs
     */
    private static final String SOUND_BOARD_SHARED_PREFS = "com.lanvotix.alfiyahmp3full.SoundBoardActivity";

    /**
     * Key of the scroll row in the activity's own preferences.
     */
    private static final String PREF_LIST_INDEX = "listIndex";
    private static final String STATE_REPEAT_MODE = "REPEAT_MODE";

    /**
     * Name of the file the playlist manager loads, saves and expands into. The same name goes into
     * the load PendingIntent in downloadTrack.
     */
    protected final static String PLAYLIST_FILENAME = "Audio227584_playlist.json";
    /**
     * Key given to every playlist built in this activity, by expandPlaylist and by onCreate.
     */
    private static final String PLAYLIST_KEY = "Audio227584/playlist_682093_673461_227584";

    /**
     * Defines callbacks for service binding, passed to bindService()
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder)
        {
            audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
            serviceBound = true;

            if (playlist != null && audioService != null)
            {
                // If the service is not already bound to the same playlist, then bind it to our current playlist
                Playlist servicePlaylist = audioService.getPlaylist();

                if (servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSamePlaylist(servicePlaylist))
                {
                    playlist = servicePlaylist;

                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);

                    // The adapter may not exist yet if refreshList has not run. In that case the
                    // adopted playlist is used the next time refreshList runs.
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(servicePlaylist);
                }

                // needPlay is computed after any adoption, so it compares against the playlist
                // actually in use. A service already playing, or paused on this list, is never
                // restarted.
                boolean needPlay = audioService.isStopped()
                        || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
                if (autoPlayTrack >= 0)
                {
                    if (needPlay)
                        playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                    // The return keeps autoPlayOnStart from also starting track 0 once a specific
                    // track was requested.
                    return;
                }

                if (autoPlayOnStart)
                {
                    if (needPlay)
                        playTrack(0);
                    autoPlayOnStart = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0)
        {
            serviceBound = false;
        }
    };

    /**
     * Defines callbacks for service binding, passed to bindService()
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder)
        {
            // switchCache runs before loadCache, so this activity's cache file is loaded only
            // after that switch. The cache service is used without a null check.
            cacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
            cacheBound = true;
            cacheService.switchCache("audio_cache.dat");
            cacheService.loadCache("Audio227584_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0)
        {
            cacheBound = false;
            // Both fields are cleared when the connection drops.
            playlistLoadTask = null;
        }
    };

    /**
     * The shared playlist is set before startService, so the manager finds it when it handles
     * SAVE. The outcome arrives as PLAYLIST_SAVED or an ERROR broadcast with ERROR_SAVING.
     */
    private void savePlaylist()
    {
        Intent saveIntent = new Intent("com.lanvotix.alfiyahmp3full.Audio227584.PlaylistManager.action.SAVE", null, this, Audio227584_PlaylistManager.class);
        saveIntent.putExtra("com.lanvotix.alfiyahmp3full.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

        // Set the shared playlist which will be serialized/deserialized to another instance by the service
        Audio227584_PlaylistManager.setSharedPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Each tick shows or hides the time view, then flips the flag so the next tick does the
     * opposite.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(titleBlinkOn ? View.VISIBLE : View.INVISIBLE);
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });

    // Updates the seek bar and the current time once a second while playing
    private Runnable seekBarUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            // A missing service or seek bar ends the loop without rescheduling.
            if (audioService != null && seekBar != null)
            {
                int position = audioService.getPosition();
                if (position != -1)
                {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                else
                {
                    // A position of -1 means no track position. The bar gets -1, which SeekBar
                    // clamps to its minimum, and the time reads "0:00".
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }

                // The runnable reposts itself every 1000 ms only while playing, so it stops on its
                // own after pause or stop.
                if (audioService.isPlaying())
                    seekBar.postDelayed(this, 1000L);
            }
        }
    };

    private boolean isPlayingThisPlaylist()
    {
        // False while either side is missing, so callers can then use audioService without
        // checking for null.
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }
    private boolean canWriteSettings()
    {
        // Before API 23 no runtime grant exists for writing settings, so the answer is true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        }

        return true;
    }
    private boolean hasTelephony()
    {
        TelephonyManager telMgr = ((TelephonyManager)getSystemService(TELEPHONY_SERVICE));
        // A missing telephony manager counts as having telephony. Only PHONE_TYPE_NONE gives
        // false, which hides the ringtone entry and blocks setting a ringtone.
        return telMgr == null || telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio227584_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Soundboard";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // Parent activity class names come from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * On return from the settings screen the grant is checked with canWriteSettings rather than
     * from resultCode. When granted, the stored request resumes in setSoundWithPermission, which
     * may then ask for storage permission. When not, it is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Check which request we are responding to
        if (requestCode == REQUEST_CODE_PERMISSION)
        {
            if (canWriteSettings())
            {
                if (this.pendingRequestCode != -1 && this.pendingItemId != -1)
                    setSoundWithPermission(this.pendingRequestCode, this.pendingItemId);
            }
            else // permission was not granted
            {
                this.pendingRequestCode = -1;
                this.pendingItemId = -1;
            }

        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v)
    {
        if (v == null)
            return;

        int id = v.getId();
        boolean isSamePlaylist = false;

        // Play hands the activity's playlist to the service and plays its current index, or 0
        // without a playlist. The player type is set both on the service and in the intent.
        if (id == R.id.play)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = 1;

                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.lanvotix.alfiyahmp3full.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.lanvotix.alfiyahmp3full.extra.PLAYER_TYPE", 1);
                startService(playIntent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        }

        else if (id == R.id.pause)
        {
            if (audioService != null)
            {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
            }
        }

        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
        }

        else if (id == R.id.prev)
        {
            // When the service plays this list, it moves to the previous track itself. Otherwise
            // only the local playlist's index moves and the rows redraw, so the next Play starts
            // there.
            isSamePlaylist = isPlayingThisPlaylist();
            if (isSamePlaylist)
            {
                Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(prevIntent);
            }
            else if (playlist != null)
            {
                playlist.previous();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }

        else if (id == R.id.next)
        {
            // Like prev, this moves either the service or only the local playlist. The local move
            // uses AdvanceReason.MANUAL.
            isSamePlaylist = isPlayingThisPlaylist();
            if (isSamePlaylist)
            {
                Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(nextIntent);
            }
            else if (playlist != null)
            {
                playlist.advance(Playlist.AdvanceReason.MANUAL);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }

        else if (id == R.id.indicator_shuffle)
        {
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
            {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                String shuffleText = getString(R.string.audio_shuffle_is_on);
            }
            else
            {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                String shuffleText = getString(R.string.audio_shuffle_is_off);
            }
        }

        else if (id == R.id.indicator_repeat)
        {
            // Each tap cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
            // setRepeatMode stores the new mode and toasts it, so the next tap starts from the
            // stored value.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            String repeatText;
            switch (repeatMode)
            {
                case OFF:
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    repeatText = getString(R.string.repeating_current_song);
                    setRepeatMode(repeatMode, repeatText);
                    break;

                case ONE_TRACK:
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    repeatText = getString(R.string.repeating_all_songs);
                    setRepeatMode(repeatMode, repeatText);
                    break;

                case ALL_TRACKS:
                    repeatMode = Playlist.RepeatMode.OFF;
                    repeatText = getString(R.string.repeat_is_off);
                    setRepeatMode(repeatMode, repeatText);
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * The group id selects the action and the item id is the playlist position, as set in
     * onCreateItemContextMenu. Item id -1 is left to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int itemId = item.getItemId();

        // -1 is not a playlist position, so such items are left to super.
        if (itemId == -1)
            return super.onContextItemSelected(item);

        int viewGroupId = item.getGroupId();

        switch (viewGroupId)
        {
            case REQUEST_CODE_SET_RINGTONE:
            {
                if (ringtoneMenuEnabled)
                {
                    // Setting a sound takes two stages. The system-settings grant is checked here
                    // first, and storage permission is then handled inside setSoundWithPermission.
                    if (canWriteSettings())
                        setSoundWithPermission(REQUEST_CODE_SET_RINGTONE, itemId);
                    else
                        requestWriteSettingsPermission(REQUEST_CODE_SET_RINGTONE, itemId);
                }
                break;
            }

            case REQUEST_CODE_SET_NOTIFICATION:
            {
                if (notificationMenuEnabled)
                {
                    if (canWriteSettings())
                        setSoundWithPermission(REQUEST_CODE_SET_NOTIFICATION, itemId);
                    else
                        requestWriteSettingsPermission(REQUEST_CODE_SET_NOTIFICATION, itemId);
                }
                break;
            }

            case REQUEST_CODE_SET_ALARM:
            {
                if (alarmMenuEnabled)
                {
                    if (canWriteSettings())
                        setSoundWithPermission(REQUEST_CODE_SET_ALARM, itemId);
                    else
                        requestWriteSettingsPermission(REQUEST_CODE_SET_ALARM, itemId);
                }
                break;
            }

            case REQUEST_CODE_SHARE:
            {
                // The share text is the track label, or the app-name label if that is empty, and
                // it is sent as plain text through ACTION_SEND.
                if (shareMenuEnabled)
                {
                    Intent intent = null;
                    String shareText = "";

                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null)
                        {
                            shareText = buildTrackLabel(audioItem);
                            if (shareText.length() == 0)
                                shareText = getString(R.string.listening_to, AppInfo.getName(this, themeIndex));

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        }
                        else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                    if (intent != null)
                        startActivity(intent);
                }
                break;
            }

            case REQUEST_CODE_GET_TRACK_INFO:
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null)
                    {
                        audioItem.type.isLiveStream();
                        // Setting pendingItem before showDialog matters, because onPrepareDialog
                        // for the loading dialog reads it to choose and start the fetch.
                        pendingItem = audioItem;
                        showDialog(DIALOG_LOADING_TRACK_INFO_ID);
                    }
                }
                break;
            }

            case REQUEST_CODE_DOWNLOAD:
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(itemId);

                    // Only items that can be downloaded and are not live streams are downloaded.
                    // Others are ignored without a message.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                        downloadTrack(audioItem, itemId);
                }
                break;
            }

            case REQUEST_CODE_QUEUE_DOWNLOAD:
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(itemId);

                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        // The queue uses the bound service when it exists. Otherwise it starts the
                        // service with DOWNLOAD and autoplay false, so finishing the download does
                        // not start playback.
                        if (cacheService != null)
                        {
                            cacheService.enqueueDownload(audioItem.uri);
                        }
                        else
                        {
                            Intent downloadIntent = new Intent("com.lanvotix.alfiyahmp3full.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.lanvotix.alfiyahmp3full.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.lanvotix.alfiyahmp3full.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            }

            case REQUEST_CODE_CANCEL_DOWNLOAD:
            {
                // Cancelling has no intent fallback, so it needs the bound cache service.
                if (playlist != null && cacheService != null)
                {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null)
                        cacheService.cancelDownload(audioItem.uri);
                }
                break;
            }

            // Both groups play the chosen position the same way as a row tap.
            case 14:
            case 15:
            {
                playTrack(itemId);

                getEventName();
                getActivityTitleForAnalytics();
                break;
            }

            case REQUEST_CODE_PAUSE:
            {
                // Pause acts only when the chosen row is the current track of the playlist the
                // service is playing.
                if (audioService != null && playlist != null)
                {
                    boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (isSamePlaylist && playlist.isCurrentIndex(itemId))
                    {
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                break;
            }

            case REQUEST_CODE_STOP:
            {
                if (audioService != null && playlist != null)
                {
                    boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (isSamePlaylist && playlist.isCurrentIndex(itemId))
                    {
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
                break;
            }

            case REQUEST_CODE_RESTART:
            {
                if (audioService != null && playlist != null)
                {
                    boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean startOver = false;

                    // For the playing track, the service seeks to 0 and the cached progress is
                    // reset. For any other track only the cached progress is reset, which needs
                    // the cache service. Rows redraw when either happened.
                    if (isSamePlaylist && playlist.isCurrentIndex(itemId))
                    {
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);

                        if (cacheService != null)
                            cacheService.setProgress(playlist.getUri(itemId), 0);
                        startOver = true;
                    }
                    else if (cacheService != null)
                    {
                        cacheService.setProgress(playlist.getUri(itemId), 0);
                        startOver = true;
                    }

                    if (startOver)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            }

            case REQUEST_CODE_DELETE_CACHED:
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null)
                    {
                        if (cacheService != null)
                        {
                            // Deleting uses the bound service when present, and otherwise starts
                            // it with a DELETE intent for the uri.
                            cacheService.deleteCached(audioItem.uri);
                        }
                        else
                        {
                            Intent deleteIntent = new Intent("com.lanvotix.alfiyahmp3full.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.lanvotix.alfiyahmp3full.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            }

            default:
            {
                return super.onContextItemSelected(item);
            }
        }

        // Every recognised group reports handled, even when its feature flag left it doing
        // nothing.
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Setup runs in this order: views and layout manager, restored dialog and playlist-state
        // fields, auto-play flags from the intent, the playlist (by manager request or built at
        // once), volume stream, ad, and the starting rotation.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        this.setToolbarTitle(R.string.Audio227584_activity_title);

        // Fixed size improves performance
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // Use this layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeIndex == -1)
            themeIndex = AppInfo.getAppIconId(this);

        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO_KEY);
            lastBadHtml = savedInstanceState.getString(STATE_LAST_BAD_HTML);
            pendingItem = (AudioItem)savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO_KEY);

            trackTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE_KEY);
            trackAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM_KEY);
            trackArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST_KEY);
            trackYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR_KEY);
            trackShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST_KEY);
            trackDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION_KEY);
            trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y_KEY, 0);

            statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
            // The restored status text is written straight back into the title view.
            if (statusText != null)
                setStatusText(statusText);

            progressPending = savedInstanceState.getBoolean(STATE_PLAYLIST_PROGRESS_PENDING);
            refreshPending = savedInstanceState.getBoolean(STATE_PLAYLIST_REFRESH_PENDING);
            playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_EXPANDABLE);
        }

        Intent intent = getIntent();
        boolean fromNotification = false;

        if (intent != null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Example: a first launch from the launcher sets the flag to true. A launch from a
        // notification, or a recreation with saved state, leaves it false, so playback is not
        // restarted.
        autoPlayOnStart = savedInstanceState == null && !fromNotification;

        // If the manager is already loading, no second request is sent, because its broadcast will
        // still reach this activity.
        if (!Audio227584_PlaylistManager.isLoading(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio227584_track_types, R.array.Audio227584_track_files);

            if (playlistExpandable)
            {
                refreshPending = true;

                // If no track info is pending or showing, only reload a playlist that is older than one day
                loadPlaylist((showingTrackInfo || pendingItem != null) ? 0 : 24 * 60 * 60 * 1000);
            }
            else
            {
                // A list that needs no expansion is built synchronously from the four resource
                // arrays and shown at once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.key = PLAYLIST_KEY;
                builder = builder.fromResources(this, R.array.Audio227584_track_files, R.array.Audio227584_track_titles, R.array.Audio227584_track_descriptions, R.array.Audio227584_track_types);
                builder.expansionMode = Playlist.ExpansionMode.MANUAL;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();

                refreshList();
            }
        }
        else // The playlist manager is currently loading
        {
            // On recreation the restored expandable and refresh flags stand. Only a fresh start
            // computes them again.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio227584_track_types, R.array.Audio227584_track_files);
                refreshPending = playlistExpandable;
            }

            // An expansion in progress resumes the spinner, which the EXPANDED or ERROR broadcast
            // will stop.
            if (Audio227584_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }

        // Set the music stream so the volume can be set by the hardware volume buttons
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Save the rotation at the start, to tell a rotation from leaving the activity in onPause()
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            // Stays -1 when there is no display, so onPause's comparison then never matches.
            rotationAtStartValue = display.getRotation();
        }
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            case DIALOG_TRACK_INFO_ID:
            {
                // The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll.
                trackInfoView = LayoutInflater.from(Audio227584.this).inflate(R.layout.audio_track_info, null);

                return new AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialog, int which)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            }

            case DIALOG_LOADING_TRACK_INFO_ID:
            {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling the loading dialog cancels a running fetch and removes the dialog, so
                // its result will not open the info dialog.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        if (metadataTask != null)
                        {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_LOADING_TRACK_INFO_ID);
                        }
                    }
                });

                return dialog;
            }

            default:
            {
                return super.onCreateDialog(id);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.soundboard_list_options_menu, menu);

        // When enabled, the share item is shown as an action with its icon. Otherwise it is
        // removed from the menu.
        if (shareButtonEnabled)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for an expandable playlist. If a spinner was requested
        // before the menu existed, it starts now.
        if (refreshPending)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending)
                startRefreshAnimation();
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy()
    {
        // A configuration change sets retainingInstance, so a rotation does not stop playback
        // here.
        if (audioService != null && !retainingInstance)
        {
            // Stop playing if the activity is being destroyed
            if (audioService.isPlaying())
            {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
        }

        if (metadataTask != null)
        {
            metadataTask.cancel(true);
            metadataTask = null;
        }

        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean clicked = true;

        switch (item.getItemId())
        {
            case R.id.goto_current_track:
            {
                // Scrolls to the track the service plays from this list; with none, says so.
                if (isPlayingThisPlaylist() && audioService.hasTrack())
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                else
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }

            case R.id.refresh:
            {
                // The scroll row is saved first, so refreshList after the expansion returns to the
                // same row.
                saveScrollPosition();

                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                break;
            }

            case R.id.repeat_mode_all:
            {
                // The repeat submenu items need a playlist. They pass a null message, so no toast
                // appears, and onPrepareOptionsMenu checks the new mode the next time the menu
                // opens.
                if (playlist != null)
                {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                }
                else
                    clicked = false;
                break;
            }

            case R.id.repeat_mode_off:
            {
                if (playlist != null)
                {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                }
                else
                    clicked = false;
                break;
            }

            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                }
                else
                    clicked = false;
                break;
            }

            case R.id.share:
            {
                String shareText = "";

                // Example: the service is playing "Song" from a remote item, giving
                // listening_to("Song") plus a space and the uri. Now-playing text equal to the
                // no_track string is skipped. Without a service track, the label of the local
                // current item is used, and the app name is the last fallback.
                if (audioService != null && audioService.hasTrack())
                {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                        shareText = getString(R.string.listening_to, title);
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote())
                    {
                        if (shareText.length() > 0)
                            shareText += " ";
                        shareText += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    shareText = buildTrackLabel(playlist.getCurrentItem());
                }
                if (shareText.length() == 0)
                    shareText = getString(R.string.listening_to, AppInfo.getName(this, themeIndex));
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                break;
            }

            case R.id.shuffle_mode_off:
            {
                // Shuffle choices are reported as not handled, so super receives them.
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                clicked = false;
                break;
            }

            case R.id.shuffle_mode_on:
            {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                clicked = false;
                break;
            }

            case R.id.stop:
            {
                if (audioService != null)
                {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            }

            default:
            {
                clicked = false;
                break;
            }
        }

        // Unhandled items go to super, whose answer is returned.
        if (!clicked)
        {
            if (super.onOptionsItemSelected(item))
            {
                return true;
            }
            else
            {
                return false;
            }

        }

        return true;
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        if (audioService != null)
        {
            // Stop playing when the activity is paused without having been rotated
            if (audioService.isPlaying())
            {
                Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
                if (display != null)
                {
                    int rotationAtStop = display.getRotation();

                    // Example: started at ROTATION_0 and paused at ROTATION_90 keeps playing,
                    // since that looks like a rotation. An equal rotation stops playback.
                    if (rotationAtStartValue == rotationAtStop)
                    {
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
            }
        }

        // The scroll row is saved on every pause. retainingInstance is reset here, because a
        // retain during a later configuration change happens after onPause.
        saveScrollPosition();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        // Each of the five optional sections shows its heading, divider and text when its value is
        // non-empty, and hides all three otherwise. So a reused dialog never shows values from an
        // earlier track.
        if (id == DIALOG_TRACK_INFO_ID && showingTrackInfo && trackInfoView != null)
        {
            TextView textView;
            View heading;
            View line;

            textView = (TextView)trackInfoView.findViewById(R.id.title_text);
            if (textView != null)
            {
                // An empty or missing title shows the track_has_no_title string.
                textView.setText(trackTitle != null && trackTitle.length() > 0 ? trackTitle : getString(R.string.track_has_no_title));
            }

            heading = trackInfoView.findViewById(R.id.artist_heading);
            line = trackInfoView.findViewById(R.id.artist_line);
            textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
            if (trackArtist != null && trackArtist.length() > 0)
            {
                if (heading != null)
                    heading.setVisibility(View.VISIBLE);
                if (line != null)
                    line.setVisibility(View.VISIBLE);
                if (textView != null)
                {
                    textView.setText(trackArtist);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (heading != null)
                    heading.setVisibility(View.GONE);
                if (line != null)
                    line.setVisibility(View.GONE);
                if (textView != null)
                    textView.setVisibility(View.GONE);
            }

            heading = trackInfoView.findViewById(R.id.album_heading);
            line = trackInfoView.findViewById(R.id.album_line);
            textView = (TextView)trackInfoView.findViewById(R.id.album_text);
            if (trackAlbum != null && trackAlbum.length() > 0)
            {
                if (heading != null)
                    heading.setVisibility(View.VISIBLE);
                if (line != null)
                    line.setVisibility(View.VISIBLE);
                if (textView != null)
                {
                    textView.setText(trackAlbum);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (heading != null)
                    heading.setVisibility(View.GONE);
                if (line != null)
                    line.setVisibility(View.GONE);
                if (textView != null)
                    textView.setVisibility(View.GONE);
            }

            heading = trackInfoView.findViewById(R.id.year_heading);
            line = trackInfoView.findViewById(R.id.year_line);
            textView = (TextView)trackInfoView.findViewById(R.id.year_text);
            if (trackYear != null && trackYear.length() > 0)
            {
                if (heading != null)
                    heading.setVisibility(View.VISIBLE);
                if (line != null)
                    line.setVisibility(View.VISIBLE);
                if (textView != null)
                {
                    textView.setText(trackYear);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (heading != null)
                    heading.setVisibility(View.GONE);
                if (line != null)
                    line.setVisibility(View.GONE);
                if (textView != null)
                    textView.setVisibility(View.GONE);
            }

            heading = trackInfoView.findViewById(R.id.shoutcast_heading);
            line = trackInfoView.findViewById(R.id.shoutcast_line);
            textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackShoutcast != null && trackShoutcast.length() > 0)
            {
                if (heading != null)
                    heading.setVisibility(View.VISIBLE);
                if (line != null)
                    line.setVisibility(View.VISIBLE);
                if (textView != null)
                {
                    textView.setText(trackShoutcast);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (heading != null)
                    heading.setVisibility(View.GONE);
                if (line != null)
                    line.setVisibility(View.GONE);
                if (textView != null)
                    textView.setVisibility(View.GONE);
            }

            heading = trackInfoView.findViewById(R.id.description_heading);
            line = trackInfoView.findViewById(R.id.description_line);
            textView = (TextView)trackInfoView.findViewById(R.id.description_text);
            if (trackDescription != null && trackDescription.length() > 0)
            {
                if (heading != null)
                    heading.setVisibility(View.VISIBLE);
                if (line != null)
                    line.setVisibility(View.VISIBLE);
                if (textView != null)
                {
                    textView.setText(trackDescription);
                    textView.setVisibility(View.VISIBLE);

                    final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null)
                    {
                        // The scroll is posted so it runs after the dialog has laid out its text.
                        // The saved offset is applied only when a description is shown.
                        scrollView.post(new Runnable()
                        {
                            @Override
                            public final void run()
                            {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
            else
            {
                if (heading != null)
                    heading.setVisibility(View.GONE);
                if (line != null)
                    line.setVisibility(View.GONE);
                if (textView != null)
                    textView.setVisibility(View.GONE);
            }
        }
        else if (id == DIALOG_LOADING_TRACK_INFO_ID)
        {
            // Each preparation of the loading dialog starts a fetch for pendingItem. That includes
            // the re-preparation after recreation, which uses the restored item.
            final AudioItem item = pendingItem;

            if (item != null)
            {
                if (item.type.isLiveStream())
                {
                    // A live stream whose uri equals lastBadHtml is not fetched again. Empty
                    // metadata is shown at once instead.
                    if (isDifferentFromLastHtml(item.uri))
                    {
                        pendingItem = item;
                        TrackInfoTask.Listener callbacks = new TrackInfoTask.Listener()
                        {
                            @Override
                            public final void onTrackInfo(TrackMetadata metadata)
                            {
                                onTrackInfoLoaded(item, metadata);
                            }
                        };

                        StreamMetadataTask streamTask = new StreamMetadataTask(callbacks);
                        metadataTask = streamTask;
                        streamTask.execute(new String[] {item.uri});
                    }
                    else
                        onTrackInfoLoaded(item, TrackMetadata.empty());
                }
                else
                {
                    pendingItem = item;
                    TrackInfoTask.Listener callbacks = new TrackInfoTask.Listener()
                    {
                        @Override
                        public final void onTrackInfo(TrackMetadata metadata)
                        {
                            onTrackInfoLoaded(item, metadata);
                        }
                    };

                    // Asset items are read through a file descriptor from the app's assets. Any
                    // other non-stream item is fetched by URL.
                    if (item.isAsset())
                    {
                        AssetMetadataTask assetTask = new AssetMetadataTask(callbacks);
                        metadataTask = assetTask;
                        try
                        {
                            final String uri = item.uri;
                            final String folder = playlist != null ? playlist.folder : null;
                            // Example: folder "f" and path "a.mp3" give "f/a.mp3"; a null or empty
                            // folder gives "a.mp3", and so does a playlist that is still loading.
                            final String assetPath = folder == null || "".equals(folder) ? uri : folder + "/" + uri;

                            assetTask.execute(new AssetFileDescriptor []{getAssets().openFd(assetPath)});
                        }
                        catch (IOException e)
                        {
                            // When the asset cannot be opened, the loading dialog closes and the
                            // fields take the item's title and description. No info dialog is
                            // shown in this case.
                            e.printStackTrace();

                            // If there are any problems, just move on ...
                            metadataTask = null;
                            pendingItem = null;

                            if (handler != null)
                            {
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public final void run()
                                    {
                                        removeDialog(DIALOG_LOADING_TRACK_INFO_ID);
                                        trackTitle = item.title;
                                        trackAlbum = "";
                                        trackArtist = "";
                                        trackYear = "";
                                        trackShoutcast = "";
                                        trackDescription = item.description;
                                        trackInfoScrollY = 0;
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        UrlMetadataTask urlTask = new UrlMetadataTask(callbacks);
                        metadataTask = urlTask;
                        urlTask.execute(new String [] {item.uri});
                    }
                }
            }
            else
            {
                // Without a pending item there is nothing to fetch. Removal is posted so it runs
                // after the current showDialog call has finished.
                if (handler != null)
                {
                    handler.post(new Runnable()
                    {
                        @Override
                        public final void run()
                        {
                            removeDialog(DIALOG_LOADING_TRACK_INFO_ID);
                        }
                    });
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem item = menu.findItem(R.id.repeat_mode);
        if (item != null)
        {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null)
            {
                // Set the checked menu item based on the repeat mode
                int checkedId = R.id.repeat_mode_off;

                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode)
                {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                MenuItem subItem = subMenu.findItem(checkedId);
                if (subItem != null)
                    subItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // The request code is the type that setSoundWithPermission used. An empty result array,
        // for an interrupted request, sets nothing.
        switch (requestCode)
        {
            case REQUEST_CODE_SET_RINGTONE:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(this.pendingItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case REQUEST_CODE_SET_NOTIFICATION:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(this.pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case REQUEST_CODE_SET_ALARM:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(this.pendingItemId, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending request is cleared after every permission result, granted or not, whatever
        // its code.
        pendingRequestCode = -1;
        this.pendingItemId = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // On return to the screen the manager's last status decides the action: EXPANDED expands
        // again, SAVED reloads the file if it is younger than a day, and any other status does
        // nothing.
        if (playlistExpandable)
        {
            AdManager.reset();

            PlaylistStatus status = Audio227584_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(24 * 60 * 60 * 1000);
            }
        }

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks a configuration change, so onDestroy leaves playback running.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingItem != null)
            savedInstanceState.putParcelable(STATE_GETTING_TRACK_INFO_KEY, pendingItem);

        savedInstanceState.putString(STATE_LAST_BAD_HTML, lastBadHtml);
        savedInstanceState.putBoolean(STATE_SHOWING_TRACK_INFO_KEY, showingTrackInfo);

        // The dialog's live scroll is read only while it is showing. Otherwise the key is left
        // out, and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null)
            {
                trackInfoScrollY = view.getScrollY();
                savedInstanceState.putInt(STATE_TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY);
            }
        }

        // Each key written here is read back under the same constant in onCreate.
        savedInstanceState.putString(STATE_TRACK_INFO_TITLE_KEY, trackTitle);
        savedInstanceState.putString(STATE_TRACK_INFO_ALBUM_KEY, trackAlbum);

        savedInstanceState.putString(STATE_TRACK_INFO_ARTIST_KEY, trackArtist);
        savedInstanceState.putString(STATE_TRACK_INFO_YEAR_KEY, trackYear);

        savedInstanceState.putString(STATE_TRACK_INFO_SHOUTCAST_KEY, trackShoutcast);

        savedInstanceState.putString(STATE_TRACK_INFO_DESCRIPTION_KEY, trackDescription);

        savedInstanceState.putBoolean(STATE_PLAYLIST_PROGRESS_PENDING, progressPending);
        savedInstanceState.putBoolean(STATE_PLAYLIST_REFRESH_PENDING, refreshPending);
        savedInstanceState.putBoolean(STATE_PLAYLIST_EXPANDABLE, playlistExpandable);

        savedInstanceState.putString(STATUS_TEXT_KEY, statusText);
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // The player type is read again on each start, so a change made elsewhere takes effect on
        // return.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binds SoundboardService with its START action and player type 1. The connection then
        // casts it to AudioService. serviceStarting keeps a second start from binding twice before
        // the connection arrives.
        if (!serviceBound && !serviceStarting)
        {
            serviceStarting = true;
            Intent playerIntent = new Intent("com.lanvotix.alfiyahmp3full.soundboard.action.START", null, this, SoundboardService.class);
            playerIntent.putExtra("com.lanvotix.alfiyahmp3full.extra.PLAYER_TYPE", 1);
            bindService(playerIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is bound only when not already bound. cacheConnection sets cacheBound
        // once connected.
        if (!cacheBound)
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // Each receiver is created and registered only while its field is null. onStop unregisters
        // and nulls it, so registrations stay paired.
        if (audioReceiver == null)
        {
            IntentFilter audioFilter = new IntentFilter(AudioServiceReceiver.STATE_CHANGED);
            audioFilter.addAction(AudioServiceReceiver.NOW_PLAYING_TEXT_CHANGED);
            audioFilter.addAction(AudioServiceReceiver.POSITION_CHANGED);
            audioFilter.addAction(AudioServiceReceiver.TRACK_CHANGED);
            audioFilter.addAction(AudioServiceReceiver.ERROR);
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver, audioFilter);
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter ringtoneFilter = new IntentFilter(SetRingtoneReceiver.RINGTONE_SET);
            ringtoneFilter.addAction(SetRingtoneReceiver.ERROR);
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
        }

        if (playlistReceiver == null)
        {
            IntentFilter playlistFilter = new IntentFilter("com.lanvotix.alfiyahmp3full.Audio227584.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.lanvotix.alfiyahmp3full.Audio227584.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.lanvotix.alfiyahmp3full.Audio227584.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.lanvotix.alfiyahmp3full.Audio227584.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.lanvotix.alfiyahmp3full.Audio227584.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
        }

    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // An expandable playlist is saved on stop, unless the manager is already saving one.
        if (playlistExpandable)
        {
            // Do not save while the playlist manager is already saving
            if (!Audio227584_PlaylistManager.isSaving(this))
                savePlaylist();
        }

        // The cache sync is cancelled, so its loop ends and onPostExecute skips the redraw.
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding resets both binding flags, so the next onStart binds again. The audioService
        // reference itself is kept.
        if (serviceBound)
        {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarting = false;
        }

        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The cached views are dropped, and the spinner is stopped so it does not keep running
        // while the activity is stopped.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int swatchTextColor)
    {
        // -1 means no colour was found, and then the previous swatch is kept.
        if (swatchColor != -1)
        {
            toolbarSwatch = swatchColor;
        }
    }

    @Override
    protected void onUserLeaveHint()
    {
        // Called when the user leaves by their own action. Playback is stopped unless a
        // configuration change is in progress.
        if (audioService != null && !retainingInstance)
        {
            // Stop playing when the user leaves the activity
            if (audioService.isPlaying())
            {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
        }
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onItemClick(int position)
    {
        // Negative positions, such as RecyclerView.NO_POSITION which is -1, are ignored.
        if (position < 0)
            return;
        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's group id is its request code and its item id is the row position, which
     * onContextItemSelected decodes. Only the four sound and share entries are added here, the
     * ringtone entry only on devices with telephony. An invalid position adds nothing.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu contextMenu, int position)
    {
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);

            if (item != null)
                contextMenu.setHeaderTitle(item.title);
            else
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);

            if (ringtoneMenuEnabled && hasTelephony())
            {
                contextMenu.add(REQUEST_CODE_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled)
            {
                contextMenu.add(REQUEST_CODE_SET_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled)
            {
                contextMenu.add(REQUEST_CODE_SET_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled)
            {
                contextMenu.add(REQUEST_CODE_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Bundle keys. Each is written in onSaveInstanceState and read back in onCreate, so both sides
     * must use the same constant.
     */
    private static final String STATUS_TEXT_KEY = "StatusText";

    private static final String STATE_SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
    private static final String STATE_TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";

    private static final String STATE_TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
    private static final String STATE_TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";

    private static final String STATE_TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
    private static final String STATE_TRACK_INFO_YEAR_KEY = "TrackInfoYear";

    private static final String STATE_TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";

    private static final String STATE_TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
    private static final String STATE_GETTING_TRACK_INFO_KEY = "GettingTrackInfo";

    private static final String STATE_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATE_PLAYLIST_PROGRESS_PENDING = "StartProgressWhenActionReady";

    private static final String STATE_PLAYLIST_REFRESH_PENDING = "NeedRefreshAction";
    private static final String STATE_LAST_BAD_HTML = "LastBad7Html";
}
