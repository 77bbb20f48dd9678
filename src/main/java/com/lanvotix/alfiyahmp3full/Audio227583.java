/*
 * Shows a list of audio tracks in a RecyclerView and drives playback, caching and ringtone setting
 * for them through background services. The playlist comes from one of two places: it is built
 * straight from resource arrays, or, when the tracks can be expanded, Audio227583_PlaylistManager
 * loads or expands it and answers through local broadcasts that PlaylistManagerReceiver handles.
 * onStart binds the playback and cache services and registers three local receivers, and onStop
 * saves, unbinds and unregisters them in turn. Playlist, audioService and the autoplay flags are
 * shared by the service connection, the receivers and refreshPlaylistView, and whichever of them
 * runs last with both a playlist and a service starts autoplay. Setting a ringtone, notification
 * or alarm sound first asks for the write-settings and storage permissions, keeping the pending
 * request in two fields until a result callback arrives.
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

/**
 * The activity is passed to PlaylistAdapter as its first three constructor arguments in
 * refreshPlaylistView, so row clicks come back to onItemClick and row long-presses come back to
 * onCreateItemContextMenu.
 */
public class Audio227583 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean initialState = true;
    /**
     * Static, so one checker serves every instance of this activity; isParentReachable queries it
     * with the key "material".
     */
    private static AndromoActivity.ParentReachabilityChecker parentChecker = new AndromoActivity.ParentReachabilityChecker();

    /**
     * -1 means not looked up yet; onCreate fills it from AppInfo.getAppIconId, and the share texts
     * pass it to AppInfo.getName.
     */
    int themeId = -1;

    //keys for SharedPreferences
    private static final String REPEAT_MODE = "REPEAT_MODE";

    /**
     * Created on the first message that setRepeatMode shows and reused for later ones, so each
     * repeat-mode change updates one Toast object instead of making a new one.
     */
    private Toast toast = null;

    //for audio playback service
    private boolean serviceBound = false;
    /**
     * Set just before bindService in onStart and playTrack, so a second onStart that runs before
     * the connection callback does not bind again; onStop clears it together with serviceBound.
     */
    private boolean serviceStartRequested = false;
    /**
     * Filled from the binder's serviceReference in playbackConnection and cleared in onDestroy; it
     * stays null until the connection arrives, which is why almost every playback action checks it
     * first.
     */
    private AudioService audioService;
    /**
     * Read again from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Non-null exactly while registered: onStart creates and registers it only when null, and
     * onStop unregisters it and sets it back to null.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private int noPositionSentinel = -536870913;
    private int noDurationSentinel = -536870913;

    //for audio caching service
    private AudioCacheService audioCacheService;
    /**
     * Becomes true only in cacheConnection.onServiceConnected; onStart binds the cache service
     * while it is false, and onStop unbinds only when it is true.
     */
    private boolean cacheServiceBound;
    private PendingTask pendingTask;

    //for local broadcast manager
    private LocalBroadcastManager localBroadcastManager;

    //playlist to hold all tracks
    private Playlist playlist;

    //for SetRingtoneService
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Uses the same lifecycle as audioServiceReceiver: registered in onStart when null,
     * unregistered and nulled in onStop.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * True only for a fresh launch that did not come from a notification; it is cleared by
     * whichever of onServiceConnected or refreshPlaylistView first runs with both a playlist and a
     * service.
     */
    private boolean autoPlayOnStart;

    /**
     * onStop cancels it and drops the reference, so a sync still running in the background stops
     * iterating once the activity is stopped.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * onPause resets this to false, and the framework calls onRetainCustomNonConfigurationInstance
     * after onStop during a configuration change, which sets it back to true; onDestroy and
     * onUserLeaveHint therefore skip stopping playback only while the activity is being recreated.
     */
    private boolean retainingInstance;

    /**
     * These flags decide which entries onCreateItemContextMenu adds and whether
     * onContextItemSelected acts on them; share starts off false, so the share entry is neither
     * shown nor handled.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = false;

    /**
     * While false, onCreateOptionsMenu removes the share item from the options menu.
     */
    private boolean shareMenuVisible = false;

    //stuff for track info present in this layout
    View trackInfoView;
    /**
     * Vertical offset of the track-info dialog's scroll view: onSaveInstanceState reads it from
     * the live view, onCreate restores it, onPrepareDialog scrolls back to it, and showTrackInfo
     * resets it to 0 for each new track.
     */
    int trackInfoScrollY;
    /**
     * showTrackInfo fills these strings; onPrepareDialog hides any section whose string is null or
     * empty, and all six are saved in and restored from the instance-state bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose information is being fetched: the context menu sets it, onPrepareDialog
     * starts the fetch for it, and showTrackInfo, the progress dialog's cancel action and
     * onDestroy clear it. A non-null value in a restored bundle marks the activity as restored in
     * onCreate.
     */
    AudioItem pendingTrackItem;
    /**
     * The running metadata fetch; it is cancelled when the progress dialog is cancelled and in
     * onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared by isNewBadHtml: a live-stream uri equal to this value gets empty metadata instead
     * of a fetch. It is kept across recreation under the bundle key "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * True while the track-info dialog should be shown with content; the dialog's OK button and
     * its cancel action set it back to false, and onCreate picks the load age from it.
     */
    boolean showingTrackInfo;

    //for refresh menuitem
    private boolean refreshProgressActive;
    /**
     * Whether the options menu keeps its refresh item; it is set when the playlist is expandable
     * and is kept across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Null whenever the menu has not been created or the refresh item was removed;
     * startRefreshProgress then records the request in refreshProgressActive so that
     * onCreateOptionsMenu can start the progress later.
     */
    private MenuItem refreshMenuItem;
    /**
     * Whether the track resources need expansion by the playlist manager; onStop, onRestart and
     * onCreate branch on it to save, reload or build the playlist.
     */
    private boolean playlistExpandable;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Dialog ids for showDialog: TRACK_INFO shows the gathered details, and GET_TRACK_INFO is the
     * progress dialog whose preparation starts the fetch.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GET_TRACK_INFO = 3;

    /**
     * These values do three jobs: they are context-menu group ids, they are the type codes stored
     * in permissionRequestCode, and they are the request codes sent to requestPermissions. They
     * are not RingtoneManager types; ensureStoragePermissionAndSet and onRequestPermissionsResult
     * translate them before calling setAsSound.
     */
    private static final int DOWNLOAD_SET_AS_RINGTONE = 1;
    private static final int DOWNLOAD_SET_AS_NOTIFICATION = 2;
    private static final int DOWNLOAD_SET_AS_ALARM = 3;

    //context menu groups
    private static final int CONTEXT_MENU_SHARE = 4;
    /**
     * Group ids compared in onContextItemSelected; the menu item id in each group carries the
     * track position.
     */
    private static final int CONTEXT_MENU_VIEW_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_START_AUTOPLAY_TRACK = 11;
    private static final int CONTEXT_MENU_BACKGROUND_STREAM = 12;
    private static final int CONTEXT_MENU_STOP_DOWNLOADING = 13;
    private static final int CONTEXT_MENU_PLAY = 14;
    private static final int CONTEXT_MENU_STREAM = 15;
    private static final int CONTEXT_MENU_PAUSE = 16;
    private static final int CONTEXT_MENU_STOP = 17;
    private static final int CONTEXT_MENU_RESET_PLAYBACK_POSITION = 18;
    private static final int CONTEXT_MENU_CLEAR_FROM_CACHE = 19;

    //for pending ringtone request
    private int permissionRequestCode = -1;
    /**
     * Holds the track position of a set-as-sound request while a permission screen is open; -1 in
     * this field and in permissionRequestCode means nothing is pending, and every permission
     * outcome resets both.
     */
    private int pendingTrackIndex = -1;

    //for activity recreation
    private int rotationAtCreate = -1;

    //handler for running something on UI thread
    private final Handler handler = new Handler();

    private TextView titleView, currentTimeView;
    /**
     * Flipped by the blinker on each run, so the current-time view alternates between visible and
     * invisible.
     */
    private boolean titleBlinkVisible = false;
    /**
     * Kept even when no title view exists, so onSaveInstanceState can persist the last status or
     * error text and onCreate can show it again.
     */
    private String statusText;
    private SeekBar seekBar;

    /**
     * Updated by onToolbarSwatchReady from the swatch's primary color.
     */
    private int toolbarColor;

    /**
     * Each run flips visibility: starting with titleBlinkVisible false, the first run makes the
     * time INVISIBLE and sets the flag true, and the next run makes it VISIBLE and sets the flag
     * false.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            //toggle visibility of "current time" text view
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleBlinkVisible ?
                        View.VISIBLE : View.INVISIBLE);
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    //updates seek bar and current time while playing
    private Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            // Reads the position from the service, shows it on the seek bar and as text, and
            // reposts itself while the service is playing, so the loop ends on its own once
            // playback stops or no service or seek bar is present.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 still goes to the seek bar unchanged, but the text shows
                    // "0:00" instead of formatting -1.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        showCurrentTime(timeText(position));
                    } else {
                        seekBar.setProgress(position);
                        showCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Reposted once per second (1000 ms) on the seek bar's queue, only while
                        // the service reports it is playing.
                        seekBar.postDelayed(Audio227583.this.positionUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Taken from the launching intent's "AutoPlayTrack" extra; -1 means no specific track. It is
     * used once and then reset, and it takes priority over autoPlayOnStart.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * Reads the mode stored under REPEAT_MODE in the shared preferences file that setRepeatMode
     * writes, defaulting to OFF. The fallbacks to the playlist, then the service, then OFF apply
     * only when getSharedPreferences returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs =
            getSharedPreferences("com.lanvotix.alfiyahmp3full.SoundBoardActivity", MODE_PRIVATE);
        if (prefs != null) {
            // valueOf throws IllegalArgumentException if the stored string is not the name of a
            // RepeatMode constant.
            repeatMode = Playlist.RepeatMode.valueOf(
                prefs.getString(REPEAT_MODE,
                Playlist.RepeatMode.OFF.name()));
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
     * Returns SEQUENTIAL as set on its first line; expandPlaylist, onCreate and the playlist
     * receiver stamp this value onto every playlist they build or receive.
     */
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
     * Stores the first fully visible row under "listIndex" in this activity's private preferences,
     * and refreshPlaylistView scrolls back to it. NO_POSITION, which the layout manager returns
     * for an empty list or when no row is fully visible, is saved as 0.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int firstPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstPosition == RecyclerView.NO_POSITION) {
                firstPosition = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", firstPosition);
                    // commit writes synchronously, so the value is on disk before a later refresh
                    // reads it.
                    prefsEditor.commit();
                }
            }
        }
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    protected boolean isDetailActivity() {
        return false;
    }

    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Asks the shared parentChecker whether a parent screen can be reached, passing the key
     * "material".
     */
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected void onToolbarSwatchReady(int primary, int secondary) {
        // A primary value of 0xffffffff is ignored, which keeps the previous toolbarColor.
        if (primary != 0xffffffff) {
            toolbarColor = primary;
        }
    }

    //load ads
    public void onDelayedAdLoad() {
        // Runs the base class's delayed ad load first, then loads a content ad into
        // contentAdLayout.
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio227583_activity_title);
    }

    protected String getActivityTypeForAnalytics() {
        return "Soundboard";
    }

    /**
     * Produces "soundboard_event": the lower-cased activity type followed by "_event".
     */
    private static String analyticsEventName() {
        return "Soundboard".toLowerCase() + "_event";
    }

    /**
     * Sends a LOAD request for "Audio227583_playlist.json" to the playlist manager service
     * together with the largest acceptable file age. The replies handled for it are the
     * PLAYLIST_LOADED, PLAYLIST_NOT_LOADED and ERROR broadcasts in PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent =
            new Intent("com.lanvotix.alfiyahmp3full.Audio227583.PlaylistManager.action.LOAD",
            null, this, Audio227583_PlaylistManager.class);
        intent.putExtra("com.lanvotix.alfiyahmp3full.PlaylistManager.extra.FILENAME",
            "Audio227583_playlist.json");
        intent.putExtra("com.lanvotix.alfiyahmp3full.PlaylistManager.extra.MAX_AGE_MILLISECS",
            maxAgeMillis);
        startService(intent);
    }

    /**
     * Builds an empty playlist that holds only the key, modes and owner class, and publishes it
     * through the manager's static setCurrentPlaylist. It then sends an EXPAND request naming the
     * four resource arrays from which the manager fills that playlist, and asks the manager to
     * save the playlist file afterwards.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
            "com.lanvotix.alfiyahmp3full.Audio227583.PlaylistManager.action.EXPAND",
            null, getApplicationContext(), Audio227583_PlaylistManager.class);
        Playlist.PlaylistBuilder builder =
            new Playlist.PlaylistBuilder(this);
        builder.key =
            "Audio227583/playlist_682093_673461_227583";
        builder.expansionMode = Playlist.ExpansionMode.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        // The playlist is published before startService, so the static slot already holds it when
        // the request is sent.
        Audio227583_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.lanvotix.alfiyahmp3full.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio227583_track_files);
        intent.putExtra("com.lanvotix.alfiyahmp3full.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio227583_track_titles);
        intent.putExtra("com.lanvotix.alfiyahmp3full.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio227583_track_descriptions);
        intent.putExtra("com.lanvotix.alfiyahmp3full.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio227583_track_types);
        intent.putExtra("com.lanvotix.alfiyahmp3full.PlaylistManager.extra.FILENAME",
            "Audio227583_playlist.json");
        intent.putExtra("com.lanvotix.alfiyahmp3full.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        //start progress after ready
        startRefreshProgress();
    }

    /**
     * Hands the current playlist to the manager through the static slot and asks it to write
     * "Audio227583_playlist.json"; onStop and the PLAYLIST_LOADED handler call it.
     */
    private void savePlaylistFile() {
        Intent intent = new Intent(
            "com.lanvotix.alfiyahmp3full.Audio227583.PlaylistManager.action.SAVE",
            null, this, Audio227583_PlaylistManager.class);
        intent.putExtra("com.lanvotix.alfiyahmp3full.PlaylistManager.extra.FILENAME",
            "Audio227583_playlist.json");
        Audio227583_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Collapses the refresh action view and clears the deferred flag, so onCreateOptionsMenu will
     * not restart the progress later.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshProgressActive = false;
    }

    /**
     * When the refresh item exists, its action view is expanded now and nothing is deferred;
     * otherwise refreshProgressActive records the request, and onCreateOptionsMenu calls this
     * method again once the item has been found.
     */
    private void startRefreshProgress() {
        if (refreshMenuItem != null) {
            //start progress
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshProgressActive = false;
        } else {
            refreshProgressActive = true;
        }
    }

    private static String timeText(int time) {
        return TimeFormatter.format(time);
    }

    /**
     * Looks up the time_current view only on the first call, keeps it, and skips silently when the
     * layout has no such view.
     */
    private void showCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * The text is stored before the view lookup, so it survives for onSaveInstanceState even when
     * no title view is found. playTrack and onStop null titleView, which forces a fresh lookup
     * here.
     */
    private void showStatusText(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * API level 23 and above need the user's explicit write-settings grant, checked with
     * Settings.System.canWrite; older levels always return true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Records the request, then asks the user for confirmation; OK opens the system write-settings
     * screen for this package. Cancel, back, or any button other than OK clears the pending
     * request, so onActivityResult has nothing to resume.
     */
    private void ensureWriteSettingsAndSet(int type, int index) {
        //store these so we know what to re-try if
        //the user grants the permission
        permissionRequestCode = type;
        pendingTrackIndex = index;
        showConfirmDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                switch (id) {
                case DialogInterface.BUTTON_POSITIVE:
                    Intent intent =
                        new Intent(Settings.
                        ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse(
                        "package:com.lanvotix.alfiyahmp3full"));
                    // Request code 50 must match the case in onActivityResult, which resumes the
                    // pending request.
                    startActivityForResult(intent, 50);
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                default:
                    permissionRequestCode = -1;
                    pendingTrackIndex = -1;
                    break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * The same listener serves both buttons and tells them apart by the id it receives
     * (BUTTON_POSITIVE or BUTTON_NEGATIVE); dismissing with back or outside the dialog goes to
     * cancelListener instead.
     */
    private void showConfirmDialog(String message,
        DialogInterface.OnClickListener listener,
        DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder =
            new AlertDialog.Builder(this);
        builder.setMessage(message).
            setPositiveButton(android.R.string.ok, listener).
            setNegativeButton(android.R.string.cancel, listener).
            setOnCancelListener(cancelListener).
            create().
            show();
    }

    /**
     * Decides whether the ringtone entry is offered and whether setAsSound accepts a ringtone. A
     * missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE gives false, and
     * GSM, CDMA and any other phone type give true.
     */
    private boolean hasPhoneService() {
        boolean hasPhone = false;
        TelephonyManager telMan = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        if (telMan == null) {
            //err on the side of caution
            return true;
        }
        int type = telMan.getPhoneType();
        switch (type) {
        case TelephonyManager.PHONE_TYPE_NONE:
            hasPhone = false;
            break;
        case TelephonyManager.PHONE_TYPE_GSM:
        case TelephonyManager.PHONE_TYPE_CDMA:
        default:
            hasPhone = true;
            break;
        }
        return hasPhone;
    }

    private ServiceConnection playbackConnection = new ServiceConnection() {

        // Reconciles the two playlists. If the service has no playlist or an empty one, the
        // activity's playlist is given to it. If both hold the same playlist, the activity adopts
        // the service's instance along with its current track, and the adapter is told. A
        // different playlist already in the service is left alone.
        public final void onServiceConnected(ComponentName className,
            IBinder service) {
            //get the service
            audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
            //set bound flag
            serviceBound = true;

            if ((playlist != null) && (audioService != null)) {
                Playlist destPlaylist = audioService.getPlaylist();
                if ((destPlaylist == null) ||
                    (destPlaylist.size() == 0)) {
                    //service doesn't already have a playlist;
                    //allow the window to provide the playlist
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(destPlaylist)) {
                    //window and service point at same playlist;
                    //allow the service to provide its playlist
                    playlist = destPlaylist;
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);

                    //notify adapter that playlist has changed
                    PlaylistAdapter adapter =
                        (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(destPlaylist);
                    }
                }

                // Playback starts only if the service is stopped, or is paused on a different
                // playlist. For example, a pause on this same playlist gives false, so the user's
                // paused track is not replaced. By this point playlist may already be the
                // service's instance.
                boolean needPlay = audioService.isStopped()
                        || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
                // Both autoplay flags are cleared even when needPlay is false, so
                // refreshPlaylistView will not start playback a second time.
                if (autoPlayTrackIndex >= 0) {
                    //play specific track
                    if (needPlay)
                        playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayOnStart = false;
                } else if (autoPlayOnStart) {
                    //play first track
                    if (needPlay)
                        playTrack(0);
                    autoPlayOnStart = false;
                }
            }
        }

        // Only the flag is cleared; audioService keeps its reference until onDestroy.
        public final void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        // On each connection the cache service switches to "audio_cache.dat" and then loads
        // "Audio227583_cache.dat"; the switch comes first, before the per-activity cache file is
        // loaded.
        public final void onServiceConnected(ComponentName className,
            IBinder service) {
            //get the service
            audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
            //set bound flag
            cacheServiceBound = true;

            //set cache files
            audioCacheService.switchCache("audio_cache.dat");
            audioCacheService.loadCache("Audio227583_cache.dat");
        }

        public final void onServiceDisconnected(ComponentName arg0) {
            cacheServiceBound = false;
            pendingTask = null;
        }
    };

    /**
     * Marks the track as current in the playlist, then plays it through the service using the row
     * item from the adapter. With no service or no such row, only the current index changes. When
     * not yet bound, the same play intent is also used to bind, so a later connection sets
     * audioService.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter =
            (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem)adapter.getItem(index);
        }
        if ((item != null) && (audioService != null)) {
            //stop anything currently playing;
            //set playlist and start playback again
            audioService.setPlaylist(playlist);
            audioService.playerType = 1;
            audioService.setAutoPlay(false);
            Intent intent =
                new Intent(audioService.getPlayAction(),
                null, this, audioService.getClass());
            intent.putExtra(
                "com.lanvotix.alfiyahmp3full.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the cached title view forces showStatusText to find the view again.
            titleView = null;

            if (!serviceBound) {
                serviceStartRequested = true;
                bindService(intent, playbackConnection, BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Expects a RingtoneManager type, not a DOWNLOAD_SET_AS_* code. For example,
     * DOWNLOAD_SET_AS_ALARM is 3 while TYPE_ALARM is 4, and soundTypeName would throw on 3.
     * External storage must be mounted, the index must be valid, and the item must not be a live
     * stream; a ringtone also needs phone service. When these hold, SetRingtoneService gets the
     * item, its folder and the type. Every refusal shows a long toast.
     */
    private void setAsSound(int index, int type) {
        String state;
        state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            //external storage available;
            //check for null playlist and get current item
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    //OK; can't set for live stream
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(
                            R.string.unable_to_set_live_stream,
                            soundTypeName(type)),
                            Toast.LENGTH_LONG).show();
                    } else if ((!hasPhoneService()) &&
                        (type == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.
                            unable_to_set_ringtone_on_wifi, Toast.
                            LENGTH_LONG).show();
                    } else {
                        //start service
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        // The AudioItem goes in as an extra, so it must be Parcelable or
                        // Serializable for the intent to carry it.
                        intent.putExtra("com.lanvotix.alfiyahmp3full.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.lanvotix.alfiyahmp3full.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                        intent.putExtra("com.lanvotix.alfiyahmp3full.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(
                R.string.unable_to_set_no_external_storage,
                soundTypeName(type)),
                Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM to display strings and throws
     * IllegalArgumentException for any other value; setAsSound calls it only when building its
     * refusal messages.
     */
    private String soundTypeName(int type) {
        String message = null;
        switch (type) {
        case RingtoneManager.TYPE_RINGTONE:
            message = getString(R.string.ringtone);
            break;

        case RingtoneManager.TYPE_NOTIFICATION:
            message = getString(R.string.notification_sound);
            break;

        case RingtoneManager.TYPE_ALARM:
            message = getString(R.string.alarm_sound);
            break;

        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }

        return message;
    }

    /**
     * Records the request before checking WRITE_EXTERNAL_STORAGE. Without the permission, a
     * rationale dialog or a direct system request follows, and the result comes back in
     * onRequestPermissionsResult. With the permission, the DOWNLOAD_SET_AS_* code becomes its
     * RingtoneManager type, setAsSound runs at once, and the pending state is cleared.
     */
    private void ensureStoragePermissionAndSet(int type, int index) {
        permissionRequestCode = type;
        pendingTrackIndex = index;
        if (ContextCompat.checkSelfPermission(this,
            android.Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
            PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        switch (id) {
                        case DialogInterface.BUTTON_POSITIVE:
                            //request permission
                            ActivityCompat.requestPermissions(Audio227583.this,
                                new String[]{
                                android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                permissionRequestCode);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            permissionRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                //ask for permission immediately
                ActivityCompat.requestPermissions(this,
                    new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    type);
            }
        } else {
            //set as ringtone/notification/alarm
            switch (type) {
            case DOWNLOAD_SET_AS_RINGTONE:
                setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                break;

            case DOWNLOAD_SET_AS_NOTIFICATION:
                setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case DOWNLOAD_SET_AS_ALARM:
                setAsSound(index, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
            }

            //clear pending track
            permissionRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Request code 50 comes back from the write-settings screen. resultCode is not consulted;
     * canWrite is checked directly. If the grant is now present and a request is pending, the flow
     * continues with the storage-permission step, which may prompt again; otherwise the pending
     * request is dropped.
     */
    protected void onActivityResult(
        int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
        case 50:
            if (canWriteSettings()) {
                if ((permissionRequestCode != -1) &&
                    (pendingTrackIndex != -1)) {
                    ensureStoragePermissionAndSet(permissionRequestCode,
                        pendingTrackIndex);
                }
            } else {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
            break;
        default:
            break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Request codes 1, 2 and 3 are the DOWNLOAD_SET_AS_* codes. Only the first grant result is
     * checked, and an empty array, which the system delivers for an interrupted request, does
     * nothing. Every path, including codes passed to super, ends by clearing the pending request.
     */
    @Override
    public void onRequestPermissionsResult(
        int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
        case DOWNLOAD_SET_AS_RINGTONE:
            if (grantResults.length > 0 &&
                grantResults[0] ==
                PackageManager.PERMISSION_GRANTED) {
                setAsSound(pendingTrackIndex,
                    RingtoneManager.TYPE_RINGTONE);
            }
            break;

        case DOWNLOAD_SET_AS_NOTIFICATION:
            if (grantResults.length > 0 &&
                grantResults[0] ==
                PackageManager.PERMISSION_GRANTED) {
                setAsSound(pendingTrackIndex,
                    RingtoneManager.TYPE_NOTIFICATION);
            }
            break;

        case DOWNLOAD_SET_AS_ALARM:
            if (grantResults.length > 0 &&
                grantResults[0] ==
                PackageManager.PERMISSION_GRANTED) {
                setAsSound(pendingTrackIndex,
                    RingtoneManager.TYPE_ALARM);
            }
            break;

        default:
            super.onRequestPermissionsResult(
                requestCode, permissions, grantResults);
            break;
        }

        //reset state
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    //for SetRingtoneService broadcasts
    public class SetRingtoneReceiver
        extends BroadcastReceiver {

        /**
         * This receiver is registered in onStart for the RINGTONE_SET and ERROR actions of
         * SetRingtoneService and unregistered in onStop.
         */
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.lanvotix.alfiyahmp3full.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.lanvotix.alfiyahmp3full.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    //hands a newly obtained playlist to the playback service,
    //keeping the service's current track position
    private void setServicePlaylist(Playlist list) {
        // Does nothing unless both a service and a list exist. If the service has no playlist, the
        // list is set as is. Otherwise, when destPlaylist.matches(playlist) is false, the list
        // must be the same playlist per isSamePlaylist or the method returns without touching the
        // service. The service's saved position is then copied and the list is installed.
        if ((audioService != null) && (list != null)) {
            Playlist destPlaylist = audioService.getPlaylist();
            if (destPlaylist != null) {
                Playlist.prepare();
                if (!destPlaylist.matches(playlist)) {
                    if (!destPlaylist.isSamePlaylist(list)) {
                        return;
                    }
                    // The service's current index is kept only if it points at the service's
                    // current item. Otherwise that item is looked up in the new list, by item and
                    // then by uri. For example, a service index of -1 with the current item's uri
                    // at position 5 of the new list gives 5; an unknown item gives -1, which is
                    // not applied.
                    int trackIndex =
                        destPlaylist.getCurrentIndex();
                    if ((trackIndex == -1) ||
                        !AudioItem.areSame(destPlaylist.getItem(trackIndex),
                        audioService.getCurrentItem())) {
                        AudioItem track = audioService.getCurrentItem();
                        if (track != null) {
                            trackIndex = list.indexOf(track);
                            if (trackIndex == -1) {
                                trackIndex = list.indexOfUri(track.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    if (list.isValidIndex(trackIndex)) {
                        list.setCurrentIndex(trackIndex);
                    }
                }
                // The saved position is copied whenever the service already had a playlist, even
                // when the current index was left as it was.
                list.savedPosition = audioService.getSavedPosition();
            }

            //set new playlist on AudioService
            audioService.setPlaylist(list);
            audioService.playerType = 1;
        }
    }

    //for PlaylistManager broadcasts
    public class PlaylistManagerReceiver
        extends BroadcastReceiver {

        /**
         * LOADED and EXPANDED both install the manager's playlist with the persisted modes, pass
         * it to the service, redraw the list, and set it on the service again when it counts as
         * playing. LOADED also saves the file. EXPANDED stops the refresh progress, because its
         * request already asked the manager to save after expanding. NOT_LOADED falls back to
         * expanding.
         */
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean playing;
            if ("com.lanvotix.alfiyahmp3full.Audio227583.PlaylistManager.broadcast.PLAYLIST_LOADED".
                equals(action)) {
                // Computed before the field is replaced: it is true when the service exists and
                // either holds no playlist or holds the same playlist as the old value of the
                // field.
                playing =
                    (audioService != null) &&
                    ((audioService.getPlaylist() == null) ||
                    audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // A null result leaves the field and the view unchanged, with no save and no
                // hand-off to the service.
                Playlist list = Audio227583_PlaylistManager.getCurrentPlaylist();
                if (list != null) {
                //was able to deserialize the playlist
                playlist = list;

                playlist.repeatMode = repeatMode;
                playlist.shuffleMode = shuffleMode;

                setServicePlaylist(playlist);

                refreshPlaylistView();

                //save playlist to file
                savePlaylistFile();

                if (playing) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                }
                }
            } else if ("com.lanvotix.alfiyahmp3full.Audio227583.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".
                equals(action)) {
                //expand playlist
                expandPlaylist();
            } else if ("com.lanvotix.alfiyahmp3full.Audio227583.PlaylistManager.broadcast.PLAYLIST_EXPANDED".
                equals(action)) {
                // Uses the same sequence as PLAYLIST_LOADED without saving; the refresh progress
                // is stopped even when no playlist was delivered.
                playing =
                    (audioService != null) &&
                    ((audioService.getPlaylist() == null) ||
                    audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist list = Audio227583_PlaylistManager.getCurrentPlaylist();
                if (list != null) {
                //was able to deserialize the playlist
                playlist = list;

                playlist.repeatMode = repeatMode;
                playlist.shuffleMode = shuffleMode;

                setServicePlaylist(playlist);

                refreshPlaylistView();

                if (playing) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                }
                }

                //stop refresh progress
                stopRefreshProgress();
            } else if ("com.lanvotix.alfiyahmp3full.Audio227583.PlaylistManager.broadcast.PLAYLIST_SAVED".
                equals(action)) {
                //do nothing
            } else if ("com.lanvotix.alfiyahmp3full.Audio227583.PlaylistManager.broadcast.ERROR".
                equals(action)) {
                String statusString = intent.getStringExtra(
                    "com.lanvotix.alfiyahmp3full.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status =
                        PlaylistStatus.valueOf(statusString);
                    switch (status) {
                    case ERROR_LOADING:
                    case ERROR_SAVING:
                        break;

                    // Only a failed expansion ends the refresh progress; load and save errors are
                    // ignored here.
                    case ERROR_EXPANDING:
                        //stop refresh progress
                        stopRefreshProgress();
                        break;

                    default:
                        break;
                    }
                }
            }
        }
    }

    //for AudioService broadcasts
    public class AudioServiceReceiver
        extends BroadcastReceiver {

        /**
         * Broadcasts are ignored unless the service is holding this activity's playlist, so
         * playback from another list does not move this seek bar or these rows. STATE_CHANGED
         * redraws every row, POSITION_CHANGED moves the seek bar and time text, and ERROR puts the
         * message in the title area.
         */
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlaylistPlaying()) {
                return;
            }

            if ("com.lanvotix.alfiyahmp3full.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra(
                    "com.lanvotix.alfiyahmp3full.extra.STATE");
                intent.getIntExtra(
                    "com.lanvotix.alfiyahmp3full.extra.PLAYER_TYPE", 0);

                //update display
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.lanvotix.alfiyahmp3full.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    //get position from intent
                    int seekPosition =
                        intent.getIntExtra("com.lanvotix.alfiyahmp3full.extra.SEEK_POSITION", 0);

                    //update seek bar
                    seekBar.setProgress(seekPosition);
                    showCurrentTime(timeText(seekPosition));
                }
            } else if ("com.lanvotix.alfiyahmp3full.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                //nothing to do
            } else if ("com.lanvotix.alfiyahmp3full.broadcast.TRACK_CHANGED".equals(action)) {
                //nothing to do
            } else if ("com.lanvotix.alfiyahmp3full.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra(
                    "com.lanvotix.alfiyahmp3full.extra.ERROR_MESSAGE");
                // A missing message leaves the title text unchanged.
                if (statusString != null) {
                    //show error in title area
                    showStatusText(statusString);
                }
            }
        }
    }

    //for AudioCacheService broadcasts; nothing to do
    public class AudioCacheServiceReceiver
        extends BroadcastReceiver {

        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reconciles the cache service's record of each playlist track with the files on disk, in the
     * background, and reports whether anything changed so onPostExecute can redraw the rows. The
     * activity field must be set before execute, because doInBackground dereferences it without a
     * null check.
     */
    final class CacheSyncTask
        extends AsyncTask {

        Audio227583 activity;

        protected final void onCancelled() {

        }

        /**
         * Two loops share the file checks. With a service, queued downloads are also restarted,
         * rows left PLAYING or STREAMING are marked STOPPED, and the row of the track being played
         * is marked PLAYING, STREAMING or PAUSED. Without a service, only the file-backed
         * availability is corrected.
         */
        protected final Object doInBackground(Object[] args) {
            boolean playlistChanged = false;
            if ((activity.playlist != null) &&
                (activity.audioCacheService != null)) {
                //synchronize current playlist with files
                //in the cache directory

                //get network state
                boolean networkAllowed = NetworkState.isAvailable();
                boolean queuingAllowed = NetworkState.isConnected();

                if (activity.audioService != null) {
                    //get current item
                    boolean playing =
                        activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = playing ?
                        activity.audioService.getCurrentItem() :
                        AudioItem.empty();

                    //loop through all tracks
                    int trackCount = activity.playlist.size();
                    // The loop stops early once cancel is requested, for example by onStop.
                    for (int track = 0;
                        (track < trackCount) && (!isCancelled());
                        ++track) {
                        AudioItem item = activity.playlist.getItem(track);
                        if (item != null) {
                            String uri = item.uri;
                            boolean itemPlaying = item.matches(currentItem);

                            //synchronize cache state with files
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // An item recorded as available keeps that state only if a
                                // non-empty cached file name exists on disk; otherwise it is
                                // marked unavailable and the rows are redrawn.
                                if (cacheItem.available) {
                                    Boolean recovered = false;
                                    if (networkAllowed &&
                                        (activity.audioCacheService != null)) {
                                        String escapedUri = cacheItem.fileName;
                                        if ((escapedUri != null) &&
                                            (escapedUri.length() > 0)) {
                                            recovered = new File(activity.audioCacheService.getFilePath(escapedUri)).
                                                exists();
                                        }
                                    }
                                    //don't have file cached;
                                    //make sure no stale cacheItem backing object
                                    if (!recovered) {
                                        activity.audioCacheService.setAvailable(uri, false);
                                        playlistChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    Boolean recovered = false;
                                    if (networkAllowed &&
                                        (activity.audioCacheService != null)) {
                                        String escapedUri = cacheItem.fileName;
                                        if ((escapedUri != null) &&
                                            (escapedUri.length() > 0)) {
                                            recovered = new File(activity.audioCacheService.getFilePath(escapedUri)).
                                                exists();
                                        }
                                    }
                                    if (recovered) {
                                        activity.audioCacheService.setAvailable(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    playlistChanged = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items are re-enqueued only while
                                // NetworkState.isConnected() is true, and only if they are
                                // downloadable and not live streams.
                                if (queuingAllowed &&
                                    (state == CacheItem.CacheState.QUEUED)) {
                                    //queue this item
                                    if (item.isDownloadable()) {
                                        if (!item.type.isLiveStream()) {
                                            activity.audioCacheService.enqueueDownload(item.uri);
                                        }
                                    }
                                } else if (((state == CacheItem.CacheState.PLAYING) ||
                                    (state == CacheItem.CacheState.STREAMING)) &&
                                    ((!playing) || (!itemPlaying))) {
                                    //we are stopped now;
                                    //make sure the icon shows that
                                    activity.audioCacheService.setStatus(uri,
                                        CacheItem.CacheState.STOPPED);
                                    playlistChanged = true;
                                }
                            }
                            // The played track's state comes from the service even when the cache
                            // has no entry for it; a stopped service leaves the row as it is.
                            if (playing && itemPlaying) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        //streaming
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        //playing
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    playlistChanged = true;
                                } else if (activity.audioService.isPaused()) {
                                    //paused
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    playlistChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service, continue skips rows whose file state is already
                    // consistent, so playlistChanged becomes true only when setAvailable or
                    // setStatus was called.
                    int trackCount = activity.playlist.size();
                    for (int track = 0;
                        (track < trackCount) && (!isCancelled());
                        ++track) {
                        AudioItem item = activity.playlist.getItem(track);
                        if (item != null) {
                            String uri = item.uri;

                            //synchronize cache state with files
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.available) {
                                    Boolean recovered = false;
                                    if (networkAllowed &&
                                        (activity.audioCacheService != null)) {
                                        String escapedUri = cacheItem.fileName;
                                        if ((escapedUri != null) &&
                                            (escapedUri.length() > 0)) {
                                            recovered = new File(activity.audioCacheService.getFilePath(escapedUri)).
                                                exists();
                                        }
                                    }
                                    //don't have file cached;
                                    //make sure no stale cacheItem backing object
                                    if (!recovered) {
                                        activity.audioCacheService.setAvailable(uri, false);
                                    } else {
                                        //nothing to do
                                        continue;
                                    }
                                } else if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    //nothing to do
                                    continue;
                                } else {
                                    Boolean recovered = false;
                                    if (networkAllowed &&
                                        (activity.audioCacheService != null)) {
                                        String escapedUri = cacheItem.fileName;
                                        if ((escapedUri != null) &&
                                            (escapedUri.length() > 0)) {
                                            recovered = new File(activity.audioCacheService.getFilePath(escapedUri)).
                                                exists();
                                        }
                                    }
                                    if (recovered) {
                                        activity.audioCacheService.setAvailable(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                playlistChanged = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                if (activity.audioCacheService != null) {
                }
            }

            // Returned as a Boolean object because the raw AsyncTask type passes results as
            // Object.
            return new Boolean(playlistChanged);
        }

        /**
         * Runs on the UI thread; a cancelled task changes nothing, and the whole adapter is
         * refreshed rather than single rows.
         */
        protected final void onPostExecute(Object status) {
            if (!isCancelled()) {
                Boolean playlistChanged = (Boolean)status;
                if (playlistChanged &&
                    (activity.recyclerView != null)) {
                    //update UI of track rows
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * True when the service exists and holds the same playlist as the activity per isSamePlaylist;
     * it does not check whether audio is actually playing.
     */
    private boolean isPlaylistPlaying() {
        return (audioService != null) &&
            (playlist != null) &&
            playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * The adapter is created on the first call and only given the new playlist afterwards. The
     * list then scrolls to the position saved under "listIndex". Finally the same autoplay rule as
     * onServiceConnected runs, so whichever of the two sees both a playlist and a service first
     * starts playback.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            //don't do anything
            return;
        } else if (recyclerView.getAdapter() == null) {
            //create adapter if it's not already there
            recyclerView.setAdapter(new PlaylistAdapter(
                this, this, this, playlist,
                R.layout.audio_list_row_audio227583));
        } else {
            //set the latest playlist on the adapter
            PlaylistAdapter adapter =
                (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        //scroll to last scroll position
        SharedPreferences prefs =
            getPreferences(MODE_PRIVATE);
        // Missing preferences or a missing layout manager skip the scroll; a missing key scrolls
        // to row 0.
        if (prefs != null) {
            int firstCompletelyVisibleItemPosition =
                prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(
                    firstCompletelyVisibleItemPosition);
            }
        }

        if ((playlist != null) && (audioService != null)) {
            //start playing after obtaining playlist,
            //if appropriate
            if (autoPlayTrackIndex >= 0) {
                //play specific track
                boolean alreadyPlaying =
                    playlist.isSamePlaylist(audioService.getPlaylist());
                // For example, a service stopped after an earlier session plays the requested
                // track, while a service paused on this same playlist keeps its paused track.
                if (audioService.isStopped() ||
                    (audioService.isPaused() && !alreadyPlaying)) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
                autoPlayOnStart = false;
                // Returning here skips the autoPlayOnStart branch, so a specific track wins over
                // starting at the first one.
                return;
            }

            if (autoPlayOnStart) {
                //determine if we are already playing,
                //or if we are idle; if so, start from beginning
                boolean alreadyPlaying =
                    playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                    (audioService.isPaused() && !alreadyPlaying)) {
                    playTrack(0);
                }
                autoPlayOnStart = false;
            }
        }
    }

    /**
     * Applies the mode to the service and the playlist when they exist, then persists it in the
     * same preferences file and key that getRepeatMode reads. A null or empty message shows no
     * toast; the options menu passes null, while the repeat indicator passes a description.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs =
            getSharedPreferences("com.lanvotix.alfiyahmp3full.SoundBoardActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(REPEAT_MODE, repeatMode.name());
                prefsEditor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            if (message != null) {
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

    /**
     * Builds the list view, restores saved dialog and progress state, and reads the autoplay
     * extras. It then either asks the playlist manager to load an expandable playlist or builds a
     * fixed one from resources. Finally it records the display rotation that onPause compares
     * against.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //get local broadcast manager
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio227583_activity_title);

        // recyclerView and layoutManager are set up before any path below can call
        // refreshPlaylistView, which would return early without them.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        //get theme ID
        if (themeId == -1) {
            themeId = AppInfo.getAppIconId(this);
        }

        boolean restored = false;
        if (savedInstanceState != null) {
            showingTrackInfo =
                savedInstanceState.getBoolean("ShowingTrackInfo");
            // The bundle keys here must match those written in onSaveInstanceState, including
            // "LastBad7Html".
            lastBadHtml =
                savedInstanceState.getString("LastBad7Html");
            pendingTrackItem =
                (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            // Only a saved in-flight track-info request counts as restored; it makes loadPlaylist
            // accept no file age.
            if (pendingTrackItem != null) {
                restored = true;
            }
            trackInfoTitle =
                savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum =
                savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist =
                savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear =
                savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast =
                savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription =
                savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY =
                savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                showStatusText(statusText);
            }

            // Restores a refresh progress that was requested before the menu existed, so
            // onCreateOptionsMenu can start it.
            refreshProgressActive =
                savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction =
                savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable =
                savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        //get playback configuration from extras
        Intent intent = getIntent();
        if (intent != null) {
            // A missing extra gives -1, meaning no specific track.
            autoPlayTrackIndex =
                intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification =
                intent.getBooleanExtra("fromNotification", false);
        }

        // For example, a launch from the app list gives true, a launch carrying fromNotification
        // gives false, and recreation with a saved bundle gives false.
        autoPlayOnStart = ((savedInstanceState == null) &&
            (!fromNotification));
        // While the manager is already loading, this activity does not start another load;
        // PlaylistManagerReceiver receives the result of the one in progress.
        if (!Audio227583_PlaylistManager.isLoading(this)) {
            //check whether tracks are expandable
            playlistExpandable =
                Playlist.isExpandable(this,
                R.array.Audio227583_track_types,
                R.array.Audio227583_track_files);
            if (playlistExpandable) {
            needRefreshAction = true;
            // The maximum file age is 0 when restoring or showing track info, otherwise 100 × 864
            // × 1000 = 86,400,000 ms, which is 24 hours.
            loadPlaylist((restored || showingTrackInfo) ?
                0
                : (100L * 864L * 1000L));
            } else {
            //playlist is not expandable
            Playlist.PlaylistBuilder builder =
                new Playlist.PlaylistBuilder(this);
            builder.key =
                "Audio227583/playlist_682093_673461_227583";
            // A fixed playlist is built directly from the four resource arrays and shown at once,
            // without a manager round trip.
            Playlist.PlaylistBuilder resourceBuilder =
                builder.fromResources(this,
                R.array.Audio227583_track_files,
                R.array.Audio227583_track_titles,
                R.array.Audio227583_track_descriptions,
                R.array.Audio227583_track_types);
            resourceBuilder.expansionMode = Playlist.ExpansionMode.MANUAL;
            resourceBuilder.shuffleMode = getShuffleMode();
            resourceBuilder.repeatMode = getRepeatMode();
            resourceBuilder.ownerClassName = getClass().getName();
            playlist = resourceBuilder.build();
            refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                // Only a fresh launch recomputes these values; after recreation they come from the
                // bundle.
                playlistExpandable =
                    Playlist.isExpandable(this,
                    R.array.Audio227583_track_types,
                    R.array.Audio227583_track_files);
                needRefreshAction = playlistExpandable;
            }
            // If an expansion is already running, its progress indicator is resumed; the receiver
            // stops it when the expansion finishes.
            if (Audio227583_PlaylistManager.isExpanding(this)) {
                //start progress
                startRefreshProgress();
            }
        }

        //set volume control stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        //start Ad loading
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        //init last state; allow possible sensor
        //rotation changes to force recreation of activity without
        //stopping playback
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).
            getDefaultDisplay();
        // The rotation at creation lets onPause tell a rotation-driven recreation from leaving the
        // screen.
        if (display != null) {
            rotationAtCreate = display.getRotation();
        }
    }

    /**
     * Binds the soundboard playback service, asking for player type 1, unless it is already bound
     * or a bind is pending. It also binds the cache service and registers the three local
     * receivers, each created only when its field is null. onStop undoes all of this.
     */
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        //bind to playback service
        if (!serviceBound) {
            if (!serviceStartRequested) {
                serviceStartRequested = true;

                Intent intent =
                    new Intent("com.lanvotix.alfiyahmp3full.soundboard.action.START",
                    null, this, SoundboardService.class);
                intent.putExtra("com.lanvotix.alfiyahmp3full.extra.PLAYER_TYPE",
                    1);
                bindService(intent, playbackConnection, BIND_AUTO_CREATE);
            }
        }

        //bind to cache service
        if (!cacheServiceBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        //set up AudioServiceReceiver
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lanvotix.alfiyahmp3full.broadcast.STATE_CHANGED");
            filter.addAction("com.lanvotix.alfiyahmp3full.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.lanvotix.alfiyahmp3full.broadcast.POSITION_CHANGED");
            filter.addAction("com.lanvotix.alfiyahmp3full.broadcast.TRACK_CHANGED");
            filter.addAction("com.lanvotix.alfiyahmp3full.broadcast.ERROR");
            // CATEGORY_DEFAULT is added to every filter, so the matching broadcasts must carry
            // that category, or no category, to reach these receivers.
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver =
                new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                //register for local broadcasts
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        //set up SetRingtoneReceiver
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lanvotix.alfiyahmp3full.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.lanvotix.alfiyahmp3full.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver =
                new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                //register for local broadcasts
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        //set up PlaylistManagerReceiver
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lanvotix.alfiyahmp3full.Audio227583.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.lanvotix.alfiyahmp3full.Audio227583.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.lanvotix.alfiyahmp3full.Audio227583.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.lanvotix.alfiyahmp3full.Audio227583.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.lanvotix.alfiyahmp3full.Audio227583.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver =
                new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                //register for local broadcasts
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
    }

    /**
     * Runs only for expandable playlists, when the stopped activity comes back. An EXPANDED status
     * expands the playlist again; a SAVED status reloads the file if it is at most 86,400,000 ms
     * (24 hours) old; other statuses keep the current playlist.
     */
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Audio227583_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Saves everything onCreate reads back. The dialog's scroll offset is read from the live
     * scroll view only while track info is showing; otherwise the last stored trackInfoScrollY is
     * not written.
     */
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        //save track state
        if (pendingTrackItem != null) {
            // Written only when a fetch is pending, so a restored bundle without this key leaves
            // restored false in onCreate.
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView =
                    trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshProgressActive);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Saves an expandable playlist unless a save is already running, cancels the cache sync,
     * unbinds both services, unregisters the receivers, drops cached views and stops the refresh
     * progress. serviceStartRequested is reset along with serviceBound, so the next onStart binds
     * again.
     */
    protected void onStop() {
        super.onStop();

        //if the playlist was expandable and has not been saved yet,
        //persist the playlist
        if (playlistExpandable &&
            (!Audio227583_PlaylistManager.isSaving(this))) {
            savePlaylistFile();
        }

        //if we're leaving while in the midst of synchronizing items
        //cancel task
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        //unbind from services
        if (serviceBound) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceStartRequested = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }

        //stop listening for broadcasts
        if (audioServiceReceiver != null) {
            //stop listening for local broadcasts
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            //stop listening for local broadcasts
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            //stop listening for local broadcasts
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cleared so the next lookup finds the views of the current layout.
        titleView = null;
        seekBar = null;

        //stop progress
        stopRefreshProgress();
    }

    /**
     * A playing service is stopped unless the activity is being recreated; the pending track-info
     * fetch is cancelled and references are dropped before the base class finishes.
     */
    protected void onDestroy() {
        //stop playback unless the activity is being recreated
        if ((audioService != null) && !retainingInstance && audioService.isPlaying()) {
            startService(new Intent(audioService.getStopAction(),
                null, this, audioService.getClass()));
        }
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    protected void onResume() {
        super.onResume();
    }

    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * The framework calls this during a configuration change, after onStop and before onDestroy,
     * so setting the flag here keeps onDestroy from stopping playback.
     */
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Called when the user leaves on purpose, for example with the home button; playback is
     * stopped unless the activity is being recreated.
     */
    protected void onUserLeaveHint() {
        //stop playback when leaving,
        //unless the activity is being recreated
        if (audioService != null)
        if (!retainingInstance) {
            if (audioService.isPlaying()) {
                Intent intent =
                    new Intent(audioService.getStopAction(),
                    null, this, audioService.getClass());
                startService(intent);
            }
        }
    }

    /**
     * Stops playback unless the display rotation differs from the one recorded at creation. For
     * example, created at rotation 0 and paused at rotation 0 sends the stop intent, while paused
     * at rotation 1 keeps playing through the recreation. The list position is always saved.
     */
    protected void onPause() {
        super.onPause();

        if (audioService != null) {
        if (audioService.isPlaying()) {
            //stop playback unless the screen was rotated
            Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).
                getDefaultDisplay();
            if (display != null) {
                int rotation = display.getRotation();
                if (rotationAtCreate == rotation) {
                    Intent intent =
                        new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                    startService(intent);
                }
            }
        }
        }

        //save current list position
        saveListPosition();

        // Reset so that only an onRetainCustomNonConfigurationInstance call after this pause can
        // mark the activity as being recreated.
        retainingInstance = false;
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as a row already removed from the adapter, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        analyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // The group id names the action and the item id carries the track position, which
        // onContextItemSelected reads back with getItemId. The ringtone entry also needs phone
        // service, and nothing is added for an invalid position.
        if (playlist != null) {
        if (playlist.isValidIndex(position)) {
            //set header title
            AudioItem item = playlist.getItem(position);
            if (item != null) {
            menu.setHeaderTitle(item.title);
            } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            //set ringtone and notification options
            if ((ringtoneAllowed) && hasPhoneService()) {
            menu.add(DOWNLOAD_SET_AS_RINGTONE, position, 0,
                R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
            menu.add(DOWNLOAD_SET_AS_NOTIFICATION,
                position, 0,
                R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
            menu.add(DOWNLOAD_SET_AS_ALARM,
                position, 0,
                R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
            menu.add(CONTEXT_MENU_SHARE, position, 0,
                R.string.audio_context_menu_share);
            }
        }
        }
    }

    /**
     * The item id is the track position and the group id is the action; an id of -1 goes to the
     * base class. The set-as-sound groups check the write-settings grant first and then storage,
     * and the track-info group opens the progress dialog. Cases that break without handling still
     * reach the final return true.
     */
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent = null;
        int index = item.getItemId();
        if (index != -1) {
        int category = item.getGroupId();
        if (category != CONTEXT_MENU_VIEW_TRACK_INFO) {
        switch (category) {
            case DOWNLOAD_SET_AS_RINGTONE:
        if (ringtoneAllowed) {
            // Without the write-settings grant the request is parked in ensureWriteSettingsAndSet
            // and resumed from onActivityResult.
            if (canWriteSettings()) {
            ensureStoragePermissionAndSet(DOWNLOAD_SET_AS_RINGTONE, index);
        } else {
            ensureWriteSettingsAndSet(DOWNLOAD_SET_AS_RINGTONE, index);
        }
            return true;
        }
        break;

            case DOWNLOAD_SET_AS_NOTIFICATION:
        if (notificationAllowed) {
            if (canWriteSettings()) {
            ensureStoragePermissionAndSet(DOWNLOAD_SET_AS_NOTIFICATION, index);
        } else {
            ensureWriteSettingsAndSet(DOWNLOAD_SET_AS_NOTIFICATION, index);
        }
            return true;
        }
        break;

            case DOWNLOAD_SET_AS_ALARM:
        if (alarmAllowed) {
            if (canWriteSettings()) {
            ensureStoragePermissionAndSet(DOWNLOAD_SET_AS_ALARM, index);
        } else {
            ensureWriteSettingsAndSet(DOWNLOAD_SET_AS_ALARM, index);
        }
            return true;
        }
        break;

            case CONTEXT_MENU_SHARE: {
        if (shareAllowed) {
            if (playlist != null) {
            AudioItem track = playlist.getItem(index);
            if (track != null) {
                // describeTrack wraps the text in the listening_to format; only an empty result
                // falls back to the app's name.
                String title = describeTrack(track);
                if (title.length() == 0) {
                title = getString(R.string.listening_to,
                    AppInfo.getName(this, themeId));
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, title);
            } else {
                Toast.makeText(this,
                    R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
            }
            } else {
            Toast.makeText(this, R.string.error_no_playlist,
                Toast.LENGTH_LONG).show();
            }
            if (intent != null) {
            startActivity(intent);
            return true;
            }
        }
        break;
        }

        case CONTEXT_MENU_PLAY:
        case CONTEXT_MENU_STREAM:
        playTrack(index);

        analyticsEventName();
            getActivityTitleForAnalytics();
        return true;

        case CONTEXT_MENU_STOP_DOWNLOADING: {
        if ((playlist != null) && (audioCacheService != null)) {
        AudioItem track = playlist.getItem(index);
        if (track != null) {
            audioCacheService.cancelDownload(track.uri);
            return true;
        }
        }
        break;
        }

        case CONTEXT_MENU_START_AUTOPLAY_TRACK: {
        if (playlist != null) {
        AudioItem track = playlist.getItem(index);
        if (track != null) {
            //play after it's done downloading
            if (track.isDownloadable()) {
            if (!track.type.isLiveStream()) {
                //not shoutcast stream
                int requestCode =
                IdGenerator.next();
                Playlist list = playlist;
                String title = track.title;

                //get intent to indicate which track to play next
                intent = new Intent(
                "com.lanvotix.alfiyahmp3full.audio.action.PLAY",
                null,
                this,
                AudioService.class);

                //add index
                intent.putExtra("com.lanvotix.alfiyahmp3full.extra.TRACK_INDEX", index);

                //add player type
                intent.putExtra("com.lanvotix.alfiyahmp3full.extra.PLAYER_TYPE", 1);

                //add playlist ID
                if (list != null) {
                intent.putExtra("com.lanvotix.alfiyahmp3full.extra.PLAYLIST_ID", list.id);
                }

                //add PlaylistManager prefix to allow
                //load Intent later
                intent.putExtra("com.lanvotix.alfiyahmp3full.extra.PLAYLIST_MANAGER_PREFIX",
                Audio227583_PlaylistManager.getActionPrefix());

                if ((title != null) && (!title.isEmpty())) {
                intent.putExtra("com.lanvotix.alfiyahmp3full.extra.TITLE", title);
                }

                //get intent to load playlist at that time
                Intent loadIntent =
                Audio227583_PlaylistManager.
                createLoadIntent(this, "Audio227583_playlist.json");
                intent.putExtra("com.lanvotix.alfiyahmp3full.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(this,
                IdGenerator.next(),
                loadIntent, 0));

                PendingIntent audioIntent =
                PendingIntent.
                getService(this, requestCode,
                intent, 0);

                if (audioIntent != null) {
                // With a bound cache service the download is requested directly with the autoplay
                // intent; otherwise a DOWNLOAD intent with AUTOPLAY true carries the same pending
                // intent.
                if (audioCacheService != null) {
                    audioCacheService.download(track.uri,
                    false, true, audioIntent);
                } else {
                    Intent downloadIntent = new Intent(
                    "com.lanvotix.alfiyahmp3full.AudioCache.action.DOWNLOAD",
                    null,
                    getApplicationContext(),
                    AudioCacheService.
                    class);

                    //add the essentials
                    downloadIntent.putExtra("com.lanvotix.alfiyahmp3full.extra.FROM_URI",
                    track.uri);

                    //add a completion task
                    downloadIntent.putExtra("com.lanvotix.alfiyahmp3full.extra.AUTOPLAY", true);
                    downloadIntent.putExtra("com.lanvotix.alfiyahmp3full.extra.AUTOPLAY_INTENT",
                    audioIntent);

                    startService(downloadIntent);
                }

                analyticsEventName();
                getActivityTitleForAnalytics();
                return true;
                }

                // This is reached only when no pending intent was obtained; it still reports the
                // item as handled.
                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                    Toast.LENGTH_LONG).show();
                return true;
            }
            }
        }
        }

        break;
        }

        // Queues the download without playing it; live streams and non-downloadable tracks are
        // skipped.
        case CONTEXT_MENU_BACKGROUND_STREAM: {
        if (playlist != null) {
        AudioItem track = playlist.getItem(index);
        if (track != null) {
            if (track.isDownloadable()) {
            if (!track.type.isLiveStream()) {
                if (audioCacheService != null) {
                audioCacheService.enqueueDownload(track.uri);
                return true;
                } else {
                intent = new Intent(
                    "com.lanvotix.alfiyahmp3full.AudioCache.action.DOWNLOAD",
                    null, getApplicationContext(),
                    AudioCacheService.class);
                //add the essentials
                intent.putExtra("com.lanvotix.alfiyahmp3full.extra.FROM_URI",
                    track.uri);

                //don't autoplay
                intent.putExtra("com.lanvotix.alfiyahmp3full.extra.AUTOPLAY", false);
                startService(intent);

                return true;
                }
            }
            }
        }
        }
        break;
        }

        // Deletes the cached copy through the bound cache service, or sends a DELETE intent when
        // the service is not bound.
        case CONTEXT_MENU_CLEAR_FROM_CACHE: {
        if (playlist != null) {
        AudioItem track = playlist.getItem(index);
        if (track != null) {
            if (audioCacheService != null) {
            audioCacheService.deleteCached(track.uri);
            return true;
            } else {
            intent = new Intent(
                "com.lanvotix.alfiyahmp3full.AudioCache.action.DELETE",
                null, getApplicationContext(),
                AudioCacheService.class);
            intent.putExtra("com.lanvotix.alfiyahmp3full.extra.FROM_URI",
                track.uri);
            startService(intent);

            return true;
            }
        }
        }
        break;
        }

        case CONTEXT_MENU_PAUSE:
        if (audioService != null) {
        // Pause and stop act only on the track that is current in the playlist the service is
        // holding; any other row breaks out, and the method still returns true.
        boolean currentTrack = false;
        if (playlist != null) {
            currentTrack =
            playlist.isSamePlaylist(audioService.getPlaylist());
            currentTrack =
            currentTrack &&
            playlist.isCurrentIndex(index);
        }
        if (currentTrack) {
            //synchronize player and cache states
            audioService.playerType = 1;
            audioService.setAutoPlay(false);

            intent =
            new Intent(
            audioService.getPauseAction(), null, this,
            audioService.getClass());
            startService(intent);
            return true;
        }
        }

        break;

        case CONTEXT_MENU_STOP:
        if (audioService != null) {
        boolean currentTrack = false;
        if (playlist != null) {
            currentTrack =
            playlist.isSamePlaylist(audioService.getPlaylist());
            currentTrack =
            currentTrack &&
            playlist.isCurrentIndex(index);
        }
        if (currentTrack) {
            //synchronize player and cache states
            audioService.playerType = 1;
            audioService.setAutoPlay(false);
            intent =
            new Intent(
            audioService.getStopAction(), null, this,
            audioService.getClass());
            startService(intent);
            return true;
        }
        }
        break;

        // On the current track the service seeks to 0 and the cache progress is reset; on any
        // other track only the cache progress is reset, which requires a bound cache service.
        case CONTEXT_MENU_RESET_PLAYBACK_POSITION:
        if ((audioService != null) && (playlist != null)) {
        boolean reset = false;
        boolean currentTrack =
            playlist.isSamePlaylist(audioService.getPlaylist()) &&
            playlist.isCurrentIndex(index);
        if (currentTrack) {
            audioService.playerType = 1;
            audioService.setAutoPlay(false);
            audioService.seekTo(0);
            if (audioCacheService != null) {
            audioCacheService.setProgress(playlist.getUri(index), 0);
            }
            reset = true;
        } else if (audioCacheService != null) {
            audioCacheService.setProgress(playlist.getUri(index), 0);
            reset = true;
        }
        if (reset) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
            adapter.notifyDataSetChanged();
            return true;
            }
        }
        }
        break;

        default:
        return super.onContextItemSelected(item);
        }
        } else if (playlist != null) {
        // The track is stored for onPrepareDialog, which starts the fetch when the progress dialog
        // is shown.
        AudioItem track = playlist.getItem(index);
        if (track != null) {
            track.type.isLiveStream();
            pendingTrackItem = track;
            showDialog(DIALOG_GET_TRACK_INFO);
        }
        }
        } else {
        //let superclass handle top level category
        return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * The framework keeps each dialog per id once it is created. TRACK_INFO inflates
     * trackInfoView, which onPrepareDialog fills on every show, and both of its exits clear
     * showingTrackInfo. GET_TRACK_INFO returns a progress dialog whose cancel action stops the
     * fetch.
     */
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case DIALOG_TRACK_INFO:
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

        AlertDialog.Builder builder =
            new AlertDialog.Builder(this);
        dialog =
            builder.setView(trackInfoView).
            setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
        showingTrackInfo = false;
                }
            }).
            setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
        showingTrackInfo = false;
                }
            }).
            create();
        break;

            case DIALOG_GET_TRACK_INFO:
        //create and return a progress dialog;
        ProgressDialog progressDialog =
            new ProgressDialog(Audio227583.this);
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                // Only a running fetch is cancelled; removeDialog discards the cached progress
                // dialog so the next request builds a fresh one.
                if (trackInfoTask != null) {
                    trackInfoTask.cancel(true);
                    trackInfoTask = null;
                    pendingTrackItem = null;

                    //dismiss dialog; allow enqueuing of new task
                    Audio227583.this.removeDialog(DIALOG_GET_TRACK_INFO);
                }
            }
        });
        return progressDialog;

            default:
        dialog = super.onCreateDialog(id);
        break;
        }
        return dialog;
    }

    /**
     * For TRACK_INFO the stored strings are put into the view, and every section with no text is
     * hidden. For GET_TRACK_INFO the fetch starts: live streams use StreamMetadataTask unless
     * their uri equals lastBadHtml, assets use AssetMetadataTask on an opened file descriptor, and
     * other tracks use UrlMetadataTask.
     */
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
        //customize dialog
        if (showingTrackInfo && trackInfoView != null) {
            //set title
            TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
            if (textView != null) {
                // An empty or null title shows the "no title" string instead of a blank line.
                String trackInfo =
            (trackInfoTitle != null) &&
            (trackInfoTitle.length() > 0) ?
            trackInfoTitle :
            getString(R.string.track_has_no_title);
            textView.setText(trackInfo);
            }

            //set Artist section
            View headingView = trackInfoView.findViewById(R.id.artist_heading);
            View lineView = trackInfoView.findViewById(R.id.artist_line);
            textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
            // Each section follows the same rule: non-empty text shows the heading, the line and
            // the text, and empty or null text sets all three to GONE so no blank heading remains.
            String trackInfo =
            (trackInfoArtist != null) &&
            (trackInfoArtist.length() > 0) ?
            trackInfoArtist : null;
            if (trackInfo != null) {
            if (headingView != null) {
                headingView.setVisibility(View.VISIBLE);
            }
            if (lineView != null) {
                lineView.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
                textView.setText(trackInfo);
                textView.setVisibility(View.VISIBLE);
            }
            } else {
            if (headingView != null) {
                headingView.setVisibility(View.GONE);
            }
            if (lineView != null) {
                lineView.setVisibility(View.GONE);
            }
            if (textView != null) {
                textView.setVisibility(View.GONE);
            }
            }

            //set Album section
            headingView = trackInfoView.findViewById(R.id.album_heading);
            lineView = trackInfoView.findViewById(R.id.album_line);
            textView = (TextView)trackInfoView.findViewById(R.id.album_text);
            trackInfo =
            (trackInfoAlbum != null) &&
            (trackInfoAlbum.length() > 0) ?
            trackInfoAlbum : null;
            if (trackInfo != null) {
            if (headingView != null) {
                headingView.setVisibility(View.VISIBLE);
            }
            if (lineView != null) {
                lineView.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
                textView.setText(trackInfo);
                textView.setVisibility(View.VISIBLE);
            }
            } else {
            if (headingView != null) {
                headingView.setVisibility(View.GONE);
            }
            if (lineView != null) {
                lineView.setVisibility(View.GONE);
            }
            if (textView != null) {
                textView.setVisibility(View.GONE);
            }
            }

            //set Year section
            headingView = trackInfoView.findViewById(R.id.year_heading);
            lineView = trackInfoView.findViewById(R.id.year_line);
            textView = (TextView)trackInfoView.findViewById(R.id.year_text);
            trackInfo =
            (trackInfoYear != null) &&
            (trackInfoYear.length() > 0) ?
            trackInfoYear : null;
            if (trackInfo != null) {
            if (headingView != null) {
                headingView.setVisibility(View.VISIBLE);
            }
            if (lineView != null) {
                lineView.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
                textView.setText(trackInfo);
                textView.setVisibility(View.VISIBLE);
            }
            } else {
            if (headingView != null) {
                headingView.setVisibility(View.GONE);
            }
            if (lineView != null) {
                lineView.setVisibility(View.GONE);
            }
            if (textView != null) {
                textView.setVisibility(View.GONE);
            }
            }

            //set Shoutcast section
            headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
            lineView = trackInfoView.findViewById(R.id.shoutcast_line);
            textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            trackInfo =
            (trackInfoShoutcast != null) &&
            (trackInfoShoutcast.length() > 0) ?
            trackInfoShoutcast : null;
            if (trackInfo != null) {
            if (headingView != null) {
                headingView.setVisibility(View.VISIBLE);
            }
            if (lineView != null) {
                lineView.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
                textView.setText(trackInfo);
                textView.setVisibility(View.VISIBLE);
            }
            } else {
            if (headingView != null) {
                headingView.setVisibility(View.GONE);
            }
            if (lineView != null) {
                lineView.setVisibility(View.GONE);
            }
            if (textView != null) {
                textView.setVisibility(View.GONE);
            }
            }

            //set Description section
            headingView = trackInfoView.findViewById(R.id.description_heading);
            lineView = trackInfoView.findViewById(R.id.description_line);
            textView = (TextView)trackInfoView.findViewById(R.id.description_text);
            trackInfo =
            (trackInfoDescription != null) &&
            (trackInfoDescription.length() > 0) ?
            trackInfoDescription : null;
            if (trackInfo != null) {
            if (headingView != null) {
                headingView.setVisibility(View.VISIBLE);
            }
            if (lineView != null) {
                lineView.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
                textView.setText(trackInfo);
                textView.setVisibility(View.VISIBLE);

                //scroll to last position
                final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                scrollView.post(new Runnable() {
                        public void run() {
                            scrollView.scrollTo(0, trackInfoScrollY);
                        }
                    });
                }
            }
            } else {
            if (headingView != null) {
                headingView.setVisibility(View.GONE);
            }
            if (lineView != null) {
                lineView.setVisibility(View.GONE);
            }
            if (textView != null) {
                textView.setVisibility(View.GONE);
            }
            }
        }
        break;

            case DIALOG_GET_TRACK_INFO:
        // Passes the result to showTrackInfo together with the item captured at creation, so the
        // dialog describes the item that was requested even if pendingTrackItem changes meanwhile.
        class OnHttpTaskComplete
            implements TrackInfoTask.Listener {

        private Audio227583 parent;
        private AudioItem item;

        public OnHttpTaskComplete(Audio227583 parent,
            AudioItem item) {
            this.parent = parent;
            this.item = item;
        }

        public void onTrackInfo(TrackMetadata metadata) {
            parent.showTrackInfo(item, metadata);
        }
        }

        if (pendingTrackItem != null) {
        if (pendingTrackItem.type.isLiveStream()) {
            String metadataUri = pendingTrackItem.uri;
            // A uri equal to lastBadHtml is not fetched again; empty metadata gives a dialog with
            // only the track's own title and description.
            if (isNewBadHtml(metadataUri)) {
        OnHttpTaskComplete onHttpComplete =
            new OnHttpTaskComplete(this, pendingTrackItem);
        StreamMetadataTask task =
            new StreamMetadataTask(onHttpComplete);
        trackInfoTask = task;
        String[] params = {metadataUri};
        task.execute(params);
        } else {
        //unable to fetch metadata
        TrackMetadata metadata = TrackMetadata.empty();
        showTrackInfo(pendingTrackItem, metadata);
        }
        } else {
        OnHttpTaskComplete onHttpComplete =
            new OnHttpTaskComplete(this, pendingTrackItem);
        boolean useAssets = pendingTrackItem.isAsset();
        if (useAssets) {
            AssetMetadataTask task =
            new AssetMetadataTask(onHttpComplete);
            trackInfoTask = task;
            try {
            String uriString = pendingTrackItem.uri;
            String folder = playlist != null ? playlist.folder : null;
            // A non-empty playlist folder is prefixed. For example, folder "sounds" and uri
            // "a.mp3" open the asset "sounds/a.mp3".
            if ((folder != null) && (!("".equals(folder)))) {
                uriString = folder + "/" + uriString;
            }
            // openFd throws IOException for a missing asset; the catch below then clears the
            // pending request and reports the failure.
            AssetFileDescriptor fileDescriptor =
                getAssets().openFd(uriString);
            AssetFileDescriptor[] params = {fileDescriptor};
            task.execute(params);
            } catch (IOException e) {
            e.printStackTrace();
            // The item is copied first because pendingTrackItem is cleared on the next lines,
            // before the posted toast runs.
            final AudioItem failedItem = pendingTrackItem;
            trackInfoTask = null;
            pendingTrackItem = null;
            if (handler != null) {
                handler.post(new Runnable() {
                         public void run() {
                    Toast.makeText(Audio227583.this,
                        getString(
                        R.string.error_loading_metadata_from_file,
                        failedItem.title),
                        Toast.LENGTH_LONG).show();
                         }
                     });
            }
            }
        } else {
            UrlMetadataTask task =
            new UrlMetadataTask(onHttpComplete);
            trackInfoTask = task;
            String[] params = {pendingTrackItem.uri};
            task.execute(params);
        }
        }
        } else {
        // With no pending item, for example after it was cleared, the user gets a generic error
        // instead of a dialog.
        if (handler != null) {
            handler.post(new Runnable() {
                     public void run() {
            Toast.makeText(Audio227583.this,
                getString(
                R.string.error_getting_track_information),
                Toast.LENGTH_LONG).show();
                     }
                 });
        }
        }
        break;

        }
    }

    /**
     * Clears the fetch state at once, then does all dialog work in a runnable posted to the
     * handler, so the UI is touched on the thread that created the handler. A title with a stream
     * title of "Live" becomes the title, two line separators, then "Live". Artist, album and year
     * are set to empty strings, so onPrepareDialog hides their sections.
     */
    private void showTrackInfo(final AudioItem item,
        final TrackMetadata metadata) {
        //clear pointers to information-gathering resources
        trackInfoTask = null;
        pendingTrackItem = null;

        if (handler != null) {
        handler.post(new Runnable() {

                public void run() {
            removeDialog(DIALOG_GET_TRACK_INFO);
            if ((metadata == null) ||
                (metadata == TrackMetadata.empty())) {
                //either did not fetch HTML
                //or could not extract metadata properly
                trackInfoTitle = item.title;
                trackInfoShoutcast = "";
            } else {
                //metadata is successfully fetched
                String newLine =
                System.getProperty("line.separator");
                String description = "";
                if (metadata.getStreamTitle().length() > 0) {
                trackInfoTitle =
                    item.title + newLine + newLine +
                    metadata.getStreamTitle();
                } else {
                trackInfoTitle = item.title;
                }
                // A status of 0 reads as offline and any other value as online; the listener,
                // peak, maximum and bitrate lines follow on separate lines.
                description +=
                getString(
                    metadata.status != 0 ?
                    R.string.metadata_status_online :
                    R.string.metadata_status_offline);
                description += newLine;
                description +=
                getString(
                    R.string.metadata_current_listeners,
                    metadata.currentListeners,
                    metadata.uniqueListeners);
                description += newLine;
                description +=
                getString(
                    R.string.metadata_peak_listeners,
                    metadata.peakListeners);
                description += newLine;
                description +=
                getString(
                    R.string.metadata_max_listeners,
                    metadata.maxListeners);
                description += newLine;
                description +=
                getString(
                    R.string.metadata_bitrate,
                    metadata.bitrate);
                trackInfoShoutcast = description;
            }
            trackInfoArtist = "";
            trackInfoAlbum = "";
            trackInfoYear = "";
            trackInfoDescription = item.description;
            trackInfoScrollY = 0;

            //show dialog with title and description
            showingTrackInfo = true;
            showDialog(DIALOG_TRACK_INFO);
            isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * True for any non-null uri that differs from lastBadHtml; a null uri gives false, and while
     * lastBadHtml is null every non-null uri gives true.
     */
    private boolean isNewBadHtml(String uri) {
        return ((uri != null) &&
            (!uri.equals(lastBadHtml)));
    }

    /**
     * The share item is removed unless shareMenuVisible is set. The refresh item is kept only when
     * needRefreshAction is set, and a progress request deferred earlier starts now. Otherwise
     * refreshMenuItem is nulled, so startRefreshProgress keeps deferring.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.soundboard_list_options_menu, menu);

        if (shareMenuVisible) {
        MenuItem shareMenuItem = menu.findItem(R.id.share);
        if (shareMenuItem != null) {
            shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            if (shareMenuItem != null) {
            shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        } else {
        menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
        refreshMenuItem = menu.findItem(R.id.refresh);
        if (refreshProgressActive) {
            startRefreshProgress();
        }
        } else {
        refreshMenuItem = null;
        menu.removeItem(R.id.refresh);
        }

        //call most derived implementation
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entry that matches the persisted repeat mode; OFF, and any mode not
     * listed, checks repeat_mode_off.
     */
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        int repeatModeId =
            R.id.repeat_mode_off;
        if (repeatMenuItem != null) {
            //get submenu of item
            SubMenu repeatSubMenu = repeatMenuItem.getSubMenu();
            if (repeatSubMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case ONE_TRACK:
                        repeatModeId =
                        R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        repeatModeId =
                        R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }

                MenuItem repeatModeMenuItem =
                repeatSubMenu.findItem(repeatModeId);
                if (repeatModeMenuItem != null) {
                    repeatModeMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The repeat entries apply only when a playlist exists; the other handled entries always
     * return true. Items not handled here go to the base class.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        //handles local menu item presses
        Playlist.RepeatMode repeatMode = null;
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.shuffle_mode_on: {
        Playlist.ShuffleMode shuffleModeOn =
            Playlist.ShuffleMode.SHUFFLE;
        break;
            }

            case R.id.shuffle_mode_off: {
        Playlist.ShuffleMode shuffleModeOff =
            Playlist.ShuffleMode.SEQUENTIAL;
        break;
            }

            case R.id.repeat_mode_single:
        if (playlist != null) {
            repeatMode = Playlist.RepeatMode.ONE_TRACK;
            setRepeatMode(repeatMode, null);
            handled = true;
        }
        break;

            case R.id.repeat_mode_all:
        if (playlist != null) {
            repeatMode = Playlist.RepeatMode.ALL_TRACKS;
            setRepeatMode(repeatMode, null);
            handled = true;
        }
        break;

            case R.id.repeat_mode_off:
        if (playlist != null) {
            repeatMode = Playlist.RepeatMode.OFF;
            setRepeatMode(repeatMode, null);
            handled = true;
        }
        break;

            case R.id.goto_current_track:
        // Scrolls to the track the service plays from this list; with none, says so.
        if (isPlaylistPlaying() && audioService.hasTrack()) {
            layoutManager.scrollToPosition(playlist.getCurrentIndex());
        } else
        Toast.makeText(this, R.string.no_current_track,
                Toast.LENGTH_LONG).show();
        handled = true;
        break;

            case R.id.share: {
        String title = "";
        // The service's now-playing text is used unless it is empty or equals the no_track string,
        // and a remote track's uri is appended. Without a service track, the playlist's current
        // item is described; an empty result falls back to the app's name.
        if ((audioService != null) && audioService.hasTrack()) {
            String trackTitle =
                audioService.getNowPlayingText();
            if ((trackTitle != null) &&
                (trackTitle.length() > 0) &&
                (!trackTitle.equals(getString(R.string.no_track)))) {
                title = getString(R.string.listening_to,
                        trackTitle);
            }
            AudioItem track =
                audioService.getCurrentItem();
            if ((track != null) && track.isRemote()) {
                if (title.length() > 0) {
                title += " ";
                }
                title += track.uri;
            }
        } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
            AudioItem track = playlist.getCurrentItem();
            title = describeTrack(track);
        }

        if (title.length() == 0) {
            title =
            getString(R.string.listening_to,
                    AppInfo.getName(Audio227583.this, themeId));
        }

        Intent intent =
            new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, title);
        startActivity(intent);

        handled = true;
        break;
            }

            case R.id.stop: {
        if (audioService != null) {
            Intent intent =
            new Intent(audioService.getStopAction(),
            null, this, audioService.getClass());
            startService(intent);
        }
        handled = true;
        break;
            }

            case R.id.refresh:
        //save off current list position
        saveListPosition();

        //expand playlist for refresh
        expandPlaylist();

        analyticsEventName();
            getActivityTitleForAnalytics();
        handled = true;
        break;

            default:
        //do nothing
        break;
        }

        if (!handled) {
        if (super.onOptionsItemSelected(item)) {
            return true;
        }
        return false;
        }

        return true;
    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Builds a title with an optional parenthesised album, artist and year, plus the uri for
     * remote items; a track without a title falls back to its uri. For example, title "T", album
     * "A" and year "Y" with no artist give "T (A, Y)". A null item gives an empty string. The
     * result is always wrapped in the listening_to format.
     */
    private String describeTrack(AudioItem item) {
        String title = "";
        if (item != null) {
        String trackTitle = item.title;
        if ((trackTitle != null) && (trackTitle.length() > 0)) {
            title = trackTitle;

            //add artist, album and year, if present
            String album = item.album;
            String artist = item.artist;
            String year = item.year;

            boolean hasAlbum =
            ((album != null) && (album.length() > 0));
            boolean hasArtist =
            ((artist != null) && (artist.length() > 0));
            boolean hasYear =
            ((year != null) && (year.length() > 0));
            if (hasAlbum || hasArtist || hasYear) {
            title += " (";
            if (hasAlbum) {
                title += album;
                if (hasArtist) {
                title += ", " + artist;
                }
                if (hasYear) {
                title += ", " + year;
                }
            } else {
                if (hasArtist) {
                title += artist;
                if (hasYear) {
                title += ", " + year;
                }
                } else {
                if (hasYear) {
                title += year;
                }
                }
            }
            title += ")";
            }

            //add URL of streamed content
            if (item.isRemote()) {
            if (title.length() > 0) {
                title += " ";
            }
            title += item.uri;
            }
        } else {
            String url = item.uri;
            if ((url != null) && (url.length() > 0)) {
            title = item.uri;
            }
        }
        }

        title = getString(R.string.listening_to, title);
        return title;
    }

    /**
     * Play gives the service this playlist and starts its current index. Pause and stop forward to
     * the service. Previous and next forward to the service only when it holds this playlist;
     * otherwise they move the playlist's own current index and redraw the rows. The repeat
     * indicator cycles the mode.
     */
    public void onClick(View view) {
        if (view != null) {
        Intent intent = null;
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 1;
            intent =
                new Intent(audioService.getPlayAction(),
                null, this, audioService.getClass());
            // 0 is used only when there is no playlist; otherwise the playlist's current index is
            // sent as it is.
            int trackIndex = 0;
            if (playlist != null) {
                trackIndex = playlist.getCurrentIndex();
            }
            intent.putExtra("com.lanvotix.alfiyahmp3full.extra.TRACK_INDEX",
                trackIndex);
            intent.putExtra("com.lanvotix.alfiyahmp3full.extra.PLAYER_TYPE",
                1);
            startService(intent);

            analyticsEventName();
            getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
            intent =
                new Intent(audioService.getPauseAction(),
                null, this, audioService.getClass());
            startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
            intent =
                new Intent(audioService.getStopAction(),
                null, this, audioService.getClass());
            startService(intent);
            }
        } else if (id == R.id.prev) {
            // When the service is playing another list, the step only changes which row is marked
            // current here and starts nothing.
            if (isPlaylistPlaying()) {
            intent =
                new Intent(audioService.getPreviousAction(),
                null, this, audioService.getClass());
            startService(intent);
            } else if (playlist != null) {
            playlist.previous();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            } else {
            Toast.makeText(this,
                R.string.error_no_playlist,
                Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlaylistPlaying()) {
            intent =
                new Intent(audioService.getNextAction(),
                null, this, audioService.getClass());
            startService(intent);
            } else if (playlist != null) {
            playlist.advance(Playlist.AdvanceReason.MANUAL);
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            } else {
            Toast.makeText(this,
                R.string.error_no_playlist,
                Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            Playlist.ShuffleMode shuffleMode =
            getShuffleMode();
            String message = null;
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
            shuffleMode = Playlist.ShuffleMode.SHUFFLE;

            message = getString(R.string.audio_shuffle_is_on);
            } else {
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;

            message = getString(R.string.audio_shuffle_is_off);
            }
        } else if (id == R.id.indicator_repeat) {
            //set repeat mode
            Playlist.RepeatMode repeatMode =
            getRepeatMode();
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, toasting the new state
            // through setRepeatMode.
            switch (repeatMode) {
            case OFF:
                repeatMode = Playlist.RepeatMode.ONE_TRACK;
                setRepeatMode(repeatMode, getString(
                R.string.repeating_current_song));
                break;
            case ONE_TRACK:
                repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                setRepeatMode(repeatMode, getString(
                R.string.repeating_all_songs));
                break;
            case ALL_TRACKS:
                repeatMode = Playlist.RepeatMode.OFF;
                setRepeatMode(repeatMode, getString(
                R.string.repeat_is_off));
                break;
            default:
                break;
            }
        }
        }
    }

}
