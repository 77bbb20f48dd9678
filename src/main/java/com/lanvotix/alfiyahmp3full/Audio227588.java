/*
 * Shows one audio playlist in a RecyclerView, plays it through a bound AudioService and keeps
 * per-track download state in a bound AudioCacheService. The list is built straight from resource
 * arrays or, when Playlist.isExpandable says so, requested from the Audio227588_PlaylistManager
 * service, which answers through a static shared playlist and local broadcasts caught by
 * PlaylistManagerReceiver. onStart binds both services and registers the receivers, and onStop
 * saves, unbinds and unregisters. onPause, onUserLeaveHint and onDestroy stop playback unless the
 * screen is only being recreated. currentPlaylist is the state every callback reads or replaces,
 * and isSamePlaylist decides whether the service is playing this list.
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

/**
 * Serves as its own listener in three roles: onClick handles the transport and mode buttons,
 * onItemClick plays a tapped row, and onCreateItemContextMenu builds the long-press menu whose
 * choices come back through onContextItemSelected. refreshList passes this activity to
 * PlaylistAdapter for all three roles, so none of those callbacks can fire before an adapter has
 * been created.
 */
public class Audio227588 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
    PlaylistAdapter.ContextMenuListener {

    /**
     * Handles playback broadcasts from the audio service, delivered through LocalBroadcastManager
     * while the activity is between onStart and onStop. State changes redraw the rows, position
     * updates move the seek bar and the time label, and error broadcasts put their message into
     * the status line.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String message;

            // The service may be playing a list owned by another screen; its broadcasts would then
            // describe tracks that are not in this list, so everything is ignored until
            // isPlayingThisList holds.
            if (!isPlayingThisList()) {
                return;
            }

            if ("com.lanvotix.alfiyahmp3full.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.lanvotix.alfiyahmp3full.extra.STATE");
                int playerType = intent.getIntExtra("com.lanvotix.alfiyahmp3full.extra.PLAYER_TYPE", 0);

                // A state change can alter which row shows as playing, paused or stopped, so the
                // whole adapter is redrawn rather than a single row.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.lanvotix.alfiyahmp3full.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra reads as 0, which puts the bar back at its start
                    // and formats the time label from zero; when seekBar is null the whole update
                    // is skipped.
                    int seekPosition = intent.getIntExtra("com.lanvotix.alfiyahmp3full.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.lanvotix.alfiyahmp3full.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            }
            else if ("com.lanvotix.alfiyahmp3full.broadcast.TRACK_CHANGED".equals(action)) { }
            else if ("com.lanvotix.alfiyahmp3full.broadcast.ERROR".equals(action)) {
                // A null message leaves the previous status text in place; a present one is also
                // stored in statusText, so it survives recreation through onSaveInstanceState.
                message = intent.getStringExtra("com.lanvotix.alfiyahmp3full.extra.ERROR_MESSAGE");
                if (message != null) {
                    setStatusText(message);
                }
            }
        }
    };

    /**
     * Listens for the two result actions of SetRingtoneService, which setAsSound starts; it is
     * registered in onStart and removed in onStop like the other two receivers.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.lanvotix.alfiyahmp3full.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.lanvotix.alfiyahmp3full.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Receives the results of the load, expand and save requests sent by loadPlaylist,
     * expandPlaylist and savePlaylistState. The playlist itself never travels in the intent: the
     * loaded and expanded branches pick it up from
     * Audio227588_PlaylistManager.getSharedPlaylist().
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.lanvotix.alfiyahmp3full.Audio227588.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Evaluated before currentPlaylist is replaced, so it compares the service's list
                // with the old one: true when the service has no playlist yet or already plays
                // this list. If the service is playing another screen's list, setBoth is false and
                // the loaded list is not pushed into the service at the end of this branch.
                boolean setBoth = (audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(currentPlaylist)));
                Playlist sharedPlaylist;
                // The repeat preference and shuffle mode are read before the swap and written onto
                // the shared playlist, so whatever modes the shared playlist carried are replaced
                // by the current selection.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // A null shared playlist means the manager has nothing to hand over, and the list
                // on screen stays as it is.
                sharedPlaylist = Audio227588_PlaylistManager.getSharedPlaylist();
                if (sharedPlaylist != null) {
                    currentPlaylist = sharedPlaylist;
                    if (currentPlaylist != null) {
                        currentPlaylist.repeatMode = repeatMode;
                        currentPlaylist.shuffleMode = shuffleMode;
                        // The order matters: syncPlaylist first carries the service's current
                        // track and saved position into the new list, refreshList then redraws and
                        // may auto-play, and savePlaylistState finally sends the synced list back
                        // to the manager for writing.
                        syncPlaylist(currentPlaylist);
                        refreshList();
                        savePlaylistState();

                        if (setBoth) {
                            audioService.setPlaylist(currentPlaylist);
                            audioService.playerType = 1;
                        }
                    }
                }
            }
            else if ("com.lanvotix.alfiyahmp3full.Audio227588.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When the manager reports that it could not load a saved list, the list is
                // expanded afresh from the resource arrays instead, which also starts the refresh
                // spinner.
                expandPlaylist();
            }
            else if ("com.lanvotix.alfiyahmp3full.Audio227588.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.lanvotix.alfiyahmp3full.Audio227588.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption steps as PLAYLIST_LOADED but without a save request, because
                // expandPlaylist already asked the manager to save after expanding.
                boolean setBoth = (audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(currentPlaylist)));
                Playlist sharedPlaylist;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                sharedPlaylist = Audio227588_PlaylistManager.getSharedPlaylist();
                if (sharedPlaylist != null) {
                    currentPlaylist = sharedPlaylist;
                    if (currentPlaylist != null) {
                        currentPlaylist.repeatMode = repeatMode;
                        currentPlaylist.shuffleMode = shuffleMode;
                        syncPlaylist(currentPlaylist);
                        refreshList();

                        if (setBoth) {
                            audioService.setPlaylist(currentPlaylist);
                            audioService.playerType = 1;
                        }
                    }
                }

                // Expansion is the operation that started the spinner in expandPlaylist, so both
                // its success here and its ERROR_EXPANDING failure below collapse it.
                stopRefreshProgress();
            }
            else if ("com.lanvotix.alfiyahmp3full.Audio227588.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra carries an enum constant name; PlaylistStatus.valueOf throws
                // IllegalArgumentException for any other string. Only ERROR_EXPANDING has visible
                // progress to undo, since loading and saving show none.
                String statusString = intent.getStringExtra("com.lanvotix.alfiyahmp3full.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        case ERROR_LOADING:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reconciles the cache service's per-track records with the files on disk and, when the audio
     * service is bound, with what the player is really doing. doInBackground returns Boolean true
     * whenever it changed any record, and onPostExecute redraws the list only then. All state is
     * reached through owner, which must be assigned before execute because the background method
     * dereferences it at once; onStop cancels the task held in cacheRefreshTask.
     */
    final class CacheRefreshTask extends AsyncTask {
        Audio227588 owner;

        @Override
        protected final Object doInBackground(Object[] params) {
            Boolean result = new Boolean(false);
            // Both a playlist and a bound cache service are required; otherwise nothing is checked
            // and the result stays false.
            if (owner.currentPlaylist != null && owner.audioCacheService != null) {

                // Get caching settings
                boolean canCache = NetworkState.isAvailable();
                // canCache gates every file-existence check below: when it is false, items marked
                // available lose that mark and items marked DOWNLOADED drop back to NONE.
                // autoDownload gates only the enqueueing of QUEUED items.
                boolean autoDownload = NetworkState.isConnected();

                if (owner.audioService != null) {
                    // Do extra caching checks when service is running

                    boolean settingsMatch = owner.currentPlaylist.isSamePlaylist(owner.audioService.getPlaylist());
                    // When the service plays another list, settingsMatch is false, and every
                    // branch that reads isCurrentItem also requires settingsMatch, so the value
                    // from AudioItem.empty() never decides an outcome.
                    AudioItem currentItem = (settingsMatch) ? owner.audioService.getCurrentItem() : AudioItem.empty();

                    int itemCount = owner.currentPlaylist.size();
                    // isCancelled() is tested on every iteration, so onStop's cancel(true) ends a
                    // long scan between items rather than after the whole list.
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem item = owner.currentPlaylist.getItem(i);
                        if (item != null) {
                            // Compare playlist state with cache state
                            String itemUri = item.uri;
                            boolean isCurrentItem = item.matches(currentItem);

                            if (owner.audioCacheService.hasItem(itemUri)) {
                                // Compare control state with actual state
                                CacheItem cacheItem = owner.audioCacheService.getCacheItem(itemUri);
                                // available is the cache service's claim that the file is usable;
                                // if the file is gone, or canCache is false, the claim is
                                // withdrawn and the list has to redraw.
                                if (cacheItem.available) {
                                    // Audio is marked as cached - check against actual state
                                    boolean isCached = (canCache && owner.isCached(cacheItem.fileName));
                                    if (!isCached) {
                                        // Fix bad state
                                        owner.audioCacheService.setAvailable(itemUri, false);
                                        result = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Audio is marked as downloaded - check against actual state
                                    boolean isCached = (canCache && owner.isCached(cacheItem.fileName));
                                    // A DOWNLOADED record not yet marked available is settled
                                    // either way: a present file makes it available, a missing one
                                    // drops it to NONE, and both count as a change.
                                    if (isCached) {
                                        owner.audioCacheService.setAvailable(itemUri, true);
                                    }
                                    else {
                                        // Fix bad state
                                        owner.audioCacheService.setStatus(itemUri, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }

                                // Check downloading queue against cache actions
                                CacheItem.CacheState itemState = cacheItem.state;
                                // QUEUED records are handed to the download queue only when
                                // autoDownload is set and the item is downloadable and not a live
                                // stream; this branch leaves result untouched.
                                if (autoDownload && itemState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable()) {
                                        if (!item.type.isLiveStream()) {
                                            owner.audioCacheService.enqueueDownload(item.uri);
                                        }
                                    }
                                }
                                else if (itemState == CacheItem.CacheState.PLAYING ||
                                        itemState == CacheItem.CacheState.STREAMING) {
                                    // A PLAYING or STREAMING record on any item that is not the
                                    // service's current item of this list is stale and becomes
                                    // STOPPED. Example: the service moved from track 2 to track 3;
                                    // track 2 still reads PLAYING, isCurrentItem is false for it,
                                    // so it is set to STOPPED.
                                    if (!settingsMatch || !isCurrentItem) {
                                        // Fix bad state
                                        owner.audioCacheService.setStatus(itemUri, CacheItem.CacheState.STOPPED);
                                        result = true;
                                    }
                                }
                            }

                            // Mirror the player state for the current item
                            if (settingsMatch && isCurrentItem) {
                                // The current item's record follows the player: STREAMING or
                                // PLAYING while playing, depending on isStreaming, and PAUSED
                                // while paused; in any other player state the record keeps
                                // whatever the checks above left.
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.audioCacheService.setStatus(itemUri,
                                                CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        owner.audioCacheService.setStatus(itemUri,
                                                CacheItem.CacheState.PLAYING);
                                    }
                                    result = true;
                                }
                                else if (owner.audioService.isPaused()) {
                                    owner.audioCacheService.setStatus(itemUri, CacheItem.CacheState.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Just check cached state against actual state when service is not running

                    int itemCount = owner.currentPlaylist.size();
                    // Without the audio service there is no player state to mirror, so only the
                    // two file checks run and queued downloads are not started.
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem item = owner.currentPlaylist.getItem(i);
                        if (item != null) {
                            String itemUri = item.uri;

                            if (owner.audioCacheService.hasItem(itemUri)) {
                                // Compare control state with actual state
                                CacheItem cacheItem = owner.audioCacheService.getCacheItem(itemUri);
                                if (cacheItem.available) {
                                    // Audio is marked as cached - check against actual state
                                    boolean isCached = (canCache && owner.isCached(cacheItem.fileName));
                                    if (!isCached) {
                                        // Fix bad state
                                        owner.audioCacheService.setAvailable(itemUri, false);
                                        result = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Audio is marked as downloaded - check against actual state
                                    boolean isCached = (canCache && owner.isCached(cacheItem.fileName));
                                    if (isCached) {
                                        owner.audioCacheService.setAvailable(itemUri, true);
                                    }
                                    else {
                                        // Fix bad state
                                        owner.audioCacheService.setStatus(itemUri, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (owner.currentPlaylist != null) {
                AudioCacheService cache = owner.audioCacheService;
            }
            return result;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // doInBackground returns a Boolean on every path, so the cast and unboxing here never
            // meet null; a cancelled task skips the redraw even if it changed records.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && (changed)) {
                if (owner.recyclerView != null) {
                    RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    };

    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is expected to be a ServiceBinder; the null check that follows covers a
            // reference that yields no service object.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            if (currentPlaylist != null && audioService != null) {
                Playlist currentList = audioService.getPlaylist();
                // A non-empty list already in the service wins when it is the same playlist: that
                // object replaces currentPlaylist, keeping the service's current index and state,
                // and the adapter is pointed at it. A null or empty service list is replaced by
                // this one, while a different non-empty list is left alone.
                if (currentList != null && currentList.size() != 0) {
                    if (currentPlaylist.isSamePlaylist(currentList)) {
                        // The service already holds this list, so take its copy.
                        currentPlaylist = currentList;

                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(currentList);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                }

                // Auto-play is allowed only when nothing is playing this list: the service is
                // stopped, or paused on another list. Example: reopened while paused on this same
                // list, needPlay is false, so the paused track is not restarted.
                boolean needPlay = audioService.isStopped()
                        || (audioService.isPaused() && !currentPlaylist.isSamePlaylist(audioService.getPlaylist()));
                // An explicit AutoPlayTrack index from the launching intent takes priority over
                // autoPlayFirst. Both are cleared after one attempt, whether or not playback
                // started, so a later rebind does not replay. refreshList runs the same logic, and
                // whichever of the two first finds both the service and the playlist present does
                // the playing.
                if (autoPlayTrack >= 0) {
                    if (needPlay)
                        playTrack(autoPlayTrack);

                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                }
                else if (autoPlayFirst) {
                    if (needPlay)
                        playTrack(0);

                    autoPlayFirst = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // Sets audioCacheBound once the binder resolves; onStart reads the flag to avoid a
            // second bind and onStop to decide whether to unbind.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            audioCacheBound = true;

            // Set caching parameters
            audioCacheService.switchCache("audio_cache.dat");
            audioCacheService.loadCache("Audio227588_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            audioCacheBound = false;
            pendingTask = null;
        }
    };

    /**
     * Each tick flips the current-time label between visible and invisible; blinkVisible is
     * toggled after being applied, so the first tick shows the label. Nothing happens while
     * timeCurrentView is still null, which setTimeText fills lazily.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(
            new Runnable() {
                public final void run() {
                    if (timeCurrentView != null) {
                        if (blinkVisible) {
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        else {
                            timeCurrentView.setVisibility(View.INVISIBLE);
                        }
                        blinkVisible = !blinkVisible;
                    }
                }
            }
    );

    /**
     * Polls the service once per second while it is playing: each run updates the bar and time
     * label, then posts itself again through postDelayed only if isPlaying() still holds, so
     * pausing or stopping ends the loop without any explicit removal.
     */
    private Runnable seekUpdater = new Runnable() {
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getPosition();
                    // A position of -1 is not formatted: the label shows 0:00 and the bar is given
                    // -1, which ProgressBar clamps to its minimum.
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setTimeText(TimeFormatter.format(seekPosition));
                    }
                    else {
                        seekBar.setProgress(seekPosition);
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the share line for one track: the title, then a parenthesised, comma-separated list
     * of whichever of album, artist and year are non-empty in that order, then the URI after a
     * space for remote items, all inserted into R.string.listening_to. Example: title Intro, empty
     * album, artist Band, year 1999, a local file gives Intro (Band, 1999). Without a title only
     * the URI is used, with no parentheses or suffix; a null item or empty URI leaves an empty
     * string inside the template.
     */
    private String getListeningText(AudioItem item) {
        String result = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", ";
                            title += artist;
                        }
                        if (hasYear) {
                            title += ", ";
                            title += year;
                        }
                    }
                    else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", ";
                            title += year;
                        }
                    }
                    else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }

                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }

                result = title;
            }
            else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    result = item.uri;
                }
            }
        }

        // The template is applied even to an empty result, so callers get at least the template's
        // own text back.
        result = getString(R.string.listening_to, result);
        return result;
    }

    /**
     * Shared by every instance; isParentReachable asks it with the fixed key material.
     */
    private static AndromoActivity.ParentReachabilityChecker reachabilityChecker =
            new AndromoActivity.ParentReachabilityChecker();
    static private boolean initialized = true;

    /**
     * Rebuilds the same lowercase string on every call and depends on no instance state.
     */
    private static String getEventName() {
        return "Soundboard".toLowerCase() + "_event";
    }

    /**
     * -1 marks a value not yet computed; onCreate fills it from AppInfo.getAppIconId, and both
     * share fallbacks pass it to AppInfo.getName.
     */
    int accentColor = -1;
    private int toolbarColor;
    /**
     * The list on screen. It is replaced by the service's copy on bind, by the manager's shared
     * playlist after a load or expansion, or built from resources in onCreate; the adapter,
     * service and manager are all handed this same object.
     */
    private Playlist currentPlaylist;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Result of Playlist.isExpandable over the track type and file arrays, restored from the
     * bundle on recreation; it chooses between going through the manager and building from
     * resources, and decides whether onStop and onRestart talk to the manager.
     */
    private boolean playlistExpandable;
    private View trackInfoView;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    /**
     * Remembers a spinner request made before the options menu existed; onCreateOptionsMenu
     * replays it once refreshMenuItem has been found.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh action stays in the options menu; it follows playlistExpandable and is
     * saved, so a recreated activity shows the same menu.
     */
    private boolean needRefreshAction;
    private SeekBar seekBar;
    /**
     * -1 in either field means no request is pending. Together they carry a context-menu choice,
     * the group 1 to 3 and the row position, across the WRITE_SETTINGS screen, the
     * storage-permission dialog and the permission result.
     */
    private int pendingRequestType = -1;
    private int pendingPosition = -1;
    private String statusText;
    /**
     * True from onRetainCustomNonConfigurationInstance, which the platform calls only when the
     * activity is being recreated for a configuration change, until the next onPause. onDestroy
     * and onUserLeaveHint read it so that a rotation does not stop playback.
     */
    private boolean retainingInstance;
    private boolean autoPlayFirst;
    /**
     * The metadata fetch currently running for dialog 3; cancelled when that dialog is cancelled
     * and in onDestroy, and cleared by showTrackInfo when a result arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Item whose details dialog 3 is fetching; saved as a parcelable, so a recreated activity
     * knows a fetch was under way, which also makes onCreate load the playlist with a max age of
     * 0.
     */
    AudioItem pendingTrackItem;
    /**
     * The six trackInfo strings are what dialog 2 displays: applyTrackMetadata fills them,
     * onPrepareDialog reads them, and onSaveInstanceState stores them so the dialog can be redrawn
     * after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of dialog 2's scroll view; captured when saving state and reset to 0
     * for every newly shown track.
     */
    int trackInfoScrollY;
    /**
     * True while dialog 2 is open; onPrepareDialog fills the dialog only when it is set, it
     * selects the short max age in onCreate, and the dialog's OK and cancel handlers clear it.
     */
    boolean showingTrackInfo;
    /**
     * Compared by differsFromLast with a live stream's URI before that stream is queried; saved
     * and restored under the key LastBad7Html.
     */
    volatile String lastBadHtml;
    private PendingTask pendingTask;
    private LocalBroadcastManager localBroadcastManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Setup runs in this order: views and layout manager first, because refreshList and the
        // scroll restore go through layoutManager; then restored state; then the launching intent;
        // then the playlist, which either arrives later from the manager or is built and shown
        // right here.
        super.onCreate(savedInstanceState);

        // Get broadcast manager instance
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Initialize toolbar
        setToolbarTitle(R.string.Audio227588_activity_title);

        // Setup recycler view
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The RecyclerView's own size does not depend on its adapter's contents, so adapter
        // changes need not re-measure it.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(layoutManager);

        // Cache accent color
        if (accentColor == -1) {
            accentColor = AppInfo.getAppIconId(this);
        }

        // Restore state values
        boolean playlistIsExpanded = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                // A saved pending item means a details fetch was interrupted by recreation;
                // playlistIsExpanded then selects a max age of 0 for the load below.
                playlistIsExpanded = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // The restored status text is written straight back into the title view, so the last
            // error stays visible after recreation.
            if (statusText != null) {
                setStatusText(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Auto-play of the first track is only for a fresh launch that did not come from the
        // notification. Example: after a rotation savedInstanceState is non-null, so autoPlayFirst
        // is false.
        autoPlayFirst = (savedInstanceState == null) && (!fromNotification);

        // When the manager is already loading or expanding, no new request is sent; the running
        // one will answer through PlaylistManagerReceiver, and only the menu flags and the spinner
        // are restored here.
        if (!Audio227588_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio227588_track_types,
                    R.array.Audio227588_track_files);
            if (playlistExpandable) {
                // needRefreshAction keeps the refresh menu item; the saved list is then loaded
                // with a max age of 86400000 ms, one day, or 0 when track details were showing or
                // being fetched.
                needRefreshAction = true;

                // Load saved playlist
                loadPlaylist((showingTrackInfo || playlistIsExpanded) ? 0L : 86400000L);
            }
            else {
                // Build the playlist from the app's resources
                Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
                // The key is the same string expandPlaylist uses, so a list built here and one
                // produced by the manager carry the same key.
                expander.key = "Audio227588/playlist_682093_673461_227588";
                Playlist.PlaylistBuilder resourceExpander = expander.fromResources(this,
                        R.array.Audio227588_track_files,
                        R.array.Audio227588_track_titles,
                        R.array.Audio227588_track_descriptions,
                        R.array.Audio227588_track_types);
                // MANUAL expansion, the current modes and the owner class name are set on the
                // builder before build(), the same fields expandPlaylist sets.
                resourceExpander.expansionMode = Playlist.ExpansionMode.MANUAL;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerClassName = getClass().getName();
                // This path has the list synchronously, so it is displayed at once instead of
                // waiting for a manager broadcast.
                this.currentPlaylist = resourceExpander.build();

                // Display playlist
                this.refreshList();
            }
        }
        else {
            // On recreation the flags were already restored from the bundle; only a fresh start
            // computes them here.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio227588_track_types,
                        R.array.Audio227588_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio227588_PlaylistManager.isExpanding(this)) {
                // If expansion is under way the spinner resumes; the PLAYLIST_EXPANDED or ERROR
                // broadcast will collapse it.
                startRefreshProgress();
            }
        }

        // Set audio stream type for media keys
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
        // The content ad goes into the layout's ad container at creation; onDelayedAdLoad loads it
        // into the same container again.
        AdManager.loadContentAd(this, adContainer);

        // Get original rotation
        Display d = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (d != null) {
            int rotation = d.getRotation();
            // The rotation at creation is kept so onPause can tell a device rotation apart from
            // the user leaving the screen.
            initialRotation = rotation;
        }
    }

    @Override
    protected void onStart() {
        // Binds both services and registers the three receivers; each step checks its flag or
        // field first, so a repeated onStart without an onStop in between adds nothing.
        super.onStart();

        // Get podcast preferences and connect to service
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBindRequested) {
            // serviceBindRequested blocks a second bind while the first is still waiting for
            // onServiceConnected; onStop and playTrack are the other places that set or reset it.
            serviceBindRequested = true;

            Intent intent = new Intent("com.lanvotix.alfiyahmp3full.soundboard.action.START", null, this,
                    SoundboardService.class);
            // Player type 1 is the value this activity gives the service everywhere, both in this
            // extra and through audioService.playerType.
            intent.putExtra("com.lanvotix.alfiyahmp3full.extra.PLAYER_TYPE", 1);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (!audioCacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection,
                    Context.BIND_AUTO_CREATE);
        }

        // Register AudioService receiver
        if (this.audioServiceReceiver == null) {
            // The filter lists exactly the five actions AudioServiceReceiver branches on.
            IntentFilter filter = new IntentFilter("com.lanvotix.alfiyahmp3full.broadcast.STATE_CHANGED");
            filter.addAction("com.lanvotix.alfiyahmp3full.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.lanvotix.alfiyahmp3full.broadcast.POSITION_CHANGED");
            filter.addAction("com.lanvotix.alfiyahmp3full.broadcast.TRACK_CHANGED");
            filter.addAction("com.lanvotix.alfiyahmp3full.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        // Register SetRingtoneService receiver
        if (this.setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lanvotix.alfiyahmp3full.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.lanvotix.alfiyahmp3full.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
            }
        }

        // Register PlaylistManager receiver
        if (this.playlistManagerReceiver == null) {
            // Five manager actions, matching the five branches of PlaylistManagerReceiver.
            IntentFilter filter = new IntentFilter("com.lanvotix.alfiyahmp3full.Audio227588.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.lanvotix.alfiyahmp3full.Audio227588.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.lanvotix.alfiyahmp3full.Audio227588.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.lanvotix.alfiyahmp3full.Audio227588.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.lanvotix.alfiyahmp3full.Audio227588.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }
    }

    @Override
    protected void onRestart() {
        // Coming back from the background with a manager-backed list, the list is re-fetched
        // according to what the manager last finished: an EXPANDED status starts a new expansion,
        // a SAVED one a load with a one-day max age, and any other status leaves the list as it
        // is. AdManager.reset runs only in the manager-backed case.
        super.onRestart();

        if (playlistExpandable) {
            AdManager.reset();

            PlaylistStatus status = Audio227588_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                // Load saved playlist
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        // Playback stops when the activity pauses, unless the display rotation differs from the
        // one recorded in onCreate. Example: created at rotation 0 and paused while the device
        // reports rotation 1 after being turned sideways, no stop is sent; paused at rotation 0,
        // the service's stop action is started.
        super.onPause();

        if (audioService != null) {
            if (audioService.isPlaying()) {
                // Stop unless the display rotation has changed
                Display d = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
                if (d != null) {
                    int rotation = d.getRotation();
                    if (initialRotation == rotation) {
                        startService(new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass()));
                    }
                }
            }
        }

        // The first fully visible row is stored for refreshList to scroll back to.
        // retainingInstance is reset because a configuration change sets it again later in the
        // teardown, after onPause, while a plain exit leaves it false for onDestroy.
        saveListIndex();
        this.retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // The scroll offset is read from the live dialog view only while dialog 2 is showing;
        // otherwise no offset is written and a restore reads 0.
        super.onSaveInstanceState(savedInstanceState);

        if (pendingTrackItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onStop() {
        // Teardown order: save the list unless the manager is already saving or expanding, cancel
        // the cache task, unbind both services, unregister the receivers, then drop cached views
        // and collapse the spinner. Resetting serviceBindRequested together with serviceBound lets
        // the next onStart bind again.
        super.onStop();

        // Save playlist state if not currently saving or expanding.
        if (playlistExpandable && !Audio227588_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistState();
        }

        if (this.cacheRefreshTask != null) {
            this.cacheRefreshTask.cancel(true);
            this.cacheRefreshTask = null;
        }

        if (this.serviceBound) {
            unbindService(this.audioServiceConnection);
            this.serviceBound = false;
            this.serviceBindRequested = false;
        }
        if (this.audioCacheBound) {
            unbindService(this.cacheServiceConnection);
            this.audioCacheBound = false;
        }
        if (audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        // trackTitleView is dropped so setStatusText looks it up again after a restart.
        this.trackTitleView = null;
        this.seekBar = null;
        stopRefreshProgress();
    }

    @Override
    protected void onDestroy() {
        // Stop playback when the activity is destroyed for good
        if (audioService != null && (!retainingInstance)) {
            if (audioService.isPlaying()) {
                startService(new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass()));
            }
        }

        // Cancel any pending tasks
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }

        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onUserLeaveHint() {
        // Stop when user leaves the activity (but not when rotating)
        if (audioService != null) {
            if (!retainingInstance && this.audioService.isPlaying()) {
                startService(new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass()));
            }
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Reloads the content ad into the same container used in onCreate once the superclass
        // signals a delayed load.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected boolean isParentReachable() {
        return (reachabilityChecker.isReachable(this, "material"));
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int statusBarColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio227588_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Soundboard";
    }

    private boolean isCellularDevice() {
        // Treats the device as able to take calls when its phone type is anything but
        // PHONE_TYPE_NONE, and also when no TelephonyManager is available, so a missing service
        // does not hide the ringtone option. Both the ringtone menu entry and the ringtone path of
        // setAsSound depend on this answer.
        boolean result = false;
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null) {
            int phoneType = manager.getPhoneType();
            if (phoneType != TelephonyManager.PHONE_TYPE_NONE) {
                result = true;
            }
        }
        else {
            result = true;
        }
        return result;
    }

    private void startRefreshProgress() {
        // Shows progress by expanding the refresh item's action view. If the options menu has not
        // been created yet, the request is parked in startProgressWhenReady for
        // onCreateOptionsMenu to replay.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshProgress() {
        // Collapses the action view when the menu exists and always clears the parked request, so
        // a finished operation cannot restart the spinner when the menu appears later.
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    private void expandPlaylist() {
        // Asks the playlist manager to rebuild the list from the four resource arrays and save it
        // to Audio227588_playlist.json afterwards. Before the service starts, a fresh playlist
        // carrying the key, MANUAL expansion, the current modes and the owner class is published
        // with setSharedPlaylist; the answer returns as PLAYLIST_EXPANDED or ERROR, and either
        // collapses the spinner started at the end.
        Intent serviceIntent = new Intent("com.lanvotix.alfiyahmp3full.Audio227588.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio227588_PlaylistManager.class);
        Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
        expander.key = "Audio227588/playlist_682093_673461_227588";
        expander.expansionMode = Playlist.ExpansionMode.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = this.getClass().getName();
        Playlist playlist = expander.build();
        Audio227588_PlaylistManager.setSharedPlaylist(playlist);
        serviceIntent.putExtra("com.lanvotix.alfiyahmp3full.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio227588_track_files);
        serviceIntent.putExtra("com.lanvotix.alfiyahmp3full.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio227588_track_titles);
        serviceIntent.putExtra("com.lanvotix.alfiyahmp3full.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio227588_track_descriptions);
        serviceIntent.putExtra("com.lanvotix.alfiyahmp3full.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio227588_track_types);
        serviceIntent.putExtra("com.lanvotix.alfiyahmp3full.PlaylistManager.extra.FILENAME",
                "Audio227588_playlist.json");
        serviceIntent.putExtra("com.lanvotix.alfiyahmp3full.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(serviceIntent);

        startRefreshProgress();
    }

    private void loadPlaylist(long maxAge) {
        // Asks the manager to read Audio227588_playlist.json, passing maxAge in milliseconds; the
        // answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter falls back to
        // expandPlaylist.
        Intent serviceIntent = new Intent("com.lanvotix.alfiyahmp3full.Audio227588.PlaylistManager.action.LOAD",
                null, this, Audio227588_PlaylistManager.class);
        serviceIntent.putExtra("com.lanvotix.alfiyahmp3full.PlaylistManager.extra.FILENAME",
                "Audio227588_playlist.json");
        serviceIntent.putExtra("com.lanvotix.alfiyahmp3full.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        this.startService(serviceIntent);
    }

    private boolean differsFromLast(String badHtml) {
        // True only for a non-null string that differs from lastBadHtml. Example: with lastBadHtml
        // null, any non-null uri gives true; a uri equal to lastBadHtml, or a null uri, gives
        // false.
        return (badHtml != null && !badHtml.equals(this.lastBadHtml));
    }

    private void savePlaylistState() {
        // Publishes currentPlaylist as the shared playlist, the same handoff expandPlaylist uses,
        // then starts the SAVE request for Audio227588_playlist.json; completion comes back as
        // PLAYLIST_SAVED or ERROR.
        Intent serviceIntent = new Intent("com.lanvotix.alfiyahmp3full.Audio227588.PlaylistManager.action.SAVE",
                null, this, Audio227588_PlaylistManager.class);
        serviceIntent.putExtra("com.lanvotix.alfiyahmp3full.PlaylistManager.extra.FILENAME",
                "Audio227588_playlist.json");
        Audio227588_PlaylistManager.setSharedPlaylist(this.currentPlaylist);
        this.startService(serviceIntent);
    }

    private boolean isPlayingThisList() {
        // True only when the service is bound, a list is shown and the service's playlist is the
        // same playlist by isSamePlaylist; the receivers, prev, next and go-to-current all ask it
        // before acting on this list.
        boolean result = false;
        if (audioService != null &&
                currentPlaylist != null && currentPlaylist.isSamePlaylist(audioService.getPlaylist())) {
            result = true;
        }
        return result;
    }

    private String ringtoneTypeName(int ringtoneType) {
        // Maps a ringtone type to its display name for the error toasts: 1 ringtone, 2
        // notification sound, 4 alarm sound. Any other value throws IllegalArgumentException,
        // which is why callers translate context-menu group 3 into 4 before calling setAsSound.
        int stringId;
        switch (ringtoneType) {
            case 1:
                stringId = R.string.ringtone;
                break;
            case 2:
                stringId = R.string.notification_sound;
                break;
            case 4:
                stringId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(stringId);
    }

    private void setAsSound(int contextIndex, int ringtoneType) {
        // Checks in order that external storage is mounted, a playlist exists, the index is valid,
        // the item is not a live stream and, for a ringtone, that the device is cellular; the
        // first failure shows a toast and stops. Otherwise the item, the playlist folder and the
        // type go to SetRingtoneService, whose outcome is broadcast to SetRingtoneReceiver.
        String storageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(storageState)) {
            if (currentPlaylist != null) {
                AudioItem item = null;
                if (currentPlaylist.isValidIndex(contextIndex)) {
                    item = currentPlaylist.getItem(contextIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    else if (!isCellularDevice() && ringtoneType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent setIntent = new Intent(this, SetRingtoneService.class);
                    setIntent.putExtra("com.lanvotix.alfiyahmp3full.SetRingtoneService.AUDIO_ITEM", item);
                    setIntent.putExtra("com.lanvotix.alfiyahmp3full.SetRingtoneService.AUDIO_FOLDER",
                            currentPlaylist.folder);
                    setIntent.putExtra("com.lanvotix.alfiyahmp3full.SetRingtoneService.RINGTONE_TYPE",
                            ringtoneType);
                    startService(setIntent);
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    private boolean canWriteSettings() {
        // Before Android M writing system settings needs no runtime grant, so the answer is true;
        // from M on it comes from Settings.System.canWrite.
        boolean result = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    private void showTrackInfo(final AudioItem item, final TrackMetadata info) {
        // Receives a fetched result, or the empty metadata for a skipped stream. It clears the
        // task and pending item first, so the cancel and save paths no longer treat a fetch as
        // running, then posts the UI work to the main-thread handler: remove progress dialog 3,
        // fill the fields, reset the scroll and show dialog 2.
        trackInfoTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            handler.post(
                    new Runnable() {
                        public final void run() {
                            // Allow content to be reset in onPrepareDialog()
                            removeDialog(3);

                            applyTrackMetadata(item, info);

                            // Set scroll position to top
                            trackInfoScrollY = 0;

                            // Show track info layout
                            showingTrackInfo = true;
                            showDialog(2);

                            differsFromLast(item.uri);
                        }
                    }
            );
        }
    }

    private void applyTrackMetadata(AudioItem item, TrackMetadata info) {
        // Turns metadata into dialog 2's fields. For null or the TrackMetadata.empty() instance,
        // compared by reference, only the item title is used and the status block is empty.
        // Otherwise a non-empty stream title is appended after two line separators, and the status
        // block has five lines: online or offline (non-zero status means online), current and
        // unique listeners, peak, max and bitrate. Example: title Song with stream title Live
        // gives Song, a blank line, then Live.
        String statusText = null;
        if (info == null || info == TrackMetadata.empty()) {
            trackInfoTitle = item.title;
            statusText = "";
        }
        else {
            String newLine = System.getProperty("line.separator");
            String infoTitle = info.getStreamTitle();
            if (infoTitle.length() > 0) {
                trackInfoTitle = item.title + newLine + newLine + info.getStreamTitle();
            }
            else {
                trackInfoTitle = item.title;
            }

            statusText = getString((info.status != 0) ?
                    R.string.metadata_status_online : R.string.metadata_status_offline);
            statusText += newLine;
            statusText += getString(R.string.metadata_current_listeners,
                    info.currentListeners, info.uniqueListeners);
            statusText += newLine;
            statusText += getString(R.string.metadata_peak_listeners,
                    info.peakListeners);
            statusText += newLine;
            statusText += getString(R.string.metadata_max_listeners,
                    info.maxListeners);
            statusText += newLine;
            statusText += getString(R.string.metadata_bitrate,
                    info.bitrate);
        }

        // Artist, album and year are always blanked here, so onPrepareDialog hides those sections;
        // the description comes from the item itself.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoShoutcast = statusText;
        trackInfoDescription = item.description;
    }

    private void requestWriteSettings(int requestType, int contextIndex) {
        // Records the pending choice and asks the user to open the system WRITE_SETTINGS screen.
        // OK starts it for this app's package with request code 50, answered in onActivityResult;
        // Cancel or back discards the pending choice.
        pendingRequestType = requestType;
        pendingPosition = contextIndex;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                Intent intent =
                                        new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.lanvotix.alfiyahmp3full"));
                                startActivityForResult(intent, 50);
                                break;
                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                pendingRequestType = -1;
                                pendingPosition = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingPosition = -1;
                    }
                }
        );
    }

    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener buttonListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons and tells them apart by its which argument; dismissal
        // by back or an outside touch goes to cancelListener instead.
        Dialog dialog = new AlertDialog.Builder(this)
                .setMessage(message).setPositiveButton(android.R.string.ok, buttonListener)
                .setNegativeButton(android.R.string.cancel, buttonListener)
                .setOnCancelListener(cancelListener).create();
        dialog.show();
    }

    // requestType is the context menu group: 1 ringtone, 2 notification sound, 3 alarm sound
    private void setSoundWithPermission(int requestType, int contextIndex) {
        // With storage permission granted the sound is set at once and the pending values are
        // cleared. Without it, a rationale dialog may precede the request or the request goes out
        // directly; both use the group number as request code, so onRequestPermissionsResult maps
        // 1, 2 and 3 back to types 1, 2 and 4 using the kept pendingPosition.
        pendingRequestType = requestType;
        pendingPosition = contextIndex;

        String permissionName = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        int status = ContextCompat.checkSelfPermission(this, permissionName);
        if (status == PackageManager.PERMISSION_GRANTED) {
            switch (requestType) {
                case 1:
                    setAsSound(contextIndex, 1);
                    break;
                case 2:
                    setAsSound(contextIndex, 2);
                    break;
                case 3:
                    setAsSound(contextIndex, 4);
                    break;
            }
            pendingRequestType = -1;
            pendingPosition = -1;
        }
        else {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    permissionName)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    // pendingRequestType still holds the group number set on
                                    // entry, so this request code matches the one the direct
                                    // request path would use.
                                    case Dialog.BUTTON_POSITIVE:
                                        // Request needed permission
                                        ActivityCompat.requestPermissions(Audio227588.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestType);
                                        break;
                                    case Dialog.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestType = -1;
                                        pendingPosition = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestType = -1;
                                pendingPosition = -1;
                            }
                        }
                );
            }
            else {
                ActivityCompat.requestPermissions(this,
                        new String[]{permissionName},
                        requestType);
            }
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView's NO_POSITION, are ignored; other positions go
        // to playTrack, which checks the adapter for an item before playing.
        if (position < 0) {
            return;
        }

        playTrack(position);

        String eventName = getEventName();
        String activityTitle = getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Each entry's group id names the action and its item id is the row position, which
        // onContextItemSelected reads back with getItemId. Entries appear only for a valid index;
        // the ringtone entry also needs a cellular device, and the share entry stays hidden while
        // shareAllowed is false.
        if (currentPlaylist != null && currentPlaylist.isValidIndex(position)) {
            AudioItem item = currentPlaylist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && isCellularDevice()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The menu item id carries the row position, and -1 is left to the superclass. Groups 1 to
        // 3 go through the settings and permission checks, 4 shares, and the other handled groups
        // act on the cache service or the player.
        int position = item.getItemId();

        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        switch (groupId) {
            case 1:
                if (ringtoneAllowed) {
                    // WRITE_SETTINGS comes first: only with it granted does the storage-permission
                    // step run; otherwise the choice waits in the pending fields until
                    // onActivityResult resumes it.
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, position);
                    }
                    else {
                        requestWriteSettings(1, position);
                    }
                }
                break;
            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, position);
                    }
                    else {
                        requestWriteSettings(2, position);
                    }
                }
                break;
            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, position);
                    }
                    else {
                        requestWriteSettings(3, position);
                    }
                }
                break;
            case 4:
                if (shareAllowed) {
                    Intent shareIntent = null;
                    if (currentPlaylist != null) {
                        AudioItem trackItem = currentPlaylist.getItem(position);
                        if (trackItem != null) {
                            String listeningText = getListeningText(trackItem);
                            // An empty line of text is replaced by the app name, formatted with
                            // the same template.
                            if (listeningText.length() == 0) {
                                listeningText = getString(R.string.listening_to,
                                        AppInfo.getName(this, accentColor));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, listeningText);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            case 6:
                if (currentPlaylist != null) {
                    AudioItem item1 = currentPlaylist.getItem(position);
                    if (item1 != null) {
                        item1.type.isLiveStream();
                        // Show track info dialog
                        pendingTrackItem = item1;
                        // showDialog(3) opens the progress dialog, and preparing that dialog
                        // starts the fetch for pendingTrackItem.
                        showDialog(3);
                    }
                }
                break;
            case 11:
                if (currentPlaylist != null) {
                    AudioItem item1 = currentPlaylist.getItem(position);
                    if (item1 != null && item1.isDownloadable() && (!item1.type.isLiveStream())) {
                        // Download-then-play: the play intent gets a fresh IdGenerator number as
                        // its PendingIntent request code, so it cannot be merged with another
                        // track's pending play intent, since PendingIntent matching ignores
                        // extras. It carries the index, player type, playlist id, manager prefix,
                        // title and a second PendingIntent that reloads Audio227588_playlist.json.
                        int playIntentNumber = IdGenerator.next();
                        Playlist list = currentPlaylist;
                        String track = item1.title;
                        Intent playIntent = new Intent("com.lanvotix.alfiyahmp3full.audio.action.PLAY", null,
                                this, AudioService.class);
                        playIntent.putExtra("com.lanvotix.alfiyahmp3full.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.lanvotix.alfiyahmp3full.extra.PLAYER_TYPE", 1);
                        if (list != null) {
                            playIntent.putExtra("com.lanvotix.alfiyahmp3full.extra.PLAYLIST_ID", list.id);
                        }
                        playIntent.putExtra("com.lanvotix.alfiyahmp3full.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio227588_PlaylistManager.getActionPrefix());
                        if (track != null && (!track.isEmpty())) {
                            playIntent.putExtra("com.lanvotix.alfiyahmp3full.extra.TITLE", track);
                        }

                        Intent loadIntent = Audio227588_PlaylistManager.createLoadIntent(this,
                                "Audio227588_playlist.json");
                        playIntent.putExtra("com.lanvotix.alfiyahmp3full.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(),
                                        loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this,
                                playIntentNumber, playIntent, 0);
                        if (autoplayIntent != null) {
                            // A bound cache service takes the job directly; otherwise a DOWNLOAD
                            // intent starts that service with the URI, the autoplay flag and the
                            // play intent as extras.
                            if (audioCacheService != null) {
                                // Pass job to cache manager
                                audioCacheService.download(item1.uri, false, true, autoplayIntent);
                            }
                            else {
                                // Cache manager is inactive, so start service and send job directly
                                Intent cacheIntent = new Intent(
                                        "com.lanvotix.alfiyahmp3full.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.lanvotix.alfiyahmp3full.extra.FROM_URI", item1.uri);
                                cacheIntent.putExtra("com.lanvotix.alfiyahmp3full.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.lanvotix.alfiyahmp3full.extra.AUTOPLAY_INTENT",
                                        autoplayIntent);
                                startService(cacheIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                if (currentPlaylist != null) {
                    AudioItem item1 = currentPlaylist.getItem(position);
                    if (item1 != null && item1.isDownloadable() && (!item1.type.isLiveStream())) {
                        // Queues a download without playing it afterwards; an unbound cache
                        // service is started with AUTOPLAY false.
                        if (audioCacheService != null) {
                            audioCacheService.enqueueDownload(item1.uri);
                        }
                        else {
                            Intent cacheIntent = new Intent(
                                    "com.lanvotix.alfiyahmp3full.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.lanvotix.alfiyahmp3full.extra.FROM_URI", item1.uri);
                            cacheIntent.putExtra("com.lanvotix.alfiyahmp3full.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            case 13:
                // Cancelling needs the bound cache service; no intent is sent when it is not
                // bound.
                if (currentPlaylist != null && audioCacheService != null) {
                    AudioItem item1 = currentPlaylist.getItem(position);
                    if (item1 != null) {
                        audioCacheService.cancelDownload(item1.uri);
                    }
                }
                break;
            case 14:
            case 15:
                // Groups 14 and 15 both play the row, the same as tapping it.
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Only act if this list is the one the service is playing
                if (audioService != null &&
                        currentPlaylist != null && currentPlaylist.isSamePlaylist(audioService.getPlaylist()) &&
                        currentPlaylist.isCurrentIndex(position)) {
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);

                    Intent intent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                break;
            case 17:
                // Only act if this list is the one the service is playing
                if (audioService != null &&
                        currentPlaylist != null && currentPlaylist.isSamePlaylist(audioService.getPlaylist()) &&
                        currentPlaylist.isCurrentIndex(position)) {
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);

                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                break;
            case 18:
                // Rewind to start: for the service's current track of this list the player seeks
                // to 0 and the cached progress is zeroed; for any other row only the cached
                // progress is zeroed, which needs the cache service. The list redraws only if one
                // of these happened.
                if (audioService != null && currentPlaylist != null) {
                    boolean changed = false;
                    if ((currentPlaylist.isSamePlaylist(audioService.getPlaylist())
                            && currentPlaylist.isCurrentIndex(position))) {
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(currentPlaylist.getUri(position), 0);
                        }
                        changed = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setProgress(currentPlaylist.getUri(position), 0);
                        changed = true;
                    }

                    if (changed) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                if (currentPlaylist != null) {
                    AudioItem item1 = currentPlaylist.getItem(position);
                    if (item1 != null) {
                        // Deletes the cached file through the bound service, or by starting the
                        // cache service with a DELETE intent when it is not bound.
                        if (audioCacheService != null) {
                            audioCacheService.deleteCached(item1.uri);
                        }
                        else {
                            Intent cacheIntent = new Intent(
                                    "com.lanvotix.alfiyahmp3full.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.lanvotix.alfiyahmp3full.extra.FROM_URI", item1.uri);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            default:
                // Any group not listed above goes to the superclass; every handled group returns
                // true, even when its checks failed and nothing was done.
                return super.onContextItemSelected(item);
        }

        return true;
    }

    private void playTrack(int position) {
        // Make sure playlist is current
        if (currentPlaylist != null) {
            currentPlaylist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(position) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(currentPlaylist);
                audioService.playerType = 1;
                audioService.setAutoPlay(false);

                Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                serviceIntent.putExtra("com.lanvotix.alfiyahmp3full.extra.TRACK_INDEX", position);
                startService(serviceIntent);

                // The cached title view is dropped so the next status text looks it up again.
                this.trackTitleView = null;

                if (!this.serviceBound) {
                    serviceBindRequested = true;
                    bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                }
            }
        }
    }

    private void setTimeText(String text) {
        // Looks up the time label once and keeps it; a layout without time_current leaves the text
        // unset.
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    private void setStatusText(String text) {
        // The text is stored even when no title view exists, so onSaveInstanceState still saves
        // it.
        this.statusText = text;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Request 50 returns from the WRITE_SETTINGS screen; the result code is ignored and the
        // permission is checked again instead. Granted with a pending choice, it continues to the
        // storage-permission step; denied, the choice is dropped.
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (pendingRequestType != -1 && pendingPosition != -1) {
                        setSoundWithPermission(pendingRequestType, pendingPosition);
                    }
                }
                else {
                    pendingRequestType = -1;
                    pendingPosition = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // Request codes 1 to 3 are the context-menu groups given to requestPermissions; a grant
        // sets the sound for pendingPosition, mapping group 3 to type 4. An empty grantResults
        // array, which the platform delivers for an interrupted request, counts as denied. The
        // pending fields are cleared on every path.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPosition, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPosition, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPosition, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRequestType = -1;
        pendingPosition = -1;
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Inflates the options menu and trims it: share stays, pinned to the toolbar, only when
        // shareInMenu is set, and refresh stays only when needRefreshAction is set. The refresh
        // item is kept in refreshMenuItem for the spinner helpers, and a spinner requested earlier
        // starts now.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.soundboard_list_options_menu, menu);

        if (shareInMenu) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshProgress();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the repeat submenu entry matching the stored repeat preference; anything other
        // than ONE_TRACK or ALL_TRACKS checks the off entry.
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatMenu = repeatMenuItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int menuItemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = repeatMenu.findItem(menuItemId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        int itemId = item.getItemId();
        Playlist.RepeatMode mode = null;
        Playlist.ShuffleMode shuffleMode = null;
        switch (itemId) {
            case R.id.refresh:
                // The scroll position is saved before the list is rebuilt, so refreshList can
                // restore it when the expanded list arrives.
                saveListIndex();
                expandPlaylist();

                String eventName = getEventName();
                String activityTitle = getActivityTitleForAnalytics();

                result = true;
                break;
            // isPlayingThisList is tested first, which also ensures audioService is non-null
            // before hasTrack is called.
            case R.id.goto_current_track:
                // Scrolls to the track the service plays from this list; with none, says so.
                if (isPlayingThisList() && audioService.hasTrack())
                    layoutManager.scrollToPosition(currentPlaylist.getCurrentIndex());
                else
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                break;
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                break;
            case R.id.repeat_mode_off:
                // Repeat changes from the menu need a shown list and apply silently, without the
                // toast the repeat button shows.
                if (currentPlaylist != null) {
                    mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (currentPlaylist != null) {
                    mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (currentPlaylist != null) {
                    mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, null);
                    result = true;
                }
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    // Stop playback
                    Intent intent = new Intent(this.audioService.getStopAction(), null,
                            this, this.audioService.getClass());
                    startService(intent);
                }
                result = true;
                break;
            case R.id.share:
                String listeningText = "";
                // The share text prefers the service's now-playing text, unless it equals the
                // no_track string, followed by the URI of a remote current item. With no track in
                // the service, the shown list's selected item is formatted by getListeningText,
                // and if both give nothing the app name is used.
                if (audioService != null && audioService.hasTrack()) {
                    String serviceTitle = audioService.getNowPlayingText();
                    if (serviceTitle != null && serviceTitle.length() > 0 &&
                            !serviceTitle.equals(getString(R.string.no_track))) {
                        listeningText = getString(R.string.listening_to, serviceTitle);
                    }

                    // Send stream URL if applicable
                    AudioItem item1 = this.audioService.getCurrentItem();
                    if (item1 != null && item1.isRemote()) {
                        if (listeningText.length() > 0) {
                            listeningText += " ";
                        }
                        listeningText += item1.uri;
                    }
                }
                else if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1) {
                    AudioItem selectedItem = currentPlaylist.getCurrentItem();
                    listeningText = getListeningText(selectedItem);
                }
                if (listeningText.length() == 0) {
                    listeningText = getString(R.string.listening_to,
                            AppInfo.getName(this, accentColor));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, listeningText);

                startActivity(shareIntent);

                result = true;
                break;
        }

        if (!result) {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * Stays -1 when the display could not be read in onCreate; Display.getRotation never returns
     * -1, so onPause then never sends a stop.
     */
    private int initialRotation = -1;

    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // Set repeat mode on service (if bound)
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        // Set repeat mode on current playlist (if not null)
        if (currentPlaylist != null) {
            currentPlaylist.repeatMode = mode;
        }

        // Update preference
        SharedPreferences prefs = getSharedPreferences("com.lanvotix.alfiyahmp3full.SoundBoardActivity",
                MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(Audio227588.PREF_REPEAT_MODE, mode.name());
                prefsEditor.commit();
            }
        }

        // Show notice if necessary
        if (message != null && message.length() > 0) {
            if (message != null && message.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(message);
                    toast.show();
                }
            }
        }
    }

    private void syncPlaylist(Playlist newPlaylist) {
        // Prepares a new list before handing it to the service. If the service's list neither
        // matches the shown one nor is the same playlist as the new one, nothing is pushed. When
        // it is the same playlist but does not match, the service's index is kept if its item
        // there is the service's current item, else that item is searched in the new list by item
        // and then by URI. Example: the index is -1 and the current track sits at 7 in the new
        // list, so 7 is selected.
        if (audioService != null && newPlaylist != null) {
            Playlist currentList = audioService.getPlaylist();
            if (currentList != null) {
                Playlist.prepare();
                if (!currentList.matches(this.currentPlaylist)) {
                    if (!currentList.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // Keep the track the service is playing selected in the new list
                    int currentIndex = currentList.getCurrentIndex();
                    if (currentIndex == -1 ||
                            !AudioItem.areSame(currentList.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            currentIndex = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }

                // The service's saved position is copied onto the new list so replacing the list
                // does not lose the resume point.
                newPlaylist.savedPosition = audioService.getSavedPosition();
            }

            // Send updated playlist to audio service
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 1;
        }
    }

    private void refreshList() {
        // Creates the adapter once and afterwards only swaps its playlist, then scrolls to the row
        // stored by saveListIndex, 0 when none was stored, and runs the one-time auto-play when
        // the service is already bound. A null recyclerView returns before any of this.
        if (this.recyclerView == null) {
            return;
        }

        // Create new adapter using latest playlist if needed
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                    new PlaylistAdapter(
                            this, this, this, currentPlaylist,
                            R.layout.audio_list_row_audio227588
                    )
            );
        }
        else {
            // Update playlist used by existing adapter
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(currentPlaylist);
            }
        }

        // Restore last saved scroll position.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int position = prefs.getInt(PREF_LIST_INDEX, 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(position);
            }
        }

        // Auto-play the requested track or the first track.
        if (currentPlaylist != null) {
            if (audioService != null) {
                if (this.autoPlayTrack >= 0) {
                    boolean settingsMatch = this.currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                    // Same rule as in onServiceConnected: play only when the service is stopped,
                    // or paused on another list.
                    if (audioService.isStopped() ||
                            (audioService.isPaused() && (!settingsMatch))) {
                        playTrack(this.autoPlayTrack);
                    }
                    this.autoPlayTrack = -1;
                    autoPlayFirst = false;
                }
                else if (autoPlayFirst) {
                    boolean settingsMatch = this.currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() ||
                            (audioService.isPaused() && (!settingsMatch))) {
                        playTrack(0);
                    }
                    autoPlayFirst = false;
                }
            }
        }
    }

    private boolean isCached(String url) {
        // Resolves the cache service's file path for a cache file name and checks that the file
        // exists; an unbound service or a null or empty name counts as not cached.
        boolean result = false;
        if (this.audioCacheService != null && url != null && url.length() > 0) {
            result = (new File(this.audioCacheService.getFilePath(url))).exists();
        }
        return result;
    }

    private void saveListIndex() {
        if (this.layoutManager != null) {
            int position = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, for example with an empty list, and is stored as 0
            // so refreshList scrolls to the top.
            if (position == -1) {
                position = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(PREF_LIST_INDEX, position);
                    editor.commit();
                }
            }
        }
    }

    private Playlist.RepeatMode getRepeatMode() {
        // The stored name is parsed with RepeatMode.valueOf, defaulting to OFF when nothing is
        // stored, and an unknown stored name throws IllegalArgumentException. The playlist and
        // service fallbacks apply only when no mode came from preferences.
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getSharedPreferences(
                "com.lanvotix.alfiyahmp3full.SoundBoardActivity", MODE_PRIVATE);
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString(
                    Audio227588.PREF_REPEAT_MODE,
                    Playlist.RepeatMode.OFF.name()));
        }

        // Default to playlist or service state if no preference exists
        if (mode == null) {
            if (currentPlaylist != null) {
                return currentPlaylist.repeatMode;
            }
            if (this.audioService != null) {
                return this.audioService.getRepeatMode();
            }
            mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // Supplies the shuffle mode for built, loaded and expanded playlists and for the shuffle
        // button; as written it yields SEQUENTIAL.
        Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
        if (mode == null) {
            if (currentPlaylist != null) {
                return currentPlaylist.shuffleMode;
            }
            if (this.audioService != null) {
                return this.audioService.getShuffleMode();
            }
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Switches for the context menu: the first three enable the set-as-sound entries and
     * shareAllowed the share entry; shareInMenu decides whether share stays in the options menu.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = false;
    private boolean shareInMenu = false;
    /**
     * serviceBound tracks an active binding; serviceBindRequested covers the gap between
     * bindService and onServiceConnected.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    private int savedFlags = 0xdfffffff;
    private int savedFlagsMask = 0xdfffffff;
    /**
     * Overwritten from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private Audio227588.CacheRefreshTask cacheRefreshTask;
    private boolean blinkVisible;
    private Toast toast = null;

    /**
     * Created while the activity is constructed on the main thread, so runnables posted through it
     * from metadata callbacks run on the main thread, where dialogs may be shown and removed.
     */
    private final Handler handler = new Handler();

    private AudioCacheService audioCacheService;
    private boolean audioCacheBound;

    /**
     * The repeat mode lives in the named preference file shared by setRepeatMode and
     * getRepeatMode, while the list index lives in this activity's own getPreferences file.
     */
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    private static final String PREF_LIST_INDEX = "listIndex";

    /**
     * -1 means no requested track; otherwise the row to auto-play once, read from the
     * AutoPlayTrack intent extra.
     */
    private int autoPlayTrack = -1;

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs every time a managed dialog is shown. For dialog 2 it fills the details view from
        // the trackInfo fields; for dialog 3 it starts the fetch whose result replaces dialog 3
        // with dialog 2.
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:
                // Each section below, artist, album, year, stream status and description, has a
                // heading, a divider line and a text view: a non-empty field shows all three and
                // sets the text, while an empty or null one hides them with GONE so they take no
                // space.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView itemView = (TextView) (trackInfoView.findViewById(R.id.title_text));
                    if (itemView != null) {
                        // An empty or null title falls back to the track_has_no_title string.
                        itemView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                                trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View tempView = null;
                    tempView = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = (View) (trackInfoView.findViewById(R.id.artist_line));
                    TextView artistText = (TextView) (trackInfoView.findViewById(R.id.artist_text));
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (tempView != null) {
                            tempView.setVisibility(View.VISIBLE);
                        }

                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (tempView != null) {
                            tempView.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    tempView = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = (View) (trackInfoView.findViewById(R.id.album_line));
                    TextView albumText = (TextView) (trackInfoView.findViewById(R.id.album_text));
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (tempView != null) {
                            tempView.setVisibility(View.VISIBLE);
                        }

                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (tempView != null) {
                            tempView.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    tempView = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = (View) (trackInfoView.findViewById(R.id.year_line));
                    TextView yearText = (TextView) (trackInfoView.findViewById(R.id.year_text));
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (tempView != null) {
                            tempView.setVisibility(View.VISIBLE);
                        }

                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (tempView != null) {
                            tempView.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    tempView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View infoLine = (View) (trackInfoView.findViewById(R.id.shoutcast_line));
                    TextView infoText = (TextView) (trackInfoView.findViewById(R.id.shoutcast_text));
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (tempView != null) {
                            tempView.setVisibility(View.VISIBLE);
                        }

                        if (infoLine != null) {
                            infoLine.setVisibility(View.VISIBLE);
                        }
                        if (infoText != null) {
                            infoText.setText(trackInfoShoutcast);
                            infoText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (tempView != null) {
                            tempView.setVisibility(View.GONE);
                        }
                        if (infoLine != null) {
                            infoLine.setVisibility(View.GONE);
                        }
                        if (infoText != null) {
                            infoText.setVisibility(View.GONE);
                        }
                    }

                    tempView = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = (View) (trackInfoView.findViewById(
                            R.id.description_line));
                    TextView descriptionText = (TextView) (trackInfoView.findViewById(
                            R.id.description_text));
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (tempView != null) {
                            tempView.setVisibility(View.VISIBLE);
                        }

                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            final ScrollView scrollView =
                                    (ScrollView) (trackInfoView.findViewById(R.id.scrollview));

                            if (scrollView != null) {
                                // The scroll is posted so it runs after layout, because ScrollView
                                // clamps scrollTo to content that has no height before layout. It
                                // is restored only when the description section is shown.
                                scrollView.post(new Runnable() {
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (tempView != null) {
                            tempView.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            // Dialog 3 is the progress dialog. Preparing it starts the fetch that fills dialog 2.
            // Live streams are queried only when the URI differs from lastBadHtml; otherwise they
            // get the unavailable info. Assets are read locally, and anything else goes to
            // UrlMetadataTask.
            case 3:
                if (pendingTrackItem != null) {
                    if (pendingTrackItem.type.isLiveStream()) {
                        if (differsFromLast(pendingTrackItem.uri)) {
                            // The listener captures the item, so showTrackInfo receives it even
                            // after pendingTrackItem has been cleared elsewhere.
                            final AudioItem item = pendingTrackItem;
                            pendingTrackItem = item;

                            TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                                @Override
                                public void onTrackInfo(TrackMetadata info) {
                                    showTrackInfo(item, info);
                                }
                            };
                            StreamMetadataTask streamTask = new StreamMetadataTask(listener);
                            trackInfoTask = streamTask;
                            streamTask.execute(new String[]{item.uri});
                        }
                        else {
                            showTrackInfo(pendingTrackItem, TrackMetadata.empty());
                        }
                    }
                    else {
                        final AudioItem pendingItem = pendingTrackItem;
                        pendingTrackItem = pendingItem;

                        TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(TrackMetadata info) {
                                showTrackInfo(pendingItem, info);
                            }
                        };
                        if (pendingItem.isAsset()) {
                            AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                            trackInfoTask = assetTask;

                            // Read asset title and description
                            try {
                                // The asset name is prefixed with the playlist folder when one is
                                // set. Example: folder sounds and uri intro.mp3 open
                                // sounds/intro.mp3; with a null or empty folder the uri is opened
                                // as is.
                                String fileName = pendingItem.uri;
                                String folder = currentPlaylist != null ? currentPlaylist.folder : null;
                                if (!(folder == null || "".equals(folder))) {
                                    fileName = folder + "/" + fileName;
                                }
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(fileName)});
                            }
                            catch (IOException e) {
                                // A missing or unreadable asset still ends in dialog 2: the task
                                // and pending item are cleared and title-only details are shown.
                                // The steps are posted rather than run here because dialog 3 is
                                // still being prepared.
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(
                                            new Runnable() {
                                                public final void run() {
                                                    removeDialog(3);
                                                    applyTrackMetadata(pendingItem, null);
                                                    showDialog(2);
                                                }
                                            }
                                    );
                                }
                            }
                        }
                        else {
                            // Download AudioItem's title and description
                            UrlMetadataTask remoteTask = new UrlMetadataTask(listener);
                            trackInfoTask = remoteTask;
                            remoteTask.execute(new String[]{pendingItem.uri});
                        }
                    }
                }
                else {
                    // With nothing pending, for instance after a fetch was cancelled, dialog 3 has
                    // nothing to wait for and is removed once this preparation returns.
                    if (handler != null) {
                        handler.post(
                                new Runnable() {
                                    public final void run() {
                                        removeDialog(3);
                                    }
                                }
                        );
                    }
                }
                break;
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Builds the two managed dialogs. Dialog 2 inflates the details layout into trackInfoView,
        // which onPrepareDialog and onSaveInstanceState reach into, and both its OK button and
        // cancel clear showingTrackInfo. Dialog 3 is an indeterminate progress dialog.
        switch (id) {
            case 2:
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView =
                        factory.inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        showingTrackInfo = false;
                                    }
                                }
                        )
                        .setOnCancelListener(
                                new DialogInterface.OnCancelListener() {
                                    public final void onCancel(DialogInterface dialog) {
                                        showingTrackInfo = false;
                                    }
                                }
                        )
                        .create();

            case 3:
                ProgressDialog dialog = new ProgressDialog(Audio227588.this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            public final void onCancel(DialogInterface dialog) {
                                // Cancelling the progress dialog stops the fetch and removes the
                                // dialog, so the next request creates and prepares it afresh; with
                                // no task running the cancel does nothing further.
                                if (trackInfoTask != null) {
                                    trackInfoTask.cancel(true);
                                    trackInfoTask = null;

                                    pendingTrackItem = null;
                                    removeDialog(3);
                                }
                            }
                        });
                return dialog;
        }

        return super.onCreateDialog(id);
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.playerType = 1;

                    Intent intent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                     intent.putExtra("com.lanvotix.alfiyahmp3full.extra.TRACK_INDEX",
                             (currentPlaylist != null) ? currentPlaylist.getCurrentIndex() : 0);
                     intent.putExtra("com.lanvotix.alfiyahmp3full.extra.PLAYER_TYPE", 1);
                     startService(intent);

                    String eventName = getEventName();
                    String activityTitle = getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev) {
                if (isPlayingThisList()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                else {
                    if (currentPlaylist != null) {
                        currentPlaylist.previous();
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.next) {
                if (isPlayingThisList()) {
                    Intent intent = new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                else {
                    if (currentPlaylist != null) {
                        currentPlaylist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                String notice = null;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    notice = getString(R.string.audio_shuffle_is_on);
                }
                else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    notice = getString(R.string.audio_shuffle_is_off);
                }
            }
            else if (id == R.id.indicator_repeat) {
                // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, announcing
                // each new mode with a toast. Example: from ALL_TRACKS one tap sets OFF and shows
                // repeat_is_off.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case ALL_TRACKS:
                        repeatMode = Playlist.RepeatMode.OFF;
                        setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                        break;
                    case OFF:
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                        break;
                }
            }
        }
    }
}
