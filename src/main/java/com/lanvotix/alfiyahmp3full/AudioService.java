/*
 * Runs one MediaPlayer for the current Playlist and keeps clients in step through local
 * broadcasts. Start intents go through onStartCommand to play, pause, stop or step through the
 * playlist. play either resumes a paused track or calls startTrack, which picks an asset, a cached
 * copy or the network and prepares the player asynchronously; the MediaPlayer callbacks then start
 * playback, advance at the end of a track or stop on an error. A PLAY request for a playlist that
 * is not yet loaded sends the manager's load intent and waits for its PLAYLIST_LOADED broadcast,
 * and state and nowPlayingText change only through setters that also broadcast the change.
 */
package com.lanvotix.alfiyahmp3full;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Plays the tracks of a Playlist with a MediaPlayer: asset files, downloaded copies from the
 * audio cache and URLs or streams. It is started with the actions
 * com.lanvotix.alfiyahmp3full.audio.action.* and bound by the sections, which read it through
 * its ServiceBinder. Every change is sent as a local broadcast, and a notification with controls
 * shows the track while one is loaded.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
    MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
    MediaPlayer.OnSeekCompleteListener {

  public enum PlaybackState {
    Preparing, Playing, Paused, Stopped
  }

  private static final String EXTRA_PREFIX = "com.lanvotix.alfiyahmp3full.extra.";
  private static final String BROADCAST_PREFIX = "com.lanvotix.alfiyahmp3full.broadcast.";
  private static final String CHANNEL_ID = "audio_player";
  /**
   * The same id is used for startForeground and for notify, so the paused notification replaces
   * the playing one.
   */
  private static final int NOTIFICATION_ID = 1;
  // The cache file every section switches the cache service to; its map is in the registry.
  private static final String CACHE_FILENAME = "audio_cache.dat";

  // The playlists the playlist managers have loaded, by playlist id. A PLAY request for a list
  // the service does not hold takes it from here.
  private static final Map<String, Playlist> loadedPlaylists = new ConcurrentHashMap<String, Playlist>();

  /** 0 for the audio sections, 1 for the soundboards; sent with every STATE_CHANGED. */
  public int playerType;
  private Playlist playlist;
  private MediaPlayer player;
  private PlaybackState state = PlaybackState.Stopped;
  private AudioItem currentItem;
  /**
   * Set in startTrack for the data source it chose: false for assets and cached files, true when
   * the uri itself is opened.
   */
  private boolean streaming;
  private String nowPlayingText = "";
  // Set while a PLAY request waits for its playlist to be loaded; setAutoPlay(false) drops it.
  private boolean autoPlay;
  /**
   * The playlist id and track index that a waiting PLAY request will use. They are reset to null
   * and -1 once the load broadcast arrives.
   */
  private String pendingPlaylistId;
  private int pendingTrackIndex = -1;
  private BroadcastReceiver playlistLoadedReceiver;
  private LocalBroadcastManager broadcastManager;
  private NotificationManager notificationManager;

  /** Called by the playlist managers with each playlist they load. */
  public static void onPlaylistLoaded(Playlist playlist) {
    if (playlist != null && playlist.id != null) {
      loadedPlaylists.put(playlist.id, playlist);
    }
  }

  /** Called by the playlist managers with the expanded playlist: the loaded copy under its id is old. */
  public static void onPlaylistExpanded(Playlist playlist) {
    if (playlist != null && playlist.id != null) {
      loadedPlaylists.remove(playlist.id);
    }
  }

  /** The start of this service's action strings; SoundboardService has its own. */
  protected String actionPrefix() {
    return "com.lanvotix.alfiyahmp3full.audio.action.";
  }

  public String getPlayAction() {
    return actionPrefix() + "PLAY";
  }

  public String getPauseAction() {
    return actionPrefix() + "PAUSE";
  }

  public String getStopAction() {
    return actionPrefix() + "STOP";
  }

  public String getPreviousAction() {
    return actionPrefix() + "PREVIOUS";
  }

  public String getNextAction() {
    return actionPrefix() + "NEXT";
  }

  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
    notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
          getString(R.string.audio_player_notification_channel),
          NotificationManager.IMPORTANCE_LOW);
      channel.setShowBadge(false);
      notificationManager.createNotificationChannel(channel);
    }
  }

  @Override
  public IBinder onBind(Intent intent) {
    // A bind without the extra keeps the type already set.
    playerType = intent.getIntExtra(EXTRA_PREFIX + "PLAYER_TYPE", playerType);
    return new ServiceBinder<AudioService>(this);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    String action = intent != null ? intent.getAction() : null;
    if (getPlayAction().equals(action)) {
      playerType = intent.getIntExtra(EXTRA_PREFIX + "PLAYER_TYPE", playerType);
      // Without TRACK_INDEX the current track is used, or 0 when no playlist is held. The
      // notification's play button sends no index, so it resumes the paused track.
      int index = intent.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX",
          playlist != null ? playlist.getCurrentIndex() : 0);
      String playlistId = intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_ID");
      // A different playlist is taken from loadedPlaylists when it is there, and otherwise loaded
      // first. In that case PlaylistLoadedReceiver does the playing and this call returns early.
      if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
        Playlist loaded = loadedPlaylists.get(playlistId);
        if (loaded == null) {
          loadPlaylistAndPlay(intent, playlistId, index);
          return START_NOT_STICKY;
        }
        setPlaylist(loaded);
      }
      play(index);
    } else if (getPauseAction().equals(action)) {
      pause();
    } else if (getStopAction().equals(action)) {
      stop();
    } else if (getPreviousAction().equals(action)) {
      // When previous reports a move, the track at the new current index is played. Otherwise the
      // request is ignored.
      if (playlist != null && playlist.previous()) {
        play(playlist.getCurrentIndex());
      }
    } else if (getNextAction().equals(action)) {
      if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
        play(playlist.getCurrentIndex());
      }
    }
    return START_NOT_STICKY;
  }

  @Override
  public void onDestroy() {
    // The receiver is unregistered so that a load finishing after the service is gone cannot call
    // play on it.
    releasePlayer();
    if (playlistLoadedReceiver != null) {
      broadcastManager.unregisterReceiver(playlistLoadedReceiver);
      playlistLoadedReceiver = null;
    }
    stopForeground(true);
    super.onDestroy();
  }

  public Playlist getPlaylist() {
    return playlist;
  }

  public void setPlaylist(Playlist playlist) {
    this.playlist = playlist;
  }

  /** Whether a PLAY request still waiting for its playlist starts once the playlist is loaded. */
  public void setAutoPlay(boolean autoPlay) {
    this.autoPlay = autoPlay;
  }

  public Playlist.RepeatMode getRepeatMode() {
    return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
  }

  public void setRepeatMode(Playlist.RepeatMode repeatMode) {
    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }
  }

  public Playlist.ShuffleMode getShuffleMode() {
    return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
  }

  public PlaybackState getState() {
    return state;
  }

  public boolean isPlaying() {
    return state == PlaybackState.Playing;
  }

  public boolean isPaused() {
    return state == PlaybackState.Paused;
  }

  public boolean isStopped() {
    return state == PlaybackState.Stopped;
  }

  /** True while a prepared track is loaded in the player, playing or paused. */
  public boolean hasTrack() {
    return state == PlaybackState.Playing || state == PlaybackState.Paused;
  }

  /** True when the loaded track is read from the network rather than from a local file. */
  public boolean isStreaming() {
    return currentItem != null && streaming;
  }

  /** The track loaded in the player, or null when stopped. */
  public AudioItem getCurrentItem() {
    return currentItem;
  }

  public String getNowPlayingText() {
    return nowPlayingText;
  }

  /** The playback position in ms, or -1 when no track is loaded. */
  public int getPosition() {
    // hasTrack excludes Preparing, so the player is never asked for its position before it has
    // been prepared.
    return hasTrack() ? player.getCurrentPosition() : -1;
  }

  /** The position in ms within the current track, to carry over into a reloaded playlist. */
  public int getSavedPosition() {
    return hasTrack() ? player.getCurrentPosition() : 0;
  }

  /** The length of the loaded track in ms, or 0 when no track is loaded. */
  public int getDuration() {
    return hasTrack() ? player.getDuration() : 0;
  }

  public void seekTo(int position) {
    // A seek before preparation is ignored. A seek that completes is reported by onSeekComplete as
    // POSITION_CHANGED.
    if (hasTrack()) {
      player.seekTo(position);
    }
  }

  private void play(int index) {
    // With no playlist, or an index the playlist rejects, playback is left as it is.
    if (playlist == null || !playlist.isValidIndex(index)) {
      return;
    }
    playlist.setCurrentIndex(index);
    AudioItem item = playlist.getItem(index);
    // A paused track asked for again goes on where it was paused.
    if (state == PlaybackState.Paused && AudioItem.areSame(item, currentItem)) {
      // The prepared player is reused, so playback continues from the paused position without a
      // new prepare. setCurrentIndex has already run above.
      player.start();
      setState(PlaybackState.Playing);
      showNotification();
      return;
    }
    startTrack(item);
  }

  private void startTrack(AudioItem item) {
    // The previous player is released first, so only one MediaPlayer exists and an old track's
    // callbacks cannot fire.
    releasePlayer();
    currentItem = item;
    Intent trackChanged = new Intent(BROADCAST_PREFIX + "TRACK_CHANGED");
    trackChanged.putExtra(EXTRA_PREFIX + "TRACK_INDEX", playlist.getCurrentIndex());
    sendLocalBroadcast(trackChanged);
    // A track without a title shows its uri instead.
    setNowPlayingText(item.title != null && item.title.length() > 0 ? item.title : item.uri);
    player = new MediaPlayer();
    player.setOnPreparedListener(this);
    player.setOnCompletionListener(this);
    player.setOnErrorListener(this);
    player.setOnSeekCompleteListener(this);
    try {
      // Looked up for every track but used only for non-asset ones, since getCachedPath answers
      // null for anything except URL tracks.
      String cachedPath = getCachedPath(item);
      if (item.isAsset()) {
        // Asset tracks lie in the playlist's folder, e.g. folder "a" and uri "b.mp3" give "a/b.mp3".
        String path = item.uri;
        if (playlist.folder != null && playlist.folder.length() > 0) {
          path = playlist.folder + '/' + path;
        }
        AssetFileDescriptor afd = getAssets().openFd(path);
        player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        afd.close();
        streaming = false;
      } else if (cachedPath != null) {
        player.setDataSource(cachedPath);
        streaming = false;
      } else {
        // A URL track ends up here when the cache has no file for it, and a stream always does.
        player.setDataSource(item.uri);
        streaming = true;
      }
      // Preparing is broadcast and the notification shown before prepareAsync, which returns at
      // once. onPrepared or onError follows later.
      setState(PlaybackState.Preparing);
      showNotification();
      player.prepareAsync();
    } catch (IOException e) {
      e.printStackTrace();
      // The message is built before stopWithError calls stop, which would otherwise clear
      // nowPlayingText first.
      stopWithError(getString(R.string.error_playing_track, nowPlayingText));
    }
  }

  // The downloaded copy of a URL track, when the cache holds one whose file exists.
  private String getCachedPath(AudioItem item) {
    // The map under CACHE_FILENAME may not be registered yet, and then every track plays from its
    // uri.
    AudioCacheMap cache = AudioCacheService.getCache(CACHE_FILENAME);
    if (item.isDownloadable() && cache != null && cache.isCached(item.uri)) {
      String path = cache.getFilePath(item.uri);
      // An entry marked cached whose file has been removed falls back to streaming instead of
      // failing.
      if (path.length() > 0 && new File(path).exists()) {
        return path;
      }
    }
    return null;
  }

  private void pause() {
    // Only a playing track pauses. A track still preparing ignores PAUSE.
    if (state == PlaybackState.Playing) {
      player.pause();
      setState(PlaybackState.Paused);
      showNotification();
    }
  }

  private void stop() {
    releasePlayer();
    currentItem = null;
    // The broadcasts are sent only on a real change, so repeated STOP requests send nothing.
    if (state != PlaybackState.Stopped) {
      setState(PlaybackState.Stopped);
      setNowPlayingText("");
    }
    stopForeground(true);
    // A paused notification was posted with notify, not as a foreground notification, so
    // stopForeground alone would not remove it.
    notificationManager.cancel(NOTIFICATION_ID);
    // This ends the started service. While sections are still bound to it, the service keeps
    // running for them.
    stopSelf();
  }

  private void stopWithError(String message) {
    stop();
    // Sent after stop, so any change to Stopped reaches receivers before the ERROR message does.
    Intent error = new Intent(BROADCAST_PREFIX + "ERROR");
    error.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", message);
    sendLocalBroadcast(error);
  }

  private void releasePlayer() {
    if (player != null) {
      player.release();
      player = null;
    }
  }

  // Sends the playlist manager's load intent and plays the track once that playlist is loaded.
  private void loadPlaylistAndPlay(Intent intent, String playlistId, int index) {
    PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT");
    String managerPrefix = intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_MANAGER_PREFIX");
    // Without a load intent or a manager prefix the request is dropped and nothing plays.
    if (loadIntent == null || managerPrefix == null) {
      return;
    }
    pendingPlaylistId = playlistId;
    pendingTrackIndex = index;
    autoPlay = true;
    String title = intent.getStringExtra(EXTRA_PREFIX + "TITLE");
    if (title != null) {
      setNowPlayingText(title);
    }
    // Only the newest waiting request is kept. An older receiver is removed, and the pending id
    // and index were overwritten above.
    if (playlistLoadedReceiver != null) {
      broadcastManager.unregisterReceiver(playlistLoadedReceiver);
    }
    // For example, the manager prefix "p." makes the filter listen for
    // "p.broadcast.PLAYLIST_LOADED". The filter lists CATEGORY_DEFAULT so that broadcasts carrying
    // that category still match.
    IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_LOADED");
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    playlistLoadedReceiver = new PlaylistLoadedReceiver();
    broadcastManager.registerReceiver(playlistLoadedReceiver, filter);
    try {
      loadIntent.send();
    } catch (PendingIntent.CanceledException e) {
      // A cancelled load intent leaves nothing to wait for, so the receiver and autoPlay are
      // undone.
      broadcastManager.unregisterReceiver(playlistLoadedReceiver);
      playlistLoadedReceiver = null;
      autoPlay = false;
    }
  }

  class PlaylistLoadedReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      // The receiver removes itself at the first broadcast, so it acts only once.
      broadcastManager.unregisterReceiver(this);
      playlistLoadedReceiver = null;
      Playlist loaded = loadedPlaylists.get(pendingPlaylistId);
      // Nothing plays if setAutoPlay(false) was called in the meantime or if no playlist is held
      // under the pending id. In every case the pending request is cleared.
      if (autoPlay && loaded != null) {
        setPlaylist(loaded);
        play(pendingTrackIndex);
      }
      autoPlay = false;
      pendingPlaylistId = null;
      pendingTrackIndex = -1;
    }
  }

  @Override
  public void onPrepared(MediaPlayer mp) {
    // Preparation has finished, so playback starts right away and showNotification moves the
    // service into the foreground.
    mp.start();
    setState(PlaybackState.Playing);
    showNotification();
  }

  @Override
  public void onCompletion(MediaPlayer mp) {
    // The playlist's repeat and shuffle modes pick the next track; without one playback stops.
    if (playlist != null && playlist.advance(Playlist.AdvanceReason.COMPLETED)) {
      // Loads the item that advance selected, even when repeat picks the same track again, because
      // startTrack always builds a new player.
      startTrack(playlist.getCurrentItem());
    } else {
      stop();
    }
  }

  @Override
  public boolean onError(MediaPlayer mp, int what, int extra) {
    stopWithError(getString(R.string.error_playing_track, nowPlayingText));
    // Returning true marks the error as handled, so MediaPlayer does not go on to call
    // onCompletion.
    return true;
  }

  @Override
  public void onSeekComplete(MediaPlayer mp) {
    Intent positionChanged = new Intent(BROADCAST_PREFIX + "POSITION_CHANGED");
    // getPosition gives -1 if no track is loaded by the time the seek completes.
    positionChanged.putExtra(EXTRA_PREFIX + "SEEK_POSITION", getPosition());
    sendLocalBroadcast(positionChanged);
  }

  private void setState(PlaybackState newState) {
    state = newState;
    Intent stateChanged = new Intent(BROADCAST_PREFIX + "STATE_CHANGED");
    // The state travels as its enum name, for example "Paused", together with playerType.
    stateChanged.putExtra(EXTRA_PREFIX + "STATE", newState.name());
    stateChanged.putExtra(EXTRA_PREFIX + "PLAYER_TYPE", playerType);
    sendLocalBroadcast(stateChanged);
  }

  private void setNowPlayingText(String text) {
    nowPlayingText = text;
    Intent textChanged = new Intent(BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED");
    textChanged.putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", text);
    sendLocalBroadcast(textChanged);
  }

  private void sendLocalBroadcast(Intent intent) {
    // Every broadcast carries CATEGORY_DEFAULT, so a receiver's filter must list that category to
    // match.
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastManager.sendBroadcast(intent);
  }

  // Shows the current track with previous, play or pause, stop and next buttons. The service is
  // in the foreground while a track prepares or plays; a paused track keeps the notification.
  private void showNotification() {
    // Preparing counts as playing here. The service therefore enters the foreground as soon as a
    // track starts to load, and the middle button offers pause.
    boolean playing = state != PlaybackState.Paused;
    NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
        .setSmallIcon(playing ? android.R.drawable.ic_media_play : android.R.drawable.ic_media_pause)
        .setContentTitle(getString(R.string.app_name))
        .setContentText(nowPlayingText)
        .setOnlyAlertOnce(true)
        .setShowWhen(false)
        .addAction(android.R.drawable.ic_media_previous, getString(R.string.prev),
            getActionIntent(getPreviousAction()))
        .addAction(playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play,
            getString(playing ? R.string.pause : R.string.play),
            getActionIntent(playing ? getPauseAction() : getPlayAction()))
        .addAction(android.R.drawable.ic_menu_close_clear_cancel, getString(R.string.stop),
            getActionIntent(getStopAction()))
        .addAction(android.R.drawable.ic_media_next, getString(R.string.next),
            getActionIntent(getNextAction()));
    // A playlist's id is the class name of the activity that shows it.
    if (playlist != null && playlist.id != null) {
      Intent open = new Intent();
      open.setClassName(this, playlist.id);
      open.putExtra("fromNotification", true);
      open.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
      // SINGLE_TOP reuses the activity when it is already on top instead of stacking a copy, and
      // the extra lets it know it was opened from the notification.
      builder.setContentIntent(PendingIntent.getActivity(this, 0, open,
          PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
    }
    Notification notification = builder.build();
    if (playing) {
      startForeground(NOTIFICATION_ID, notification);
    } else {
      // stopForeground(false) lets the service leave the foreground but keeps the notification up.
      // notify then updates it with the paused buttons.
      stopForeground(false);
      notificationManager.notify(NOTIFICATION_ID, notification);
    }
  }

  private PendingIntent getActionIntent(String action) {
    // Each action gets an explicit intent to the running class, so a subclass handles its own
    // actions. Request code 0 is shared, but PendingIntents with different actions stay distinct,
    // and FLAG_UPDATE_CURRENT refreshes an existing one.
    return PendingIntent.getService(this, 0, new Intent(action, null, this, getClass()),
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
  }
}
