/*
 * Shows a list of audio tracks and drives playback of them through a bound audio service. Tracks
 * come either from resource arrays or from a playlist-manager service that loads, expands and
 * saves a playlist file and reports back by local broadcast. The `playlist` field is shared
 * between this activity, the list adapter and the audio service, and playback commands go out as
 * intents. Services are bound and receivers registered in onStart, and released in onStop.
 * Context-menu actions set a track as ringtone, notification or alarm sound after a two-step
 * permission flow, share text, manage cached downloads or show a track-info dialog filled by
 * background metadata tasks.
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

/**
 * Passes itself three times to the PlaylistAdapter built in refreshList: as context, as row-click
 * listener and as context-menu listener. It also handles clicks on the transport buttons, so both
 * row and button input end up in this class.
 */
public class Audio227582 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean firstRun = true;
    /**
     * Static, so every instance of the screen shares one checker; isParentReachable asks it about
     * the "material" theme.
     */
    private static AndromoActivity.ParentReachabilityChecker themeHelper = new AndromoActivity.ParentReachabilityChecker();
    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy. It is null before
     * binding completes, so every caller checks it before use.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    /**
     * Set when the cache service connects; the cache task and the cache-related context actions
     * fall back to starting the service by intent while it is null.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Background reconciliation of cache state; it is cancelled and dropped in onStop so it never
     * outlives the bound cache service it reads.
     */
    private PlaylistCacheTask cacheTask;
    private View trackInfoView;
    /**
     * Scroll offset of the track-info dialog, saved in onSaveInstanceState and reapplied by
     * onPrepareDialog after the description is laid out.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings below hold the text shown in dialog 2. setTrackInfo fills them,
     * onPrepareDialog reads them and they round-trip through the saved-instance bundle so the
     * dialog survives recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while progress dialog 3 is up. It is saved as a parcelable,
     * so a restored activity knows a fetch was running, and it is cleared when the fetch finishes,
     * fails or is cancelled.
     */
    AudioItem pendingTrackItem;
    /**
     * The running metadata task, kept so the progress dialog's cancel and onDestroy can abort it.
     */
    TrackInfoTask currentTask;
    /**
     * Compared against a stream URI in isNewBadHtml: when a live stream's URI equals this value,
     * no metadata fetch is started and empty metadata is shown at once.
     */
    volatile String lastBadHtml;
    private boolean playlistExpandable;
    private boolean autoPlayOnStart;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause. While set,
     * onDestroy and onUserLeaveHint leave playback running, so a configuration change does not
     * stop the track.
     */
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Records a request to show refresh progress made before the refresh menu item existed;
     * onCreateOptionsMenu replays it once the item is found.
     */
    private boolean progressWhenReady;
    /**
     * Decides whether the refresh action stays in the options menu. It is true when the playlist
     * can be expanded.
     */
    private boolean needRefreshAction;
    boolean showingTrackInfo;
    private Playlist playlist;
    /**
     * Dropped when the cache service disconnects, so nothing keeps a request that belonged to the
     * lost connection.
     */
    private PendingTask cacheRequest;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private int toolbarSwatch;
    private String statusText;
    int accentColor = -1;
    /**
     * The pending request type is 1, 2 or 3 (ringtone, notification, alarm) and doubles as the
     * permission request code. Together with pendingTrackIndex it is kept across the rationale
     * dialog, the system prompt and the settings screen, and both are reset to -1 once the request
     * ends either way.
     */
    private int pendingPermissionRequest = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    private int unsetRotation = -536870913;
    private int unsetLastPosition = -536870913;
    /**
     * serviceBound and serviceStarted together keep onStart from binding twice. serviceStarted is
     * set as soon as a bind is requested, before the connection callback sets serviceBound.
     */
    private boolean serviceBound = false;
    private boolean serviceStarted = false;
    /**
     * These flags decide which entries onCreateItemContextMenu adds and which actions
     * onContextItemSelected honours. With the values set here, sharing is not offered per track,
     * and onCreateOptionsMenu removes the share action while shareVisible is false.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = false;
    private boolean shareVisible = false;
    private boolean timeHidden = false;
    /**
     * Created with the activity on the main thread; task callbacks post through it so dialog
     * changes run on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation recorded in onCreate. onPause compares the current rotation against it to decide
     * whether to stop playback.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1. Whichever of
     * onServiceConnected or refreshList sees both service and playlist first consumes it and
     * resets it to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Connection to the audio service. On connect it reconciles this screen's playlist with the
     * one the service already holds and then applies any pending auto-play request.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The service comes from the ServiceBinder's serviceReference. audioService is checked
            // for null before every use below.
            Audio227582.this.audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            // If the playlist has not arrived yet, nothing more is done here; refreshList performs
            // the same auto-play handling once the playlist loads.
            Audio227582.this.serviceBound = true;
            Audio227582.updatePlayerControls();
            if (Audio227582.this.playlist != null && Audio227582.this.audioService != null) {
                Playlist servicePlaylist = Audio227582.this.audioService.getPlaylist();
                // When the service already has a non-empty list that is the same playlist, the
                // activity adopts the service's copy so its current index and state survive. When
                // the service's list is a different playlist, the service keeps it untouched. When
                // the service has no list or an empty one, it is given this screen's playlist.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (Audio227582.this.playlist.isSamePlaylist(servicePlaylist)) {
                        Audio227582.this.playlist = servicePlaylist;
                        // Each handoff of a playlist to the service sets playerType to 1, the same
                        // value sent as PLAYER_TYPE in the play and start intents.
                        Audio227582.this.audioService.playerType = 1;
                        // The auto-play flag passed is the boolean returned by updateCacheState,
                        // which as written is false.
                        Audio227582.this.audioService.setAutoPlay(Audio227582.updateCacheState());
                        Audio227582.updateCacheState();
                        PlaylistAdapter adapter = (PlaylistAdapter) Audio227582.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    Audio227582.this.audioService.setPlaylist(Audio227582.this.playlist);
                    Audio227582.this.audioService.playerType = 1;
                    Audio227582.this.audioService.setAutoPlay(Audio227582.updateCacheState());
                }
                Audio227582.updateCacheState();
                // Playback is started only when the service is stopped, or paused on another
                // playlist. A track paused from this same list is left paused. Example: the
                // service is paused on this list → needPlay is false and the user's pause stands.
                boolean needPlay = Audio227582.this.audioService.isStopped()
                        || (Audio227582.this.audioService.isPaused()
                        && !Audio227582.this.playlist.isSamePlaylist(Audio227582.this.audioService.getPlaylist()));
                // An explicit track from the intent takes priority over plain auto-play of track
                // 0. Both requests are cleared whether or not they played, so a later rebind after
                // onStop and onStart does not restart playback.
                if (Audio227582.this.autoPlayTrack >= 0) {
                    if (needPlay)
                        Audio227582.this.playTrackAt(Audio227582.this.autoPlayTrack);
                    Audio227582.this.autoPlayTrack = -1;
                    Audio227582.this.autoPlayOnStart = false;
                    return;
                }
                if (Audio227582.this.autoPlayOnStart) {
                    if (needPlay)
                        Audio227582.this.playTrackAt(0);
                    Audio227582.this.autoPlayOnStart = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            Audio227582.this.serviceBound = false;
        }
    };
    /**
     * Connection to the cache service. On connect it calls switchCache with the shared cache file
     * name and then loadCache with this screen's own file name, in that order, before refreshing
     * cache state.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            Audio227582.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            Audio227582.this.cacheBound = true;
            Audio227582.this.audioCacheService.switchCache("audio_cache.dat");
            Audio227582.this.audioCacheService.loadCache("Audio227582_cache.dat");
            Audio227582.updateCacheState();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Audio227582.this.cacheBound = false;
            // The pending cache request belonged to the lost connection, so it is discarded along
            // with the bound flag.
            Audio227582.this.cacheRequest = null;
            Audio227582.updateCacheState();
        }
    };
    /**
     * Each tick flips the current-time view between VISIBLE (0) and INVISIBLE (4), which makes the
     * time blink. INVISIBLE keeps the view's space, so the row does not shift. timeHidden tracks
     * which state comes next.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (Audio227582.this.currentTimeView != null) {
                TextView view;
                int visibility;
                if (Audio227582.this.timeHidden) {
                    view = Audio227582.this.currentTimeView;
                    visibility = 0;
                } else {
                    view = Audio227582.this.currentTimeView;
                    visibility = 4;
                }
                view.setVisibility(visibility);
                Audio227582.this.timeHidden = !Audio227582.this.timeHidden;
            }
        }
    });
    /**
     * Copies the service position into the seek bar and time text. It reposts itself every 1000 ms
     * only while the service is playing, so the loop ends by itself on pause or stop. A position
     * of -1 means no position: the text shows "0:00" and the bar is handed -1, which ProgressBar
     * clamps to its minimum.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Audio227582.this.audioService != null) {
                if (Audio227582.this.seekBar != null) {
                    int position = Audio227582.this.audioService.getPosition();
                    if (position != -1) {
                        Audio227582.this.seekBar.setProgress(position);
                        Audio227582.this.setCurrentTimeText(Audio227582.formatTime(position));
                    } else {
                        Audio227582.this.seekBar.setProgress(position);
                        Audio227582.this.setCurrentTimeText("0:00");
                    }
                    if (Audio227582.this.audioService.isPlaying()) {
                        Audio227582.this.seekBar.postDelayed(Audio227582.this.progressUpdater, 1000L);
                    }
                    return;
                }
                // Without a seek bar nothing is updated and no repost happens, so the loop ends
                // here.
                Audio227582.updatePlayerControls();
            }
        }
    };

    /**
     * Builds the share line "title (artist, album, year)" using only the non-empty parts, appends
     * " " plus the URI for remote items, falls back to the bare URI when there is no title, and
     * wraps the result in the listening_to string. Examples: title "Song", album "LP", year "1999"
     * → "Song (LP, 1999)"; only a year → "Song (1999)"; no artist, album or year → "Song" with no
     * brackets.
     */
    private String buildListeningText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        String withArtist = details + artist;
                        details = hasAlbum ? withArtist + ", " + album : withArtist;
                        if (hasYear) {
                            details = new StringBuilder().append(details).append(", ").append(year).toString();
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details = new StringBuilder().append(details).append(year).toString();
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            details = new StringBuilder().append(details).append(", ").append(year).toString();
                        }
                    }
                    title = details + ")";
                }
                // The title is non-empty at this point, so remote items always get "title uri"
                // with one space between.
                text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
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
     * First step of setting a sound, run once write-settings access is known. Without storage
     * permission (a result other than 0, PERMISSION_GRANTED) it either shows a rationale dialog or
     * asks directly, using requestType as the request code so onRequestPermissionsResult can tell
     * the cases apart. With permission it sets the sound at once.
     */
    private void requestStoragePermissionAndSave(int requestType, int trackIndex) {
        pendingPermissionRequest = requestType;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // Declining or any other button clears the pending request so
                            // onActivityResult cannot replay it later.
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio227582.this.pendingPermissionRequest = -1;
                                Audio227582.this.pendingTrackIndex = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                // The stored request type becomes the permission request code; the
                                // track index waits in pendingTrackIndex until the result arrives.
                                ActivityCompat.requestPermissions(Audio227582.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                        Audio227582.this.pendingPermissionRequest);
                                return;
                            default:
                                Audio227582.this.pendingPermissionRequest = -1;
                                Audio227582.this.pendingTrackIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio227582.this.pendingPermissionRequest = -1;
                        Audio227582.this.pendingTrackIndex = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                    requestType);
            return;
        }
        // Maps request type to sound type: 1 → 1 (ringtone), 2 → 2 (notification), 3 → 4 (alarm).
        // Those are the only sound codes getSoundTypeName accepts; passing 3 there would throw.
        switch (requestType) {
            case 1:
                setTrackAsSound(trackIndex, 1);
                break;
            case 2:
                setTrackAsSound(trackIndex, 2);
                break;
            case 3:
                setTrackAsSound(trackIndex, 4);
                break;
            default:
                break;
        }
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager to load the saved playlist file, no older than maxAgeMillis;
     * 86400000 ms is one day. The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast handled by PlaylistManagerReceiver.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        Intent intent = new Intent("com.lanvotix.alfiyahmp3full.Audio227582.PlaylistManager.action.LOAD", null,
                this, Audio227582_PlaylistManager.class);
        intent.putExtra("com.lanvotix.alfiyahmp3full.PlaylistManager.extra.FILENAME", "Audio227582_playlist.json");
        intent.putExtra("com.lanvotix.alfiyahmp3full.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Fills the dialog fields from an item and optional stream metadata. With real metadata, the
     * title gains two line breaks and the stream title, and the shoutcast block lists status,
     * current and unique listeners, peak, maximum and bitrate, one per line. Artist, album and
     * year are always blanked, so onPrepareDialog hides those sections.
     */
    private void setTrackInfo(AudioItem item, TrackMetadata metadata) {
        String shoutcastText;
        // Metadata equal to TrackMetadata.empty(), as passed when a fetch is skipped, is handled
        // like null: title only and an empty shoutcast block, which hides that section.
        if (metadata != null && metadata != TrackMetadata.empty()) {
            String newline = System.getProperty("line.separator");
            trackInfoTitle = metadata.getStreamTitle().length() > 0
                    ? item.title + newline + newline + metadata.getStreamTitle() : item.title;
            shoutcastText = new StringBuilder()
                    .append(getString(metadata.status != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(newline)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)))
                    .append(newline)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners)))
                    .append(newline)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners)))
                    .append(newline)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Runs from a task callback. It clears the task state right away, then on the main thread
     * removes progress dialog 3, so the next showDialog(3) builds it fresh and prepares it again,
     * fills the fields, resets the scroll to the top and shows info dialog 2.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        currentTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio227582.this.removeDialog(3);
                    Audio227582.this.setTrackInfo(item, metadata);
                    Audio227582.this.trackInfoScrollY = 0;
                    Audio227582.this.showingTrackInfo = true;
                    Audio227582.this.showDialog(2);
                    Audio227582.this.isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies the mode to the service and the playlist, then stores its enum name under
     * REPEAT_MODE, which getRepeatMode reads back. A null or empty message shows no toast, as on
     * the options-menu path.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        // Mode 0 is MODE_PRIVATE. commit writes synchronously, so the new mode is on disk before
        // the toast shows.
        SharedPreferences sharedPreferences = getSharedPreferences("com.lanvotix.alfiyahmp3full.SoundBoardActivity",
                0);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0 && message != null && message.length() > 0) {
            // One Toast is created lazily and reused, so fast repeated taps replace its text
            // instead of queuing several toasts.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * The same click listener serves both buttons and tells them apart by the `which` argument;
     * dismissing the dialog by back or outside touch goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener,
            DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create()
                .show();
    }

    private static boolean updatePlayerControls() {
        return false;
    }

    /**
     * True only when the cache service is bound, the name is non-empty and a file exists at the
     * path the service maps that name to. The cache task calls this from its background thread.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * True for any non-null URL that differs from lastBadHtml; null is never new. It decides
     * whether a live stream's metadata is fetched.
     */
    private boolean isNewBadHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * The position is passed through unchanged, in whatever unit the service reports it.
     */
    private static String formatTime(int position) {
        return TimeFormatter.format(position);
    }

    /**
     * Second permission path for when system settings cannot be written. Since Android 6 that
     * access cannot be requested by a runtime prompt, so on OK the user is sent to the system page
     * for this package with request code 50, and onActivityResult resumes from there. The pending
     * request is stored first so it survives the trip.
     */
    private void requestWriteSettingsPermission(int requestType, int trackIndex) {
        pendingPermissionRequest = requestType;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Audio227582.this.pendingPermissionRequest = -1;
                        Audio227582.this.pendingTrackIndex = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.lanvotix.alfiyahmp3full"));
                        Audio227582.this.startActivityForResult(intent, 50);
                        return;
                    }
                    default:
                        Audio227582.this.pendingPermissionRequest = -1;
                        Audio227582.this.pendingTrackIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio227582.this.pendingPermissionRequest = -1;
                Audio227582.this.pendingTrackIndex = -1;
            }
        });
    }

    // Hands the given playlist to the service, keeping the service's current track selected when possible.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a bound service or a playlist to hand over.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service's list does not match the activity's current one, the new
                // playlist only takes over if it is the same playlist as the service's. It then
                // inherits the service's current track; a different playlist returns early and the
                // service keeps its own list.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's own index is trusted only if the item at that index is the
                    // item the service is playing. Otherwise the current item is looked up in the
                    // new list by item, then by URI, else -1. Example: the service plays "b.mp3"
                    // at its index 2, but it sits at index 4 in the reloaded list → index becomes
                    // 4.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or one outside the list leaves the new playlist's own current
                    // index as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The resume position is copied so that replacing the list does not lose where the
                // service was in the track.
                newPlaylist.savedPosition = audioService.getSavedPosition();
            }
            // Also reached when the service had no playlist at all, in which case the new one is
            // handed over as is.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 1;
        }
    }

    /**
     * The text is kept for onSaveInstanceState as well as shown. The view is looked up lazily
     * because onStop and playTrackAt reset trackTitleView to null.
     */
    private void setStatusText(String text) {
        this.statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private static boolean updateNowPlayingText() {
        return false;
    }

    /**
     * Sets the playlist index first so the list can mark the track even when nothing plays. It
     * then plays only if the adapter has an item at that index and the service is bound. The play
     * intent goes through startService, so the service keeps running beyond the binding, and a
     * bind follows if none is active.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // Without an adapter or an item at the index, only the index moves.
        if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 1;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.lanvotix.alfiyahmp3full.extra.TRACK_INDEX", index);
            startService(intent);
            trackTitleView = null;
            if (!serviceBound) {
                serviceStarted = true;
                // Flag 1 is BIND_AUTO_CREATE. serviceStarted is set first so onStart does not
                // issue a second bind before the connection arrives.
                bindService(intent, audioServiceConnection, 1);
            }
        }
    }

    /**
     * Checks, in order: external storage mounted, a playlist loaded, a valid item at the index,
     * the item not a live stream, and for ringtones a telephony-capable device. Each failure shows
     * a long toast and stops. On success SetRingtoneService receives the item, the playlist folder
     * and the sound type, and reports back by broadcast.
     */
    private void setTrackAsSound(int index, int soundType) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
                                1).show();
                        return;
                    }
                    // Only ringtones (type 1) need a phone radio; notification and alarm sounds
                    // are allowed on devices without one.
                    if (!hasTelephony() && soundType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.lanvotix.alfiyahmp3full.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.lanvotix.alfiyahmp3full.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.lanvotix.alfiyahmp3full.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG)
                .show();
    }

    private static boolean updateCacheState() {
        return false;
    }

    /**
     * Maps sound type to a display name: 1 → ringtone, 2 → notification sound, 4 → alarm sound.
     * Any other value, 3 included, throws IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        int nameId;
        if (soundType != 4) {
            switch (soundType) {
                case 1:
                    nameId = R.string.ringtone;
                    break;
                case 2:
                    nameId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + soundType);
            }
        } else {
            nameId = R.string.alarm_sound;
        }
        return getString(nameId);
    }

    private static boolean updatePlaylistInfo() {
        return false;
    }

    private static String getEventName() {
        // Yields "soundboard_event".
        return "Soundboard".toLowerCase() + "_event";
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays and save it
     * afterwards. The static current playlist is set before startService so the service finds a
     * playlist with this key and these modes. The refresh spinner shown here is hidden by the
     * PLAYLIST_EXPANDED broadcast or by an ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.lanvotix.alfiyahmp3full.Audio227582.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio227582_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.key = "Audio227582/playlist_682093_673461_227582";
        builder.expansionMode = Playlist.ExpansionMode.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio227582_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.lanvotix.alfiyahmp3full.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio227582_track_files);
        intent.putExtra("com.lanvotix.alfiyahmp3full.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio227582_track_titles);
        intent.putExtra("com.lanvotix.alfiyahmp3full.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio227582_track_descriptions);
        intent.putExtra("com.lanvotix.alfiyahmp3full.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio227582_track_types);
        intent.putExtra("com.lanvotix.alfiyahmp3full.PlaylistManager.extra.FILENAME", "Audio227582_playlist.json");
        intent.putExtra("com.lanvotix.alfiyahmp3full.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    /**
     * Builds the adapter on first use and otherwise swaps in the new playlist. It then scrolls to
     * the row index saved by saveListIndex, defaulting to 0. Finally it applies pending auto-play,
     * mirroring onServiceConnected for the case where the playlist arrives after the service has
     * connected.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio227582));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // && binds tighter than ||: play when stopped, or when paused on another playlist.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // With no auto-play request there is nothing to consume, so autoPlayOnStart is
                // left as it is.
                if (!autoPlayOnStart) {
                    return;
                }
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrackAt(0);
                }
            }
            // Reached only when there was a request, which is cleared here so it fires at most
            // once.
            autoPlayOnStart = false;
        }
    }

    /**
     * Reads the stored mode, defaulting to OFF when the key is absent. valueOf throws on a stored
     * name that is not a RepeatMode constant. The playlist and service fallbacks are reached only
     * when the preferences object is null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences sharedPreferences = getSharedPreferences("com.lanvotix.alfiyahmp3full.SoundBoardActivity",
                0);
        Playlist.RepeatMode repeatMode;
        if (sharedPreferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(
                    sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        } else {
            repeatMode = null;
        }
        if (repeatMode == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }
            if (audioService != null) {
                return audioService.getRepeatMode();
            }
            repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // Starts at SEQUENTIAL, so that is the value returned.
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        if (shuffleMode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Stores the first fully visible row so refreshList can scroll back to it. When no row is
     * fully visible, for example with an empty list, the manager returns -1, which is stored as 0.
     */
    private void saveListIndex() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    editor.commit();
                }
            }
        }
    }

    /**
     * Looked up lazily on first use and cached afterwards.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * True when the service is bound and holds the same playlist as this screen, whether or not it
     * is currently playing. Prev/next and the service broadcast handling depend on it.
     */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Settings.System.canWrite exists only from API 23. Below that, write access comes from the
     * manifest grant, so true is returned.
     */
    private boolean canWriteSystemSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Phone type 0 is PHONE_TYPE_NONE, a device without voice calling. A missing TelephonyManager
     * is treated as having telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    /**
     * Expanding the refresh item's action view shows the progress view. Before the menu exists,
     * the request is only remembered in progressWhenReady.
     */
    private void showRefreshProgress() {
        boolean waitForMenu;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            waitForMenu = false;
        } else {
            waitForMenu = true;
        }
        progressWhenReady = waitForMenu;
    }

    /**
     * Also clears a deferred request so a later onCreateOptionsMenu does not show the spinner
     * again.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * The static current playlist must be set before startService so the manager saves this list
     * and not an older one.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.lanvotix.alfiyahmp3full.Audio227582.PlaylistManager.action.SAVE", null,
                this, Audio227582_PlaylistManager.class);
        intent.putExtra("com.lanvotix.alfiyahmp3full.PlaylistManager.extra.FILENAME", "Audio227582_playlist.json");
        Audio227582_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    public final void onItemClick(int index) {
        // Negative positions, such as -1 for a row no longer bound, are ignored.
        if (index < 0) {
            return;
        }
        playTrackAt(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Encodes the action in the group id (1 ringtone, 2 notification, 3 alarm, 4 share) and the
     * track index in the item id; onContextItemSelected decodes both. A ringtone is offered only
     * on devices with telephony. With no playlist or an invalid index the menu gets no entries.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio227582_activity_title);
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
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the shared checker with the "material" theme name.
     */
    @Override
    protected boolean isParentReachable() {
        return themeHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Request 50 is the return from the write-settings screen. Access is re-checked directly
        // instead of reading resultCode. If it was granted and a request is still pending, the
        // flow moves on to the storage-permission step; if not, the request is dropped.
        if (requestCode == 50) {
            if (canWriteSystemSettings()) {
                if (pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
                    requestStoragePermissionAndSave(pendingPermissionRequest, pendingTrackIndex);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play, pause and stop act only while the service is bound; otherwise the click does nothing.
     * Prev and next work without the service by moving the local index.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play hands the service this screen's playlist and sends the current index,
                    // or 0 without a playlist, along with PLAYER_TYPE 1.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.lanvotix.alfiyahmp3full.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.lanvotix.alfiyahmp3full.extra.PLAYER_TYPE", 1);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                    return;
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return;
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return;
                }
            } else {
                if (id == R.id.prev) {
                    // When the service plays this list, it moves tracks itself and the list
                    // follows its broadcasts. Otherwise only the local index moves and the rows
                    // are redrawn to show the new current track. With no playlist at all, a toast
                    // says so.
                    if (isCurrentPlaylistPlaying()) {
                        startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                        return;
                    }
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        return;
                    }
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
                if (id == R.id.next) {
                    // Same split as prev: the service advances when it plays this list; otherwise
                    // the playlist advances locally with the MANUAL reason.
                    if (isCurrentPlaylistPlaying()) {
                        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                        return;
                    }
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        return;
                    }
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
                if (id == R.id.indicator_shuffle) {
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                        getString(R.string.audio_shuffle_is_on);
                        return;
                    }
                    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    getString(R.string.audio_shuffle_is_off);
                    return;
                }
                // Each tap cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, and setRepeatMode stores the
                // new mode and shows its toast.
                if (id == R.id.indicator_repeat) {
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    switch (repeatMode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            return;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    /**
     * Item id -1 means no track and goes to the superclass. Group 6 opens the track-info flow,
     * groups 1–4 are the per-track sound and share actions, and groups 11–19 are cache and
     * playback actions. Any other group is passed to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId != -1) {
            int groupId = item.getGroupId();
            if (groupId != 6) {
                Intent intent = null;
                menuSwitch: switch (groupId) {
                    case 1:
                        if (ringtoneAllowed) {
                            // Write-settings access is checked before storage permission, and both
                            // are needed. When settings access is missing, onActivityResult picks
                            // the flow up again with the same type and index.
                            if (canWriteSystemSettings()) {
                                requestStoragePermissionAndSave(1, itemId);
                                return true;
                            }
                            requestWriteSettingsPermission(1, itemId);
                            return true;
                        }
                        break;
                    case 2:
                        if (notificationAllowed) {
                            if (canWriteSystemSettings()) {
                                requestStoragePermissionAndSave(2, itemId);
                                return true;
                            }
                            requestWriteSettingsPermission(2, itemId);
                            return true;
                        }
                        break;
                    case 3:
                        if (alarmAllowed) {
                            if (canWriteSystemSettings()) {
                                requestStoragePermissionAndSave(3, itemId);
                                return true;
                            }
                            requestWriteSettingsPermission(3, itemId);
                            return true;
                        }
                        break;
                    case 4:
                        if (shareAllowed) {
                            int messageId;
                            // Sharing goes through the chooser-less SEND intent with plain text; a
                            // missing playlist or item shows a toast and falls through to break.
                            if (this.playlist != null) {
                                AudioItem selected = this.playlist.getItem(itemId);
                                if (selected != null) {
                                    String text = buildListeningText(selected);
                                    // An empty line falls back to the listening_to string filled
                                    // with the app name.
                                    String shareText = text.length() == 0
                                            ? getString(R.string.listening_to, AppInfo.getName(this, accentColor))
                                            : text;
                                    intent = new Intent("android.intent.action.SEND");
                                    intent.setType("text/plain");
                                    intent.putExtra("android.intent.extra.TEXT", shareText);
                                } else {
                                    messageId = R.string.error_could_not_get_selected_item;
                                    Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                messageId = R.string.error_no_playlist;
                                Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                            }
                            if (intent != null) {
                                startActivity(intent);
                                return true;
                            }
                        }
                        break;
                    default: {
                        Intent cacheIntent;
                        Intent controlIntent;
                        switch (groupId) {
                            case 11:
                                if (this.playlist != null) {
                                    AudioItem selected = this.playlist.getItem(itemId);
                                    // Only downloadable tracks that are not live streams can be
                                    // downloaded; anything else breaks out and returns true
                                    // without action.
                                    if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
                                        // Fresh request codes for each PendingIntent, so two
                                        // downloads with similar intents do not share and
                                        // overwrite one PendingIntent. The play intent names the
                                        // track, playlist id, manager action prefix and title, and
                                        // carries a PendingIntent that reloads this screen's
                                        // playlist file.
                                        int requestCode = IdGenerator.next();
                                        Playlist currentPlaylist = this.playlist;
                                        String title = selected.title;
                                        Intent playIntent = new Intent("com.lanvotix.alfiyahmp3full.audio.action.PLAY",
                                                null, this, AudioService.class);
                                        playIntent.putExtra("com.lanvotix.alfiyahmp3full.extra.TRACK_INDEX", itemId);
                                        playIntent.putExtra("com.lanvotix.alfiyahmp3full.extra.PLAYER_TYPE", 1);
                                        if (currentPlaylist != null) {
                                            playIntent.putExtra("com.lanvotix.alfiyahmp3full.extra.PLAYLIST_ID",
                                                    currentPlaylist.id);
                                        }
                                        playIntent.putExtra("com.lanvotix.alfiyahmp3full.extra.PLAYLIST_MANAGER_PREFIX",
                                                Audio227582_PlaylistManager.getActionPrefix());
                                        if (title != null && !title.isEmpty()) {
                                            playIntent.putExtra("com.lanvotix.alfiyahmp3full.extra.TITLE", title);
                                        }
                                        Intent loadIntent = Audio227582_PlaylistManager.createLoadIntent(this,
                                                "Audio227582_playlist.json");
                                        playIntent.putExtra("com.lanvotix.alfiyahmp3full.extra.PLAYLIST_LOAD_INTENT",
                                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                                        PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                                        if (service != null) {
                                            // A bound cache service gets the download call
                                            // directly together with the play PendingIntent.
                                            // Otherwise the cache service is started with a
                                            // DOWNLOAD intent whose AUTOPLAY flag and intent make
                                            // it start playback when done.
                                            if (audioCacheService != null) {
                                                audioCacheService.download(selected.uri, false, true, service);
                                                // Leaves only the inner switch, so the code after it
                                                // still runs and returns true.
                                                break;
                                            }
                                            Intent downloadIntent = new Intent(
                                                    "com.lanvotix.alfiyahmp3full.AudioCache.action.DOWNLOAD",
                                                    null, getApplicationContext(), AudioCacheService.class);
                                            downloadIntent.putExtra("com.lanvotix.alfiyahmp3full.extra.FROM_URI",
                                                    selected.uri);
                                            downloadIntent.putExtra("com.lanvotix.alfiyahmp3full.extra.AUTOPLAY",
                                                    true);
                                            downloadIntent.putExtra(
                                                    "com.lanvotix.alfiyahmp3full.extra.AUTOPLAY_INTENT", service);
                                            startService(downloadIntent);
                                            break;
                                        }
                                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                        return true;
                                    }
                                }
                                break menuSwitch;
                            // Queues the download without playback, directly or through a DOWNLOAD
                            // intent with AUTOPLAY false.
                            case 12:
                                if (this.playlist != null) {
                                    AudioItem selected = this.playlist.getItem(itemId);
                                    if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
                                        if (audioCacheService != null) {
                                            audioCacheService.enqueueDownload(selected.uri);
                                            return true;
                                        }
                                        cacheIntent = new Intent(
                                                "com.lanvotix.alfiyahmp3full.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        cacheIntent.putExtra("com.lanvotix.alfiyahmp3full.extra.FROM_URI",
                                                selected.uri);
                                        cacheIntent.putExtra("com.lanvotix.alfiyahmp3full.extra.AUTOPLAY", false);
                                        startService(cacheIntent);
                                        return true;
                                    }
                                }
                                break menuSwitch;
                            case 13:
                                // Cancelling needs the bound cache service; there is no intent
                                // fallback for this action.
                                if (this.playlist != null && audioCacheService != null) {
                                    AudioItem selected = this.playlist.getItem(itemId);
                                    if (selected != null) {
                                        audioCacheService.cancelDownload(selected.uri);
                                        return true;
                                    }
                                }
                                break menuSwitch;
                            case 14:
                            case 15:
                                playTrackAt(itemId);
                                break;
                            case 16:
                                // Pause and stop act only when the row is the current track of the
                                // playlist the service is playing, so a command from a stale row
                                // cannot pause another list.
                                if (audioService != null && this.playlist != null
                                        && this.playlist.isSamePlaylist(audioService.getPlaylist())
                                        && this.playlist.isCurrentIndex(itemId)) {
                                    audioService.playerType = 1;
                                    audioService.setAutoPlay(false);
                                    controlIntent = new Intent(audioService.getPauseAction(), null, this,
                                            audioService.getClass());
                                    startService(controlIntent);
                                    return true;
                                }
                                break menuSwitch;
                            case 17:
                                if (audioService != null && this.playlist != null
                                        && this.playlist.isSamePlaylist(audioService.getPlaylist())
                                        && this.playlist.isCurrentIndex(itemId)) {
                                    audioService.playerType = 1;
                                    audioService.setAutoPlay(false);
                                    controlIntent = new Intent(audioService.getStopAction(), null, this,
                                            audioService.getClass());
                                    startService(controlIntent);
                                    return true;
                                }
                                break menuSwitch;
                            case 18:
                                // Resets a track's saved progress to 0. For the current track of
                                // the active list the service also seeks to the start; for any
                                // other track only the cached progress changes, which needs the
                                // cache service. The rows are redrawn so progress indicators
                                // update.
                                if (audioService != null && this.playlist != null) {
                                    boolean changed = false;
                                    if (this.playlist.isSamePlaylist(audioService.getPlaylist())
                                            && this.playlist.isCurrentIndex(itemId)) {
                                        audioService.playerType = 1;
                                        audioService.setAutoPlay(false);
                                        audioService.seekTo(0);
                                        if (audioCacheService != null) {
                                            audioCacheService.setProgress(this.playlist.getUri(itemId), 0);
                                        }
                                        changed = true;
                                    } else if (audioCacheService != null) {
                                        audioCacheService.setProgress(this.playlist.getUri(itemId), 0);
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
                                break menuSwitch;
                            case 19:
                                // Deletes the cached copy, directly or through a DELETE intent
                                // when the cache service is not bound.
                                if (this.playlist != null) {
                                    AudioItem selected = this.playlist.getItem(itemId);
                                    if (selected != null) {
                                        if (audioCacheService != null) {
                                            audioCacheService.deleteCached(selected.uri);
                                            return true;
                                        }
                                        cacheIntent = new Intent(
                                                "com.lanvotix.alfiyahmp3full.AudioCache.action.DELETE",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        cacheIntent.putExtra("com.lanvotix.alfiyahmp3full.extra.FROM_URI",
                                                selected.uri);
                                        startService(cacheIntent);
                                        return true;
                                    }
                                }
                                break menuSwitch;
                            default:
                                return super.onContextItemSelected(item);
                        }
                        // Reached after the inner switch breaks normally, for cases 11, 14 and 15;
                        // the breaks labelled menuSwitch skip it and return true below.
                        getEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                }
            } else if (this.playlist != null) {
                // Stores the item and shows progress dialog 3; its onPrepareDialog starts the
                // matching metadata task.
                AudioItem selected = this.playlist.getItem(itemId);
                if (selected != null) {
                    selected.type.isLiveStream();
                    pendingTrackItem = selected;
                    showDialog(3);
                }
            }
            // Any decoded group counts as handled, even when nothing was done.
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio227582_activity_title);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // -1 means not yet set; the value is later passed to AppInfo.getName for share text.
        if (accentColor == -1) {
            accentColor = AppInfo.getAppIconId(this);
        }
        boolean defaultAutoPlay = false;
        boolean restoringTrackInfo;
        // On recreation the dialog state comes back. restoringTrackInfo becomes true when the info
        // dialog was shown or a fetch was pending, and it shortens the playlist cache age below.
        if (bundle != null) {
            restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = bundle.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                setStatusText(this.statusText);
            }
            progressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        Intent intent = getIntent();
        boolean fromNotification;
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        } else {
            fromNotification = false;
        }
        // Auto-play of track 0 is armed only on a fresh launch that did not come from the
        // notification. Example: a rotation recreates the activity with a non-null bundle → false,
        // so playback is not restarted.
        autoPlayOnStart = bundle == null && !fromNotification ? true : defaultAutoPlay;
        // When the manager is idle, an expandable playlist is loaded from file and arrives by
        // broadcast. A fixed one is built here from the resource arrays and shown at once.
        if (!Audio227582_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio227582_track_types,
                    R.array.Audio227582_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Max age 0 when the track-info dialog is being shown or restored, otherwise one
                // day (86400000 ms).
                startPlaylistLoad(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.key = "Audio227582/playlist_682093_673461_227582";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Audio227582_track_files,
                        R.array.Audio227582_track_titles,
                        R.array.Audio227582_track_descriptions,
                        R.array.Audio227582_track_types);
                resourceBuilder.expansionMode = Playlist.ExpansionMode.MANUAL;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshList();
            }
        } else {
            // A load is already running and its broadcast will deliver the playlist. On a fresh
            // start the expandable flag is computed again, and a restored flag from the bundle is
            // kept. The spinner is shown only while expanding.
            if (bundle == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio227582_track_types,
                        R.array.Audio227582_track_files);
            }
            if (Audio227582_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }
        // The volume keys adjust media volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // Stored so onPause can tell whether the rotation has changed since creation.
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }
    }

    /**
     * Managed dialogs: each is built once here, and onPrepareDialog runs before every showing. Id
     * 2 is the info dialog, whose view is kept for onPrepareDialog and onSaveInstanceState. Id 3
     * is an indeterminate progress dialog that cancels the metadata task when dismissed.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Closing the dialog either way clears the flag so it is not shown again
                        // after recreation.
                        Audio227582.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio227582.this.showingTrackInfo = false;
                    }
                }).create();
            case 3: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling only acts while a task runs; removeDialog then forces a fresh
                        // build on the next showDialog(3).
                        if (Audio227582.this.currentTask != null) {
                            Audio227582.this.currentTask.cancel(true);
                            Audio227582.this.currentTask = null;
                            Audio227582.this.pendingTrackItem = null;
                            Audio227582.this.removeDialog(3);
                        }
                    }
                });
                return dialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.soundboard_list_options_menu, menu);
        // 2 is SHOW_AS_ACTION_ALWAYS, so share sits in the toolbar with its icon.
        if (shareVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(2);
                if (item != null) {
                    item.setShowAsAction(2);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only when refresh is needed, and its reference is cached for
        // showRefreshProgress. A spinner requested before the menu existed is started now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // Playback stops when the activity is really going away. During a configuration change
        // retainingConfig is true and playback continues.
        if (audioService != null && !retainingConfig && audioService.isPlaying()) {
            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Playlist.RepeatMode repeatMode;
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // Scrolls to the track the service plays from this list; with none, says so.
                if (isCurrentPlaylistPlaying() && audioService.hasTrack()) {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                } else
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before expanding so refreshList can scroll back to
                // it when the rebuilt playlist arrives.
                saveListIndex();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                // Menu repeat changes pass no message, so no toast appears; without a playlist the
                // item is left to the superclass.
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share: {
                String text = "";
                // Share text prefers what the service is playing. Its now-playing text is used
                // unless it is empty or equals the no_track placeholder, and a remote item's URI
                // is appended. Without a service track it uses this list's current item, and with
                // nothing it uses the app name.
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = buildListeningText(playlist.getCurrentItem());
                }
                String shareText = text.length() == 0
                        ? getString(R.string.listening_to, AppInfo.getName(this, accentColor)) : text;
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(intent);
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
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        // Unhandled items, including the shuffle entries, go to the superclass.
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Playback stops on pause only when the display rotation still equals the one recorded in
        // onCreate. A pause during which the rotation differs, as when the screen has turned,
        // leaves the track playing.
        if (audioService != null && audioService.isPlaying()) {
            Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            if (defaultDisplay != null) {
                int rotation = defaultDisplay.getRotation();
                if (displayRotation == rotation) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
        }
        saveListIndex();
        // Cleared on each pause so only a retain call made after this point counts for the next
        // onDestroy or onUserLeaveHint.
        retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Dialog 2 shows each of artist, album, year, shoutcast and description with its heading
        // and divider as VISIBLE (0) when its text is non-empty, and sets all three to GONE (8)
        // otherwise. The title falls back to track_has_no_title.
        if (id == 2) {
            if (this.showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(0);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(0);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(0);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(8);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(8);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(8);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(0);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(0);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(0);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(8);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(8);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(8);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(0);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(0);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(0);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(8);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(8);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(8);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(0);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(0);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(0);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(8);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(8);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(8);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(0);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(0);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(0);
                        // The scroll is posted so it runs after the description text has been laid
                        // out; scrolling earlier would be limited by the old content height.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio227582.this.trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(8);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(8);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(8);
                    }
                }
                return;
            }
        } else if (id == 3) {
            final AudioItem item = pendingTrackItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNewBadHtml(item.uri)) {
                        pendingTrackItem = item;
                        TrackInfoTask.Listener streamCallback = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(TrackMetadata metadata) {
                                Audio227582.this.showTrackInfo(item, metadata);
                            }
                        };
                        StreamMetadataTask streamTask = new StreamMetadataTask(streamCallback);
                        currentTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, TrackMetadata.empty());
                    return;
                }
                pendingTrackItem = item;
                TrackInfoTask.Listener fileCallback = new TrackInfoTask.Listener() {
                    @Override
                    public void onTrackInfo(TrackMetadata metadata) {
                        Audio227582.this.showTrackInfo(item, metadata);
                    }
                };
                if (item.isAsset()) {
                    AssetMetadataTask assetTask = new AssetMetadataTask(fileCallback);
                    currentTask = assetTask;
                    try {
                        String uri = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // Assets are opened relative to the playlist folder when one is set.
                        // Example: folder "sounds", uri "a.mp3" → "sounds/a.mp3"; with a null or
                        // empty folder the uri is used as is.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        currentTask = null;
                        pendingTrackItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Audio227582.this.removeDialog(3);
                                }
                            });
                        }
                        return;
                    }
                }
                UrlMetadataTask urlTask = new UrlMetadataTask(fileCallback);
                currentTask = urlTask;
                urlTask.execute(new String[]{item.uri});
                return;
            }
            // With no item to fetch, the progress dialog is closed. Posting makes the removal run
            // after onPrepareDialog returns.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Audio227582.this.removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Ticks the repeat submenu entry that matches the stored mode; any mode other than
        // ONE_TRACK or ALL_TRACKS ticks the off entry.
        MenuItem item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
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
     * Request codes 1–3 are the request types sent by requestStoragePermissionAndSave. A grant
     * (first result 0, PERMISSION_GRANTED) sets the sound with the mapped type 1, 2 or 4. An empty
     * result array, as when the prompt is interrupted, counts as a denial.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        int trackIndex;
        int soundType;
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    trackIndex = this.pendingTrackIndex;
                    soundType = 1;
                    setTrackAsSound(trackIndex, soundType);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    trackIndex = this.pendingTrackIndex;
                    soundType = 2;
                    setTrackAsSound(trackIndex, soundType);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    trackIndex = this.pendingTrackIndex;
                    soundType = 4;
                    setTrackAsSound(trackIndex, soundType);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared for every outcome, granted or not, so a later settings result cannot replay the
        // request.
        pendingPermissionRequest = -1;
        this.pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // For an expandable playlist the list is refreshed on return according to the manager's
        // last status: after an expansion it expands again, and after a save it reloads the file
        // with a one-day age.
        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Audio227582_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks the coming destroy as a configuration change so onDestroy keeps playback running.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // The keys written here are the ones onCreate reads back. The scroll offset is captured
        // only while the info dialog is showing and its view exists.
        if (pendingTrackItem != null) {
            bundle.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The intents sent below always carry player type 1.
        playerType = PodcastPreferences.getPlayerType(this);
        // The first onStart, or the first after an onStop unbind, binds to the soundboard service
        // with its START action; onServiceConnected then gets the service from the binder.
        if (!serviceBound && !serviceStarted) {
            serviceStarted = true;
            Intent intent = new Intent("com.lanvotix.alfiyahmp3full.soundboard.action.START", null, this,
                    SoundboardService.class);
            intent.putExtra("com.lanvotix.alfiyahmp3full.extra.PLAYER_TYPE", 1);
            bindService(intent, audioServiceConnection, 1);
        }
        // The cache service is bound on each start, and cacheServiceConnection loads the cache
        // files when it connects.
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, 1);
        }
        // Receivers are registered with the local broadcast manager only when absent, so repeated
        // starts do not register twice. onStop unregisters and nulls them, which keeps register
        // and unregister paired.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lanvotix.alfiyahmp3full.broadcast.STATE_CHANGED");
            filter.addAction("com.lanvotix.alfiyahmp3full.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.lanvotix.alfiyahmp3full.broadcast.POSITION_CHANGED");
            filter.addAction("com.lanvotix.alfiyahmp3full.broadcast.TRACK_CHANGED");
            filter.addAction("com.lanvotix.alfiyahmp3full.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lanvotix.alfiyahmp3full.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.lanvotix.alfiyahmp3full.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lanvotix.alfiyahmp3full.Audio227582.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.lanvotix.alfiyahmp3full.Audio227582.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.lanvotix.alfiyahmp3full.Audio227582.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.lanvotix.alfiyahmp3full.Audio227582.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.lanvotix.alfiyahmp3full.Audio227582.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is saved on stop unless a save is already under way.
        if (playlistExpandable && !Audio227582_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }
        // serviceStarted is reset with serviceBound so the next onStart binds again.
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceStarted = false;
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
        // View references are dropped and looked up again after the next start; the spinner is
        // collapsed because the refresh item may be rebuilt.
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int swatch, int textColor) {
        // A swatch of -1 leaves the previous color in place.
        if (swatch != -1) {
            this.toolbarSwatch = swatch;
        }
    }

    @Override
    protected void onUserLeaveHint() {
        // Leaving the app through Home or a similar user action stops playback, except during a
        // configuration change.
        if (audioService != null && !retainingConfig && audioService.isPlaying()) {
            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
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
     * Handles playlist-manager results. A loaded or expanded playlist replaces the current one
     * with the stored repeat and shuffle modes applied, is synced to the service and shown; a
     * loaded one is also saved back. A failed load triggers an expansion, and an expansion error
     * hides the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean loaded = "com.lanvotix.alfiyahmp3full.Audio227582.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action);
            // Decided against the previous playlist, before it is replaced: the service should
            // take the new list when it has none or holds the same playlist.
            boolean serviceUsesPlaylist = false;
            if (loaded) {
                if (Audio227582.this.audioService != null
                        && (Audio227582.this.audioService.getPlaylist() == null
                        || Audio227582.this.audioService.getPlaylist().isSamePlaylist(Audio227582.this.playlist))) {
                    serviceUsesPlaylist = true;
                }
                Playlist.RepeatMode repeatMode = Audio227582.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio227582.this.getShuffleMode();
                Playlist loadedPlaylist = Audio227582_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Audio227582.this.playlist = loadedPlaylist;
                    // The stored repeat and shuffle modes override whatever modes the file
                    // carried.
                    Audio227582.this.playlist.repeatMode = repeatMode;
                    Audio227582.this.playlist.shuffleMode = shuffleMode;
                    Audio227582.this.syncServicePlaylist(Audio227582.this.playlist);
                    Audio227582.this.refreshList();
                    Audio227582.this.savePlaylist();
                    if (serviceUsesPlaylist) {
                        Audio227582.this.audioService.setPlaylist(Audio227582.this.playlist);
                        Audio227582.this.audioService.playerType = 1;
                    }
                    Audio227582.updatePlaylistInfo();
                    Audio227582.updatePlayerControls();
                    Audio227582.updateCacheState();
                }
                return;
            }
            if ("com.lanvotix.alfiyahmp3full.Audio227582.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No saved playlist could be loaded, so it is built from the resource arrays
                // instead.
                Audio227582.this.expandPlaylist();
                return;
            }
            if ("com.lanvotix.alfiyahmp3full.Audio227582.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                if (Audio227582.this.audioService != null
                        && (Audio227582.this.audioService.getPlaylist() == null
                        || Audio227582.this.audioService.getPlaylist().isSamePlaylist(Audio227582.this.playlist))) {
                    serviceUsesPlaylist = true;
                }
                Playlist.RepeatMode repeatMode = Audio227582.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio227582.this.getShuffleMode();
                Playlist expandedPlaylist = Audio227582_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    Audio227582.this.playlist = expandedPlaylist;
                    Audio227582.this.playlist.repeatMode = repeatMode;
                    Audio227582.this.playlist.shuffleMode = shuffleMode;
                    Audio227582.this.syncServicePlaylist(Audio227582.this.playlist);
                    Audio227582.this.refreshList();
                    if (serviceUsesPlaylist) {
                        Audio227582.this.audioService.setPlaylist(Audio227582.this.playlist);
                        Audio227582.this.audioService.playerType = 1;
                    }
                    Audio227582.updateCacheState();
                }
                // The spinner is hidden even when the manager has no playlist to hand over.
                Audio227582.this.hideRefreshProgress();
                return;
            }
            // Only the ERROR action reaches the status switch; PLAYLIST_SAVED needs no handling.
            if (!"com.lanvotix.alfiyahmp3full.Audio227582.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.lanvotix.alfiyahmp3full.Audio227582.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusExtra = intent.getStringExtra("com.lanvotix.alfiyahmp3full.PlaylistManager.extra.STATUS");
                if (statusExtra != null) {
                    // valueOf throws for a status string that is not a PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusExtra);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            Audio227582.this.hideRefreshProgress();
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
            Audio227582.updateCacheState();
        }
    }

    /**
     * Ignores every broadcast unless the service is playing this screen's playlist. State changes
     * redraw the rows, position updates move the seek bar and time, and errors appear in the
     * status text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Audio227582.this.isCurrentPlaylistPlaying()) {
                return;
            }
            if ("com.lanvotix.alfiyahmp3full.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.lanvotix.alfiyahmp3full.extra.STATE");
                intent.getIntExtra("com.lanvotix.alfiyahmp3full.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = Audio227582.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.lanvotix.alfiyahmp3full.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio227582.this.seekBar != null) {
                    // The position defaults to 0 when the extra is missing.
                    int position = intent.getIntExtra("com.lanvotix.alfiyahmp3full.extra.SEEK_POSITION", 0);
                    Audio227582.this.seekBar.setProgress(position);
                    Audio227582.this.setCurrentTimeText(Audio227582.formatTime(position));
                    return;
                }
                Audio227582.updatePlayerControls();
                return;
            }
            if ("com.lanvotix.alfiyahmp3full.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                Audio227582.updateNowPlayingText();
                return;
            }
            // TRACK_CHANGED and any unknown action fall through with no effect; only ERROR with a
            // message updates the status text.
            if (!"com.lanvotix.alfiyahmp3full.broadcast.TRACK_CHANGED".equals(action)
                    && "com.lanvotix.alfiyahmp3full.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.lanvotix.alfiyahmp3full.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Audio227582.this.setStatusText(errorMessage);
                }
            }
        }
    }

    // Checks the cache state of each playlist item against the files on disk and the current playback.
    final class PlaylistCacheTask extends AsyncTask {
        /**
         * Must be set before execute: the task reads the activity's playlist and services from its
         * background thread.
         */
        Audio227582 activity;

        /**
         * Brings each item's cache entry in line with the files on disk and the network. An
         * available entry whose file is missing or unusable is marked unavailable. A downloaded
         * but unavailable entry is marked available if its file exists, else reset to NONE. With
         * the audio service bound, queued items are re-enqueued when connected, stale PLAYING or
         * STREAMING marks become STOPPED, and the current track gets its live state. The result
         * says whether anything changed.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if (playlist != null && activity.audioCacheService != null) {
                boolean cacheUsable = NetworkState.isAvailable();
                boolean downloadAllowed = NetworkState.isConnected();
                if (activity.audioService != null) {
                    boolean playlistActive = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another list, currentItem is AudioItem.empty();
                    // isCurrent is only acted on together with playlistActive, so no item of this
                    // list counts as current then.
                    AudioItem currentItem = playlistActive ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    changed = false;
                    // The loop checks isCancelled on each item so onStop can end it early.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.matches(currentItem);
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.available) {
                                    if (!(cacheUsable && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.audioCacheService.setAvailable(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheUsable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setAvailable(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued downloads are re-enqueued only while connected, and only
                                // for downloadable tracks that are not live streams.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.enqueueDownload(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING) && (!playlistActive || !isCurrent)) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's state follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused. A stopped current track keeps
                            // whatever state it had.
                            if (playlistActive && isCurrent) {
                                AudioCacheService service;
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        service = activity.audioCacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = activity.audioCacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    service = activity.audioCacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                service.setStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    int size = activity.playlist.size();
                    changed = false;
                    // Without the audio service only availability is reconciled; playback marks
                    // are left alone.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.available) {
                                    if (cacheUsable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setAvailable(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheUsable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setAvailable(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            // Boxed because the untyped AsyncTask passes results as Object; onPostExecute unboxes
            // it.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // The rows are redrawn only for a completed run that changed something and while the
            // list still exists.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
