/*
 * Drives an audio playlist screen. It builds or loads a Playlist, shows it in a RecyclerView, and
 * controls playback by sending intents to AudioService while also bound to it for direct queries.
 * State comes back through local broadcasts: AudioServiceReceiver updates the seek bar, title and
 * play/pause buttons, and PlaylistManagerReceiver swaps in playlists that
 * Audio206046_PlaylistManager has loaded or expanded. onStart binds the audio and cache services
 * and registers the receivers, and onStop undoes each of these. Shuffle and repeat modes live in
 * shared preferences and are pushed to both the activity's playlist and the service's, while
 * context-menu actions set sounds, share text, manage downloads and open a track-info dialog
 * filled by background metadata tasks.
 */
package com.lanvotix.alfiyahmp3full;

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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio206046
        extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Request codes for the three set-as-sound actions, passed to requestPermissions by
     * setAsSound. setAsSound and onRequestPermissionsResult both turn 1, 2 and 3 into ringtone
     * types 1, 2 and 4, the values getRingtoneTypeName names ringtone, notification sound and
     * alarm sound. The context-menu group ids 1 to 3 carry the same numbers and route to the same
     * actions.
     */
    private static final int AUDIO_RINGTONE_REQUEST_CODE = 1;
    private static final int AUDIO_NOTIFICATION_REQUEST_CODE = 2;
    private static final int AUDIO_ALARM_REQUEST_CODE = 3;
    /**
     * Managed dialog ids for showDialog, onCreateDialog and onPrepareDialog. Their values overlap
     * the permission request codes above, but dialog ids and request codes are separate
     * namespaces, so the overlap has no effect.
     */
    private static final int AUDIO_TRACK_INFO_DIALOG = 2;
    private static final int GETTING_AUDIO_TRACK_INFO_DIALOG = 3;
    /**
     * Request code for the system write-settings screen started by requestWriteSettings;
     * onActivityResult matches it to resume a pending set-as-sound action.
     */
    private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;
    /**
     * Maximum playlist age handed to the playlist manager on load; 86400000 ms is 24 hours.
     * onCreate passes 0 instead while the track-info dialog is showing or pending, and onRestart
     * reuses this value for a SAVED playlist.
     */
    private static final int NORMAL_CACHE_DURATION_MILLISECS = 86400000;
    /**
     * Keys under which onSaveInstanceState stores dialog content, refresh flags and the title.
     * onCreate reads the same keys back, so a key changed on one side must be changed on the other
     * or the value is silently lost on rotation.
     */
    private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String KEY_LAST_BAD_HTML = "LastBad7Html";
    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String KEY_INFO_TITLE = "TrackInfoTitle";
    private static final String KEY_INFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_INFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_INFO_YEAR = "TrackInfoYear";
    private static final String KEY_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String KEY_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String KEY_STATUS_TEXT = "StatusText";
    private static boolean trackingEnabled = true;
    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable
     * queries it with the "material" argument.
     */
    private static AndromoActivity.ParentReachabilityChecker parentChecker = new AndromoActivity.ParentReachabilityChecker();
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle. It is compared with the R.string.no_track text to decide
     * whether the title may be replaced or blanked, and it is saved and restored across recreation
     * so the title survives rotation before the service reconnects.
     */
    private String statusText;
    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy. onServiceDisconnected
     * leaves it in place and only clears serviceBound, so callers test this field for null rather
     * than the bound flag.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    /**
     * Bound AudioCacheService. When present, downloads, progress resets and deletions are called
     * on it directly; when null, onContextItemSelected sends DOWNLOAD or DELETE intents to the
     * service class instead.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Background cache reconciliation task; onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheTask;
    /**
     * Root view of the track-info dialog, inflated in onCreateDialog. onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset, each only when it is non-null.
     */
    private View trackInfoView;
    int trackInfoScrollY;
    /**
     * Text for the track-info dialog sections, filled by showTrackInfoDialog and rendered by
     * onPrepareDialog, which hides any section whose value is null or empty. All are saved in
     * onSaveInstanceState so a dialog rebuilt after rotation shows the same content.
     */
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoShoutcast;
    String infoDescription;
    /**
     * Item whose information is being fetched. A non-null value means a fetch is pending: it is
     * saved as a parcelable, onCreate treats the info as pending when it comes back, and
     * onPrepareDialog starts the fetch for it.
     */
    AudioItem gettingInfoItem;
    /**
     * Running metadata task. Cancelling the progress dialog or destroying the activity cancels it;
     * showTrackInfoDialog clears it when results arrive so a later cancel no longer reaches a
     * finished task.
     */
    TrackInfoTask infoTask;
    /**
     * volatile, so a write on one thread is seen by reads on others. isNewHtml compares a
     * live-stream uri with it: a uri equal to it skips the stream metadata fetch, and the dialog
     * opens with empty metadata.
     */
    volatile String lastBadHtml;
    /**
     * True when the track resource arrays describe a playlist that the manager must load or
     * expand. It decides whether onCreate requests a load, onStop saves the playlist and onRestart
     * reloads or re-expands it.
     */
    private boolean playlistExpandable;
    /**
     * Set in onCreate only for a fresh launch that did not come from the notification. Whichever
     * of onServiceConnected and refreshPlaylistView first finds both a playlist and the service
     * consumes it, starting track 0 when the service is idle.
     */
    private boolean autoPlayOnStart;
    private boolean retaining;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;
    /**
     * Pending-animation flag: true means the refresh animation was requested while no refresh menu
     * item existed, so onCreateOptionsMenu starts it once the item is found. Saved under
     * KEY_START_PROGRESS_WHEN_ACTION_READY so the animation resumes after rotation.
     */
    private boolean refreshAnimating;
    /**
     * Whether the options menu keeps the refresh item; onCreateOptionsMenu removes the item when
     * this is false.
     */
    private boolean needRefresh;
    /**
     * True while the track-info dialog is up; the dialog's OK and cancel handlers clear it. It
     * gates filling the dialog in onPrepareDialog and makes onCreate request a playlist load with
     * a max age of 0.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private PendingTask cacheLoader;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means not yet set; onCreate fills it from AppInfo.getAppIconId, and both share paths pass
     * it to AppInfo.getName for the fallback text.
     */
    int defaultAccentColor = -1;
    /**
     * Pending set-as-sound request, -1 meaning none. setAsSound and requestWriteSettings store the
     * request code and track index here so the action can resume after the permission dialog, the
     * settings screen or the permission result; each finishing path resets both to -1.
     */
    private int permissionRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Replaced in onStart from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is reused by showToast, so a new status message replaces the one on screen instead
     * of queueing behind it.
     */
    private Toast statusToast = null;
    /**
     * Tints for active and inactive controls; applyThemeColors replaces both from the toolbar
     * theme or the swatch colour.
     */
    private int activeTint = -536870913;
    private int inactiveTint = -536870913;
    /**
     * serviceBound is true between onServiceConnected and unbinding. bindRequested is set as soon
     * as bindService is called, so onStart and playTrack do not bind a second time while the
     * connection is still pending; onStop resets both.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Feature switches for the context menu: onCreateItemContextMenu adds an entry only when its
     * flag is true, and onContextItemSelected checks the flag again before acting.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = false;
    private boolean shareInMenu = false;
    /**
     * Visibility to apply on the next blink tick; the blinker runnable flips it each time it runs.
     */
    private boolean blinkOn = false;
    /**
     * A Handler built with no looper argument posts to the thread that created it, here the thread
     * constructing the activity; metadata callbacks use it to change dialogs from that thread.
     */
    private final Handler mainHandler = new Handler();
    /**
     * Display rotation recorded at the end of onCreate.
     */
    private int lastRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 meaning none. It takes
     * priority over autoPlayOnStart and, like it, is consumed once by onServiceConnected or
     * refreshPlaylistView.
     */
    private int autoPlayTrack = -1;
    /**
     * Connection to AudioService, bound in onStart and playTrack. On connection it refreshes the
     * controls, reconciles the service's playlist with the activity's and performs any pending
     * auto-play; disconnection only clears the bound flag.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder)
        {
            // The service is read from the binder's serviceReference; the cast assumes the binder
            // is a ServiceBinder holding an AudioService.
            Audio206046.this.audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            Audio206046.this.serviceBound = true;
            // Controls are refreshed before the reconciliation below, so they reflect whatever
            // playlist the service holds at this moment.
            Audio206046.this.refreshPlayerControls();
            Audio206046.isLoggingEnabled();
            // Reconnecting to paused playback of this playlist restarts the time blink that marks
            // the paused state.
            if (Audio206046.this.audioService != null && Audio206046.this.isPlayingPlaylist()
                && Audio206046.this.audioService.getState() == AudioService.PlaybackState.Paused)
            {
                Audio206046.this.startBlinking();
            }
            // Reconciliation: a service holding the same non-empty playlist wins and its instance
            // is adopted, so both sides share one current index and one set of modes. A service
            // with no playlist or an empty one receives the activity's list. A service holding a
            // different non-empty playlist is left untouched here.
            if (Audio206046.this.playlist != null && Audio206046.this.audioService != null)
            {
                Playlist servicePlaylist = Audio206046.this.audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    if (Audio206046.this.playlist.isSamePlaylist(servicePlaylist))
                    {
                        // The adapter is switched to the service's instance too, so the rows show
                        // the same object the service advances.
                        Audio206046.this.playlist = servicePlaylist;
                        Audio206046.this.audioService.playerType = 0;
                        // setAutoPlay receives isCacheEnabled(), which returns false in this
                        // class.
                        Audio206046.this.audioService.setAutoPlay(Audio206046.isCacheEnabled());
                        Audio206046.isCacheEnabled();
                        PlaylistAdapter adapter = (PlaylistAdapter) Audio206046.this.recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else
                {
                    // The activity's list replaces a missing or empty service playlist.
                    Audio206046.this.audioService.setPlaylist(Audio206046.this.playlist);
                    Audio206046.this.audioService.playerType = 0;
                    Audio206046.this.audioService.setAutoPlay(Audio206046.isCacheEnabled());
                }
                Audio206046.isCacheEnabled();
                // needPlay protects running playback: auto-play starts only when the service is
                // stopped, or paused on some other playlist. Example: service paused on this same
                // list with autoPlayTrack 3 gives needPlay false, so nothing starts, yet the
                // request is still consumed below.
                boolean needPlay = Audio206046.this.audioService.isStopped()
                        || (Audio206046.this.audioService.isPaused()
                        && !Audio206046.this.playlist.isSamePlaylist(Audio206046.this.audioService.getPlaylist()));
                // An explicit track wins over launch auto-play, and both flags are cleared in
                // either branch, so auto-play happens at most once per launch even when needPlay
                // blocks it.
                if (Audio206046.this.autoPlayTrack >= 0)
                {
                    if (needPlay)
                        Audio206046.this.playTrack(Audio206046.this.autoPlayTrack);
                    Audio206046.this.autoPlayTrack = -1;
                    Audio206046.this.autoPlayOnStart = false;
                }
                else if (Audio206046.this.autoPlayOnStart)
                {
                    if (needPlay)
                        Audio206046.this.playTrack(0);
                    Audio206046.this.autoPlayOnStart = false;
                }
            }
            // Shuffle and repeat icons follow the modes saved in preferences, not the service's
            // own.
            Audio206046.this.updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            Audio206046.this.serviceBound = false;
        }
    };
    /**
     * Connection to AudioCacheService, bound in onStart and unbound in onStop.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            Audio206046.this.cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            // cacheBound lets onStart skip rebinding and tells onStop whether to unbind.
            Audio206046.this.cacheBound = true;
            Audio206046.this.cacheService.switchCache("audio_cache.dat");
            Audio206046.this.cacheService.loadCache("Audio206046_cache.dat");
            Audio206046.isCacheEnabled();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Disconnection clears the bound flag and the loader, while cacheService keeps its
            // last reference.
            Audio206046.this.cacheBound = false;
            Audio206046.this.cacheLoader = null;
            Audio206046.isCacheEnabled();
        }
    };
    // Makes the current time flash while playback is paused.
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            // Each tick shows or hides the current-time text and flips blinkOn; stopBlinking makes
            // the text visible again so a stop mid-cycle does not leave it hidden.
            if (Audio206046.this.currentTimeView != null)
            {
                Audio206046.this.currentTimeView.setVisibility(Audio206046.this.blinkOn ? View.VISIBLE : View.INVISIBLE);
                Audio206046.this.blinkOn = !Audio206046.this.blinkOn;
            }
        }
    });
    /**
     * Self-rescheduling position poller. refreshPlayerControls posts it on the seek bar; each run
     * updates the bar and time text and posts itself again 1000 ms later only while the service
     * reports playing, so pausing or stopping ends the loop.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (Audio206046.this.audioService != null)
            {
                if (Audio206046.this.seekBar != null)
                {
                    int seekPos = Audio206046.this.audioService.getPosition();
                    // -1 from getPosition means no position is known; the bar is given -1 and the
                    // text shows 0:00 instead of a formatted time.
                    if (seekPos != -1)
                    {
                        Audio206046.this.seekBar.setProgress(seekPos);
                        Audio206046.this.setCurrentTime(Audio206046.formatTime(seekPos));
                    }
                    else
                    {
                        Audio206046.this.seekBar.setProgress(seekPos);
                        Audio206046.this.setCurrentTime("0:00");
                    }
                    if (Audio206046.this.audioService.isPlaying())
                    {
                        Audio206046.this.seekBar.postDelayed(Audio206046.this.progressUpdater, 1000L);
                    }
                    // A missing seek bar or service ends the loop without rescheduling.
                    return;
                }
                Audio206046.isLoggingEnabled();
            }
        }
    };

    /**
     * Builds share text for a playlist item. Example: title "Song", artist empty, album "LP", year
     * "1999" gives "Song (LP, 1999)"; with artist "A" it becomes "Song (A, LP, 1999)". Without a
     * title the uri is used, and a null item gives an empty string; the result is then placed into
     * R.string.listening_to.
     */
    private String formatNowPlaying(AudioItem item)
    {
        String text = "";
        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parenthesised part is added only when at least one detail exists, in the
                // order artist, album, year, joined by ", ".
                if (hasArtist || hasAlbum || hasYear)
                {
                    String details = title + " (";
                    if (hasArtist)
                    {
                        details = details + artist;
                        if (hasAlbum)
                        {
                            details = details + ", " + album;
                        }
                        if (hasYear)
                        {
                            details = details + ", " + year;
                        }
                    }
                    else if (!hasAlbum)
                    {
                        if (hasYear)
                        {
                            details = details + year;
                        }
                    }
                    else
                    {
                        details = details + album;
                        if (hasYear)
                        {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                // Remote items also get their uri after a space, for example "Song (LP) u" for uri
                // "u"; local items show the title text alone.
                text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            }
            else
            {
                // Without a title the uri alone is shown, or nothing when it is empty as well.
                String uri = item.uri;
                if (uri != null && uri.length() > 0)
                {
                    text = item.uri;
                }
            }
        }
        return this.getString(R.string.listening_to, text);
    }

    /**
     * First step of setting a track as a system sound. The request code and track are stored so
     * the permission callbacks can resume. Without storage permission it asks for it, through an
     * explanatory dialog when the system says a rationale should be shown, and returns;
     * onRequestPermissionsResult then does the work. With permission it starts at once.
     */
    private void setAsSound(int requestCode, int trackIndex)
    {
        this.permissionRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        // 0 is PackageManager.PERMISSION_GRANTED, so any other result means the permission is
        // missing.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
            {
                this.showPermissionDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        // -1 is the positive button and -2 the negative one. showPermissionDialog
                        // attaches this listener to both, so it must tell them apart: only OK goes
                        // on to the system request with the stored code, and any other choice
                        // drops the pending request.
                        switch (which)
                        {
                            case -1:
                                ActivityCompat.requestPermissions(Audio206046.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio206046.this.permissionRequestCode);
                                break;
                            case -2:
                                Audio206046.this.permissionRequestCode = -1;
                                Audio206046.this.pendingTrackIndex = -1;
                                break;
                            default:
                                Audio206046.this.permissionRequestCode = -1;
                                Audio206046.this.pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        Audio206046.this.permissionRequestCode = -1;
                        Audio206046.this.pendingTrackIndex = -1;
                    }
                });
                return;
            }
            // No rationale needed: the system prompt is shown directly and its answer arrives in
            // onRequestPermissionsResult under this request code.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }
        // Request code 3 becomes type 4, because getRingtoneTypeName names 4 the alarm sound and
        // throws for 3.
        switch (requestCode)
        {
            case 1:
                this.startSetRingtone(trackIndex, 1);
                break;
            case 2:
                this.startSetRingtone(trackIndex, 2);
                break;
            case 3:
                this.startSetRingtone(trackIndex, 4);
                break;
            default:
                break;
        }
        // The request is finished, so the pending state is cleared; an unknown request code is
        // dropped the same way.
        this.permissionRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Asks Audio206046_PlaylistManager to load the saved playlist file, passing how old it may be.
     * The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and
     * PlaylistManagerReceiver expands the playlist from resources in the latter case.
     */
    private void requestPlaylistLoad(long maxAgeMillis)
    {
        Intent loadIntent = new Intent("com.lanvotix.alfiyahmp3full.Audio206046.PlaylistManager.action.LOAD", null, this, Audio206046_PlaylistManager.class);
        loadIntent.putExtra("com.lanvotix.alfiyahmp3full.PlaylistManager.extra.FILENAME", "Audio206046_playlist.json");
        loadIntent.putExtra("com.lanvotix.alfiyahmp3full.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(loadIntent);
    }

    /**
     * Final step of a metadata fetch, called by the task listeners and the asset-open failure
     * path. The task fields are cleared at once so the progress dialog's cancel handler no longer
     * cancels a finished task; removing the progress dialog, filling the fields and showing the
     * info dialog are posted to the main handler.
     */
    private void showTrackInfoDialog(final AudioItem itemForInfo, final TrackMetadata trackInfo)
    {
        this.infoTask = null;
        this.gettingInfoItem = null;
        if (this.mainHandler != null)
        {
            this.mainHandler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    Audio206046.this.removeDialog(GETTING_AUDIO_TRACK_INFO_DIALOG);
                    String shoutcastInfo = "";
                    // No metadata, either null or the shared empty instance compared by identity,
                    // leaves just the item title and an empty Shoutcast section.
                    if (trackInfo == null || trackInfo == TrackMetadata.empty())
                    {
                        Audio206046.this.infoTitle = itemForInfo.title;
                    }
                    else
                    {
                        String lineSep = System.getProperty("line.separator");
                        // A non-empty stream title is appended below the item title after a blank
                        // line made from two platform line separators.
                        Audio206046.this.infoTitle = (trackInfo.getStreamTitle().length() > 0 ? itemForInfo.title + lineSep + lineSep + trackInfo.getStreamTitle() : itemForInfo.title);
                        // Five lines from string resources: online or offline by status being
                        // non-zero, current and unique listeners, peak listeners, maximum
                        // listeners and bitrate.
                        shoutcastInfo = Audio206046.this.getString(trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSep +
                                Audio206046.this.getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + lineSep +
                                Audio206046.this.getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + lineSep +
                                Audio206046.this.getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + lineSep +
                                Audio206046.this.getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    }
                    Audio206046.this.infoShoutcast = shoutcastInfo;
                    // Artist, album and year are blanked here, so onPrepareDialog hides those
                    // three sections for every fetched track.
                    Audio206046.this.infoArtist = "";
                    Audio206046.this.infoAlbum = "";
                    Audio206046.this.infoYear = "";
                    Audio206046.this.infoDescription = itemForInfo.description;
                    // Scroll is reset so new info opens at the top; onSaveInstanceState captures
                    // the live position for recreation.
                    Audio206046.this.trackInfoScrollY = 0;
                    Audio206046.this.showingTrackInfo = true;
                    // showDialog triggers onPrepareDialog, which reads the fields set above, so
                    // they must be assigned before this call.
                    Audio206046.this.showDialog(AUDIO_TRACK_INFO_DIALOG);
                    Audio206046.this.isNewHtml(itemForInfo.uri);
                }
            });
        }
    }

    /**
     * Shuffle indicator: SHUFFLE keeps the current drawable and uses the active tint; SEQUENTIAL
     * and any other mode reset the drawable and use the inactive tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton button = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (button != null)
        {
            switch (shuffleMode)
            {
                case SEQUENTIAL:
                    button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the shuffle mode on both the activity's playlist and the service's, then updates the
     * icon and stores the mode name under PLAYLIST_MODE. getShuffleMode reads that key, so the
     * toggle in onClick and the checked menu item both work from the saved value. A null or empty
     * statusText, as the menu items pass, skips the toast.
     */
    private void applyShuffleMode(Playlist.ShuffleMode shuffleMode, String statusText)
    {
        AudioService service;
        Playlist servicePlaylist = null;

        if (this.playlist != null)
        {
            // Only the mode field changes: in SHUFFLE mode the playlist picks a random next track.
            this.playlist.shuffleMode = shuffleMode;
        }

        // The service's playlist is updated separately, as it may be a different instance from
        // this.playlist when the two have not been reconciled.
        service = this.audioService;
        if (service != null)
        {
            servicePlaylist = service.getPlaylist();
        }
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;
        }

        this.updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                // The enum name is stored so getShuffleMode can restore it with valueOf; commit
                // writes to disk before returning.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (statusText != null && statusText.length() > 0)
        {
            this.showToast(statusText);
        }
    }

    /**
     * Repeat indicator: ONE_TRACK swaps in the repeat-one drawable and ALL_TRACKS the plain repeat
     * drawable, both ending with the active tint; OFF and any other mode use the plain drawable
     * with the inactive tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
    {
        ImageView indicator = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (indicator != null)
        {
            switch (repeatMode)
            {
                case OFF:
                    indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Same pattern as applyShuffleMode, but the service is updated through setRepeatMode instead
     * of its playlist's field, and the mode name is stored under REPEAT_MODE.
     */
    private void applyRepeatMode(Playlist.RepeatMode repeatMode, String statusText)
    {
        if (this.audioService != null)
        {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null)
        {
            this.playlist.repeatMode = repeatMode;
        }
        this.updateRepeatIcon(repeatMode);
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (statusText != null && statusText.length() > 0)
        {
            this.showToast(statusText);
        }
    }

    /**
     * One listener serves both buttons, so callers switch on the button value; the cancel listener
     * covers dismissal by back press or an outside touch.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, okListener).setNegativeButton(android.R.string.cancel, okListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Shows play or pause, one hiding the other. Pause appears only when the caller reports
     * playing and the service holds this activity's playlist, so playback of another list shows
     * play. The buttons are looked up on first use and cached.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        boolean showPause = false;
        if (isPlaying)
        {
            showPause = this.isPlayingPlaylist();
        }
        if (this.playButton == null)
        {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null)
        {
            if (showPause)
            {
                this.playButton.setVisibility(View.GONE);
            }
            else
            {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null)
        {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null)
        {
            if (showPause)
            {
                this.pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private static boolean isSeekBarEnabled()
    {
        return true;
    }

    /**
     * True only when the cache service is bound, the name is non-empty and the file at the
     * service's path for that name exists.
     */
    private boolean isCachedFileAvailable(String fileName)
    {
        return this.cacheService != null && fileName != null && fileName.length() > 0
               && new File(this.cacheService.getFilePath(fileName)).exists();
    }

    /**
     * True for a non-null value that differs from lastBadHtml; with lastBadHtml null, any non-null
     * value counts as new, and null never does.
     */
    private boolean isNewHtml(String html)
    {
        boolean isNew = false;
        if (html != null && !html.equals(this.lastBadHtml))
        {
            isNew = true;
        }
        return isNew;
    }

    /**
     * Shared by the poller, the seek listener and position broadcasts so every time display uses
     * TimeFormatter's format.
     */
    private static String formatTime(int position)
    {
        return TimeFormatter.format(position);
    }

    /**
     * Asks the user to grant write-settings access before a set-as-sound action. OK opens the
     * system MANAGE_WRITE_SETTINGS screen for this package; on return onActivityResult rechecks
     * canWriteSettings and resumes setAsSound with the stored code and track. Any other choice, or
     * cancelling, clears the pending request.
     */
    private void requestWriteSettings(int permissionRequested, int trackIndex)
    {
        this.permissionRequestCode = permissionRequested;
        this.pendingTrackIndex = trackIndex;
        this.showPermissionDialog(
                Audio206046.this.getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case -1:
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.lanvotix.alfiyahmp3full"));
                                Audio206046.this.startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
                                break;
                            case -2:
                                Audio206046.this.permissionRequestCode = -1;
                                Audio206046.this.pendingTrackIndex = -1;
                                break;
                            default:
                                Audio206046.this.permissionRequestCode = -1;
                                Audio206046.this.pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        Audio206046.this.permissionRequestCode = -1;
                        Audio206046.this.pendingTrackIndex = -1;
                    }
                });
    }

    // Hands a freshly loaded playlist to the audio service, keeping its current track if it plays the same list.
    private void syncServicePlaylist(Playlist loadedPlaylist)
    {
        // Nothing happens until both the service and a loaded list exist.
        if (this.audioService != null && loadedPlaylist != null)
        {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.prepare();
                // Index transfer runs only when the service's list does not match the activity's.
                // If the service plays a list the loaded one also represents, its position is
                // carried over. When the lists already match, or the service has no playlist, the
                // loaded list is handed over as it is.
                if (!servicePlaylist.matches(this.playlist))
                {
                    // A service playing some other playlist keeps it. The loaded list is not
                    // handed over.
                    if (!servicePlaylist.isSamePlaylist(loadedPlaylist))
                    {
                        return;
                    }
                    // The service's own index is trusted only if it still points at the item the
                    // service is playing. Otherwise that item is looked up in the loaded list.
                    // Example: the service plays the item at its index 4, which the loaded list
                    // holds at index 2; indexOf returns 2 and the loaded list's current index
                    // becomes 2.
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), this.audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            // Lookup by uri is the fallback when the item lookup finds nothing.
                            trackIndex = loadedPlaylist.indexOf(currentItem);
                            if (trackIndex == -1)
                            {
                                trackIndex = loadedPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else
                        {
                            trackIndex = -1;
                        }
                    }
                    // -1 or an index outside the loaded list leaves its current index unchanged.
                    if (loadedPlaylist.isValidIndex(trackIndex))
                    {
                        loadedPlaylist.setCurrentIndex(trackIndex);
                    }
                }
            }
            // playerType is set to 0 (audio) after this hand-over, as everywhere else in this class
            // that calls setPlaylist.
            this.audioService.setPlaylist(loadedPlaylist);
            this.audioService.playerType = 0;
        }
    }

    /**
     * Null or empty messages are ignored. The Toast is created once with empty text and then
     * re-texted, so repeated toggles update a single toast.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (this.statusToast == null)
            {
                this.statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.statusToast != null)
            {
                this.statusToast.setText(message);
                this.statusToast.show();
            }
        }
    }

    private static boolean isLoggingEnabled()
    {
        return false;
    }

    /**
     * Computes the active tint and an inactive tint from it, then paints the player controls. -1
     * means derive the active tint from the toolbar theme's text colour; if no toolbar theme
     * resolves, the previous active tint stays. Title, times, play, pause, previous and next get
     * the active tint; shuffle and repeat get the inactive one until their update methods retint
     * them by mode.
     */
    private void applyThemeColors(int desiredColor)
    {
        if (desiredColor == -1)
        {
            int themeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeRes != 0)
            {
                desiredColor = ThemeUtils.getTextColor(ThemeUtils.wrapTheme(this, themeRes));
                this.activeTint = desiredColor;
            }
        }
        else
        {
            this.activeTint = desiredColor;
        }
        // The inactive tint starts equal to the active one and is derived from it only when a
        // toolbar theme resolves.
        this.inactiveTint = this.activeTint;
        int themeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeRes != 0)
        {
            this.inactiveTint = ThemeUtils.getInactiveColor(ThemeUtils.wrapTheme(this, themeRes), this.activeTint);
        }
        ImageView playIcon = (ImageView) this.findViewById(R.id.play);
        if (playIcon != null)
        {
            playIcon.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView) this.findViewById(R.id.pause);
        if (pauseIcon != null)
        {
            pauseIcon.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) this.findViewById(R.id.track_title);
        if (titleView != null)
        {
            titleView.setTextColor(this.activeTint);
        }
        TextView currentTime = (TextView) this.findViewById(R.id.time_current);
        if (currentTime != null)
        {
            currentTime.setTextColor(this.activeTint);
        }
        ImageView prevIcon = (ImageView) this.findViewById(R.id.prev);
        if (prevIcon != null)
        {
            prevIcon.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextIcon = (ImageView) this.findViewById(R.id.next);
        if (nextIcon != null)
        {
            nextIcon.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIndicator = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
        {
            shuffleIndicator.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
        {
            repeatIndicator.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) this.findViewById(R.id.time_total);
        if (totalTime != null)
        {
            totalTime.setTextColor(this.activeTint);
        }
    }

    /**
     * Validates and then starts SetRingtoneService. Checks run in order: external storage mounted,
     * a playlist exists, the index is valid, the item is not a live stream, and for type 1, the
     * ringtone, the device has telephony. Each failure shows a long toast naming the problem. The
     * service reports back with RINGTONE_SET or ERROR broadcasts.
     */
    private void startSetRingtone(int trackIndex, int ringtoneType)
    {
        // "mounted" is the Environment.MEDIA_MOUNTED state value.
        if ("mounted".equals(Environment.getExternalStorageState()))
        {
            AudioItem item;
            if (this.playlist != null)
            {
                // An out-of-range index yields no item and the could-not-get-selected-item toast.
                if (this.playlist.isValidIndex(trackIndex))
                {
                    item = this.playlist.getItem(trackIndex);
                }
                else
                {
                    item = null;
                }
                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                    else if (!this.hasTelephony() && ringtoneType == 1)
                    {
                        // A ringtone needs a phone; notification and alarm sounds skip this check.
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                        ringtoneIntent.putExtra("com.lanvotix.alfiyahmp3full.SetRingtoneService.AUDIO_ITEM", item);
                        ringtoneIntent.putExtra("com.lanvotix.alfiyahmp3full.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        ringtoneIntent.putExtra("com.lanvotix.alfiyahmp3full.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        this.startService(ringtoneIntent);
                    }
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
        {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Finds and caches the total-time view on first use; nothing happens if the layout lacks it.
     */
    private void setTotalTime(String time)
    {
        if (this.totalTimeView == null)
        {
            this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null)
        {
            this.totalTimeView.setText(time);
        }
    }

    private static boolean isNowPlayingTextEnabled()
    {
        return true;
    }

    /**
     * Starts playback of one track: marks it current, hands the whole playlist to the service with
     * auto-play off and sends the play intent carrying the index. Nothing is sent when the adapter
     * has no item at that index or no service reference exists yet. If not bound it binds;
     * otherwise the controls refresh at once.
     */
    private void playTrack(int trackIndex)
    {
        if (this.playlist != null)
        {
            this.playlist.setCurrentIndex(trackIndex);
        }
        // recyclerView is set in onCreate; its adapter may still be missing before the playlist
        // arrives, leaving item null.
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null)
        {
            item = (AudioItem) adapter.getItem(trackIndex);
        }
        if (item != null)
        {
            if (this.audioService != null)
            {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.playerType = 0;
                // Auto-play is turned off before the explicit play intent, as in the other play
                // paths of this class.
                this.audioService.setAutoPlay(false);
                Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                playIntent.putExtra("com.lanvotix.alfiyahmp3full.extra.TRACK_INDEX", trackIndex);
                this.startService(playIntent);
                // Dropping the cached title view makes refreshPlayerControls treat the title as
                // unset and take the service's now-playing text.
                this.trackTitleView = null;
                if (!this.serviceBound)
                {
                    this.bindRequested = true;
                    // Flag 1 is Context.BIND_AUTO_CREATE; bindRequested keeps onStart from binding
                    // a second time before the connection arrives.
                    this.bindService(playIntent, this.audioConnection, 1);
                }
                else
                {
                    this.refreshPlayerControls();
                }
            }
        }
    }

    private void setCurrentTime(String time)
    {
        if (this.currentTimeView == null)
        {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null)
        {
            this.currentTimeView.setText(time);
        }
    }

    private static boolean isCacheEnabled()
    {
        return false;
    }

    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a ringtone type to its display name for toasts. Only 1, 2 and 4 are accepted; 3 and any
     * other value throw IllegalArgumentException, which is why setAsSound and
     * onRequestPermissionsResult convert request code 3 to type 4 first.
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
        int typeNameRes;
        switch (ringtoneType)
        {
            case 1:
                typeNameRes = R.string.ringtone;
                break;
            case 2:
                typeNameRes = R.string.notification_sound;
                break;
            case 3:
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            case 4:
                typeNameRes = R.string.alarm_sound;
                break;
        }
        return this.getString(typeNameRes);
    }

    /**
     * statusText is updated even when the view is missing, so later comparisons with the no-track
     * text still see the latest title.
     */
    private void setTrackTitle(String title)
    {
        this.statusText = title;
        if (this.trackTitleView == null)
        {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null)
        {
            this.trackTitleView.setText(title);
        }
    }

    /**
     * Asks the playlist manager to build the playlist from the track resource arrays. A builder
     * with the same key and owner class as onCreate uses, and the saved modes, is placed in the
     * manager's static slot first; the intent then names the resource arrays and target file and
     * asks for a save after expanding. PLAYLIST_EXPANDED or an ERROR with status ERROR_EXPANDING
     * stops the animation started here.
     */
    private void expandPlaylist()
    {
        Intent expandIntent = new Intent("com.lanvotix.alfiyahmp3full.Audio206046.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio206046_PlaylistManager.class);
        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.key = "Audio206046/playlist_682093_673461_206046";
        builder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        builder.shuffleMode = this.getShuffleMode();
        builder.repeatMode = this.getRepeatMode();
        builder.ownerClassName = this.getClass().getName();
        Audio206046_PlaylistManager.setSharedPlaylist(builder.build());
        expandIntent.putExtra("com.lanvotix.alfiyahmp3full.PlaylistManager.extra.FILES_RES_ID", R.array.Audio206046_track_files);
        expandIntent.putExtra("com.lanvotix.alfiyahmp3full.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio206046_track_titles);
        expandIntent.putExtra("com.lanvotix.alfiyahmp3full.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio206046_track_descriptions);
        expandIntent.putExtra("com.lanvotix.alfiyahmp3full.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio206046_track_types);
        expandIntent.putExtra("com.lanvotix.alfiyahmp3full.PlaylistManager.extra.FILENAME", "Audio206046_playlist.json");
        expandIntent.putExtra("com.lanvotix.alfiyahmp3full.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(expandIntent);
        this.startRefreshAnimation();
    }

    /**
     * Binds the current playlist to the list and runs any pending auto-play. The adapter is
     * created on first use and reused afterwards. The scroll position saved by savePlaybackState
     * is restored. Auto-play follows the same rules as onServiceConnected: only with both a
     * playlist and the service, and only into a stopped service or one paused on another list.
     */
    private void refreshPlaylistView()
    {
        if (this.recyclerView == null)
        {
            return;
        }
        if (this.recyclerView.getAdapter() == null)
        {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio206046));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(this.playlist);
            }
        }
        // getPreferences(Context.MODE_PRIVATE) is this activity's private preference file,
        // separate from the named file getPrefs uses for modes.
        SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            int listIndex = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null)
            {
                // listIndex defaults to 0, the top, when nothing was saved.
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
        if (this.playlist != null && this.audioService != null)
        {
            if (this.autoPlayTrack >= 0)
            {
                boolean playingThisPlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !playingThisPlaylist))
                {
                    this.playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            }
            else
            {
                // Without an auto-play request nothing more is done and autoPlayOnStart stays
                // false.
                if (!this.autoPlayOnStart)
                {
                    return;
                }
                boolean playingThisPlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !playingThisPlaylist))
                {
                    this.playTrack(0);
                }
            }
            // Cleared after either branch, so a launch auto-plays at most once even when the
            // service was busy.
            this.autoPlayOnStart = false;
        }
    }

    /**
     * Named preference file holding the shuffle and repeat mode names; any code opening the same
     * name with the same mode reads the same values.
     */
    private SharedPreferences getPrefs()
    {
        return this.getSharedPreferences("com.lanvotix.alfiyahmp3full.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads the saved repeat mode, OFF when nothing is saved. valueOf throws
     * IllegalArgumentException for a stored string that is not a RepeatMode name. The playlist,
     * service and OFF fallbacks apply only when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        SharedPreferences prefs = this.getPrefs();
        Playlist.RepeatMode result = null;
        if (prefs != null)
        {
            String savedRepeatMode = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            result = Playlist.RepeatMode.valueOf(savedRepeatMode);
        }
        if (result == null)
        {
            if (this.playlist != null)
            {
                result = this.playlist.repeatMode;
            }
            else if (this.audioService != null)
            {
                result = this.audioService.getRepeatMode();
            }
            else
            {
                result = Playlist.RepeatMode.OFF;
            }
        }
        return result;
    }

    /**
     * Shuffle counterpart of getRepeatMode: the saved PLAYLIST_MODE name, SEQUENTIAL by default,
     * with the same fallback chain when no preferences are available.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        SharedPreferences prefs = this.getPrefs();
        Playlist.ShuffleMode result = null;
        if (prefs != null)
        {
            String savedShuffleMode = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            result = Playlist.ShuffleMode.valueOf(savedShuffleMode);
        }
        if (result == null)
        {
            if (this.playlist != null)
            {
                result = this.playlist.shuffleMode;
            }
            else if (this.audioService != null)
            {
                result = this.audioService.getShuffleMode();
            }
            else
            {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    /**
     * Records the first fully visible row, or 0 when there is none, for refreshPlaylistView to
     * scroll back to. The playlist's current index is saved with it. Nothing is
     * saved before the layout manager exists.
     */
    private void savePlaybackState()
    {
        int listIndex = 0;
        if (this.layoutManager != null)
        {
            listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION)
            {
                listIndex = 0;
            }
            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", listIndex);
                    if (this.playlist != null)
                    {
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Central check used to gate controls and broadcasts: true only when both the service and a
     * playlist exist and the service holds this same playlist.
     */
    private boolean isPlayingPlaylist()
    {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * From API 23 writing system settings needs the user's explicit grant, checked with
     * Settings.System.canWrite; earlier versions have no runtime check, so true.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= 23)
        {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A null TelephonyManager counts as having telephony; PHONE_TYPE_NONE, a device without a
     * voice radio, counts as not.
     */
    private boolean hasTelephony()
    {
        TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * With the refresh item present its action view is expanded now and the pending flag cleared;
     * without it the flag is set so onCreateOptionsMenu can start the animation once the item
     * exists.
     */
    private void startRefreshAnimation()
    {
        boolean isAnimating = true;
        if (this.refreshItem != null)
        {
            MenuItemCompat.expandActionView(this.refreshItem);
            isAnimating = false;
        }
        this.refreshAnimating = isAnimating;
    }

    /**
     * Zeroes the seek bar and time text; the Stopped state uses it.
     */
    private void resetProgress()
    {
        if (this.seekBar == null)
        {
            this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        }
        if (this.seekBar != null)
        {
            this.seekBar.setProgress(0);
        }
        this.setCurrentTime("0:00");
    }

    /**
     * Clears the pending flag even when no menu item exists, so a later menu creation does not
     * restart the animation.
     */
    private void stopRefreshAnimation()
    {
        if (this.refreshItem != null)
        {
            MenuItemCompat.collapseActionView(this.refreshItem);
        }
        this.refreshAnimating = false;
    }

    /**
     * Rebuilds the player controls from the service. The seek bar is looked up on every call
     * because onStop drops it; with no seek bar nothing changes. When the service plays this
     * playlist the bar is enabled and filled from it, and the poller starts if playing. Otherwise
     * the controls reset to the no-track state and the rows are redrawn.
     */
    private void refreshPlayerControls()
    {
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (this.seekBar != null)
        {
            if (this.audioService != null && this.isPlayingPlaylist())
            {
                this.seekBar.setEnabled(true);
                int trackDuration;
                int seekPos;
                // Without a track the bar is enabled but left at 0, and the title and times keep
                // their current text.
                if (this.audioService.hasTrack())
                {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is taken from the service only when the title view was dropped,
                    // for example by playTrack or onStop, when no title was ever set, or when it
                    // shows the no-track text; an error message set by a broadcast otherwise
                    // stays.
                    if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track)))
                    {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    seekPos = this.audioService.getPosition();
                    if (seekPos != -1)
                    {
                        this.seekBar.setProgress(seekPos);
                        this.setCurrentTime(TimeFormatter.format(seekPos));
                    }
                    else
                    {
                        this.seekBar.setProgress(0);
                        this.setCurrentTime("0:00");
                    }
                    trackDuration = this.audioService.getDuration();
                    // -1 from getDuration shows 0:00 as the total time.
                    this.setTotalTime(trackDuration != -1 ? TimeFormatter.format(trackDuration) : "0:00");
                    if (this.audioService.isPlaying())
                    {
                        // Starts the one-second poller while the service plays; it stops itself
                        // when playback stops.
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                }
                else
                {
                    this.seekBar.setProgress(0);
                }
                // A new listener is attached on each refresh. User drags seek the service only
                // while it still plays this list; the time text follows the drag either way, and
                // programmatic progress changes are ignored.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if (fromUser && Audio206046.this.audioService != null)
                        {
                            if (Audio206046.this.isPlayingPlaylist())
                            {
                                Audio206046.this.audioService.seekTo(progress);
                            }
                            Audio206046.this.setCurrentTime(Audio206046.formatTime(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });
                this.updatePlayPauseButtons(this.audioService.isPlaying());
            }
            else
            {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                this.updatePlayPauseButtons(false);
                this.setCurrentTime("0:00");
                this.setTotalTime("0:00");
                this.setTrackTitle(this.getString(R.string.no_track));
                this.stopBlinking();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Puts this.playlist in the manager's shared slot and asks it to save to the playlist file;
     * the PLAYLIST_SAVED reply is not acted on.
     */
    private void savePlaylist()
    {
        Intent saveIntent = new Intent("com.lanvotix.alfiyahmp3full.Audio206046.PlaylistManager.action.SAVE", null, this, Audio206046_PlaylistManager.class);
        saveIntent.putExtra("com.lanvotix.alfiyahmp3full.PlaylistManager.extra.FILENAME", "Audio206046_playlist.json");
        Audio206046_PlaylistManager.setSharedPlaylist(this.playlist);
        this.startService(saveIntent);
    }

    private void startBlinking()
    {
        if (this.blinker != null)
        {
            this.blinker.start();
        }
    }

    /**
     * Needs the time view, and restores it to visible in case the blink left it hidden.
     */
    private void stopBlinking()
    {
        if (this.blinker != null && this.currentTimeView != null)
        {
            this.blinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Both icons follow the saved preference values.
     */
    private void updateModeIcons()
    {
        this.updateShuffleIcon(this.getShuffleMode());
        this.updateRepeatIcon(this.getRepeatMode());
    }

    /**
     * Row taps play the tapped track; negative positions, such as RecyclerView.NO_POSITION, are
     * ignored.
     */
    @Override
    public final void onItemClick(int index)
    {
        if (index < 0)
        {
            return;
        }
        this.playTrack(index);
        getEventName();
        this.getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for one row. Each entry's item id is the row position and its
     * group id the action, which onContextItemSelected reads back: 6 info, 1 ringtone, 2
     * notification, 3 alarm, 4 share. Nothing is added for an invalid position, and the info entry
     * needs a real item.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if (this.playlist != null && this.playlist.isValidIndex(position))
        {
            AudioItem item = this.playlist.getItem(position);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneAllowed)
            {
                // Ringtone is offered only on devices with telephony, matching the check in
                // startSetRingtone.
                if (this.hasTelephony())
                {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if (this.notificationAllowed)
            {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmAllowed)
            {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareAllowed)
            {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return this.getString(R.string.Audio206046_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return this.getResources().getStringArray(R.array.activity_000_classes);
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
     * Return from the write-settings screen. If access is now granted and a request is pending,
     * setAsSound resumes it, which may still ask for storage permission; otherwise the pending
     * request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == REQUEST_WRITE_SETTINGS_PERMISSION)
        {
            if (this.canWriteSettings())
            {
                if (this.permissionRequestCode != -1 && this.pendingTrackIndex != -1)
                {
                    this.setAsSound(this.permissionRequestCode, this.pendingTrackIndex);
                }
            }
            else
            {
                this.permissionRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Player bar clicks. Play, pause and stop go to the service through intents. Previous and next
     * go to the service only when it plays this list; otherwise they move the playlist's own
     * current index and redraw the rows without starting audio. The shuffle and repeat indicators
     * step through modes based on the saved values.
     */
    @Override
    public void onClick(View v)
    {
        if (v != null)
        {
            int viewId = v.getId();
            if (viewId == R.id.play)
            {
                if (this.audioService != null)
                {
                    // The activity's playlist replaces the service's before playing, and its
                    // current index, 0 when there is no playlist, goes in the intent.
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 0;
                    Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    playIntent.putExtra("com.lanvotix.alfiyahmp3full.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.lanvotix.alfiyahmp3full.extra.PLAYER_TYPE", 0);
                    this.startService(playIntent);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                }
            }
            else if (viewId == R.id.pause)
            {
                if (this.audioService != null)
                {
                    Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
            }
            else if (viewId == R.id.stop)
            {
                if (this.audioService != null)
                {
                    Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
            }
            else if (viewId == R.id.prev)
            {
                // Delegating to the service requires it to play this list; otherwise only the
                // playlist's current index moves.
                if (this.isPlayingPlaylist())
                {
                    Intent intent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
                else if (this.playlist != null)
                {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                if (viewId == R.id.next)
                {
                    if (this.isPlayingPlaylist())
                    {
                        Intent intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                        this.startService(intent);
                    }
                    else if (this.playlist != null)
                    {
                        Playlist.AdvanceReason advanceReason = Playlist.AdvanceReason.MANUAL;
                        this.playlist.advance(advanceReason);
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                else if (viewId == R.id.indicator_shuffle)
                {
                    Playlist.ShuffleMode shuffle;
                    // The toggle reads the saved mode: SEQUENTIAL turns shuffle on, any other mode
                    // turns it off, each with a confirming toast.
                    if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    {
                        shuffle = Playlist.ShuffleMode.SHUFFLE;
                        String text = this.getString(R.string.audio_shuffle_is_on);
                        this.applyShuffleMode(shuffle, text);
                    }
                    else
                    {
                        shuffle = Playlist.ShuffleMode.SEQUENTIAL;
                        String text = this.getString(R.string.audio_shuffle_is_off);
                        this.applyShuffleMode(shuffle, text);
                    }
                }
                else if (viewId == R.id.indicator_repeat)
                {
                    // Cycle: OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each with a
                    // confirming toast.
                    Playlist.RepeatMode repeatMode = this.getRepeatMode();
                    switch (repeatMode)
                    {
                        case OFF:
                            this.applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            this.applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            this.applyRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Handles long-press actions. The item id is the row position and the group id the action; a
     * -1 id and unknown groups go to the superclass. Handled groups return true even when nothing
     * was done, for example when the playlist is missing.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        int position = menuItem.getItemId();
        if (position != -1)
        {
            AudioItem item;
            Intent intent;
            int groupId = menuItem.getGroupId();
            switch (groupId)
            {
                // Set-as-sound groups check write-settings access first, and setAsSound then
                // checks storage permission, so up to two prompts can come before the work.
                case 1:
                    if (this.ringtoneAllowed)
                    {
                        if (this.canWriteSettings())
                        {
                            this.setAsSound(1, position);
                        }
                        else
                        {
                            this.requestWriteSettings(1, position);
                        }
                    }
                    break;
                case 2:
                    if (this.notificationAllowed)
                    {
                        if (this.canWriteSettings())
                        {
                            this.setAsSound(2, position);
                            break;
                        }
                        this.requestWriteSettings(2, position);
                    }
                    break;
                case 3:
                    if (this.alarmAllowed)
                    {
                        if (this.canWriteSettings())
                        {
                            this.setAsSound(3, position);
                            break;
                        }
                        this.requestWriteSettings(3, position);
                    }
                    break;
                case 4:
                    if (this.shareAllowed)
                    {
                        // intent stays null on any failure, so nothing is started.
                        intent = null;
                        if (this.playlist != null)
                        {
                            item = this.playlist.getItem(position);
                            if (item != null)
                            {
                                String newText = this.formatNowPlaying(item);
                                // Empty text falls back to the listening-to string with the app's
                                // name.
                                if (newText.length() == 0)
                                {
                                    newText = this.getString(R.string.listening_to, AppInfo.getName(this, this.defaultAccentColor));
                                }
                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", newText);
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
                        if (intent != null)
                        {
                            this.startActivity(intent);
                        }
                    }
                    break;
                // Track info: the item is stored and the progress dialog shown; onPrepareDialog
                // for that dialog starts the actual fetch.
                case 6:
                    if (this.playlist != null)
                    {
                        item = this.playlist.getItem(position);
                        if (item != null)
                        {
                            item.type.isLiveStream();
                            this.gettingInfoItem = item;
                            this.showDialog(GETTING_AUDIO_TRACK_INFO_DIALOG);
                        }
                    }
                    break;
                // Download then play: a play intent for this track, carrying the playlist id, the
                // manager's action prefix and a PendingIntent for loading the playlist file, is
                // wrapped in a PendingIntent for the cache service to fire. Fresh IdGenerator
                // request codes keep both PendingIntents from matching earlier ones, since a
                // PendingIntent with an equal intent and request code is reused.
                case 11:
                    if (this.playlist != null)
                    {
                        item = this.playlist.getItem(position);
                        if (item != null && item.isDownloadable() && !item.type.isLiveStream())
                        {
                            int requestCode = IdGenerator.next();
                            Playlist currentPlaylist = this.playlist;
                            String title = item.title;
                            Intent playIntent = new Intent("com.lanvotix.alfiyahmp3full.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.lanvotix.alfiyahmp3full.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.lanvotix.alfiyahmp3full.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null)
                            {
                                playIntent.putExtra("com.lanvotix.alfiyahmp3full.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            playIntent.putExtra("com.lanvotix.alfiyahmp3full.extra.PLAYLIST_MANAGER_PREFIX", Audio206046_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty())
                            {
                                playIntent.putExtra("com.lanvotix.alfiyahmp3full.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio206046_PlaylistManager.createLoadIntent(this, "Audio206046_playlist.json");
                            playIntent.putExtra("com.lanvotix.alfiyahmp3full.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent pending = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (pending == null)
                            {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }
                            // A bound cache service is called directly; otherwise an intent starts
                            // AudioCacheService with AUTOPLAY true and the same PendingIntent.
                            if (this.cacheService != null)
                            {
                                this.cacheService.download(item.uri, false, true, pending);
                            }
                            else
                            {
                                intent = new Intent("com.lanvotix.alfiyahmp3full.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.lanvotix.alfiyahmp3full.extra.FROM_URI", item.uri);
                                intent.putExtra("com.lanvotix.alfiyahmp3full.extra.AUTOPLAY", true);
                                intent.putExtra("com.lanvotix.alfiyahmp3full.extra.AUTOPLAY_INTENT", pending);
                                this.startService(intent);
                            }
                            getEventName();
                            this.getActivityTitleForAnalytics();
                        }
                    }
                    break;
                // Queue a download without auto-play: enqueue directly when the cache service is
                // bound, otherwise send a DOWNLOAD intent with AUTOPLAY false. Live streams and
                // non-downloadable items are skipped.
                case 12:
                    if (this.playlist != null)
                    {
                        item = this.playlist.getItem(position);
                        if (item != null && item.isDownloadable() && !item.type.isLiveStream())
                        {
                            if (this.cacheService != null)
                            {
                                this.cacheService.enqueueDownload(item.uri);
                                break;
                            }
                            intent = new Intent("com.lanvotix.alfiyahmp3full.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.lanvotix.alfiyahmp3full.extra.FROM_URI", item.uri);
                            intent.putExtra("com.lanvotix.alfiyahmp3full.extra.AUTOPLAY", false);
                            this.startService(intent);
                        }
                    }
                    break;
                // Enqueues only through a bound cache service; without one nothing happens.
                case 13:
                    if (this.playlist != null && this.cacheService != null)
                    {
                        item = this.playlist.getItem(position);
                        if (item != null)
                        {
                            this.cacheService.enqueueDownload(item.uri);
                        }
                    }
                    break;
                // Both groups play the track, like a row tap.
                case 14:
                case 15:
                    this.playTrack(position);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                    break;
                // Pause and stop act only when the row is the current track of the list the
                // service is playing.
                case 16:
                    if (this.audioService != null && this.playlist != null
                        && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position))
                    {
                        this.audioService.playerType = 0;
                        this.audioService.setAutoPlay(false);
                        intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                        this.startService(intent);
                    }
                    break;
                case 17:
                    if (this.audioService != null && this.playlist != null
                        && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position))
                    {
                        this.audioService.playerType = 0;
                        this.audioService.setAutoPlay(false);
                        intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                        this.startService(intent);
                    }
                    break;
                // Restart from the beginning: for the current track the service seeks to 0, and
                // the cache's stored progress for the track's uri is reset to 0 when the cache
                // service is bound. The rows are redrawn when either step happened.
                case 18:
                    if (this.audioService != null && this.playlist != null)
                    {
                        boolean success = false;
                        if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position))
                        {
                            this.audioService.playerType = 0;
                            this.audioService.setAutoPlay(false);
                            this.audioService.seekTo(0);
                            if (this.cacheService != null)
                            {
                                this.cacheService.setProgress(this.playlist.getUri(position), 0);
                            }
                            success = true;
                        }
                        else if (this.cacheService != null)
                        {
                            this.cacheService.setProgress(this.playlist.getUri(position), 0);
                            success = true;
                        }
                        if (success)
                        {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes the cached copy, directly when bound or through a DELETE intent.
                case 19:
                    if (this.playlist != null)
                    {
                        item = this.playlist.getItem(position);
                        if (item != null)
                        {
                            if (this.cacheService != null)
                            {
                                this.cacheService.deleteCached(item.uri);
                                break;
                            }
                            intent = new Intent("com.lanvotix.alfiyahmp3full.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.lanvotix.alfiyahmp3full.extra.FROM_URI", item.uri);
                            this.startService(intent);
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(menuItem);
            }
            return true;
        }
        return super.onContextItemSelected(menuItem);
    }

    /**
     * Sets up the screen. Order matters: the control stub is inflated before the buttons are
     * looked up, the list is prepared before any playlist is bound to it, and saved state and
     * launch extras are read before the start path uses showingTrackInfo, infoPending and
     * autoPlayOnStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio206046_activity_title);
        ViewStub stub = (ViewStub) this.findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated layout keeps its own id instead of taking one set
            // on the stub.
            stub.setInflatedId(-1);
            if (stub.inflate() == null)
            {
                stub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null)
        {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null)
        {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null)
        {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null)
        {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) this.findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) this.findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            repeatButton.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        // Declares that adapter changes do not change the RecyclerView's own size, which lets it
        // skip full layout passes.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.defaultAccentColor == -1)
        {
            this.defaultAccentColor = AppInfo.getAppIconId(this);
        }
        boolean infoPending;
        if (savedInstanceState != null)
        {
            // A showing or pending info dialog makes the load below use a max age of 0.
            infoPending = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
            this.showingTrackInfo = infoPending;
            this.lastBadHtml = savedInstanceState.getString(KEY_LAST_BAD_HTML);
            this.gettingInfoItem = (AudioItem) savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
            if (this.gettingInfoItem != null)
            {
                infoPending = true;
            }
            this.infoTitle = savedInstanceState.getString(KEY_INFO_TITLE);
            this.infoAlbum = savedInstanceState.getString(KEY_INFO_ALBUM);
            this.infoArtist = savedInstanceState.getString(KEY_INFO_ARTIST);
            this.infoYear = savedInstanceState.getString(KEY_INFO_YEAR);
            this.infoShoutcast = savedInstanceState.getString(KEY_INFO_SHOUTCAST);
            this.infoDescription = savedInstanceState.getString(KEY_INFO_DESCRIPTION);
            this.trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);
            // The restored title is shown at once, before any service connection.
            this.statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
            if (this.statusText != null)
            {
                this.setTrackTitle(this.statusText);
            }
            // Refresh flags are restored so the menu shows the refresh item and its animation
            // after rotation.
            this.refreshAnimating = savedInstanceState.getBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY);
            this.needRefresh = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
            this.playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
        }
        else
        {
            infoPending = false;
        }
        // AutoPlayTrack and fromNotification come from the launching intent; with no intent
        // autoPlayTrack stays -1.
        Intent intent = this.getIntent();
        boolean fromNotification;
        if (intent != null)
        {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        else
        {
            fromNotification = false;
        }
        // Launch auto-play applies to a fresh launch only, not to recreation or a return from the
        // notification.
        this.autoPlayOnStart = savedInstanceState == null && !fromNotification;
        // There are three start paths. While the manager is not loading, an expandable playlist
        // sends a load request and shows the refresh action, and a fixed one is built in memory
        // from resources at once. While it is loading or expanding, only the flags are set (its
        // broadcast brings the list), and the animation runs if it is expanding.
        if (!Audio206046_PlaylistManager.isLoading(this))
        {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio206046_track_types, R.array.Audio206046_track_files);
            if (this.playlistExpandable)
            {
                this.needRefresh = true;
                // With the info dialog active the max age is 0; otherwise the 24 hour value.
                this.requestPlaylistLoad(!this.showingTrackInfo && !infoPending ? NORMAL_CACHE_DURATION_MILLISECS : 0L);
            }
            else
            {
                // A fixed playlist is built in memory from the resource arrays and shown at once,
                // with no manager round trip.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.key = "Audio206046/playlist_682093_673461_206046";
                Playlist.PlaylistBuilder filledBuilder = builder.fromResources(this, R.array.Audio206046_track_files,
                        R.array.Audio206046_track_titles, R.array.Audio206046_track_descriptions,
                        R.array.Audio206046_track_types);
                filledBuilder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                filledBuilder.shuffleMode = this.getShuffleMode();
                filledBuilder.repeatMode = this.getRepeatMode();
                filledBuilder.ownerClassName = this.getClass().getName();
                this.playlist = filledBuilder.build();
                this.refreshPlaylistView();
            }
        }
        else
        {
            if (savedInstanceState == null)
            {
                // On recreation the restored flags are kept; only a fresh start computes them.
                this.needRefresh = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio206046_track_types, R.array.Audio206046_track_files);
            }
            // An expansion still running in the manager gets its animation back; its broadcast
            // stops it.
            if (Audio206046_PlaylistManager.isExpanding(this))
            {
                this.startRefreshAnimation();
            }
        }
        // The hardware volume keys adjust media volume on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Content ad loaded into its layout slot; onDelayedAdLoad repeats this.
        AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            this.lastRotation = display.getRotation();
        }
        // -1 derives the tints from the toolbar theme until onToolbarSwatchReady supplies a
        // colour.
        this.applyThemeColors(-1);
    }

    /**
     * Builds the two managed dialogs. The info dialog's view is kept in trackInfoView for
     * onPrepareDialog, and OK and cancel both clear showingTrackInfo. The progress dialog's cancel
     * stops the running fetch and removes the dialog so the activity does not bring it back on
     * recreation.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            case AUDIO_TRACK_INFO_DIALOG:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        Audio206046.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        Audio206046.this.showingTrackInfo = false;
                    }
                }).create();
            case GETTING_AUDIO_TRACK_INFO_DIALOG:
            {
                // Indeterminate because the fetch reports no progress.
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        if (Audio206046.this.infoTask != null)
                        {
                            Audio206046.this.infoTask.cancel(true);
                            Audio206046.this.infoTask = null;
                            Audio206046.this.gettingInfoItem = null;
                            Audio206046.this.removeDialog(GETTING_AUDIO_TRACK_INFO_DIALOG);
                        }
                    }
                });
                return progressDialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Share is shown as a toolbar action when shareInMenu is set (2 is
     * MenuItem.SHOW_AS_ACTION_ALWAYS) and removed otherwise. The refresh item is kept only when
     * needRefresh, and a pending animation starts now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareInMenu)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(2);
                if (item != null)
                {
                    item.setShowAsAction(2);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        if (this.needRefresh)
        {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.refreshAnimating)
            {
                this.startRefreshAnimation();
            }
        }
        else
        {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any metadata fetch and drops the service reference before the superclass tears down.
     */
    @Override
    protected void onDestroy()
    {
        if (this.infoTask != null)
        {
            this.infoTask.cancel(true);
            this.infoTask = null;
        }
        this.gettingInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Options menu actions. Handled items return true; the shuffle items and unknown ids leave
     * success false, so they also go to the superclass, whose result is returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean success;
        switch (item.getItemId())
        {
            case R.id.goto_current_track:
                // Scrolls to the track the service plays from this list; with none, says so.
                if (this.isPlayingPlaylist() && this.audioService.hasTrack())
                {
                    this.layoutManager.scrollToPosition(this.playlist.getCurrentIndex());
                }
                else
                {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                success = true;
                break;
            case R.id.refresh:
                // Saves the scroll position before expansion rebuilds the list.
                this.savePlaybackState();
                this.expandPlaylist();
                getEventName();
                this.getActivityTitleForAnalytics();
                success = true;
                break;
            // Repeat choices need a playlist; without one the item goes on to the superclass.
            case R.id.repeat_mode_all:
                if (this.playlist != null)
                {
                    this.applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    success = true;
                    break;
                }
                success = false;
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null)
                {
                    this.applyRepeatMode(Playlist.RepeatMode.OFF, null);
                    success = true;
                    break;
                }
                success = false;
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null)
                {
                    this.applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    success = true;
                    break;
                }
                success = false;
                break;
            // Share text comes from the service when it has a track: its now-playing text inside
            // R.string.listening_to, unless that is the no-track text, followed by the item's uri
            // for remote items. Otherwise the local current item is formatted, and empty text
            // falls back to the app name. Example: now-playing "Song" with remote uri "u" gives
            // the listening-to text for "Song", a space, then "u".
            case R.id.share:
            {
                String newText = "";
                if (this.audioService != null && this.audioService.hasTrack())
                {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track)))
                    {
                        newText = this.getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem streamItem = this.audioService.getCurrentItem();
                    if (streamItem != null && streamItem.isRemote())
                    {
                        if (newText.length() > 0)
                        {
                            newText = newText + " ";
                        }
                        newText = newText + streamItem.uri;
                    }
                }
                else if (this.playlist != null && this.playlist.getCurrentIndex() != -1)
                {
                    newText = this.formatNowPlaying(this.playlist.getCurrentItem());
                }
                String shareText = newText.length() == 0
                        ? this.getString(R.string.listening_to, AppInfo.getName(this, this.defaultAccentColor)) : newText;
                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(shareIntent);
                success = true;
                break;
            }
            case R.id.shuffle_mode_off:
                this.applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                success = false;
                break;
            case R.id.shuffle_mode_on:
                this.applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                success = false;
                break;
            // Stop is sent whenever the service exists, even for another list's playback.
            case R.id.stop:
                if (this.audioService != null)
                {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                success = true;
                break;
            default:
                success = false;
                break;
        }
        if (!success)
        {
            success = super.onOptionsItemSelected(item);
            if (success)
            {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Saves the scroll position each time the activity leaves the foreground.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        this.savePlaybackState();
        this.retaining = false;
    }

    /**
     * Each time a managed dialog is shown: fills the track-info dialog from the info fields, or
     * starts the fetch behind the progress dialog.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog)
    {
        super.onPrepareDialog(dialogId, dialog);
        if (dialogId == AUDIO_TRACK_INFO_DIALOG)
        {
            // Each section (artist, album, year, Shoutcast, description) shows its heading,
            // divider and text only when its value is non-empty, and hides all three otherwise, so
            // a reused dialog does not keep sections from an earlier track.
            if (this.showingTrackInfo && this.trackInfoView != null)
            {
                TextView titleView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleView != null)
                {
                    // A missing title shows R.string.track_has_no_title.
                    titleView.setText(this.infoTitle != null && this.infoTitle.length() > 0 ? this.infoTitle
                            : this.getString(R.string.track_has_no_title));
                }

                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.infoArtist != null && this.infoArtist.length() > 0)
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null)
                    {
                        artistText.setText(this.infoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null)
                    {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.infoAlbum != null && this.infoAlbum.length() > 0)
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null)
                    {
                        albumText.setText(this.infoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null)
                    {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.infoYear != null && this.infoYear.length() > 0)
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null)
                    {
                        yearText.setText(this.infoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null)
                    {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.infoShoutcast != null && this.infoShoutcast.length() > 0)
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null)
                    {
                        shoutcastText.setText(this.infoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null)
                    {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.infoDescription != null && this.infoDescription.length() > 0)
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null)
                    {
                        descriptionText.setText(this.infoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is restored in a post so it runs after the new text is laid
                        // out; scrolling now would act on the old layout.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    scrollView.scrollTo(0, Audio206046.this.trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                }
                else
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null)
                    {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
                return;
            }
        }
        else if (dialogId == GETTING_AUDIO_TRACK_INFO_DIALOG)
        {
            // Fetch dispatch. Live streams use StreamMetadataTask unless the uri equals
            // lastBadHtml, in which case empty metadata is shown at once. Assets use
            // AssetMetadataTask on a descriptor opened from the app's assets, and other items
            // UrlMetadataTask. Each path ends in showTrackInfoDialog, which closes the progress
            // dialog.
            final AudioItem item = this.gettingInfoItem;
            if (item != null)
            {
                if (item.type.isLiveStream())
                {
                    if (this.isNewHtml(item.uri))
                    {
                        this.gettingInfoItem = item;
                        StreamMetadataTask streamTask = new StreamMetadataTask(new TrackInfoTask.Listener()
                        {
                            @Override
                            public final void onTrackInfo(TrackMetadata metadata)
                            {
                                Audio206046.this.showTrackInfoDialog(item, metadata);
                            }
                        });
                        // The task is stored so the progress dialog's cancel and onDestroy can
                        // cancel it.
                        this.infoTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                        return;
                    }
                    this.showTrackInfoDialog(item, TrackMetadata.empty());
                    return;
                }
                this.gettingInfoItem = item;
                TrackInfoTask.Listener listener = new TrackInfoTask.Listener()
                {
                    @Override
                    public final void onTrackInfo(TrackMetadata metadata)
                    {
                        Audio206046.this.showTrackInfoDialog(item, metadata);
                    }
                };
                if (item.isAsset())
                {
                    AssetMetadataTask assetMetadataTask = new AssetMetadataTask(listener);
                    this.infoTask = assetMetadataTask;
                    try
                    {
                        String fileNameToOpen = item.uri;
                        String folder = this.playlist != null ? this.playlist.folder : null;
                        // Path example: folder "audio" and uri "a.mp3" give "audio/a.mp3"; a null
                        // or empty folder leaves "a.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + fileNameToOpen : fileNameToOpen;
                        assetMetadataTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                        return;
                    }
                    catch (IOException e)
                    {
                        // An openFd failure skips the task and shows the dialog with empty
                        // metadata; the fields are cleared first so cancel handling finds no task.
                        e.printStackTrace();
                        this.infoTask = null;
                        this.gettingInfoItem = null;
                        if (this.mainHandler != null)
                        {
                            this.mainHandler.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    Audio206046.this.showTrackInfoDialog(item, TrackMetadata.empty());
                                }
                            });
                        }
                        return;
                    }
                }
                UrlMetadataTask urlTask = new UrlMetadataTask(listener);
                this.infoTask = urlTask;
                urlTask.execute(new String[]{item.uri});
                return;
            }
            // With no item there is nothing to fetch; the progress dialog is removed in a post
            // rather than inside its own prepare call.
            if (this.mainHandler != null)
            {
                this.mainHandler.post(new Runnable()
                {
                    @Override
                    public final void run()
                    {
                        Audio206046.this.removeDialog(GETTING_AUDIO_TRACK_INFO_DIALOG);
                    }
                });
            }
        }
    }

    /**
     * Checks the submenu items matching the saved shuffle and repeat modes each time the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        SubMenu submenu;
        MenuItem item;

        item = menu.findItem(R.id.shuffle_mode);
        if (item != null)
        {
            submenu = item.getSubMenu();
            if (submenu != null)
            {
                // The off item is checked for SEQUENTIAL, the on item for any other mode.
                MenuItem shuffleItem = submenu.findItem(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (shuffleItem != null)
                {
                    shuffleItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null)
        {
            submenu = item.getSubMenu();
            if (submenu != null)
            {
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
                // OFF and any unlisted mode select the off item.
                int repeatItemId = R.id.repeat_mode_off;
                switch (repeatMode)
                {
                    case ONE_TRACK:
                        repeatItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem repeatItem = submenu.findItem(repeatItemId);
                if (repeatItem != null)
                {
                    repeatItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Result of the storage permission request from setAsSound. 0 is PERMISSION_GRANTED, and an
     * empty result, as returned for an interrupted request, counts as denial. Codes map to types
     * 1, 2 and 4 as in setAsSound. The pending request is cleared in every case, including codes
     * handled by the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case AUDIO_RINGTONE_REQUEST_CODE:
                if (grantResults.length > 0 && grantResults[0] == 0)
                {
                    this.startSetRingtone(this.pendingTrackIndex, 1);
                }
                break;
            case AUDIO_NOTIFICATION_REQUEST_CODE:
                if (grantResults.length > 0 && grantResults[0] == 0)
                {
                    this.startSetRingtone(this.pendingTrackIndex, 2);
                }
                break;
            case AUDIO_ALARM_REQUEST_CODE:
                if (grantResults.length > 0 && grantResults[0] == 0)
                {
                    this.startSetRingtone(this.pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.permissionRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Returning from the background re-syncs an expandable playlist: a manager status of EXPANDED
     * expands again from resources, SAVED reloads the file with the 24 hour max age, and other
     * statuses do nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (this.playlistExpandable)
        {
            AdManager.reset();
            PlaylistStatus status = Audio206046_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                this.expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
            {
                this.requestPlaylistLoad(NORMAL_CACHE_DURATION_MILLISECS);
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

    /**
     * Marks a configuration-change restart; onPause resets the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        this.retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves dialog content, refresh flags and title. The info dialog's live scroll offset is
     * captured first so onPrepareDialog can reapply it after recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (this.gettingInfoItem != null)
        {
            outState.putParcelable(KEY_GETTING_TRACK_INFO, this.gettingInfoItem);
        }
        outState.putString(KEY_LAST_BAD_HTML, this.lastBadHtml);
        outState.putBoolean(KEY_SHOWING_TRACK_INFO, this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null)
        {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(KEY_TRACK_INFO_SCROLL_Y, this.trackInfoScrollY);
            }
        }
        outState.putString(KEY_INFO_TITLE, this.infoTitle);
        outState.putString(KEY_INFO_ALBUM, this.infoAlbum);
        outState.putString(KEY_INFO_ARTIST, this.infoArtist);
        outState.putString(KEY_INFO_YEAR, this.infoYear);
        outState.putString(KEY_INFO_SHOUTCAST, this.infoShoutcast);
        outState.putString(KEY_INFO_DESCRIPTION, this.infoDescription);
        outState.putBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY, this.refreshAnimating);
        outState.putBoolean(KEY_NEED_REFRESH_ACTION, this.needRefresh);
        outState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, this.playlistExpandable);
        outState.putString(KEY_STATUS_TEXT, this.statusText);
    }

    /**
     * Binds AudioService and AudioCacheService, with flag 1, BIND_AUTO_CREATE, creating each if
     * needed, and registers the three local receivers. The bound flags and receiver null checks
     * keep repeated calls from binding or registering twice before onStop undoes them. Controls
     * are refreshed last, and again when the service connects.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.bindRequested)
        {
            this.bindRequested = true;
            Intent intent = new Intent("com.lanvotix.alfiyahmp3full.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.lanvotix.alfiyahmp3full.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.audioConnection, 1);
        }
        if (!this.cacheBound)
        {
            this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, 1);
        }
        if (this.audioServiceReceiver == null)
        {
            // Receivers go through LocalBroadcastManager, so they get only broadcasts sent in this
            // process through the same manager.
            IntentFilter filter = new IntentFilter("com.lanvotix.alfiyahmp3full.broadcast.STATE_CHANGED");
            filter.addAction("com.lanvotix.alfiyahmp3full.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.lanvotix.alfiyahmp3full.broadcast.POSITION_CHANGED");
            filter.addAction("com.lanvotix.alfiyahmp3full.broadcast.TRACK_CHANGED");
            filter.addAction("com.lanvotix.alfiyahmp3full.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null)
            {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }
        if (this.setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.lanvotix.alfiyahmp3full.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.lanvotix.alfiyahmp3full.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null)
            {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
            }
        }
        if (this.playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.lanvotix.alfiyahmp3full.Audio206046.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.lanvotix.alfiyahmp3full.Audio206046.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.lanvotix.alfiyahmp3full.Audio206046.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.lanvotix.alfiyahmp3full.Audio206046.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.lanvotix.alfiyahmp3full.Audio206046.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null)
            {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }
        this.refreshPlayerControls();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // An expandable playlist is saved on leaving, unless a save is already under way.
        if (this.playlistExpandable && !Audio206046_PlaylistManager.isSaving(this))
        {
            this.savePlaylist();
        }
        if (this.cacheTask != null)
        {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        // Unbinding clears both flags so the next onStart binds again.
        if (this.serviceBound)
        {
            this.unbindService(this.audioConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }
        if (this.cacheBound)
        {
            this.unbindService(this.cacheConnection);
            this.cacheBound = false;
        }
        if (this.audioServiceReceiver != null)
        {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null)
        {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null)
        {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        // Cached views are dropped so the next refresh looks them up again; a null title view also
        // lets refreshPlayerControls retake the service's title.
        this.trackTitleView = null;
        this.seekBar = null;
        this.stopRefreshAnimation();
    }

    /**
     * -1 means no vibrant colour, leaving the control bar background alone; the text colour
     * recomputes the tints in every case.
     */
    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int desiredToolbarTextColor)
    {
        if (vibrantColor != -1)
        {
            this.toolbarColor = vibrantColor;
            LinearLayout musicControls = (LinearLayout) this.findViewById(R.id.music_controls);
            if (musicControls != null)
            {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyThemeColors(desiredToolbarTextColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        this.setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.lanvotix.alfiyahmp3full.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.lanvotix.alfiyahmp3full.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Receives playlist manager results. Loaded and expanded playlists both replace this.playlist,
     * take the saved modes, are reconciled with the service and shown; a loaded one is also saved
     * back. PLAYLIST_NOT_LOADED triggers expansion from resources, and of the errors only
     * ERROR_EXPANDING acts, stopping the animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.lanvotix.alfiyahmp3full.Audio206046.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // attachToService is decided against the previous this.playlist, before it is
                // replaced: attach when the service exists and has no playlist or the same one.
                boolean attachToService = true;
                if (Audio206046.this.audioService == null || (Audio206046.this.audioService.getPlaylist() != null
                                                              && !Audio206046.this.audioService.getPlaylist().isSamePlaylist(Audio206046.this.playlist)))
                {
                    attachToService = false;
                }
                // Modes are read from preferences before the swap.
                Playlist.RepeatMode repeatMode = Audio206046.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio206046.this.getShuffleMode();
                Playlist loadedPlaylist = Audio206046_PlaylistManager.getSharedPlaylist();
                if (loadedPlaylist != null)
                {
                    Audio206046.this.playlist = loadedPlaylist;
                    // Saved preferences override the modes that came with the loaded playlist.
                    Audio206046.this.playlist.repeatMode = repeatMode;
                    Audio206046.this.playlist.shuffleMode = shuffleMode;
                    Audio206046.this.syncServicePlaylist(Audio206046.this.playlist);
                    Audio206046.this.refreshPlaylistView();
                    Audio206046.this.updateModeIcons();
                    Audio206046.this.savePlaylist();
                    if (attachToService)
                    {
                        Audio206046.this.audioService.setPlaylist(Audio206046.this.playlist);
                        Audio206046.this.audioService.playerType = 0;
                    }
                    Audio206046.isSeekBarEnabled();
                    Audio206046.this.refreshPlayerControls();
                    Audio206046.isLoggingEnabled();
                    if (Audio206046.this.audioService != null && Audio206046.this.isPlayingPlaylist()
                        && Audio206046.this.audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        Audio206046.this.startBlinking();
                    }
                    Audio206046.isCacheEnabled();
                }
            }
            else if ("com.lanvotix.alfiyahmp3full.Audio206046.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // When the manager could not load the file, the playlist is expanded from
                // resources instead.
                Audio206046.this.expandPlaylist();
            }
            else if ("com.lanvotix.alfiyahmp3full.Audio206046.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same steps as loading but without saving, since the expand request already asked
                // the manager to save after expanding; the refresh animation stops whether or not
                // a playlist arrived.
                boolean attachToService = true;
                if (Audio206046.this.audioService == null || (Audio206046.this.audioService.getPlaylist() != null
                                                              && !Audio206046.this.audioService.getPlaylist().isSamePlaylist(Audio206046.this.playlist)))
                {
                    attachToService = false;
                }
                Playlist.RepeatMode repeatMode = Audio206046.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio206046.this.getShuffleMode();
                Playlist loadedPlaylist = Audio206046_PlaylistManager.getSharedPlaylist();
                if (loadedPlaylist != null)
                {
                    Audio206046.this.playlist = loadedPlaylist;
                    Audio206046.this.playlist.repeatMode = repeatMode;
                    Audio206046.this.playlist.shuffleMode = shuffleMode;
                    Audio206046.this.syncServicePlaylist(Audio206046.this.playlist);
                    Audio206046.this.refreshPlaylistView();
                    Audio206046.this.updateModeIcons();
                    if (attachToService)
                    {
                        Audio206046.this.audioService.setPlaylist(Audio206046.this.playlist);
                        Audio206046.this.audioService.playerType = 0;
                    }
                    Audio206046.isCacheEnabled();
                }
                Audio206046.this.stopRefreshAnimation();
            }
            else if (!"com.lanvotix.alfiyahmp3full.Audio206046.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                     && "com.lanvotix.alfiyahmp3full.Audio206046.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The STATUS extra holds an enum name; valueOf throws for any other string.
                String statusString = intent.getStringExtra("com.lanvotix.alfiyahmp3full.PlaylistManager.extra.STATUS");
                if (statusString != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status)
                    {
                        // Save and load errors are not acted on here.
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            Audio206046.this.stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            Audio206046.isCacheEnabled();
        }
    }

    /**
     * Applies AudioService broadcasts to the controls, but only while the service plays this
     * activity's playlist; broadcasts while it plays another list are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!Audio206046.this.isPlayingPlaylist())
            {
                return;
            }
            if ("com.lanvotix.alfiyahmp3full.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("com.lanvotix.alfiyahmp3full.extra.STATE");
                intent.getIntExtra("com.lanvotix.alfiyahmp3full.extra.PLAYER_TYPE", 0);
                // valueOf throws IllegalArgumentException for an unknown state name and
                // NullPointerException when the STATE extra is missing.
                switch (AudioService.PlaybackState.valueOf(state))
                {
                    // Preparing shows the new track's text, shows pause early and resets progress.
                    // Stopped resets progress and blanks a real title. Playing rebuilds the
                    // controls, which starts the poller. Paused shows play and blinks the time.
                    case Preparing:
                        if (Audio206046.this.audioService != null)
                        {
                            Audio206046.this.setTrackTitle(Audio206046.this.audioService.getNowPlayingText());
                        }
                        Audio206046.this.updatePlayPauseButtons(true);
                        Audio206046.this.stopBlinking();
                        if (Audio206046.this.seekBar != null)
                        {
                            Audio206046.this.seekBar.setProgress(0);
                        }
                        Audio206046.this.setCurrentTime("0:00");
                        break;
                    case Stopped:
                        Audio206046.this.resetProgress();
                        Audio206046.this.updatePlayPauseButtons(false);
                        Audio206046.this.stopBlinking();
                        if (Audio206046.this.statusText != null
                            && !Audio206046.this.statusText.equals(Audio206046.this.getString(R.string.no_track)))
                        {
                            Audio206046.this.setTrackTitle("");
                        }
                        break;
                    case Playing:
                        Audio206046.isSeekBarEnabled();
                        Audio206046.this.refreshPlayerControls();
                        Audio206046.this.updatePlayPauseButtons(true);
                        Audio206046.this.stopBlinking();
                        break;
                    case Paused:
                        Audio206046.this.updatePlayPauseButtons(false);
                        Audio206046.this.startBlinking();
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after each state change.
                RecyclerView.Adapter adapter = Audio206046.this.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.lanvotix.alfiyahmp3full.broadcast.POSITION_CHANGED".equals(action))
            {
                if (Audio206046.this.seekBar != null)
                {
                    // A missing SEEK_POSITION extra reads as 0.
                    int seekPos = intent.getIntExtra("com.lanvotix.alfiyahmp3full.extra.SEEK_POSITION", 0);
                    Audio206046.this.seekBar.setProgress(seekPos);
                    Audio206046.this.setCurrentTime(Audio206046.formatTime(seekPos));
                    return;
                }
                Audio206046.isLoggingEnabled();
            }
            else if ("com.lanvotix.alfiyahmp3full.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                Audio206046.isNowPlayingTextEnabled();
                // Empty text shows the no-track string; non-empty text arriving while stopped is
                // replaced by blank when a real title is already displayed.
                String newText = intent.getStringExtra("com.lanvotix.alfiyahmp3full.extra.NOW_PLAYING_TEXT");
                if (newText == null || newText.length() == 0)
                {
                    newText = Audio206046.this.getString(R.string.no_track);
                }
                else
                {
                    if (Audio206046.this.audioService != null
                        && Audio206046.this.audioService.getState() == AudioService.PlaybackState.Stopped
                        && Audio206046.this.statusText != null
                        && !Audio206046.this.statusText.equals(Audio206046.this.getString(R.string.no_track)))
                    {
                        newText = "";
                    }
                }
                Audio206046.this.setTrackTitle(newText);
            }
            else if (!"com.lanvotix.alfiyahmp3full.broadcast.TRACK_CHANGED".equals(action)
                     && "com.lanvotix.alfiyahmp3full.broadcast.ERROR".equals(action))
            {
                // Errors appear in the title slot; TRACK_CHANGED passes through without action.
                String errorMessage = intent.getStringExtra("com.lanvotix.alfiyahmp3full.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                {
                    Audio206046.this.setTrackTitle(errorMessage);
                }
            }
        }
    }

    // Reconciles the cache service's per-item states with the files on disk and the current playback.
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * The activity whose playlist and services the task reads; the task reaches into its
         * fields directly.
         */
        Audio206046 owner;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            // Returns whether any cache entry changed. Each item with a cache entry is checked: an
            // available entry whose file is gone, or when the NetworkState.isAvailable flag is
            // off, becomes unavailable; a DOWNLOADED entry not marked available becomes available
            // if its file exists, else returns to NONE. With the service it also re-queues entries
            // and stamps playback states.
            Playlist currentPlaylist = this.owner.playlist;
            boolean result = false;
            if (currentPlaylist != null && this.owner.cacheService != null)
            {
                boolean storageReady = NetworkState.isAvailable();
                boolean connected = NetworkState.isConnected();
                if (this.owner.audioService != null)
                {
                    boolean playingCurrentPlaylist = this.owner.playlist.isSamePlaylist(this.owner.audioService.getPlaylist());
                    // When the service plays another list, AudioItem.empty() is compared instead,
                    // and the current-item branches also require playingCurrentPlaylist.
                    AudioItem currentItem = playingCurrentPlaylist ? this.owner.audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = this.owner.playlist.size();
                    result = false;
                    // The cancel check on each item lets onStop's cancel end the loop early.
                    for (int i = 0; i < itemCount && !this.isCancelled(); i++)
                    {
                        AudioItem item = this.owner.playlist.getItem(i);
                        if (item != null)
                        {
                            String fromUri = item.uri;
                            boolean isCurrentItem = item.matches(currentItem);
                            if (this.owner.cacheService.hasItem(fromUri))
                            {
                                CacheItem cacheItem = this.owner.cacheService.getCacheItem(fromUri);
                                if (cacheItem.available)
                                {
                                    if (!(storageReady && this.owner.isCachedFileAvailable(cacheItem.fileName)))
                                    {
                                        this.owner.cacheService.setAvailable(fromUri, false);
                                        result = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (storageReady && this.owner.isCachedFileAvailable(cacheItem.fileName))
                                    {
                                        this.owner.cacheService.setAvailable(fromUri, true);
                                    }
                                    else
                                    {
                                        this.owner.cacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Re-queueing a QUEUED entry needs a connection and a
                                // downloadable, non-live item, and does not mark the result as
                                // changed.
                                if (connected && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                    {
                                        this.owner.cacheService.enqueueDownload(item.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                         && (!playingCurrentPlaylist || !isCurrentItem))
                                {
                                    // A PLAYING or STREAMING entry that is not the service's
                                    // current item of this list is reset to STOPPED.
                                    this.owner.cacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
                                    result = true;
                                }
                            }
                            // The current item's state is stamped from the service whether or not
                            // it already had a cache entry: STREAMING or PLAYING by isStreaming
                            // while playing, PAUSED while paused.
                            if (playingCurrentPlaylist && isCurrentItem)
                            {
                                if (this.owner.audioService.isPlaying())
                                {
                                    this.owner.cacheService.setStatus(fromUri, this.owner.audioService.isStreaming()
                                            ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                    result = true;
                                }
                                else if (this.owner.audioService.isPaused())
                                {
                                    this.owner.cacheService.setStatus(fromUri, CacheItem.CacheState.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without the service only the availability checks run.
                    int items = this.owner.playlist.size();
                    result = false;
                    for (int i = 0; i < items && !this.isCancelled(); i++)
                    {
                        AudioItem item = this.owner.playlist.getItem(i);
                        if (item != null)
                        {
                            String fromUri = item.uri;
                            if (this.owner.cacheService.hasItem(fromUri))
                            {
                                CacheItem cacheItem = this.owner.cacheService.getCacheItem(fromUri);
                                if (cacheItem.available)
                                {
                                    if (storageReady && this.owner.isCachedFileAvailable(cacheItem.fileName))
                                    {
                                        // An available entry whose file is present is left
                                        // unchanged.
                                        continue;
                                    }
                                    this.owner.cacheService.setAvailable(fromUri, false);
                                }
                                else
                                {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    {
                                        continue;
                                    }
                                    if (storageReady && this.owner.isCachedFileAvailable(cacheItem.fileName))
                                    {
                                        this.owner.cacheService.setAvailable(fromUri, true);
                                    }
                                    else
                                    {
                                        this.owner.cacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                                    }
                                }
                                // Reached only after an availability change, so result marks a
                                // real change.
                                result = true;
                            }
                        }
                    }
                }
            }
            else if (this.owner.playlist != null)
            {
                AudioCacheService service = this.owner.cacheService;
            }
            // Boxed for the untyped AsyncTask and unboxed again in onPostExecute.
            return new Boolean(result);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            // The rows are redrawn only for a run that was not cancelled and changed something.
            Boolean changed = (Boolean) result;
            if (!this.isCancelled() && changed && this.owner.recyclerView != null)
            {
                RecyclerView.Adapter adapter = this.owner.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
