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
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own click listener and as the playlist adapter's item-click and context-menu
 * listener, which is why refreshAdapter passes this three times when it creates the adapter.
 */
public class Audio227558 extends AndromoActivity implements
    View.OnClickListener,
    PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

  /**
   * -1 marks that the icon id has not been looked up yet; onCreate fills it once through AppInfo,
   * and the share fallbacks pass it to AppInfo.getName.
   */
  private int appIconId = -1;

  /**
   * The sound kind (1 ringtone, 2 notification, 3 alarm) and list position are parked here while a
   * permission dialog, system prompt or settings screen is open. -1 in either field means nothing
   * is pending, and every outcome of those flows resets both.
   */
  private int pendingRequestCode = -1;
  private int pendingRequestIndex = -1;
  /**
   * Overwritten from PodcastPreferences in each onStart.
   */
  private PlayerType playerType = PlayerType.STREAM;
  private Toast toast = null;
  private Playlist playlist;
  /**
   * Ids of the two managed dialogs, built in onCreateDialog and filled in onPrepareDialog.
   */
  private static final int DIALOG_ABOUT_TRACK = 2;
  private static final int DIALOG_GETTING_TRACK_INFO = 3;
  /**
   * Preference key under which setRepeatMode stores the enum name and getRepeatMode reads it back,
   * in a preference file opened by a fixed name rather than the per-activity preferences.
   */
  private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
  private AudioService audioService;
  private AudioCacheService cacheService;
  /**
   * True between onServiceConnected and either onServiceDisconnected or the unbind in onStop;
   * playTrackAt binds again only when this is false.
   */
  private boolean audioServiceConnected = false;
  private SetRingtoneReceiver ringtoneReceiver;
  private AudioServiceReceiver audioServiceReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private PendingTask cacheSession;
  private int primaryColor = -536870913;
  private int secondaryColor = -536870913;
  /**
   * Set when the cache service connects and cleared on disconnect or in onStop; onStart binds
   * whenever it is false.
   */
  private boolean cacheServiceBound = false;
  /**
   * Keeps onStart from binding the audio service a second time before the connection callback
   * arrives; reset together with audioServiceConnected in onStop.
   */
  private boolean serviceStarted = false;
  /**
   * These flags decide which context-menu entries onCreateItemContextMenu adds and which of them
   * onContextItemSelected acts on; the ringtone entry additionally needs telephony when the menu
   * is built.
   */
  private boolean ringtoneAllowed = true;
  private boolean notificationAllowed = true;
  private boolean alarmAllowed = true;
  private boolean shareAllowed = false;
  private boolean shareVisible = false;
  /**
   * Flipped by blinkController on each run, so the current-time label alternates between visible
   * and invisible.
   */
  private boolean timeVisible = false;
  private View trackInfoView;
  private final Handler handler = new Handler();
  /**
   * The track-info dialog's content is kept in fields rather than only in views, so
   * onSaveInstanceState can write it and onPrepareDialog can redraw it after recreation.
   */
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Item whose details are being fetched; non-null while the progress dialog's fetch is
   * outstanding, and parcelled on save so the fetch can start again after recreation.
   */
  AudioItem pendingTrackInfoItem;
  TrackInfoTask trackInfoTask;
  /**
   * Saved and restored across recreation; isNewHtml treats a URI equal to it as not new, which
   * makes onPrepareDialog skip the stream metadata fetch for that URI.
   */
  volatile String lastBadHtml;
  /**
   * Track index from the launching intent's AutoPlayTrack extra, taken only on a fresh start; -1
   * means none, and it is cleared once refreshAdapter or the service connection consumes it.
   */
  private int autoPlayTrack = -1;
  /**
   * Display rotation read in onCreate; onPause compares it with the current rotation before
   * stopping playback.
   */
  private int rotationAtStart = -1;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  private MenuItem refreshMenuItem;
  /**
   * Records a refresh-progress request made before the refresh menu item exists;
   * onCreateOptionsMenu replays it once the item is found.
   */
  private boolean startProgressPending;
  /**
   * Whether the options menu keeps its refresh item; onCreate sets it only for expandable
   * playlists.
   */
  private boolean needRefreshAction;
  private boolean playlistExpandable;
  private CacheSyncTask cacheSyncTask;
  /**
   * True on a fresh start that was not launched from a notification; requests that track 0 play
   * once both the playlist and the service are ready.
   */
  private boolean shouldAutoPlay;
  private int toolbarColor;
  private LocalBroadcastManager broadcastManager;
  /**
   * Set while a configuration change retains the instance and cleared in onPause; onDestroy and
   * onUserLeaveHint stop playback only when it is false.
   */
  private boolean retainingInstance;
  boolean showingTrackInfo;
  private SeekBar seekBar;
  private TextView currentTimeView;
  /**
   * Last text shown by showTrackTitle, saved so onCreate can show it again after recreation.
   */
  private String statusText;

  private static boolean initialized = true;
  private static AndromoActivity.ParentReachabilityChecker parentChecker =
      new AndromoActivity.ParentReachabilityChecker();

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isParentReachable() {
    return parentChecker.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio227558_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Soundboard";
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  /**
   * Builds the share text for an item. With a title, album, artist and year follow in parentheses,
   * comma-separated and skipping empty ones, then the URI when the item is remote; e.g. title A,
   * album C and year Y give A (C, Y). Without a title the URI alone is used, and a null item gives
   * an empty label. The result is always passed through the listening_to string.
   */
  private String getTrackLabel( AudioItem item ) {
    String label = "";
    if( item != null ) {
      String title = item.title;
      if(title != null && title.length() > 0) {
        String album = item.album;
        String artist = item.artist;
        String year = item.year;
        boolean hasAlbum = (album != null && album.length() > 0);
        boolean hasArtist = (artist != null && artist.length() > 0);
        boolean hasYear = (year != null && year.length() > 0);
        if(hasAlbum || hasArtist || hasYear) {
          title += " (";
          if(hasAlbum) {
            title += album;
            if(hasArtist) {
              title += ", " + artist;
            }
            if(hasYear) {
              title += ", " + year;
            }
          } else if(hasArtist) {
            title += artist;
            if(hasYear) {
              title += ", " + year;
            }
          } else if(hasYear) {
            title += year;
          }
          title += ")";
        }
        // For a remote item the URI is appended after a space, so the example above becomes A (C,
        // Y) followed by the URI.
        if(item.isRemote()) {
          if(title.length() > 0) {
            title += " ";
          }
          title += item.uri;
        }
        label = title;
      } else {
        String uri = item.uri;
        if (uri != null && uri.length() > 0) {
          label = item.uri;
        }
      }
    }
    return getString( R.string.listening_to,label );
  }

  /**
   * Sets the sound at index as ringtone, notification or alarm (type 1, 2 or 3) once storage write
   * permission is held. Without it, type and index are parked and permission is requested with the
   * type as request code, after an explanation dialog when the system says one is due;
   * onRequestPermissionsResult then finishes the job from the parked index.
   */
  private void setRingtoneWithPermission( int type,int index ) {
    pendingRequestCode = type;
    pendingRequestIndex = index;
    int permissionCheck = ContextCompat.checkSelfPermission( this,android.Manifest.permission.WRITE_EXTERNAL_STORAGE );
    if( permissionCheck != PackageManager.PERMISSION_GRANTED ) {
      if( ActivityCompat.shouldShowRequestPermissionRationale( this,android.Manifest.permission.WRITE_EXTERNAL_STORAGE ) ) {
        showPermissionDialog( getString( R.string.file_save_permission_request ),
            new DialogInterface.OnClickListener() {
          @Override
          public final void onClick( DialogInterface dialog,int which ) {
            switch( which ) {
              case DialogInterface.BUTTON_POSITIVE:
                ActivityCompat.requestPermissions( Audio227558.this,
                    new String[]{ android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    pendingRequestCode );
                break;
              case DialogInterface.BUTTON_NEUTRAL:
              case DialogInterface.BUTTON_NEGATIVE:
              default:
                // Cancel or any other button drops the parked request, so a later result cannot
                // act on it.
                pendingRequestCode = -1;
                pendingRequestIndex = -1;
                break;
            }
          }
        },new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel( DialogInterface dialog ) {
            pendingRequestCode = -1;
            pendingRequestIndex = -1;
          }
        });
      } else {
        ActivityCompat.requestPermissions( this,
            new String[]{ android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
            type );
      }
    } else {
      // Types outside 1 to 3 do nothing here but still clear the parked request below.
      switch( type ) {
        case 1:
          setRingtone( index,RingtoneManager.TYPE_RINGTONE );
          break;
        case 2:
          setRingtone( index,RingtoneManager.TYPE_NOTIFICATION );
          break;
        case 3:
          setRingtone( index,RingtoneManager.TYPE_ALARM );
          break;
      }
      pendingRequestCode = -1;
      pendingRequestIndex = -1;
    }
  }

  /**
   * Registered in onStart for the set-ringtone service's result and error actions and removed in
   * onStop.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override public void onReceive( Context context,Intent intent ) {
      String action = intent.getAction();
      if( !"com.lanvotix.alfiyahmp3full.SetRingtoneService.RINGTONE_SET".equals( action ) ) {
        "com.lanvotix.alfiyahmp3full.SetRingtoneService.ERROR".equals( action );
      }
    }
  }

  /**
   * Asks the playlist manager service to load the saved JSON playlist, passing maxAgeMillis as the
   * manager's max-age extra; the outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
   * broadcast handled by PlaylistManagerReceiver.
   */
  private void loadPlaylist( long maxAgeMillis ) {
    Intent intent = new Intent( "com.lanvotix.alfiyahmp3full.Audio227558.PlaylistManager.action.LOAD",null,this,Audio227558_PlaylistManager.class );
    intent.putExtra( "com.lanvotix.alfiyahmp3full.PlaylistManager.extra.FILENAME","Audio227558_playlist.json" );
    intent.putExtra( "com.lanvotix.alfiyahmp3full.PlaylistManager.extra.MAX_AGE_MILLISECS",maxAgeMillis );
    startService( intent );
  }

  /**
   * Publishes the current playlist through the manager's static slot before starting the save, so
   * the service finds it when it handles the intent; swapping these two calls would let the
   * service see an older playlist.
   */
  private void savePlaylist() {
    Intent intent = new Intent( "com.lanvotix.alfiyahmp3full.Audio227558.PlaylistManager.action.SAVE",null,this,Audio227558_PlaylistManager.class );
    intent.putExtra( "com.lanvotix.alfiyahmp3full.PlaylistManager.extra.FILENAME","Audio227558_playlist.json" );
    Audio227558_PlaylistManager.setCurrentPlaylist( playlist );
    startService( intent );
  }

  /**
   * Seeds the manager with a playlist built only from this list's key, modes and owner class, then
   * asks it to expand the tracks named by the four resource arrays, save the result and broadcast
   * PLAYLIST_EXPANDED. The refresh spinner runs until that broadcast or an ERROR_EXPANDING status
   * stops it.
   */
  private void expandPlaylist() {
    Intent intent = new Intent( "com.lanvotix.alfiyahmp3full.Audio227558.PlaylistManager.action.EXPAND",null,getApplicationContext(),Audio227558_PlaylistManager.class );
    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
    // Same key as the resource-built playlist in onCreate.
    builder.key = "Audio227558/playlist_682093_673461_227558";
    builder.expansionMode = Playlist.ExpansionMode.MANUAL;
    builder.shuffleMode = getShuffleMode();
    builder.repeatMode = getRepeatMode();
    builder.ownerClassName = getClass().getName();
    Audio227558_PlaylistManager.setCurrentPlaylist( builder.build() );
    intent.putExtra( "com.lanvotix.alfiyahmp3full.PlaylistManager.extra.FILES_RES_ID",R.array.Audio227558_track_files );
    intent.putExtra( "com.lanvotix.alfiyahmp3full.PlaylistManager.extra.TITLES_RES_ID",R.array.Audio227558_track_titles );
    intent.putExtra( "com.lanvotix.alfiyahmp3full.PlaylistManager.extra.DESCRIPTIONS_RES_ID",R.array.Audio227558_track_descriptions );
    intent.putExtra( "com.lanvotix.alfiyahmp3full.PlaylistManager.extra.TRACK_TYPES_RES_ID",R.array.Audio227558_track_types );
    intent.putExtra( "com.lanvotix.alfiyahmp3full.PlaylistManager.extra.FILENAME","Audio227558_playlist.json" );
    intent.putExtra( "com.lanvotix.alfiyahmp3full.PlaylistManager.extra.SAVE_AFTER_EXPANDING",true );
    startService( intent );
    startRefreshProgress();
  }

  // Hands the new playlist to the service, keeping the service's current track selected.
  private void syncServicePlaylist( Playlist newPlaylist ) {
    // When the service holds a different list object that is the same playlist as the new one, the
    // index to keep is the service's current index if it still points at the item being played;
    // otherwise the new list is searched for that item, first as an item and then by URI. E.g.
    // service at index 4 playing track X, which sits at index 2 in the reloaded list, makes index
    // 2 current.
    if( audioService != null && newPlaylist != null ) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if( servicePlaylist != null ) {
        Playlist.prepare();
        // If the service's list already matches the activity's current one, the index is left
        // alone; if the service holds an unrelated playlist, the method returns without handing
        // anything over.
        if( !servicePlaylist.matches( playlist ) ) {
          if( !servicePlaylist.isSamePlaylist( newPlaylist ) ) {
            return;
          }
          int index = servicePlaylist.getCurrentIndex();
          if( index == -1 || !AudioItem.areSame( servicePlaylist.getItem( index ),audioService.getCurrentItem() ) ) {
            AudioItem currentItem = audioService.getCurrentItem();
            if( currentItem != null ) {
              index = newPlaylist.indexOf( currentItem );
              if( index == -1 ) {
                index = newPlaylist.indexOfUri( currentItem.uri );
              }
            } else {
              // -1 is never a valid index, so the new list keeps its own current index.
              index = -1;
            }
          }
          if( newPlaylist.isValidIndex( index ) ) {
            newPlaylist.setCurrentIndex( index );
          }
        }
        // Carries the service's saved position into the new list before the hand-over.
        newPlaylist.savedPosition = audioService.getSavedPosition();
      }
      // Also reached when the service has no playlist at all, in which case the new one is handed
      // over without any index matching.
      audioService.setPlaylist( newPlaylist );
      audioService.playerType = 1;
    }
  }

  /**
   * Applies the manager's results: a loaded or expanded playlist replaces the activity's one,
   * takes the stored repeat and shuffle modes, is synced into the service and shown; a failed load
   * falls back to expanding from resources.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override public void onReceive( Context context,Intent intent ) {
      String action = intent.getAction();
      if( "com.lanvotix.alfiyahmp3full.Audio227558.PlaylistManager.broadcast.PLAYLIST_LOADED".equals( action ) ) {
        // Computed before playlist is replaced, so it compares the service against the old list; a
        // service with no playlist counts as having the same one.
        boolean serviceHasSamePlaylist = audioService !=
                                         null &&
                                         (audioService.getPlaylist() ==
                                         null ||
                                         audioService.getPlaylist().isSamePlaylist(
                                             playlist ));
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist loadedPlaylist = Audio227558_PlaylistManager.getCurrentPlaylist();
        if( loadedPlaylist != null ) {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist( playlist );
          refreshAdapter();
          // Saved again right after loading, which rewrites the JSON with the modes just applied.
          savePlaylist();
          // Hands the list over again even when syncServicePlaylist returned early, as long as the
          // service was on the old list before the reload.
          if( serviceHasSamePlaylist ) {
            audioService.setPlaylist( playlist );
            audioService.playerType = 1;
          }
        }
      } else if( "com.lanvotix.alfiyahmp3full.Audio227558.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals( action ) ) {
        // No usable saved copy, so the playlist is rebuilt from resources; expandPlaylist starts
        // the spinner, which the EXPANDED broadcast or an expansion error stops.
        expandPlaylist();
      } else if( "com.lanvotix.alfiyahmp3full.Audio227558.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals( action ) ) {
        boolean serviceHasSamePlaylist = audioService !=
                                         null &&
                                         (audioService.getPlaylist() ==
                                         null ||
                                         audioService.getPlaylist().isSamePlaylist(
                                             playlist ));
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist expandedPlaylist = Audio227558_PlaylistManager.getCurrentPlaylist();
        if( expandedPlaylist != null ) {
          playlist = expandedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist( playlist );
          refreshAdapter();
          if( serviceHasSamePlaylist ) {
            audioService.setPlaylist( playlist );
            audioService.playerType = 1;
          }
        }
        // The spinner stops whether or not a playlist came back.
        stopRefreshProgress();
      } else if( !"com.lanvotix.alfiyahmp3full.Audio227558.PlaylistManager.broadcast.PLAYLIST_SAVED".equals( action ) &&
          "com.lanvotix.alfiyahmp3full.Audio227558.PlaylistManager.broadcast.ERROR".equals( action ) ) {
        String statusString = intent.getStringExtra( "com.lanvotix.alfiyahmp3full.PlaylistManager.extra.STATUS" );
        if( statusString != null ) {
          // PlaylistStatus.valueOf throws IllegalArgumentException for a status name the enum does
          // not have.
          PlaylistStatus status = PlaylistStatus.valueOf( statusString );
          switch( status ) {
            case ERROR_EXPANDING:
              stopRefreshProgress();
              break;
            case ERROR_SAVING:
            case ERROR_LOADING:
            default:
              break;
          }
        }
      }
    }
  }

  /**
   * Updates the list and seek bar from the audio service's broadcasts, but returns at once for
   * every action unless the service holds this activity's playlist.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override public void onReceive( Context context,Intent intent ) {
      String action = intent.getAction();
      if( !isServicePlayingPlaylist()) return;
      if( "com.lanvotix.alfiyahmp3full.broadcast.STATE_CHANGED".equals( action ) ) {
        intent.getStringExtra( "com.lanvotix.alfiyahmp3full.extra.STATE" );
        intent.getIntExtra( "com.lanvotix.alfiyahmp3full.extra.PLAYER_TYPE",0 );
        // A state change redraws all rows.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if( adapter != null ) {
          adapter.notifyDataSetChanged();
        }
      } else if( "com.lanvotix.alfiyahmp3full.broadcast.POSITION_CHANGED".equals( action ) ) {
        if( seekBar != null ) {
          // The same position feeds the bar and, formatted by TimeFormatter, the time label; a
          // missing extra shows position 0.
          int position = intent.getIntExtra( "com.lanvotix.alfiyahmp3full.extra.SEEK_POSITION",0 );
          seekBar.setProgress( position );
          showCurrentTime( TimeFormatter.format( position ));
        }
      } else if( "com.lanvotix.alfiyahmp3full.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( action )) {
      } else if( "com.lanvotix.alfiyahmp3full.broadcast.TRACK_CHANGED".equals( action )) {
      } else if( "com.lanvotix.alfiyahmp3full.broadcast.ERROR".equals( action )) {
        // The error text replaces the track title and also becomes statusText, so it survives
        // recreation.
        String error = intent.getStringExtra( "com.lanvotix.alfiyahmp3full.extra.ERROR_MESSAGE" );
        if( error != null ) {
          showTrackTitle( error );
        }
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override public void onReceive( Context context,Intent intent ) {
    }
  }

  /**
   * Shows a message with OK and Cancel wired to the same click listener, which tells them apart by
   * its which argument; a back press or outside touch goes to the cancel listener instead.
   */
  private void showPermissionDialog( String message,
      DialogInterface.OnClickListener onClickListener,
      DialogInterface.OnCancelListener onCancelListener ) {
    new AlertDialog.Builder( this ).setMessage( message ).
        setPositiveButton( android.R.string.ok,onClickListener ).
        setNegativeButton( android.R.string.cancel,onClickListener ).
        setOnCancelListener( onCancelListener ).
        create().
        show();
  }

  /**
   * On connect, takes the service from the binder's reference and gives it this playlist if it has
   * none or an empty one, or adopts its list when it is the same playlist, then plays a pending
   * autoplay track. Everything after the flag is skipped while playlist or audioService is null.
   */
  private ServiceConnection audioConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected( ComponentName name,IBinder binder ) {
      audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
      audioServiceConnected = true;
      if( playlist != null && audioService != null ) {
        Playlist servicePlaylist = audioService.getPlaylist();
        if( servicePlaylist == null || servicePlaylist.size() == 0 ) {
          audioService.setPlaylist( playlist );
          audioService.playerType = 1;
          audioService.setAutoPlay( false );
        } else if( playlist.isSamePlaylist( servicePlaylist )) {
          // Adopting the service's object makes the activity and service share one list, so the
          // adapter shows the service's current index and later index changes by either side are
          // seen by both.
          playlist = servicePlaylist;
          audioService.playerType = 1;
          audioService.setAutoPlay( false );
          PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
          if( playlistAdapter != null ) {
            playlistAdapter.setPlaylist( servicePlaylist );
          }
        }
        // Playback starts only if the service is stopped, or paused on another playlist; a playing
        // service is left alone. After adoption playlist is the service's own list, so the paused
        // clause is false and a paused service stays paused.
        boolean needPlay = audioService.isStopped() ||
          (audioService.isPaused() && !playlist.isSamePlaylist( audioService.getPlaylist()));
        // An explicit AutoPlayTrack index wins over shouldAutoPlay, and both are cleared even when
        // nothing is played, so a later refreshAdapter or reconnect does not play it again.
        if( autoPlayTrack >= 0 ) {
          if( needPlay )
            playTrackAt( autoPlayTrack );
          autoPlayTrack = -1;
          shouldAutoPlay = false;
        } else if( shouldAutoPlay ) {
          if( needPlay )
            playTrackAt( 0 );
          shouldAutoPlay = false;
        }
      }
    }

    @Override
    public final void onServiceDisconnected( ComponentName name ) {
      // Only the flag is cleared; audioService keeps its last reference until onDestroy.
      audioServiceConnected = false;
    }
  };

  /**
   * Keeps the cache service reference, switches it to the shared cache file, then loads this
   * screen's own cache file, in that order.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected( ComponentName name,IBinder binder ) {
      cacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
      cacheServiceBound = true;
      cacheService.switchCache( "audio_cache.dat" );
      cacheService.loadCache( "Audio227558_cache.dat" );
    }

    @Override
    public final void onServiceDisconnected( ComponentName name ) {
      cacheServiceBound = false;
      cacheSession = null;
    }
  };

  /**
   * Each run toggles the time label using timeVisible; nothing happens before showCurrentTime has
   * looked the label up.
   */
  private BlinkTimer blinkController = new BlinkTimer( new Runnable() {
    @Override
    public final void run() {
      if( currentTimeView != null ) {
        currentTimeView.setVisibility( timeVisible ? View.VISIBLE : View.INVISIBLE );
        timeVisible = !timeVisible;
      }
    }
  });

  /**
   * Copies the service's position into the seek bar and time label and reschedules itself one
   * second later only while the service is playing, so the loop ends on its own at pause or stop.
   * A position of -1 shows 0:00.
   */
  private Runnable seekBarUpdater = new Runnable() {
    @Override
    public final void run() {
      if( audioService != null ) {
        if( seekBar != null ) {
          int position = audioService.getPosition();
          if( position != -1 ) {
            seekBar.setProgress( position );
            showCurrentTime( TimeFormatter.format( position ));
          } else {
            seekBar.setProgress( position );
            showCurrentTime( "0:00" );
          }
          if( audioService.isPlaying()) {
            seekBar.postDelayed( Audio227558.this.seekBarUpdater,1000L );
          }
        }
      }
    }
  };

  /**
   * Looks the label up lazily and caches it; if the layout lacks it, the text is dropped.
   */
  private void showCurrentTime( String text ) {
    if( currentTimeView == null ) {
      currentTimeView = (TextView)findViewById( R.id.time_current );
    }
    if( currentTimeView != null ) {
      currentTimeView.setText( text );
    }
  }

  /**
   * False when the cache service is not bound or the name is null or empty; otherwise asks the
   * service for the full path of the cached name and checks the file is on disk.
   */
  private boolean cachedFileExists( String path ) {
    return cacheService != null && path != null && path.length() > 0 &&
        new File( cacheService.getFilePath( path )).exists();
  }

  /**
   * Handles the transport buttons. Play, pause and stop go to the service when it is bound;
   * previous and next go to the service only if it holds this playlist, otherwise they move the
   * local current index and redraw the list. The repeat indicator cycles OFF, ONE_TRACK,
   * ALL_TRACKS and back to OFF.
   */
  @Override public void onClick( View view ) {
    if( view != null ) {
      int id = view.getId(); switch( id ) { case R.id.play:
      if( audioService != null ) {
        // Play first hands over this playlist, so pressing it switches the service to this list,
        // starting at the current index, or at 0 without a playlist.
        audioService.setPlaylist( playlist );
        audioService.playerType = 1;
        Intent intent = new Intent( audioService.getPlayAction(),null,this,audioService.getClass() );
        intent.putExtra( "com.lanvotix.alfiyahmp3full.extra.TRACK_INDEX",playlist != null ? playlist.getCurrentIndex() : 0 );
        intent.putExtra( "com.lanvotix.alfiyahmp3full.extra.PLAYER_TYPE",1 );
        startService( intent );
        getEventName();
        getActivityTitleForAnalytics();
      }
      break;
      case R.id.pause:
        if( audioService != null ) {
          startService( new Intent( audioService.getPauseAction(),null,this,audioService.getClass()));
        }
        break;
      case R.id.stop:
        if( audioService != null ) {
          startService( new Intent( audioService.getStopAction(),null,this,audioService.getClass()));
        }
        break;
      case R.id.prev:
        if( isServicePlayingPlaylist()) {
          startService( new Intent( audioService.getPreviousAction(),null,this,audioService.getClass()));
        } else {
          if( playlist != null ) {
            playlist.previous();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if( adapter != null ) {
              adapter.notifyDataSetChanged();
            }
          } else {
            Toast.makeText( this,R.string.error_no_playlist,Toast.LENGTH_LONG ).show();
          }
        }
        break;
      case R.id.next:
        if( isServicePlayingPlaylist()) {
          startService( new Intent( audioService.getNextAction(),null,this,audioService.getClass()));
        } else {
          if( playlist != null ) {
            playlist.advance( Playlist.AdvanceReason.MANUAL );
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if( adapter != null ) {
              adapter.notifyDataSetChanged();
            }
          } else {
            Toast.makeText( this,R.string.error_no_playlist,Toast.LENGTH_LONG ).show();
          }
        }
        break;
      case R.id.indicator_shuffle:
        // The shuffle mode is only looked up here, never applied.
        if( getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ) {
          Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
          getString( R.string.audio_shuffle_is_on );
        } else {
          Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
          getString( R.string.audio_shuffle_is_off );
        }
        break;
      case R.id.indicator_repeat:
        switch( getRepeatMode()) {
          case OFF:
            setRepeatMode( Playlist.RepeatMode.ONE_TRACK,getString( R.string.repeating_current_song ));
            break;
          case ONE_TRACK:
            setRepeatMode( Playlist.RepeatMode.ALL_TRACKS,getString( R.string.repeating_all_songs ));
            break;
          case ALL_TRACKS:
            setRepeatMode( Playlist.RepeatMode.OFF,getString( R.string.repeat_is_off ));
            break;
          default:
            break;
        }
        break;
    } }
  }

  /**
   * Checks in turn that external storage is mounted, that a playlist exists and the index is
   * valid, that the item is not a live stream, and that a ringtone is set only on a device with
   * telephony; each failure shows its own toast. Otherwise the item, the playlist folder and the
   * type go to SetRingtoneService.
   */
  private void setRingtone( int index,int ringToneType ) {
    if( Environment.MEDIA_MOUNTED.equals( Environment.getExternalStorageState())) {
      AudioItem audioItem = null;
      if( playlist != null ) {
        if( playlist.isValidIndex( index )) {
          audioItem = playlist.getItem( index );
        }
        if( audioItem != null ) {
          if( audioItem.type.isLiveStream()) {
            Toast.makeText( this,
                getString( R.string.unable_to_set_live_stream,
                    getRingtoneTypeName( ringToneType )),
                Toast.LENGTH_LONG ).show();
          } else if( !hasTelephony() && ringToneType == RingtoneManager.TYPE_RINGTONE ) {
            Toast.makeText( this,
                R.string.unable_to_set_ringtone_on_wifi,
                Toast.LENGTH_LONG ).show();
          } else {
            Intent intent = new Intent( this,SetRingtoneService.class );
            intent.putExtra( "com.lanvotix.alfiyahmp3full.SetRingtoneService.AUDIO_ITEM",audioItem );
            intent.putExtra( "com.lanvotix.alfiyahmp3full.SetRingtoneService.AUDIO_FOLDER",playlist.folder );
            intent.putExtra( "com.lanvotix.alfiyahmp3full.SetRingtoneService.RINGTONE_TYPE",ringToneType );
            startService( intent );
          }
        } else {
          Toast.makeText( this,R.string.error_could_not_get_selected_item,Toast.LENGTH_LONG ).show();
        }
      } else {
        Toast.makeText( this,R.string.error_no_playlist,Toast.LENGTH_LONG ).show();
      }
    } else {
      Toast.makeText( this,
          getString( R.string.unable_to_set_no_external_storage,
              getRingtoneTypeName( ringToneType )),
          Toast.LENGTH_LONG ).show();
    }
  }

  /**
   * Maps a RingtoneManager type to its display name and throws IllegalArgumentException for any
   * other value; setRingtone only ever passes the three handled types.
   */
  private String getRingtoneTypeName( int ringToneType ) {
    int id;
    switch( ringToneType ) {
      case RingtoneManager.TYPE_RINGTONE:       id = R.string.ringtone;         break;
      case RingtoneManager.TYPE_NOTIFICATION:   id = R.string.notification_sound;  break;
      case RingtoneManager.TYPE_ALARM:          id = R.string.alarm_sound;      break;
      default:
        throw new IllegalArgumentException( "Invalid type: " + ringToneType );
    }
    return getString( id );
  }

  /**
   * Lower-cases the activity type and appends the suffix, giving soundboard_event.
   */
  private static String getEventName() {
    return "Soundboard".toLowerCase() + "_event";
  }

  /**
   * Builds the two managed dialogs. The track-info dialog inflates a fresh trackInfoView each time
   * it is created, which onPrepareDialog then fills; the progress dialog cancels the running
   * metadata fetch when dismissed with back.
   */
  @Override
  protected Dialog onCreateDialog( int id ) {
    switch( id ) {
      case DIALOG_ABOUT_TRACK:
        trackInfoView = LayoutInflater.from( Audio227558.this ).inflate(R.layout.audio_track_info,null );
        return new AlertDialog.Builder( Audio227558.this ).setView( trackInfoView ).
            setPositiveButton( android.R.string.ok,new DialogInterface.OnClickListener() {
          @Override
          public final void onClick( DialogInterface dialog,int which ) {
            // Both ways of closing clear showingTrackInfo, so the dialog is not redrawn after
            // recreation.
            showingTrackInfo = false;
          }
        }).setOnCancelListener( new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel( DialogInterface dialog ) {
            showingTrackInfo = false;
          }
        }).create();
      case DIALOG_GETTING_TRACK_INFO:
        ProgressDialog dialog = new ProgressDialog( Audio227558.this );
        dialog.setMessage( getString(R.string.getting_track_info));
        dialog.setIndeterminate( true );
        dialog.setOnCancelListener( new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel( DialogInterface dialogInterface ) {
            // Copied to a local so the null check and the cancel act on the same task even if a
            // result clears the field meanwhile.
            final TrackInfoTask task = trackInfoTask;
            if( task != null ) {
              task.cancel( true );
              trackInfoTask = null;
              pendingTrackInfoItem = null;
              // Removing rather than dismissing discards the dialog, so the next request creates a
              // new one.
              removeDialog( DIALOG_GETTING_TRACK_INFO );
            }
          }
        });
        return dialog;
      default:
    }
    return super.onCreateDialog( id );
  }

  /**
   * Stores the text in statusText before touching the view, so it is saved even when the view is
   * missing; playTrackAt and onStop null the cached view, forcing a fresh lookup.
   */
  private void showTrackTitle( String title ) {
    statusText = title;
    if( trackTitleView == null ) {
      trackTitleView = (TextView)findViewById( R.id.track_title );
    }
    if( trackTitleView != null ) {
      trackTitleView.setText( title );
    }
  }

  /**
   * True for any non-null value that differs from lastBadHtml; null is never new.
   */
  private boolean isNewHtml( String value ) {
    return value != null && !value.equals( lastBadHtml );
  }

  // Need to show different info based on what metadata is available
  private void showTrackInfo( final AudioItem item,final TrackMetadata trackInfo ) {
    // The fetch state is cleared at once; the dialog work is posted through handler, which was
    // created with the activity and so runs on its thread.
    pendingTrackInfoItem = null;
    trackInfoTask = null;
    if( handler != null ) {
      handler.post( new Runnable() {
        @Override
        public final void run() {
          removeDialog( Audio227558.DIALOG_GETTING_TRACK_INFO );
          String title = "";
          String shoutcast = "";
          // No metadata, or the TrackMetadata.empty() instance itself, shows only the item title.
          // With metadata, a non-empty stream title goes under the item title after a blank line,
          // and the status block lists online state, listeners, peak, maximum and bitrate, one per
          // line.
          if( trackInfo != null && trackInfo != TrackMetadata.empty()) {
            title = trackInfo.getStreamTitle();
            if( title.length() > 0 ) {
              String LS = System.getProperty( "line.separator" );
              title = item.title + LS + LS + title;
            } else {
              title = item.title;
            }
            // Any non-zero status counts as online.
            shoutcast  = getString( trackInfo.status != 0 ?
              R.string.metadata_status_online :
              R.string.metadata_status_offline );
            shoutcast += System.getProperty( "line.separator" );
            shoutcast += getString( R.string.metadata_current_listeners,
                trackInfo.currentListeners,trackInfo.uniqueListeners );
            shoutcast += System.getProperty( "line.separator" );
            shoutcast += getString( R.string.metadata_peak_listeners,
                trackInfo.peakListeners );
            shoutcast += System.getProperty( "line.separator" );
            shoutcast += getString( R.string.metadata_max_listeners,
                trackInfo.maxListeners );
            shoutcast += System.getProperty( "line.separator" );
            shoutcast += getString( R.string.metadata_bitrate,
                trackInfo.bitrate );
          } else {
            title = item.title;
            shoutcast = "";
          }
          trackInfoTitle = title;
          // Set blank here, so onPrepareDialog hides the album, artist and year rows for dialogs
          // built by this method.
          trackInfoAlbum = "";
          trackInfoArtist = "";
          trackInfoYear  = "";
          trackInfoShoutcast  = shoutcast;
          trackInfoDescription = item.description;
          // A new dialog starts scrolled to the top; only a restored dialog reuses a saved offset.
          trackInfoScrollY    = 0;
          showingTrackInfo    = true;

          showDialog( Audio227558.DIALOG_ABOUT_TRACK );

          isNewHtml( item.uri );
        }
      });
    }
  }

  /**
   * Applies the mode to the service and the playlist, persists it by name, and shows toastText
   * through one reused Toast so rapid presses replace the message instead of queuing; menu choices
   * pass null and get no toast.
   */
  private void setRepeatMode( Playlist.RepeatMode mode,String toastText ) {
    if( audioService != null ) {
      audioService.setRepeatMode( mode );
    }
    if( playlist != null ) {
      playlist.repeatMode = mode;
    }
    SharedPreferences prefs = getSharedPreferences(
        "com.lanvotix.alfiyahmp3full.SoundBoardActivity",
        Context.MODE_PRIVATE );
    if( prefs != null ) {
      SharedPreferences.Editor editor = prefs.edit();
      if( editor != null ) {
        // commit writes synchronously, so a getRepeatMode call right after reads the new value.
        editor.putString( REPEAT_MODE_KEY,mode.name());
        editor.commit();
      }
    }
    if( toastText != null && toastText.length() > 0 &&
        toastText != null && toastText.length() > 0 ) {
      if( toast == null ) {
        toast = Toast.makeText(this,"",Toast.LENGTH_SHORT);
      }
      if( toast != null ) {
        toast.setText( toastText );
        toast.show();
      }
    }
  }

  /**
   * Parks the request and, on OK, opens the system screen for modifying system settings for this
   * package with request code 50; onActivityResult resumes with setRingtoneWithPermission if the
   * permission was then granted.
   */
  private void requestWriteSettingsPermission( int type,int index ) {
    pendingRequestCode = type;
    pendingRequestIndex = index;
    showPermissionDialog( getString( R.string.write_settings_permission_request ),
        new DialogInterface.OnClickListener() {
      @Override
      public final void onClick( DialogInterface dialog,int which ) {
        switch( which ) {
          case DialogInterface.BUTTON_POSITIVE:
            Intent intent = new Intent( Settings.ACTION_MANAGE_WRITE_SETTINGS );
            intent.setData( Uri.parse( "package:com.lanvotix.alfiyahmp3full" ));
            startActivityForResult( intent, 50 );
            break;
          case DialogInterface.BUTTON_NEUTRAL:
          case DialogInterface.BUTTON_NEGATIVE:
          default:
            pendingRequestCode = -1;
            pendingRequestIndex = -1;
            break;
        }
      }
    },new DialogInterface.OnCancelListener() {
      @Override
      public final void onCancel( DialogInterface dialog ) {
        pendingRequestCode = -1;
        pendingRequestIndex = -1;
      }
    });
  }

  /**
   * Below Android 6.0 this permission comes with installation, so the method returns true there.
   */
  private boolean canWriteSettings() {
    if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
      return Settings.System.canWrite( this );
    }
    return true;
  }

  /**
   * Moves the current index, then, if the adapter has an item at index and the service reference
   * is set, hands the playlist to the service and sends a play intent for that index. If the
   * connection has dropped, the same intent is used to bind again so audioConnection picks the
   * service up.
   */
  private void playTrackAt( int index ) {
    if( playlist != null ) {
      playlist.setCurrentIndex( index );
    }
    RecyclerView.Adapter adapterAtIndex = recyclerView.getAdapter();
    AudioItem itemAtIndex = null;
    if( adapterAtIndex != null ) {
      itemAtIndex = (AudioItem)((PlaylistAdapter)adapterAtIndex).getItem( index );
    }
    if( itemAtIndex != null && audioService != null ) {
      audioService.setPlaylist( playlist );
      audioService.playerType = 1;
      audioService.setAutoPlay( false );
      Intent intent = new Intent( audioService.getPlayAction(),null,this,audioService.getClass() );
      intent.putExtra( "com.lanvotix.alfiyahmp3full.extra.TRACK_INDEX",index );
      startService( intent );
      // Nulling the cached title view makes showTrackTitle look it up again.
      trackTitleView = null;
      if( !audioServiceConnected ) {
        serviceStarted = true;
        bindService( intent,audioConnection,Context.BIND_AUTO_CREATE );
      }
    }
  }

  /**
   * Cached by showTrackTitle; cleared in playTrackAt and onStop.
   */
  private TextView trackTitleView;

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  @Override
  public final void onItemClick( int pos ) {
    if( pos < 0 ) {
      return;
    }
    playTrackAt( pos );
    getEventName();
    getActivityTitleForAnalytics();
  }

  /**
   * Creates the adapter on first call and otherwise swaps its playlist, then scrolls to the saved
   * first visible row; the closing autoplay check needs both the playlist and the bound service.
   */
  private void refreshAdapter() {
    if( recyclerView == null ) {
      return;
    }
    if( recyclerView.getAdapter() == null ) {
      recyclerView.setAdapter( new PlaylistAdapter( this,this,this,playlist,R.layout.audio_list_row_audio227558 ));
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
      if( adapter != null ) {
        adapter.setPlaylist( playlist );
      }
    }
    // getPreferences is private to this activity, unlike the named file used for repeat mode;
    // listIndex is written by saveListIndex and defaults to 0.
    final SharedPreferences prefs = getPreferences( Context.MODE_PRIVATE );
    if( prefs != null ) {
      int index = prefs.getInt( "listIndex",0 );
      if( layoutManager != null ) {
        layoutManager.scrollToPosition( index );
      }
    }
    // An autoplay request is honoured only while the service is stopped, or paused on a different
    // list. autoPlayTrack is cleared either way, and shouldAutoPlay is cleared unless neither
    // request was pending.
    if( playlist != null && audioService != null ) {
      if( autoPlayTrack >= 0 ) {
        boolean differentPlaylist = !playlist.isSamePlaylist( audioService.getPlaylist());
        if( audioService.isStopped() ||
          (audioService.isPaused() && differentPlaylist)) {
          playTrackAt( autoPlayTrack );
        }
        autoPlayTrack = -1;
      } else if( shouldAutoPlay ) {
        boolean differentPlaylist = !playlist.isSamePlaylist( audioService.getPlaylist());
        if( audioService.isStopped() ||
          (audioService.isPaused() && differentPlaylist)) {
          playTrackAt( 0 );
        }
      } else {
        return;
      }
      shouldAutoPlay = false;
    }
  }

  /**
   * Reads the stored name, defaulting to OFF when absent; the playlist, service and OFF fallbacks
   * are used only when no preferences object is returned. valueOf throws IllegalArgumentException
   * for a stored name that is not a RepeatMode.
   */
  private Playlist.RepeatMode getRepeatMode() {
    Playlist.RepeatMode repeatMode = null;
    SharedPreferences prefs = getSharedPreferences(
        "com.lanvotix.alfiyahmp3full.SoundBoardActivity",
        Context.MODE_PRIVATE );
    if( prefs != null ) {
      String repeatModeName = prefs.getString( REPEAT_MODE_KEY,
          Playlist.RepeatMode.OFF.name());
      repeatMode = Playlist.RepeatMode.valueOf( repeatModeName );
    }
    if( repeatMode == null ) {
      if( playlist != null ) {
        repeatMode = playlist.repeatMode;
      } else if( audioService != null ) {
        repeatMode = audioService.getRepeatMode();
      } else {
        repeatMode = Playlist.RepeatMode.OFF;
      }
    }
    return repeatMode;
  }

  /**
   * Starts from SEQUENTIAL, so the null branch is not taken and every caller, including each
   * playlist built here, gets SEQUENTIAL.
   */
  private Playlist.ShuffleMode getShuffleMode() {
    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
    if( shuffleMode == null ) {
      if( playlist != null ) {
        shuffleMode = playlist.shuffleMode;
      } else if( audioService != null ) {
        shuffleMode = audioService.getShuffleMode();
      } else {
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return shuffleMode;
  }

  /**
   * Uses the row position as each entry's id and the action kind as its group (1 ringtone, 2
   * notification, 3 alarm, 4 share), which onContextItemSelected reads back. Nothing is added for
   * an invalid position; a null item at a valid position gets the generic title.
   */
  @Override
  public final void onCreateItemContextMenu( ContextMenu menu,int pos ) {
    if( playlist != null && playlist.isValidIndex( pos )) {
      AudioItem item = playlist.getItem( pos );
      if( item != null ) {
        menu.setHeaderTitle( item.title );
      } else {
        menu.setHeaderTitle( R.string.audio_context_menu_title );
      }
      if (ringtoneAllowed && hasTelephony())
        menu.add(1, pos, 0, R.string.audio_context_menu_ringtone);
      if (notificationAllowed)
        menu.add(2, pos, 0, R.string.audio_context_menu_notification_sound);
      if (alarmAllowed)
        menu.add(3, pos, 0, R.string.audio_context_menu_alarm_sound);
      if (shareAllowed)
        menu.add(4, pos, 0, R.string.audio_context_menu_share);
    }
  }

  /**
   * Reconciles the cache service's records with the playlist and the files on disk in the
   * background, and redraws the list if anything changed. activity must be assigned before
   * execute, since doInBackground dereferences it without a check.
   */
  final class CacheSyncTask extends AsyncTask {
    Audio227558 activity;

    @Override protected final Object doInBackground( Object[] params ) {
      boolean changed = false;
      if( activity.playlist != null &&
          activity.cacheService != null ) {
        // Network availability and connectivity are read once for the whole pass.
        boolean networkAvailable = NetworkState.isAvailable();
        boolean networkConnected = NetworkState.isConnected();
        AudioService audioService = activity.audioService;
        if (audioService != null) {
          // When the service holds another playlist, stream is the empty item, so no entry of this
          // list counts as the one playing.
          boolean sameStream = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
          AudioItem stream = sameStream ? activity.audioService.getCurrentItem() : AudioItem.empty();
          int count = activity.playlist.size();
          // The loop stops early once the task is cancelled, as onStop does; changes already made
          // stay.
          for (int i = 0; i < count; i++) {
            if (isCancelled()) {
              break;
            }
            AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              String uri = item.uri;
              boolean isAnyCurrentPlaylistStream = item.matches(stream);
              if (activity.cacheService.hasItem(uri)) {
                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                // Existence is tested as network available and file present, so with no network
                // every available entry is marked unavailable and counted as a change.
                if (cacheItem.available) {
                  boolean cachedFileExists = (networkAvailable && activity.cachedFileExists(cacheItem.fileName));
                  if (!cachedFileExists) {
                    activity.cacheService.setAvailable(uri, false);
                    changed = true;
                  }
                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  boolean cachedFileExists = (networkAvailable && activity.cachedFileExists(cacheItem.fileName));
                  if (cachedFileExists) {
                    activity.cacheService.setAvailable(uri, true);
                  } else {
                    activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                  }
                  changed = true;
                }
                CacheItem.CacheState cacheItemState = cacheItem.state;
                // Queued entries go to the downloader while connected, unless the item is not
                // downloadable or is a live stream.
                if (networkConnected && cacheItemState == CacheItem.CacheState.QUEUED) {
                  if (item.isDownloadable() && !item.type.isLiveStream()) {
                    activity.cacheService.enqueueDownload(item.uri);
                  }
                } else if ((cacheItemState == CacheItem.CacheState.PLAYING ||
                    cacheItemState == CacheItem.CacheState.STREAMING) &&
                    (!sameStream || !isAnyCurrentPlaylistStream)) {
                  activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }
              // Runs whether or not the cache has a record for the URI: the current item becomes
              // STREAMING or PLAYING while the service plays, PAUSED while paused, and a stopped
              // service leaves it unchanged.
              if (sameStream && isAnyCurrentPlaylistStream) {
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                  } else {
                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                  }
                  changed = true;
                } else if (activity.audioService.isPaused()) {
                  activity.cacheService.setStatus( uri,CacheItem.CacheState.PAUSED );
                  changed = true;
                }
              }
            }
          }
        } else {
          // Without a bound audio service only the availability checks run; play states are left
          // alone.
          int count = activity.playlist.size();
          for( int i = 0; i < count; i++ ) {
            if( isCancelled()) {
              break;
            }
            AudioItem item = activity.playlist.getItem( i );
            if( item != null ) {
              String uri = item.uri;
              if( activity.cacheService.hasItem( uri ) ) {
                CacheItem cacheItem = activity.cacheService.getCacheItem( uri );
                if( cacheItem.available) {
                  boolean exists = ( networkAvailable &&
                      activity.cachedFileExists( cacheItem.fileName ));
                  if( !exists ) {
                    activity.cacheService.setAvailable( uri,false );
                    changed = true;
                  }
                } else if( cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  boolean exists = ( networkAvailable &&
                      activity.cachedFileExists( cacheItem.fileName ));
                  if( exists ) {
                    activity.cacheService.setAvailable( uri,true );
                  } else {
                    activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                  }
                  changed = true;
                }
              }
            }
          }
        }
      } else if( activity.playlist != null ) {
        AudioCacheService service = activity.cacheService;
      }
      // Boxed so onPostExecute can unbox it; true means some record changed.
      return new Boolean( changed );
    }

    @Override protected final void onCancelled() {
    }

    /**
     * Redraws only after a completed pass that changed something; a cancelled task skips the
     * redraw.
     */
    @Override protected final void onPostExecute( Object result ) {
      Boolean booleanResult = (Boolean)result;
      if(!isCancelled() && booleanResult.booleanValue()) {
        // Refresh display if needed.
        if( activity.recyclerView != null ) {
          RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
          if( adapter != null ) {
            adapter.notifyDataSetChanged();
          }
        }
      }
    }
  }

  /**
   * True when the service is bound and holds the same playlist as this activity, whether or not it
   * is currently playing.
   */
  private boolean isServicePlayingPlaylist() {
    return audioService != null &&
           playlist != null &&
           playlist.isSamePlaylist( audioService.getPlaylist());
  }

  /**
   * The menu item's id is the list position and its group the action, as set in
   * onCreateItemContextMenu. Groups 1 to 3 pass the write-settings check and then the storage
   * permission; 4 shares the track label as plain text; 11 to 19 drive downloads, playback and the
   * cache; 6 opens track info. Unknown groups go to the superclass.
   */
  @Override public boolean onContextItemSelected( MenuItem item ) {
    int position = item.getItemId();
    // Items whose id is AdapterView.INVALID_POSITION go straight to the superclass.
    if( position != AdapterView.INVALID_POSITION ) {
      int groupId = item.getGroupId();
      if( groupId != 6 ) {
        switch( groupId ) {
          case 1:
            if (ringtoneAllowed) {
              // With write-settings permission the storage step follows at once; otherwise the
              // request waits for the result of the system settings screen.
              if (canWriteSettings()) {
                setRingtoneWithPermission( 1,position );
                return true;
              }
              requestWriteSettingsPermission( 1,position );
              return true;
            }
            break;
          case 2:
            if (notificationAllowed) {
              if (canWriteSettings()) {
                setRingtoneWithPermission( 2,position );
                return true;
              }
              requestWriteSettingsPermission( 2,position );
              return true;
            }
            break;
          case 3:
            if (alarmAllowed) {
              if (canWriteSettings()) {
                setRingtoneWithPermission( 3,position );
                return true;
              }
              requestWriteSettingsPermission( 3,position );
              return true;
            }
            break;
          case 4:
            if (shareAllowed) {
              Intent shareIntent = null;
              int message = 0;
              if( playlist != null ) {
                AudioItem audioItem = playlist.getItem( position );
                if (audioItem != null) {
                  String defaultSubject = getTrackLabel( audioItem );
                  // Falls back to naming the app when the label comes back empty.
                  if (defaultSubject.length() == 0) {
                    defaultSubject = getString( R.string.listening_to,AppInfo.getName(this,appIconId));
                  }
                  shareIntent = new Intent( Intent.ACTION_SEND );
                  shareIntent.setType("text/plain");
                  shareIntent.putExtra( Intent.EXTRA_TEXT,defaultSubject );
                } else {
                  message = R.string.error_could_not_get_selected_item;
                  Toast.makeText( this,message,Toast.LENGTH_LONG ).show();
                }
              } else {
                message = R.string.error_no_playlist;
                Toast.makeText( this,message,Toast.LENGTH_LONG ).show();
              }
              if( shareIntent != null ) {
                startActivity( shareIntent );
                return true;
              }
            }
            break;
          //download and play
          case 11:
            // Builds a play intent for this position and playlist id, carrying a pending intent
            // that reloads the saved playlist, wraps it as a PendingIntent and passes it to the
            // cache service's download call, or as the AUTOPLAY_INTENT extra of a DOWNLOAD intent
            // when the service is not bound.
            if( playlist != null ) {
              AudioItem audioItem = playlist.getItem( position );
              if( audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream() ) {
                // A fresh request code per download keeps each PendingIntent distinct, since
                // PendingIntents with equal intents and the same request code are shared and their
                // extras would be reused.
                int requestCode = IdGenerator.next();
                Playlist plLocal = playlist;
                String title = audioItem.title;
                Intent intent = new Intent( "com.lanvotix.alfiyahmp3full.audio.action.PLAY",null,this,AudioService.class );
                intent.putExtra( "com.lanvotix.alfiyahmp3full.extra.TRACK_INDEX",position);
                intent.putExtra( "com.lanvotix.alfiyahmp3full.extra.PLAYER_TYPE",1 );
                if( plLocal != null ) {
                  intent.putExtra( "com.lanvotix.alfiyahmp3full.extra.PLAYLIST_ID",plLocal.id );
                }
                intent.putExtra( "com.lanvotix.alfiyahmp3full.extra.PLAYLIST_MANAGER_PREFIX",
                    Audio227558_PlaylistManager.getActionPrefix());
                if( title != null && !title.isEmpty() ) {
                  intent.putExtra( "com.lanvotix.alfiyahmp3full.extra.TITLE",title );
                }
                Intent loadIntent = Audio227558_PlaylistManager.createLoadIntent( this,"Audio227558_playlist.json" );
                intent.putExtra( "com.lanvotix.alfiyahmp3full.extra.PLAYLIST_LOAD_INTENT",
                    PendingIntent.getService( this,
                        IdGenerator.next(),
                        loadIntent,
                        0 ));
                PendingIntent onDownloadedPendingIntent = PendingIntent.getService(
                    this,requestCode,intent,0);
                if( onDownloadedPendingIntent != null ) {
                  if( cacheService != null ) {
                    cacheService.download( audioItem.uri,false,
                        true,onDownloadedPendingIntent );
                  } else {
                    Intent downloadAndPlay = new Intent(
                        "com.lanvotix.alfiyahmp3full.AudioCache.action.DOWNLOAD",
                        null,getApplicationContext(),AudioCacheService.class );
                    downloadAndPlay.putExtra( "com.lanvotix.alfiyahmp3full.extra.FROM_URI",
                        audioItem.uri );
                    downloadAndPlay.putExtra( "com.lanvotix.alfiyahmp3full.extra.AUTOPLAY",
                        true );
                    downloadAndPlay.putExtra(
                        "com.lanvotix.alfiyahmp3full.extra.AUTOPLAY_INTENT",
                        onDownloadedPendingIntent );
                    startService( downloadAndPlay );
                  }
                } else {
                  Toast.makeText( this,
                      R.string.error_unable_to_start_audio_service,
                      Toast.LENGTH_LONG ).show();
                  // Without a PendingIntent the play request could not be delivered, so the user
                  // is told and no download starts.
                  return true;
                }
                getEventName();
                getActivityTitleForAnalytics();
              }
            } return true;
          // Queues a download without playback, falling back to a DOWNLOAD intent with AUTOPLAY
          // false when the cache service is not bound.
          case 12:
            if( playlist != null ) {
              AudioItem audioItem = playlist.getItem( position );
              if( audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                if( cacheService != null ) {
                  cacheService.enqueueDownload( audioItem.uri );
                } else {
                  Intent download = new Intent(
                      "com.lanvotix.alfiyahmp3full.AudioCache.action.DOWNLOAD",
                      null,getApplicationContext(),AudioCacheService.class );
                  download.putExtra( "com.lanvotix.alfiyahmp3full.extra.FROM_URI",
                    audioItem.uri );
                  download.putExtra( "com.lanvotix.alfiyahmp3full.extra.AUTOPLAY",
                    false );
                  startService( download );
                }
              }
            } return true;
          // Cancelling needs the bound cache service; without it nothing happens.
          case 13:
            if( playlist != null && cacheService != null ) {
              AudioItem audioItem = playlist.getItem( position );
              if( audioItem != null ) {
                cacheService.cancelDownload( audioItem.uri );
              }
            } return true;
          // Both play choices start playback at the position.
          case 14: //play single
          case 15: //play all
            playTrackAt( position );
            getEventName();
            getActivityTitleForAnalytics();
            return true;
          // Pause and stop apply only when the service holds this playlist and the position is its
          // current track.
          case 16: //play pause
            if( audioService != null && playlist != null &&
                playlist.isSamePlaylist( audioService.getPlaylist()) &&
                playlist.isCurrentIndex( position )) {
              audioService.playerType = 1;
              audioService.setAutoPlay( false );
              Intent pauseIntent = new Intent( audioService.getPauseAction(),
                  null,this,audioService.getClass());
              startService( pauseIntent );
            }
            return true;
          case 17: // stop
            if( audioService != null && playlist != null &&
                playlist.isSamePlaylist( audioService.getPlaylist()) &&
                playlist.isCurrentIndex( position )) {
              audioService.playerType = 1;
              audioService.setAutoPlay( false );
              Intent stopIntent = new Intent( audioService.getStopAction(),
                  null,this,audioService.getClass());
              startService( stopIntent );
            }
            return true;
          // Rewinds the service when the position is its current track, and resets the cache's
          // stored progress for that URI when the cache service is bound; the list is redrawn only
          // when one of these happened.
          case 18: //jump to start
            if( audioService != null && playlist != null ) {
              boolean success = false;
              if( playlist.isSamePlaylist( audioService.getPlaylist()) &&
                  playlist.isCurrentIndex( position )) {
                audioService.playerType = 1;
                audioService.setAutoPlay( false );
                audioService.seekTo( 0 );
                if( cacheService != null ) {
                  cacheService.setProgress( playlist.getUri( position ),0 );
                }
                success = true;
              } else if( cacheService != null ) {
                cacheService.setProgress( playlist.getUri( position ),0 );
                success = true;
              }
              if( success ) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if( adapter != null ) {
                  adapter.notifyDataSetChanged();
                }
              }
            }
            return true;
          // Deletes the cached copy through the bound service, or by a DELETE intent otherwise.
          case 19: //cache delete
            if( playlist != null ) {
              AudioItem audioItem = playlist.getItem( position );
              if( audioItem != null ) {
                if( cacheService != null ) {
                  cacheService.deleteCached( audioItem.uri );
                } else {
                  Intent delete = new Intent(
                      "com.lanvotix.alfiyahmp3full.AudioCache.action.DELETE",
                      null,getApplicationContext(),
                      AudioCacheService.class);
                  delete.putExtra( "com.lanvotix.alfiyahmp3full.extra.FROM_URI",
                      audioItem.uri );
                  startService( delete );
                }
              }
            } return true;
          default:
            return super.onContextItemSelected( item );
        }
      } else if( playlist != null ) {
        // track info
        AudioItem audioItem = playlist.getItem( position );
        if( audioItem != null ) {
          audioItem.type.isLiveStream();
          // Only stores the item and shows the progress dialog; onPrepareDialog for that dialog
          // starts the actual fetch.
          pendingTrackInfoItem = audioItem;
          showDialog( Audio227558.DIALOG_GETTING_TRACK_INFO );
        }
      }
      return true;
    }
    return super.onContextItemSelected( item );
  }

  /**
   * Expands the refresh item's action view, or, before the menu exists, remembers the request in
   * startProgressPending for onCreateOptionsMenu.
   */
  private void startRefreshProgress() {
    if( refreshMenuItem != null ) {
      MenuItemCompat.expandActionView( refreshMenuItem );
      startProgressPending = false;
    } else {
      startProgressPending = true;
    }
  }

  /**
   * The pending flag is cleared in both branches, so a stop before the menu exists cancels an
   * earlier start request.
   */
  private void stopRefreshProgress() {
    if( refreshMenuItem != null ) {
      MenuItemCompat.collapseActionView( refreshMenuItem );
    }
    startProgressPending = false;
  }

  /**
   * Stores the first fully visible row for refreshAdapter to scroll back to, or 0 when no row is
   * fully visible, e.g. when one tall row fills the screen.
   */
  private void saveListIndex() {
    if( layoutManager != null ) {
      int index = layoutManager.findFirstCompletelyVisibleItemPosition();
      if( index == -1 ) {
        index = 0;
      }
      SharedPreferences prefs = getPreferences( Context.MODE_PRIVATE );
      if( prefs != null ) {
        SharedPreferences.Editor editor = prefs.edit();
        if( editor != null ) {
          editor.putInt( "listIndex",index );
          editor.commit();
        }
      }
    }
  }

  /**
   * A missing TelephonyManager counts as telephony, so only a device reporting PHONE_TYPE_NONE is
   * treated as lacking it.
   */
  private boolean hasTelephony() {
    TelephonyManager telephonyManager = (TelephonyManager)getSystemService( Context.TELEPHONY_SERVICE );
    return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
  }

  /**
   * Sets up the list, restores dialog and progress state from the bundle, then obtains the
   * playlist: built directly from resources when not expandable, or requested from the manager
   * when expandable, unless the manager is already busy and a broadcast will bring the result.
   */
  @Override protected void onCreate( Bundle savedState ) {
    super.onCreate( savedState );

    broadcastManager = LocalBroadcastManager.getInstance(Audio227558.this);

    setToolbarTitle( R.string.Audio227558_activity_title );

    recyclerView = (RecyclerView)findViewById( R.id.recycler );
    // The RecyclerView's own size does not depend on its adapter contents.
    recyclerView.setHasFixedSize( true );
    layoutManager = new LinearLayoutManager( Audio227558.this );
    recyclerView.setLayoutManager( layoutManager );
    if( appIconId == -1 ) {
      appIconId = AppInfo.getAppIconId( this );
    }

    boolean restoringTrackInfo = false;

    if( savedState != null ) {
      showingTrackInfo = savedState.getBoolean( "ShowingTrackInfo" );
      restoringTrackInfo = showingTrackInfo;
      // These bundle keys must match those written in onSaveInstanceState exactly.
      lastBadHtml = savedState.getString( "LastBad7Html" );
      pendingTrackInfoItem = savedState.getParcelable( "GettingTrackInfo" );
      if( pendingTrackInfoItem != null ) {
        restoringTrackInfo = true;
      }
      trackInfoTitle = savedState.getString( "TrackInfoTitle" );
      trackInfoAlbum = savedState.getString( "TrackInfoAlbum" );
      trackInfoArtist = savedState.getString( "TrackInfoArtist" );
      trackInfoYear  = savedState.getString( "TrackInfoYear" );
      trackInfoShoutcast  = savedState.getString( "TrackInfoShoutcast" );
      trackInfoDescription = savedState.getString( "TrackInfoDescription" );
      trackInfoScrollY    = savedState.getInt( "TrackInfoScrollY",0 );
      statusText          = savedState.getString( "StatusText" );
      if( statusText != null ) {
        showTrackTitle( statusText );
      }
      startProgressPending = savedState.getBoolean( "StartProgressWhenActionReady" );
      needRefreshAction = savedState.getBoolean( "NeedRefreshAction" );
      playlistExpandable = savedState.getBoolean( "PlaylistIsExpandable" );
    }

    boolean fromNotification = false;
    Intent intent = getIntent();
    if( intent != null ) {
      // Autoplay applies only to a fresh start: a recreated activity has a bundle and never
      // autoplays, and a launch from a notification also skips the default first-track autoplay.
      autoPlayTrack = savedState == null ? intent.getIntExtra( "AutoPlayTrack",-1 ) : -1;
      fromNotification = intent.getBooleanExtra( "fromNotification",false );
    }

    shouldAutoPlay = savedState == null && !fromNotification;

    // While the manager is loading, no new request is made; its pending broadcast delivers the
    // playlist to PlaylistManagerReceiver.
    if( !Audio227558_PlaylistManager.isLoading(this)) {
      playlistExpandable = Playlist.isExpandable( this,
          R.array.Audio227558_track_types,
          R.array.Audio227558_track_files );
      if( playlistExpandable ) {
        needRefreshAction = true;
        // A saved copy up to one day old (86400000 ms) is accepted on a normal start; when the
        // track-info dialog is being restored the max-age extra is 0.
        loadPlaylist( (!showingTrackInfo && !restoringTrackInfo) ?
          86400000L : 0L );
      } else {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.key = "Audio227558/playlist_682093_673461_227558";
        Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Audio227558_track_files,
            R.array.Audio227558_track_titles,
            R.array.Audio227558_track_descriptions,
            R.array.Audio227558_track_types);
        resourceBuilder.expansionMode = Playlist.ExpansionMode.MANUAL;
        resourceBuilder.shuffleMode = getShuffleMode();
        resourceBuilder.repeatMode = getRepeatMode();
        resourceBuilder.ownerClassName = getClass().getName();
        playlist = resourceBuilder.build();

        refreshAdapter();
      }
    } else {
      // Waiting for PLAYLIST_EXPANDED or PLAYLIST_LOADED from PlaylistManager.
      if( savedState == null ) {
        // On recreation the expandability flags come from the bundle instead.
        needRefreshAction = playlistExpandable = Playlist.isExpandable( this,
            R.array.Audio227558_track_types,
            R.array.Audio227558_track_files );
      }
      if( Audio227558_PlaylistManager.isExpanding(this)) {
        // Restart progress spinner.
        startRefreshProgress();
      }
    }

    // Hardware volume keys adjust the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

    Display display = ((WindowManager)getSystemService(android.content.Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      // Kept for the rotation comparison in onPause.
      rotationAtStart = display.getRotation();
    }
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override protected void onStart() {
    super.onStart();

    playerType = PodcastPreferences.getPlayerType( this );
    // Binds the soundboard service, creating it if needed; serviceStarted blocks a second bind
    // before the connection reports back.
    if( !audioServiceConnected && !serviceStarted ) {
      serviceStarted = true;
      Intent startIntent = new Intent( "com.lanvotix.alfiyahmp3full.soundboard.action.START",null,this,
                                       SoundboardService.class );
      startIntent.putExtra( "com.lanvotix.alfiyahmp3full.extra.PLAYER_TYPE",1 );
      bindService( startIntent,audioConnection,Context.BIND_AUTO_CREATE );
    }

    if( !cacheServiceBound ) {
      bindService( new Intent( this,AudioCacheService.class ),cacheConnection,Context.BIND_AUTO_CREATE );
    }

    // Receivers go through LocalBroadcastManager, so only broadcasts sent within this app's
    // process reach them; each is created once per start and removed in onStop.
    if( audioServiceReceiver == null ) {
      IntentFilter filter = new IntentFilter( "com.lanvotix.alfiyahmp3full.broadcast.STATE_CHANGED" );
      filter.addAction( "com.lanvotix.alfiyahmp3full.broadcast.NOW_PLAYING_TEXT_CHANGED" );
      filter.addAction( "com.lanvotix.alfiyahmp3full.broadcast.POSITION_CHANGED" );
      filter.addAction( "com.lanvotix.alfiyahmp3full.broadcast.TRACK_CHANGED" );
      filter.addAction( "com.lanvotix.alfiyahmp3full.broadcast.ERROR" );
      filter.addCategory( Intent.CATEGORY_DEFAULT );
      audioServiceReceiver = new AudioServiceReceiver();
      if( audioServiceReceiver != null ) {
        broadcastManager.registerReceiver( audioServiceReceiver,filter );
      }
    }

    if( ringtoneReceiver == null ) {
      IntentFilter filter = new IntentFilter( "com.lanvotix.alfiyahmp3full.SetRingtoneService.RINGTONE_SET" );
      filter.addAction( "com.lanvotix.alfiyahmp3full.SetRingtoneService.ERROR" );
      filter.addCategory( Intent.CATEGORY_DEFAULT );
      ringtoneReceiver = new SetRingtoneReceiver();
      if( ringtoneReceiver != null ) {
        broadcastManager.registerReceiver( ringtoneReceiver,filter );
      }
    }

    if( playlistManagerReceiver == null ) {
      IntentFilter filter = new IntentFilter( "com.lanvotix.alfiyahmp3full.Audio227558.PlaylistManager.broadcast.PLAYLIST_LOADED" );
      filter.addAction( "com.lanvotix.alfiyahmp3full.Audio227558.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
      filter.addAction( "com.lanvotix.alfiyahmp3full.Audio227558.PlaylistManager.broadcast.PLAYLIST_SAVED" );
      filter.addAction( "com.lanvotix.alfiyahmp3full.Audio227558.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
      filter.addAction( "com.lanvotix.alfiyahmp3full.Audio227558.PlaylistManager.broadcast.ERROR" );
      filter.addCategory( Intent.CATEGORY_DEFAULT );
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if( playlistManagerReceiver != null ) {
        broadcastManager.registerReceiver( playlistManagerReceiver,filter );
      }
    }
  }

  @Override protected void onResume() {
    super.onResume();
  }

  /**
   * Stops playback when the activity pauses with the same display rotation it started with; a
   * pause with a different rotation leaves it playing. The list position is saved on every pause.
   */
  @Override protected void onPause() {
    super.onPause();

    if( audioService != null && audioService.isPlaying() ) {
      Display display = ((WindowManager)getSystemService(android.content.Context.WINDOW_SERVICE)).getDefaultDisplay();
      if (display != null) {
        int rotationAtPause = display.getRotation();
        if (rotationAtStart == rotationAtPause) {
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
      }
    }

    saveListIndex();
    // Cleared so that an onDestroy not preceded by a retain stops playback.
    retainingInstance = false;
  }

  @Override
  protected void onActivityResult(int requestCode,int resultCode,Intent data) {
    if( requestCode == 50 ) {
      if( canWriteSettings()) {
        if( pendingRequestCode != -1 && pendingRequestIndex != -1 ) {
          setRingtoneWithPermission( pendingRequestCode,pendingRequestIndex );
        }
      } else {
        pendingRequestCode = -1;
        pendingRequestIndex = -1;
      }
    }
    super.onActivityResult( requestCode,resultCode,data );
  }

  @Override
  public void onRequestPermissionsResult( int requestCode,
      String[] permissions,
      int[] grantResults ) {
    switch( requestCode ) {
      case 1:
        if( grantResults.length > 0 &&
            grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
          setRingtone( pendingRequestIndex,RingtoneManager.TYPE_RINGTONE );
        }
        break;
      case 2:
        if( grantResults.length > 0 &&
            grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
          setRingtone( pendingRequestIndex,RingtoneManager.TYPE_NOTIFICATION );
        }
        break;
      case 3:
        if( grantResults.length > 0 &&
            grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
          setRingtone( pendingRequestIndex,RingtoneManager.TYPE_ALARM );
        }
        break;
      default:
        super.onRequestPermissionsResult( requestCode,permissions,grantResults );
        break;
    }
    pendingRequestCode = -1;
    pendingRequestIndex = -1;
  }

  @Override public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * Saves an expandable playlist unless a save is already running, cancels any cache sync, unbinds
   * both services and unregisters the three receivers, undoing onStart so the next onStart binds
   * and registers from scratch.
   */
  @Override protected void onStop() {
    super.onStop();

    if( playlistExpandable && !Audio227558_PlaylistManager.isSaving(this)) {
      savePlaylist();
    }

    if( cacheSyncTask != null ) {
      cacheSyncTask.cancel( true );
      cacheSyncTask = null;
    }

    if( audioServiceConnected ) {
      unbindService(audioConnection);
      audioServiceConnected = false;
      serviceStarted = false;
    }

    if( cacheServiceBound ) {
      unbindService( cacheConnection );
      cacheServiceBound = false;
    }

    if( audioServiceReceiver != null ) {
      broadcastManager.unregisterReceiver( audioServiceReceiver );
      audioServiceReceiver = null;
    }
    if( ringtoneReceiver != null ) {
      broadcastManager.unregisterReceiver( ringtoneReceiver );
      ringtoneReceiver = null;
    }
    if( playlistManagerReceiver != null ) {
      broadcastManager.unregisterReceiver( playlistManagerReceiver );
      playlistManagerReceiver = null;
    }

    // The cached views are dropped so they are looked up again after a restart, and the refresh
    // spinner is collapsed.
    trackTitleView = null;
    seekBar = null;
    stopRefreshProgress();
  }


  /**
   * Stops playback unless the instance is being retained across a configuration change, cancels a
   * running metadata fetch, and drops the service reference before the base class tears down.
   */
  @Override protected void onDestroy() {
    if( audioService != null && !retainingInstance ) {
      if( audioService.isPlaying() ) {
        startService( new Intent( audioService.getStopAction(),null,this,audioService.getClass()));
      }
    }
    if( trackInfoTask != null ) {
      trackInfoTask.cancel( true );
      trackInfoTask = null;
    }
    pendingTrackInfoItem = null;
    audioService = null;

    super.onDestroy();
  }

  @Override protected void setContentView() {
    setContentView( R.layout.audio_main );
  }

  /**
   * Removes share unless shareVisible and removes refresh unless needRefreshAction; a progress
   * request made before the menu existed is replayed once refreshMenuItem is found. The base class
   * receives the inflater and menu to finish the setup.
   */
  @Override public boolean onCreateOptionsMenu( android.view.Menu menu ) {
    MenuInflater inflater = this.getMenuInflater();
    inflater.inflate( R.menu.soundboard_list_options_menu,menu );
    if (shareVisible) {
      MenuItem shareItem = menu.findItem(R.id.share);
      if( shareItem != null ) {
        shareItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
        if( shareItem != null ) {
          shareItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
          shareItem.setIcon( R.drawable.ic_share_black_24dp );
        }
      }
    } else {
      menu.removeItem( R.id.share );
    }
    if (needRefreshAction) {
      refreshMenuItem = menu.findItem( R.id.refresh );
      if (startProgressPending)  {
        startRefreshProgress();
      }
    } else {
    refreshMenuItem = null;
    menu.removeItem( R.id.refresh );
    }
    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  /**
   * Checks the repeat submenu entry for the stored mode each time the menu opens, so it also
   * reflects changes made through the repeat indicator button.
   */
  @Override public boolean onPrepareOptionsMenu( Menu menu ) {
    MenuItem repeatMode = menu.findItem(R.id.repeat_mode);
    if( repeatMode != null ) {
      SubMenu subMenu = repeatMode.getSubMenu();
      if( subMenu != null ) {
        Playlist.RepeatMode mode = getRepeatMode();
        int id = R.id.repeat_mode_off;
        switch( mode ) {
          case ALL_TRACKS: id = R.id.repeat_mode_all; break;
          case ONE_TRACK: id = R.id.repeat_mode_single; break;
          case OFF: id = R.id.repeat_mode_off; break;
        }
        MenuItem item = subMenu.findItem( id );
        if( item != null ) {
          item.setChecked( true );
        }
      }
    }
    return super.onPrepareOptionsMenu( menu );
  }

  @Override public boolean onOptionsItemSelected( MenuItem item ) {
    int id = item.getItemId();
    boolean result = true;
    switch( id ) {
      case R.id.goto_current_track:
        // Scrolls to the track the service plays from this list; with none, says so.
        if( isServicePlayingPlaylist() && audioService.hasTrack() ) {
          layoutManager.scrollToPosition( playlist.getCurrentIndex() );
        } else
        Toast.makeText( this,R.string.no_current_track,
                        Toast.LENGTH_LONG ).show();
        break;
      case R.id.stop:
        if( audioService != null ) {
          startService( new Intent( audioService.getStopAction(),null,this,audioService.getClass()));
        }
        break;
      case R.id.refresh:
        // The scroll row is saved before re-expanding, and the expansion then saves and broadcasts
        // the new list.
        saveListIndex();
        expandPlaylist();
        getEventName();
        getActivityTitleForAnalytics();
        break;
      case R.id.shuffle_mode_off: {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        result = super.onOptionsItemSelected( item );
        break;
      }
      case R.id.shuffle_mode_on: {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        result = super.onOptionsItemSelected( item );
        break;
      }
      case R.id.repeat_mode_all:
        // Repeat choices need a playlist; without one they go to the superclass.
        if( playlist != null ) {
          setRepeatMode( Playlist.RepeatMode.ALL_TRACKS,null );
        } else {
          result = super.onOptionsItemSelected( item );
        }
        break;
      case R.id.repeat_mode_single:
        if( playlist != null ) {
          setRepeatMode( Playlist.RepeatMode.ONE_TRACK,null );
        } else {
          result = super.onOptionsItemSelected( item );
        }
        break;
      case R.id.repeat_mode_off:
        if( playlist != null ) {
          setRepeatMode( Playlist.RepeatMode.OFF,null );
        } else {
          result = super.onOptionsItemSelected( item );
        }
        break;
      case R.id.share: {
        String text = "";
        // Share text prefers the service's now-playing text unless it is the no_track text,
        // followed by the URI of a remote current item; otherwise the label of the playlist's
        // current item; otherwise the app name.
        if( audioService != null && audioService.hasTrack()) {
          String name = audioService.getNowPlayingText();
          if( name != null && name.length() > 0 &&
              !name.equals( getString(R.string.no_track) )) {
            text = getString( R.string.listening_to,name );
          }
          AudioItem currentItem = audioService.getCurrentItem();
          if( currentItem != null && currentItem.isRemote()) {
            if( text.length() > 0 ) {
              text += " ";
            }
            text += currentItem.uri;
          }
        } else if( playlist != null && playlist.getCurrentIndex() != -1 ) {
          text = getTrackLabel( playlist.getCurrentItem() );
        }
        if( text.length() == 0 ) {
          text = getString( R.string.listening_to,AppInfo.getName(this,appIconId));
        }
        Intent intent = new Intent( Intent.ACTION_SEND );
        intent.setType("text/plain");
        intent.putExtra( Intent.EXTRA_TEXT,text );
        startActivity(intent);
        break;
      }
      default:
        result = super.onOptionsItemSelected( item );
        break;
    }
    return result;
  }

  @Override protected void onToolbarSwatchReady( int swatch,int defaultColor ) {
    // Any swatch other than -1 replaces the stored toolbar color.
    if( swatch != -1 ) {
      toolbarColor = swatch;
    }
  }

  /**
   * For expandable playlists, reads the manager's last status: after an expansion the list is
   * expanded again, after a save the saved copy up to one day old is reloaded, and any other
   * status does nothing.
   */
  @Override
  protected void onRestart() {
    super.onRestart();
    if( playlistExpandable ) {
      AdManager.reset();
      PlaylistStatus status = Audio227558_PlaylistManager.readStatus(this);
      if( status == PlaylistStatus.EXPANDED ) {
        expandPlaylist();
      } else if( status == PlaylistStatus.SAVED ) {
         loadPlaylist( 86400000L );
      }
    }
  }

  @Override
  protected void onUserLeaveHint() {
    if( audioService != null && !retainingInstance ) {
      if( audioService.isPlaying() ) {
        startService( new Intent( audioService.getStopAction(),null,this,audioService.getClass()));
      }
    }
  }

  /**
   * Writes the state onCreate reads back. The pending fetch item is stored only when present, and
   * the dialog's scroll offset is read from the live view and written only while the dialog is
   * showing.
   */
  @Override public void onSaveInstanceState( Bundle savedState ) {
    super.onSaveInstanceState( savedState );
    if( pendingTrackInfoItem != null ) {
      savedState.putParcelable( "GettingTrackInfo",
                                pendingTrackInfoItem );
    }
    savedState.putString( "LastBad7Html",lastBadHtml );
    savedState.putBoolean( "ShowingTrackInfo",showingTrackInfo );
    if( showingTrackInfo && trackInfoView != null ) {
      final View scrollView = trackInfoView.findViewById( R.id.scrollview );
      if( scrollView != null ) {
        trackInfoScrollY    = scrollView.getScrollY();
        savedState.putInt( "TrackInfoScrollY",trackInfoScrollY );
      }
    }
    savedState.putString( "TrackInfoTitle",trackInfoTitle );
    savedState.putString( "TrackInfoAlbum",trackInfoAlbum );
    savedState.putString( "TrackInfoArtist",trackInfoArtist );
    savedState.putString( "TrackInfoYear",trackInfoYear );
    savedState.putString( "TrackInfoShoutcast",trackInfoShoutcast );
    savedState.putString( "TrackInfoDescription",trackInfoDescription );
    savedState.putBoolean( "StartProgressWhenActionReady",startProgressPending );
    savedState.putBoolean( "NeedRefreshAction",needRefreshAction );
    savedState.putBoolean( "PlaylistIsExpandable",playlistExpandable );
    savedState.putString( "StatusText",statusText );
  }

  @Override protected void onRestoreInstanceState( Bundle savedState ) {
    super.onRestoreInstanceState( savedState );
  }

  /**
   * Fills the track-info dialog from the stored fields, hiding each heading, divider and text trio
   * whose value is empty; for the progress dialog it starts the metadata fetch that suits the
   * pending item.
   */
  @Override protected void onPrepareDialog( int dialogId,Dialog dialog ) {
    super.onPrepareDialog( dialogId,dialog );
    switch( dialogId ) {
      case DIALOG_ABOUT_TRACK:
        if( showingTrackInfo && trackInfoView != null ) {
          TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
          if( titleText != null ) {
            titleText.setText( trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                trackInfoTitle : getString(R.string.track_has_no_title) );
          }
          View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
          View artistLine = trackInfoView.findViewById(R.id.artist_line);
          TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
          if( trackInfoArtist != null && trackInfoArtist.length() > 0 ) {
            if( artistHeading != null ) {
              artistHeading.setVisibility(View.VISIBLE);
            }
            if( artistLine != null ) {
              artistLine.setVisibility(View.VISIBLE);
            }
            if( artistText  != null ) {
              artistText.setText( trackInfoArtist );
              artistText.setVisibility(View.VISIBLE);
            }
          } else {
            if( artistHeading != null ) {
              artistHeading.setVisibility(View.GONE);
            }
            if( artistLine != null ) {
              artistLine.setVisibility(View.GONE);
            }
            if( artistText  != null ) {
              artistText.setVisibility(View.GONE);
            }
          }
          View albumHeading = trackInfoView.findViewById(R.id.album_heading);
          View albumLine = trackInfoView.findViewById(R.id.album_line);
          TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
          if( trackInfoAlbum != null && trackInfoAlbum.length() > 0 ) {
            if( albumHeading != null ) {
              albumHeading.setVisibility(View.VISIBLE);
            }
            if( albumLine != null ) {
              albumLine.setVisibility(View.VISIBLE);
            }
            if( albumText  != null ) {
              albumText.setText( trackInfoAlbum );
              albumText.setVisibility(View.VISIBLE);
            }
          } else {
            if( albumHeading != null ) {
              albumHeading.setVisibility(View.GONE);
            }
            if( albumLine != null ) {
              albumLine.setVisibility(View.GONE);
            }
            if( albumText  != null ) {
              albumText.setVisibility(View.GONE);
            }
          }
          View yearHeading = trackInfoView.findViewById(R.id.year_heading);
          View yearLine = trackInfoView.findViewById(R.id.year_line);
          TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
          if( trackInfoYear != null && trackInfoYear.length() > 0 ) {
            if( yearHeading != null ) {
              yearHeading.setVisibility(View.VISIBLE);
            }
            if( yearLine != null ) {
              yearLine.setVisibility(View.VISIBLE);
            }
            if( yearText  != null ) {
              yearText.setText( trackInfoYear );
              yearText.setVisibility(View.VISIBLE);
            }
          } else {
            if( yearHeading != null ) {
              yearHeading.setVisibility(View.GONE);
            }
            if( yearLine != null ) {
              yearLine.setVisibility(View.GONE);
            }
            if( yearText  != null ) {
              yearText.setVisibility(View.GONE);
            }
          }
          View shoutcastHeading = trackInfoView.findViewById( R.id.shoutcast_heading );
          View shoutcastLine = trackInfoView.findViewById( R.id.shoutcast_line );
          TextView shoutcastText = (TextView)trackInfoView.findViewById( R.id.shoutcast_text );
          if( trackInfoShoutcast != null && trackInfoShoutcast.length() > 0 ) {
            if( shoutcastHeading != null ) {
              shoutcastHeading.setVisibility( View.VISIBLE );
            }
            if( shoutcastLine != null ) {
              shoutcastLine.setVisibility( View.VISIBLE );
            }
            if( shoutcastText  != null ) {
              shoutcastText.setText( trackInfoShoutcast );
              shoutcastText.setVisibility( View.VISIBLE );
            }
          } else {
            if( shoutcastHeading != null ) {
              shoutcastHeading.setVisibility( View.GONE );
            }
            if( shoutcastLine != null ) {
              shoutcastLine.setVisibility( View.GONE );
            }
            if( shoutcastText  != null ) {
              shoutcastText.setVisibility( View.GONE );
            }
          }
          View descriptionHeading = trackInfoView.findViewById( R.id.description_heading );
          View descriptionLine = trackInfoView.findViewById( R.id.description_line );
          TextView descriptionText = (TextView)trackInfoView.findViewById( R.id.description_text );
          if( trackInfoDescription != null && trackInfoDescription.length() > 0 ) {
            if( descriptionHeading != null ) {
              descriptionHeading.setVisibility( View.VISIBLE );
            }
            if( descriptionLine != null ) {
              descriptionLine.setVisibility( View.VISIBLE );
            }
            if( descriptionText  != null ) {
              descriptionText.setText( trackInfoDescription );
              descriptionText.setVisibility( View.VISIBLE );
              // The scroll is posted so it runs after the new text has been laid out; the saved
              // offset is restored only when a description is shown.
              final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
              if (scrollView != null) {
                scrollView.post(new Runnable() {
                  @Override
                  public void run() {
                    scrollView.scrollTo(0, trackInfoScrollY);
                  }
                });
              }
            }
          } else {
            if( descriptionHeading != null ) {
              descriptionHeading.setVisibility(View.GONE);
            }
            if( descriptionLine != null ) {
              descriptionLine.setVisibility(View.GONE);
            }
            if( descriptionText  != null ) {
              descriptionText.setVisibility(View.GONE);
            }
          }
        }
        break;
      case DIALOG_GETTING_TRACK_INFO:
        final AudioItem streamItem = pendingTrackInfoItem;
        if( streamItem != null ) {
          // Live streams use the stream metadata task unless isNewHtml rejects the URI, in which
          // case empty metadata is shown at once.
          if( streamItem.type.isLiveStream()) {
            if( isNewHtml( streamItem.uri )) {
              pendingTrackInfoItem = streamItem;

              StreamMetadataTask task = new StreamMetadataTask( new TrackInfoTask.Listener() {
                @Override
                public void onTrackInfo( TrackMetadata metadata ) {
                  showTrackInfo( streamItem,metadata );
                }
              });
              trackInfoTask = task;
              task.execute(new String[] {streamItem.uri});
            } else {
              showTrackInfo( streamItem,TrackMetadata.empty());
            }
          } else {
            pendingTrackInfoItem = streamItem;
            TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
              @Override
              public void onTrackInfo( TrackMetadata metadata ) {
                showTrackInfo( streamItem,metadata );
              }
            };
            // Asset items are opened from the app's assets, prefixed with the playlist folder when
            // one is set; e.g. folder audio and uri a.mp3 open audio/a.mp3. An open failure clears
            // the fetch state and posts an empty-metadata dialog.
            if( streamItem.isAsset()) {
              AssetMetadataTask task = new AssetMetadataTask(callback);
              trackInfoTask = task;
              try {
                String uri = streamItem.uri;
                String folder = playlist != null ? playlist.folder : null;
                if( folder != null && !("".equals( folder ))) {
                  uri = folder + '/' + uri;
                }
                task.execute(new AssetFileDescriptor[] {getAssets().openFd(uri)});
              } catch( IOException ioe ) {
                ioe.printStackTrace();
                trackInfoTask = null;
                pendingTrackInfoItem = null;
                if( handler != null ) {
                  handler.post( new Runnable() {
                    @Override
                    public void run() {
                      showTrackInfo( streamItem,TrackMetadata.empty());
                    }
                  });
                }
              }
            } else {
              // Any other item is read through UrlMetadataTask using its URI.
              UrlMetadataTask task = new UrlMetadataTask(callback);
              trackInfoTask = task;
              task.execute(new String[] {streamItem.uri});
            }
          }
        } else {
          // With no pending item, e.g. after the fetch was cancelled, the progress dialog is just
          // removed, posted so it happens after this prepare call returns.
          if( handler != null ) {
            handler.post( new Runnable() {
              @Override
              public void run() {
                removeDialog( DIALOG_GETTING_TRACK_INFO );
              }
            });
          }
        }
        break;
      default:
    }
  }
}
