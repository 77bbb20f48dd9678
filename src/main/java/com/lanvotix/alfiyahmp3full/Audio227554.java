/*
 * Lists a soundboard section's tracks, plays the one that is tapped and shows per-track info. The
 * list comes by local broadcast from Audio227554_PlaylistManager: either loaded from the file or,
 * after a PLAYLIST_NOT_LOADED reply, expanded from a template this screen hands over. The player
 * binding lasts from onStart to onStop, and each new list or new connection gives the player this
 * list if it holds none. Track info is fetched by a background task under a progress dialog. The
 * callbacks fill the info fields, which refreshInfoViews copies into the reused info dialog.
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
 * shows a track's info through Audio227554$15 (a stream's status), $16 (a file's tags),
 * $17 (title only) and $18 (no track).
 */
public class Audio227554 extends AndromoActivity implements
    PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

  /**
   * These ids pair showDialog and removeDialog calls with the cases in onCreateDialog.
   */
  private static final int DIALOG_ABOUT_TRACK = 2;
  private static final int DIALOG_GETTING_TRACK_INFO = 3;
  private static final String PLAYLIST_FILE = "Audio227554_playlist.json";

  /**
   * Created on the main thread; the no-info callbacks are posted through it, so they run after
   * getTrackInfo returns and the progress dialog is up.
   */
  private final Handler handler = new Handler();
  private LocalBroadcastManager broadcastManager;
  private RecyclerView recyclerView;
  private Playlist playlist;
  private AudioService audioService;
  private boolean audioServiceBound;
  /**
   * The fetch in flight, kept so cancelling the progress dialog or destroying the screen can stop
   * it; showTrackInfo clears it through clearTrackInfo.
   */
  private TrackInfoTask<?> trackInfoTask;
  /**
   * Null until the info dialog is first created; the refresh methods skip their work while it is
   * null.
   */
  private View trackInfoView;
  // The texts of the info dialog, set by showTrackInfo and the callback files.
  String infoTitle;
  String infoArtist;
  String infoAlbum;
  String infoYear;
  String infoShoutcast;
  String infoDescription;
  boolean showingInfo;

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
    setToolbarTitle(R.string.Audio227554_activity_title);
    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setLayoutManager(new LinearLayoutManager(this));

    broadcastManager = LocalBroadcastManager.getInstance(this);
    IntentFilter filter = new IntentFilter(Audio227554_PlaylistManager.INTENT_PLAYLIST_LOADED);
    filter.addAction(Audio227554_PlaylistManager.INTENT_PLAYLIST_NOT_LOADED);
    filter.addAction(Audio227554_PlaylistManager.INTENT_PLAYLIST_EXPANDED);
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    // Registered for the whole life of the activity and unregistered only in onDestroy.
    broadcastManager.registerReceiver(playlistManagerReceiver, filter);

    // A saved list more than a day old is not loaded: it is expanded again.
    Intent load = Audio227554_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE);
    // putExtra replaces any maximum age that createLoadIntent put under the same key.
    load.putExtra(Audio227554_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 86400000L);
    startService(load);
  }

  @Override
  protected void onStart() {
    super.onStart();
    Intent intent = new Intent("com.lanvotix.alfiyahmp3full.soundboard.action.START", null, this,
        SoundboardService.class);
    intent.putExtra("com.lanvotix.alfiyahmp3full.extra.PLAYER_TYPE", 1);
    // Holds true only if the binding started, and onStop unbinds only in that case.
    audioServiceBound = bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
  }

  @Override
  protected void onStop() {
    super.onStop();
    if (audioServiceBound) {
      unbindService(audioConnection);
      audioServiceBound = false;
      // Cleared at once, so taps while the screen is stopped fail the null check in onItemClick.
      audioService = null;
    }
  }

  @Override
  protected void onDestroy() {
    broadcastManager.unregisterReceiver(playlistManagerReceiver);
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    super.onDestroy();
  }

  private final BroadcastReceiver playlistManagerReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      if (Audio227554_PlaylistManager.INTENT_PLAYLIST_NOT_LOADED.equals(intent.getAction())) {
        expandPlaylist();
      } else {
        showPlaylist(Audio227554_PlaylistManager.getCurrentPlaylist());
      }
    }
  };

  private final ServiceConnection audioConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
      audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
      // The list may have arrived before the connection; it is handed to the player now if the
      // player holds none.
      givePlaylistToPlayer();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      audioService = null;
    }
  };

  private void expandPlaylist() {
    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
    builder.key = "Audio227554/playlist_682093_673461_227554";
    builder.ownerClassName = getClass().getName();
    // The manager expands the playlist handed over here, with the tracks of the arrays named in
    // the intent, and saves it after.
    Audio227554_PlaylistManager.setCurrentPlaylist(builder.build());
    Intent intent = new Intent(Audio227554_PlaylistManager.ACTION_EXPAND, null, this,
        Audio227554_PlaylistManager.class);
    intent.putExtra(Audio227554_PlaylistManager.EXTRA_FILES_RES_ID, R.array.Audio227554_track_files);
    intent.putExtra(Audio227554_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.Audio227554_track_titles);
    intent.putExtra(Audio227554_PlaylistManager.EXTRA_PLAYLIST_DESCRIPTIONS_RES_ID,
        R.array.Audio227554_track_descriptions);
    intent.putExtra(Audio227554_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.Audio227554_track_types);
    intent.putExtra(Audio227554_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILE);
    intent.putExtra(Audio227554_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
    startService(intent);
  }

  private void showPlaylist(Playlist loaded) {
    playlist = loaded;
    // Each list gets a fresh adapter, not an update of the old one.
    recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio227554));
    givePlaylistToPlayer();
  }

  // A player that holds no list yet gets this one.
  private void givePlaylistToPlayer() {
    // A player that already holds a list, from this section or another, keeps it; only a tap
    // replaces it.
    if (audioService != null && playlist != null && audioService.getPlaylist() == null) {
      audioService.setPlaylist(playlist);
      audioService.playerType = 1;
    }
  }

  @Override
  public void onItemClick(int position) {
    if (audioService != null && playlist != null && playlist.isValidIndex(position)) {
      playlist.setCurrentIndex(position);
      audioService.setPlaylist(playlist);
      audioService.playerType = 1;
      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("com.lanvotix.alfiyahmp3full.extra.TRACK_INDEX", position);
      startService(intent);
      // Redraws the rows so the newly current track is marked.
      recyclerView.getAdapter().notifyDataSetChanged();
    }
  }

  @Override
  public void onCreateItemContextMenu(ContextMenu menu, int position) {
    if (playlist != null && playlist.isValidIndex(position)) {
      menu.setHeaderTitle(playlist.getItem(position).title);
      // The track's position is used as the item id, so onContextItemSelected knows which track
      // was chosen.
      menu.add(6, position, 0, R.string.audio_context_menu_track_info);
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    // Group 6 is track info; the item id is the track's position.
    if (item.getGroupId() == 6) {
      // With no playlist, null is passed and getTrackInfo ends in the no-track callback.
      getTrackInfo(playlist != null ? playlist.getItem(item.getItemId()) : null);
      return true;
    }
    return super.onContextItemSelected(item);
  }

  // Reads a stream's status, or the tags of an asset or a URL track, and shows them.
  private void getTrackInfo(AudioItem item) {
    // The progress dialog opens before any branch; showTrackInfo removes it when a stream's info
    // arrives.
    showDialog(DIALOG_GETTING_TRACK_INFO);
    if (item == null) {
      handler.post(new Audio227554$18(this));
    } else if (item.type.isLiveStream()) {
      StreamMetadataTask task = new StreamMetadataTask(new Audio227554$15(this, item));
      trackInfoTask = task;
      task.execute(item.uri);
    } else if (item.isAsset()) {
      try {
        // The asset path is the playlist folder, a slash and the item's uri; for example, folder
        // "audio" and uri "a.mp3" give "audio/a.mp3".
        AssetFileDescriptor file = getAssets().openFd(playlist.folder + '/' + item.uri);
        AssetMetadataTask task = new AssetMetadataTask(new Audio227554$16(this, item));
        trackInfoTask = task;
        task.execute(file);
      } catch (IOException e) {
        e.printStackTrace();
        handler.post(new Audio227554$17(this, item));
      }
    } else {
      UrlMetadataTask task = new UrlMetadataTask(new Audio227554$16(this, item));
      trackInfoTask = task;
      task.execute(item.uri);
    }
  }

  // Shows a stream's song and status; when they could not be read, its title and description.
  void showTrackInfo(AudioItem item, TrackMetadata info) {
    removeDialog(DIALOG_GETTING_TRACK_INFO);
    clearTrackInfo();
    String ls = System.getProperty("line.separator");
    infoTitle = item.title;
    infoShoutcast = "";
    // Compared by identity: the info counts as read unless it is the very object
    // TrackMetadata.empty() returns.
    if (info != TrackMetadata.empty()) {
      if (info.getStreamTitle().length() > 0) {
        // The song title goes under the track title after a blank line, e.g. "Radio" then an empty
        // line then "Song".
        infoTitle += ls + ls + info.getStreamTitle();
      }
      // A non-zero status reads as online; the listener counts and the bitrate follow, one per
      // line.
      infoShoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
          + ls + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
          + ls + getString(R.string.metadata_peak_listeners, info.peakListeners)
          + ls + getString(R.string.metadata_max_listeners, info.maxListeners)
          + ls + getString(R.string.metadata_bitrate, info.bitrate);
    }
    // A stream has no artist, album or year, so those rows are emptied and refreshInfoViews hides
    // them.
    infoArtist = "";
    infoAlbum = "";
    infoYear = "";
    infoDescription = item.description;
    // When the dialog already exists, showDialog reuses it, so its views are refreshed here; on
    // the first show the view is still null and onCreateDialog refreshes it after inflating.
    refreshInfoViews();
    showingInfo = true;
    updateInfoDisplay();
    showDialog(DIALOG_ABOUT_TRACK);
  }

  // The info has come: there is no fetch left to cancel.
  void clearTrackInfo() {
    trackInfoTask = null;
  }

  // Puts the info texts into the info dialog, hiding the rows that have none.
  void refreshInfoViews() {
    if (trackInfoView != null) {
      ((TextView) trackInfoView.findViewById(R.id.title_text)).setText(
          infoTitle != null && infoTitle.length() > 0 ? infoTitle : getString(R.string.track_has_no_title));
      showInfoRow(R.id.artist_heading, R.id.artist_line, R.id.artist_text, infoArtist);
      showInfoRow(R.id.album_heading, R.id.album_line, R.id.album_text, infoAlbum);
      showInfoRow(R.id.year_heading, R.id.year_line, R.id.year_text, infoYear);
      showInfoRow(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, infoShoutcast);
      showInfoRow(R.id.description_heading, R.id.description_line, R.id.description_text, infoDescription);
    }
  }

  private void showInfoRow(int headingId, int lineId, int textId, String text) {
    // A null or empty text hides the heading, the divider line and the text together, so no empty
    // row is left.
    int visibility = text != null && text.length() > 0 ? View.VISIBLE : View.GONE;
    trackInfoView.findViewById(headingId).setVisibility(visibility);
    trackInfoView.findViewById(lineId).setVisibility(visibility);
    TextView textView = (TextView) trackInfoView.findViewById(textId);
    textView.setText(text);
    textView.setVisibility(visibility);
  }

  // A track's info is shown from its top.
  void updateInfoDisplay() {
    if (trackInfoView != null) {
      trackInfoView.scrollTo(0, 0);
    }
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    switch (id) {
      case DIALOG_ABOUT_TRACK:
        // Inflated only when the dialog is first created, since showDialog reuses the dialog and
        // this id is never removed.
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        refreshInfoViews();
        return new AlertDialog.Builder(this).setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, null).create();
      case DIALOG_GETTING_TRACK_INFO:
        ProgressDialog dialog = new ProgressDialog(this);
        dialog.setMessage(getString(R.string.getting_track_info));
        dialog.setIndeterminate(true);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialogInterface) {
            // The fetch is stopped, so its info dialog does not open after all.
            if (trackInfoTask != null) {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
            }
            // Removed, not just dismissed, so the next fetch builds a fresh progress dialog with
            // this listener.
            removeDialog(DIALOG_GETTING_TRACK_INFO);
          }
        });
        return dialog;
      default:
        return super.onCreateDialog(id);
    }
  }
}
