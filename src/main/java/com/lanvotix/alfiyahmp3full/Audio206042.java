/*
 * Shows one soundboard section's tracks and plays the one that is tapped. onCreate registers two
 * local receivers and asks Audio206042_PlaylistManager to load the saved list. A
 * PLAYLIST_NOT_LOADED reply makes it hand the manager an empty template and request an expansion
 * from the track arrays. PLAYLIST_LOADED or PLAYLIST_EXPANDED makes it show the list the manager
 * now holds. Between onStart and onStop it stays bound to SoundboardService; a tap hands the list
 * and the track index to that player, and the player's STATE_CHANGED broadcasts redraw the rows.
 */
package com.lanvotix.alfiyahmp3full;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;

/**
 * The Audio206042 section: its tracks, kept by Audio206042_PlaylistManager, in a list; a tapped
 * track plays on the soundboard player.
 */
public class Audio206042 extends AndromoActivity implements
    PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

  /**
   * The same file name goes into both the load and the expand intents, so a list saved after
   * expanding is the one the next load finds.
   */
  private static final String PLAYLIST_FILENAME = "Audio206042_playlist.json";
  private Playlist playlist;
  private AudioService audioService;
  /**
   * Set when the connection comes up and cleared on unbind or disconnect; onStart binds only while
   * it is false, so the screen never holds two bindings.
   */
  private boolean audioServiceConnected = false;
  private LocalBroadcastManager broadcastManager;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private AudioServiceReceiver audioServiceReceiver;
  protected RecyclerView recyclerView;

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray( R.array.activity_000_classes );
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString( R.string.Audio206042_activity_title );
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Soundboard";
  }

  @Override protected void setContentView() {
    setContentView( R.layout.audio_main );
  }

  @Override protected void onCreate( Bundle savedState ) {
    super.onCreate( savedState );

    // Needed before the receivers are registered below, and kept so onDestroy can unregister them
    // from the same instance.
    broadcastManager = LocalBroadcastManager.getInstance( this );

    setToolbarTitle( R.string.Audio206042_activity_title );

    recyclerView = (RecyclerView)findViewById( R.id.recycler );
    recyclerView.setHasFixedSize( true );
    recyclerView.setLayoutManager( new LinearLayoutManager( this ));

    // The receivers live as long as the activity, so a result that comes while it is stopped
    // still reaches the list.
    IntentFilter filter = new IntentFilter( "com.sampleapps.alfiyahmp3full.Audio206042.PlaylistManager.broadcast.PLAYLIST_LOADED" );
    filter.addAction( "com.sampleapps.alfiyahmp3full.Audio206042.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
    filter.addAction( "com.sampleapps.alfiyahmp3full.Audio206042.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
    // An intent passes a filter only if each of its categories is in the filter, so this lets
    // broadcasts that carry the default category through.
    filter.addCategory( Intent.CATEGORY_DEFAULT );
    playlistManagerReceiver = new PlaylistManagerReceiver();
    broadcastManager.registerReceiver( playlistManagerReceiver,filter );

    filter = new IntentFilter( "com.lanvotix.alfiyahmp3full.broadcast.STATE_CHANGED" );
    filter.addCategory( Intent.CATEGORY_DEFAULT );
    audioServiceReceiver = new AudioServiceReceiver();
    broadcastManager.registerReceiver( audioServiceReceiver,filter );

    // The saved list is read when it is less than a day old; otherwise the manager answers
    // PLAYLIST_NOT_LOADED and the list is expanded from the arrays.
    Intent intent = new Intent( "com.sampleapps.alfiyahmp3full.Audio206042.PlaylistManager.action.LOAD",null,this,Audio206042_PlaylistManager.class );
    intent.putExtra( "com.sampleapps.alfiyahmp3full.PlaylistManager.extra.FILENAME",PLAYLIST_FILENAME );
    intent.putExtra( "com.sampleapps.alfiyahmp3full.PlaylistManager.extra.MAX_AGE_MILLISECS",86400000L );
    startService( intent );
  }

  private void expandPlaylist() {
    // Built on the application context, so the request does not hold this activity.
    Intent intent = new Intent( "com.sampleapps.alfiyahmp3full.Audio206042.PlaylistManager.action.EXPAND",null,getApplicationContext(),Audio206042_PlaylistManager.class );
    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder( this );
    builder.key = "Audio206042/playlist_682093_673461_206042";
    builder.ownerClassName = getClass().getName();
    // The manager expands the playlist it holds, so the empty one is handed over first.
    Audio206042_PlaylistManager.setLoadedPlaylist( builder.build());
    intent.putExtra( "com.sampleapps.alfiyahmp3full.PlaylistManager.extra.FILES_RES_ID",R.array.Audio206042_track_files );
    intent.putExtra( "com.sampleapps.alfiyahmp3full.PlaylistManager.extra.TITLES_RES_ID",R.array.Audio206042_track_titles );
    intent.putExtra( "com.sampleapps.alfiyahmp3full.PlaylistManager.extra.DESCRIPTIONS_RES_ID",R.array.Audio206042_track_descriptions );
    intent.putExtra( "com.sampleapps.alfiyahmp3full.PlaylistManager.extra.TRACK_TYPES_RES_ID",R.array.Audio206042_track_types );
    intent.putExtra( "com.sampleapps.alfiyahmp3full.PlaylistManager.extra.FILENAME",PLAYLIST_FILENAME );
    // With saving on, the manager writes the expanded list to PLAYLIST_FILENAME, so a relaunch
    // within the age limit loads it instead of expanding again.
    intent.putExtra( "com.sampleapps.alfiyahmp3full.PlaylistManager.extra.SAVE_AFTER_EXPANDING",true );
    startService( intent );
  }

  // While the player holds this same list, the list shows the player's copy, so it marks the
  // track being played.
  private void showPlaylist( Playlist newPlaylist ) {
    playlist = newPlaylist;
    // A player that already plays this list keeps its current index, and taking its copy lets the
    // rows show that track as the current one.
    if( audioService != null && playlist.isSamePlaylist( audioService.getPlaylist())) {
      playlist = audioService.getPlaylist();
    }
    // The first list creates the adapter, with this screen as both click and context-menu
    // listener; later lists go into that same adapter.
    if( recyclerView.getAdapter() == null ) {
      recyclerView.setAdapter( new PlaylistAdapter( this,this,this,playlist,R.layout.audio_list_row_audio206042 ));
    } else {
      ((PlaylistAdapter)recyclerView.getAdapter()).setPlaylist( playlist );
    }
  }

  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override public void onReceive( Context context,Intent intent ) {
      String action = intent.getAction();
      if( "com.sampleapps.alfiyahmp3full.Audio206042.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals( action )) {
        expandPlaylist();
      } else {
        // PLAYLIST_LOADED or PLAYLIST_EXPANDED: the manager holds the new list.
        Playlist loadedPlaylist = Audio206042_PlaylistManager.getLoadedPlaylist();
        // The manager may hold no list, and in that case the screen is left as it is.
        if( loadedPlaylist != null ) {
          showPlaylist( loadedPlaylist );
        }
      }
    }
  }

  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override public void onReceive( Context context,Intent intent ) {
      // The player moved to another track or state: the list marks the current one again.
      RecyclerView.Adapter adapter = recyclerView.getAdapter();
      if( adapter != null ) {
        adapter.notifyDataSetChanged();
      }
    }
  }

  private ServiceConnection audioConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected( ComponentName name,IBinder binder ) {
      audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
      audioServiceConnected = true;
      // The list may have arrived before the player connected; showing it again switches to the
      // player's copy if both hold the same list.
      if( playlist != null ) {
        showPlaylist( playlist );
      }
    }

    @Override
    public final void onServiceDisconnected( ComponentName name ) {
      audioServiceConnected = false;
    }
  };

  @Override protected void onStart() {
    super.onStart();
    if( !audioServiceConnected ) {
      Intent startIntent = new Intent( "com.lanvotix.alfiyahmp3full.soundboard.action.START",null,this,
                                       SoundboardService.class );
      // Player type 1 matches the playerType that onItemClick sets on the service.
      startIntent.putExtra( "com.lanvotix.alfiyahmp3full.extra.PLAYER_TYPE",1 );
      bindService( startIntent,audioConnection,Context.BIND_AUTO_CREATE );
    }
  }

  @Override protected void onStop() {
    super.onStop();
    if( audioServiceConnected ) {
      unbindService( audioConnection );
      audioServiceConnected = false;
    }
  }

  @Override protected void onDestroy() {
    // Matches the registrations in onCreate; the receivers are dropped only here, not in onStop.
    broadcastManager.unregisterReceiver( playlistManagerReceiver );
    broadcastManager.unregisterReceiver( audioServiceReceiver );
    audioService = null;
    super.onDestroy();
  }

  @Override
  public final void onItemClick( int pos ) {
    // Nothing plays before the list and the player are both there.
    if( pos < 0 || playlist == null || audioService == null ) {
      return;
    }
    // The index is set before the list is handed over, and the intent carries the same position,
    // so the player starts on the tapped track.
    playlist.setCurrentIndex( pos );
    audioService.setPlaylist( playlist );
    audioService.playerType = 1;
    audioService.setAutoPlay( false );
    // The action and target class come from the bound service itself, so the intent reaches
    // whichever AudioService is bound.
    Intent intent = new Intent( audioService.getPlayAction(),null,this,audioService.getClass() );
    intent.putExtra( "com.lanvotix.alfiyahmp3full.extra.TRACK_INDEX",pos );
    startService( intent );
  }

  @Override
  public final void onCreateItemContextMenu( ContextMenu menu,int pos ) {
    // The section offers no actions on a single track.
  }
}
