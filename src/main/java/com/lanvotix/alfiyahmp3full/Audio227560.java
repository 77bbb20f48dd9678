/*
 * Runs a soundboard screen that lists a playlist in a RecyclerView and drives playback through a
 * bound audio service, with a cache service for downloads and a playlist manager service that
 * loads, expands and saves the playlist as JSON. onCreate builds the playlist from resource arrays
 * or asks the manager for it, and onStart binds both services and registers local broadcast
 * receivers. The receivers pass loaded or expanded playlists through syncServicePlaylist and
 * refreshAdapter, and onStop undoes the bindings and registrations. The playlist, the service
 * reference, the pending permission pair and the trackInfo fields are shared across callbacks,
 * dialogs and the saved instance state.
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

public class Audio227560 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean firstRun = true;
    /**
     * Shared by every instance; isParentReachable delegates to it with this activity and the
     * "material" key.
     */
    private static AndromoActivity.ParentReachabilityChecker themeHelper = new AndromoActivity.ParentReachabilityChecker();
    /**
     * Set from the binder in serviceConnection and cleared in onDestroy; every use checks it for
     * null, since the binding completes asynchronously after onStart.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Tracks the cache binding so onStart binds only once and onStop unbinds only what was bound.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cancelled and dropped in onStop; its background loop checks isCancelled on each item.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated in onCreateDialog(2); onPrepareDialog fills it and onSaveInstanceState reads its
     * scroll offset.
     */
    private View trackInfoView;
    /**
     * Track info dialog contents: written by showTrackInfo, shown by onPrepareDialog(2) and
     * carried through the instance state bundle under the TrackInfo keys, so the dialog can be
     * rebuilt after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose metadata is fetched while dialog 3 shows. It is saved as "GettingTrackInfo" so a
     * recreated activity resumes the fetch, and it is cleared once results arrive or the fetch is
     * cancelled.
     */
    AudioItem pendingTrackItem;
    /**
     * The running metadata task; cancelled from the progress dialog's cancel listener and in
     * onDestroy.
     */
    TrackInfoTask currentTask;
    /**
     * Compared with live stream URIs by isDifferentHtml; restored from and saved to the bundle as
     * "LastBad7Html". Being volatile, a write on one thread is seen by reads on another.
     */
    volatile String lastBad7Html;
    /**
     * True when the resource arrays call for expansion; it sends onCreate, onRestart and onStop
     * through the playlist manager instead of a list built from resources.
     */
    private boolean playlistExpandable;
    /**
     * Set only on a fresh launch that did not come from a notification; consumed once by whichever
     * of serviceConnection or refreshAdapter first sees both a playlist and a service.
     */
    private boolean autoPlayOnStart;
    /**
     * Set in onRetainCustomNonConfigurationInstance just before a configuration-change destroy and
     * reset in onPause, so onDestroy and onUserLeaveHint leave playback running across the change.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu entry, or null when the menu is not built yet or has no refresh entry; its
     * action view is expanded while the playlist expands.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a refresh indicator that could not be shown because the menu did not exist yet;
     * onCreateOptionsMenu replays it, and it survives recreation as
     * "StartProgressWhenActionReady".
     */
    private boolean refreshPending;
    /**
     * Whether the options menu keeps the refresh entry; on a fresh start it equals
     * playlistExpandable.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is up; its OK button and cancel clear it, and onCreate uses
     * it to ask for a playlist load with max age 0.
     */
    boolean showingTrackInfo;
    /**
     * The list shown in the adapter; null until it is built from resources or delivered by the
     * playlist manager, which is why most methods check it.
     */
    private Playlist playlist;
    /**
     * Dropped when the cache service disconnects.
     */
    private PendingTask pendingPlaylistTask;
    private SeekBar seekBar;
    private TextView currentTimeView;
    /**
     * Found lazily by setStatusText and nulled by playTrack and onStop, which forces a fresh
     * lookup on the next call.
     */
    private TextView titleView;
    private int toolbarColor;
    /**
     * Last status or error text, kept so onCreate can put it back on the title view after
     * recreation.
     */
    private String statusText;
    /**
     * Starts at -1 and is replaced in onCreate by the app icon id; share text falls back to the
     * app name looked up with it.
     */
    int fallbackStationId = -1;
    /**
     * Pending permission request: the request code (1 ringtone, 2 notification, 3 alarm) and the
     * playlist index, carried across the rationale dialog, the system settings screen and the
     * permission result. A value of -1 in either means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestArg = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    private int lastPosition = -536870913;
    private int lastDuration = -536870913;
    /**
     * serviceStarted is set before bindService, so onStart and playTrack do not bind twice while
     * the connection callback is still pending; onStop resets both flags.
     */
    private boolean serviceBound = false;
    private boolean serviceStarted = false;
    /**
     * These flags decide which context menu entries appear and whether their selections act;
     * sharing starts disabled.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = false;
    /**
     * When true the options menu keeps the share entry as an action; otherwise the entry is
     * removed.
     */
    private boolean shareMenuShown = false;
    private boolean timeBlinkVisible = false;
    /**
     * Created with the activity on the main thread; task callbacks post dialog work through it so
     * that work runs on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation at creation, compared in onPause: an unchanged rotation means the user is
     * leaving rather than rotating, so playback is stopped.
     */
    private int rotationAtCreate = -1;
    /**
     * Track index from the launch intent's "AutoPlayTrack" extra, -1 for none. It takes priority
     * over autoPlayOnStart and is cleared once it has been used.
     */
    private int autoPlayTrack = -1;
    /**
     * Links the bound audio service to this screen: on connect it reconciles the service's
     * playlist with this one and performs any pending autoplay.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder wraps a reference to the service; reading it here is what makes
            // audioService non-null for the rest of the class.
            Audio227560.this.audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            Audio227560.this.serviceBound = true;
            // While the playlist is still loading nothing is reconciled; PlaylistManagerReceiver
            // later hands the loaded list to the service and refreshAdapter runs the pending
            // autoplay.
            if (Audio227560.this.playlist != null && Audio227560.this.audioService != null) {
                Playlist servicePlaylist = Audio227560.this.audioService.getPlaylist();
                // A service that already holds a non-empty list of the same playlist wins, so the
                // screen shows the service's index and state. A different non-empty list is left
                // alone, and an empty or absent one is replaced by this screen's list.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (Audio227560.this.playlist.isSamePlaylist(servicePlaylist)) {
                        Audio227560.this.playlist = servicePlaylist;
                        Audio227560.this.audioService.playerType = 1;
                        Audio227560.this.audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) Audio227560.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    Audio227560.this.audioService.setPlaylist(Audio227560.this.playlist);
                    Audio227560.this.audioService.playerType = 1;
                    Audio227560.this.audioService.setAutoPlay(false);
                }
                // Playback starts only when the service is stopped, or paused on another playlist;
                // a service that is playing anything, or is paused on this same list, is left
                // untouched.
                boolean needPlay = Audio227560.this.audioService.isStopped()
                        || (Audio227560.this.audioService.isPaused()
                        && !Audio227560.this.playlist.isSamePlaylist(Audio227560.this.audioService.getPlaylist()));
                // An explicit track from the intent takes priority. Both autoplay flags are
                // cleared even when needPlay is false, so a later rebind or refreshAdapter cannot
                // start playback again.
                if (Audio227560.this.autoPlayTrack >= 0) {
                    if (needPlay)
                        Audio227560.this.playTrack(Audio227560.this.autoPlayTrack);
                    Audio227560.this.autoPlayTrack = -1;
                    Audio227560.this.autoPlayOnStart = false;
                    return;
                }
                // Without an explicit track, a fresh launch starts from the first track, under the
                // same needPlay rule.
                if (Audio227560.this.autoPlayOnStart) {
                    if (needPlay)
                        Audio227560.this.playTrack(0);
                    Audio227560.this.autoPlayOnStart = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            Audio227560.this.serviceBound = false;
        }
    };
    /**
     * Binds the cache service; on connect it switches to the shared cache file before loading this
     * screen's own cache file.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            Audio227560.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            Audio227560.this.cacheServiceBound = true;
            Audio227560.this.audioCacheService.switchCache("audio_cache.dat");
            Audio227560.this.audioCacheService.loadCache("Audio227560_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Clearing the bound flag lets the next onStart bind again.
            Audio227560.this.cacheServiceBound = false;
            Audio227560.this.pendingPlaylistTask = null;
        }
    };
    /**
     * Each run toggles the current time view between visible and invisible; since the flag starts
     * false, the first tick hides the view.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (Audio227560.this.currentTimeView != null) {
                if (Audio227560.this.timeBlinkVisible) {
                    Audio227560.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Audio227560.this.currentTimeView.setVisibility(View.INVISIBLE);
                }
                Audio227560.this.timeBlinkVisible = !Audio227560.this.timeBlinkVisible;
            }
        }
    });
    /**
     * Polls the service once a second while it plays: the seek bar and time text follow
     * getPosition, and the loop ends because it is not reposted once playback stops.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (Audio227560.this.audioService != null) {
                if (Audio227560.this.seekBar != null) {
                    int position = Audio227560.this.audioService.getPosition();
                    // -1 means the service has no position: the seek bar still receives -1 and the
                    // text shows 0:00.
                    if (position != -1) {
                        Audio227560.this.seekBar.setProgress(position);
                        Audio227560.this.setCurrentTime(TimeFormatter.format(position));
                    } else {
                        Audio227560.this.seekBar.setProgress(position);
                        Audio227560.this.setCurrentTime("0:00");
                    }
                    // Reposting on the seek bar's queue keeps the callback chain alive only while
                    // the service is playing.
                    if (Audio227560.this.audioService.isPlaying()) {
                        Audio227560.this.seekBar.postDelayed(Audio227560.this.progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds share text for an item. Example: title "Song", artist "A", no album, year "1999"
     * gives "Song (A, 1999)"; album "B" alone gives "Song (B)". Remote items get a space and their
     * URI appended; an empty title falls back to the URI alone; a null item gives empty text. The
     * result always goes through the listening_to format string.
     */
    private String describeTrack(AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Parentheses are added only when at least one detail exists, so a bare title
                // stays as it is.
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                // Remote items also carry their URI, so the shared text points at the stream or
                // file itself.
                text = audioItem.isRemote() ? (title.length() > 0 ? title + " " : title) + audioItem.uri : title;
            } else {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    text = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Storage step of setting a sound. The pending pair is stored first because the rationale
     * dialog and onRequestPermissionsResult read it back later. A granted permission (0,
     * PERMISSION_GRANTED) goes straight to setAsSound. Otherwise the method either shows a
     * rationale first or asks the system directly, and setAsSound then runs from
     * onRequestPermissionsResult.
     */
    private void requestWriteStoragePermission(int requestCode, int itemIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingRequestArg = itemIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showPermissionDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // -1 is the positive button (OK): ask the system, reusing the stored
                            // request code; -2 (the negative button) and any other value drop the
                            // request.
                            case -1: {
                                ActivityCompat.requestPermissions(Audio227560.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio227560.this.pendingRequestCode);
                                return;
                            }
                            case -2: {
                                Audio227560.this.pendingRequestCode = -1;
                                Audio227560.this.pendingRequestArg = -1;
                                return;
                            }
                            default: {
                                Audio227560.this.pendingRequestCode = -1;
                                Audio227560.this.pendingRequestArg = -1;
                                return;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio227560.this.pendingRequestCode = -1;
                        Audio227560.this.pendingRequestArg = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            }

            // Stops here while the permission is not granted; the pending pair stays set for the
            // result callback.
            return;
        }

        // Request codes map to sound types: 1 to 1 and 2 to 2, but 3 to 4, the value
        // getSoundTypeName and SetRingtoneService take for alarms.
        switch (requestCode) {
            case 1: {
                this.setAsSound(itemIndex, 1);
                break;
            }
            case 2: {
                this.setAsSound(itemIndex, 2);
                break;
            }
            case 3: {
                this.setAsSound(itemIndex, 4);
                break;
            }
            default:
                break;
        }

        // Cleared after a direct run, so a later result callback finds nothing pending.
        this.pendingRequestCode = -1;
        this.pendingRequestArg = -1;
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist. The answer comes back to
     * PlaylistManagerReceiver as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the
     * second one triggers expandPlaylist. Callers pass 86400000 ms (one day) or 0 as the maximum
     * age.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.lanvotix.alfiyahmp3full.Audio227560.PlaylistManager.action.LOAD", null, this, Audio227560_PlaylistManager.class);
        intent.putExtra("com.lanvotix.alfiyahmp3full.PlaylistManager.extra.FILENAME", "Audio227560_playlist.json");
        intent.putExtra("com.lanvotix.alfiyahmp3full.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * Turns fetched metadata into the track info dialog. Clearing currentTask and pendingTrackItem
     * first means a state save made before the posted work runs no longer asks for a refetch. The
     * work is posted to the handler so removeDialog and showDialog run on the main thread.
     */
    private void showTrackInfo(final AudioItem audioItem, final TrackMetadata trackMetadata) {
        this.currentTask = null;
        this.pendingTrackItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    String shoutcastInfo;
                    // Closes the progress dialog (id 3) before the info dialog (id 2) opens.
                    Audio227560.this.removeDialog(3);
                    String lineSeparator = System.getProperty("line.separator");
                    // Null or the empty metadata value means there are no stream details: only the
                    // item title shows and the stream section stays hidden.
                    if (trackMetadata == null || trackMetadata == TrackMetadata.empty()) {
                        Audio227560.this.trackInfoTitle = audioItem.title;
                        shoutcastInfo = "";
                    } else {
                        // A non-empty stream title goes below the item title after a blank line.
                        if (trackMetadata.getStreamTitle().length() > 0) {
                            Audio227560.this.trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + trackMetadata.getStreamTitle();
                        } else {
                            Audio227560.this.trackInfoTitle = audioItem.title;
                        }

                        // Five lines: online or offline (any nonzero status counts as online),
                        // current and unique listeners, peak listeners, maximum listeners and
                        // bitrate.
                        shoutcastInfo = Audio227560.this.getString(trackMetadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator + Audio227560.this.getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(trackMetadata.currentListeners), Integer.valueOf(trackMetadata.uniqueListeners)}) + lineSeparator + Audio227560.this.getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(trackMetadata.peakListeners)}) + lineSeparator + Audio227560.this.getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(trackMetadata.maxListeners)}) + lineSeparator + Audio227560.this.getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(trackMetadata.bitrate)});
                    }

                    Audio227560.this.trackInfoShoutcast = shoutcastInfo;
                    // Artist, album and year are emptied so onPrepareDialog hides those sections;
                    // the description comes from the item itself.
                    Audio227560.this.trackInfoArtist = "";
                    Audio227560.this.trackInfoAlbum = "";
                    Audio227560.this.trackInfoYear = "";
                    Audio227560.this.trackInfoDescription = audioItem.description;
                    // New info opens scrolled to the top; a saved offset applies only when the
                    // same dialog is rebuilt after recreation.
                    Audio227560.this.trackInfoScrollY = 0;
                    Audio227560.this.showingTrackInfo = true;
                    Audio227560.this.showDialog(2);
                    Audio227560.this.isDifferentHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Applies a repeat mode everywhere it is kept: the service, the local playlist and the shared
     * preferences that getRepeatMode reads back. A null or empty message skips the toast, as the
     * options menu entries do.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }

        // The mode is stored by enum name so getRepeatMode can rebuild it with valueOf.
        SharedPreferences preferences = this.getSharedPreferences("com.lanvotix.alfiyahmp3full.SoundBoardActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            if (message != null && message.length() > 0) {
                // A single Toast is created and reused, so quick repeated taps replace its text
                // instead of queueing several toasts.
                if (this.toast == null) {
                    this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }

                if (this.toast != null) {
                    this.toast.setText(message);
                    this.toast.show();
                }
            }
        }
    }

    /**
     * The same click listener serves OK and Cancel and tells them apart by the button value;
     * dismissing the dialog by back press reaches the cancel listener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * False for an unbound cache service or a null or empty name; otherwise the cache service maps
     * the name to a path, whose existence is checked on disk. CacheSyncTask calls this from its
     * background thread.
     */
    private boolean isCachedFileAvailable(String path) {
        return this.audioCacheService != null && path != null && path.length() > 0 && new File(this.audioCacheService.getFilePath(path)).exists();
    }

    /**
     * True only for a non-null value that differs from lastBad7Html; while lastBad7Html is null,
     * any non-null URI counts as different. onPrepareDialog fetches live stream metadata only in
     * that case.
     */
    private boolean isDifferentHtml(String html) {
        return html != null && !html.equals(this.lastBad7Html);
    }

    /**
     * Used while the app may not change system settings. It stores the pending pair and asks for
     * consent; OK opens the system screen for this package with request code 50, and
     * onActivityResult continues with the storage permission if access was granted.
     */
    private void requestWriteSettingsPermission(int requestCode, int itemIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingRequestArg = itemIndex;
        this.showPermissionDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case -1: {
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.lanvotix.alfiyahmp3full"));
                        Audio227560.this.startActivityForResult(intent, 50);
                        return;
                    }
                    case -2: {
                        Audio227560.this.pendingRequestCode = -1;
                        Audio227560.this.pendingRequestArg = -1;
                        return;
                    }
                    default: {
                        Audio227560.this.pendingRequestCode = -1;
                        Audio227560.this.pendingRequestArg = -1;
                        return;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio227560.this.pendingRequestCode = -1;
                Audio227560.this.pendingRequestArg = -1;
            }
        });
    }

    /**
     * Hands a freshly loaded or expanded playlist to the service while keeping its current track.
     * Callers set this.playlist to newPlaylist first, so matches compares the service list with
     * the new one. When they differ but are the same playlist the index is recovered; when the
     * service holds another playlist entirely, the method returns and the service keeps it.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches(this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service list's index is trusted only while it still holds the service's
                    // current item; otherwise that item is searched in the new list, first as an
                    // item, then by URI. Example: index 3 no longer holds the playing track and
                    // the new list has it at 5, so the index becomes 5.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index that is not valid in the new list, such as -1 when nothing was
                    // found, leaves the new list's own current index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The saved resume position carries over even when the lists matched.
                newPlaylist.savedPosition = this.audioService.getSavedPosition();
            }
            // Reached also when the service had no playlist, which then simply receives the new
            // one.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 1;
        }
    }

    /**
     * Keeps the text for the instance state bundle and shows it on the title view, looking that
     * view up again after playTrack or onStop cleared it.
     */
    private void setStatusText(String text) {
        this.statusText = text;
        if (this.titleView == null) {
            this.titleView = (TextView) this.findViewById(R.id.track_title);
        }

        if (this.titleView != null) {
            this.titleView.setText(text);
        }
    }

    /**
     * Plays one index. The playlist index is set first so the list handed to the service already
     * points at the track. Nothing is sent unless the adapter has an item there and audioService
     * is non-null. startService keeps the service running apart from the binding, and bindService
     * is added only when no binding exists yet.
     */
    private void playTrack(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 1;
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.lanvotix.alfiyahmp3full.extra.TRACK_INDEX", index);
            this.startService(intent);
            // Forces setStatusText to look the title view up again.
            this.titleView = null;
            if (!this.serviceBound) {
                this.serviceStarted = true;
                this.bindService(intent, this.serviceConnection, 1);
            }
        }
    }

    /**
     * Checks in order: mounted external storage, a playlist, a valid index, not a live stream, and
     * telephony when the type is ringtone (1); each failure shows its own toast. Success starts
     * SetRingtoneService with the item, the playlist folder and the type, and its outcome is
     * broadcast to SetRingtoneReceiver.
     */
    private void setAsSound(int index, int soundType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem item = this.playlist.isValidIndex(index) ? this.playlist.getItem(index) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!this.hasTelephony() && soundType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.lanvotix.alfiyahmp3full.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.lanvotix.alfiyahmp3full.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.lanvotix.alfiyahmp3full.SetRingtoneService.RINGTONE_TYPE", soundType);
                    this.startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
    }

    /**
     * Maps sound types 1, 2 and 4 to their names; any other value, including request code 3,
     * throws IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        int nameId;
        switch (soundType) {
            case 1: {
                nameId = R.string.ringtone;
                break;
            }
            case 2: {
                nameId = R.string.notification_sound;
                break;
            }
            case 4: {
                nameId = R.string.alarm_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + soundType);
            }
        }

        return this.getString(nameId);
    }

    /**
     * Yields "soundboard_event".
     */
    private static String getAnalyticsEventName() {
        return "Soundboard".toLowerCase() + "_event";
    }

    /**
     * Starts a full expansion of the playlist from its resource arrays. A playlist carrying the
     * key, modes and owner class is stored as the manager's last playlist before the EXPAND intent
     * starts. The intent carries the ids of the four parallel arrays, the JSON file name and a
     * save-after-expanding flag. The refresh indicator stays up until PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING status hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.lanvotix.alfiyahmp3full.Audio227560.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio227560_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.key = "Audio227560/playlist_682093_673461_227560";
        builder.expansionMode = Playlist.ExpansionMode.MANUAL;
        builder.shuffleMode = this.getShuffleMode();
        builder.repeatMode = this.getRepeatMode();
        builder.ownerClassName = this.getClass().getName();
        Audio227560_PlaylistManager.setLastPlaylist(builder.build());
        intent.putExtra("com.lanvotix.alfiyahmp3full.PlaylistManager.extra.FILES_RES_ID", R.array.Audio227560_track_files);
        intent.putExtra("com.lanvotix.alfiyahmp3full.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio227560_track_titles);
        intent.putExtra("com.lanvotix.alfiyahmp3full.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio227560_track_descriptions);
        intent.putExtra("com.lanvotix.alfiyahmp3full.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio227560_track_types);
        intent.putExtra("com.lanvotix.alfiyahmp3full.PlaylistManager.extra.FILENAME", "Audio227560_playlist.json");
        intent.putExtra("com.lanvotix.alfiyahmp3full.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.showRefreshAction();
    }

    /**
     * Shows the current playlist: it creates the adapter on first use and swaps its list
     * afterwards, restores the scroll position saved by saveListIndex, then runs any pending
     * autoplay. While the service is not bound, autoPlayOnStart stays set and serviceConnection
     * handles it.
     */
    private void refreshAdapter() {
        if (this.recyclerView == null) {
            return;
        }

        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio227560));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }

        SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            // Defaults to 0, the top of the list, when nothing was saved.
            int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }

        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                // Same rule as in serviceConnection: play only when the service is stopped, or
                // paused on a different playlist.
                if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    this.playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else {
                if (!this.autoPlayOnStart) {
                    return;
                }
                boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    this.playTrack(0);
                }
            }
            this.autoPlayOnStart = false;
        }
    }

    /**
     * Reads the stored repeat mode, defaulting to OFF. valueOf throws IllegalArgumentException if
     * the stored name is not a RepeatMode constant. The playlist and service fallbacks run only
     * when no preferences object comes back.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences preferences = this.getSharedPreferences("com.lanvotix.alfiyahmp3full.SoundBoardActivity", Context.MODE_PRIVATE);
        Playlist.RepeatMode repeatMode;
        if (preferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        } else {
            repeatMode = null;
        }

        if (repeatMode == null) {
            if (this.playlist != null) {
                return this.playlist.repeatMode;
            }
            if (this.audioService != null) {
                return this.audioService.getRepeatMode();
            }
            repeatMode = Playlist.RepeatMode.OFF;
        }

        return repeatMode;
    }

    /**
     * Gives SEQUENTIAL for the playlists this screen builds, loads and expands.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        if (shuffleMode == null) {
            if (this.playlist != null) {
                return this.playlist.shuffleMode;
            }
            if (this.audioService != null) {
                return this.audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    /**
     * Stores the first fully visible row under "listIndex"; -1 (no row fully visible, as with an
     * empty list) is saved as 0. Runs from onPause and before a refresh.
     */
    private void saveListIndex() {
        if (this.layoutManager != null) {
            int position = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    editor.commit();
                }
            }
        }
    }

    /**
     * Looks the time view up once and then reuses it; does nothing if the layout has no such view.
     */
    private void setCurrentTime(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }

        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * True when the service holds this same playlist, playing or not; it decides whether prev and
     * next go to the service and whether service broadcasts are handled.
     */
    private boolean isPlaylistPlaying() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * Before API 23 this access is granted at install time, so only newer releases need the system
     * settings screen.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    private boolean hasTelephony() {
        // A null TelephonyManager counts as telephony being present.
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        // A phone type of 0 means the device has no telephony radio.
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    /**
     * Expands the refresh action view when the menu item exists; otherwise the request is
     * remembered in refreshPending for onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        boolean pending = true;
        if (this.refreshMenuItem != null) {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
            pending = false;
        }

        this.refreshPending = pending;
    }

    /**
     * Collapses the view and clears any remembered request, so a later menu rebuild does not show
     * it again.
     */
    private void hideRefreshAction() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }

        this.refreshPending = false;
    }

    /**
     * Publishes the playlist through setLastPlaylist before starting the SAVE intent, which names
     * only the file; PLAYLIST_SAVED comes back to the receiver.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.lanvotix.alfiyahmp3full.Audio227560.PlaylistManager.action.SAVE", null, this, Audio227560_PlaylistManager.class);
        intent.putExtra("com.lanvotix.alfiyahmp3full.PlaylistManager.extra.FILENAME", "Audio227560_playlist.json");
        Audio227560_PlaylistManager.setLastPlaylist(this.playlist);
        this.startService(intent);
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as a row with no adapter position, are ignored.
        if (position < 0) {
            return;
        }

        this.playTrack(position);
        Audio227560.getAnalyticsEventName();
        this.getActivityTitleForAnalytics();
    }

    /**
     * Each entry's group id encodes the action (1 ringtone, 2 notification, 3 alarm, 4 share) and
     * its item id carries the playlist position, and onContextItemSelected reads both back. An
     * index outside the playlist adds nothing.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Ringtone needs both the flag and telephony, matching the check in setAsSound.
            if (this.ringtoneAllowed && this.hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (this.notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (this.alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (this.shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio227560_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Soundboard";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return themeHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Handles the return from the write-settings screen (request code 50). With access granted and
     * a request pending it moves on to the storage permission; otherwise it drops the pending
     * request.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingRequestArg != -1) {
                    this.requestWriteStoragePermission(this.pendingRequestCode, this.pendingRequestArg);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingRequestArg = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int viewId = view.getId();
        if (viewId == R.id.play) {
            // Play sends the whole playlist and its current index (0 without a playlist) with
            // player type 1.
            if (this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.playerType = 1;
                Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                int trackIndex = this.playlist != null ? this.playlist.getCurrentIndex() : 0;
                intent.putExtra("com.lanvotix.alfiyahmp3full.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.lanvotix.alfiyahmp3full.extra.PLAYER_TYPE", 1);
                this.startService(intent);
                Audio227560.getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
            }
        } else if (viewId == R.id.pause) {
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
            }
        } else if (viewId == R.id.stop) {
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }
        } else if (viewId == R.id.prev) {
            // When the service plays this list, prev goes to the service; otherwise only the local
            // cursor moves and the rows are redrawn, with nothing sent to the service.
            if (this.isPlaylistPlaying()) {
                this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                return;
            }
            if (this.playlist != null) {
                this.playlist.previous();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (viewId == R.id.next) {
            // Mirrors prev, advancing with the MANUAL reason.
            if (this.isPlaylistPlaying()) {
                this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                return;
            }
            if (this.playlist != null) {
                this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (viewId == R.id.indicator_shuffle) {
            if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                this.getString(R.string.audio_shuffle_is_on);
                return;
            }
            Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            this.getString(R.string.audio_shuffle_is_off);
        } else if (viewId == R.id.indicator_repeat) {
            // Each tap cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming
            // the new mode.
            Playlist.RepeatMode repeatMode = this.getRepeatMode();
            switch (repeatMode) {
                case OFF: {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK: {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                    break;
                }
                case ALL_TRACKS: {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Handles context menu choices encoded as group id (action) and item id (playlist index).
     * Group 6 opens the track info flow; 1 to 3 go through the permission chain; 4 shares; 11 to
     * 19 act on playback or the download cache. An item id of -1 carries no index and goes to the
     * superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }

        int groupId = menuItem.getGroupId();
        if (groupId != 6) {
            Intent shareIntent = null;
            boolean changed = false;
            // break outer leaves both switches and reaches the final return true; a plain break
            // inside the inner switch runs the analytics calls first and also returns true.
            outer:
            switch (groupId) {
                // Settings access comes first: without it the request goes through
                // requestWriteSettingsPermission, whose result path continues with the storage
                // permission.
                case 1: {
                    if (this.ringtoneAllowed) {
                        if (this.canWriteSettings()) {
                            this.requestWriteStoragePermission(1, itemId);
                        } else {
                            this.requestWriteSettingsPermission(1, itemId);
                        }
                        return true;
                    }
                    break;
                }
                case 2: {
                    if (this.notificationAllowed) {
                        if (this.canWriteSettings()) {
                            this.requestWriteStoragePermission(2, itemId);
                        } else {
                            this.requestWriteSettingsPermission(2, itemId);
                        }
                        return true;
                    }
                    break;
                }
                case 3: {
                    if (this.alarmAllowed) {
                        if (this.canWriteSettings()) {
                            this.requestWriteStoragePermission(3, itemId);
                        } else {
                            this.requestWriteSettingsPermission(3, itemId);
                        }
                        return true;
                    }
                    break;
                }
                case 4: {
                    if (this.shareAllowed) {
                        if (this.playlist != null) {
                            AudioItem selectedItem = this.playlist.getItem(itemId);
                            if (selectedItem != null) {
                                String description = this.describeTrack(selectedItem);
                                // If the description is empty, the app name found through
                                // fallbackStationId is shared instead.
                                String shareText = description.length() == 0 ? this.getString(R.string.listening_to, AppInfo.getName(this, this.fallbackStationId)) : description;
                                shareIntent = new Intent("android.intent.action.SEND");
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            this.startActivity(shareIntent);
                            return true;
                        }
                    }
                    break;
                }
                default: {
                    switch (groupId) {
                        // Download, then play: the play intent names the track, player type,
                        // playlist id, manager action prefix and title, plus a PendingIntent that
                        // reloads the saved playlist. Each PendingIntent gets a fresh IdGenerator
                        // request code so that separate downloads do not resolve to one shared
                        // PendingIntent.
                        case 11: {
                            if (this.playlist != null) {
                                AudioItem selectedItem = this.playlist.getItem(itemId);
                                if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                                    int requestCode = IdGenerator.next();
                                    Playlist currentPlaylist = this.playlist;
                                    String title = selectedItem.title;
                                    Intent playIntent = new Intent("com.lanvotix.alfiyahmp3full.audio.action.PLAY", null, this, AudioService.class);
                                    playIntent.putExtra("com.lanvotix.alfiyahmp3full.extra.TRACK_INDEX", itemId);
                                    playIntent.putExtra("com.lanvotix.alfiyahmp3full.extra.PLAYER_TYPE", 1);
                                    if (currentPlaylist != null) {
                                        playIntent.putExtra("com.lanvotix.alfiyahmp3full.extra.PLAYLIST_ID", currentPlaylist.id);
                                    }

                                    playIntent.putExtra("com.lanvotix.alfiyahmp3full.extra.PLAYLIST_MANAGER_PREFIX", Audio227560_PlaylistManager.getActionPrefix());
                                    if (title != null && !title.isEmpty()) {
                                        playIntent.putExtra("com.lanvotix.alfiyahmp3full.extra.TITLE", title);
                                    }

                                    Intent loadIntent = Audio227560_PlaylistManager.createLoadIntent(this, "Audio227560_playlist.json");
                                    playIntent.putExtra("com.lanvotix.alfiyahmp3full.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                                    PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                                    if (autoplayIntent != null) {
                                        // A bound cache service is called directly; otherwise the
                                        // same request goes out as a DOWNLOAD intent with the
                                        // autoplay extras.
                                        if (this.audioCacheService != null) {
                                            this.audioCacheService.download(selectedItem.uri, false, true, autoplayIntent);
                                            break;
                                        }
                                        Intent downloadIntent = new Intent("com.lanvotix.alfiyahmp3full.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.lanvotix.alfiyahmp3full.extra.FROM_URI", selectedItem.uri);
                                        downloadIntent.putExtra("com.lanvotix.alfiyahmp3full.extra.AUTOPLAY", true);
                                        downloadIntent.putExtra("com.lanvotix.alfiyahmp3full.extra.AUTOPLAY_INTENT", autoplayIntent);
                                        this.startService(downloadIntent);
                                        break;
                                    }
                                    // A null PendingIntent means nothing could be scheduled, so
                                    // the user is told and the choice still counts as handled.
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                    return true;
                                }
                            }
                            break outer;
                        }
                        // Queues a download without autoplay, by direct call or by intent as in
                        // group 11.
                        case 12: {
                            if (this.playlist != null) {
                                AudioItem selectedItem = this.playlist.getItem(itemId);
                                if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                                    if (this.audioCacheService != null) {
                                        this.audioCacheService.enqueueDownload(selectedItem.uri);
                                        return true;
                                    }
                                    Intent downloadIntent = new Intent("com.lanvotix.alfiyahmp3full.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.lanvotix.alfiyahmp3full.extra.FROM_URI", selectedItem.uri);
                                    downloadIntent.putExtra("com.lanvotix.alfiyahmp3full.extra.AUTOPLAY", false);
                                    this.startService(downloadIntent);
                                    return true;
                                }
                            }
                            break outer;
                        }
                        // Cancelling needs the bound cache service; without it nothing happens,
                        // but the method still returns true.
                        case 13: {
                            if (this.playlist != null && this.audioCacheService != null) {
                                AudioItem selectedItem = this.playlist.getItem(itemId);
                                if (selectedItem != null) {
                                    this.audioCacheService.cancelDownload(selectedItem.uri);
                                    return true;
                                }
                            }
                            break outer;
                        }
                        case 14:
                        // Both groups play the chosen index.
                        case 15: {
                            this.playTrack(itemId);
                            break;
                        }
                        case 16: {
                            // Pause and stop act only when the chosen row is the service's current
                            // track in this playlist.
                            if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                this.audioService.playerType = 1;
                                this.audioService.setAutoPlay(false);
                                this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                                return true;
                            }
                            break outer;
                        }
                        case 17: {
                            if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                this.audioService.playerType = 1;
                                this.audioService.setAutoPlay(false);
                                this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                                return true;
                            }
                            break outer;
                        }
                        // Restart from the beginning: the current track is seeked to 0 and its
                        // saved progress reset; for any other row only the saved progress is
                        // reset, which needs the cache service. The list is redrawn when anything
                        // changed.
                        case 18: {
                            if (this.audioService != null && this.playlist != null) {
                                if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                    this.audioService.playerType = 1;
                                    this.audioService.setAutoPlay(false);
                                    this.audioService.seekTo(0);
                                    if (this.audioCacheService != null) {
                                        this.audioCacheService.setProgress(this.playlist.getUri(itemId), 0);
                                    }
                                    changed = true;
                                } else if (this.audioCacheService != null) {
                                    this.audioCacheService.setProgress(this.playlist.getUri(itemId), 0);
                                    changed = true;
                                }

                                if (changed) {
                                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                    if (adapter != null) {
                                        adapter.notifyDataSetChanged();
                                        return true;
                                    }
                                }
                            }
                            break outer;
                        }
                        // Deletes the cached file, by direct call or through a DELETE intent.
                        case 19: {
                            if (this.playlist != null) {
                                AudioItem selectedItem = this.playlist.getItem(itemId);
                                if (selectedItem != null) {
                                    if (this.audioCacheService != null) {
                                        this.audioCacheService.deleteCached(selectedItem.uri);
                                        return true;
                                    }
                                    Intent deleteIntent = new Intent("com.lanvotix.alfiyahmp3full.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                    deleteIntent.putExtra("com.lanvotix.alfiyahmp3full.extra.FROM_URI", selectedItem.uri);
                                    this.startService(deleteIntent);
                                    return true;
                                }
                            }
                            break outer;
                        }
                        default:
                            return super.onContextItemSelected(menuItem);
                    }
                    Audio227560.getAnalyticsEventName();
                    this.getActivityTitleForAnalytics();
                    return true;
                }
            }
        } else if (this.playlist != null) {
            // Group 6: the item is stored and progress dialog 3 shown; onPrepareDialog then starts
            // the metadata fetch for pendingTrackItem.
            AudioItem selectedItem = this.playlist.getItem(itemId);
            if (selectedItem != null) {
                selectedItem.type.isLiveStream();
                this.pendingTrackItem = selectedItem;
                this.showDialog(3);
            }
        }

        return true;
    }

    /**
     * Sets up the list, restores dialog and refresh state, decides on autoplay and obtains the
     * playlist: the manager loads it when it is expandable, otherwise it is built from resources
     * at once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio227560_activity_title);
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // The field starts at -1, so this runs on each creation.
        if (this.fallbackStationId == -1) {
            this.fallbackStationId = AppInfo.getAppIconId(this);
        }

        boolean gettingTrackInfo;
        // On restore, a pendingTrackItem means a fetch was running, which also counts as the track
        // info being in use for the load age below.
        if (savedInstanceState != null) {
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = gettingTrackInfo;
            this.lastBad7Html = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingTrackItem != null) {
                gettingTrackInfo = true;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            // The saved text goes back on the title view right away.
            if (this.statusText != null) {
                this.setStatusText(this.statusText);
            }

            this.refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            gettingTrackInfo = false;
        }

        Intent intent = this.getIntent();
        boolean fromNotification;
        if (intent != null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        } else {
            fromNotification = false;
        }

        // Autoplay happens only on a fresh launch that did not come from a notification;
        // recreation and notification taps keep whatever is playing.
        this.autoPlayOnStart = savedInstanceState == null && !fromNotification;
        // While the manager is already loading, no second request is sent; its broadcast delivers
        // the playlist.
        if (!Audio227560_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio227560_track_types, R.array.Audio227560_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // A track info dialog shown or pending asks for max age 0; otherwise one day
                // (86400000 ms).
                this.loadPlaylist(!this.showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
            } else {
                // A plain playlist is built synchronously from the four resource arrays and shown
                // at once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.key = "Audio227560/playlist_682093_673461_227560";
                builder = builder.fromResources(this, R.array.Audio227560_track_files, R.array.Audio227560_track_titles, R.array.Audio227560_track_descriptions, R.array.Audio227560_track_types);
                builder.expansionMode = Playlist.ExpansionMode.MANUAL;
                builder.shuffleMode = this.getShuffleMode();
                builder.repeatMode = this.getRepeatMode();
                builder.ownerClassName = this.getClass().getName();
                this.playlist = builder.build();
                this.refreshAdapter();
            }
        } else {
            // On recreation these flags came from the bundle; only a fresh start computes them.
            if (savedInstanceState == null) {
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio227560_track_types, R.array.Audio227560_track_files);
            }

            // Shows the refresh indicator again if an expansion is running.
            if (Audio227560_PlaylistManager.isExpanding(this)) {
                this.showRefreshAction();
            }
        }

        // The volume keys change media volume on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));

        // Recorded for the rotation test in onPause.
        Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.rotationAtCreate = display.getRotation();
        }
    }

    /**
     * Dialog 2 is the track info view, filled in onPrepareDialog; dialog 3 is the indeterminate
     * progress shown while metadata loads.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2: {
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        Audio227560.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio227560.this.showingTrackInfo = false;
                    }
                }).create();
            }
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancel stops the task and removes the dialog so a later showDialog(3)
                        // creates it afresh and runs onPrepareDialog again.
                        if (Audio227560.this.currentTask != null) {
                            Audio227560.this.currentTask.cancel(true);
                            Audio227560.this.currentTask = null;
                            Audio227560.this.pendingTrackItem = null;
                            Audio227560.this.removeDialog(3);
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
     * Share is kept as an action (2, always shown) when shareMenuShown, and removed otherwise.
     * Refresh stays only when needRefreshAction, and a remembered refresh request is replayed now
     * that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.soundboard_list_options_menu, menu);
        if (this.shareMenuShown) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(2);
                if (shareItem != null) {
                    shareItem.setShowAsAction(2);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.refreshPending) {
                this.showRefreshAction();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Stops playback when the screen really ends, not for a configuration change, and cancels any
     * running metadata fetch.
     */
    @Override
    protected void onDestroy() {
        if (this.audioService != null && !this.retainingInstance && this.audioService.isPlaying()) {
            this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
        }

        if (this.currentTask != null) {
            this.currentTask.cancel(true);
            this.currentTask = null;
        }

        this.pendingTrackItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Returns true for handled items; unhandled ones, including both shuffle entries, go to the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track: {
                // Scrolls to the track the service plays from this list; with none, says so.
                if (this.isPlaylistPlaying() && this.audioService.hasTrack()) {
                    this.layoutManager.scrollToPosition(this.playlist.getCurrentIndex());
                } else
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            // Saves the scroll position before expanding, so refreshAdapter can restore it when
            // the new list arrives.
            case R.id.refresh: {
                this.saveListIndex();
                this.expandPlaylist();
                Audio227560.getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            // Repeat entries need a playlist; without one they go to the superclass.
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            // Share text is the service's now-playing text unless it equals the no_track string,
            // plus the URI of a remote item. With no service track it describes the playlist's
            // current item, and with nothing at all it names the app.
            case R.id.share: {
                String text = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                        text = this.getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    text = this.describeTrack(this.playlist.getCurrentItem());
                }

                String shareText = text.length() == 0 ? this.getString(R.string.listening_to, AppInfo.getName(this, this.fallbackStationId)) : text;
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                handled = false;
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            }
            default: {
                handled = false;
                break;
            }
        }

        if (!handled) {
            if (super.onOptionsItemSelected(menuItem)) {
                return true;
            }

            return false;
        }

        return true;
    }

    /**
     * Stops playback when the screen is left at the same rotation it was created with; a rotation
     * change keeps playing. The list position is saved and retainingInstance reset.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (this.audioService != null && this.audioService.isPlaying()) {
            Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            if (display != null) {
                if (this.rotationAtCreate == display.getRotation()) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            }
        }

        this.saveListIndex();
        this.retainingInstance = false;
    }

    /**
     * Fills dialog 2 from the trackInfo fields and, for dialog 3, starts the metadata fetch for
     * pendingTrackItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Each of the five sections (artist, album, year, stream, description) shows its
            // heading, divider and text only when its value is non-empty; views the layout lacks
            // are skipped.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty title shows track_has_no_title.
                    titleText.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
                }

                View heading = this.trackInfoView.findViewById(R.id.artist_heading);
                View line = this.trackInfoView.findViewById(R.id.artist_line);
                TextView text = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (text != null) {
                        text.setText(this.trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.album_heading);
                line = this.trackInfoView.findViewById(R.id.album_line);
                text = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (text != null) {
                        text.setText(this.trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.year_heading);
                line = this.trackInfoView.findViewById(R.id.year_line);
                text = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (text != null) {
                        text.setText(this.trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                line = this.trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (text != null) {
                        text.setText(this.trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.description_heading);
                line = this.trackInfoView.findViewById(R.id.description_line);
                text = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (text != null) {
                        text.setText(this.trackInfoDescription);
                        text.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after the text has been laid out; it
                            // restores the offset saved in onSaveInstanceState.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio227560.this.trackInfoScrollY);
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

                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
            }

            return;
        }

        if (id != 3) {
            return;
        }

        // Three fetch paths: live streams use StreamMetadataTask unless the URI equals
        // lastBad7Html, which shows empty metadata; assets read through an AssetFileDescriptor;
        // anything else uses UrlMetadataTask. Each task reports to showTrackInfo.
        final AudioItem item = this.pendingTrackItem;
        if (item != null) {
            if (item.type.isLiveStream()) {
                if (this.isDifferentHtml(item.uri)) {
                    this.pendingTrackItem = item;
                    TrackInfoTask.Listener streamCallback = new TrackInfoTask.Listener() {
                        public final void onTrackInfo(TrackMetadata trackMetadata) {
                            Audio227560.this.showTrackInfo(item, trackMetadata);
                        }
                    };
                    StreamMetadataTask streamTask = new StreamMetadataTask(streamCallback);
                    this.currentTask = streamTask;
                    streamTask.execute(new String[]{item.uri});
                    return;
                }

                this.showTrackInfo(item, TrackMetadata.empty());
                return;
            }

            this.pendingTrackItem = item;
            TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
                public final void onTrackInfo(TrackMetadata trackMetadata) {
                    Audio227560.this.showTrackInfo(item, trackMetadata);
                }
            };
            if (item.isAsset()) {
                AssetMetadataTask assetTask = new AssetMetadataTask(callback);
                this.currentTask = assetTask;
                try {
                    String uri = item.uri;
                    String audioFolder = this.playlist != null ? this.playlist.folder : null;
                    // The asset path gets the playlist's audio folder as a prefix when there is
                    // one: folder "audio" and URI "a.mp3" give "audio/a.mp3". A playlist that is
                    // still loading gives no folder.
                    String path = audioFolder != null && !"".equals(audioFolder) ? audioFolder + "/" + uri : uri;
                    // openFd throws IOException when the asset is absent or cannot be opened as a
                    // descriptor, as with a compressed asset.
                    assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                } catch (IOException e) {
                    // On failure the dialog still opens, with empty metadata.
                    e.printStackTrace();
                    this.currentTask = null;
                    this.pendingTrackItem = null;
                    if (this.handler != null) {
                        this.handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                Audio227560.this.showTrackInfo(item, TrackMetadata.empty());
                            }
                        });
                    }
                }
                return;
            }

            UrlMetadataTask urlTask = new UrlMetadataTask(callback);
            this.currentTask = urlTask;
            urlTask.execute(new String[]{item.uri});
            return;
        }

        // With no pending item, as after a recreation without a fetch, the progress dialog is
        // simply removed.
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio227560.this.removeDialog(3);
                }
            });
        }
    }

    /**
     * Checks the repeat radio entry that matches the stored mode; any other mode leaves OFF
     * checked.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ALL_TRACKS: {
                        checkedId = R.id.repeat_mode_all;
                        break;
                    }
                    case ONE_TRACK: {
                        checkedId = R.id.repeat_mode_single;
                        break;
                    }
                    default:
                        break;
                }

                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 run setAsSound with types 1, 2 and 4 when the first result is granted (0); an
     * empty result array, as for an interrupted request, does nothing. The pending pair is cleared
     * for every code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAsSound(this.pendingRequestArg, 1);
                }

                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAsSound(this.pendingRequestArg, 2);
                }

                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAsSound(this.pendingRequestArg, 4);
                }

                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        this.pendingRequestCode = -1;
        this.pendingRequestArg = -1;
    }

    /**
     * For expandable playlists this resumes from the manager's state: an EXPANDED list is expanded
     * again, a SAVED one is loaded with a one-day max age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Audio227560_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration change so onDestroy keeps playback running.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys onCreate reads back. The scroll offset is taken live from the view only
     * while the dialog shows; otherwise it is not saved and restores as 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }

        outState.putString("LastBad7Html", this.lastBad7Html);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.refreshPending);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Binds the soundboard service and the cache service, then registers three local receivers;
     * each null check allows one registration per start, matched by the unregistering in onStop.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        // serviceStarted guards against a second bind while the first connection is still pending.
        if (!this.serviceBound && !this.serviceStarted) {
            this.serviceStarted = true;
            Intent intent = new Intent("com.lanvotix.alfiyahmp3full.soundboard.action.START", null, this, SoundboardService.class);
            intent.putExtra("com.lanvotix.alfiyahmp3full.extra.PLAYER_TYPE", 1);
            this.bindService(intent, this.serviceConnection, 1);
        }

        if (!this.cacheServiceBound) {
            this.bindService(new Intent(this, AudioCacheService.class), this.cacheServiceConnection, 1);
        }

        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lanvotix.alfiyahmp3full.broadcast.STATE_CHANGED");
            filter.addAction("com.lanvotix.alfiyahmp3full.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.lanvotix.alfiyahmp3full.broadcast.POSITION_CHANGED");
            filter.addAction("com.lanvotix.alfiyahmp3full.broadcast.TRACK_CHANGED");
            filter.addAction("com.lanvotix.alfiyahmp3full.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        if (this.setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lanvotix.alfiyahmp3full.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.lanvotix.alfiyahmp3full.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
            }
        }

        if (this.playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lanvotix.alfiyahmp3full.Audio227560.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.lanvotix.alfiyahmp3full.Audio227560.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.lanvotix.alfiyahmp3full.Audio227560.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.lanvotix.alfiyahmp3full.Audio227560.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.lanvotix.alfiyahmp3full.Audio227560.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }
    }

    /**
     * Reverses onStart: saves an expandable playlist unless a save is already running, cancels the
     * cache pass, unbinds both services and unregisters the receivers. View references are dropped
     * and the refresh indicator hidden.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio227560_PlaylistManager.isSaving(this)) {
            this.savePlaylist();
        }

        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        if (this.cacheServiceBound) {
            this.unbindService(this.cacheServiceConnection);
            this.cacheServiceBound = false;
        }

        if (this.serviceBound) {
            this.unbindService(this.serviceConnection);
            this.serviceBound = false;
            this.serviceStarted = false;
        }

        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }

        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        this.titleView = null;
        this.seekBar = null;
        this.hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        // -1 leaves the previous toolbar color in place.
        if (color != -1) {
            this.toolbarColor = color;
        }
    }

    @Override
    protected void onUserLeaveHint() {
        // Leaving by home or a task switch stops playback, except during a configuration change.
        if (this.audioService != null && !this.retainingInstance && this.audioService.isPlaying()) {
            this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
        }
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.lanvotix.alfiyahmp3full.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.lanvotix.alfiyahmp3full.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies the playlist manager's results to this screen and the service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.lanvotix.alfiyahmp3full.Audio227560.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before this.playlist is replaced, so it compares against the old list:
                // the service gets the new list if it had none or held the same playlist.
                boolean updateService = Audio227560.this.audioService != null && (Audio227560.this.audioService.getPlaylist() == null || Audio227560.this.audioService.getPlaylist().isSamePlaylist(Audio227560.this.playlist));
                Playlist.RepeatMode repeatMode = Audio227560.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio227560.this.getShuffleMode();
                Playlist loadedPlaylist = Audio227560_PlaylistManager.getLastPlaylist();
                if (loadedPlaylist != null) {
                    Audio227560.this.playlist = loadedPlaylist;
                    // The loaded list takes this screen's current repeat and shuffle modes.
                    Audio227560.this.playlist.repeatMode = repeatMode;
                    Audio227560.this.playlist.shuffleMode = shuffleMode;
                    Audio227560.this.syncServicePlaylist(Audio227560.this.playlist);
                    Audio227560.this.refreshAdapter();
                    // The loaded list is saved back right away.
                    Audio227560.this.savePlaylist();
                    if (updateService) {
                        Audio227560.this.audioService.setPlaylist(Audio227560.this.playlist);
                        Audio227560.this.audioService.playerType = 1;
                    }
                }
                return;
            }

            if ("com.lanvotix.alfiyahmp3full.Audio227560.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so it is rebuilt by expansion.
                Audio227560.this.expandPlaylist();
                return;
            }

            if ("com.lanvotix.alfiyahmp3full.Audio227560.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateService = Audio227560.this.audioService != null && (Audio227560.this.audioService.getPlaylist() == null || Audio227560.this.audioService.getPlaylist().isSamePlaylist(Audio227560.this.playlist));
                Playlist.RepeatMode repeatMode = Audio227560.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio227560.this.getShuffleMode();
                Playlist expandedPlaylist = Audio227560_PlaylistManager.getLastPlaylist();
                if (expandedPlaylist != null) {
                    Audio227560.this.playlist = expandedPlaylist;
                    Audio227560.this.playlist.repeatMode = repeatMode;
                    Audio227560.this.playlist.shuffleMode = shuffleMode;
                    Audio227560.this.syncServicePlaylist(Audio227560.this.playlist);
                    Audio227560.this.refreshAdapter();
                    if (updateService) {
                        Audio227560.this.audioService.setPlaylist(Audio227560.this.playlist);
                        Audio227560.this.audioService.playerType = 1;
                    }
                }

                // Hides the refresh indicator even when no playlist came back.
                Audio227560.this.hideRefreshAction();
                return;
            }

            if (!"com.lanvotix.alfiyahmp3full.Audio227560.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.lanvotix.alfiyahmp3full.Audio227560.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra names a PlaylistStatus constant, and valueOf throws for any
                // other name. Only ERROR_EXPANDING has an effect: it hides the refresh indicator.
                String status = intent.getStringExtra("com.lanvotix.alfiyahmp3full.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            Audio227560.this.hideRefreshAction();
                            return;
                        default:
                            return;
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

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every service broadcast is ignored unless the service holds this playlist.
            if (!Audio227560.this.isPlaylistPlaying()) {
                return;
            }

            if ("com.lanvotix.alfiyahmp3full.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.lanvotix.alfiyahmp3full.extra.STATE");
                intent.getIntExtra("com.lanvotix.alfiyahmp3full.extra.PLAYER_TYPE", 0);
                // State changes redraw every row so the play markers follow the service.
                RecyclerView.Adapter adapter = Audio227560.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            if ("com.lanvotix.alfiyahmp3full.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio227560.this.seekBar != null) {
                    // The position arrives in the extra, 0 when it is absent.
                    int position = intent.getIntExtra("com.lanvotix.alfiyahmp3full.extra.SEEK_POSITION", 0);
                    Audio227560.this.seekBar.setProgress(position);
                    Audio227560.this.setCurrentTime(TimeFormatter.format(position));
                }
                return;
            }

            if ("com.lanvotix.alfiyahmp3full.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                return;
            }

            if (!"com.lanvotix.alfiyahmp3full.broadcast.TRACK_CHANGED".equals(action)
                    && "com.lanvotix.alfiyahmp3full.broadcast.ERROR".equals(action)) {
                // An error message replaces the status text; the title view shows it and the
                // bundle keeps it.
                String errorMessage = intent.getStringExtra("com.lanvotix.alfiyahmp3full.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Audio227560.this.setStatusText(errorMessage);
                }
            }
        }
    }

    /**
     * Background pass that reconciles cache records with the files on disk, the network state and
     * the service's playback. It reads everything through activity, which must be set before
     * execute. It reports whether any record changed, so onPostExecute redraws the list once.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio227560 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = this.activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && this.activity.audioCacheService != null) {
                boolean available = NetworkState.isAvailable();
                boolean connected = NetworkState.isConnected();
                if (this.activity.audioService != null) {
                    boolean samePlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    // When the service plays another list, AudioItem.empty() serves as the current
                    // item for the matches test.
                    AudioItem currentItem = samePlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = this.activity.playlist.size();
                    // The loop stops early once the task is cancelled, as onStop does.
                    for (int index = 0; index < count && !this.isCancelled(); index++) {
                        AudioItem item = this.activity.playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.matches(currentItem);
                            if (this.activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(uri);
                                // An available entry whose file is gone, or with no network, is
                                // marked unavailable; a DOWNLOADED but unavailable one becomes
                                // available again when its file exists, and resets to NONE
                                // otherwise.
                                if (cacheItem.available) {
                                    if (!(available && this.activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        this.activity.audioCacheService.setAvailable(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (available && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setAvailable(uri, true);
                                    } else {
                                        this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // Queued downloads are resubmitted when connected; entries still
                                // marked PLAYING or STREAMING that are not the service's current
                                // track become STOPPED.
                                if (connected && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        this.activity.audioCacheService.enqueueDownload(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isCurrent)) {
                                    this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current track's record mirrors the service: STREAMING or PLAYING
                            // while playing, PAUSED when paused; a stopped service leaves the
                            // record as it is. Example: a paused service gives PAUSED.
                            if (samePlaylist && isCurrent) {
                                CacheItem.CacheState newState;
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!this.activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                this.activity.audioCacheService.setStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the availability checks run; the continue statements
                    // skip entries that need no change, so changed stays false for them.
                    int count = this.activity.playlist.size();
                    for (int index = 0; index < count && !this.isCancelled(); index++) {
                        AudioItem item = this.activity.playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            if (this.activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.available) {
                                    if (available && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    this.activity.audioCacheService.setAvailable(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (available && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setAvailable(uri, true);
                                    } else {
                                        this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (this.activity.playlist != null) {
                AudioCacheService cacheService = this.activity.audioCacheService;
            }

            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // Redraws only for a finished, uncancelled pass that changed something.
            if (!this.isCancelled() && changed && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
