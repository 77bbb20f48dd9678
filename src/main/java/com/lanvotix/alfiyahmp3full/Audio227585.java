/*
 * Shows one list of audio tracks and plays a tapped one on a bound SoundboardService. onCreate
 * registers for the playlist manager's three replies and asks it to load the saved file. A
 * not-loaded reply leads to expandPlaylist, while a loaded or expanded reply reaches showPlaylist,
 * which sets the adapter. The playlist and the service connection can arrive in either order, so
 * both paths call givePlaylistToPlayer, which acts only once both are present. A context-menu pick
 * starts a metadata fetch under a progress dialog; its result fills the mTrack fields and opens
 * the info dialog, and cancelling the progress dialog stops the fetch.
 */
package com.lanvotix.alfiyahmp3full;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import java.io.IOException;

/**
 * A soundboard section: its playlist manager loads the saved list, or expands it from the track
 * arrays and saves it; a tapped track plays on the shared SoundboardService; the context menu
 * shows a track's info through TrackInfoListener (a stream's status), TrackInfoReadyCallback (a
 * file's tags), ShowTrackInfoRunnable (title only) and TrackInfoErrorRunnable (no track).
 */
public class Audio227585 extends AndromoActivity implements
    PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

  /**
   * Ids for the managed showDialog and onCreateDialog pair: a dialog is created on its first
   * showDialog and reused until removeDialog drops it.
   */
  private static final int DIALOG_ABOUT_TRACK = 2;
  private static final int DIALOG_GETTING_TRACK_INFO = 3;
  /**
   * The same name is used for the load request and as the save target after expanding, so a later
   * start finds what the expansion wrote.
   */
  private static final String PLAYLIST_FILE = "Audio227585_playlist.json";

  /**
   * Created during construction on the main thread, so posted runnables run there, after
   * getTrackInfo has returned and the progress dialog is up.
   */
  private final Handler mHandler = new Handler();
  private LocalBroadcastManager mBroadcastManager;
  private RecyclerView mRecyclerView;
  private Playlist mPlaylist;
  private AudioService mAudioService;
  /**
   * True only when bindService succeeded; onStop unbinds only in that case.
   */
  private boolean mAudioServiceBound;
  /**
   * The fetch in progress, kept so the progress dialog's cancel and onDestroy can stop it.
   */
  private TrackInfoTask<?> mTrackInfoTask;
  /**
   * Null until the first info dialog is created, which is why every method that touches it checks
   * for null first.
   */
  private View mTrackInfoView;
  // The texts of the info dialog, set by onTrackInfoLoaded and the callback files.
  String mTrackInfoTitle;
  String mTrackInfoArtist;
  String mTrackInfoAlbum;
  String mTrackInfoYear;
  String mTrackInfoShoutcast;
  String mTrackInfoDescription;
  /**
   * True while the info dialog is shown; its dismiss listener sets it back to false.
   */
  boolean mShowingTrackInfo;

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  @Override
  protected void onCreate(Bundle savedState) {
    super.onCreate(savedState);
    setToolbarTitle(R.string.Audio227585_activity_title);
    mRecyclerView = (RecyclerView) findViewById(R.id.recycler);
    mRecyclerView.setLayoutManager(new LinearLayoutManager(this));

    mBroadcastManager = LocalBroadcastManager.getInstance(this);
    // Registered before the load request is sent, so a reply that comes back quickly is not
    // missed.
    IntentFilter filter = new IntentFilter(Audio227585_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
    filter.addAction(Audio227585_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
    filter.addAction(Audio227585_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    mBroadcastManager.registerReceiver(mPlaylistManagerReceiver, filter);

    // A saved list more than a day old is not loaded: it is expanded again.
    Intent load = Audio227585_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE);
    // 86400000 ms is 24 × 60 × 60 × 1000, which is one day.
    load.putExtra(Audio227585_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 86400000L);
    startService(load);
  }

  @Override
  protected void onStart() {
    super.onStart();
    // With BIND_AUTO_CREATE, the bind creates the service if it is not running; the action and
    // player type travel in the bind intent.
    Intent intent = new Intent("com.lanvotix.alfiyahmp3full.soundboard.action.START", null, this,
        SoundboardService.class);
    intent.putExtra("com.lanvotix.alfiyahmp3full.extra.PLAYER_TYPE", 1);
    // When this is false the connection callbacks never come, mAudioService stays null, and taps
    // are ignored.
    mAudioServiceBound = bindService(intent, mAudioConnection, Context.BIND_AUTO_CREATE);
  }

  @Override
  protected void onStop() {
    super.onStop();
    if (mAudioServiceBound) {
      unbindService(mAudioConnection);
      mAudioServiceBound = false;
      // Cleared here because a normal unbind does not call onServiceDisconnected, and later taps
      // must not reach an unbound service.
      mAudioService = null;
    }
  }

  @Override
  protected void onDestroy() {
    // Pairs with the registration in onCreate; any reply that arrives after this is dropped.
    mBroadcastManager.unregisterReceiver(mPlaylistManagerReceiver);
    // A fetch that is still running is cancelled and released along with the activity.
    if (mTrackInfoTask != null) {
      mTrackInfoTask.cancel(true);
      mTrackInfoTask = null;
    }
    super.onDestroy();
  }

  private final BroadcastReceiver mPlaylistManagerReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      // Only the not-loaded reply needs more work; the loaded and expanded replies both mean the
      // manager now holds the current playlist.
      if (Audio227585_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED.equals(intent.getAction())) {
        expandPlaylist();
      } else {
        showPlaylist(Audio227585_PlaylistManager.getCurrentPlaylist());
      }
    }
  };

  private final ServiceConnection mAudioConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
      // The service object is reached through the binder's serviceReference; if the playlist
      // arrived first, it is handed over now.
      mAudioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
      givePlaylistToPlayer();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      // Setting null here makes the tap path and the hand-over skip the service until it connects
      // again.
      mAudioService = null;
    }
  };

  private void expandPlaylist() {
    // A playlist built from only a key and this activity's class name; the manager fills in the
    // tracks.
    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
    builder.key = "Audio227585/playlist_682093_673461_227585";
    builder.ownerClassName = getClass().getName();
    // The manager expands the playlist handed over here, with the tracks of the arrays named in
    // the intent, and saves it after.
    Audio227585_PlaylistManager.setCurrentPlaylist(builder.build());
    Intent intent = new Intent(Audio227585_PlaylistManager.ACTION_EXPAND, null, this,
        Audio227585_PlaylistManager.class);
    // The arrays are passed as resource ids, so the manager reads them itself.
    intent.putExtra(Audio227585_PlaylistManager.EXTRA_FILES_RES_ID, R.array.Audio227585_track_files);
    intent.putExtra(Audio227585_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.Audio227585_track_titles);
    intent.putExtra(Audio227585_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID,
        R.array.Audio227585_track_descriptions);
    intent.putExtra(Audio227585_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.Audio227585_track_types);
    intent.putExtra(Audio227585_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILE);
    // Saving lets the next onCreate load the file instead of expanding again, as long as the file
    // is under a day old.
    intent.putExtra(Audio227585_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
    startService(intent);
  }

  private void showPlaylist(Playlist loaded) {
    // Each reply replaces the list and sets a new adapter, so every later broadcast redraws the
    // whole list.
    mPlaylist = loaded;
    // The activity acts as the context, the click listener and the context-menu listener.
    mRecyclerView.setAdapter(new PlaylistAdapter(this, this, this, mPlaylist, R.layout.audio_list_row_audio227585));
    givePlaylistToPlayer();
  }

  // A player that holds no list yet gets this one.
  private void givePlaylistToPlayer() {
    // The getPlaylist() == null test stops a list the service already holds from being replaced
    // just because this screen shows; only a tap replaces it.
    if (mAudioService != null && mPlaylist != null && mAudioService.getPlaylist() == null) {
      mAudioService.setPlaylist(mPlaylist);
      mAudioService.playerType = 1;
    }
  }

  @Override
  public void onItemClick(int position) {
    // A tap that comes before the service connects or the list arrives, or at a stale position, is
    // ignored.
    if (mAudioService != null && mPlaylist != null && mPlaylist.isValidIndex(position)) {
      // The list is handed over again, so the service plays from this list even if it held
      // another; the index is also sent as an extra.
      mPlaylist.setCurrentIndex(position);
      mAudioService.setPlaylist(mPlaylist);
      mAudioService.playerType = 1;
      // Built from the service's own play action and class, so the intent reaches the same
      // service.
      Intent intent = new Intent(mAudioService.getPlayAction(), null, this, mAudioService.getClass());
      intent.putExtra("com.lanvotix.alfiyahmp3full.extra.TRACK_INDEX", position);
      startService(intent);
      // Every row is redrawn, so any row that reflects the current index is updated.
      mRecyclerView.getAdapter().notifyDataSetChanged();
    }
  }

  @Override
  public void onCreateItemContextMenu(ContextMenu menu, int position) {
    // No entry is added before the list has arrived or for a stale position.
    if (mPlaylist != null && mPlaylist.isValidIndex(position)) {
      menu.setHeaderTitle(mPlaylist.getItem(position).title);
      // For example, the row at position 2 adds item id 2, and onContextItemSelected turns that id
      // back into the same track.
      menu.add(6, position, 0, R.string.audio_context_menu_track_info);
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    // Group 6 is track info; the item id is the track's position.
    if (item.getGroupId() == 6) {
      // A null playlist passes null on, and getTrackInfo handles that case without failing here.
      getTrackInfo(mPlaylist != null ? mPlaylist.getItem(item.getItemId()) : null);
      return true;
    }
    return super.onContextItemSelected(item);
  }

  // Reads a stream's status, or the tags of an asset or a URL track, and shows them.
  private void getTrackInfo(AudioItem item) {
    // Shown before every branch; onTrackInfoLoaded removes it when a result arrives, and
    // cancelling it stops the fetch.
    showDialog(DIALOG_GETTING_TRACK_INFO);
    if (item == null) {
      // Posted rather than run at once, so it runs after the progress dialog is showing.
      mHandler.post(new TrackInfoErrorRunnable(this));
    } else if (item.type.isLiveStream()) {
      StreamMetadataTask task = new StreamMetadataTask(new TrackInfoListener(this, item));
      // Kept so that cancelling the progress dialog can stop it.
      mTrackInfoTask = task;
      task.execute(item.uri);
    } else if (item.isAsset()) {
      try {
        // The path is the playlist folder joined to the uri; for example, folder "audio" and uri
        // "a.mp3" open "audio/a.mp3".
        AssetFileDescriptor file = getAssets().openFd(mPlaylist.folder + '/' + item.uri);
        AssetMetadataTask task = new AssetMetadataTask(new TrackInfoReadyCallback(this, item));
        mTrackInfoTask = task;
        task.execute(file);
      } catch (IOException e) {
        e.printStackTrace();
        mHandler.post(new ShowTrackInfoRunnable(this, item));
      }
    } else {
      // Any track that is neither a stream nor an asset is read from item.uri as a URL.
      UrlMetadataTask task = new UrlMetadataTask(new TrackInfoReadyCallback(this, item));
      mTrackInfoTask = task;
      task.execute(item.uri);
    }
  }

  // Shows a stream's song and status; when they could not be read, its title and description.
  void onTrackInfoLoaded(AudioItem item, TrackMetadata info) {
    // Removing the dialog drops the cached progress dialog, so the next fetch builds a fresh one.
    removeDialog(DIALOG_GETTING_TRACK_INFO);
    resetTrackInfoView();
    // The platform line separator joins the title, the stream title and the status lines.
    String ls = System.getProperty("line.separator");
    mTrackInfoTitle = item.title;
    mTrackInfoShoutcast = "";
    // When info is the same object that TrackMetadata.empty() returns, no status is added and only
    // the item's title and description show.
    if (info != TrackMetadata.empty()) {
      if (info.getStreamTitle().length() > 0) {
        // Two separators leave a blank line between the track title and the stream title; for
        // example, "Radio", then a blank line, then "Song".
        mTrackInfoTitle += ls + ls + info.getStreamTitle();
      }
      // A status of 0 reads as offline and any other value as online; four listener and bitrate
      // lines follow it.
      mTrackInfoShoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
          + ls + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
          + ls + getString(R.string.metadata_peak_listeners, info.peakListeners)
          + ls + getString(R.string.metadata_max_listeners, info.maxListeners)
          + ls + getString(R.string.metadata_bitrate, info.bitrate);
    }
    // Cleared so that rows left over from an earlier track's info are hidden.
    mTrackInfoArtist = "";
    mTrackInfoAlbum = "";
    mTrackInfoYear = "";
    mTrackInfoDescription = item.description;
    // Fills the view only if the dialog already exists; on the first show, onCreateDialog fills
    // the new view itself.
    updateTrackInfoDisplay();
    mShowingTrackInfo = true;
    prepareTrackInfoDialog();
    // showDialog reuses the dialog already created for this id, which is why the view was
    // refreshed above.
    showDialog(DIALOG_ABOUT_TRACK);
  }

  // A track's info is shown from its top.
  void resetTrackInfoView() {
    if (mTrackInfoView != null) {
      mTrackInfoView.scrollTo(0, 0);
    }
  }

  // The info has come: there is no fetch left to cancel.
  void prepareTrackInfoDialog() {
    mTrackInfoTask = null;
  }

  // Puts the info texts into the info dialog, hiding the rows that have none.
  void updateTrackInfoDisplay() {
    if (mTrackInfoView != null) {
      ((TextView) mTrackInfoView.findViewById(R.id.title_text)).setText(
          mTrackInfoTitle != null && mTrackInfoTitle.length() > 0 ? mTrackInfoTitle : getString(R.string.track_has_no_title));
      showInfoRow(R.id.artist_heading, R.id.artist_line, R.id.artist_text, mTrackInfoArtist);
      showInfoRow(R.id.album_heading, R.id.album_line, R.id.album_text, mTrackInfoAlbum);
      showInfoRow(R.id.year_heading, R.id.year_line, R.id.year_text, mTrackInfoYear);
      showInfoRow(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, mTrackInfoShoutcast);
      showInfoRow(R.id.description_heading, R.id.description_line, R.id.description_text, mTrackInfoDescription);
    }
  }

  private void showInfoRow(int headingId, int lineId, int textId, String text) {
    // Null and empty both hide the heading, the line and the text together; for example, an empty
    // mTrackInfoYear hides all three year views.
    int visibility = text != null && text.length() > 0 ? View.VISIBLE : View.GONE;
    // Needs mTrackInfoView to be set; its only caller checks that first.
    mTrackInfoView.findViewById(headingId).setVisibility(visibility);
    mTrackInfoView.findViewById(lineId).setVisibility(visibility);
    TextView textView = (TextView) mTrackInfoView.findViewById(textId);
    textView.setText(text);
    textView.setVisibility(visibility);
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    switch (id) {
      case DIALOG_ABOUT_TRACK:
        // Inflated without a parent because the dialog attaches it; the view is kept so later
        // updates change it in place.
        mTrackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        // Filled here because on the first showDialog the view did not exist yet when the texts
        // were set.
        updateTrackInfoDisplay();
        return new AlertDialog.Builder(this).setView(mTrackInfoView)
            .setPositiveButton(android.R.string.ok, null)
            .setOnDismissListener(new DialogInterface.OnDismissListener() {
              @Override
              public void onDismiss(DialogInterface dialog) {
                mShowingTrackInfo = false;
              }
            }).create();
      case DIALOG_GETTING_TRACK_INFO:
        ProgressDialog dialog = new ProgressDialog(this);
        dialog.setMessage(getString(R.string.getting_track_info));
        // Indeterminate, so it shows activity without a percentage.
        dialog.setIndeterminate(true);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialogInterface) {
            // The fetch is stopped, so its info dialog does not open after all.
            if (mTrackInfoTask != null) {
              mTrackInfoTask.cancel(true);
              mTrackInfoTask = null;
            }
            // Removed rather than only hidden, so the next getTrackInfo creates a new one.
            removeDialog(DIALOG_GETTING_TRACK_INFO);
          }
        });
        return dialog;
      default:
        return super.onCreateDialog(id);
    }
  }
}
