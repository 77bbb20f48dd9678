/*
 * Runs a soundboard screen: a RecyclerView lists audio tracks, and the screen binds to a playback
 * service and a cache service and sends them start intents for play, pause, stop, previous, next
 * and restart. The playlist is built straight from string-array resources, or, when those entries
 * are expandable, comes from a playlist manager service that loads, expands and saves it and
 * reports back through local broadcasts. onStart binds both services and registers three broadcast
 * receivers; onStop saves the playlist, cancels background work, unbinds and unregisters. So the
 * services are bound and the receivers active only between those two calls. Long-press menus send
 * a track to a ringtone service after storage and system-settings permission checks. Track-info
 * dialogs fetch metadata in background tasks whose results are posted back to the main thread.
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
import android.graphics.Color;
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

/**
 * Row taps arrive through onItemClick, row long-press menus through onCreateItemContextMenu, and
 * taps on the transport buttons and mode indicators through onClick. All three act on the same
 * playlist field and audioService reference.
 */
public class Audio206043 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean stateFlag = true;
    /**
     * Static, so every instance of this screen shares one checker; isParentReachable asks it about
     * the "material" parent.
     */
    private static AndromoActivity.ParentReachabilityChecker reachabilityChecker = new AndromoActivity.ParentReachabilityChecker();
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * Set by cacheConnection when the bind completes and cleared in onStop after unbinding;
     * onStart checks it so it binds the cache service only while no connection is live.
     */
    private boolean cacheServiceConnected;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled with interruption and dropped in onStop, so a sync started while the screen was
     * visible cannot touch the list after it stops.
     */
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * The trackInfo fields hold the text of the track-info dialog. showTrackInfo fills them,
     * onPrepareDialog copies them into the inflated view, and onSaveInstanceState and onCreate
     * carry them across recreation under matching bundle keys.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose metadata fetch is under way. It is set before
     * showDialog(DIALOG_GETTING_TRACK_INFO) and cleared when a result arrives, when the progress
     * dialog is cancelled, on an asset read error, and in onDestroy. When it is present in a
     * restored bundle, onCreate treats track info as active and loads the playlist with a max age
     * of zero.
     */
    AudioItem pendingItem;
    TrackInfoTask trackInfoTask;
    /**
     * URL compared by isNewUrl. A live stream whose URL equals this value skips the network fetch
     * and shows empty metadata instead. Volatile, and saved and restored with the instance state.
     */
    volatile String lastBad7Html;
    /**
     * True when the track resources describe an expandable playlist. It decides whether onCreate
     * goes through the playlist manager, whether onStop saves, and whether onRestart reloads or
     * re-expands.
     */
    private boolean playlistExpandable;
    private boolean autoPlayFirst;
    /**
     * Set by onRetainCustomNonConfigurationInstance and cleared in onPause. While it is true,
     * onDestroy and onUserLeaveHint leave playback running.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;
    /**
     * -1 means the icon id has not been looked up yet. onCreate fills it once, and the share paths
     * pass it to AppInfo.getName to get the fallback app name.
     */
    int appId = -1;
    /**
     * Records a refresh-progress request made before the options menu existed. onCreateOptionsMenu
     * replays it once refreshItem is found, and it survives recreation through the bundle.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is true when the playlist is
     * expandable.
     */
    private boolean needRefreshAction;
    private Playlist playlist;
    private PendingTask pendingTask;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView titleView;
    private int swatchColor;
    /**
     * Feature switches for the long-press menu. An entry is added only when its flag is set, and
     * the matching group in onContextItemSelected does nothing when it is off; with shareEnabled
     * false, neither the share entry nor group 4 has any effect.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = false;
    private boolean shareInOptions = false;
    /**
     * Toggled by the blink runnable on each run; starts false, so the first run hides the time
     * view.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted from task
     * callbacks run on the UI thread, where dialogs and views may be touched.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured at the end of onCreate. onPause compares the current rotation with
     * it to tell a rotation-driven pause from a real one.
     */
    private int initialRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra; -1 means none. It is consumed
     * once, by either updateAdapter or the service connection callback, whichever sees both a
     * playlist and a service first.
     */
    private int autoPlayTrack = -1;

    /**
     * Attaches the playlist to the list, restores the saved scroll position, then starts any
     * pending auto-play. It needs recyclerView, so it must run after onCreate has set it; on
     * repeat calls it reuses the existing adapter and swaps only the playlist.
     */
    private void updateAdapter() {
        if (recyclerView == null) return;

        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio206043);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore the list index
        SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
        if (settings != null) {
            int listIndex = settings.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null) {
            // Auto-play a specific track
            if (autoPlayTrack >= 0) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean samePlaylist = playlist.isSamePlaylist(servicePlaylist);
                // Auto-play fires only while the service is stopped, or paused on a different
                // playlist. A track already playing from this list is not restarted.
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                // Cleared even when playback was not started, so a later playlist reload calling
                // updateAdapter does not replay the request.
                autoPlayTrack = -1;
            } else if (autoPlayFirst) {
                // Auto-play the first song in the list
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean samePlaylist = playlist.isSamePlaylist(servicePlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0); // Play the first track in the list
                }
            } else {
                return;
            }
            // Reached only after one of the two auto-play branches ran, because the plain else
            // returns first.
            autoPlayFirst = false;
        }
    }

    /**
     * Provides the shuffle mode passed to every PlaylistBuilder and copied onto reloaded
     * playlists, and read by the shuffle indicator.
     */
    private Playlist.ShuffleMode resolveShuffleMode(){
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Reads the repeat mode from a preferences file shared by name, the same file setRepeatMode
     * writes. Because getString falls back to OFF's name, the value is non-null whenever the
     * preferences object exists, so the playlist and service fallbacks below apply only when
     * getSharedPreferences returns null.
     */
    private Playlist.RepeatMode resolveRepeatMode() {
        SharedPreferences settings = this.getSharedPreferences("com.lanvotix.alfiyahmp3full.SoundBoardActivity", Context.MODE_PRIVATE);
        Playlist.RepeatMode repeatMode = null;

        if (settings != null) {
            // valueOf throws IllegalArgumentException for a string that is not a constant name;
            // setRepeatMode stores name(), so its own writes always parse back.
            repeatMode = Playlist.RepeatMode.valueOf(settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Background pass that reconciles each playlist item's cache record with the files on disk,
     * the network state and current playback, and returns whether anything changed. The activity
     * field must be assigned before execute(), since doInBackground reads it without a null check.
     * Cancelling stops the loop between items, and onPostExecute redraws the list only for an
     * uncancelled run that reported a change.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio206043 activity;

        @Override
        protected final Object doInBackground(Object[] args) {
            // Becomes true on any write to the cache service, so onPostExecute knows whether a
            // redraw is worth doing.
            boolean changed = false;

            if (activity.playlist != null && activity.cacheService != null) {
                // Current Wi-Fi and cellular states
                boolean wifiConnected = NetworkState.isAvailable();
                boolean cellularConnected = NetworkState.isConnected();

                if (activity.audioService != null) {
                    // Synchronize each playlist item
                    boolean playingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist, items are compared against
                    // AudioItem.empty(). The current-item block below is also gated on
                    // playingThisPlaylist, so it never runs in that case.
                    AudioItem currentItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int len = activity.playlist.size();
                    for (int i = 0; i < len; i++) {
                        // Checked once per item, so onStop's cancel(true) stops the loop at the
                        // next item; updates already made to earlier items stay in the cache
                        // service.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;
                            boolean current = item.matches(currentItem);
                            // Items with no cache record skip the cache checks, but the
                            // current-item status block below still runs for them and may create
                            // their status.
                            if (activity.cacheService.hasItem(fromUri)) {
                                // See if the status changed for a cached item
                                CacheItem cacheItem = activity.cacheService.getCacheItem(fromUri);
                                // A pinned item keeps its available flag only when wifiConnected
                                // is true and its file is still on disk; when wifiConnected is
                                // false it is unpinned without checking the file.
                                if (cacheItem.available) {
                                    // Pinned item
                                    if (wifiConnected) {
                                        // Make sure the file still exists
                                        boolean exists = activity.cacheService != null &&
                                                cacheItem.fileName != null &&
                                                cacheItem.fileName.length() > 0 &&
                                                new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists();
                                        if (!exists) {
                                            activity.cacheService.setAvailable(fromUri, false);
                                            changed = true;
                                        }
                                    } else {
                                        activity.cacheService.setAvailable(fromUri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // The item has a cached file
                                    if (wifiConnected) {
                                        // Make sure the file still exists
                                        boolean exists = activity.cacheService != null &&
                                                cacheItem.fileName != null &&
                                                cacheItem.fileName.length() > 0 &&
                                                new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists();
                                        // A downloaded item becomes available again when its file
                                        // exists and wifiConnected is true; otherwise its status
                                        // drops to NONE. changed is set in every case below, even
                                        // when the new value equals the old one.
                                        if (exists) {
                                            activity.cacheService.setAvailable(fromUri, true);
                                        } else {
                                            // File doesn't exist anymore
                                            activity.cacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                                        }
                                    } else {
                                        activity.cacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued downloads are started only when cellularConnected is true
                                // and the item is downloadable and not a live stream; other queued
                                // items stay queued until a later sync.
                                if (cellularConnected && state == CacheItem.CacheState.QUEUED) {
                                    // Start queued downloads
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.enqueueDownload(item.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    // Clear the status if it's not currently playing or streaming
                                    if (!playingThisPlaylist || !current) {
                                        // A PLAYING or STREAMING mark on a row that is no longer
                                        // the service's current item on this list is left over
                                        // from earlier playback, so it is reset to STOPPED.
                                        activity.cacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // Only the service's current item gets a live status: STREAMING or
                            // PLAYING while playing, PAUSED while paused; when stopped, its status
                            // is left as it is.
                            if (playingThisPlaylist && current) {
                                // Set appropriate status for currently playing or streaming item
                                if (activity.audioService.isPlaying()) {
                                    CacheItem.CacheState status = activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                    activity.cacheService.setStatus(fromUri, status);
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(fromUri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Not connected to playback engine; just synchronize cached items
                    int len = activity.playlist.size();
                    // Same reconciliation as the loop above, minus queued downloads and playback
                    // states, which need the audio service.
                    for (int i = 0; i < len; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;
                            if (activity.cacheService.hasItem(fromUri)) {
                                // See if the status changed for a cached item
                                CacheItem cacheItem = activity.cacheService.getCacheItem(fromUri);
                                if (cacheItem.available) {
                                    // Pinned item
                                    if (wifiConnected) {
                                        // Make sure the file still exists
                                        boolean exists = activity.cacheService != null &&
                                                cacheItem.fileName != null &&
                                                cacheItem.fileName.length() > 0 &&
                                                new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists();
                                        if (!exists) {
                                            activity.cacheService.setAvailable(fromUri, false);
                                            changed = true;
                                        }
                                    } else {
                                        activity.cacheService.setAvailable(fromUri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // The item has a cached file
                                    if (wifiConnected) {
                                        // Make sure the file still exists
                                        boolean exists = activity.cacheService != null &&
                                                cacheItem.fileName != null &&
                                                cacheItem.fileName.length() > 0 &&
                                                new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists();
                                        if (exists) {
                                            activity.cacheService.setAvailable(fromUri, true);
                                        } else {
                                            // File doesn't exist anymore
                                            activity.cacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                                        }
                                    } else {
                                        activity.cacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            // Boxed so the untyped AsyncTask can return it; doInBackground always returns a
            // non-null Boolean, which onPostExecute unboxes safely.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;

            // Show any new cached indicators
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    // The whole list is refreshed because doInBackground does not track which rows
                    // changed.
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Builds the share text for one item. A titled item gives "title (artist, album, year)", with
     * empty parts and their separators left out; a remote item also gets a space and its uri. An
     * untitled item falls back to its uri alone. The result is always wrapped in the listening_to
     * string; a null item wraps an empty string.
     */
    private String buildListeningText(AudioItem item) {
        String text = "";
        boolean hasArtist = false;
        boolean hasAlbum = false;
        boolean hasYear = false;
        if (item != null) {
            String tempTitle = item.title;
            if (tempTitle != null && tempTitle.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                hasArtist = artist != null && artist.length() > 0;
                hasAlbum = album != null && album.length() > 0;
                hasYear = year != null && year.length() > 0;
                // Example: title "Intro", artist "Band", no album, year "1999" gives "Intro (Band,
                // 1999)"; title "Intro" alone stays "Intro" with no parentheses.
                if (hasArtist || hasAlbum || hasYear) {
                    tempTitle += " (";
                    if (hasArtist) {
                        tempTitle += artist;
                        if (hasAlbum) {
                            tempTitle += ", " + album;
                        }
                        if (hasYear) {
                            tempTitle += ", " + year;
                        }
                    } else if (hasAlbum) {
                        tempTitle += album;
                        if (hasYear) {
                            tempTitle += ", " + year;
                        }
                    } else if (hasYear) {
                        tempTitle += year;
                    }
                    tempTitle += ")";
                }
                text = tempTitle;
                // Only titled items get the uri appended here; untitled items already use the uri
                // as their whole text.
                if (item.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, text);
    }

    /**
     * True while the track-info dialog is meant to be on screen. showTrackInfo sets it, the
     * dialog's OK and cancel listeners clear it, and it survives recreation through the bundle.
     */
    boolean showingTrackInfo;
    protected final static int DIALOG_SHOW_TRACK_INFO = 2;
    private final static int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * pendingType and pendingIndex hold a set-as-sound request (type 1 ringtone, 2 notification, 3
     * alarm, and the row index) while permission dialogs or the system settings screen are open.
     * -1 means no request, and every outcome path resets both.
     */
    private int pendingType = -1;
    private int pendingIndex = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is created lazily and reused, so each repeat-mode change updates its text and
     * shows it again rather than building a new toast per tap.
     */
    private Toast toast = null;
    private int noValueA = -536870913;
    private int noValueB = -536870913;
    /**
     * Last text given to the track title view; saved in the bundle and reapplied in onCreate.
     */
    private String statusText;

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored; any other position goes
     * straight to playTrack.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The lookup of titleView is cached. onStop and playTrack null it, so the next call finds the
     * view again.
     */
    private void setStatusText(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Registered in onStart for five actions. Every broadcast is ignored unless the service's
     * playlist is this screen's playlist, so events from another screen's playback never move this
     * seek bar. STATE_CHANGED redraws the list, POSITION_CHANGED moves the seek bar and time
     * label, ERROR shows the message; the other two actions match no branch.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if(!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.lanvotix.alfiyahmp3full.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.lanvotix.alfiyahmp3full.extra.STATE");
                intent.getIntExtra("com.lanvotix.alfiyahmp3full.extra.PLAYER_TYPE", 0);
                // Relies on recyclerView from onCreate; the receiver only exists between onStart
                // and onStop, after onCreate has run.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.lanvotix.alfiyahmp3full.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra reads as 0, which moves the bar and the label to
                    // the start.
                    int position = intent.getIntExtra("com.lanvotix.alfiyahmp3full.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    if (currentTimeView == null) {
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText(TimeFormatter.format(position));
                    }
                }
            } else if ("com.lanvotix.alfiyahmp3full.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.lanvotix.alfiyahmp3full.extra.ERROR_MESSAGE");
                // A null message leaves the current status text unchanged.
                if (message != null) {
                    setStatusText(message);
                }
            }
        }
    }

    /**
     * Returns "soundboard_event", lowercasing the fixed word on each call.
     */
    private static String getEventName() {
        return "Soundboard".toLowerCase() + "_event";
    }

    /**
     * Stores the first fully visible row so updateAdapter can scroll back to it.
     * findFirstCompletelyVisibleItemPosition returns -1 when no row is wholly on screen, for
     * example an empty list, and that is stored as 0. commit() writes synchronously, so the value
     * is on disk before the pause finishes.
     */
    private void saveListIndex() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    editor.commit();
                }
            }
        }
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            if (id == R.id.play) {
                // Play hands this playlist to the service and asks it to play the playlist's
                // current index; with no playlist the index sent is 0.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    int current = playlist != null ? playlist.getCurrentIndex() : 0;
                    // The action comes from the service itself and the intent names the service's
                    // class, so startService delivers it to the same service this screen is bound
                    // to.
                    Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    i.putExtra("com.lanvotix.alfiyahmp3full.extra.TRACK_INDEX", current);
                    i.putExtra("com.lanvotix.alfiyahmp3full.extra.PLAYER_TYPE", 1);
                    startService(i);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(i);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(i);
                }
            } else if (id == R.id.prev) {
                // When the service is on this playlist, it moves to the previous track. Otherwise
                // only the local playlist's current index moves, and the list is redrawn to show
                // the new highlight without starting playback.
                if (isPlayingThisPlaylist()) {
                    Intent i = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(i);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent i = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(i);
                } else if (playlist != null) {
                    // The advance is marked as a manual skip, unlike an automatic one at track
                    // end.
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode = resolveShuffleMode();
                String toastText;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    toastText = getString(R.string.audio_shuffle_is_on);
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    toastText = getString(R.string.audio_shuffle_is_off);
                }
            } else if (id == R.id.indicator_repeat) {
                // Each tap moves one step through the cycle OFF, ONE_TRACK, ALL_TRACKS, then back
                // to OFF, and toasts the new mode; the mode read from preferences is the starting
                // point.
                Playlist.RepeatMode repeatMode = resolveRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    @Override
    protected boolean isParentReachable() {
        return reachabilityChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from a string-array resource, not from code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Set by audioConnection on connect and cleared on disconnect or in onStop after unbinding.
     */
    private boolean serviceConnected = false;
    /**
     * Set as soon as a bind is issued, so onStart and playTrack do not bind twice while a
     * connection is still pending; onStop clears it after unbinding.
     */
    private boolean serviceBindRequested = false;
    /**
     * On connect, the service's playlist and this screen's playlist are reconciled. An empty
     * service list is given this playlist. When both are the same playlist, this screen adopts the
     * service's instance so the current index and state are shared. A different playlist is left
     * playing. A pending auto-play request then runs under the same stopped-or-paused-elsewhere
     * rule as updateAdapter.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries a reference to the service object; the cast assumes the bound
            // class is an AudioService, which covers SoundboardService from onStart.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceConnected = true;

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // See if the service has a playlist that is different than this
                // activity's playlist
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // Use this playlist
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // Use the service's playlist
                    playlist = servicePlaylist;
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                    // The adapter is pointed at the adopted instance too, so rows render from the
                    // same object the service changes.
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // Recomputed after the branches above: when the service was just given this
                // playlist, samePlaylist is true, so needPlay holds only if the service is
                // stopped.
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Example: the service is paused on another screen's list, so needPlay is true and
                // auto-play switches it to this list; paused on this list, needPlay is false and
                // the pause is kept.
                boolean needPlay = audioService.isStopped() || (audioService.isPaused() && !samePlaylist);
                if (autoPlayTrack >= 0) {
                    if (needPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    // Both requests are cleared so a later updateAdapter cannot start a second
                    // auto-play.
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    if (needPlay) {
                        playTrack(0);
                    }
                    autoPlayFirst = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy
            // nulls it.
            serviceConnected = false;
        }
    };

    /**
     * On connect, the cache service is switched to "audio_cache.dat" first, and only then is this
     * screen's own cache file loaded, so the load applies to the cache that was just selected.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceConnected = true;
            cacheService.switchCache("audio_cache.dat");

            // Load this activity's cached files (if any)
            cacheService.loadCache("Audio206043_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceConnected = false;
            // The pending task is dropped along with the connection.
            pendingTask = null;
        }
    };

    /**
     * Applies a repeat mode in three places: the service, the playlist, and the shared preferences
     * that resolveRepeatMode reads. The stored value therefore wins the next time a playlist is
     * built or reloaded. The toast appears only for non-empty text; the options menu passes null
     * and changes the mode silently.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        // Set the repeat mode in the playlist or audio service as
        // appropriate
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences settings = this.getSharedPreferences("com.lanvotix.alfiyahmp3full.SoundBoardActivity", MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                // Stored by name() so resolveRepeatMode's valueOf call can parse it back.
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            if (toastText != null && toastText.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(toastText);
                    toast.show();
                }
            }
        }
    }

    /**
     * Compares playlist identity only, not playback state: a paused or stopped service still
     * counts as playing this list when its playlist is the same one, and the result is false when
     * either side is null.
     */
    private boolean isPlayingThisPlaylist() {
        boolean playingThisPlaylist = false;
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            playingThisPlaylist = playlist.isSamePlaylist(servicePlaylist);
        }
        return playingThisPlaylist;
    }

    /**
     * The local current index moves first, even when nothing plays. The item is looked up through
     * the adapter; without an adapter, or with no item at that index, no intent is sent. Otherwise
     * the service gets this playlist and a play intent for the index, and a bind is also issued
     * when no connection is live.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        // Assumes recyclerView was set in onCreate.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) ((PlaylistAdapter) adapter).getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 1;
            audioService.setAutoPlay(false);
            Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            i.putExtra("com.lanvotix.alfiyahmp3full.extra.TRACK_INDEX", index);
            startService(i);
            // Cleared so the next setStatusText looks the view up again.
            titleView = null;
            if (!serviceConnected) {
                serviceBindRequested = true;
                // The bind reuses the play intent; serviceBindRequested is set first so onStart
                // will not bind a second time.
                bindService(i, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    // Makes the service use the newly loaded playlist, keeping its current track
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Needs a bound service and a non-null new playlist; otherwise nothing changes. When the
        // service has no playlist, it is simply given the new one.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // The PLAYLIST_LOADED and PLAYLIST_EXPANDED handlers assign playlist before
                // calling here, so playlist is the new list at this point. When the service's list
                // already matches it, the index search is skipped.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        // A service list that is a different playlist is left alone, so reloading
                        // this screen never takes over another screen's playback.
                        return;
                    }
                    // The service's own index is trusted only if the item there is the item the
                    // service is playing. Otherwise the playing item is searched for in the new
                    // list, first as an item, then by uri. Example: index 3 holds "b.mp3" but
                    // "c.mp3" is playing and sits at 5 in the new list, so the index becomes 5.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // A -1 or out-of-range result leaves the new playlist's own current index as
                    // it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's saved position is copied onto the new list, so a resume point is
                // kept across the reload.
                newPlaylist.savedPosition = audioService.getSavedPosition();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 1;
        }
    }

    /**
     * Asks the playlist manager to load this screen's saved JSON playlist, passing the accepted
     * age in milliseconds. The outcome returns as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast to PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.lanvotix.alfiyahmp3full.Audio206043.PlaylistManager.action.LOAD", null,
                this, Audio206043_PlaylistManager.class);
        intent.putExtra("com.lanvotix.alfiyahmp3full.PlaylistManager.extra.FILENAME", "Audio206043_playlist.json");
        intent.putExtra("com.lanvotix.alfiyahmp3full.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Rebuilds the playlist from the track resources through the manager service. A keyed, empty
     * playlist with the current modes is handed over first; the intent carries the four
     * resource-array ids and asks for a save once expanded. Refresh progress starts here, and the
     * PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast stops it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.lanvotix.alfiyahmp3full.Audio206043.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio206043_PlaylistManager.class);
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.key = "Audio206043/playlist_682093_673461_206043";
        playlistBuilder.expansionMode = Playlist.ExpansionMode.MANUAL;
        playlistBuilder.shuffleMode = resolveShuffleMode();
        playlistBuilder.repeatMode = resolveRepeatMode();
        playlistBuilder.ownerClassName = getClass().getName();
        // The hand-off goes through a static setter before the intent is sent; the receiver reads
        // results back through getLoadedPlaylist.
        Audio206043_PlaylistManager.setLoadedPlaylist(playlistBuilder.build());
        intent.putExtra("com.lanvotix.alfiyahmp3full.PlaylistManager.extra.FILES_RES_ID", R.array.Audio206043_track_files);
        intent.putExtra("com.lanvotix.alfiyahmp3full.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio206043_track_titles);
        intent.putExtra("com.lanvotix.alfiyahmp3full.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio206043_track_descriptions);
        intent.putExtra("com.lanvotix.alfiyahmp3full.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio206043_track_types);
        intent.putExtra("com.lanvotix.alfiyahmp3full.PlaylistManager.extra.FILENAME", "Audio206043_playlist.json");
        intent.putExtra("com.lanvotix.alfiyahmp3full.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshProgress();
    }

    /**
     * Hands the current playlist over through the same static slot and asks the manager to write
     * it to this screen's JSON file; the PLAYLIST_SAVED reply is ignored.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.lanvotix.alfiyahmp3full.Audio206043.PlaylistManager.action.SAVE", null,
                this, Audio206043_PlaylistManager.class);
        intent.putExtra("com.lanvotix.alfiyahmp3full.PlaylistManager.extra.FILENAME", "Audio206043_playlist.json");
        Audio206043_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Expands the refresh item's action view when the menu exists. Otherwise it records the
     * request, and onCreateOptionsMenu replays it after inflating the menu.
     */
    private void startRefreshProgress() {
        boolean startWhenReady;
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            startWhenReady = false;
        } else {
            // The menu item is not ready yet
            startWhenReady = true;
        }
        startProgressWhenReady = startWhenReady;
    }

    /**
     * Also cancels any deferred request, so a menu created later will not start a spinner for
     * finished work.
     */
    private void stopRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // super.onCreate comes first, so findViewById below can reach the layout AndromoActivity
        // sets up; recyclerView must be ready before updateAdapter runs further down.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio206043_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Looked up only while still -1, so it happens once per instance.
        if (appId == -1) {
            appId = AppInfo.getAppIconId(this);
        }

        // Restore persistent values
        boolean trackInfoActive;
        // These keys mirror onSaveInstanceState; a fresh launch skips them and keeps the field
        // defaults.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoActive = showingTrackInfo;
            lastBad7Html = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                // A fetch in progress counts as active track info even when the dialog itself was
                // not yet showing.
                trackInfoActive = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // Status text
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setStatusText(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoActive = false;
        }

        // Auto-play a track using an Intent
        Intent i = getIntent();
        if (i != null) {
            // A missing extra gives -1, meaning no auto-play.
            autoPlayTrack = i.getIntExtra("AutoPlayTrack", -1);
            i.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;

        // When the manager is idle, an expandable playlist is requested from storage and arrives
        // by broadcast. A plain playlist is built from resources at once and attached to the list.
        if (!Audio206043_PlaylistManager.isLoading(this)) {
            // Check if the playlist is expandable, and determine if we should expand it again
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio206043_track_types, R.array.Audio206043_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 86400000 ms is 24 hours. A max age of 0 is passed when the track-info dialog or
                // its fetch was active before recreation.
                long maxAgeMillis = !showingTrackInfo && !trackInfoActive ? 86400000L : 0L;
                loadPlaylist(maxAgeMillis);
            } else {
                // Create the non-expanding playlist
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.key = "Audio206043/playlist_682093_673461_206043";
                // fromResources returns a builder, which is reassigned before the remaining fields
                // are set.
                playlistBuilder = playlistBuilder.fromResources(this, R.array.Audio206043_track_files, R.array.Audio206043_track_titles, R.array.Audio206043_track_descriptions, R.array.Audio206043_track_types);
                playlistBuilder.expansionMode = Playlist.ExpansionMode.MANUAL;
                playlistBuilder.shuffleMode = resolveShuffleMode();
                playlistBuilder.repeatMode = resolveRepeatMode();
                playlistBuilder.ownerClassName = getClass().getName();
                playlist = playlistBuilder.build();
                updateAdapter();
            }
        } else {
            // When the manager is already loading, for example after a rotation, no new request is
            // issued and the in-flight broadcast delivers the playlist. Expandability is
            // recomputed only on a fresh launch, because a restored bundle already holds it.
            if (savedInstanceState == null) {
                // Check if the playlist is expandable
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio206043_track_types, R.array.Audio206043_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio206043_PlaylistManager.isExpanding(this)) {
                // A refresh already running gets its spinner back on the recreated screen.
                startRefreshProgress();
            }
        }

        // Set volume control stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Captured last, after the playlist setup, for onPause's rotation comparison.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            initialRotation = display.getRotation();
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the content ad again into the same layout as onCreate.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    /**
     * Writes every key that onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBad7Html);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is saved only while the info dialog is showing; otherwise onCreate
        // reads the default 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);

        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // Status text
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Reread on every start, so a preference changed on another screen applies when this one
        // returns.
        playerType = PodcastPreferences.getPlayerType(this);

        // Start the audio service
        if (!serviceConnected && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent i = new Intent("com.lanvotix.alfiyahmp3full.soundboard.action.START", null, this, SoundboardService.class);
            i.putExtra("com.lanvotix.alfiyahmp3full.extra.PLAYER_TYPE", 1);
            bindService(i, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is bound independently of the audio service and finishes through
        // cacheConnection.
        if (!cacheServiceConnected) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Register audio service broadcast receiver
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.lanvotix.alfiyahmp3full.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.lanvotix.alfiyahmp3full.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.lanvotix.alfiyahmp3full.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.lanvotix.alfiyahmp3full.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.lanvotix.alfiyahmp3full.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }

        // Register ringtone service broadcast receiver
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.lanvotix.alfiyahmp3full.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.lanvotix.alfiyahmp3full.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        // Register Playlist Manager broadcast receiver
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.lanvotix.alfiyahmp3full.Audio206043.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.lanvotix.alfiyahmp3full.Audio206043.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.lanvotix.alfiyahmp3full.Audio206043.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.lanvotix.alfiyahmp3full.Audio206043.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.lanvotix.alfiyahmp3full.Audio206043.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Save the playlist as needed
        if (playlistExpandable && !Audio206043_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Stop any pending cache sync tasks
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding happens only for a live connection, and both flags are cleared so the next
        // onStart binds again.
        if (serviceConnected) {
            unbindService(audioConnection);
            serviceConnected = false;
            serviceBindRequested = false;
        }

        if (cacheServiceConnected) {
            unbindService(cacheConnection);
            cacheServiceConnected = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Views are dropped so they are looked up again after the next start.
        titleView = null;
        seekBar = null;

        // Collapses the spinner and cancels any deferred request; an expansion still running
        // restarts the spinner when onCreate or the menu sees it again.
        stopRefreshProgress();
    }

    private final static int PROGRESS_UPDATE_INTERVAL_MILLIS = 1000;

    /**
     * Polls the service's position into the seek bar and time label, then posts itself again after
     * one second while the service is playing. Once playback pauses or stops, the chain ends until
     * it is posted again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    if (currentTimeView == null) {
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText(TimeFormatter.format(position));
                    }
                } else {
                    // Must restart; set to zero position
                    seekBar.setProgress(position);
                    if (currentTimeView == null) {
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText("0:00");
                    }
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, PROGRESS_UPDATE_INTERVAL_MILLIS);
                }
            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * While playing, playback is stopped unless the display rotation differs from the one captured
     * in onCreate. Example: created at ROTATION_0 and paused at ROTATION_90 keeps playing; paused
     * at ROTATION_0, for instance when leaving the screen, stops it.
     */
    @Override
    protected void onPause() {
        super.onPause();

        boolean isPlaying = audioService != null && audioService.isPlaying();
        if (isPlaying) {
            // Stop unless the screen was rotated
            Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            if (display != null) {
                int rotation = display.getRotation();
                if (initialRotation == rotation) {
                    Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(i);
                }
            }
        }

        // Save the list index
        saveListIndex();

        // Cleared here so a retain request counts only for the configuration change that made it.
        retainingInstance = false;
    }

    @Override
    protected void onDestroy() {
        // Stop playback
        if (audioService != null && !retainingInstance && audioService.isPlaying()) {
            Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(i);
        }

        // Stop retrieving track info
        if (trackInfoTask != null) {
            // Cancels the metadata fetch so its listener does not post a dialog for a destroyed
            // screen.
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;

        // Dropped before super.onDestroy so nothing later in teardown reaches the service through
        // this screen.
        audioService = null;

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks the coming destroy as a configuration change, so onDestroy and onUserLeaveHint
        // leave playback running.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.soundboard_list_options_menu, menu);
        // The share item is shown as an always-visible action only when shareInOptions is set;
        // otherwise it is removed from the menu.
        if (shareInOptions) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only for expandable playlists, and a deferred progress request
        // is replayed once the item exists.
        if (needRefreshAction) {
            // Load the refresh item
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Need to update the checked value for repeat mode, since it may
        // have been changed in another activity
        int repeatModeId = 1;
        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu repeatModeSubMenu = repeatModeItem.getSubMenu();
            if (repeatModeSubMenu != null) {
                Playlist.RepeatMode repeatMode = resolveRepeatMode();
                // Maps the persisted mode to a submenu id: ONE_TRACK to single, ALL_TRACKS to all,
                // anything else to off.
                switch (repeatMode) {
                    // These will use off as default, and only change if one of
                    // the others matches
                    case ONE_TRACK:
                        repeatModeId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatModeId = R.id.repeat_mode_all;
                        break;
                    default:
                        repeatModeId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem item = repeatModeSubMenu.findItem(repeatModeId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // Scrolls to the track the service plays from this list; with none, says so.
                if (isPlayingThisPlaylist() && audioService.hasTrack()) {
                    // The current index of this screen's playlist is used, which is the service's
                    // index when audioConnection adopted the service's instance.
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                } else
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved first, so updateAdapter can restore it when the
                // expanded playlist arrives.
                saveListIndex();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_off:
                // With no playlist, the item stays unhandled and falls through to AndromoActivity.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.share:
                String text = "";
                // The now-playing text is preferred while the service has a track, leaving out the
                // service's placeholder text; a remote current item adds its uri. Without a
                // service track, the local current item is described instead.
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = buildListeningText(playlist.getCurrentItem());
                }

                // Fallback text if still nothing
                if (text.length() == 0) {
                    String appName = AppInfo.getName(this, appId);
                    text = getString(R.string.listening_to, appName);
                }

                // A plain-text send intent, started directly without a chooser.
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(i);
                }
                handled = true;
                break;
        }

        if (!handled) {
            // Let AndromoActivity try
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /**
     * Request code for the system write-settings screen; onActivityResult matches it.
     */
    protected static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * These request codes equal the sound types 1 to 3 that setSoundWithPermission passes as
     * request codes, so onRequestPermissionsResult can map a code back to a ringtone type.
     */
    private final static int REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE_PERMISSION = 1;
    private final static int REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION_PERMISSION = 2;
    private final static int REQUEST_WRITE_EXTERNAL_STORAGE_ALARM_PERMISSION = 3;

    /**
     * The track-info case refills every section from the trackInfo fields and hides any section
     * whose text is null or empty. The progress case starts a background metadata task each time
     * the dialog is prepared. The task's outcome arrives through showTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_SHOW_TRACK_INFO:
                // Fields are copied in only while showingTrackInfo is set and the view inflated by
                // onCreateDialog exists.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // A missing or empty title shows the track_has_no_title text instead.
                        String text = (trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title);
                        textView.setText(text);
                    }
                    View heading;
                    View line;

                    // Artist
                    heading = trackInfoView.findViewById(R.id.artist_heading);
                    line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Each section's heading, divider and text are shown together when the field
                    // has text and hidden together when it is null or empty; the same pattern
                    // repeats for album, year, stream details and description.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Album
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Year
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // SHOUTcast metadata
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Description
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // Scroll to previous position
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            // The saved scroll offset is reapplied only when the description
                            // section is visible.
                            if (scrollView != null) {
                                // Posting defers the scroll until the pending layout pass has
                                // measured the content; trackInfoScrollY is 0 after a fresh
                                // showTrackInfo and the saved value after recreation.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case DIALOG_GETTING_TRACK_INFO:
                // Captured in a final local so the listener reports the item it was started for,
                // even if pendingItem changes meanwhile.
                final AudioItem item = pendingItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // Get the stream metadata
                        String url = item.uri;
                        // isNewUrl is false for a null URL or for one equal to lastBad7Html; that
                        // stream skips the network fetch and goes straight to an empty-metadata
                        // dialog.
                        if (isNewUrl(url)) {
                            pendingItem = item;
                            TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                                @Override
                                public void onTrackInfo(TrackMetadata metadata) {
                                    showTrackInfo(item, metadata);
                                }
                            };
                            StreamMetadataTask streamTask = new StreamMetadataTask(listener);
                            // Stored so the progress dialog's cancel listener and onDestroy can
                            // cancel it.
                            trackInfoTask = streamTask;
                            streamTask.execute(url);
                        } else {
                            // Ignore duplicate calls
                            showTrackInfo(item, TrackMetadata.empty());
                        }
                    } else {
                        pendingItem = item;
                        TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(TrackMetadata metadata) {
                                showTrackInfo(item, metadata);
                            }
                        };
                        if (item.isAsset()) {
                            AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                            trackInfoTask = assetTask;

                            // Build the path
                            try {
                                String file = item.uri;
                                // Assets are opened relative to the playlist folder when one is
                                // set. Example: folder "sounds" and uri "a.mp3" open
                                // "sounds/a.mp3".
                                String folder = this.playlist != null ? this.playlist.folder : null;
                                if (folder != null && !folder.equals("")) {
                                    file = folder + "/" + file;
                                }
                                // openFd throws IOException for an asset that is missing or stored
                                // compressed; that path clears the task and shows an error.
                                assetTask.execute(getAssets().openFd(file));
                            } catch (IOException e) {
                                e.printStackTrace();

                                trackInfoTask = null;
                                pendingItem = null;

                                // Toast a message
                                if (handler != null) {
                                    // Posted so the dialog removal and the toast run after
                                    // onPrepareDialog returns, rather than removing the dialog
                                    // while it is being prepared.
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            Toast.makeText(Audio206043.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        } else {
                            // Get the metadata from the URL
                            UrlMetadataTask urlTask = new UrlMetadataTask(listener);
                            trackInfoTask = urlTask;
                            // Non-asset, non-stream items have their metadata read from the item's
                            // uri.
                            urlTask.execute(item.uri);
                        }
                    }
                } else {
                    // Toast a message
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                                Toast.makeText(Audio206043.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
                break;
        }
    }

    @Override
    protected void onUserLeaveHint() {
        // Stop playback
        if (audioService != null && !retainingInstance && audioService.isPlaying()) {
            // Leaving the screen by user choice stops playback unless a configuration change is
            // retaining the instance.
            Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(i);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_SHOW_TRACK_INFO:
                // Inflate the view from an XML file
                LayoutInflater inflater = LayoutInflater.from(this);
                // Kept in a field because onPrepareDialog fills it and onSaveInstanceState reads
                // its scroll position.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                return new AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels a running fetch and clears pendingItem,
                // so no result dialog appears afterwards.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancel the task if it's been created
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return progressDialog;
        }
        return super.onCreateDialog(id);
    }

    /**
     * Called from a fetch task's listener. The task and pending item are cleared at once, while
     * all dialog and field work is posted to the handler so it runs on the main thread.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        trackInfoTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Remove the "Getting track info" progress dialog if present
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    // TrackMetadata.empty() is compared by identity, as the "no metadata" marker.
                    if (metadata != null && metadata != TrackMetadata.empty()) {
                        String lineSeparator = System.getProperty("line.separator");

                        // The song title
                        trackInfoTitle = metadata.getStreamTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + metadata.getStreamTitle() : item.title;

                        // SHOUTcast metadata details
                        trackInfoShoutcast = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator +
                                getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + lineSeparator +
                                getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineSeparator +
                                getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineSeparator +
                                getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are emptied, so onPrepareDialog hides those sections
                    // for every fetched item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog runs onPrepareDialog, which copies the fields just set into the
                    // view.
                    showDialog(DIALOG_SHOW_TRACK_INFO);

                    isNewUrl(item.uri);
                }
            });
        }
    }

    /**
     * False for a null URL or one equal to lastBad7Html, true otherwise.
     */
    private boolean isNewUrl(String url) {
        boolean isNew = false;
        if (url != null && !url.equals(lastBad7Html)) {
            isNew = true;
        }
        return isNew;
    }

    /**
     * Checks that external storage is mounted, that a playlist and a valid item exist, that the
     * item is not a live stream, and, for ringtones only, that the device has a phone. The work
     * then goes to SetRingtoneService with the item, the playlist folder and the RingtoneManager
     * type; each failed check shows its own toast instead.
     */
    private void setAsSound(int index, int soundType) {
        // See if there is external storage
        boolean externalStorageAvailable = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        if (externalStorageAvailable) {
            if (playlist != null) {
                AudioItem item = null;
                // An invalid index leaves item null and ends in the could-not-get-item toast.
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    // Verify that the track is not a live stream
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    } else {
                        // Check if the phone is capable of setting the ringtone, if
                        // it's a ringtone
                        if (!isPhoneCapable() && soundType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.lanvotix.alfiyahmp3full.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.lanvotix.alfiyahmp3full.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.lanvotix.alfiyahmp3full.SetRingtoneService.RINGTONE_TYPE", soundType);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                // Toast a message
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            // No external storage
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to display names for the error toasts; any other type
     * throws IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int resId;
        switch(type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * Stores the request in pendingType and pendingIndex, then runs it at once when storage
     * permission is already granted. Otherwise it asks, first showing a rationale dialog when the
     * platform says one is due. The type doubles as the permission request code, so 1, 2 and 3
     * come back to onRequestPermissionsResult as ringtone, notification and alarm.
     */
    private void setSoundWithPermission(int type, final int index) {
        this.pendingType = type;
        this.pendingIndex = index;
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                            case Dialog.BUTTON_POSITIVE:
                                // pendingType holds the type stored above, so the request code is
                                // that type.
                                ActivityCompat.requestPermissions(Audio206043.this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingType);
                                break;
                            default:
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
            }
        } else {
            // Types other than 1 to 3 match no case and do nothing, and the pending fields are
            // still cleared.
            switch (type) {
                case 1: // Ringtone
                    setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2: // Notification
                    setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3: // Alarm
                    setAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingType = -1;
            pendingIndex = -1;
        }
    }

    /**
     * Maps the request code back to the sound type and sets the sound for pendingIndex only when
     * the first grant result is granted. Empty or denied results do nothing, and the pending
     * fields are cleared on every path, including codes handed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_WRITE_EXTERNAL_STORAGE_ALARM_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingType = -1;
        pendingIndex = -1;
    }

    /**
     * Stores the request, then asks the user to open the system write-settings screen for this
     * package; onActivityResult resumes the request when the user returns.
     */
    private void showWriteSettingsPermission(int type, int index) {
        this.pendingType = type;
        this.pendingIndex = index;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case Dialog.BUTTON_POSITIVE:
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.lanvotix.alfiyahmp3full"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    default:
                        pendingType = -1;
                        pendingIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingType = -1;
                pendingIndex = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
    }

    /**
     * The same click listener serves both buttons and tells them apart by the button id; a
     * dismissal goes to the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(Audio206043.this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // resultCode is not consulted; the permission is read again with canWriteSettings. When
        // granted, the stored request re-enters setSoundWithPermission, which may still ask for
        // storage permission.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingIndex != -1) {
                    setSoundWithPermission(this.pendingType, this.pendingIndex);
                }
            } else {
                // No clear results
                pendingType = -1;
                pendingIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        // Below API 23 there is no separate write-settings grant, so the check passes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    /**
     * Each entry's group id encodes the action (1 ringtone, 2 notification, 3 alarm, 4 share) and
     * its item id carries the row position; onContextItemSelected decodes both. The ringtone entry
     * also needs a phone-capable device.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && isPhoneCapable()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * True unless the telephony service reports PHONE_TYPE_NONE; a missing telephony service
     * counts as capable.
     */
    private boolean isPhoneCapable() {
        boolean isCapable = true;
        // Check if the device has a phone
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            isCapable = false;
        }
        return isCapable;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Soundboard";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio206043_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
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
    public boolean onContextItemSelected(MenuItem item) {
        // The row position travels as the menu item id, so -1 means no row and goes to
        // AndromoActivity.
        final int index = item.getItemId();
        if (index != -1) {
            switch (item.getGroupId()) {
                case 1: // Ringtone
                    // Each sound type needs system write-settings permission first. Without it,
                    // the settings screen is offered; with it, the storage permission step
                    // follows.
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(1, index);
                        } else {
                            showWriteSettingsPermission(1, index);
                        }
                    }
                    break;
                case 2: // Notification sound
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(2, index);
                        } else {
                            showWriteSettingsPermission(2, index);
                        }
                    }
                    break;
                case 3: // Alarm sound
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(3, index);
                        } else {
                            showWriteSettingsPermission(3, index);
                        }
                    }
                    break;
                case 4: // Share
                    if (shareEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem sharedItem = playlist.getItem(index);
                            if (sharedItem != null) {
                                String shareText = buildListeningText(sharedItem);
                                // Check to see if nothing was returned.
                                if (shareText.length() == 0) {
                                    String appName = AppInfo.getName(Audio206043.this, appId);
                                    shareText = getString(R.string.listening_to, appName);
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(Audio206043.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(Audio206043.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case 6: // Track info
                    if (playlist != null) {
                        // The metadata fetch itself starts in onPrepareDialog when the progress
                        // dialog is shown.
                        AudioItem infoItem = playlist.getItem(index);
                        if (infoItem != null) {
                            infoItem.type.isLiveStream();
                            pendingItem = infoItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                case 11: // Download and play
                    if (playlist != null) {
                        AudioItem downloadAndPlayItem = playlist.getItem(index);
                        if (downloadAndPlayItem != null && downloadAndPlayItem.isDownloadable() && !downloadAndPlayItem.type.isLiveStream()) {
                            // Each PendingIntent gets its own request code from
                            // IdGenerator.next(). With flags 0, an equal intent with the same
                            // code would return an existing PendingIntent carrying the old extras,
                            // and this track index would be lost.
                            int requestCode = IdGenerator.next();

                            // Create the Intent for playing the item
                            Playlist currentPlaylist = playlist;
                            String title = downloadAndPlayItem.title;
                            Intent playItemIntent = new Intent("com.lanvotix.alfiyahmp3full.audio.action.PLAY", null, this, AudioService.class);
                            playItemIntent.putExtra("com.lanvotix.alfiyahmp3full.extra.TRACK_INDEX", index);
                            playItemIntent.putExtra("com.lanvotix.alfiyahmp3full.extra.PLAYER_TYPE", 1);
                            // The playlist id and manager prefix travel with the play intent,
                            // along with a pending load intent, so the service can restore this
                            // playlist when the download finishes.
                            if (currentPlaylist != null) {
                                playItemIntent.putExtra("com.lanvotix.alfiyahmp3full.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            playItemIntent.putExtra("com.lanvotix.alfiyahmp3full.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio206043_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playItemIntent.putExtra("com.lanvotix.alfiyahmp3full.extra.TITLE", title);
                            }

                            // Add an extra load playlist intent
                            Intent loadPlaylistIntent = Audio206043_PlaylistManager.createLoadIntent(this, "Audio206043_playlist.json");
                            // The load intent gets its own fresh request code, so it never
                            // collides with the play intent's PendingIntent.
                            PendingIntent loadPlaylistPendingIntent = PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0);
                            playItemIntent.putExtra("com.lanvotix.alfiyahmp3full.extra.PLAYLIST_LOAD_INTENT", loadPlaylistPendingIntent);

                            // Get the pending Intent for playing the actual audio item
                            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playItemIntent, 0);

                            // Start downloading, and play the audio when finished
                            if (pendingIntent != null) {
                                // With a bound cache service the download is started directly;
                                // otherwise an explicit DOWNLOAD intent carrying the same uri,
                                // autoplay flag and pending intent starts the service.
                                if (cacheService != null) {
                                    cacheService.download(downloadAndPlayItem.uri, false, true, pendingIntent);
                                } else {
                                    Intent downloadIntent = new Intent("com.lanvotix.alfiyahmp3full.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.lanvotix.alfiyahmp3full.extra.FROM_URI", downloadAndPlayItem.uri);
                                    downloadIntent.putExtra("com.lanvotix.alfiyahmp3full.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.lanvotix.alfiyahmp3full.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(downloadIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                // Toast a message
                                Toast.makeText(Audio206043.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case 12: // Download
                    if (playlist != null) {
                        AudioItem downloadItem = playlist.getItem(index);
                        if (downloadItem != null && downloadItem.isDownloadable() && !downloadItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                // A plain download is queued; with no bound cache service, a
                                // DOWNLOAD intent with autoplay off is sent instead.
                                cacheService.enqueueDownload(downloadItem.uri);
                            } else {
                                Intent downloadIntent = new Intent("com.lanvotix.alfiyahmp3full.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.lanvotix.alfiyahmp3full.extra.FROM_URI", downloadItem.uri);
                                downloadIntent.putExtra("com.lanvotix.alfiyahmp3full.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;
                case 13: // Cancel download
                    // Cancelling needs a bound cache service; without one the menu action does
                    // nothing.
                    if (playlist != null && cacheService != null) {
                        AudioItem cancelledItem = playlist.getItem(index);
                        if (cancelledItem != null) {
                            cacheService.cancelDownload(cancelledItem.uri);
                        }
                    }
                    break;
                case 14: // Play
                case 15: // Replay
                    playTrack(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16: // Pause
                    if (audioService != null && playlist != null) {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        // Pause, stop and restart act only on the row that is the service's
                        // current item on this screen's playlist; other rows are ignored.
                        boolean isCurrent = playlist.isSamePlaylist(servicePlaylist) && playlist.isCurrentIndex(index);
                        if (isCurrent) {
                            audioService.playerType = 1;
                            audioService.setAutoPlay(false);
                            Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(i);
                        }
                    }
                    break;
                case 17: // Stop
                    if (audioService != null && playlist != null) {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        boolean isCurrent = playlist.isSamePlaylist(servicePlaylist) && playlist.isCurrentIndex(index);
                        if (isCurrent) {
                            audioService.playerType = 1;
                            audioService.setAutoPlay(false);
                            Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(i);
                        }
                    }
                    break;
                case 18: // Restart from the beginning
                    if (audioService != null && playlist != null) {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        boolean isCurrent = playlist.isSamePlaylist(servicePlaylist) && playlist.isCurrentIndex(index);
                        boolean notifyItem = false;
                        if (isCurrent) {
                            audioService.playerType = 1;
                            audioService.setAutoPlay(false);
                            // For the current row, the service seeks to 0 and the cached progress
                            // resets too; other rows only get their cached progress reset, and the
                            // list is redrawn when either happened.
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(index), 0);
                            }
                            notifyItem = true;
                        } else if (cacheService != null) {
                            // Update cache service
                            cacheService.setProgress(playlist.getUri(index), 0);
                            notifyItem = true;
                        }
                        if (notifyItem) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19: // Delete
                    if (playlist != null) {
                        AudioItem deletedItem = playlist.getItem(index);
                        if (deletedItem != null) {
                            if (cacheService != null) {
                                // Deletion goes to the bound cache service when there is one, or
                                // through a DELETE intent otherwise.
                                cacheService.deleteCached(deletedItem.uri);
                            } else {
                                Intent deleteIntent = new Intent("com.lanvotix.alfiyahmp3full.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.lanvotix.alfiyahmp3full.extra.FROM_URI", deletedItem.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            // Every group handled above returns true, even when its checks skipped the action.
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    protected void onToolbarSwatchReady(int titleTextColor, int bodyTextColor) {
        // A white title color is ignored, so swatchColor keeps its previous value, which is 0
        // until a non-white color arrives.
        if (titleTextColor != Color.WHITE) {
            swatchColor = titleTextColor;
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.lanvotix.alfiyahmp3full.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.lanvotix.alfiyahmp3full.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles the playlist manager's replies. A loaded or expanded playlist replaces the current
     * one with the persisted modes, is synced into the service, and is shown. A NOT_LOADED reply
     * triggers an expansion. An expansion error stops the refresh spinner, while save replies and
     * load or save errors change nothing.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.lanvotix.alfiyahmp3full.Audio206043.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Keep the audio service on this playlist if it has none or the same one
                boolean setService = false;

                AudioService service = audioService;
                if (service != null) {
                    Playlist servicePlaylist = service.getPlaylist();
                    // Decided against the old playlist, before it is replaced: the service follows
                    // the new list only if it had no playlist or the same one.
                    setService = (servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist));
                }

                // Copy the existing repeat and shuffle modes
                Playlist.RepeatMode repeatMode = resolveRepeatMode();
                Playlist.ShuffleMode shuffleMode = resolveShuffleMode();

                // Set the new playlist
                Playlist newPlaylist = Audio206043_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updateAdapter();
                    // A freshly loaded playlist is saved back; the expanded branch below does not
                    // save, because the expand request already asked the manager to save after
                    // expanding.
                    savePlaylist();
                    if (setService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
            } else if ("com.lanvotix.alfiyahmp3full.Audio206043.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A playlist that could not be loaded is rebuilt from the track resources instead.
                expandPlaylist();
            } else if ("com.lanvotix.alfiyahmp3full.Audio206043.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Keep the audio service on this playlist if it has none or the same one
                boolean setService = false;

                AudioService service = audioService;
                if (service != null) {
                    Playlist servicePlaylist = service.getPlaylist();
                    setService = (servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist));
                }

                // Copy the existing repeat and shuffle modes
                Playlist.RepeatMode repeatMode = resolveRepeatMode();
                Playlist.ShuffleMode shuffleMode = resolveShuffleMode();

                // Set the new playlist
                Playlist newPlaylist = Audio206043_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updateAdapter();
                    if (setService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }

                // The spinner stops even when no playlist was handed back.
                stopRefreshProgress();
            } else if ("com.lanvotix.alfiyahmp3full.Audio206043.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.lanvotix.alfiyahmp3full.Audio206043.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.lanvotix.alfiyahmp3full.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws for a status name that is not a constant of PlaylistStatus.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        // An expansion error stops the spinner and then falls through to the
                        // shared break; load and save errors leave the screen as it is.
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Each run flips the time label between visible and invisible; the first run hides it because
     * blinkVisible starts false. Does nothing while currentTimeView is null.
     */
    private Runnable blink = new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    };

    /**
     * Field initializers run in declaration order, so blink is already assigned when this timer is
     * built.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(blink);

    /**
     * For an expandable playlist, returning from the stopped state resets the ad manager. A
     * playlist whose last status was EXPANDED is expanded again, and a SAVED one is reloaded if
     * younger than 24 hours (86400000 ms). Other statuses start nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Audio206043_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }
}
