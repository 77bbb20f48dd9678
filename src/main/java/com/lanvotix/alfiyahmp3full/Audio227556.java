/*
 * An Android screen that lists a fixed set of audio tracks in a RecyclerView and drives playback
 * through a bound audio service, a bound audio cache service, a playlist manager service and a
 * ringtone service. The playlist comes in one of two ways: onCreate builds it directly from
 * resource arrays, or it asks the playlist manager to load or expand it, and
 * PlaylistManagerReceiver later installs the result and hands it to the playback service. Row
 * taps, control buttons, the options menu and the per-row context menu all become intents sent to
 * those services. onStart binds both services and registers the broadcast receivers, and onStop
 * saves the playlist, cancels background work, unbinds and unregisters. The shared state that most
 * methods read and guard against null is the playlist, service and cacheService fields, the
 * pending-permission pair and the auto-play flags.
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

public class Audio227556
extends AndromoActivity
implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
  /**
   * Not registered in onStart; whenever an instance does receive a broadcast, it calls
   * syncCacheState and ignores the action and extras.
   */
  public class AudioCacheServiceReceiver
    extends BroadcastReceiver
  {
    public AudioCacheServiceReceiver() {}

    @Override
    public void onReceive(Context context, Intent intent)
    {
      syncCacheState();
    }
  }

  /**
   * Handles the playback service's local broadcasts that onStart registers for: state, position,
   * now-playing text, track change and error.
   */
  public class AudioServiceReceiver
    extends BroadcastReceiver
  {
    public AudioServiceReceiver() {}

    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();

      // Broadcasts that concern any other playlist are dropped here, so a service playing another
      // list never redraws this list or moves its seek bar.
      if (!Audio227556.this.isPlayingThisPlaylist()) {
        return;
      }

      if ("com.lanvotix.alfiyahmp3full.broadcast.STATE_CHANGED".equals(action))
      {
        intent.getStringExtra("com.lanvotix.alfiyahmp3full.extra.STATE");
        intent.getIntExtra("com.lanvotix.alfiyahmp3full.extra.PLAYER_TYPE", 0);

        // A state change redraws every row, so the list shows the service's new play state for the
        // current track.
        RecyclerView.Adapter adapter = Audio227556.this.recyclerView.getAdapter();

        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
        return;
      }

      if ("com.lanvotix.alfiyahmp3full.broadcast.POSITION_CHANGED".equals(action))
      {
        // With a seek bar, the position extra (0 when it is absent) moves the bar and sets the
        // time label through formatTime. Without one, refreshPlayerControls is called instead.
        if (Audio227556.this.seekBar != null)
        {
          int pos = intent.getIntExtra("com.lanvotix.alfiyahmp3full.extra.SEEK_POSITION", 0);

          Audio227556.this.seekBar.setProgress(pos);
          Audio227556.this.setCurrentTimeText(formatTime(pos));
          return;
        }
        refreshPlayerControls();
        return;
      }

      if ("com.lanvotix.alfiyahmp3full.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
      {
        refreshNowPlaying();
        return;
      }

      // The two tests can both pass only for the ERROR action, so TRACK_CHANGED and any other
      // action end here with no effect.
      if (!"com.lanvotix.alfiyahmp3full.broadcast.TRACK_CHANGED".equals(action)
          && "com.lanvotix.alfiyahmp3full.broadcast.ERROR".equals(action))
      {
        String errorText = intent.getStringExtra("com.lanvotix.alfiyahmp3full.extra.ERROR_MESSAGE");

        // An ERROR broadcast without a message leaves the status text as it was.
        if (errorText != null)
        {
          Audio227556.this.setStatusText(errorText);
        }
      }
    }
  }

  /**
   * Reacts to the playlist manager's broadcasts. LOADED and EXPANDED install the manager's shared
   * playlist, and NOT_LOADED starts an expansion, so a failed load turns into load, then expand,
   * then expanded. An ERROR with status ERROR_EXPANDING stops the refresh spinner.
   */
  public class PlaylistManagerReceiver
    extends BroadcastReceiver
  {
    public PlaylistManagerReceiver() {}

    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      boolean isLoaded = "com.lanvotix.alfiyahmp3full.Audio227556.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
      boolean update = false;

      if (isLoaded)
      {
        // The update flag is worked out before this.playlist is replaced, so it compares the
        // service against the old list. It is true only when the service has no playlist or holds
        // the same playlist, which keeps a service that is playing something else from being
        // redirected.
        if ((Audio227556.this.service != null) && (
          (Audio227556.this.service.getPlaylist() == null) ||
          (Audio227556.this.service.getPlaylist().isSamePlaylist(Audio227556.this.playlist))))
        {
          update = true;
        }

        // Repeat and shuffle are read before the swap and copied onto the new playlist, so a
        // reload keeps the user's chosen modes instead of whatever modes the loaded data carried.
        Playlist.RepeatMode newRepeatMode = Audio227556.this.getRepeatMode();
        Playlist.ShuffleMode newShuffleMode = Audio227556.this.getShuffleMode();
        // A null shared playlist leaves the current playlist, the adapter and the service
        // untouched.
        Playlist newPlaylist = Audio227556_PlaylistManager.getSharedPlaylist();

        if (newPlaylist != null)
        {
          Audio227556.this.playlist = newPlaylist;
          Audio227556.this.playlist.repeatMode = newRepeatMode;
          Audio227556.this.playlist.shuffleMode = newShuffleMode;
          setPlayerPlaylist(Audio227556.this.playlist);
          Audio227556.this.refreshAdapter();
          // Only the LOADED path saves here. The EXPAND request sent by expandPlaylist already
          // asks the manager to save after expanding.
          Audio227556.this.savePlaylist();

          if (update)
          {
            // Pointing the service at the list again with player type 1 makes sure it holds this
            // exact instance, even when setPlayerPlaylist returned early without calling
            // setPlaylist.
            Audio227556.this.service.setPlaylist(Audio227556.this.playlist);
            Audio227556.this.service.playerType = 1;
          }

          refreshModeIndicators();
          refreshPlayerControls();
          syncCacheState();
        }
        return;
      }

      if ("com.lanvotix.alfiyahmp3full.Audio227556.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        // The saved file could not be loaded, so the playlist is rebuilt from the resource arrays
        // instead.
        Audio227556.this.expandPlaylist();
        return;
      }

      if ("com.lanvotix.alfiyahmp3full.Audio227556.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        if ((Audio227556.this.service != null) && (
          (Audio227556.this.service.getPlaylist() == null) ||
          (Audio227556.this.service.getPlaylist().isSamePlaylist(Audio227556.this.playlist))))
        {
          update = true;
        }

        Playlist.RepeatMode newRepeatMode = Audio227556.this.getRepeatMode();
        Playlist.ShuffleMode newShuffleMode = Audio227556.this.getShuffleMode();
        Playlist newPlaylist = Audio227556_PlaylistManager.getSharedPlaylist();

        if (newPlaylist != null)
        {
          Audio227556.this.playlist = newPlaylist;
          Audio227556.this.playlist.repeatMode = newRepeatMode;
          Audio227556.this.playlist.shuffleMode = newShuffleMode;
          setPlayerPlaylist(Audio227556.this.playlist);
          Audio227556.this.refreshAdapter();

          if (update)
          {
            Audio227556.this.service.setPlaylist(Audio227556.this.playlist);
            Audio227556.this.service.playerType = 1;
          }

          syncCacheState();
        }

        // This runs even when the shared playlist is null, so the spinner started by
        // expandPlaylist stops as soon as expansion reports back.
        Audio227556.this.stopRefreshAnimation();
        return;
      }

      // Only ERROR actions enter this block. valueOf throws IllegalArgumentException if the status
      // extra is not a PlaylistStatus name. Only ERROR_EXPANDING acts, by stopping the spinner,
      // and the saving and loading errors fall through with no effect.
      if (!"com.lanvotix.alfiyahmp3full.Audio227556.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
          && "com.lanvotix.alfiyahmp3full.Audio227556.PlaylistManager.broadcast.ERROR".equals(action))
      {
        String playlistStatusText = intent.getStringExtra("com.lanvotix.alfiyahmp3full.PlaylistManager.extra.STATUS");

        if (playlistStatusText != null)
        {
          PlaylistStatus status = PlaylistStatus.valueOf(playlistStatusText);
          switch (status) {
          case ERROR_SAVING:
          case ERROR_LOADING:
            break;
          case ERROR_EXPANDING:
            Audio227556.this.stopRefreshAnimation();
            return;
          default:
            return;
          }
        }
      }
    }

    /**
     * Hands a new playlist to the service while keeping the service's place in it. When the
     * service's list no longer matches the activity's list but is still the same playlist as the
     * new one, the current index is worked out again. The service's own index is used if it still
     * points at the service's current item. Otherwise the item is looked up in the new list, first
     * by equality and then by uri. For example, if the service is playing item X and the new list
     * holds X at index 5, the new list's current index becomes 5.
     */
    private void setPlayerPlaylist(Playlist newPlaylist)
    {
      if ((Audio227556.this.service == null) || (newPlaylist == null)) { return; }

      Playlist servicePlaylist = Audio227556.this.service.getPlaylist();

      if (servicePlaylist != null)
      {
        Playlist.prepare();

        if (!servicePlaylist.matches(Audio227556.this.playlist))
        {
          // The service is playing an unrelated playlist, so it is left alone and never receives
          // the new list.
          if (!servicePlaylist.isSamePlaylist(newPlaylist)) { return; }

          int currentIndex = servicePlaylist.getCurrentIndex();

          // An index of -1, or an index whose item differs from the one the service is actually
          // playing, means the service's index cannot be trusted and the item has to be found in
          // the new list.
          if ((currentIndex == -1) || (!AudioItem.areSame(servicePlaylist.getItem(currentIndex), Audio227556.this.service.getCurrentItem())))
          {
            AudioItem currentItem = Audio227556.this.service.getCurrentItem();

            if (currentItem != null)
            {
              currentIndex = newPlaylist.indexOf(currentItem);

              if (currentIndex == -1)
              {
                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
              }
            }
            else
            {
              // With no current item in the service, the index stays -1. isValidIndex then rejects
              // it, so the new list keeps its own current index.
              currentIndex = -1;
            }
          }

          if (newPlaylist.isValidIndex(currentIndex))
          {
            newPlaylist.setCurrentIndex(currentIndex);
          }
        }

        // Copying the saved position lets playback resume at the same point after the list object
        // is replaced.
        newPlaylist.savedPosition = Audio227556.this.service.getSavedPosition();
      }

      Audio227556.this.service.setPlaylist(newPlaylist);

      Audio227556.this.service.playerType = 1;
    }
  }

  public class SetRingtoneReceiver extends BroadcastReceiver
  {
    public SetRingtoneReceiver()
    {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if (!"com.lanvotix.alfiyahmp3full.SetRingtoneService.RINGTONE_SET".equals(action))
      {
        "com.lanvotix.alfiyahmp3full.SetRingtoneService.ERROR".equals(action);
      }
    }
  }

  /**
   * Background pass that reconciles each playlist row's cache entry with the files on disk and
   * with the player's state, and returns a Boolean telling whether anything changed. The activity
   * field has to be assigned before execute, because doInBackground dereferences it.
   */
  final class CacheSyncTask extends AsyncTask {

    Audio227556 activity;

    @Override
    protected final Object doInBackground(Object aobj[])
    {
      Playlist localPlaylist = activity.playlist;
      boolean modified = false;

      if ((localPlaylist != null) && (activity.cacheService != null))
      {
        // These two flags gate the rest of the pass: the first decides whether a cached file may
        // count as available, and the second allows queued entries to be sent for download again.
        boolean onlyCacheOnWiFi = NetworkState.isAvailable();
        boolean keepCachedOnWiFi = NetworkState.isConnected();

        if (activity.service != null)
        {
          boolean playlistMatch = activity.playlist.isSamePlaylist(activity.service.getPlaylist());
          // When the service plays another list, AudioItem.empty() stands in for the current item,
          // so no row is treated as the one playing.
          AudioItem nowPlayingItem = playlistMatch ? activity.service.getCurrentItem() : AudioItem.empty();
          int count = activity.playlist.size();

          // isCancelled is checked on every iteration, so the cancel in onStop ends the pass
          // early.
          for (int i = 0; i < count && !isCancelled(); i++)
          {
            AudioItem item = activity.playlist.getItem(i);

            if (item == null)
              continue;

            String uri = item.uri;
            boolean isCurrent = item.matches(nowPlayingItem);

            if (activity.cacheService.hasItem(uri))
            {
              CacheItem cacheItem = activity.cacheService.getCacheItem(uri);

              // An entry marked available loses that mark unless the first flag is set and its
              // file still exists. For example, a deleted file with the flag on gives
              // setAvailable(uri, false) and modified = true.
              if (cacheItem.available)
              {
                if (!(onlyCacheOnWiFi && activity.cachedFileExists(cacheItem.fileName)))
                {
                  activity.cacheService.setAvailable(uri, false);
                  modified = true;
                }
              }
              else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
              {
                if (onlyCacheOnWiFi && activity.cachedFileExists(cacheItem.fileName))
                {
                  activity.cacheService.setAvailable(uri, true);
                }
                else
                {
                  activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                }
                modified = true;
              }

              // The state is read from the CacheItem fetched before the updates above, so a status
              // just changed through the service is not reflected in it.
              CacheItem.CacheState cacheState = cacheItem.state;

              // A queued entry is sent for download again only for downloadable items that are not
              // live streams.
              if ((keepCachedOnWiFi) && (cacheState == CacheItem.CacheState.QUEUED))
              {
                if (item.isDownloadable() && !item.type.isLiveStream())
                {
                  activity.cacheService.enqueueDownload(item.uri);
                }
              }
              else if (((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING))
                  && (!playlistMatch || !isCurrent))
              {
                activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                modified = true;
              }
            }

            // The current row's status follows the service: playing and streaming gives STREAMING,
            // playing alone gives PLAYING, and paused gives PAUSED. A stopped service skips the
            // status write for that row.
            if (playlistMatch && isCurrent)
            {
              CacheItem.CacheState playState;

              if (activity.service.isPlaying())
              {
                if (activity.service.isStreaming())
                {
                  playState = CacheItem.CacheState.STREAMING;
                }
                else
                {
                  playState = CacheItem.CacheState.PLAYING;
                }
              }
              else
              {
                if (!activity.service.isPaused()) continue;

                playState = CacheItem.CacheState.PAUSED;
              }

              activity.cacheService.setStatus(uri, playState);
              modified = true;
            }
          }
        }
        else
        {
          // With no playback service bound, only the availability rules run, and no play state is
          // written.
          int count = activity.playlist.size();

          for (int i = 0; i < count && !isCancelled(); i++)
          {
            AudioItem currentItem = activity.playlist.getItem(i);

            if (currentItem == null)
              continue;

            String uri = currentItem.uri;

            if (!activity.cacheService.hasItem(uri)) continue;

            CacheItem cacheItem = activity.cacheService.getCacheItem(uri);

            if (cacheItem.available)
            {
              if (onlyCacheOnWiFi && activity.cachedFileExists(cacheItem.fileName)) continue;

              activity.cacheService.setAvailable(uri, false);
            }
            else
            {
              if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) continue;

              if (onlyCacheOnWiFi && activity.cachedFileExists(cacheItem.fileName))
              {
                activity.cacheService.setAvailable(uri, true);
              }
              else
              {
                activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
              }
            }
            // Every entry that reaches this point had its availability or status rewritten, so the
            // adapter needs a redraw.
            modified = true;
          }
        }
      }
      else if (activity.playlist != null)
      {
        AudioCacheService localAudioCacheService = activity.cacheService;
      }

      return new Boolean(modified);
    }

    @Override
    protected final void onCancelled()
    {
    }

    /**
     * Redraws the list only when the pass was not cancelled, reported a change and the
     * RecyclerView still exists.
     */
    @Override
    protected final void onPostExecute(Object obj)
    {
      Boolean result = (Boolean)obj;

      if ((!isCancelled()) && (result) && (activity.recyclerView != null))
      {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
    }
  }

 private static boolean firstRun = true;
 private static AndromoActivity.ParentReachabilityChecker helper = new AndromoActivity.ParentReachabilityChecker();
 /**
  * Set from the binder in onServiceConnected and cleared only in onDestroy. A null value means
  * there is no service to talk to, and most controls return early then.
  */
 private AudioService service;
 private AudioServiceReceiver audioReceiver;
 /**
  * Tracks the bind made to the cache service in onStart, so onStop unbinds only a connection that
  * was made.
  */
 private boolean cacheBound;
 private AudioCacheService cacheService;
 private SetRingtoneReceiver ringtoneReceiver;
 private PlaylistManagerReceiver playlistReceiver;
 private LocalBroadcastManager broadcastManager;
 /**
  * Any running cache pass is cancelled and dropped in onStop.
  */
 private CacheSyncTask cacheSyncTask;
 private View trackInfoView;
 /**
  * The track-info dialog (dialog 2) shows these values. They are written to the instance state and
  * read back in onCreate, so the dialog's content survives recreation of the activity.
  */
 int trackInfoScrollY;
 String trackInfoTitle;
 String trackInfoAlbum;
 String trackInfoArtist;
 String trackInfoYear;
 String trackInfoShoutcast;
 String trackInfoDescription;
 /**
  * The item whose info is being fetched. A non-null value marks a fetch in progress, and it is
  * saved as a Parcelable so the fetch can start again after recreation.
  */
 AudioItem trackInfoItem;
 /**
  * The metadata task that is running. It is cancelled from the progress dialog's cancel listener
  * and from onDestroy.
  */
 TrackInfoTask pendingTask;
 /**
  * isNewHtml compares item uris against this value. A live stream whose uri equals it gets empty
  * metadata and no fetch is started. It is persisted under the key LastBad7Html.
  */
 volatile String lastBadHtml;
 private boolean playlistIsExpandable;
 /**
  * True only on a fresh launch that did not come from a notification. It is used once, by
  * refreshAdapter or onServiceConnected, whichever first finds both a playlist and a service.
  */
 private boolean autoPlayOnStart;
 /**
  * Set when the activity is retained across a configuration change and cleared in onPause. While
  * it is true, onDestroy and onUserLeaveHint leave playback running.
  */
 private boolean activityRetained;
 protected RecyclerView recyclerView;
 protected LinearLayoutManager layoutManager;
 private MenuItem refreshMenuItem;
 /**
  * Remembers that a spinner was requested before the refresh menu item existed, and
  * onCreateOptionsMenu starts it once the item exists.
  */
 private boolean refreshSpinning;
 /**
  * Decides whether the refresh item stays in the options menu. It is set only for playlists that
  * can be expanded.
  */
 private boolean needRefreshAction;
 boolean showingTrackInfo;
 private Playlist playlist;
 private PendingTask pendingLoad;
 private SeekBar seekBar;
 private TextView currentTimeView;
 private TextView trackTitleView;
 private int toolbarColor;
 private String statusText;
 /**
  * Holds -1 until onCreate fills it from AppInfo.getAppIconId. It is then passed to
  * AppInfo.getName to build share text when no track text is available.
  */
 int fallbackTextRes;
 /**
  * Together with pendingTrackIndex, carries a ringtone request through the permission dialogs and
  * the write-settings screen. A value of -1 means no request is pending.
  */
 private int pendingPermissionType;
 private int pendingTrackIndex;
 private PlayerType playerType;
 /**
  * One Toast, created on first use, is reused for repeat-mode messages.
  */
 private Toast toast;
 private int noScrollMarker;
 private int noScrollMarkerCopy;
 /**
  * serviceStarting blocks a second bindService while a bind is still in flight, and onStop resets
  * both flags after unbinding.
  */
 private boolean serviceBound;
 private boolean serviceStarting;
 /**
  * These flags decide which entries onCreateItemContextMenu adds to each row's context menu.
  */
 private boolean canSetRingtone;
 private boolean canSetNotificationSound;
 private boolean canSetAlarmSound;
 private boolean canShare;
 private boolean showShareAction;
 private boolean statusBlinkVisible;
 /**
  * Created in the constructor, so it posts to the thread that built the activity. The dialog
  * updates from metadata callbacks are posted through it.
  */
 private final Handler handler;
 /**
  * The display rotation captured in onCreate. onPause compares it with the current rotation to
  * tell a rotation apart from really leaving the screen.
  */
 private int rotation;
 /**
  * The track index from the AutoPlayTrack intent extra, or -1 for none. When set, it takes
  * precedence over autoPlayOnStart.
  */
 private int autoPlayTrack;
 private ServiceConnection serviceConnection;
 private ServiceConnection cacheConnection;
 private BlinkTimer blinker;
 private Runnable progressUpdater;

 public Audio227556()
 {
   this.fallbackTextRes = -1;
   this.pendingPermissionType = -1;
   this.pendingTrackIndex = -1;
   this.playerType = PlayerType.STREAM;
   this.toast = null;
   this.noScrollMarker = -536870913;
   this.noScrollMarkerCopy = -536870913;
   this.serviceBound = false;
   this.serviceStarting = false;
   this.canSetRingtone = true;
   this.canSetNotificationSound = true;
   this.canSetAlarmSound = true;
   this.canShare = false;
   this.showShareAction = false;
   this.statusBlinkVisible = false;
   this.handler = new Handler();
   this.rotation = -1;
   this.autoPlayTrack = -1;
   // On connect, the activity adopts the service's playlist if it is the same playlist, so index
   // changes made by the service show in the list, and otherwise it hands its own list to the
   // service. The auto-play check then runs: needPlay is true when the service is stopped, or
   // paused on a different playlist, so playback that is already running is never interrupted. For
   // example, a paused service on this same list gives needPlay = false.
   this.serviceConnection = new ServiceConnection()
   {
     @Override
     public final void onServiceConnected(ComponentName name, IBinder binder)
     {
       // The binder must be a ServiceBinder, otherwise the cast throws ClassCastException.
       service = (AudioService)((ServiceBinder)binder).serviceReference.get();
       serviceBound = true;
       refreshPlayerControls();

       if ((playlist != null) && (service != null))
       {
         Playlist servicePlaylist = service.getPlaylist();

         // A service playlist with zero items is treated as no playlist, and the activity's list
         // replaces it.
         if ((servicePlaylist != null) && (servicePlaylist.size() != 0))
         {
           if (playlist.isSamePlaylist(servicePlaylist))
           {
             playlist = servicePlaylist;
             service.playerType = 1;
             // syncCacheState returns false, so auto-play on the service is switched off here.
             service.setAutoPlay(syncCacheState());
             syncCacheState();

             PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

             if (adapter != null)
             {
               adapter.setPlaylist(servicePlaylist);
             }
           }
         }
         else
         {
           service.setPlaylist(playlist);
           service.playerType = 1;
           service.setAutoPlay(syncCacheState());
         }

         syncCacheState();

         boolean needPlay = service.isStopped()
                 || (service.isPaused() && !playlist.isSamePlaylist(service.getPlaylist()));
         // A pending AutoPlayTrack request wins over the generic first-track start, and both
         // requests are cleared after this first connect, so later reconnects do not replay them.
         if (autoPlayTrack >= 0)
         {
           if (needPlay)
             playTrack(autoPlayTrack);
           autoPlayTrack = -1;
           autoPlayOnStart = false;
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
     public final void onServiceDisconnected(ComponentName name)
     {
       // Only the flag is cleared. The service field keeps its last value until onDestroy.
       serviceBound = false;
     }
   };
   this.cacheConnection = new ServiceConnection()
   {
     @Override
     public final void onServiceConnected(ComponentName name, IBinder binder)
     {
       cacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
       cacheBound = true;

       // The cache file is switched first and the activity's own cache file is loaded afterwards.
       cacheService.switchCache("audio_cache.dat");
       cacheService.loadCache("Audio227556_cache.dat");
       syncCacheState();
     }

     @Override
     public final void onServiceDisconnected(ComponentName name)
     {
       cacheBound = false;
       // Dropping pendingLoad means nothing waits on the lost cache service.
       pendingLoad = null;
       syncCacheState();
     }
   };
   // On each tick the time label is set visible (0) or invisible (4) according to
   // statusBlinkVisible, and the flag is then flipped, so the label blinks.
   this.blinker = new BlinkTimer(new Runnable()
   {
     @Override
     public final void run()
     {
       if (currentTimeView != null)
       {
         currentTimeView.setVisibility(statusBlinkVisible ? 0 : 4);

         statusBlinkVisible = !statusBlinkVisible;
       }
     }
   });
   // While the service is playing, this re-posts itself once a second through the seek bar, moving
   // the bar and the time label. It stops on its own once playback stops. A position of -1 shows
   // 0:00. Without a seek bar, it calls refreshPlayerControls and does not re-post.
   this.progressUpdater = new Runnable()
   {
     @Override
     public final void run() {
       if (service != null)
       {
         if (seekBar != null) {
           int position = service.getPosition();

           if (position != -1)
           {
             seekBar.setProgress(position);
             setCurrentTimeText(formatTime(position));
           }
           else
           {
             seekBar.setProgress(position);
             setCurrentTimeText("0:00");
           }

           if (service.isPlaying())
           {
             seekBar.postDelayed(Audio227556.this.progressUpdater, 1000L);
           }
           return;
         }
         refreshPlayerControls();
       }
     }
   };
 }

 @Override
 public final void onItemClick(int position)
 {
   // Negative positions, such as RecyclerView's -1 for no position, are ignored.
   if (position < 0) return;

   playTrack(position);

   String eventName = Audio227556.getEventName();
   String contentTitle = getActivityTitleForAnalytics();
 }

 /**
  * The row position becomes every menu item's id, and the group id encodes the action: 1 ringtone,
  * 2 notification sound, 3 alarm, 4 share. onContextItemSelected reads both back. The ringtone
  * entry appears only on devices with telephony, and nothing is added for an invalid position.
  */
 @Override
 public final void onCreateItemContextMenu(ContextMenu contextMenu, int position)
 {
   if ((playlist != null) && (playlist.isValidIndex(position)))
   {
     AudioItem item = playlist.getItem(position);

     if (item != null)
     {
       contextMenu.setHeaderTitle(item.title);
     }
     else
     {
       contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
     }

     if ((canSetRingtone) && (hasTelephony()))
     {
       contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
     }

     if (canSetNotificationSound)
     {
       contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
     }

     if (canSetAlarmSound)
     {
       contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
     }

     if (canShare)
     {
       contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
     }
   }
 }

 /**
  * Builds the share text for a track, wrapped in the listening_to string. A title gets a bracket
  * of whichever of artist, album and year are non-empty. For example, title Song, artist A, no
  * album and year 1999 give "Song (A, 1999)", and album Alb with year 1999 but no artist gives
  * "Song (Alb, 1999)". Remote items also get their uri after a space, and an untitled item falls
  * back to its uri alone.
  */
 private String describeTrack(AudioItem item)
 {
   String trackDescription = "";

   if (item != null)
   {
     String trackTitle = item.title;

     if ((trackTitle != null) && (trackTitle.length() > 0))
     {
       String trackArtist = item.artist;
       String trackAlbum = item.album;
       String trackYear = item.year;

       boolean hasArtist = (trackArtist != null) && (trackArtist.length() > 0);
       boolean hasAlbum = (trackAlbum != null) && (trackAlbum.length() > 0);
       boolean hasYear = (trackYear != null) && (trackYear.length() > 0);

       if ((hasArtist) || (hasAlbum) || (hasYear))
       {
         String text = trackTitle + " (";

         if (hasArtist)
         {
           text = text + trackArtist;

           if (hasAlbum)
           {
             text = text + ", " + trackAlbum;
           }

           if (hasYear)
           {
             text = text + ", " + trackYear;
           }
         }
         else if (!hasAlbum)
         {
           if (hasYear)
           {
             text = text + trackYear;
           }
         }
         else
         {
           text = text + trackAlbum;

           if (hasYear)
           {
             text = text + ", " + trackYear;
           }
         }

         trackTitle = text + ")";
       }

       if (item.isRemote())
       {
         trackDescription = (trackTitle.length() > 0 ? trackTitle + " " : trackTitle) + item.uri;
       }
       else
       {
         trackDescription = trackTitle;
       }
     }
     else
     {
       String uri = item.uri;

       if ((uri != null) && (uri.length() > 0))
       {
         trackDescription = item.uri;
       }
     }
   }

   return getString(R.string.listening_to, trackDescription);
 }

 private void requestRingtonePermission(int permissionType, int trackIndex)
 {
   pendingPermissionType = permissionType;
   pendingTrackIndex = trackIndex;

   String permissionString = "android.permission.WRITE_EXTERNAL_STORAGE";

   // checkSelfPermission returns PERMISSION_GRANTED (0) when the permission is held, so a non-zero
   // value means it has to be asked for first.
   if (ContextCompat.checkSelfPermission(this, permissionString) != 0)
   {
     // When Android says a rationale should be shown, a dialog explains the request first, and
     // only its positive button (BUTTON_POSITIVE, -1) goes on to request the permission. Negative
     // or cancel clears the pending pair.
     if (ActivityCompat.shouldShowRequestPermissionRationale(this, permissionString))
     {
       String message = getString(R.string.file_save_permission_request);

       DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener()
       {
         @Override
         public final void onClick(DialogInterface dialogInterface, int which)
         {
           switch (which) {
           case -1:
             // The request code is the permission type, which is how onRequestPermissionsResult
             // maps the result back to a ringtone kind.
             ActivityCompat.requestPermissions(Audio227556.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingPermissionType);
             return;
           default:
             pendingPermissionType = -1;
             pendingTrackIndex = -1;
           }
         }
       };
       DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener()
       {
         @Override
         public final void onCancel(DialogInterface dialogInterface)
         {
           pendingPermissionType = -1;
           pendingTrackIndex = -1;
         }
       };
       showPermissionDialog(message, onClickListener, onCancelListener);
       return;
     }

     // The request code equals permissionType (1, 2 or 3), and the pending pair stays set until
     // the result arrives.
     ActivityCompat.requestPermissions(this, new String[] { permissionString }, permissionType);
     return;
   }

   // Permission is already granted, so the work runs now. Types 1, 2 and 3 map to ringtone kinds
   // 1, 2 and 4, the RingtoneManager values for ringtone, notification and alarm.
   switch (permissionType)
   {
   case 1:
     setAsRingtone(trackIndex, 1);
     break;
   case 2:
     setAsRingtone(trackIndex, 2);
     break;
   case 3:
     setAsRingtone(trackIndex, 4);
     break;
   default:
     break;
   }

   pendingPermissionType = -1;
   pendingTrackIndex = -1;
 }

 /**
  * Asks the playlist manager to read the saved JSON playlist. The reply arrives as PLAYLIST_LOADED
  * or PLAYLIST_NOT_LOADED at PlaylistManagerReceiver, and maxAgeMillis is passed through to the
  * manager unchanged.
  */
 private void loadPlaylist(long maxAgeMillis)
 {
   Intent intent = new Intent("com.lanvotix.alfiyahmp3full.Audio227556.PlaylistManager.action.LOAD", null, this, Audio227556_PlaylistManager.class);

   String filename = "Audio227556_playlist.json";
   intent.putExtra("com.lanvotix.alfiyahmp3full.PlaylistManager.extra.FILENAME", filename);

   intent.putExtra("com.lanvotix.alfiyahmp3full.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

   startService(intent);
 }

 /**
  * Fills the dialog fields from a fetch result. When metadata is present, a non-empty stream title
  * is added below the item title after a blank line, and the shoutcast block lists online status,
  * listeners, peak, maximum and bitrate, one per line. Artist, album and year are always cleared,
  * so onPrepareDialog hides those rows.
  */
 private void setTrackInfo(AudioItem item, TrackMetadata info)
 {
   String shoutcast;

   if ((info != null) && (info != TrackMetadata.empty()))
   {
     String separator = System.getProperty("line.separator");

     trackInfoTitle = info.getStreamTitle().length() > 0 ? item.title + separator + separator + info.getStreamTitle() : item.title;

     shoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator
         + getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)) + separator
         + getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)) + separator
         + getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)) + separator
         + getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
   }
   else
   {
     trackInfoTitle = item.title;
     shoutcast = "";
   }

   trackInfoShoutcast = shoutcast;
   trackInfoArtist = "";
   trackInfoAlbum = "";
   trackInfoYear = "";
   trackInfoDescription = item.description;
 }

 /**
  * Can be called from a metadata task callback. The pending state is cleared at once, and the
  * dialog work is posted to the handler: the progress dialog (3) is removed, the fields are
  * filled, the scroll is reset to the top and the track-info dialog (2) is shown.
  */
 private void onTrackInfoLoaded(final AudioItem item, final TrackMetadata info)
 {
   pendingTask = null;
   trackInfoItem = null;

   if (handler != null)
   {
     handler.post(new Runnable()
     {
       @Override
       public final void run()
       {
         removeDialog(3);
         setTrackInfo(item, info);
         trackInfoScrollY = 0;
         showingTrackInfo = true;
         showDialog(2);
         isNewHtml(item.uri);
       }
     });
   }
 }

 /**
  * Applies the mode to the service and the local playlist, then persists its name under
  * REPEAT_MODE in the same preferences file that getRepeatMode reads. commit writes synchronously.
  * A toast appears only for a non-empty message, and the options-menu paths pass null, so they
  * change the mode silently.
  */
 private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
 {
   if (service != null)
   {
     service.setRepeatMode(repeatMode);
   }

   if (playlist != null)
   {
     playlist.repeatMode = repeatMode;
   }

   SharedPreferences preferences = getSharedPreferences("com.lanvotix.alfiyahmp3full.SoundBoardActivity", Context.MODE_PRIVATE);

   if (preferences != null)
   {
     SharedPreferences.Editor editor = preferences.edit();

     if (editor != null)
     {
       editor.putString("REPEAT_MODE", repeatMode.name());
       editor.commit();
     }
   }

   if ((message != null) && (message.length() > 0) && (message != null) && (message.length() > 0))
   {
     if (toast == null)
     {
       toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
     }

     if (toast != null)
     {
       toast.setText(message);
       toast.show();
     }
   }
 }

 private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener)
 {
   // One listener serves both buttons and tells them apart by the which argument. The cancel
   // listener covers back presses and taps outside the dialog.
   new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
 }

 private static boolean refreshPlayerControls()
 {
   return false;
 }

 private boolean cachedFileExists(String fileName)
 {
   // Returns false without a cache service or with a null or empty file name. Otherwise it checks
   // the cache service's path on disk.
   return (cacheService != null) && (fileName != null) && (fileName.length() > 0) && new File(cacheService.getFilePath(fileName)).exists();
 }

 private boolean isNewHtml(String html)
 {
   // A null uri is never new. Any non-null uri counts as new while lastBadHtml is null.
   return (html != null) && (!html.equals(lastBadHtml));
 }

 private static String formatTime(int position)
 {
   return TimeFormatter.format(position);
 }

 /**
  * Explains the request, then opens the system write-settings screen for this package with request
  * code 50. onActivityResult then continues with the storage-permission step, using the pending
  * pair stored here.
  */
 private void requestWriteSettingsPermission(int permissionType, int trackIndex)
 {
   pendingPermissionType = permissionType;
   pendingTrackIndex = trackIndex;

   String message = getString(R.string.write_settings_permission_request);

   DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener()
   {
     @Override
     public final void onClick(DialogInterface dialogInterface, int which)
     {
       switch (which)
       {
       case -1:
         Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
         String uriString = "package:com.lanvotix.alfiyahmp3full";

         intent.setData(Uri.parse(uriString));
         Audio227556.this.startActivityForResult(intent, 50);
         return;
       default:
         pendingPermissionType = -1;
         pendingTrackIndex = -1;
       }
     }
   };
   DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener()
   {
     @Override
     public final void onCancel(DialogInterface dialogInterface)
     {
       pendingPermissionType = -1;
       pendingTrackIndex = -1;
     }
   };
   showPermissionDialog(message, onClickListener, onCancelListener);
 }

 private void setStatusText(String text)
 {
   // The text is kept so that onSaveInstanceState can save it and onCreate can show it again.
   this.statusText = text;

   // The view is looked up lazily because onStop and playTrack drop the cached reference.
   if (trackTitleView == null)
   {
     trackTitleView = (TextView)findViewById(R.id.track_title);
   }

   if (trackTitleView != null)
   {
     trackTitleView.setText(text);
   }
 }

 private static boolean refreshNowPlaying()
 {
   return false;
 }

 /**
  * The local current index is set even when playback cannot start. The item is fetched through the
  * adapter, so the RecyclerView from onCreate has to exist. With no item or no service, the method
  * stops after the index change. Otherwise the service gets the list, auto-play is turned off and
  * a play intent carrying TRACK_INDEX is started, and a bind is made if none exists yet.
  */
 private void playTrack(int trackIndex)
 {
   if (playlist != null)
   {
     playlist.setCurrentIndex(trackIndex);
   }

   PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();

   AudioItem item = playlistAdapter != null ? (AudioItem)playlistAdapter.getItem(trackIndex) : null;

   if ((item == null) || (service == null)) return;

   service.setPlaylist(playlist);
   service.playerType = 1;

   service.setAutoPlay(false);

   Intent serviceIntent = new Intent(service.getPlayAction(), null, this, service.getClass());
   serviceIntent.putExtra("com.lanvotix.alfiyahmp3full.extra.TRACK_INDEX", trackIndex);

   startService(serviceIntent);

   trackTitleView = null;

   if (!serviceBound)
   {
     serviceStarting = true;

     bindService(serviceIntent, serviceConnection, 1);
   }
 }

 /**
  * Checks are made in this order: external storage mounted, playlist present, index valid, item
  * not a live stream, and telephony present for type 1. The first check that fails shows a toast
  * and stops. Otherwise SetRingtoneService gets the item, the playlist folder and the ringtone
  * type.
  */
 private void setAsRingtone(int trackIndex, int ringtoneType)
 {
   if (!"mounted".equals(Environment.getExternalStorageState()))
   {
     Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
     return;
   }

   if (playlist == null)
   {
     Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
     return;
   }

   AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;

   if (item == null)
   {
     Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
     return;
   }

   if (item.type.isLiveStream())
   {
     Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
     return;
   }

   if ((!hasTelephony()) && (ringtoneType == 1))
   {
     Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
     return;
   }

   Intent intent = new Intent(this, SetRingtoneService.class);
   intent.putExtra("com.lanvotix.alfiyahmp3full.SetRingtoneService.AUDIO_ITEM", item);
   intent.putExtra("com.lanvotix.alfiyahmp3full.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
   intent.putExtra("com.lanvotix.alfiyahmp3full.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
   startService(intent);
 }

 private static boolean syncCacheState()
 {
   return false;
 }

 /**
  * Only types 1, 2 and 4 have names, and any other value throws IllegalArgumentException. The
  * callers in this class pass only those three.
  */
 private String getRingtoneTypeName(int ringtoneType)
 {
   int nameResId;

   if (ringtoneType != 4)
   {
     switch (ringtoneType)
     {
     case 1:
       nameResId = R.string.ringtone;
       break;
     case 2:
       nameResId = R.string.notification_sound;
       break;
     default:
       throw new IllegalArgumentException("Invalid type: " + ringtoneType);
     }
   }
   else
   {
     nameResId = R.string.alarm_sound;
   }

   return getString(nameResId);
 }

 private static boolean refreshModeIndicators()
 {
   return false;
 }

 /**
  * Lower-cases the fixed word and appends a suffix, so this always returns "soundboard_event".
  */
 private static String getEventName()
 {
   String eventName = "Soundboard";

   eventName = eventName.toLowerCase();
   eventName = eventName + "_event";

   return eventName;
 }

 /**
  * Seeds the manager's shared playlist with an empty builder result that carries the key, modes
  * and owner class, then asks the manager to fill it from the four resource arrays and to save it
  * afterwards. The spinner started at the end is stopped by PLAYLIST_EXPANDED or by an ERROR with
  * status ERROR_EXPANDING.
  */
 private void expandPlaylist()
 {
   Intent intent = new Intent("com.lanvotix.alfiyahmp3full.Audio227556.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio227556_PlaylistManager.class);

   Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
   // This is the same key string used by the builder in onCreate.
   builder.key = "Audio227556/playlist_682093_673461_227556";
   builder.expansionMode = Playlist.ExpansionMode.MANUAL;
   builder.shuffleMode = getShuffleMode();
   builder.repeatMode = getRepeatMode();
   builder.ownerClassName = getClass().getName();

   Audio227556_PlaylistManager.setSharedPlaylist(builder.build());

   intent.putExtra("com.lanvotix.alfiyahmp3full.PlaylistManager.extra.FILES_RES_ID", R.array.Audio227556_track_files);

   intent.putExtra("com.lanvotix.alfiyahmp3full.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio227556_track_titles);

   intent.putExtra("com.lanvotix.alfiyahmp3full.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio227556_track_descriptions);

   intent.putExtra("com.lanvotix.alfiyahmp3full.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio227556_track_types);

   String filename = "Audio227556_playlist.json";

   intent.putExtra("com.lanvotix.alfiyahmp3full.PlaylistManager.extra.FILENAME", filename);
   intent.putExtra("com.lanvotix.alfiyahmp3full.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

   startService(intent);

   startRefreshAnimation();
 }

 /**
  * Creates the adapter on the first call and later only swaps its playlist. The scroll position
  * saved by saveListIndex is restored. Then the same auto-play rule as onServiceConnected runs, so
  * whichever of playlist-ready and service-connected happens last starts playback, and the flags
  * are cleared so it happens only once.
  */
 private void refreshAdapter()
 {
   if (recyclerView == null)
   {
     return;
   }

   if (recyclerView.getAdapter() == null)
   {
     recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio227556));
   }
   else
   {
     PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();

     if (playlistAdapter != null)
     {
       playlistAdapter.setPlaylist(playlist);
     }
   }

   SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

   if (preferences != null)
   {
     int listIndex = preferences.getInt("listIndex", 0);

     if (layoutManager != null)
     {
       layoutManager.scrollToPosition(listIndex);
     }
   }

   if ((playlist == null) || (service == null)) { return; }

   if (autoPlayTrack >= 0)
   {
     boolean samePlaylist = playlist.isSamePlaylist(service.getPlaylist());

     if ((service.isStopped()) || ((service.isPaused()) && (!samePlaylist)))
     {
       playTrack(autoPlayTrack);
     }

     autoPlayTrack = -1;
   }
   else
   {
     // With no pending auto-play request of either kind, the method ends here.
     if (!autoPlayOnStart) return;

     boolean samePlaylist = playlist.isSamePlaylist(service.getPlaylist());

     if ((service.isStopped()) || ((service.isPaused()) && (!samePlaylist)))
     {
       playTrack(0);
     }
   }

   autoPlayOnStart = false;
 }

 /**
  * Reads the persisted mode, defaulting to OFF. valueOf throws IllegalArgumentException for an
  * unknown stored name. Because valueOf never returns null, the fallbacks to the playlist, the
  * service and OFF run only when the preferences object is null.
  */
 private Playlist.RepeatMode getRepeatMode()
 {
   Playlist.RepeatMode repeatMode = null;

   SharedPreferences preferences = getSharedPreferences("com.lanvotix.alfiyahmp3full.SoundBoardActivity", Context.MODE_PRIVATE);

   if (preferences != null)
   {
     repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
   }

   if (repeatMode == null)
   {
     if (playlist != null)
     {
       return playlist.repeatMode;
     }

     if (service != null)
     {
       return service.getRepeatMode();
     }

     repeatMode = Playlist.RepeatMode.OFF;
   }

   return repeatMode;
 }

 /**
  * The local starts as SEQUENTIAL, so the null branch never runs and this returns SEQUENTIAL on
  * every call.
  */
 private Playlist.ShuffleMode getShuffleMode()
 {
   Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;

   if (shuffleMode == null)
   {
     if (playlist != null)
     {
       return playlist.shuffleMode;
     }

     if (service != null)
     {
       return service.getShuffleMode();
     }

     shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
   }

   return shuffleMode;
 }

 /**
  * Stores the first fully visible row. When no row is fully visible the result is -1, which is
  * saved as 0 so that refreshAdapter scrolls to the top.
  */
 private void saveListIndex()
 {
   if (layoutManager != null)
   {
     int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();

     if (firstVisible == -1)
     {
       firstVisible = 0;
     }

     SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

     if (preferences != null)
     {
       SharedPreferences.Editor editor = preferences.edit();

       if (editor != null)
       {
         editor.putInt("listIndex", firstVisible);
         editor.commit();
       }
     }
   }
 }

 private void setCurrentTimeText(String text)
 {
   if (currentTimeView == null)
   {
     currentTimeView = (TextView)findViewById(R.id.time_current);
   }

   if (currentTimeView != null)
   {
     currentTimeView.setText(text);
   }
 }

 private boolean isPlayingThisPlaylist()
 {
   // True only when both objects exist and the service holds the same playlist. The control
   // buttons and broadcasts use this to decide whether the service or the local list should act.
   return (service != null) && (playlist != null) && (playlist.isSamePlaylist(service.getPlaylist()));
 }

 /**
  * From API 23 on, changing system sounds needs the user-granted write-settings access, and
  * earlier versions always report true.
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
  * PHONE_TYPE_NONE (0) means no telephony. A missing TelephonyManager is treated as having
  * telephony.
  */
 private boolean hasTelephony()
 {
   boolean hasTelephony = true;
   TelephonyManager telMgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

   if (telMgr != null)
   {
     int phoneType = telMgr.getPhoneType();

     if (phoneType == 0)
     {
       hasTelephony = false;
     }
   }

   return hasTelephony;
 }

 /**
  * With the menu item present, its action view is expanded at once. Otherwise the request is
  * remembered for onCreateOptionsMenu.
  */
 private void startRefreshAnimation()
 {
   if (refreshMenuItem != null)
   {
     MenuItemCompat.expandActionView(refreshMenuItem);
     refreshSpinning = false;
   }
   else
   {
     refreshSpinning = true;
   }
 }

 private void stopRefreshAnimation()
 {
   if (refreshMenuItem != null)
   {
     MenuItemCompat.collapseActionView(refreshMenuItem);
   }

   refreshSpinning = false;
 }

 /**
  * The shared playlist is published before the SAVE intent is sent, so the manager saves this
  * activity's current list.
  */
 private void savePlaylist()
 {
   Intent intent = new Intent("com.lanvotix.alfiyahmp3full.Audio227556.PlaylistManager.action.SAVE", null, this, Audio227556_PlaylistManager.class);

   String filename = "Audio227556_playlist.json";
   intent.putExtra("com.lanvotix.alfiyahmp3full.PlaylistManager.extra.FILENAME", filename);

   Audio227556_PlaylistManager.setSharedPlaylist(playlist);

   startService(intent);
 }

 @Override
 protected String getActivityTitleForAnalytics()
 {
   return getString(R.string.Audio227556_activity_title);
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
   // The parent activity class names come from a string-array resource.
   String[] parentClassNames = getResources().getStringArray(R.array.activity_000_classes);

   return parentClassNames;
 }

 @Override
 protected boolean isDetailActivity()
 {
   return false;
 }

 @Override
 protected boolean isParentReachable()
 {
   // A static checker shared by all instances decides whether the parent screen can be reached.
   return helper.isReachable(this, "material");
 }

 @Override
 protected boolean isToolbarEnabled()
 {
   return true;
 }

 @Override
 protected void onActivityResult(int requestCode, int resultCode, Intent data)
 {
   // Request 50 is the return from the write-settings screen. If access is now granted and a
   // request is pending, the storage-permission step follows. Otherwise the pending request is
   // dropped.
   if (requestCode == 50)
   {
     if (canWriteSettings())
     {
       if ((pendingPermissionType != -1) && (pendingTrackIndex != -1))
       {
         requestRingtonePermission(pendingPermissionType, pendingTrackIndex);
       }
     }
     else
     {
       pendingPermissionType = -1;
       pendingTrackIndex = -1;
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
  * Play gives the service this list and starts the playlist's current index, or 0 when there is no
  * playlist. Pause and stop are forwarded only when a service exists. Previous and next go to the
  * service when it plays this list. Otherwise they move only the local index and redraw, without
  * starting playback.
  */
 @Override
 public void onClick(View view) {
   if (view == null) return;

   int id = view.getId();

   if (id == R.id.play)
   {
     if (service == null)
     {
       return;
     }

     service.setPlaylist(playlist);
     service.playerType = 1;

     Intent intent = new Intent(service.getPlayAction(), null, this, service.getClass());

     int trackIndex = 0;

     if (playlist != null) trackIndex = playlist.getCurrentIndex();

     intent.putExtra("com.lanvotix.alfiyahmp3full.extra.TRACK_INDEX", trackIndex);

     int playerType = 1;

     intent.putExtra("com.lanvotix.alfiyahmp3full.extra.PLAYER_TYPE", playerType);

     startService(intent);

     String eventName = Audio227556.getEventName();
     String contentTitle = getActivityTitleForAnalytics();

     return;
   }
   if (id == R.id.pause)
   {
     if (service == null)
     {
       return;
     }

     Intent intent = new Intent(service.getPauseAction(), null, this, service.getClass());

     startService(intent);

     return;
   }
   if (id == R.id.stop)
   {
     if (service == null)
     {
       return;
     }

     Intent intent = new Intent(service.getStopAction(), null, this, service.getClass());

     startService(intent);

     return;
   }
   if (id == R.id.prev)
   {
     if (isPlayingThisPlaylist())
     {
       Intent intent = new Intent(service.getPreviousAction(), null, this, service.getClass());
       startService(intent);
     }
     else if (playlist != null)
     {
       playlist.previous();
       RecyclerView.Adapter adapter = recyclerView.getAdapter();

       if (adapter != null)
       {
         adapter.notifyDataSetChanged();
       }
     }
     else
     {
       String message = getResources().getString(R.string.error_no_playlist);

       Toast.makeText(this, message, Toast.LENGTH_LONG).show();
     }

     return;
   }
   if (id == R.id.next)
   {
     if (isPlayingThisPlaylist())
     {
       Intent intent = new Intent(service.getNextAction(), null, this, service.getClass());

       startService(intent);
     }
     else if (playlist != null)
     {
       playlist.advance(Playlist.AdvanceReason.MANUAL);
       RecyclerView.Adapter adapter = recyclerView.getAdapter();

       if (adapter != null)
       {
         adapter.notifyDataSetChanged();
       }
     }
     else
     {
       String message = getResources().getString(R.string.error_no_playlist);

       Toast.makeText(this, message, Toast.LENGTH_LONG).show();
     }

     return;
   }
   if (id == R.id.indicator_shuffle)
   {
     Playlist.ShuffleMode shuffleMode = getShuffleMode();
     String message;

     if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
     {
       shuffleMode = Playlist.ShuffleMode.SHUFFLE;
       message = getResources().getString(R.string.audio_shuffle_is_on);
     }
     else
     {
       shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
       message = getResources().getString(R.string.audio_shuffle_is_off);
     }

     return;
   }
   if (id == R.id.indicator_repeat)
   {
     // Each tap cycles the repeat mode, OFF to ONE_TRACK to ALL_TRACKS to OFF, and each step shows
     // its message through setRepeatMode.
     Playlist.RepeatMode repeatMode = getRepeatMode();
     int messageId;
     String message;

     switch (repeatMode)
     {
     case OFF:
       repeatMode = Playlist.RepeatMode.ONE_TRACK;
       messageId = R.string.repeating_current_song;
       message = getResources().getString(messageId);
       setRepeatMode(repeatMode, message);
       break;
     case ONE_TRACK:
       repeatMode = Playlist.RepeatMode.ALL_TRACKS;
       messageId = R.string.repeating_all_songs;
       message = getResources().getString(messageId);
       setRepeatMode(repeatMode, message);
       break;
     case ALL_TRACKS:
       repeatMode = Playlist.RepeatMode.OFF;
       messageId = R.string.repeat_is_off;
       message = getResources().getString(messageId);
       setRepeatMode(repeatMode, message);
       break;
     default:
       break;
     }
   }
 }

 /**
  * The menu item's id carries the row position, and -1 defers to the base class. The group id
  * picks the action. Groups 1 to 3 check write-settings access before storage permission, 4
  * shares, 11 to 13 and 19 work the cache, 14 to 19 control playback or progress, and 6 shows
  * track info. The break cases end at the common return true.
  */
 @Override
 public boolean onContextItemSelected(MenuItem menuItem)
 {
   int trackIndex = menuItem.getItemId();

   if (trackIndex == -1) {
     return super.onContextItemSelected(menuItem);
   }

   int groupId = menuItem.getGroupId();

   // Storing the item and showing the progress dialog (3) is enough, because onPrepareDialog for
   // dialog 3 starts the fetch for trackInfoItem.
   if (groupId == 6)
   {
     if (playlist != null)
     {
       AudioItem item = playlist.getItem(trackIndex);

       if (item != null)
       {
         item.type.isLiveStream();

         trackInfoItem = item;

         showDialog(3);
       }
     }
     return true;
   }

   int result_code;

   switch (groupId)
   {
     case 1:
     {
       if (canSetRingtone)
       {
         if (canWriteSettings())
         {
           requestRingtonePermission(1, trackIndex);
         }
         else
         {
           requestWriteSettingsPermission(1, trackIndex);
         }
       }
       return true;
     }
     case 2:
     {
       if (canSetNotificationSound)
       {
         if (canWriteSettings())
         {
           requestRingtonePermission(2, trackIndex);
         }
         else
         {
           requestWriteSettingsPermission(2, trackIndex);
         }
       }
       return true;
     }
     case 3:
     {
       if (canSetAlarmSound)
       {
         if (canWriteSettings())
         {
           requestRingtonePermission(3, trackIndex);
         }
         else
         {
           requestWriteSettingsPermission(3, trackIndex);
         }
       }
       return true;
     }
     case 4:
     {
       if (!canShare)
       {
         return true;
       }

       Intent intent = null;

       if (playlist != null)
       {
         AudioItem item = playlist.getItem(trackIndex);

         if (item != null)
         {
           String trackDescription = describeTrack(item);

           if (trackDescription.length() == 0)
           {
             // If the description comes back empty, the app's name is shared instead.
             trackDescription = getString(R.string.listening_to, AppInfo.getName(this, fallbackTextRes));
           }

           intent = new Intent("android.intent.action.SEND");
           intent.setType("text/plain");
           intent.putExtra("android.intent.extra.TEXT", trackDescription);
         }
         else
         {
           result_code = R.string.error_could_not_get_selected_item;

           Toast.makeText(this, result_code, Toast.LENGTH_LONG).show();
         }
       }
       else
       {
         result_code = R.string.error_no_playlist;

         Toast.makeText(this, result_code, Toast.LENGTH_LONG).show();
       }

       if (intent != null)
       {
         startActivity(intent);
       }
       return true;
     }
     case 11:
     {
       if (playlist == null) {
         return true;
       }

       AudioItem item = playlist.getItem(trackIndex);

       // Download-and-play applies only to downloadable items that are not live streams, and
       // anything else is ignored.
       if ((item == null) || (!item.isDownloadable()) || (item.type.isLiveStream()))
       {
         return true;
       }

       // Fresh request codes from IdGenerator keep the PendingIntents from matching and replacing
       // one another, since Android reuses an existing PendingIntent for equal intents with the
       // same request code.
       int pendingId = IdGenerator.next();

       Playlist currentPlaylist = playlist;
       String title = item.title;

       Intent playerIntent = new Intent("com.lanvotix.alfiyahmp3full.audio.action.PLAY", null, this, AudioService.class);

       playerIntent.putExtra("com.lanvotix.alfiyahmp3full.extra.TRACK_INDEX", trackIndex);
       playerIntent.putExtra("com.lanvotix.alfiyahmp3full.extra.PLAYER_TYPE", 1);

       if (currentPlaylist != null)
       {
         playerIntent.putExtra("com.lanvotix.alfiyahmp3full.extra.PLAYLIST_ID", currentPlaylist.id);
       }

       playerIntent.putExtra("com.lanvotix.alfiyahmp3full.extra.PLAYLIST_MANAGER_PREFIX", Audio227556_PlaylistManager.getActionPrefix());

       if ((title != null) && (!title.isEmpty()))
       {
         playerIntent.putExtra("com.lanvotix.alfiyahmp3full.extra.TITLE", title);
       }

       String filename = "Audio227556_playlist.json";
       Intent playlistIntent = Audio227556_PlaylistManager.createLoadIntent(this, filename);

       // A nested PendingIntent lets the playback service reload this playlist file by itself when
       // it plays the downloaded track.
       playerIntent.putExtra("com.lanvotix.alfiyahmp3full.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), playlistIntent, 0));

       PendingIntent pendingIntent = PendingIntent.getService(this, pendingId, playerIntent, 0);

       if (pendingIntent == null)
       {
         Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
         return true;
       }

       // A bound cache service gets the call directly. Otherwise an explicit DOWNLOAD intent
       // starts the cache service with the autoplay PendingIntent attached.
       if (cacheService != null)
       {
         cacheService.download(item.uri, false, true, pendingIntent);
       }
       else
       {
         Intent downloadIntent = new Intent("com.lanvotix.alfiyahmp3full.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

         downloadIntent.putExtra("com.lanvotix.alfiyahmp3full.extra.FROM_URI", item.uri);
         downloadIntent.putExtra("com.lanvotix.alfiyahmp3full.extra.AUTOPLAY", true);
         downloadIntent.putExtra("com.lanvotix.alfiyahmp3full.extra.AUTOPLAY_INTENT", pendingIntent);

         startService(downloadIntent);
       }

       break;
     }
     case 12:
     {
       if (playlist == null) {
         return true;
       }

       AudioItem item = playlist.getItem(trackIndex);

       if ((item == null) || (!item.isDownloadable()) || (item.type.isLiveStream()))
       {
         return true;
       }

       // A bound cache service queues the download directly. Without one, a DOWNLOAD intent with
       // AUTOPLAY false does the same through startService.
       if (cacheService != null)
       {
         cacheService.enqueueDownload(item.uri);
         return true;
       }

       Intent downloadIntent = new Intent("com.lanvotix.alfiyahmp3full.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

       downloadIntent.putExtra("com.lanvotix.alfiyahmp3full.extra.FROM_URI", item.uri);
       downloadIntent.putExtra("com.lanvotix.alfiyahmp3full.extra.AUTOPLAY", false);

       startService(downloadIntent);

       return true;
     }
     case 13:
     {
       if ((playlist != null) && (cacheService != null))
       {
         AudioItem item = playlist.getItem(trackIndex);

         if (item != null)
         {
           cacheService.cancelDownload(item.uri);
         }
       }
       return true;
     }
     case 14:
     case 15:
     {
       playTrack(trackIndex);

       break;
     }
     case 16:
     {
       // Pause and stop apply only when the row is the service's current track on this same
       // playlist. Any other row is ignored.
       if ((service != null) && (playlist != null)
           && (playlist.isSamePlaylist(service.getPlaylist())) && (playlist.isCurrentIndex(trackIndex)))
       {
         service.playerType = 1;
         service.setAutoPlay(false);

         Intent serviceIntent = new Intent(service.getPauseAction(), null, this, service.getClass());

         startService(serviceIntent);
       }
       return true;
     }
     case 17:
     {
       if ((service != null) && (playlist != null)
           && (playlist.isSamePlaylist(service.getPlaylist())) && (playlist.isCurrentIndex(trackIndex)))
       {
         service.playerType = 1;
         service.setAutoPlay(false);

         Intent serviceIntent = new Intent(service.getStopAction(), null, this, service.getClass());

         startService(serviceIntent);
       }
       return true;
     }
     case 18:
     {
       if ((service == null) || (playlist == null)) {
         return true;
       }

       boolean needUpdate = false;

       // For the playing row, the service seeks to 0 and the stored progress is reset. For another
       // row, only the stored progress is cleared, and that needs the cache service. The list
       // redraws only when something changed.
       if ((playlist.isSamePlaylist(service.getPlaylist())) && (playlist.isCurrentIndex(trackIndex)))
       {
         service.playerType = 1;
         service.setAutoPlay(false);

         service.seekTo(0);

         if (cacheService != null)
         {
           cacheService.setProgress(playlist.getUri(trackIndex), 0);
         }

         needUpdate = true;
       }
       else if (cacheService != null)
       {
         cacheService.setProgress(playlist.getUri(trackIndex), 0);

         needUpdate = true;
       }

       if (needUpdate)
       {
         RecyclerView.Adapter adapter = recyclerView.getAdapter();

         if (adapter != null)
         {
           adapter.notifyDataSetChanged();
         }
       }

       return true;
     }
     case 19:
     {
       if (playlist == null) {
         return true;
       }

       AudioItem item = playlist.getItem(trackIndex);

       if (item == null) {
         return true;
       }

       // A bound cache service deletes the file directly. Otherwise a DELETE intent carrying the
       // uri is sent to the cache service.
       if (cacheService != null)
       {
         cacheService.deleteCached(item.uri);
         return true;
       }

       Intent deleteIntent = new Intent("com.lanvotix.alfiyahmp3full.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);

       deleteIntent.putExtra("com.lanvotix.alfiyahmp3full.extra.FROM_URI", item.uri);

       startService(deleteIntent);

       return true;
     }
     default:
       return super.onContextItemSelected(menuItem);
   }

   String eventName = Audio227556.getEventName();
   String contentTitle = getActivityTitleForAnalytics();

   return true;
 }

 /**
  * The RecyclerView and layout manager are set up first, because refreshAdapter and playTrack
  * below depend on them. Saved state restores the dialog fields, the status text and the menu
  * flags. If the manager is idle, an expandable playlist is loaded through it and a plain one is
  * built directly from resources. If the manager is busy, its broadcast delivers the list later.
  */
 @Override
 public void onCreate(Bundle savedInstanceState)
 {
   super.onCreate(savedInstanceState);

   broadcastManager = LocalBroadcastManager.getInstance(this);

   setToolbarTitle(R.string.Audio227556_activity_title);

   recyclerView = ((RecyclerView)findViewById(R.id.recycler));

   recyclerView.setHasFixedSize(true);

   layoutManager = new LinearLayoutManager(this);

   recyclerView.setLayoutManager(layoutManager);

   if (fallbackTextRes == -1)
   {
     fallbackTextRes = AppInfo.getAppIconId(this);
   }

   boolean gettingTrackInfo;

   if (savedInstanceState != null)
   {
     gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
     showingTrackInfo = gettingTrackInfo;
     lastBadHtml = savedInstanceState.getString("LastBad7Html");
     // A saved in-flight fetch counts as getting track info even if the showing flag was false.
     trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");

     if (trackInfoItem != null)
     {
       gettingTrackInfo = true;
     }

     trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
     trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
     trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
     trackInfoYear = savedInstanceState.getString("TrackInfoYear");
     trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
     trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
     trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
     statusText = savedInstanceState.getString("StatusText");

     if (statusText != null)
     {
       setStatusText(statusText);
     }

     refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
     needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
     playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
   }
   else
   {
     gettingTrackInfo = false;
   }

   Intent intent = getIntent();
   boolean fromNotification = false;

   if (intent != null)
   {
     autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

     fromNotification = intent.getBooleanExtra("fromNotification", false);
   }

   // A recreation with saved state, or a launch from a notification, does not auto-start track 0.
   autoPlayOnStart = (savedInstanceState == null) && (!fromNotification);

   if (!Audio227556_PlaylistManager.isLoadingOrExpanding(this))
   {
     playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio227556_track_types, R.array.Audio227556_track_files);

     if (playlistIsExpandable)
     {
       needRefreshAction = true;

       // The maximum age is 86,400,000 ms (24 hours) on a normal start, and 0 when the track-info
       // dialog was showing or its fetch was in progress.
       loadPlaylist((!showingTrackInfo) && (!gettingTrackInfo) ? 86400000L : 0L);
     }
     else
     {
       Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
       builder.key = "Audio227556/playlist_682093_673461_227556";

       Playlist.PlaylistBuilder trackBuilder = builder.fromResources(this, R.array.Audio227556_track_files, R.array.Audio227556_track_titles,
           R.array.Audio227556_track_descriptions, R.array.Audio227556_track_types);

       trackBuilder.expansionMode = Playlist.ExpansionMode.MANUAL;
       trackBuilder.shuffleMode = getShuffleMode();
       trackBuilder.repeatMode = getRepeatMode();
       trackBuilder.ownerClassName = getClass().getName();

       playlist = trackBuilder.build();

       refreshAdapter();
     }
   }
   else
   {
     if (savedInstanceState == null)
     {
       // Only set on a fresh start. After recreation, the values restored from the saved state are
       // kept.
       needRefreshAction = playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio227556_track_types, R.array.Audio227556_track_files);
     }

     // An expansion already running in the manager gets its spinner back. PLAYLIST_EXPANDED or an
     // ERROR with status ERROR_EXPANDING stops it later.
     if (Audio227556_PlaylistManager.isExpanding(this))
     {
       startRefreshAnimation();
     }
   }

   // The volume keys control playback volume on this screen.
   setVolumeControlStream(AudioManager.STREAM_MUSIC);

   // The content ad goes into the contentAdLayout container.
   AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

   Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

   if (display != null)
   {
     // The rotation captured here is what onPause compares against.
     rotation = display.getRotation();
   }
 }

 /**
  * Dialog 2 is the track-info dialog, whose inflated view is kept in trackInfoView for
  * onPrepareDialog to fill. OK and cancel both clear showingTrackInfo so it is not saved as open.
  * Dialog 3 is an indeterminate progress dialog, whose cancel aborts the running metadata task.
  */
 @Override
 protected Dialog onCreateDialog(int dialogId)
 {
   switch (dialogId)
   {
   case 2:
     trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

     return new AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
     {
       @Override
       public final void onClick(DialogInterface dialogInterface, int which) {
         showingTrackInfo = false;
       }
     }).setOnCancelListener(new DialogInterface.OnCancelListener()
     {
       @Override
       public final void onCancel(DialogInterface dialogInterface)
       {
         showingTrackInfo = false;
       }
     }).create();
   case 3:
     ProgressDialog progressDialog = new ProgressDialog(this);

     progressDialog.setMessage(getString(R.string.getting_track_info));
     progressDialog.setIndeterminate(true);
     progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
     {
       @Override
       public final void onCancel(DialogInterface dialogInterface)
       {
         // With no task pending, cancelling leaves the fetch state and the dialog as they are.
         if (pendingTask == null) return;

         pendingTask.cancel(true);

         pendingTask = null;

         trackInfoItem = null;

         removeDialog(3);
       }
     });
     return progressDialog;
   default:
     return super.onCreateDialog(dialogId);
   }
 }

 /**
  * Share is shown as an always-visible action (SHOW_AS_ACTION_ALWAYS, 2) only when showShareAction
  * is set, and is removed otherwise. Refresh stays only when needRefreshAction is set, and a
  * spinner request deferred by startRefreshAnimation is replayed now that the item exists.
  */
 @Override
 public boolean onCreateOptionsMenu(Menu menu)
 {
   MenuInflater menuInflater = getMenuInflater();

   menuInflater.inflate(R.menu.soundboard_list_options_menu, menu);

   if (showShareAction)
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

   if (needRefreshAction)
   {
     refreshMenuItem = menu.findItem(R.id.refresh);

     if (refreshSpinning)
     {
       startRefreshAnimation();
     }
   }
   else
   {
     refreshMenuItem = null;

     menu.removeItem(R.id.refresh);
   }

   return super.onCreateOptionsMenu(menuInflater, menu, false);
 }

 @Override
 public void onDelayedAdLoad()
 {
   // The ad is loaded again into the same container that onCreate used.
   super.onDelayedAdLoad();

   LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);

   AdManager.loadContentAd(this, adLayout);
 }

 /**
  * Playback is stopped unless the activity is being destroyed for a configuration change, which
  * activityRetained marks. The metadata task is cancelled and the service reference is dropped so
  * that nothing uses it afterwards.
  */
 @Override
 protected void onDestroy()
 {
   if ((service != null) && (!activityRetained) && (service.isPlaying()))
   {
     Intent stopIntent = new Intent(service.getStopAction(), null, this, service.getClass());

     startService(stopIntent);
   }

   if (pendingTask != null)
   {
     pendingTask.cancel(true);

     pendingTask = null;
   }

   trackInfoItem = null;

   service = null;

   super.onDestroy();
 }

 /**
  * Items that are not handled here fall through to the base class. The two shuffle items set
  * handled to false, so the base class processes them.
  */
 @Override
 public boolean onOptionsItemSelected(MenuItem menuItem)
 {
   Playlist.RepeatMode repeatMode;
   boolean handled;

   switch (menuItem.getItemId())
   {
   case R.id.goto_current_track:
     // Scrolls to the track the service plays from this list; with none, says so.
     if (isPlayingThisPlaylist() && service.hasTrack())
     {
       layoutManager.scrollToPosition(playlist.getCurrentIndex());
     }
     else
     Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

     handled = true;
     break;
   case R.id.refresh:
     // The scroll position is saved first, because the expanded list replaces the adapter's data
     // and refreshAdapter restores the position from preferences.
     saveListIndex();

     expandPlaylist();

     String eventName = Audio227556.getEventName();
     String contentTitle = getActivityTitleForAnalytics();

     handled = true;
     break;
   case R.id.repeat_mode_all:
     if (playlist != null)
     {
       repeatMode = Playlist.RepeatMode.ALL_TRACKS;
       setRepeatMode(repeatMode, null);
       handled = true;
       break;
     }
     handled = false;
     break;
   case R.id.repeat_mode_off:
     if (playlist != null)
     {
       repeatMode = Playlist.RepeatMode.OFF;
       setRepeatMode(repeatMode, null);
       handled = true;
       break;
     }
     handled = false;
     break;
   case R.id.repeat_mode_single:
     if (playlist != null)
     {
       repeatMode = Playlist.RepeatMode.ONE_TRACK;
       setRepeatMode(repeatMode, null);
       handled = true;
       break;
     }
     handled = false;
     break;
   // The share text comes from the service's now-playing text, unless that is empty or equals the
   // no_track string, and a remote track's uri is appended. Without a service track, the
   // playlist's current item is described instead, and the app name is the last fallback.
   case R.id.share:
     String shareText = "";

     if ((service != null) && (service.hasTrack()))
     {
       String nowPlaying = service.getNowPlayingText();

       if ((nowPlaying != null) && (nowPlaying.length() > 0) && (!nowPlaying.equals(getString(R.string.no_track))))
       {
         shareText = getString(R.string.listening_to, nowPlaying);
       }

       AudioItem currentItem = service.getCurrentItem();

       if ((currentItem != null) && (currentItem.isRemote()))
       {
         if (shareText.length() > 0)
         {
           shareText = shareText + " ";
         }

         shareText = shareText + currentItem.uri;
       }
     }
     else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
     {
       shareText = describeTrack(playlist.getCurrentItem());
     }

     if (shareText.length() == 0)
     {
       shareText = getString(R.string.listening_to, AppInfo.getName(this, fallbackTextRes));
     }

     Intent shareIntent = new Intent("android.intent.action.SEND");
     shareIntent.setType("text/plain");
     shareIntent.putExtra("android.intent.extra.TEXT", shareText);

     startActivity(shareIntent);

     handled = true;
     break;
   case R.id.shuffle_mode_off:
   {
     Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
     handled = false;
     break;
   }
   case R.id.shuffle_mode_on:
   {
     Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
     handled = false;
     break;
   }
   case R.id.stop:
     if (service != null)
     {
       Intent intent = new Intent(service.getStopAction(), null, this, service.getClass());

       startService(intent);
     }
     handled = true;
     break;
   default:
     handled = false;
     break;
   }

   if (!handled)
   {
     handled = super.onOptionsItemSelected(menuItem);
   }

   return handled;
 }

 /**
  * Example: rotation 0 captured in onCreate and 0 again here stops playback, while 0 against 1 is
  * treated as a rotation and playback continues. The scroll position is saved, and
  * activityRetained is cleared so that only a retain that comes after this pause counts.
  */
 @Override
 protected void onPause()
 {
   super.onPause();

   if ((service != null) && (service.isPlaying()))
   {
     Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

     if (display != null)
     {
       int currentRotation = display.getRotation();

       // Only stop playback when the pause is not caused by a rotation.
       if (rotation == currentRotation)
       {
         Intent stopIntent = new Intent(service.getStopAction(), null, this, service.getClass());

         startService(stopIntent);
       }
     }
   }

   saveListIndex();

   activityRetained = false;
 }

 /**
  * For dialog 2, each of the artist, album, year, shoutcast and description rows is shown (0) with
  * its text when its value is non-empty, and its heading, line and text are set to GONE (8)
  * otherwise. For dialog 3, preparing the dialog starts the fetch for trackInfoItem.
  */
 @Override
 protected void onPrepareDialog(int dialogId, Dialog dialog)
 {
   super.onPrepareDialog(dialogId, dialog);

   if (dialogId == 2)
   {
     if ((!showingTrackInfo) || (trackInfoView == null)) return;

     TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);

     if (titleTextView != null)
     {
       titleTextView.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
     }

     View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
     View artistLineView = trackInfoView.findViewById(R.id.artist_line);
     TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);

     if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
     {
       if (artistHeadingView != null)
       {
         artistHeadingView.setVisibility(0);
       }

       if (artistLineView != null)
       {
         artistLineView.setVisibility(0);
       }

       if (artistText != null)
       {
         artistText.setText(trackInfoArtist);
         artistText.setVisibility(0);
       }
     }
     else
     {
       if (artistHeadingView != null)
       {
         artistHeadingView.setVisibility(8);
       }

       if (artistLineView != null)
       {
         artistLineView.setVisibility(8);
       }

       if (artistText != null)
       {
         artistText.setVisibility(8);
       }
     }

     View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
     View albumLineview = trackInfoView.findViewById(R.id.album_line);
     TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);

     if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
     {
       if (albumHeadingView != null)
       {
         albumHeadingView.setVisibility(0);
       }

       if (albumLineview != null)
       {
         albumLineview.setVisibility(0);
       }

       if (albumText != null)
       {
         albumText.setText(trackInfoAlbum);
         albumText.setVisibility(0);
       }
     }
     else
     {
       if (albumHeadingView != null)
       {
         albumHeadingView.setVisibility(8);
       }

       if (albumLineview != null)
       {
         albumLineview.setVisibility(8);
       }

       if (albumText != null)
       {
         albumText.setVisibility(8);
       }
     }

     View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
     View yearLineView = trackInfoView.findViewById(R.id.year_line);
     TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);

     if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
     {
       if (yearHeadingView != null)
       {
         yearHeadingView.setVisibility(0);
       }

       if (yearLineView != null)
       {
         yearLineView.setVisibility(0);
       }

       if (yearText != null)
       {
         yearText.setText(trackInfoYear);
         yearText.setVisibility(0);
       }
     }
     else
     {
       if (yearHeadingView != null)
       {
         yearHeadingView.setVisibility(8);
       }

       if (yearLineView != null)
       {
         yearLineView.setVisibility(8);
       }

       if (yearText != null)
       {
         yearText.setVisibility(8);
       }
     }

     View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
     View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
     TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

     if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
     {
       if (shoutcastHeadingView != null)
       {
         shoutcastHeadingView.setVisibility(0);
       }

       if (shoutcastLineView != null)
       {
         shoutcastLineView.setVisibility(0);
       }

       if (shoutcastText != null)
       {
         shoutcastText.setText(trackInfoShoutcast);
         shoutcastText.setVisibility(0);
       }
     }
     else
     {
       if (shoutcastHeadingView != null)
       {
         shoutcastHeadingView.setVisibility(8);
       }

       if (shoutcastLineView != null)
       {
         shoutcastLineView.setVisibility(8);
       }

       if (shoutcastText != null)
       {
         shoutcastText.setVisibility(8);
       }
     }

     View descHeadingView = trackInfoView.findViewById(R.id.description_heading);
     View descLineView = trackInfoView.findViewById(R.id.description_line);
     TextView descTextView = (TextView)trackInfoView.findViewById(R.id.description_text);

     if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
     {
       if (descHeadingView != null)
       {
         descHeadingView.setVisibility(0);
       }

       if (descLineView != null)
       {
         descLineView.setVisibility(0);
       }

       if (descTextView != null)
       {
         descTextView.setText(trackInfoDescription);
         descTextView.setVisibility(0);

         final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

         if (scrollView != null)
         {
           // The scroll is posted so it runs after the text has been laid out, which restores the
           // position saved before recreation.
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
       if (descHeadingView != null)
       {
         descHeadingView.setVisibility(8);
       }

       if (descLineView != null)
       {
         descLineView.setVisibility(8);
       }

       if (descTextView != null)
       {
         descTextView.setVisibility(8);
       }
     }
   }
   else if (dialogId == 3)
   {
     final AudioItem item = trackInfoItem;

     // With no item to fetch, the progress dialog removes itself through a posted call, which runs
     // after this prepare call has returned.
     if (item == null) {
       if (handler != null)
       {
         handler.post(new Runnable()
         {
           @Override
           public void run()
           {
             removeDialog(3);
           }
         });
       }

       return;
     }

     // A live stream whose uri equals lastBadHtml skips the network fetch and gets empty metadata
     // straight away.
     if (item.type.isLiveStream())
     {
       if (isNewHtml(item.uri))
       {
         trackInfoItem = item;

         TrackInfoTask.Listener listener = new TrackInfoTask.Listener()
         {
           @Override
           public void onTrackInfo(TrackMetadata metadata)
           {
             onTrackInfoLoaded(item, metadata);
           }
         };

         StreamMetadataTask task = new StreamMetadataTask(listener);

         pendingTask = task;

         task.execute(new String[] { item.uri });
         return;
       }

       onTrackInfoLoaded(item, TrackMetadata.empty());
       return;
     }

     trackInfoItem = item;

     TrackInfoTask.Listener listener = new TrackInfoTask.Listener()
     {
       @Override
       public void onTrackInfo(TrackMetadata metadata)
       {
         onTrackInfoLoaded(item, metadata);
       }
     };

     if (item.isAsset())
     {
       AssetMetadataTask task = new AssetMetadataTask(listener);

       pendingTask = task;

       try
       {
         String uri = item.uri;
         String folder = playlist != null ? playlist.folder : null;
         // Assets sit under the playlist's folder when that folder is non-empty. For example,
         // folder audio and uri a.mp3 give the path audio/a.mp3.
         String path = (folder != null) && (!"".equals(folder)) ? folder + "/" + uri : uri;

         task.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
         return;
       }
       catch (IOException e)
       {
         // If the asset cannot be opened, the fetch state is cleared and the progress dialog is
         // removed, so no track-info dialog appears.
         e.printStackTrace();

         pendingTask = null;

         trackInfoItem = null;

         if (handler != null)
         {
           handler.post(new Runnable()
           {
             @Override
             public void run()
             {
               removeDialog(3);
             }
           });
         }
         return;
       }
     }

     // Items that are neither live streams nor assets are read from their uri.
     UrlMetadataTask task = new UrlMetadataTask(listener);

     pendingTask = task;

     task.execute(new String[] { item.uri });
   }
 }

 /**
  * The repeat submenu item matching the current mode is checked. OFF and any other mode map to
  * repeat_mode_off.
  */
 @Override
 public boolean onPrepareOptionsMenu(Menu menu)
 {
   MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);

   if (repeatMenuItem != null)
   {
     SubMenu submenu = repeatMenuItem.getSubMenu();

     if (submenu != null)
     {
       Playlist.RepeatMode repeatMode = getRepeatMode();

       int repeatSubMenuId = R.id.repeat_mode_off;

       switch (repeatMode)
       {
       case ONE_TRACK:
         repeatSubMenuId = R.id.repeat_mode_single;
         break;
       case ALL_TRACKS:
         repeatSubMenuId = R.id.repeat_mode_all;
         break;
       default:
         break;
       }

       MenuItem repeatItem = submenu.findItem(repeatSubMenuId);

       if (repeatItem != null)
       {
         repeatItem.setChecked(true);
       }
     }
   }

   return super.onPrepareOptionsMenu(menu);
 }

 @Override
 public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
 {
   // The request codes equal the permission types from requestRingtonePermission.
   // PERMISSION_GRANTED (0) maps to ringtone kinds 1, 2 and 4. The pending pair is cleared
   // afterwards on every path, so a denial drops the request.
   switch (requestCode) {
   case 1:
     if ((grantResults.length > 0) && (grantResults[0] == 0))
     {
       setAsRingtone(this.pendingTrackIndex, 1);
     }
     break;
   case 2:
     if ((grantResults.length > 0) && (grantResults[0] == 0))
     {
       setAsRingtone(this.pendingTrackIndex, 2);
     }
     break;
   case 3:
     if ((grantResults.length > 0) && (grantResults[0] == 0))
     {
       setAsRingtone(this.pendingTrackIndex, 4);
     }
     break;
   default:
     super.onRequestPermissionsResult(requestCode, permissions, grantResults);
     break;
   }

   this.pendingPermissionType = -1;
   this.pendingTrackIndex = -1;
 }

 @Override
 protected void onRestart()
 {
   super.onRestart();

   // For expandable playlists, the manager's status decides what happens on return. EXPANDED runs
   // the expansion again, SAVED reloads the file with a 24-hour maximum age, and any other status
   // does nothing.
   if (playlistIsExpandable)
   {
     AdManager.reset();

     PlaylistStatus status = Audio227556_PlaylistManager.getStatus(this);

     if (status == PlaylistStatus.EXPANDED)
     {
       expandPlaylist();
       return;
     }

     if (status == PlaylistStatus.SAVED)
     {
       loadPlaylist(86400000L);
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
   // Marks the coming destroy as a configuration change, so onDestroy and onUserLeaveHint leave
   // playback running.
   activityRetained = true;

   return super.onRetainCustomNonConfigurationInstance();
 }

 @Override
 public void onSaveInstanceState(Bundle outState)
 {
   // The keys match the ones read in onCreate. trackInfoItem is written only when non-null, and
   // the scroll offset is read from the live view only while the dialog is showing.
   super.onSaveInstanceState(outState);

   if (trackInfoItem != null)
   {
     outState.putParcelable("GettingTrackInfo", trackInfoItem);
   }

   outState.putString("LastBad7Html", lastBadHtml);

   outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

   if ((showingTrackInfo) && (trackInfoView != null))
   {
     View scrollable = trackInfoView.findViewById(R.id.scrollview);

     if (scrollable != null)
     {
       trackInfoScrollY = scrollable.getScrollY();

       outState.putInt("TrackInfoScrollY", trackInfoScrollY);
     }
   }

   outState.putString("TrackInfoTitle", trackInfoTitle);
   outState.putString("TrackInfoAlbum", trackInfoAlbum);
   outState.putString("TrackInfoArtist", trackInfoArtist);
   outState.putString("TrackInfoYear", trackInfoYear);
   outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
   outState.putString("TrackInfoDescription", trackInfoDescription);
   outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
   outState.putBoolean("NeedRefreshAction", needRefreshAction);
   outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
   outState.putString("StatusText", statusText);
 }

 @Override
 protected void onStart()
 {
   super.onStart();

   // The player type from preferences is read again on each start.
   playerType = PodcastPreferences.getPlayerType(this);

   // The start action binds with BIND_AUTO_CREATE (1) only when there is no bind and no bind in
   // flight, so repeated starts do not stack connections.
   if ((!serviceBound) && (!serviceStarting))
   {
     serviceStarting = true;

     Intent startIntent = new Intent("com.lanvotix.alfiyahmp3full.soundboard.action.START", null, this, SoundboardService.class);
     startIntent.putExtra("com.lanvotix.alfiyahmp3full.extra.PLAYER_TYPE", 1);

     bindService(startIntent, serviceConnection, 1);
   }

   if (!cacheBound)
   {
     bindService(new Intent(this, AudioCacheService.class), cacheConnection, 1);
   }

   // Each receiver is created and registered only while its field is null, and onStop unregisters
   // it and sets the field back to null, so registrations stay paired.
   if (audioReceiver == null)
   {
     IntentFilter audioFilter = new IntentFilter("com.lanvotix.alfiyahmp3full.broadcast.STATE_CHANGED");
     audioFilter.addAction("com.lanvotix.alfiyahmp3full.broadcast.NOW_PLAYING_TEXT_CHANGED");
     audioFilter.addAction("com.lanvotix.alfiyahmp3full.broadcast.POSITION_CHANGED");
     audioFilter.addAction("com.lanvotix.alfiyahmp3full.broadcast.TRACK_CHANGED");
     audioFilter.addAction("com.lanvotix.alfiyahmp3full.broadcast.ERROR");
     audioFilter.addCategory("android.intent.category.DEFAULT");
     audioReceiver = new AudioServiceReceiver();

     if (audioReceiver != null)
     {
       broadcastManager.registerReceiver(audioReceiver, audioFilter);
     }
   }

   if (ringtoneReceiver == null)
   {
     IntentFilter ringtoneFilter = new IntentFilter("com.lanvotix.alfiyahmp3full.SetRingtoneService.RINGTONE_SET");
     ringtoneFilter.addAction("com.lanvotix.alfiyahmp3full.SetRingtoneService.ERROR");
     ringtoneFilter.addCategory("android.intent.category.DEFAULT");
     ringtoneReceiver = new SetRingtoneReceiver();

     if (ringtoneReceiver != null)
     {
       broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
     }
   }

   if (playlistReceiver == null)
   {
     IntentFilter playlistFilter = new IntentFilter("com.lanvotix.alfiyahmp3full.Audio227556.PlaylistManager.broadcast.PLAYLIST_LOADED");
     playlistFilter.addAction("com.lanvotix.alfiyahmp3full.Audio227556.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
     playlistFilter.addAction("com.lanvotix.alfiyahmp3full.Audio227556.PlaylistManager.broadcast.PLAYLIST_SAVED");
     playlistFilter.addAction("com.lanvotix.alfiyahmp3full.Audio227556.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
     playlistFilter.addAction("com.lanvotix.alfiyahmp3full.Audio227556.PlaylistManager.broadcast.ERROR");
     playlistFilter.addCategory("android.intent.category.DEFAULT");
     playlistReceiver = new PlaylistManagerReceiver();

     if (playlistReceiver != null)
     {
       broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
     }
   }
 }

 @Override
 protected void onStop()
 {
   super.onStop();

   // An expandable playlist is saved unless the manager is already saving or expanding it.
   if ((playlistIsExpandable) && (!Audio227556_PlaylistManager.isSavingOrExpanding(this)))
   {
     savePlaylist();
   }

   if (cacheSyncTask != null)
   {
     cacheSyncTask.cancel(true);

     cacheSyncTask = null;
   }

   // Unbinding resets both bind flags, so the next onStart binds again.
   if (serviceBound)
   {
     unbindService(serviceConnection);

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

   // The cached views are dropped so that they are looked up again after the activity returns, and
   // the spinner is stopped because the receivers that would stop it are gone.
   trackTitleView = null;

   seekBar = null;

   stopRefreshAnimation();
 }

 @Override
 protected void onToolbarSwatchReady(int mutedColor, int lightMutedColor)
 {
   // A swatch color of -1 is ignored, and the previous toolbar color is kept.
   if (mutedColor != -1)
   {
     toolbarColor = mutedColor;
   }
 }

 @Override
 protected void onUserLeaveHint()
 {
   // Leaving through a user action such as Home stops playback, unless the activity is being kept
   // across a configuration change.
   if ((service != null) && (!activityRetained) && (service.isPlaying()))
   {
     Intent stopIntent = new Intent(service.getStopAction(), null, this, service.getClass());

     startService(stopIntent);
   }
 }

 @Override
 protected void setContentView()
 {
   // Supplies audio_main as the layout of this screen.
   setContentView(R.layout.audio_main);
 }
}
