/*
 * Drives a soundboard screen that lists one playlist's tracks in a RecyclerView and controls
 * playback through a bound AudioService, while a bound AudioCacheService handles downloads, cached
 * copies and saved progress. The playlist is either built straight from resource arrays in
 * onCreate or, when expandable, loaded and expanded by Audio227562_PlaylistManager, whose local
 * broadcasts replace the playlist, re-sync it with the service and redraw the list. Services are
 * bound and receivers registered in onStart and released in onStop, so the service fields are only
 * usable between those two calls. Ringtone, notification and alarm requests pass through a
 * write-settings step and then a storage-permission step, with the request parked in
 * pendingPermissionType and pendingTrackIndex until it can run. Track details go through a
 * progress dialog that starts a metadata task; the task's callback swaps it for a track-info
 * dialog.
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
 * A mediaPlayer player UI for a list of songs. <br />
 */
public class Audio227562 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean firstRun = true;
    /**
     * Shared by every instance of this screen; isParentReachable asks it about the "material"
     * parent.
     */
    private static ParentReachabilityChecker parentReachabilityChecker = new ParentReachabilityChecker();

    // dialogs
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Dialog ids handed to showDialog; onCreateDialog builds each dialog, and onPrepareDialog
     * fills it on every show, which for DIALOG_PROGRESS means starting a metadata task.
     */
    private static final int DIALOG_PROGRESS = 3;

    // context menu groups
    private static final int CONTEXT_GROUP_RINGTONE = 1;
    /**
     * The group id picks the branch in onContextItemSelected, and the item id carries the track
     * position. onCreateItemContextMenu here adds items only from the ringtone, notification,
     * alarm and share groups.
     */
    private static final int CONTEXT_GROUP_NOTIFICATION = 2;
    private static final int CONTEXT_GROUP_ALARM = 3;
    private static final int CONTEXT_GROUP_SHARE = 4;
    private static final int CONTEXT_GROUP_DETAILS = 6;
    private static final int CONTEXT_GROUP_PLAY_IN_BACKGROUND = 11;
    private static final int CONTEXT_GROUP_DOWNLOAD_ONLY = 12;
    private static final int CONTEXT_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_GROUP_PLAY_COPY = 14;
    private static final int CONTEXT_GROUP_PLAY = 15;
    private static final int CONTEXT_GROUP_PAUSE = 16;
    private static final int CONTEXT_GROUP_STOP = 17;
    private static final int CONTEXT_GROUP_REWIND = 18;
    private static final int CONTEXT_GROUP_DELETE_FROM_CACHE = 19;

    // sound types passed to the ringtone-setter service
    private static final int SOUND_TYPE_RINGTONE = 1;
    /**
     * Sent as the RINGTONE_TYPE extra to SetRingtoneService and mapped to a label by
     * getSoundTypeName, which throws IllegalArgumentException for any value other than 1, 2 or 4.
     */
    private static final int SOUND_TYPE_NOTIFICATION = 2;
    private static final int SOUND_TYPE_ALARM = 4;

    /**
     * -1 means not yet set; onCreate fills it from AppInfo.getAppIconId, and the share fallbacks
     * pass it to AppInfo.getName to build the app's own listening text.
     */
    int mediaKind = -1;
    private int toolbarColor;
    // views
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private View trackInfoView;
    private MenuItem refreshMenuItem;

    // for ringtones, notifications sounds and alarm sounds
    private static final int REQUEST_SETTINGS = 50;
    private static final int PERMISSION_RINGTONE = 1;
    private static final int PERMISSION_NOTIFICATION = 2;
    private static final int PERMISSION_ALARM = 3;
    /**
     * A parked sound request: the PERMISSION_* type and the track index it applies to, kept across
     * the settings screen and permission dialogs. -1 in either means nothing is parked; every exit
     * path of the flow resets both to -1.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;

    // player service
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * serviceBound follows the ServiceConnection callbacks. serviceBindRequested stops onStart
     * from calling bindService a second time while the first bind is still connecting; onStop
     * resets both.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;

    // cache service
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private Audio227562.CacheSyncTask cacheSyncTask;

    // ringtone-setter service
    private SetRingtoneReceiver setRingtoneReceiver;
    private boolean ringtoneEnabled = true;

    // playlist manager
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * True when the resource arrays describe a playlist that Audio227562_PlaylistManager must
     * expand. It selects the load/expand path in onCreate, onRestart and onStop, and survives
     * recreation through the saved state.
     */
    private boolean playlistExpandable;

    private LocalBroadcastManager localBroadcastManager;

    private PendingTask pendingLoader;
    /**
     * When false, onCreateOptionsMenu removes the refresh item, so the refresh progress has no
     * item to show on.
     */
    private boolean needRefreshAction;

    // track info dialog
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem pendingTrackItem;
    TrackInfoTask currentTask;
    /**
     * Uri of the last live stream whose metadata came back empty; isNewHtml compares against it so
     * the same stream is not queried again. It is saved under the key "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * Scroll offset of the track-info text; saved only while the dialog shows, reapplied by a
     * posted scrollTo in onPrepareDialog, and reset to 0 whenever new info arrives.
     */
    int trackInfoScrollY;

    // notification
    private boolean notificationEnabled = true;
    // notification

    // alarms
    private boolean alarmEnabled = true;

    // share
    private boolean shareEnabled = false;
    private boolean shareMenuVisible = false;

    /**
     * Last text put in the track title view; saved and restored so an error message survives
     * recreation.
     */
    private String statusText;
    /**
     * One Toast reused by setRepeatMode, so repeated taps replace the text on screen instead of
     * queueing a new toast each time.
     */
    private Toast toast = null;
    private int lastSeekPosition = -536870913;
    private int lastDuration = -536870913;
    /**
     * Display rotation captured in onCreate; onPause compares it with the current rotation to tell
     * a rotation from leaving the screen.
     */
    private int displayRotation = -1;

    /**
     * Set only on a fresh launch that did not come from the notification; both autoplay paths
     * clear it after one use.
     */
    private boolean autoPlayOnStart;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or NO_POSITION; it takes
     * priority over autoPlayOnStart and is used at most once.
     */
    private int autoPlayTrack = -1;
    /**
     * Set in onRetainCustomNonConfigurationInstance, which runs after onStop and before onDestroy,
     * so onDestroy and onUserLeaveHint skip stopping playback during a configuration change;
     * onPause clears it.
     */
    private boolean configChanging;
    /**
     * Remembers that refresh progress was requested before the refresh menu item existed, so
     * onCreateOptionsMenu can start it later; it is also saved across recreation.
     */
    private boolean progressStarted;
    private Playlist playlist;

    private boolean timeVisible = false;
    /**
     * Created with no Looper argument, so it posts to the thread that built the activity; metadata
     * callbacks use it to change dialogs from there.
     */
    private final Handler handler = new Handler();

    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder only holds a reference to the service; the null check below covers an
            // empty reference.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;

            // give the player the current playlist if it isn't set yet
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // A service with no playlist, or an empty one, takes ours. If it already holds the
                // same playlist, we adopt the service's instance instead, so the adapter shows the
                // service's current index and state rather than a stale copy.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // Autoplay runs at most once: a specific track wins over track 0, and both
                // requests are cleared. As in refreshList, a track that is playing, or paused in
                // this list, is not restarted.
                boolean needPlay = audioService.isStopped()
                        || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
                if (autoPlayTrack >= 0) {
                    if (needPlay)
                        playTrack(autoPlayTrack);
                    autoPlayTrack = RecyclerView.NO_POSITION;
                    autoPlayOnStart = false;
                } else if (autoPlayOnStart) {
                    if (needPlay)
                        playTrack(0);
                    autoPlayOnStart = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            audioCacheService.switchCache("audio_cache.dat");
            audioCacheService.loadCache("Audio227562_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Losing the cache service also drops any pending loader tied to it.
            cacheBound = false;
            pendingLoader = null;
        }
    };

    // blinks the current time
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
                timeVisible = !timeVisible;
            }
        }
    });

    // updates the seek bar and the current time once a second while playing
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();

                    // A position of -1 means the service reports none; the bar gets -1 as given
                    // and the time text falls back to "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }

                    // The runnable posts itself again only while the service is playing, so the
                    // loop ends on pause or stop and must be posted again to restart.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Audio227562.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds "Title (Artist, Album, Year)", leaving out empty parts and the brackets when all
     * three are empty, then adds the uri for remote items, and wraps the result in the
     * listening_to string. Example: title "Song", no artist, album "A", year "1999" gives "Song
     * (A, 1999)". With no title, the uri alone is used; a null item wraps an empty string.
     */
    private String buildTitle(AudioItem item) {
        String title = "";

        if (item != null) {
            String s = item.title;

            if (s != null && s.length() > 0) {
                title = s;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);

                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";

                    if (hasArtist) {
                        title += artist;

                        if (hasAlbum) {
                            title += ", " + album;
                        }

                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;

                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }

                    title += ")";
                }

                // Remote items get their uri after a space, so shared text carries a link to the
                // stream or file.
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }

                    title += item.uri;
                }
            } else {
                s = item.uri;

                if (s != null && s.length() > 0) {
                    title = item.uri;
                }
            }
        }

        title = getString(R.string.listening_to, title);

        return title;
    }

    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);

        final String eventName = getAnalyticsEvent();
        final String eventDetails = getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            int topTextResId = R.string.audio_context_menu_title;
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(topTextResId);
            }

            if (ringtoneEnabled && hasTelephony()) {
                menu.add(CONTEXT_GROUP_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(CONTEXT_GROUP_NOTIFICATION, position, Menu.NONE,
                        R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(CONTEXT_GROUP_ALARM, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(CONTEXT_GROUP_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        String path;

        if (position != -1) {
            int groupId = item.getGroupId();

            switch (groupId) {
            // The ringtone, notification and alarm groups share one flow. When system settings are
            // writable, the storage-permission step runs now; otherwise the request is parked and
            // the user is sent to the write-settings screen, and onActivityResult resumes it.
            case CONTEXT_GROUP_RINGTONE: {
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        applyWithPermission(PERMISSION_RINGTONE, position);
                    } else {
                        requestWriteSettings(PERMISSION_RINGTONE, position);
                    }

                    return true;
                }

                break;
            }

            case CONTEXT_GROUP_NOTIFICATION: {
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        applyWithPermission(PERMISSION_NOTIFICATION, position);
                    } else {
                        requestWriteSettings(PERMISSION_NOTIFICATION, position);
                    }

                    return true;
                }

                break;
            }

            case CONTEXT_GROUP_ALARM: {
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        applyWithPermission(PERMISSION_ALARM, position);
                    } else {
                        requestWriteSettings(PERMISSION_ALARM, position);
                    }

                    return true;
                }

                break;
            }

            // Sends the track's built title as text/plain through ACTION_SEND. The superclass is
            // skipped when the share fails, because the break falls through to the return true
            // after the switch.
            case CONTEXT_GROUP_SHARE: {
                if (shareEnabled) {
                    Intent eventIntent = null;

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null) {
                            String s = buildTitle(audioItem);

                            if (s.length() == 0) {
                                // fall back onto a system message
                                s = getString(R.string.listening_to, AppInfo.getName(this, mediaKind));
                            }

                            eventIntent = new Intent(Intent.ACTION_SEND);
                            eventIntent.setType("text/plain");
                            eventIntent.putExtra(Intent.EXTRA_TEXT, s);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                                    .show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (eventIntent != null) {
                        startActivity(eventIntent);

                        return true;
                    }
                }

                break;
            }

            // Downloads a non-live, downloadable track and plays it when the download ends. A
            // PendingIntent for a service is matched by request code plus intent action, data and
            // component (extras are ignored), so a fresh IdGenerator code keeps each request from
            // reusing an older one's extras.
            case CONTEXT_GROUP_PLAY_IN_BACKGROUND: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);

                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        int downloadRequestCode = IdGenerator.next();

                        // the cache service starts this play intent once the download is done
                        Intent playServiceIntent = new Intent("com.lanvotix.alfiyahmp3full.audio.action.PLAY",
                                null, this, AudioService.class);
                        playServiceIntent.putExtra("com.lanvotix.alfiyahmp3full.extra.TRACK_INDEX", position);
                        playServiceIntent.putExtra("com.lanvotix.alfiyahmp3full.extra.PLAYER_TYPE", 1);

                        if (playlist != null) {
                            playServiceIntent.putExtra("com.lanvotix.alfiyahmp3full.extra.PLAYLIST_ID",
                                    playlist.id);
                        }

                        playServiceIntent.putExtra("com.lanvotix.alfiyahmp3full.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio227562_PlaylistManager.getPrefsName());

                        if (audioItem.title != null && !audioItem.title.isEmpty()) {
                            playServiceIntent.putExtra("com.lanvotix.alfiyahmp3full.extra.TITLE",
                                    audioItem.title);
                        }

                        // A second pending intent, carrying its own fresh request code, lets the
                        // service reload this screen's playlist from its JSON file if it no longer
                        // holds it.
                        Intent playlistLoadIntent = Audio227562_PlaylistManager.createLoadIntent(this,
                                "Audio227562_playlist.json");
                        PendingIntent pendingPlaylistLoadIntent = PendingIntent.getService(this, IdGenerator.next(),
                                playlistLoadIntent, 0);
                        playServiceIntent.putExtra("com.lanvotix.alfiyahmp3full.extra.PLAYLIST_LOAD_INTENT",
                                pendingPlaylistLoadIntent);
                        PendingIntent pendingIntent = PendingIntent.getService(this, downloadRequestCode,
                                playServiceIntent, 0);

                        if (pendingIntent != null) {
                            // The bound cache service is called directly. Before binding
                            // completes, the same request goes out as a DOWNLOAD intent with
                            // AUTOPLAY set to true and the play pending intent attached.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                            } else {
                                Intent intent = new Intent("com.lanvotix.alfiyahmp3full.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.lanvotix.alfiyahmp3full.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.lanvotix.alfiyahmp3full.extra.AUTOPLAY", true);
                                intent.putExtra("com.lanvotix.alfiyahmp3full.extra.AUTOPLAY_INTENT",
                                        pendingIntent);
                                startService(intent);
                            }

                            final String eventName = getAnalyticsEvent();
                            final String eventDetails = getActivityTitleForAnalytics();

                            return true;
                        }

                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
                                .show();

                        return true;
                    }
                }

                break;
            }

            case CONTEXT_GROUP_DOWNLOAD_ONLY: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);

                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Queues a non-live track for download without playing it, either through
                        // the bound cache service or through a DOWNLOAD intent with AUTOPLAY
                        // false.
                        if (audioCacheService != null) {
                            // download without playing
                            audioCacheService.enqueueDownload(audioItem.uri);
                        } else {
                            // download without playing
                            Intent intent = new Intent("com.lanvotix.alfiyahmp3full.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.lanvotix.alfiyahmp3full.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.lanvotix.alfiyahmp3full.extra.AUTOPLAY", false);
                            startService(intent);
                        }

                        return true;
                    }
                }

                break;
            }

            case CONTEXT_GROUP_CANCEL_DOWNLOAD: {
                // Cancelling needs the bound cache service; without it the case breaks, and the
                // method still returns true after the switch.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);

                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);

                        return true;
                    }
                }

                break;
            }

            // Both groups play the chosen track through playTrack, the same as a tap on the row.
            case CONTEXT_GROUP_PLAY_COPY:
            case CONTEXT_GROUP_PLAY: {
                playTrack(position);

                final String eventName = getAnalyticsEvent();
                final String eventDetails = getActivityTitleForAnalytics();

                return true;
            }

            case CONTEXT_GROUP_PAUSE: {
                // Pause and stop act only when the service is playing from this playlist and the
                // chosen row is its current track; any other row does nothing.
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);

                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);

                    return true;
                }

                break;
            }

            case CONTEXT_GROUP_STOP: {
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);

                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);

                    return true;
                }

                break;
            }

            // The active track is seeked to 0 and its cached progress reset. Any other track only
            // has its cached progress reset, and only while the cache is bound. The list is
            // redrawn after either rewind.
            case CONTEXT_GROUP_REWIND: {
                boolean didRewind = false;

                if (audioService != null && playlist != null) {
                    boolean isActiveTrack = playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position);

                    if (isActiveTrack) {
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null) {
                            path = playlist.getUri(position);
                            audioCacheService.setProgress(path, 0);
                        }

                        didRewind = true;
                    } else if (audioCacheService != null) {
                        path = playlist.getUri(position);
                        audioCacheService.setProgress(path, 0);
                        didRewind = true;
                    }

                    if (didRewind) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();

                            return true;
                        }
                    }
                }

                break;
            }

            case CONTEXT_GROUP_DELETE_FROM_CACHE: {
                // Removes the cached copy through the bound service, or with a DELETE intent to
                // the cache service when it is not bound yet.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);

                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCached(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.lanvotix.alfiyahmp3full.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.lanvotix.alfiyahmp3full.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }

                        return true;
                    }
                }

                break;
            }

            case CONTEXT_GROUP_DETAILS: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);

                    // Parks the item for onPrepareDialog, which starts the metadata fetch as the
                    // progress dialog opens.
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        pendingTrackItem = audioItem;
                        showDialog(DIALOG_PROGRESS);
                    }
                }

                return true;
            }

            default: {
                return super.onContextItemSelected(item);
            }
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio227562_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Soundboard";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Reachability of the parent screen comes from the shared checker, queried with the "material"
     * key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentReachabilityChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Runs only for a configuration change; the flag keeps onDestroy from stopping playback in
        // the instance being torn down.
        configChanging = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Only REQUEST_SETTINGS is handled. On return from the write-settings screen, a granted
        // permission resumes any parked request at the storage-permission step; a refusal drops
        // the request.
        switch (requestCode) {
        case REQUEST_SETTINGS: {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
                    applyWithPermission(pendingPermissionType, pendingTrackIndex);
                }
            } else {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }

            break;
        }

        default: {
            break;
        }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Second step of the sound flow. The request is parked first. Without storage permission, the
     * method shows a rationale dialog or asks directly, using permissionType as the request code
     * so onRequestPermissionsResult knows what to set. With permission already granted it sets the
     * sound at once and clears the parked request.
     */
    private void applyWithPermission(int permissionType, int trackIndex) {
        pendingPermissionType = permissionType;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);

                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_NEGATIVE: {
                            pendingPermissionType = -1;
                            pendingTrackIndex = -1;

                            break;
                        }

                        case DialogInterface.BUTTON_POSITIVE: {
                            // Uses the parked type as the request code; it was set from
                            // permissionType at the top of the method and is cleared only on
                            // refusal.
                            ActivityCompat.requestPermissions(Audio227562.this,
                                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionType);

                            break;
                        }

                        case DialogInterface.BUTTON_NEUTRAL:
                        default: {
                            pendingPermissionType = -1;
                            pendingTrackIndex = -1;

                            break;
                        }
                        }
                    }
                };
                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                };

                showPermissionDialog(message, onClickListener, onCancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        permissionType);
            }
        } else {
            switch (permissionType) {
            case PERMISSION_RINGTONE: {
                setAsSound(trackIndex, SOUND_TYPE_RINGTONE);

                break;
            }

            case PERMISSION_NOTIFICATION: {
                setAsSound(trackIndex, SOUND_TYPE_NOTIFICATION);

                break;
            }

            case PERMISSION_ALARM: {
                setAsSound(trackIndex, SOUND_TYPE_ALARM);

                break;
            }

            default: {
                break;
            }
            }

            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Positive and negative buttons share one listener, which tells them apart by the button id; a
     * cancel by back or outside touch goes to the separate cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener,
            DialogInterface.OnCancelListener onCancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, onClickListener);
        builder.setNegativeButton(android.R.string.cancel, onClickListener);
        builder.setOnCancelListener(onCancelListener);

        Dialog dialog = builder.create();
        dialog.show();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            // Hands our playlist to the service before sending PLAY, so the service plays this
            // list from its current index (0 when there is no playlist), even if it held another
            // list before.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.lanvotix.alfiyahmp3full.extra.TRACK_INDEX",
                            (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.lanvotix.alfiyahmp3full.extra.PLAYER_TYPE", 1);
                    startService(intent);

                    final String eventName = getAnalyticsEvent();
                    final String eventDetails = getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When the service holds this playlist, the previous and next actions are sent to
                // the service. Otherwise only the local current index moves and the rows are
                // redrawn, without starting playback.
                if (isCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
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
                if (isCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode mode = getShuffleMode();
                String text;

                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    mode = Playlist.ShuffleMode.SHUFFLE;
                    text = getString(R.string.audio_shuffle_is_on);
                } else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                    text = getString(R.string.audio_shuffle_is_off);
                }

            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, then stores and announces
                // the new mode; for example, a tap while ONE_TRACK is set selects ALL_TRACKS with
                // a "repeating all songs" toast.
                Playlist.RepeatMode mode = getRepeatMode();
                String text;

                switch (mode) {
                case OFF: {
                    mode = Playlist.RepeatMode.ONE_TRACK;
                    text = getString(R.string.repeating_current_song);

                    break;
                }

                case ONE_TRACK: {
                    mode = Playlist.RepeatMode.ALL_TRACKS;
                    text = getString(R.string.repeating_all_songs);

                    break;
                }

                case ALL_TRACKS: {
                    mode = Playlist.RepeatMode.OFF;
                    text = getString(R.string.repeat_is_off);

                    break;
                }

                default: {
                    return;
                }
                }

                setRepeatMode(mode, text);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio227562_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (mediaKind == -1) {
            mediaKind = AppInfo.getAppIconId(this);
        }

        boolean isGettingTrackInfo = false;

        if (savedInstanceState != null) {
            isGettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = isGettingTrackInfo;
            // The keys read here must match the keys written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            // A saved pending item means a metadata fetch was running when the activity was
            // recreated, so it counts as getting track info.
            if (pendingTrackItem != null) {
                isGettingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null) {
                setStatusText(statusText);
            }

            progressStarted = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        final Intent intent = getIntent();
        boolean isFromNotification = false;

        if (intent != null) {
            // Autoplay requests from the intent apply only on a fresh creation; a restored
            // instance uses NO_POSITION so a rotation does not restart playback.
            autoPlayTrack = (savedInstanceState == null)
                    ? intent.getIntExtra("AutoPlayTrack", RecyclerView.NO_POSITION) : RecyclerView.NO_POSITION;
            isFromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayOnStart = (savedInstanceState == null) && !isFromNotification;

        // When the manager is already loading or expanding, no new request is started; its
        // broadcast will deliver the playlist.
        boolean isLoading = Audio227562_PlaylistManager.isLoadingOrExpanding(this);

        if (!isLoading) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio227562_track_types,
                    R.array.Audio227562_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // The load allows a saved playlist up to 86,400,000 ms (24 hours) old, but passes
                // 0 when the track-info dialog is showing or being fetched.
                requestPlaylistLoad(!showingTrackInfo && !isGettingTrackInfo ? 86400000L : 0L);
            } else {
                // A playlist that needs no expansion is built from the four resource arrays under
                // a fixed key and shown at once, with repeat and shuffle taken from the stored
                // modes.
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.key = "Audio227562/playlist_682093_673461_227562";
                playlistBuilder = playlistBuilder.fromResources(this, R.array.Audio227562_track_files,
                        R.array.Audio227562_track_titles, R.array.Audio227562_track_descriptions,
                        R.array.Audio227562_track_types);
                playlistBuilder.expansionMode = Playlist.ExpansionMode.MANUAL;
                playlistBuilder.shuffleMode = getShuffleMode();
                playlistBuilder.repeatMode = getRepeatMode();
                playlistBuilder.ownerClassName = getClass().getName();
                playlist = playlistBuilder.build();

                refreshList();
            }
        } else {
            // a load or expansion is already running
            if (savedInstanceState == null) {
                // The chained assignment sets needRefreshAction and playlistExpandable to the same
                // value on a fresh start.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio227562_track_types,
                        R.array.Audio227562_track_files);
            }

            if (Audio227562_PlaylistManager.isExpanding(this)) {
                toggleRefreshProgress();
            }
        }

        // Hardware volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        //
        // ads
        //
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);

        //
        // display rotation
        //
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();

        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The preference is read into playerType, while the service calls in this class send and
        // set the literal player type 1.
        playerType = PodcastPreferences.getPlayerType(this);

        // The audio bind uses the soundboard START action with player type 1. The guard stops a
        // second bind while one is pending; onServiceConnected finishes the setup.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            final Intent serviceIntent = new Intent("com.lanvotix.alfiyahmp3full.soundboard.action.START", null,
                    Audio227562.this, SoundboardService.class);
            serviceIntent.putExtra("com.lanvotix.alfiyahmp3full.extra.PLAYER_TYPE", 1);
            bindService(serviceIntent, audioConnection, BIND_AUTO_CREATE);
        }

        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is registered only while its field is null; onStop unregisters it and
        // clears the field, so every start registers it exactly once.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lanvotix.alfiyahmp3full.broadcast.STATE_CHANGED");
            filter.addAction("com.lanvotix.alfiyahmp3full.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.lanvotix.alfiyahmp3full.broadcast.POSITION_CHANGED");
            filter.addAction("com.lanvotix.alfiyahmp3full.broadcast.TRACK_CHANGED");
            filter.addAction("com.lanvotix.alfiyahmp3full.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lanvotix.alfiyahmp3full.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.lanvotix.alfiyahmp3full.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.lanvotix.alfiyahmp3full.Audio227562.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.lanvotix.alfiyahmp3full.Audio227562.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.lanvotix.alfiyahmp3full.Audio227562.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.lanvotix.alfiyahmp3full.Audio227562.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.lanvotix.alfiyahmp3full.Audio227562.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
    }

    /**
     * Stores a playlist under the same key, built without the resource arrays, as the manager's
     * current playlist. It then asks the manager to expand the arrays and save the result to the
     * JSON file; the PLAYLIST_EXPANDED or ERROR broadcast ends the refresh progress started here.
     */
    private void expandPlaylist() {
        Intent serviceIntent = new Intent("com.lanvotix.alfiyahmp3full.Audio227562.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio227562_PlaylistManager.class);
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.key = "Audio227562/playlist_682093_673461_227562";
        playlistBuilder.expansionMode = Playlist.ExpansionMode.MANUAL;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.ownerClassName = getClass().getName();

        Playlist staticPlaylist = playlistBuilder.build();
        Audio227562_PlaylistManager.setCurrentPlaylist(staticPlaylist);

        serviceIntent.putExtra("com.lanvotix.alfiyahmp3full.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio227562_track_files);
        serviceIntent.putExtra("com.lanvotix.alfiyahmp3full.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio227562_track_titles);
        serviceIntent.putExtra("com.lanvotix.alfiyahmp3full.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio227562_track_descriptions);
        serviceIntent.putExtra("com.lanvotix.alfiyahmp3full.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio227562_track_types);
        serviceIntent.putExtra("com.lanvotix.alfiyahmp3full.PlaylistManager.extra.FILENAME",
                "Audio227562_playlist.json");
        serviceIntent.putExtra("com.lanvotix.alfiyahmp3full.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(serviceIntent);

        // show the refresh progress while expanding
        toggleRefreshProgress();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, under "listIndex" in
     * this activity's preferences; refreshList scrolls back to it. commit writes synchronously.
     */
    private void saveListIndex() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    editor.commit();
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.lanvotix.alfiyahmp3full.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.lanvotix.alfiyahmp3full.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Ignores every broadcast unless the service holds this screen's playlist. A state change
     * redraws the rows, a position change moves the seek bar and time text, and an error with a
     * message becomes the status text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (!isCurrentPlaylist()) {
                return;
            }

            if ("com.lanvotix.alfiyahmp3full.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.lanvotix.alfiyahmp3full.extra.STATE");
                int playerType = intent.getIntExtra("com.lanvotix.alfiyahmp3full.extra.PLAYER_TYPE", 0);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.lanvotix.alfiyahmp3full.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.lanvotix.alfiyahmp3full.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    String time = TimeFormatter.format(position);
                    setTimeText(time);
                }
            } else if ("com.lanvotix.alfiyahmp3full.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

            } else if ("com.lanvotix.alfiyahmp3full.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.lanvotix.alfiyahmp3full.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.lanvotix.alfiyahmp3full.extra.ERROR_MESSAGE");

                if (errorMessage != null) {
                    setStatusText(errorMessage);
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
     * Reacts to the playlist manager. A load or expansion replaces the playlist while keeping the
     * stored repeat and shuffle modes, syncs it into the service and redraws the list. A missing
     * saved playlist triggers an expansion, and an expansion error stops the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.lanvotix.alfiyahmp3full.Audio227562.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Evaluated before the playlist is replaced, because isSamePlaylist compares the
                // service's list with the old one; a service playing another list is left alone.
                boolean updateService = audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio227562_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylist(playlist);

                    refreshList();

                    // After a load, the playlist is saved again, now carrying the modes just
                    // applied.
                    savePlaylist();

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
            } else if ("com.lanvotix.alfiyahmp3full.Audio227562.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                expandPlaylist();
            } else if ("com.lanvotix.alfiyahmp3full.Audio227562.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean updateService = audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio227562_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylist(playlist);

                    refreshList();

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }

                stopRefreshProgress();
            } else if ("com.lanvotix.alfiyahmp3full.Audio227562.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.lanvotix.alfiyahmp3full.Audio227562.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.lanvotix.alfiyahmp3full.PlaylistManager.extra.STATUS");

                if (status != null) {
                    // valueOf throws IllegalArgumentException if the status extra is not a
                    // PlaylistStatus name.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

                    switch (playlistStatus) {
                    case ERROR_LOADING:

                    case ERROR_SAVING: {
                        break;
                    }

                    case ERROR_EXPANDING: {
                        // get rid of the refresh progress icon
                        stopRefreshProgress();

                        break;
                    }

                    default: {
                        break;
                    }
                    }
                }
            }
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are refreshed on return. An EXPANDED status leads to another
        // expansion; a SAVED status leads to a load that accepts a saved copy up to 24 hours old.
        if (playlistExpandable) {
            AdManager.reset();

            PlaylistStatus status = Audio227562_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                requestPlaylistLoad(86400000L);
            }
        }
    }

    /**
     * The manager saves its static current playlist, so this screen's playlist is set there before
     * the SAVE intent starts the service.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.lanvotix.alfiyahmp3full.Audio227562.PlaylistManager.action.SAVE", null,
                this, Audio227562_PlaylistManager.class);
        intent.putExtra("com.lanvotix.alfiyahmp3full.PlaylistManager.extra.FILENAME", "Audio227562_playlist.json");
        Audio227562_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * False for null or for the uri whose metadata last came back empty, so that uri is not
     * fetched again.
     */
    private boolean isNewHtml(String html) {
        boolean isNew = (html != null && !html.equals(lastBadHtml));

        return isNew;
    }

    /**
     * True only with a bound cache, a non-empty name, and a file that exists at the cache
     * service's path for that name.
     */
    private boolean isCachedFile(String path) {
        boolean isCached = (audioCacheService != null && path != null && path.length() > 0);

        if (isCached) {
            File cachedFile = new File(audioCacheService.getFilePath(path));
            isCached = cachedFile.exists();
        }

        return isCached;
    }

    @Override
    protected void onStop() {
        super.onStop();

        // save the playlist manager state
        if (playlistExpandable && !Audio227562_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // serviceBindRequested is reset too, so the next onStart binds again.
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cached view references are dropped; setStatusText looks the title view up again, and the
        // progress updater skips its work while seekBar is null.
        trackTitleView = null;
        seekBar = null;

        // Collapses the refresh action view and clears progressStarted, so a later menu creation
        // does not restart the progress.
        stopRefreshProgress();
    }

    @Override
    protected void onDestroy() {
        // Stops playback when the activity is finishing for good. During a configuration change,
        // configChanging (set in onRetainCustomNonConfigurationInstance) keeps it playing.
        if (audioService != null && !configChanging && audioService.isPlaying()) {
            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(intent);
        }

        // A running metadata task is cancelled, and the parked item is cleared so nothing is shown
        // for it.
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }

        pendingTrackItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Playback stops when the screen is paused with the same rotation as at creation; a
        // rotation change leaves it playing for the new instance. For example, created at rotation
        // 0 and paused at 0 sends STOP, while paused at rotation 1 does not.
        if (audioService != null && audioService.isPlaying()) {
            WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            Display display = windowManager.getDefaultDisplay();

            if (display != null) {
                int rotation = display.getRotation();

                if (displayRotation == rotation) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
        }

        saveListIndex();

        // Cleared here so that only a retain call made after this pause can mark a configuration
        // change.
        configChanging = false;
    }

    @Override
    protected void onUserLeaveHint() {
        // Leaving by the home key or a similar user action stops playback unless a configuration
        // change is under way.
        if (audioService != null && !configChanging && audioService.isPlaying()) {
            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(intent);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int color, int titleColor) {
        // A color of -1 is ignored and the previous toolbar color is kept.
        if (color != -1) {
            toolbarColor = color;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);

            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressStarted);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.soundboard_list_options_menu, menu);

        if (shareMenuVisible) {
            MenuItem menuItem = menu.findItem(R.id.share);

            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (progressStarted) {
                toggleRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
        case R.id.repeat_mode_off: {
            // Repeat choices apply only when a playlist exists and show no toast, because the text
            // is null.
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }

            break;
        }

        case R.id.repeat_mode_single: {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }

            break;
        }

        case R.id.repeat_mode_all: {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }

            break;
        }

        case R.id.shuffle_mode_off: {
            Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;

            break;
        }

        case R.id.shuffle_mode_on: {
            Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;

            break;
        }

        case R.id.refresh: {
            // The list position is saved before expanding, so refreshList can scroll back to it
            // when the expanded list arrives.
            saveListIndex();
            expandPlaylist();

            final String eventName = getAnalyticsEvent();
            final String eventDetails = getActivityTitleForAnalytics();

            handled = true;

            break;
        }

        case R.id.share: {
            String s = "";
            AudioItem audioItem = null;

            // Prefers the service's now-playing text, unless it is empty or equals the no_track
            // string, and adds the uri for remote items. With no service track, it builds the text
            // from the playlist's current item. If the text is still empty, it falls back to the
            // app name.
            if (audioService != null && audioService.hasTrack()) {
                String nowPlayingText = audioService.getNowPlayingText();

                if (nowPlayingText != null && nowPlayingText.length() > 0
                        && !nowPlayingText.equals(getString(R.string.no_track))) {
                    s = getString(R.string.listening_to, nowPlayingText);
                }

                audioItem = audioService.getCurrentItem();

                if (audioItem != null && audioItem.isRemote()) {
                    if (s.length() > 0) {
                        s += " ";
                    }

                    s += audioItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != RecyclerView.NO_POSITION) {
                audioItem = playlist.getCurrentItem();
                s = buildTitle(audioItem);
            }

            if (s.length() == 0) {
                // fall back onto a system message
                s = getString(R.string.listening_to, AppInfo.getName(this, mediaKind));
            }

            Intent eventIntent = new Intent(Intent.ACTION_SEND);
            eventIntent.setType("text/plain");
            eventIntent.putExtra(Intent.EXTRA_TEXT, s);
            startActivity(eventIntent);

            handled = true;

            break;
        }

        case R.id.stop: {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }

            // Counted as handled even when no service is bound.
            handled = true;

            break;
        }

        case R.id.goto_current_track: {
            // Scrolls to the track the service plays from this list; with none, says so.
            if (isCurrentPlaylist() && audioService.hasTrack()) {
                layoutManager.scrollToPosition(playlist.getCurrentIndex());
            } else
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;

            break;
        }

        default: {
        }
        }

        if (handled) {
            return true;
        }

        if (super.onOptionsItemSelected(item)) {
            return true;
        }

        return false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);

        if (repeatMenu != null) {
            SubMenu subMenu = repeatMenu.getSubMenu();

            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int menuItemId = R.id.repeat_mode_off;

                switch (repeatMode) {
                case OFF: {
                    menuItemId = R.id.repeat_mode_off;

                    break;
                }

                case ONE_TRACK: {
                    menuItemId = R.id.repeat_mode_single;

                    break;
                }

                case ALL_TRACKS: {
                    menuItemId = R.id.repeat_mode_all;

                    break;
                }

                default: {
                    break;
                }
                }

                MenuItem menuItem = subMenu.findItem(menuItemId);

                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
        case DIALOG_PROGRESS: {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.getting_track_info));
            dialog.setIndeterminate(true);
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (currentTask != null) {
                        currentTask.cancel(true);
                        currentTask = null;
                        pendingTrackItem = null;
                        removeDialog(DIALOG_PROGRESS);
                    }
                }
            });

            return dialog;
        }

        case DIALOG_TRACK_INFO: {
            // The inflated view is kept in a field so onPrepareDialog can fill it and
            // onSaveInstanceState can read its scroll offset.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setView(trackInfoView);
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    // OK and cancel both clear the flag, so a dismissed dialog is not restored
                    // after recreation.
                    showingTrackInfo = false;
                }
            });
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    showingTrackInfo = false;
                }
            });

            return builder.create();
        }

        default: {
        }
        }

        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
        case DIALOG_PROGRESS: {
            final AudioItem trackItem = pendingTrackItem;

            if (trackItem != null) {
                if (trackItem.type.isLiveStream()) {
                    if (isNewHtml(trackItem.uri)) {
                        pendingTrackItem = trackItem;
                        TrackInfoTask.Listener componentListener = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(TrackMetadata metadata) {
                                // The task reports a page it could not read as empty metadata.
                                if (metadata == TrackMetadata.empty()) {
                                    lastBadHtml = trackItem.uri;
                                }

                                showTrackInfo(trackItem, metadata);
                            }
                        };
                        StreamMetadataTask task = new StreamMetadataTask(componentListener);
                        currentTask = task;
                        task.execute(new String[] { trackItem.uri });
                    } else {
                        // A stream that failed before gets the dialog at once with empty metadata,
                        // so only its title and description show.
                        showTrackInfo(trackItem, TrackMetadata.empty());
                    }
                } else {
                    pendingTrackItem = trackItem;
                    TrackInfoTask.Listener componentListener = new TrackInfoTask.Listener() {
                        @Override
                        public void onTrackInfo(TrackMetadata metadata) {
                            showTrackInfo(trackItem, metadata);
                        }
                    };

                    if (trackItem.isAsset()) {
                        AssetMetadataTask task = new AssetMetadataTask(componentListener);
                        currentTask = task;

                        try {
                            String path = trackItem.uri;
                            String folder = playlist != null ? playlist.folder : null;

                            // The playlist folder is prefixed to asset paths; folder "sounds" and
                            // uri "a.mp3" open "sounds/a.mp3".
                            if (folder != null && !"".equals(folder)) {
                                path = folder + "/" + path;
                            }

                            AssetFileDescriptor afd = getAssets().openFd(path);
                            task.execute(new AssetFileDescriptor[] { afd });
                        } catch (IOException e) {
                            e.printStackTrace();
                            currentTask = null;
                            pendingTrackItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_PROGRESS);
                                        Toast.makeText(Audio227562.this, R.string.asset_file_not_found, Toast.LENGTH_LONG)
                                                .show();
                                    }
                                });
                            }
                        }
                    } else {
                        UrlMetadataTask task = new UrlMetadataTask(componentListener);
                        currentTask = task;
                        task.execute(new String[] { trackItem.uri });
                    }
                }
            } else {
                // With no parked item, the progress dialog is removed through a post and an error
                // toast explains why.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_PROGRESS);
                            Toast.makeText(Audio227562.this, R.string.unable_to_get_info_for_selected_track,
                                    Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }

            break;
        }

        case DIALOG_TRACK_INFO: {
            // Fills the dialog from the trackInfo fields. Each of the artist, album, year, status
            // and description sections shows its heading, divider and text only when its text is
            // non-empty, and is hidden with GONE otherwise. The title falls back to
            // track_has_no_title.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);

                if (titleView != null) {
                    String title = (trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle
                            : getString(R.string.track_has_no_title);
                    titleView.setText(title);
                }

                View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }

                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }

                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.GONE);
                    }

                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }

                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }

                View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.VISIBLE);
                    }

                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.VISIBLE);
                    }

                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.GONE);
                    }

                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.GONE);
                    }

                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }

                View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.VISIBLE);
                    }

                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.VISIBLE);
                    }

                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.GONE);
                    }

                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.GONE);
                    }

                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.GONE);
                    }

                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.GONE);
                    }

                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    }

                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.VISIBLE);
                    }

                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null) {
                            // Posted so the saved offset is applied after the new text has been
                            // laid out; scrolling earlier could be clamped to the old height.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.GONE);
                    }

                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.GONE);
                    }

                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }

            break;
        }

        default: {
            break;
        }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
        case PERMISSION_RINGTONE: {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsSound(pendingTrackIndex, SOUND_TYPE_RINGTONE);
            }

            break;
        }

        case PERMISSION_NOTIFICATION: {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsSound(pendingTrackIndex, SOUND_TYPE_NOTIFICATION);
            }

            break;
        }

        case PERMISSION_ALARM: {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsSound(pendingTrackIndex, SOUND_TYPE_ALARM);
            }

            break;
        }

        default: {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        }

        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(Audio227562.this, contentAdLayout);
    }

    /**
     * Moves the local current index first, even when the service is missing. It then takes the
     * item from the adapter, so with no adapter nothing plays. The service gets our playlist and a
     * PLAY intent for the position, and the title view reference is dropped so setStatusText looks
     * it up again.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = (adapter != null) ? (AudioItem) adapter.getItem(position) : null;

        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 1;
                audioService.setAutoPlay(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.lanvotix.alfiyahmp3full.extra.TRACK_INDEX", position);
                startService(intent);
                trackTitleView = null;

                // If the connection has dropped, the same play intent is used to bind again;
                // onServiceConnected then reconciles the playlist.
                if (!serviceBound) {
                    serviceBindRequested = true;
                    bindService(intent, audioConnection, BIND_AUTO_CREATE);
                }
            }
        }
    }

    /**
     * Refuses without mounted external storage, without a playlist, or for an invalid index. It
     * also refuses live streams for any type and ringtones on devices without telephony. Otherwise
     * SetRingtoneService receives the item, the playlist folder and the sound type, and answers
     * with RINGTONE_SET or ERROR broadcasts.
     */
    private void setAsSound(int position, int soudType) {
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem audioItem = playlist.isValidIndex(position) ? playlist.getItem(position) : null;

                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        String typeName = getSoundTypeName(soudType);
                        String message = getString(R.string.unable_to_set_live_stream, typeName);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && soudType == SOUND_TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.lanvotix.alfiyahmp3full.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.lanvotix.alfiyahmp3full.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.lanvotix.alfiyahmp3full.SetRingtoneService.RINGTONE_TYPE", soudType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String message = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soudType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a SOUND_TYPE_* value to its label for messages; values other than 1, 2 and 4 throw.
     */
    private String getSoundTypeName(int soudType) {
        int stringId;

        switch (soudType) {
        case SOUND_TYPE_ALARM: {
            stringId = R.string.alarm_sound;

            break;
        }

        case SOUND_TYPE_NOTIFICATION: {
            stringId = R.string.notification_sound;

            break;
        }

        case SOUND_TYPE_RINGTONE: {
            stringId = R.string.ringtone;

            break;
        }

        default: {
            throw new IllegalArgumentException("Invalid type: " + soudType);
        }
        }

        return getString(stringId);
    }

    /**
     * True only when both the service and the playlist exist and the service holds the same
     * playlist; callers rely on this to use audioService without a null check.
     */
    private boolean isCurrentPlaylist() {
        boolean isActive = (audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist()));

        return isActive;
    }

    /**
     * Applies the mode to the service and the local playlist, stores its enum name as
     * "REPEAT_MODE" in the shared preference file that getRepeatMode reads, and toasts only when
     * text is non-empty.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String text) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences pref = getSharedPreferences("com.lanvotix.alfiyahmp3full.SoundBoardActivity",
                MODE_PRIVATE);

        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Returns the stored mode, or OFF when none is stored. Enum.valueOf throws
     * IllegalArgumentException if the stored text is not a RepeatMode name. The playlist and
     * service fallbacks run only when the preference object is null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences pref = getSharedPreferences("com.lanvotix.alfiyahmp3full.SoundBoardActivity",
                MODE_PRIVATE);

        if (pref != null) {
            repeatMode = Playlist.RepeatMode.valueOf(pref.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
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

    private Playlist.ShuffleMode getShuffleMode() {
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
     * Creates the adapter on the first call and later only swaps its playlist, then scrolls to the
     * row saved by saveListIndex. Autoplay runs here only when the service is already bound;
     * otherwise onServiceConnected handles it.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio227562));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Autoplay from here only starts when the service is stopped or paused on another
        // playlist, so playback already running is not restarted. Either way the request is used
        // up.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = RecyclerView.NO_POSITION;
                autoPlayOnStart = false;
            } else if (autoPlayOnStart) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(0);
                }

                autoPlayOnStart = false;
            }
        }
    }

    /**
     * Keeps the text for saved state even when the title view cannot be found.
     */
    private void setStatusText(String text) {
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Hands the new playlist to the service unless the service is playing a different playlist.
     * When the service's list does not match, the current index is carried over: the service's
     * index if its item is still the playing one, otherwise the playing item's index in the new
     * list, found by item and then by uri. For example, a playing track that moved from row 3 to
     * row 5 makes row 5 current.
     */
    private void syncPlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.prepare();

                boolean synced = servicePlaylist.matches(playlist);

                if (!synced) {
                    // leave the service alone if it plays another playlist
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // its the current playlist, sync the track position
                    int index = servicePlaylist.getCurrentIndex();

                    if (index == RecyclerView.NO_POSITION
                            || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        // try to find the currently playing track
                        AudioItem item = audioService.getCurrentItem();

                        if (item != null) {
                            index = newPlaylist.indexOf(item);

                            // just try to match the path
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // An index that was not found (-1) leaves the new playlist's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The service's saved playback position moves into the new playlist, so replacing
                // the list keeps the resume point.
                newPlaylist.savedPosition = audioService.getSavedPosition();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 1;
        }
    }

    /**
     * Asks the manager to load the saved JSON playlist if it is no older than ms; the reply
     * arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which triggers an expansion.
     */
    private void requestPlaylistLoad(long ms) {
        Intent intent = new Intent("com.lanvotix.alfiyahmp3full.Audio227562.PlaylistManager.action.LOAD", null,
                this, Audio227562_PlaylistManager.class);
        intent.putExtra("com.lanvotix.alfiyahmp3full.PlaylistManager.extra.FILENAME", "Audio227562_playlist.json");
        intent.putExtra("com.lanvotix.alfiyahmp3full.PlaylistManager.extra.MAX_AGE_MILLISECS", ms);
        startService(intent);
    }

    /**
     * Looks up the time view lazily and keeps it; the blink timer toggles that same cached view.
     */
    private void setTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }

        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    private boolean hasTelephony() {
        TelephonyManager telMgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE reports a
        // device without a phone radio.
        boolean hasTelephony = (telMgr == null || telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);

        return hasTelephony;
    }

    /**
     * Settings.System.canWrite exists from API 23; earlier versions grant the permission at
     * install, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    /**
     * Parks the request and asks the user to allow writing system settings. Accepting opens the
     * system screen for this package and the result comes back to onActivityResult under
     * REQUEST_SETTINGS. Refusing or cancelling clears the parked request.
     */
    private void requestWriteSettings(int requestCode, int position) {
        pendingPermissionType = requestCode;
        pendingTrackIndex = position;
        String message = getString(R.string.write_settings_permission_request);

        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                case DialogInterface.BUTTON_NEGATIVE: {
                    pendingPermissionType = -1;
                    pendingTrackIndex = -1;

                    break;
                }

                case DialogInterface.BUTTON_POSITIVE: {
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:com.lanvotix.alfiyahmp3full"));
                    startActivityForResult(intent, REQUEST_SETTINGS);

                    break;
                }

                case DialogInterface.BUTTON_NEUTRAL:
                default: {
                    pendingPermissionType = -1;
                    pendingTrackIndex = -1;

                    break;
                }
                }
            }
        };

        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        };

        showPermissionDialog(message, onClickListener, onCancelListener);
    }

    /**
     * Yields "soundboard_event".
     */
    private static String getAnalyticsEvent() {
        return "Soundboard".toLowerCase() + "_event";
    }

    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        progressStarted = false;
    }

    /**
     * If the refresh item exists, its action view expands now and the flag is cleared. Otherwise
     * the flag is set so onCreateOptionsMenu starts the progress once the item exists.
     */
    private void toggleRefreshProgress() {
        boolean isStart = true;

        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            isStart = false;
        }

        // remember to start the progress once the refresh item exists
        progressStarted = isStart;
    }

    /**
     * Walks the playlist off the UI thread and brings cache entries in line with the disk, the
     * network and the service's playback state. The activity field must be set before execute,
     * because doInBackground reads it without a check.
     */
    final class CacheSyncTask extends AsyncTask<Object, CacheItem, Boolean> {
        Audio227562 activity;

        @Override
        protected Boolean doInBackground(Object... args) {
            boolean update = false;

            if (activity.playlist != null && activity.audioCacheService != null) {
                // Both flags are read once per run, so a network change during the walk is seen
                // only on the next run.
                boolean isOnWifi = NetworkState.isAvailable();
                boolean isConnected = NetworkState.isConnected();

                if (activity.audioService != null) {
                    boolean isSamePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another list, an empty item stands in as current, so
                    // no row matches it.
                    AudioItem currentItem = (isSamePlaylist) ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();
                    int size = activity.playlist.size();

                    for (int i = 0; i < size; ++i) {
                        // Cancellation is checked at each item, so cancel(true) in onStop ends the
                        // walk between items.
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem audioItem = activity.playlist.getItem(i);

                        if (audioItem != null) {
                            String path = audioItem.uri;
                            boolean isCurrent = audioItem.matches(currentItem);

                            if (activity.audioCacheService.hasItem(path)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(path);

                                // An available entry loses availability when the network flag is
                                // false or its file is gone. A DOWNLOADED entry is reset to NONE
                                // in the same cases, or marked available when its file exists.
                                if (cacheItem.available) {
                                    if (!isOnWifi || !activity.isCachedFile(cacheItem.fileName)) {
                                        activity.audioCacheService.setAvailable(path, false);

                                        update = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (!isOnWifi || !activity.isCachedFile(cacheItem.fileName)) {
                                        activity.audioCacheService.setStatus(path, CacheItem.CacheState.NONE);
                                    } else {
                                        activity.audioCacheService.setAvailable(path, true);
                                    }

                                    update = true;
                                }

                                // Queued entries are re-enqueued only while connected and only for
                                // downloadable, non-live tracks. Entries still marked playing or
                                // streaming, but not current, are set to STOPPED.
                                if (isConnected && cacheItem.state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.enqueueDownload(audioItem.uri);
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.PLAYING
                                        || cacheItem.state == CacheItem.CacheState.STREAMING) {
                                    if (!isSamePlaylist || !isCurrent) {
                                        activity.audioCacheService.setStatus(path, CacheItem.CacheState.STOPPED);

                                        update = true;
                                    }
                                }
                            }

                            // The current track's entry takes the service's state: STREAMING or
                            // PLAYING while it plays, PAUSED while it is paused.
                            if (isSamePlaylist && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(path, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(path, CacheItem.CacheState.PLAYING);
                                    }

                                    update = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(path, CacheItem.CacheState.PAUSED);

                                    update = true;
                                }
                            }
                        }
                    }
                }
                // sync the track list with the cache
                else {
                    int size = activity.playlist.size();

                    for (int i = 0; i < size; ++i) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem audioItem = activity.playlist.getItem(i);

                        if (audioItem != null) {
                            String path = audioItem.uri;

                            if (activity.audioCacheService.hasItem(path)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(path);

                                if (cacheItem.available) {
                                    if (!isOnWifi || !activity.isCachedFile(cacheItem.fileName)) {
                                        activity.audioCacheService.setAvailable(path, false);
                                        update = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (!isOnWifi || !activity.isCachedFile(cacheItem.fileName)) {
                                        activity.audioCacheService.setStatus(path, CacheItem.CacheState.NONE);
                                    } else {
                                        activity.audioCacheService.setAvailable(path, true);
                                    }

                                    update = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService audioCacheService = activity.audioCacheService;
            }

            return new Boolean(update);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Redraws only when some entry changed and the task was not cancelled.
            if (!isCancelled() && result && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * With real metadata, the title becomes the item title, two line separators and the stream
     * title. The status text lists online state, listeners, peak, maximum and bitrate. Artist,
     * album and year are cleared so their sections stay hidden; the description comes from the
     * item.
     */
    private void setTrackInfo(AudioItem item, TrackMetadata metadata) {
        String title = "";
        String status = "";

        if (metadata != null && metadata != TrackMetadata.empty()) {
            String separator = System.getProperty("line.separator");

            if (metadata.getStreamTitle().length() > 0) {
                title = item.title + separator + separator + metadata.getStreamTitle();
            } else {
                title = item.title;
            }

            status = getString(metadata.status != 0 ? R.string.metadata_status_online
                    : R.string.metadata_status_offline) + separator
                    + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)
                    + separator + getString(R.string.metadata_peak_listeners, metadata.peakListeners) + separator
                    + getString(R.string.metadata_max_listeners, metadata.maxListeners) + separator
                    + getString(R.string.metadata_bitrate, metadata.bitrate);
        } else {
            title = item.title;
            status = "";
        }

        trackInfoTitle = title;
        trackInfoAlbum = "";
        trackInfoArtist = "";
        trackInfoYear = "";
        trackInfoShoutcast = status;
        trackInfoDescription = item.description;
    }

    private void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        // Clearing the task and item at once means a later cancel of the progress dialog does
        // nothing.
        currentTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            // The swap from progress dialog to info dialog is posted through handler, so the
            // dialog calls run on the activity's thread whichever thread the task calls back on.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_PROGRESS);
                    setTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }
}
