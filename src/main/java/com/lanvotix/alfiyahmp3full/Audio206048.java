/*
 * Runs one audio playlist screen: it builds or loads the track list, shows it in a RecyclerView,
 * and drives playback through a bound AudioService while a bound AudioCacheService keeps per-track
 * cache records. onStart binds both services and registers three local broadcast receivers, and
 * onStop undoes all of it; in between, service callbacks and receivers update the seek bar, times,
 * title, play/pause buttons and list rows. Loading, expanding and saving the playlist go out as
 * intents to Audio206048_PlaylistManager, whose result broadcasts come back to
 * PlaylistManagerReceiver. Shuffle and repeat modes persist in shared preferences and are copied
 * onto both the local and the service playlist. Context-menu actions set tracks as ringtones,
 * share them, show track-info dialogs or manage cached downloads.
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

/**
 * Acts as its own click listener for the player buttons and as the adapter's item-click and
 * context-menu listener, so row taps and long presses arrive in onItemClick and
 * onCreateItemContextMenu below.
 */
public class Audio206048 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Request code passed to startActivityForResult for the system write-settings screen;
	 * onActivityResult checks for it before retrying a pending ringtone, notification or alarm
	 * request.
	 */
	private static final int PENDING_WRITE_SETTINGS = 50;

	/**
	 * Ids for the managed dialogs: the track-info dialog and the progress dialog shown while its
	 * data is fetched. onCreateDialog builds each once, and onPrepareDialog fills it or starts
	 * work each time it is shown.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Context-menu group ids. Each entry added in onCreateItemContextMenu uses the group for the
	 * action and the track index as its item id, so onContextItemSelected gets both from one
	 * MenuItem.
	 */
	private static final int CONTEXT_MENU_GROUP_ID_SET_RINGTONE = 1;
	private static final int CONTEXT_MENU_GROUP_ID_SET_NOTIFICATION_SOUND = 2;
	private static final int CONTEXT_MENU_GROUP_ID_SET_ALARM_SOUND = 3;
	private static final int CONTEXT_MENU_GROUP_ID_SHARE = 4;
	private static final int CONTEXT_MENU_GROUP_ID_INFO = 6;

	/**
	 * Result actions broadcast by the playlist manager and matched in PlaylistManagerReceiver.
	 * onStart registers the same strings written out literally, so a change here needs the same
	 * change in its filter.
	 */
	private static final String INTENT_ACTION_PLAYLIST_BROADCAST_LOADED = "com.lanvotix.alfiyahmp3full.Audio206048.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String INTENT_ACTION_PLAYLIST_BROADCAST_NOT_LOADED = "com.lanvotix.alfiyahmp3full.Audio206048.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String INTENT_ACTION_PLAYLIST_BROADCAST_EXPANDED = "com.lanvotix.alfiyahmp3full.Audio206048.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String INTENT_ACTION_PLAYLIST_BROADCAST_SAVED = "com.lanvotix.alfiyahmp3full.Audio206048.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String INTENT_ACTION_PLAYLIST_BROADCAST_ERROR = "com.lanvotix.alfiyahmp3full.Audio206048.PlaylistManager.broadcast.ERROR";

	private static boolean sRetained = true;

	private static AndromoActivity.ParentReachabilityChecker parentReachabilityChecker = new AndromoActivity.ParentReachabilityChecker();

	private Playlist playlist;
	private int toolbarColor;
	private PendingTask pendingTask;
	private CacheSyncTask cacheSyncTask;
	private boolean playlistExpandable;
	/**
	 * Set when the refresh spinner was requested before the options menu existed.
	 * onCreateOptionsMenu reads it and expands the refresh item at that point. It is saved across
	 * recreation.
	 */
	private boolean startProgressWhenActionReady;
	/**
	 * True when the playlist can be expanded. It makes onCreateOptionsMenu keep the refresh item;
	 * otherwise that item is removed from the menu.
	 */
	private boolean needRefreshAction;
	private boolean retainingInstance;
	/**
	 * True while the track-info dialog is open. It is saved across recreation and keeps
	 * onPrepareDialog from filling the view when no info is meant to be shown. In onCreate it also
	 * makes the playlist load use a maximum age of zero.
	 */
	boolean showingTrackInfo;
	/**
	 * Set on a fresh launch that did not come from a notification. The first place that finds both
	 * the playlist and the service starts track 0 if the player is idle, then clears this flag.
	 */
	private boolean autoPlayPending;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	/**
	 * Last text given to setTrackTitle. It is kept even when the title view is missing, so it can
	 * be saved and restored. It is also compared with the "no track" string to decide whether a
	 * title should be replaced.
	 */
	private String statusText;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	private AudioService audioService;
	private Runnable progressRunnable;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	private View trackInfoView;
	/**
	 * Track-info dialog contents. fillTrackInfo fills them, onSaveInstanceState saves them and
	 * onCreate restores them, so onPrepareDialog can redraw the dialog after recreation;
	 * trackInfoScrollY carries the scroll offset.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched. It is set before the progress dialog is shown, and
	 * onPrepareDialog reads it to start the fetch. showTrackInfo, the cancel listener, the asset
	 * failure path and onDestroy clear it.
	 */
	AudioItem gettingTrackInfo;
	/**
	 * Running metadata task, kept so the progress dialog's cancel listener and onDestroy can
	 * cancel it.
	 */
	TrackInfoTask infoTask;
	/**
	 * Last live-stream URI whose metadata request came back empty. isNewHtml compares against it
	 * before a new stream fetch is started.
	 */
	volatile String lastBad7Html;
	int appIconResource = -1;
	/**
	 * Ringtone type (1, 2 or 3) and track index held while a permission prompt or the settings
	 * screen is open. -1 in both means nothing is pending, and each outcome resets them to -1.
	 */
	private int pendingRingtoneType = -1;
	private int pendingTrackIndex = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	private int activeColor = -536870913;
	private int inactiveColor = -536870913;
	/**
	 * serviceBound is set in the player connection callback, and serviceBinding as soon as
	 * bindService is called. onStart checks both so a bind still in progress is not repeated, and
	 * onStop clears both after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = false;
	private boolean shareMenuEnabled = false;
	private boolean blinkOn = false;
	private boolean audioCacheBound;
	private BlinkTimer blinkTimer;
	private AudioCacheService audioCacheService;
	/**
	 * Created together with the activity, so runnables posted to it run on the main thread where
	 * dialogs may be shown.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, -1 when absent. It is used
	 * once, by the service connection or by refreshList, whichever first finds both the playlist
	 * and the service.
	 */
	private int autoPlayTrack = -1;
	private MenuItem refreshItem;

	/**
	 * Connection to the player service. On connect it makes the activity and the service share one
	 * playlist, applies any pending auto-play and refreshes the player controls.
	 */
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service)
		{
			audioService = ((AudioService)((ServiceBinder)service).serviceReference.get());
			serviceBound = true;

			updatePlayerState();

			// A pause that is already in effect when the bind completes gets the blinking time as
			// well, just as the receiver's Paused case would give it.
			if ((audioService != null) && (isServicePlaylist()) &&
					(audioService.getState() == AudioService.PlaybackState.Paused) &&
					(blinkTimer != null)) {
				blinkTimer.start();
			}

			if ((playlist != null) && (audioService != null))
			{
				Playlist activePlaylist = audioService.getPlaylist();

				// If the service already holds a non-empty playlist with the same identity, the
				// activity adopts the service's instance, so both share the current index and
				// modes. If the service has no playlist or an empty one, it is given this
				// activity's playlist instead. A different non-empty playlist is left alone.
				if ((activePlaylist != null) && (activePlaylist.size() != 0))
				{
					if (playlist.isSamePlaylist(activePlaylist))
					{
						playlist = activePlaylist;

						audioService.playerType = 0;
						audioService.setAutoPlay(false);

						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(activePlaylist);
						}
					}
				}
				else
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 0;
					audioService.setAutoPlay(false);
				}

				// Auto-play starts only when the player is stopped, or paused on another playlist.
				// Example: the service is paused on this playlist and autoPlayTrack is 3, so
				// needPlay is false, nothing restarts, and autoPlayTrack still resets to -1. If
				// the service is stopped, track 3 plays.
				boolean wasPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
				boolean needPlay = (audioService.isStopped()) || ((audioService.isPaused()) && (!wasPlaying));
				if (autoPlayTrack >= 0) {
					if (needPlay)
						playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					if (needPlay)
						playTrack(0);
					autoPlayPending = false;
				}
			}

			// The icons follow the modes stored in preferences, which getShuffleMode and
			// getRepeatMode read first.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			serviceBound = false;
		}
	};

	/**
	 * Connection to the cache service. On connect it calls switchCache with the common cache file
	 * name and then loadCache with this screen's own file, in that order. Disconnecting also drops
	 * pendingTask.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service)
		{
			audioCacheService = ((AudioCacheService)((ServiceBinder)service).serviceReference.get());
			audioCacheBound = true;

			audioCacheService.switchCache("audio_cache.dat");
			audioCacheService.loadCache("Audio206048_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			audioCacheBound = false;
			pendingTask = null;
		}
	};

	/**
	 * Both runnables are created here because they read and update activity fields. blinkTimer
	 * drives the blinking time while paused, and progressRunnable drives the seek bar while
	 * playing.
	 */
	public Audio206048()
	{
		this.blinkTimer = new BlinkTimer(new Runnable()
		{
			@Override
			public final void run() {
				if (currentTimeView != null) {
					// Each tick flips the current-time view between visible (0) and invisible (4),
					// so the time blinks at the timer's rate. stopBlinking leaves it visible
					// again.
					currentTimeView.setVisibility(blinkOn ? 0 : 4);
					blinkOn = (!blinkOn);
				}
			}
		});
		this.progressRunnable = new Runnable()
		{
			@Override
			public final void run() {
				// Reschedules itself every 1000 ms only while the service reports playing, so it
				// ends by itself on pause or stop. updatePlayerState posts it again when playback
				// is active. A position of -1 shows 0:00.
				if (audioService != null) {
					if (seekBar != null) {
						int position = audioService.getPosition();
						if (position != -1) {
							seekBar.setProgress(position);
							setCurrentTime(TimeFormatter.format(position));
						} else {
							seekBar.setProgress(position);
							setCurrentTime("0:00");
						}
						if (audioService.isPlaying())
							seekBar.postDelayed(progressRunnable, 1000L);
					}
				}
			}
		};
	}

	/**
	 * Maps player broadcasts onto the control bar. State changes set the buttons, blinking, seek
	 * bar and title; position updates move the seek bar; text changes set the title; errors put
	 * the message in the title area.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// 如果服务没有在播放此播放列表，就什么也不做
			if (isServicePlaylist() == false) {
				return;
			}

			if ("com.lanvotix.alfiyahmp3full.broadcast.STATE_CHANGED".equals(action))
			{
				String stateName = intent.getStringExtra("com.lanvotix.alfiyahmp3full.extra.STATE");
				intent.getIntExtra("com.lanvotix.alfiyahmp3full.extra.PLAYER_TYPE", 0);
				switch (AudioService.PlaybackState.valueOf(stateName))
				{
					// A track being prepared resets progress to 0:00 and already shows the pause
					// button.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					// Playing re-reads duration, position and title from the service, which also
					// restarts the once-per-second progress updates.
					case Playing:
						updatePlayerState();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						if (blinkTimer != null) {
							blinkTimer.start();
						}
						break;
					case Stopped:
						// onStop clears seekBar, so it is looked up again before being reset to 0.
						if (seekBar == null) {
							seekBar = ((SeekBar)findViewById(R.id.seekbar));
						}
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						stopBlinking();
						// A stopped player leaves the title blank instead of keeping the last
						// track name; a title that already shows the "no track" text is left as it
						// is.
						if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
							setTrackTitle("");
						}
						break;
					default:
						break;
				}

				// The list is redrawn after every state change so its rows reflect the new player
				// state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

			}
			else if ("com.lanvotix.alfiyahmp3full.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null) {
					int position = intent.getIntExtra("com.lanvotix.alfiyahmp3full.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
			}
			else if ("com.lanvotix.alfiyahmp3full.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlaying = intent.getStringExtra("com.lanvotix.alfiyahmp3full.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the "no track" string. Non-empty text is still blanked while
				// the player is stopped and the title shows something else, which matches the
				// Stopped case above.
				if ((nowPlaying == null) || (nowPlaying.length() == 0)) {
					nowPlaying = getString(R.string.no_track);
				} else {
					if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped) && (statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
						nowPlaying = "";
					}
				}
				setTrackTitle(nowPlaying);
			}
			else if ("com.lanvotix.alfiyahmp3full.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.lanvotix.alfiyahmp3full.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.lanvotix.alfiyahmp3full.extra.ERROR_MESSAGE");
				if (errorMessage != null)
					setTrackTitle(errorMessage);
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!"com.lanvotix.alfiyahmp3full.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.lanvotix.alfiyahmp3full.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Handles playlist-manager results. A load or an expansion swaps in the manager's current
	 * playlist while keeping the stored modes; a failed load falls back to expanding; an expansion
	 * error stops the refresh spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (Audio206048.INTENT_ACTION_PLAYLIST_BROADCAST_LOADED.equals(action)) {
				// wasPlaying is true when the service has no playlist or holds one with the same
				// identity, and only then is the service switched to the new instance. With no
				// service it is false.
				boolean wasPlaying = audioService == null ? false : (audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist));
				// The modes are read before the swap, so the stored shuffle and repeat choice
				// carries over onto the freshly loaded playlist.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist todaysPlaylist = Audio206048_PlaylistManager.getCurrentPlaylist();

				if (todaysPlaylist != null) {
					playlist = todaysPlaylist;

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					// The loaded playlist, now carrying the current modes, is saved back through
					// the manager.
					savePlaylistFile();

					if (wasPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 0;
					}

					updatePlayerState();

					if ((audioService != null) && (isServicePlaylist()) &&
							(audioService.getState() == AudioService.PlaybackState.Paused) &&
							(blinkTimer != null))
						blinkTimer.start();
				}
			}
			else if (Audio206048.INTENT_ACTION_PLAYLIST_BROADCAST_NOT_LOADED.equals(action)) {
				// Nothing could be loaded, so the playlist is rebuilt by expansion; the resulting
				// EXPANDED broadcast comes back to this receiver.
				expandPlaylist();
			} else if (Audio206048.INTENT_ACTION_PLAYLIST_BROADCAST_EXPANDED.equals(action)) {
				boolean wasPlaying = audioService == null ? false : (audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist todaysPlaylist = Audio206048_PlaylistManager.getCurrentPlaylist();

				if (todaysPlaylist != null) {
					playlist = todaysPlaylist;

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					if (wasPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 0;
					}
				}
				// The spinner stops whether or not the manager had a playlist to return.
				hideRefreshProgress();
			} else if (Audio206048.INTENT_ACTION_PLAYLIST_BROADCAST_SAVED.equals(action)) {
			} else if (Audio206048.INTENT_ACTION_PLAYLIST_BROADCAST_ERROR.equals(action)) {
				String playlistStatus = intent.getStringExtra("com.lanvotix.alfiyahmp3full.PlaylistManager.extra.STATUS");

				// Only an expansion error needs handling here, because only expandPlaylist starts
				// the refresh spinner.
				if (playlistStatus != null)
					switch (PlaylistStatus.valueOf(playlistStatus)) {
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							hideRefreshProgress();
							break;
						default:
							break;
					}
			}
		}
	}

	/**
	 * Background pass that reconciles the cache service's records with the files on disk and with
	 * the player's state for each playlist track. It returns whether anything changed, so
	 * onPostExecute can redraw the list. It reads all state through activity, which must be set
	 * before execute, and it checks for cancellation between tracks; onStop cancels it.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Audio206048 activity;

		@Override
		protected final Object doInBackground(Object[] voids)
		{
			Playlist currentPlaylist = activity.playlist;
			boolean changed = false;

			if ((currentPlaylist != null) && (activity.audioCacheService != null))
			{
				// A cached file counts as present only when NetworkState.isAvailable() is true,
				// the record has a non-empty file name and that file exists under the cache
				// service's path.
				boolean wifiNetworkOnly = NetworkState.isAvailable();
				boolean autoDownload = NetworkState.isConnected();

				if (activity.audioService != null) {
					boolean trackAtAudioService = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// For tracks of another playlist the empty item is used, so no track matches
					// the player's item.
					AudioItem audioServiceItem = trackAtAudioService ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int trackCount = activity.playlist.size();
					changed = false;
					for (int i = 0; (i < trackCount) && (!isCancelled()); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String cacheUrl = item.uri;
							boolean matchesAudioServiceItem = item.matches(audioServiceItem);

							if (activity.audioCacheService.hasItem(cacheUrl))
							{
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(cacheUrl);
								// A record marked available whose file is gone is marked
								// unavailable. A DOWNLOADED record not yet marked available
								// becomes available when its file is found, or is reset to NONE
								// when it is not.
								if (cacheItem.available)
								{
									boolean fileAvailable = (wifiNetworkOnly) && (activity.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) && (new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists());

									if (!fileAvailable) {
										activity.audioCacheService.setAvailable(cacheUrl, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean fileAvailable = (wifiNetworkOnly) && (activity.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) && (new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists());

									if (fileAvailable) {
										activity.audioCacheService.setAvailable(cacheUrl, true);
									}
									else {
										activity.audioCacheService.setStatus(cacheUrl, CacheItem.CacheState.NONE);
									}

									changed = true;
								}

								CacheItem.CacheState state = cacheItem.state;

								// When NetworkState.isConnected() is true, queued tracks that are
								// downloadable and not live streams go to the download queue.
								// Otherwise a track still marked PLAYING or STREAMING that is not
								// the player's current item is set to STOPPED.
								if ((autoDownload) && (state == CacheItem.CacheState.QUEUED)) {
									if ((item.isDownloadable()) && (!item.type.isLiveStream())) {
										activity.audioCacheService.enqueueDownload(item.uri);
									}
								}
								else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) &&
										((!trackAtAudioService) || (!matchesAudioServiceItem))) {
									activity.audioCacheService.setStatus(cacheUrl, CacheItem.CacheState.STOPPED);
									changed = true;
								}

							}

							// The player's current track is marked STREAMING or PLAYING while it
							// plays, depending on isStreaming, or PAUSED while it is paused; a
							// stopped player changes nothing here.
							if ((trackAtAudioService) && (matchesAudioServiceItem)) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming())
										activity.audioCacheService.setStatus(cacheUrl, CacheItem.CacheState.STREAMING);
									else
										activity.audioCacheService.setStatus(cacheUrl, CacheItem.CacheState.PLAYING);
									changed = true;
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setStatus(cacheUrl, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without a player service only file availability is reconciled, by the same
					// rules as above; records that need no change are skipped with continue.
					int trackCount = activity.playlist.size();
					changed = false;
					for (int i = 0; (i < trackCount) && (!isCancelled()); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String cachePath = item.uri;
							if (activity.audioCacheService.hasItem(cachePath))
							{
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(cachePath);
								boolean cacheFileValid;
								if (cacheItem.available)
								{
									cacheFileValid = (wifiNetworkOnly) && (activity.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) && (new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists());

									if (cacheFileValid) {
										continue;
									}
									activity.audioCacheService.setAvailable(cachePath, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									cacheFileValid = (wifiNetworkOnly) && (activity.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) && (new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists());

									if (cacheFileValid) {
										activity.audioCacheService.setAvailable(cachePath, true);
									}
									else {
										activity.audioCacheService.setStatus(cachePath, CacheItem.CacheState.NONE);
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

			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean changed = (Boolean)result;

			// The list is redrawn only for a finished, uncancelled pass that changed at least one
			// record.
			if ((!isCancelled()) && (changed) && (activity.recyclerView != null)) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	// 活动内容
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	// 标题
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio206048_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	// 工具栏
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isParentReachable() {
		return parentReachabilityChecker.isReachable(this, "material");
	}

	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	// 播放列表
	private void refreshList()
	{
		// 检查recyclerView是否为null,如果是null,则直接返回,不做任何处理。
		if (recyclerView == null)
			return;
		// 检查recyclerView的适配器是否为null,如果是null,则创建一个新的PlaylistAdapter对象,并将其设置为recyclerView的适配器。
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(
					this,
					this,
					this,
					playlist,
					R.layout.audio_list_row_audio206048));
		}

		// 如果recyclerView的适配器已经存在,则获取该适配器,并调用setPlaylist方法刷新适配器的数据。
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// After the adapter shows the playlist, the list scrolls to the row that savePlaylistPrefs
		// stored as "listIndex" in this activity's own preferences, or to row 0 when none is
		// stored.
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

		if (prefs != null) {
			int scrollPosition = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(scrollPosition);
			}

		}

		// Pending auto-play is applied here once both the playlist and the service exist, by the
		// same rule as the service connection: play only if the player is stopped, or paused on
		// another playlist. An explicit autoPlayTrack takes priority over the start-at-track-0
		// request, and both are cleared once handled.
		if ((playlist != null) && (audioService != null))
		{
			if (autoPlayTrack >= 0) {
				boolean wasPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
				if ((audioService.isStopped()) || ((audioService.isPaused()) && (!wasPlaying))) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else {
				if (autoPlayPending) {
					boolean wasPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
					if ((audioService.isStopped()) || ((audioService.isPaused()) && (!wasPlaying)))
						playTrack(0);
				} else {
					return;
				}
			}
			autoPlayPending = false;
		}
	}

	/**
	 * statusText is updated before the view lookup, so the text is kept even when the layout has
	 * no title view yet.
	 */
	private void setTrackTitle(String title)
	{
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = ((TextView)findViewById(R.id.track_title));
		}
		if (trackTitleView != null)
			trackTitleView.setText(title);
	}

	private void setCurrentTime(String time)
	{
		if (currentTimeView == null) {
			currentTimeView = ((TextView)findViewById(R.id.time_current));
		}

		if (currentTimeView != null)
			currentTimeView.setText(time);
	}

	private void setTotalTime(String time)
	{
		if (totalTimeView == null) {
			totalTimeView = ((TextView)findViewById(R.id.time_total));
		}
		if (totalTimeView != null)
			totalTimeView.setText(time);
	}

	/**
	 * Moves the playlist cursor, then hands the playlist to the service and starts playback of
	 * that index by intent. Nothing starts when the adapter has no item at the index or the
	 * service is not bound yet.
	 */
	private void playTrack(int index)
	{
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem)adapter.getItem(index) : null;
		if ((item != null) && (audioService != null)) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 0;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.lanvotix.alfiyahmp3full.extra.TRACK_INDEX", index);
			startService(intent);

			// The cached title view is dropped so the next setTrackTitle looks it up again. If the
			// service is not bound, the same play intent is used to bind and the connection
			// callback refreshes the controls; otherwise they are refreshed right away.
			trackTitleView = null;
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				updatePlayerState();
			}
		}
	}

	/**
	 * Rebuilds the playlist from the resource arrays. A builder with this screen's key and the
	 * stored modes becomes the manager's current playlist, then the EXPAND action names the file,
	 * title, description and type arrays and asks for a save afterwards. The refresh spinner runs
	 * until the EXPANDED or error broadcast arrives.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.lanvotix.alfiyahmp3full.Audio206048.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio206048_PlaylistManager.class);

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.key = "Audio206048/playlist_682093_673461_206048";
		builder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();

		builder.ownerClassName = getClass().getName();

		Audio206048_PlaylistManager.setCurrentPlaylist(builder.build());

		intent.putExtra("com.lanvotix.alfiyahmp3full.PlaylistManager.extra.FILES_RES_ID", R.array.Audio206048_track_files);
		intent.putExtra("com.lanvotix.alfiyahmp3full.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio206048_track_titles);
		intent.putExtra("com.lanvotix.alfiyahmp3full.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio206048_track_descriptions);
		intent.putExtra("com.lanvotix.alfiyahmp3full.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio206048_track_types);
		intent.putExtra("com.lanvotix.alfiyahmp3full.PlaylistManager.extra.FILENAME", "Audio206048_playlist.json");
		intent.putExtra("com.lanvotix.alfiyahmp3full.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		showRefreshProgress();
	}

	// 获取文本
	private String getNowPlayingText(AudioItem item)
	{
		// Builds the title plus an optional parenthesised list of album, artist and year, then the
		// URI for remote items, and wraps the result in the listening_to string. Example: title
		// Song, no album, artist Ann, year 1999 and remote uri u give "Song (Ann, 1999) u". With
		// no title the URI alone is used.
		String text = "";

		if (item != null) {
			if ((item.title != null) && (item.title.length() > 0)) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;

				boolean hasAlbum = (album != null) && (album.length() > 0);
				boolean hasArtist = (artist != null) && (artist.length() > 0);
				boolean hasYear = (year != null) && (year.length() > 0);

				text = item.title;

				if ((hasAlbum) || (hasArtist) || (hasYear)) {
					text = text + " (";

					if (hasAlbum) {
						text = text + album;
						if (hasArtist) {
							text = text + ", " + artist;
						}
						if (hasYear) {
							text = text + ", " + year;
						}
					} else if (hasArtist) {
						text = text + artist;
						if (hasYear) {
							text = text + ", " + year;
						}
					} else if (hasYear) {
						text = text + year;
					}
					text = text + ")";
				}

				if (item.isRemote()) {
					if (text.length() > 0) {
						text = text + " ";
					}
					text = text + item.uri;
				}

			}
			else if ((item.uri != null) && (item.uri.length() > 0)) {
				text = item.uri;
			}
		}
		return getString(R.string.listening_to, new Object[] { text });
	}

	/**
	 * Applies a ringtone type once storage permission is granted. Menu types 1, 2 and 3 map to
	 * saveTrackAs types 1, 2 and 4, the values getTypeLabel accepts. The permission request code
	 * is the menu type, so onRequestPermissionsResult can repeat the same mapping.
	 */
	private void setTrackAs(int type, int index)
	{
		pendingRingtoneType = type;
		pendingTrackIndex = index;

		// Any result other than 0 (PERMISSION_GRANTED) means the permission is missing. A
		// rationale dialog is shown first when the system asks for one; otherwise the request goes
		// straight out.
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				String message = getString(R.string.file_save_permission_request);
				showPermissionDialog(message, new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						// Both buttons share this listener: OK requests the permission, and every
						// other button clears the pending request, as does cancelling the dialog.
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio206048.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingRingtoneType);
								break;
							default:
								pendingRingtoneType = -1;
								pendingTrackIndex = -1;
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								pendingRingtoneType = -1;
								pendingTrackIndex = -1;
						}
					} }
						, new DialogInterface.OnCancelListener()
						{
							@Override
							public final void onCancel(DialogInterface dialog) {
								pendingRingtoneType = -1;
								pendingTrackIndex = -1;
							}
						});
			} else {
				ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, type);
			}
		}
		else
		{
			switch (type) {
				case 1:
					saveTrackAs(index, 1);
					break;
				case 2:
					saveTrackAs(index, 2);
					break;
				case 3:
					saveTrackAs(index, 4);
			}

			// The request is finished at this point, so the pending fields go back to -1.
			pendingRingtoneType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Stores the request and asks the user to open the system write-settings screen for this
	 * package; the answer arrives in onActivityResult under PENDING_WRITE_SETTINGS. Declining or
	 * cancelling clears the pending request.
	 */
	private void requestWriteSettings(int type, int index)
	{
		pendingRingtoneType = type;
		pendingTrackIndex = index;

		String message = getString(R.string.write_settings_permission_request);
		showPermissionDialog(message, new DialogInterface.OnClickListener()
		{
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_NEGATIVE:
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
						break;
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						intent.setData(Uri.parse("package:com.lanvotix.alfiyahmp3full"));
						startActivityForResult(intent, PENDING_WRITE_SETTINGS);
						break;
					default:
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
				}
			} }
				, new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	/**
	 * Checks run in order: external storage must be mounted, the playlist must exist, the index
	 * must be valid, the track must not be a live stream, and type 1 needs a phone. Only then are
	 * the item, the playlist folder and the type sent to SetRingtoneService; each failure shows
	 * its own toast.
	 */
	private void saveTrackAs(int index, int type)
	{
		if ("mounted".equals(Environment.getExternalStorageState()))
		{
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
				if (item != null)
				{
					if (item.type.isLiveStream()) {
						String message = getString(R.string.unable_to_set_live_stream, new Object[] { getTypeLabel(type) });

						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					}
					else if ((!hasPhone()) &&
							(type == 1)) {
						String message = getString(R.string.unable_to_set_ringtone_on_wifi);

						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					}
					else
					{
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.lanvotix.alfiyahmp3full.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.lanvotix.alfiyahmp3full.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.lanvotix.alfiyahmp3full.SetRingtoneService.RINGTONE_TYPE", type);

						startService(intent);
					}
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			String message = getString(R.string.unable_to_set_no_external_storage, new Object[] { getTypeLabel(type) });

			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}

	// 播放列表管理
	private void loadPlaylist(long maxAge) {
		// Asks the manager to load the saved playlist file, passing maxAge through as
		// MAX_AGE_MILLISECS. The outcome returns to PlaylistManagerReceiver as a LOADED or
		// NOT_LOADED broadcast.
		Intent intent = new Intent("com.lanvotix.alfiyahmp3full.Audio206048.PlaylistManager.action.LOAD", null, this, Audio206048_PlaylistManager.class);
		intent.putExtra("com.lanvotix.alfiyahmp3full.PlaylistManager.extra.FILENAME", "Audio206048_playlist.json");
		intent.putExtra("com.lanvotix.alfiyahmp3full.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Fills the dialog fields from the item and the optional stream metadata. A non-empty stream
	 * title is appended after a blank line, and the metadata text lists online status, current
	 * listeners, peak, maximum and bitrate, one per line. Artist, album and year are blanked here,
	 * so those sections stay hidden.
	 */
	private void fillTrackInfo(AudioItem item, TrackMetadata metadata)
	{
		String shoutcast;
		// The metadata is compared by reference with TrackMetadata.empty(); any other non-null
		// object is treated as real stream data.
		if ((metadata != null) && (metadata != TrackMetadata.empty())) {
			String property = System.getProperty("line.separator");
			trackInfoTitle = metadata.getStreamTitle().length() > 0 ? item.title + property + property + metadata.getStreamTitle() : item.title;
			shoutcast = new StringBuilder()
					.append(getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(property)
					.append(getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(property)
					.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners))).append(property)
					.append(getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners))).append(property)
					.append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate))).toString();
		} else {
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
	 * Called from the task listeners with the result. The task fields are cleared at once, while
	 * the dialog work is posted to the handler: the progress dialog is removed, the fields are
	 * filled and the info dialog is shown, in that order.
	 */
	private void showTrackInfo(final AudioItem item, final TrackMetadata metadata)
	{
		infoTask = null;
		gettingTrackInfo = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					fillTrackInfo(item, metadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Moves the service onto newPlaylist while keeping the track it plays. When the service's
	 * playlist differs from the activity's but has the same identity as newPlaylist, the current
	 * index is carried over: the old index if it still points at the service's current item,
	 * otherwise that item's position in newPlaylist, looked up by item and then by URI. A service
	 * playlist of another identity is left untouched.
	 */
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if ((audioService != null) && (newPlaylist != null)) {
			Playlist activePlaylist = audioService.getPlaylist();
			if (activePlaylist != null) {
				Playlist.prepare();
				if (!activePlaylist.matches(playlist)) {
					if (!activePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int trackIndex = activePlaylist.getCurrentIndex();
					if ((trackIndex == -1) || (!AudioItem.areSame(activePlaylist.getItem(trackIndex), audioService.getCurrentItem()))) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							trackIndex = newPlaylist.indexOf(currentItem);
							if (trackIndex == -1) {
								trackIndex = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							trackIndex = -1;
						}
					}
					// Example: the service plays an item that newPlaylist holds at index 2 by URI,
					// so index 2 becomes current. When isValidIndex rejects the result,
					// newPlaylist keeps its own index.
					if (newPlaylist.isValidIndex(trackIndex)) {
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 0;
		}
	}

	/**
	 * Writes the mode to the local playlist, to the service's playlist and to the shared
	 * preferences, updates the icon, and shows msg when it is not empty; the options-menu paths
	 * pass null to skip the toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String msg) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}
		Playlist activePlaylist = audioService != null ? audioService.getPlaylist() : null;

		if (activePlaylist != null) {
			activePlaylist.shuffleMode = mode;
		}

		updateShuffleIcon(mode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// Shuffle and repeat modes live in the shared
				// "com.lanvotix.alfiyahmp3full.AudioActivity" file rather than per-activity
				// preferences. Every screen that opens that file sees the same modes.
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if ((msg != null) && (msg.length() > 0))
			showToast(msg);
	}

	/**
	 * Works like setShuffleMode, except that the service receives the mode through setRepeatMode
	 * rather than as a field on its playlist.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String msg)
	{
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIcon(mode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if ((msg != null) && (msg.length() > 0))
			showToast(msg);
	}

	/**
	 * The stored name decides the mode, and SEQUENTIAL is used when none is stored; a stored name
	 * with no matching constant makes valueOf throw. The playlist, service and default fallbacks
	 * are used only when getPrefs returns null.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		SharedPreferences prefs = getPrefs();

		Playlist.ShuffleMode mode = prefs != null ?
				Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) :
				null;

		if (mode == null) {
			if (playlist != null)
				mode = playlist.shuffleMode;
			else if (audioService != null)
				mode = audioService.getShuffleMode();
			else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * Same lookup as getShuffleMode for the repeat mode, with OFF as the default.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		SharedPreferences prefs = getPrefs();

		Playlist.RepeatMode mode = prefs != null ?
				Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) :
				null;

		if (mode == null) {
			if (playlist != null)
				mode = playlist.repeatMode;
			else if (audioService != null)
				mode = audioService.getRepeatMode();
			else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	private SharedPreferences getPrefs()
	{
		return getSharedPreferences("com.lanvotix.alfiyahmp3full.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * SHUFFLE only retints the current drawable with the active color; every other mode also
	 * resets the drawable and uses the inactive color.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode) {
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);

		if (shuffleButton != null)
			switch (mode) {
				case SHUFFLE:
					shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				case SEQUENTIAL:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
	}

	/**
	 * ONE_TRACK and ALL_TRACKS use their own drawables with the active color; OFF and any other
	 * mode use the plain repeat drawable with the inactive color.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);

		if (repeatIcon != null)
			switch (mode) {
				case ONE_TRACK:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					int colorPrimary = ThemeUtils.resolveColor(this, R.attr.colorPrimary);

					repeatIcon.setColorFilter(colorPrimary);
					repeatIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				case OFF:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
			}
	}

	// 播放列表
	private void savePlaylistFile() {
		// Hands the playlist to the manager as its current playlist, then starts the SAVE action
		// with the same file name that loadPlaylist and expandPlaylist use.
		Intent intent = new Intent("com.lanvotix.alfiyahmp3full.Audio206048.PlaylistManager.action.SAVE", null, this, Audio206048_PlaylistManager.class);
		intent.putExtra("com.lanvotix.alfiyahmp3full.PlaylistManager.extra.FILENAME", "Audio206048_playlist.json");
		Audio206048_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Stores the first fully visible row as "listIndex", which refreshList scrolls back to, using
	 * 0 when no row is fully visible. It also stores the current track index, both in this
	 * activity's own preferences.
	 */
	private void savePlaylistPrefs()
	{
		if (layoutManager != null) {
			int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisible == -1) {
				firstVisible = 0;
			}

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisible);
					if (playlist != null) {
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * The pause button shows, and the play button hides, only when show is true and the service
	 * plays this playlist; in every other case play shows.
	 */
	private void updatePlayPauseButtons(boolean show)
	{
		boolean isPlaying = (show) && (isServicePlaylist());
		if (playButton == null) {
			playButton = ((ImageButton)findViewById(R.id.play));
		}
		if (playButton != null)
			if (isPlaying)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		if (pauseButton == null) {
			pauseButton = ((ImageButton)findViewById(R.id.pause));
		}
		if (pauseButton != null)
			if (isPlaying)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
	}

	/**
	 * Most player actions check this first: the service must be bound and must hold a playlist
	 * with the same identity as this screen's.
	 */
	private boolean isServicePlaylist() {
		return (audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	// 工具类方法
	private boolean canWriteSettings() {

		// Before API 23 (M) there is no runtime grant for system settings, so writing counts as
		// allowed.
		if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * A missing telephony service counts as having a phone; only PHONE_TYPE_NONE rules one out.
	 * The result hides the ringtone menu entry and refuses ringtone requests.
	 */
	private boolean hasPhone()
	{
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

		return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	// 支持方法
	private String getTypeLabel(int type)
	{
		// Maps saveTrackAs types to labels: 1 ringtone, 2 notification sound, 4 alarm sound. Any
		// other value throws.
		int resId = 0;
		switch (type) {
			case 1:
				resId = R.string.ringtone;
				break;
			case 2:
				resId = R.string.notification_sound;
				break;
			case 4:
				resId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}

		return getString(resId);
	}

	// 支持对话框
	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		// The same listener serves OK and Cancel, so it must tell them apart by the button id;
		// back presses and outside taps go to cancelListener.
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * True for a non-null URI that differs from the last failed stream URI.
	 */
	private boolean isNewHtml(String newHtml) {
		return (newHtml != null) && (!newHtml.equals(lastBad7Html));
	}

	/**
	 * One Toast is created lazily and then reused with new text for every later message.
	 */
	private void showToast(String msg) {
		if (msg != null) {
			if (msg.length() > 0) {
				if (toast == null) {
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}
				if (toast != null) {
					toast.setText(msg);
					toast.show();
				}
			}
		}
	}

	// 微调器
	private void showRefreshProgress()
	{
		// If the refresh menu item exists, its action view is expanded now; otherwise the request
		// is remembered in startProgressWhenActionReady for onCreateOptionsMenu.
		boolean hasRefreshItem = true;
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
			hasRefreshItem = false;
		}
		startProgressWhenActionReady = hasRefreshItem;
	}

	/**
	 * Collapses the refresh action view and drops any remembered request, so a menu rebuilt later
	 * does not restart the spinner.
	 */
	private void hideRefreshProgress() {
		if (refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}
		startProgressWhenActionReady = false;
	}

	// 播放器
	private void updatePlayerState()
	{
		// Refreshes the whole control bar. When the service plays this playlist and has a track,
		// the seek bar gets the duration as its maximum, plus the position, both times and, if
		// none is shown yet, the title; while playing, the progress runnable is posted. Otherwise
		// the controls reset to 0:00 with the "no track" title, and blinking stops. The seek bar
		// is looked up again on each call.
		seekBar = ((SeekBar)findViewById(R.id.seekbar));
		if (seekBar != null)
			if ((audioService != null) && (isServicePlaylist())) {
				seekBar.setEnabled(true);

				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());

					// The title is replaced only when no view was cached, nothing was set yet, or
					// it still shows "no track", so an error message or a blank title set by a
					// broadcast is kept.
					if ((trackTitleView == null) || (statusText == null) || (statusText.equals(getString(R.string.no_track)))) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					String currentTime = "0:00";

					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						currentTime = TimeFormatter.format(position);
					} else {
						seekBar.setProgress(0);
					}
					setCurrentTime(currentTime);

					int duration = audioService.getDuration();
					// A duration of -1 shows 0:00.
					setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000L);
					}
				}
				else {
					seekBar.setProgress(0);
				}

				// The listener is installed again on each call. Only user drags seek, and only
				// when the service plays this playlist; the time label follows the drag in both
				// cases.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						if ((fromUser) &&
								(audioService != null)) {
							if (isServicePlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.format(progress));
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
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();

				// The list is redrawn so its rows reflect that this playlist is not the active
				// one.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
	}

	// 动画
	private void stopBlinking()
	{
		// Stops the timer only when the time view is known, then forces the view visible so it
		// never stays hidden halfway through a blink.
		if ((blinkTimer != null) &&
				(currentTimeView != null)) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * A toolbarColor of -1 means no color was supplied, so the active color comes from the toolbar
	 * theme's text color when that theme attribute resolves. The inactive color is derived from
	 * the active one through the same theme, or equals it when no theme is set. Play, pause, prev,
	 * next and both time labels take the active color; shuffle and repeat take the inactive one.
	 */
	private void applyThemeColors(int toolbarColor)
	{
		if (toolbarColor == -1) {
			int themeID = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (themeID != 0) {
				toolbarColor = ThemeUtils.getTextColor(ThemeUtils.wrapTheme(this, themeID));
				activeColor = toolbarColor;
			}
		}
		else {
			activeColor = toolbarColor;
		}
		inactiveColor = activeColor;
		int themeID = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (themeID != 0) {
			inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.wrapTheme(this, themeID), activeColor);
		}

		ImageView play = (ImageView)findViewById(R.id.play);
		if (play != null)
			play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		ImageView pause = (ImageView)findViewById(R.id.pause);
		if (pause != null)
			pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		TextView title = (TextView)findViewById(R.id.track_title);
		if (title != null)
			title.setTextColor(activeColor);
		TextView current = (TextView)findViewById(R.id.time_current);
		if (current != null) {
			current.setTextColor(activeColor);
		}
		ImageView prev = (ImageView)findViewById(R.id.prev);
		if (prev != null)
			prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		ImageView next = (ImageView)findViewById(R.id.next);
		if (next != null)
			next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffle != null)
			shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeat != null)
			repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		TextView total = (TextView)findViewById(R.id.time_total);
		if (total != null)
			total.setTextColor(activeColor);
	}

	@Override
	protected void onUserLeaveHint()
	{
		return;

	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	// 生命周期
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Sets up the screen: inflates the control bar, wires the buttons and the list, restores
		// dialog and spinner state, decides on auto-play, and then gets a playlist by loading it,
		// by building it from resources, or by waiting for a manager job that is already running.
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio206048_activity_title);

		ViewStub musicControlsStub = (ViewStub)findViewById(R.id.music_controls);
		if (musicControlsStub != null) {
			musicControlsStub.setLayoutResource(R.layout.music_controls);
			// An inflated id of -1 (View.NO_ID) lets the inflated layout keep its own root id.
			musicControlsStub.setInflatedId(-1);
			View inflatedView = musicControlsStub.inflate();
			if (inflatedView == null) {
				musicControlsStub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = ((ImageButton)findViewById(R.id.play));
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = ((ImageButton)findViewById(R.id.pause));
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}
		recyclerView = ((RecyclerView)findViewById(R.id.recycler));

		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appIconResource == -1) {
			appIconResource = AppInfo.getAppIconId(this);
		}

		// hadTrackInfo records whether an info dialog was open or its data was being fetched
		// before recreation; either case lowers the load's maximum age to 0 below.
		boolean hadTrackInfo = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			hadTrackInfo = showingTrackInfo;
			lastBad7Html = savedInstanceState.getString("LastBad7Html");

			gettingTrackInfo = ((AudioItem)savedInstanceState.getParcelable("GettingTrackInfo"));
			if (gettingTrackInfo != null) {
				hadTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();

		boolean fromNotification = false;if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		// Auto-play of track 0 is wanted only on a fresh start that did not come from a
		// notification; recreation and notification launches leave playback alone.
		autoPlayPending = ((savedInstanceState == null) && (!fromNotification));

		// With no manager job running, an expandable playlist is loaded from its saved file, and
		// expansion follows if that fails; a fixed playlist is built straight from the resource
		// arrays and shown.
		if (Audio206048_PlaylistManager.isLoading(this) == false) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio206048_track_types, R.array.Audio206048_track_files);

			if (playlistExpandable) {
				// The maximum age is 0 ms after a recreation that had dialog state, and 86,400,000
				// ms otherwise, which is 24 hours.
				needRefreshAction = true; long fileAge = (showingTrackInfo) || (hadTrackInfo) ? 0L : 86400000L;

				loadPlaylist(fileAge);
			}
			else {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.key = "Audio206048/playlist_682093_673461_206048";
				Playlist.PlaylistBuilder trackBuilder = builder.fromResources(this, R.array.Audio206048_track_files, R.array.Audio206048_track_titles, R.array.Audio206048_track_descriptions, R.array.Audio206048_track_types);
				trackBuilder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
				trackBuilder.shuffleMode = getShuffleMode();
				trackBuilder.repeatMode = getRepeatMode();
				trackBuilder.ownerClassName = getClass().getName();

				playlist = trackBuilder.build();

				refreshList();
			}
		}
		else {
			// A manager job is already running and its broadcast will deliver the playlist, so
			// only the expandability flags are set on a fresh start, and the spinner is shown if
			// the job is an expansion.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio206048_track_types, R.array.Audio206048_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio206048_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);

		Display display = windowManager.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		applyThemeColors(-1);
	}

	/**
	 * After the write-settings screen closes, a pending request is retried through setTrackAs if
	 * writing is now allowed, and dropped otherwise. Only the current permission state is checked,
	 * not the result code.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == PENDING_WRITE_SETTINGS) {
			if (canWriteSettings())
			{
				if ((pendingRingtoneType != -1) && (pendingTrackIndex != -1)) {
					setTrackAs(pendingRingtoneType, pendingTrackIndex);
				}
			}
			else {
				pendingRingtoneType = -1;
				pendingTrackIndex = -1;
			}

		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Managed dialogs: this runs once per id, while onPrepareDialog runs on each show. The info
	 * dialog keeps its inflated view in trackInfoView, and both its OK and cancel paths clear
	 * showingTrackInfo.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id) {
			case DIALOG_TRACK_INFO:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				return new AlertDialog.Builder(this)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public final void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
			case DIALOG_GETTING_TRACK_INFO:
				ProgressDialog dialog = new ProgressDialog(this);

				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog) {
						// Cancelling the progress dialog cancels the running task and removes the
						// dialog, so the next request builds a fresh one.
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							gettingTrackInfo = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				return dialog;
		}

		return super.onCreateDialog(id);
	}

	/**
	 * Play hands the playlist to the service and starts the current track, or index 0 without a
	 * playlist. Previous and next go to the service when it plays this playlist; otherwise they
	 * only move the local cursor and redraw the list, and show an error toast when there is no
	 * playlist. The shuffle button toggles between SEQUENTIAL and SHUFFLE.
	 */
	@Override
	public void onClick(View v)
	{
		if (v != null) {
			int id = v.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 0;

					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.lanvotix.alfiyahmp3full.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.lanvotix.alfiyahmp3full.extra.PLAYER_TYPE", 0);
					startService(intent);

					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				if (isServicePlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null) {
					playlist.previous();

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next) {
				if (isServicePlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle) {
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat) {
				// Repeat cycles through three modes with a toast each: OFF becomes ONE_TRACK,
				// ONE_TRACK becomes ALL_TRACKS, and ALL_TRACKS becomes OFF.
				Playlist.RepeatMode previousRepeatMode = getRepeatMode();

				switch (previousRepeatMode)
				{
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));

						return;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));

						return;
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					default:
						return;
				}
			}
		}
	}

	/**
	 * Negative indexes are ignored; any other tapped row starts playing through playTrack.
	 */
	@Override
	public final void onItemClick(int index)
	{
		if (index < 0)
			return;
		playTrack(index);

		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Each entry uses the track index as its item id. The info entry needs a non-null item, the
	 * ringtone entry also needs a phone, and each entry is added only when its enabled flag is
	 * set; share is off by default.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int index)
	{
		if ((playlist != null) && (playlist.isValidIndex(index))) {
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				menu.setHeaderTitle(item.title);

				menu.add(CONTEXT_MENU_GROUP_ID_INFO, index, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if ((ringtoneEnabled) && (hasPhone())) {
				menu.add(CONTEXT_MENU_GROUP_ID_SET_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
			}

			if (notificationEnabled) {
				menu.add(CONTEXT_MENU_GROUP_ID_SET_NOTIFICATION_SOUND, index, 0, R.string.audio_context_menu_notification_sound);
			}

			if (alarmEnabled) {
				menu.add(CONTEXT_MENU_GROUP_ID_SET_ALARM_SOUND, index, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareEnabled) {
				menu.add(CONTEXT_MENU_GROUP_ID_SHARE, index, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * The item id is the track index, and -1 goes to the base class. The info group shows the
	 * progress dialog, which starts the fetch in onPrepareDialog. Every other known group returns
	 * true, even when it did nothing, and unknown groups go to the base class.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int index = item.getItemId();

		if (index != -1) {
			int groupId = item.getGroupId();

			if (groupId != CONTEXT_MENU_GROUP_ID_INFO) {
				Intent intent = null;

				groups:
				switch (groupId) {
					case CONTEXT_MENU_GROUP_ID_SET_RINGTONE:
						if (ringtoneEnabled) {
							// Without write-settings permission the request waits for the settings
							// screen; with it, setTrackAs goes on to the storage permission check.
							if (canWriteSettings()) {
								setTrackAs(1, index);
								return true;
							}
							requestWriteSettings(1, index);
							return true;
						}
						break;
					case CONTEXT_MENU_GROUP_ID_SET_NOTIFICATION_SOUND:
						if (notificationEnabled) {
							if (canWriteSettings()) {
								setTrackAs(2, index);
								return true;
							}
							requestWriteSettings(2, index);
							return true;
						}
						break;
					case CONTEXT_MENU_GROUP_ID_SET_ALARM_SOUND:
						if (alarmEnabled) {
							if (canWriteSettings()) {
								setTrackAs(3, index);
								return true;
							}
							requestWriteSettings(3, index);
							return true;
						}
						break;
					case CONTEXT_MENU_GROUP_ID_SHARE:
						if (shareEnabled)
						{
							if (playlist != null) {
								AudioItem trackItem = playlist.getItem(index);

								if (trackItem != null) {
									String text = getNowPlayingText(trackItem);

									if (text.length() == 0)
										text = getString(R.string.listening_to, new Object[] { AppInfo.getName(this, appIconResource) });
									intent = new Intent("android.intent.action.SEND");
									intent.setType("text/plain");
									intent.putExtra("android.intent.extra.TEXT", text);
								}
								else {
									Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
								}
							}
							else {
								Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
							}

							if (intent != null) {
								startActivity(intent);
								return true;
							}
						}
						break;
					default:
						switch (groupId) {
							// Group 11 downloads the track and plays it when done. A PendingIntent
							// to AudioService plays this index and carries a second PendingIntent
							// that loads this screen's playlist file. The bound cache service
							// receives it directly; otherwise a DOWNLOAD intent to the cache
							// service carries it.
							case 11:
								if (playlist != null) {
									AudioItem trackItem = playlist.getItem(index);

									if ((trackItem != null) && (trackItem.isDownloadable()) &&
											(!trackItem.type.isLiveStream())) {
										// Each PendingIntent takes a fresh request code from
										// IdGenerator.next(), so it does not match an existing one
										// that would be reused with its old extras.
										int requestCode = IdGenerator.next();

										Playlist notifyPlaylist = playlist;
										String title = trackItem.title;

										Intent playbackIntent = new Intent("com.lanvotix.alfiyahmp3full.audio.action.PLAY", null, this, AudioService.class);
										playbackIntent.putExtra("com.lanvotix.alfiyahmp3full.extra.TRACK_INDEX", index);
										playbackIntent.putExtra("com.lanvotix.alfiyahmp3full.extra.PLAYER_TYPE", 0);

										if (notifyPlaylist != null) {
											playbackIntent.putExtra("com.lanvotix.alfiyahmp3full.extra.PLAYLIST_ID", notifyPlaylist.id);
										}

										playbackIntent.putExtra("com.lanvotix.alfiyahmp3full.extra.PLAYLIST_MANAGER_PREFIX", Audio206048_PlaylistManager.getActionPrefix());

										if ((title != null) && (!title.isEmpty())) {
											playbackIntent.putExtra("com.lanvotix.alfiyahmp3full.extra.TITLE", title);
										}

										Intent loadIntent = Audio206048_PlaylistManager.createLoadIntent(this, "Audio206048_playlist.json");

										playbackIntent.putExtra("com.lanvotix.alfiyahmp3full.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

										PendingIntent playIntent = PendingIntent.getService(this, requestCode, playbackIntent, 0);

										if (playIntent != null) {
											if (audioCacheService != null) {
												audioCacheService.download(trackItem.uri, false, true, playIntent);
												break;
											}
											Intent downloadIntent = new Intent("com.lanvotix.alfiyahmp3full.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

											downloadIntent.putExtra("com.lanvotix.alfiyahmp3full.extra.FROM_URI", trackItem.uri);
											downloadIntent.putExtra("com.lanvotix.alfiyahmp3full.extra.AUTOPLAY", true);
											downloadIntent.putExtra("com.lanvotix.alfiyahmp3full.extra.AUTOPLAY_INTENT", playIntent);

											startService(downloadIntent);
											break;
										}
										Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
										return true;
									}
								}
								break groups;

							// Group 12 queues a download without autoplay, directly or through a
							// DOWNLOAD intent; group 13 cancels a download, but only through the
							// bound cache service.
							case 12:
								if (playlist != null) {
									AudioItem trackItem = playlist.getItem(index);

									if ((trackItem != null) && (trackItem.isDownloadable()) && (!trackItem.type.isLiveStream())) {
										if (audioCacheService != null) {
											audioCacheService.enqueueDownload(trackItem.uri);
											return true;
										}
										Intent cacheIntent = new Intent("com.lanvotix.alfiyahmp3full.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
										cacheIntent.putExtra("com.lanvotix.alfiyahmp3full.extra.FROM_URI", trackItem.uri);
										cacheIntent.putExtra("com.lanvotix.alfiyahmp3full.extra.AUTOPLAY", false);
										startService(cacheIntent);
										return true;
									}
								}
								break groups;

							case 13:
								if ((playlist != null) && (audioCacheService != null)) {
									AudioItem trackItem = playlist.getItem(index);

									if (trackItem != null) {
										audioCacheService.cancelDownload(trackItem.uri);
										return true;
									}
								}
								break groups;
							// Groups 14 and 15 play the track. Groups 16 and 17 pause or stop, but
							// only when the row is the current track of the playlist the service
							// plays.
							case 14:
							case 15:
								playTrack(index);
								break;
							case 16:
								if ((audioService != null) && (playlist != null)
										&& (playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isCurrentIndex(index))) {
									audioService.playerType = 0;
									audioService.setAutoPlay(false);

									Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
									startService(pauseIntent);
									return true;
								}
								break groups;

							case 17:
								if ((audioService != null) && (playlist != null)
										&& (playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isCurrentIndex(index))) {
									audioService.playerType = 0;
									audioService.setAutoPlay(false);

									Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
									startService(stopIntent);
									return true;
								}
								break groups;

							// Group 18 restarts a track. The current track seeks to 0, and with
							// the cache service bound its stored progress for that URI is also set
							// to 0; for other tracks only the stored progress is reset.
							case 18:
								if ((audioService != null) && (playlist != null)) {
									boolean refresh = false;

									if ((playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isCurrentIndex(index))) {
										audioService.playerType = 0;
										audioService.setAutoPlay(false);
										audioService.seekTo(0);

										if (audioCacheService != null) {
											audioCacheService.setProgress(playlist.getUri(index), 0);
										}
										refresh = true;
									}
									else if (audioCacheService != null) {
										audioCacheService.setProgress(playlist.getUri(index), 0);
										refresh = true;
									}

									if (refresh) {
										RecyclerView.Adapter adapter = recyclerView.getAdapter();
										if (adapter != null) {
											adapter.notifyDataSetChanged();
											return true;
										}
									}
								}
								break groups;

							// Group 19 deletes the cached file, directly or through a DELETE
							// intent when the cache service is not bound.
							case 19:
								if (playlist != null) {
									AudioItem trackItem = playlist.getItem(index);

									if (trackItem != null) {
										if (audioCacheService != null) {
											audioCacheService.deleteCached(trackItem.uri);
											return true;
										}
										Intent cacheIntent = new Intent("com.lanvotix.alfiyahmp3full.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
										cacheIntent.putExtra("com.lanvotix.alfiyahmp3full.extra.FROM_URI", trackItem.uri);
										startService(cacheIntent);
										return true;
									}
								}
								break groups;
							default:
								return super.onContextItemSelected(item);
						}

						getEventName();
						getActivityTitleForAnalytics();
						return true;
				}
			}
			else if (playlist != null) {
				AudioItem trackItem = playlist.getItem(index);

				if (trackItem != null) {
					trackItem.type.isLiveStream();
					gettingTrackInfo = trackItem;
					showDialog(DIALOG_GETTING_TRACK_INFO);
				}
			}
			return true;
		}

		return super.onContextItemSelected(item);
	}

	/**
	 * Share stays only when shareMenuEnabled is set. The refresh item stays only when the playlist
	 * can be expanded, and a spinner requested before the menu existed is started now that the
	 * item is known.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareMenuEnabled) {
			MenuItem mediaRouteMenuItem = menu.findItem(R.id.share);
			if (mediaRouteMenuItem != null) {
				mediaRouteMenuItem.setShowAsAction(2);
				if (mediaRouteMenuItem != null) {
					mediaRouteMenuItem.setShowAsAction(2);
					mediaRouteMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenActionReady) {
				showRefreshProgress();
			}
		}
		else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels the info task and drops the service reference; unbinding already happened in onStop.
	 */
	@Override
	protected void onDestroy()
	{
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		gettingTrackInfo = null;
		audioService = null;

		super.onDestroy();
	}

	/**
	 * Repeat entries act only when there is a playlist. Shuffle entries leave handled false, so
	 * the base class also receives them. Share builds text from the service's track or else from
	 * the playlist's current track, and falls back to the app name. Refresh saves the scroll
	 * position before expanding.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;

		switch (item.getItemId()) {
			case R.id.repeat_mode_off:
				if (playlist != null) {
					handled = true;
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					handled = true;
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					handled = true;
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				}
				break;
			case R.id.shuffle_mode_off:
				handled = false;

				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				handled = false;

				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.share:
				handled = true;

				String nowPlaying = "";
				// While the service has a track, the share text is its now-playing text, unless
				// that is the "no track" string, followed by the URI for remote tracks.
				if ((audioService != null) && (audioService.hasTrack())) {
					String title = audioService.getNowPlayingText();
					if ((title != null) && (title.length() > 0) && (!title.equals(getString(R.string.no_track)))) {
						nowPlaying = getString(R.string.listening_to, new Object[] { title });
					}
					AudioItem trackItem = audioService.getCurrentItem();
					if ((trackItem != null) && (trackItem.isRemote())) {
						if (nowPlaying.length() > 0)
							nowPlaying = nowPlaying + " ";
						nowPlaying = nowPlaying + trackItem.uri;
					}
				}
				else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
					AudioItem trackItem = playlist.getCurrentItem();
					nowPlaying = getNowPlayingText(trackItem);
				}

				if (nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.listening_to, new Object[] { AppInfo.getName(this, appIconResource) });
				}
				Intent sendIntent = new Intent("android.intent.action.SEND");
				sendIntent.setType("text/plain");
				sendIntent.putExtra("android.intent.extra.TEXT", nowPlaying);
				startActivity(sendIntent);
				break;
			case R.id.goto_current_track:
				handled = true;

				// The list scrolls to the track the player is on, when it plays this playlist.
				if ((isServicePlaylist()) && (audioService.hasTrack()) && (layoutManager != null)) {
					layoutManager.scrollToPosition(audioService.getPlaylist().getCurrentIndex());
				} else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				break;
			case R.id.stop:
				handled = true;

				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			case R.id.refresh:
				handled = true;

				savePlaylistPrefs();
				expandPlaylist();

				getEventName();
				getActivityTitleForAnalytics();
				break;
		}

		if (handled) {
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Saves the scroll position and the current track each time the screen leaves the foreground.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		savePlaylistPrefs();

		retainingInstance = false;
	}

	/**
	 * The info dialog is filled from the trackInfo fields, and each section (heading, rule line
	 * and text) is hidden when its text is empty. The progress dialog starts the fetch that fits
	 * the item: stream metadata for live streams, asset metadata for bundled files, URL metadata
	 * otherwise.
	 */
	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);if (id == DIALOG_TRACK_INFO)
		{
			// Nothing is filled while no info is meant to be shown, or before the dialog view
			// exists.
			if ((!showingTrackInfo) || (trackInfoView == null)) {
				return;
			}
			TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
			if (titleText != null) {
				titleText.setText((trackInfoTitle == null) || (trackInfoTitle.length() <= 0) ? getString(R.string.track_has_no_title) : trackInfoTitle);
			}

			View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
			View artistLine = trackInfoView.findViewById(R.id.artist_line);
			TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
			if ((trackInfoArtist == null) || (trackInfoArtist.length() <= 0)) {
				if (artistHeading != null) {
					artistHeading.setVisibility(View.GONE);
				}
				if (artistLine != null) {
					artistLine.setVisibility(View.GONE);
				}
				if (artistText != null) {
					artistText.setVisibility(View.GONE);
				}
			} else {
				if (artistHeading != null) {
					artistHeading.setVisibility(View.VISIBLE);
				}
				if (artistLine != null) {
					artistLine.setVisibility(View.VISIBLE);
				}
				if (artistText != null) {
					artistText.setText(trackInfoArtist);
					artistText.setVisibility(View.VISIBLE);
				}
			}

			View albumHeading = trackInfoView.findViewById(R.id.album_heading);
			View albumLine = trackInfoView.findViewById(R.id.album_line);
			TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
			if ((trackInfoAlbum == null) || (trackInfoAlbum.length() <= 0)) {
				if (albumHeading != null) {
					albumHeading.setVisibility(View.GONE);
				}
				if (albumLine != null) {
					albumLine.setVisibility(View.GONE);
				}
				if (albumText != null) {
					albumText.setVisibility(View.GONE);
				}
			} else {
				if (albumHeading != null) {
					albumHeading.setVisibility(View.VISIBLE);
				}
				if (albumLine != null) {
					albumLine.setVisibility(View.VISIBLE);
				}
				if (albumText != null) {
					albumText.setText(trackInfoAlbum);
					albumText.setVisibility(View.VISIBLE);
				}
			}

			View yearHeading = trackInfoView.findViewById(R.id.year_heading);
			View yearLine = trackInfoView.findViewById(R.id.year_line);
			TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
			if ((trackInfoYear == null) || (trackInfoYear.length() <= 0)) {
				if (yearHeading != null) {
					yearHeading.setVisibility(View.GONE);
				}
				if (yearLine != null) {
					yearLine.setVisibility(View.GONE);
				}
				if (yearText != null) {
					yearText.setVisibility(View.GONE);
				}
			} else {
				if (yearHeading != null) {
					yearHeading.setVisibility(View.VISIBLE);
				}
				if (yearLine != null) {
					yearLine.setVisibility(View.VISIBLE);
				}
				if (yearText != null) {
					yearText.setText(trackInfoYear);
					yearText.setVisibility(View.VISIBLE);
				}
			}

			View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
			View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
			TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
			if ((trackInfoShoutcast == null) || (trackInfoShoutcast.length() <= 0)) {
				if (shoutcastHeading != null) {
					shoutcastHeading.setVisibility(View.GONE);
				}
				if (shoutcastLine != null) {
					shoutcastLine.setVisibility(View.GONE);
				}
				if (shoutcastText != null) {
					shoutcastText.setVisibility(View.GONE);
				}
			} else {
				if (shoutcastHeading != null) {
					shoutcastHeading.setVisibility(View.VISIBLE);
				}
				if (shoutcastLine != null) {
					shoutcastLine.setVisibility(View.VISIBLE);
				}
				if (shoutcastText != null) {
					shoutcastText.setText(trackInfoShoutcast);
					shoutcastText.setVisibility(View.VISIBLE);
				}
			}

			View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
			View descriptionLine = trackInfoView.findViewById(R.id.description_line);
			TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
			if ((trackInfoDescription == null) || (trackInfoDescription.length() <= 0)) {
				if (descriptionHeading != null) {
					descriptionHeading.setVisibility(View.GONE);
				}
				if (descriptionLine != null) {
					descriptionLine.setVisibility(View.GONE);
				}
				if (descriptionText != null) {
					descriptionText.setVisibility(View.GONE);
				}
			} else {
				if (descriptionHeading != null) {
					descriptionHeading.setVisibility(View.VISIBLE);
				}
				if (descriptionLine != null) {
					descriptionLine.setVisibility(View.VISIBLE);
				}
				if (descriptionText != null) {
					descriptionText.setText(trackInfoDescription);
					descriptionText.setVisibility(View.VISIBLE);

					// The scroll is posted so it runs after the new text is laid out;
					// trackInfoScrollY is 0 for a new dialog, or the saved offset after
					// recreation.
					final ScrollView sv = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
					if (sv != null)
						sv.post(new Runnable()
						{
							@Override
							public final void run() {
								sv.scrollTo(0, trackInfoScrollY);
							}
						});
				}
			}
		}
		else if (id == DIALOG_GETTING_TRACK_INFO) {
			final AudioItem item = gettingTrackInfo;
			if (item != null) {
				if (item.type.isLiveStream()) {
					// A stream whose metadata failed last time shows the dialog without metadata
					// instead of fetching again.
					if (isNewHtml(item.uri)) {
						gettingTrackInfo = item;
						StreamMetadataTask task = new StreamMetadataTask(new TrackInfoTask.Listener() {
							@Override
							public final void onTrackInfo(TrackMetadata metadata) {
								// An empty result means the status page could not be read. The
								// failing URI is remembered and kept across recreation in
								// onSaveInstanceState, so a repeat request for it skips the
								// network fetch.
								if (metadata == TrackMetadata.empty()) {
									lastBad7Html = item.uri;
								}
								showTrackInfo(item, metadata);
							}
						});
						infoTask = task;
						task.execute(new String[] { item.uri });
						return;
					}
					showTrackInfo(item, TrackMetadata.empty());
					return;
				}

				gettingTrackInfo = item;

				TrackInfoTask.Listener listener = new TrackInfoTask.Listener()
				{
					@Override
					public final void onTrackInfo(TrackMetadata info) {
						showTrackInfo(item, info);
					}
				};

				// Asset items are opened from the app's assets, prefixed by the playlist folder
				// when one is set. Example: folder "audio" and uri "a.mp3" open "audio/a.mp3".
				if (item.isAsset()) {
					AssetMetadataTask task = new AssetMetadataTask(listener);
					infoTask = task;
					try {
						String uri = item.uri;

						String folder = playlist != null ? playlist.folder : null;

						if ((folder != null) && (!"".equals(folder))) {
							uri = folder + "/" + uri;
						}

						AssetFileDescriptor fd = getAssets().openFd(uri);

						task.execute(new AssetFileDescriptor[] { fd });
						return;
					} catch (IOException e)
					{
						// When the asset cannot be opened, the dialog still appears, with empty
						// metadata.
						e.printStackTrace();

						infoTask = null;
						gettingTrackInfo = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public final void run() {
									showTrackInfo(item, TrackMetadata.empty());
								}
							});
						}
						return;
					}
				}
				UrlMetadataTask task = new UrlMetadataTask(listener);
				infoTask = task;
				task.execute(new String[] { item.uri });
				return;
			}
			// With no item to fetch, the progress dialog removes itself.
			if (handler != null)
				handler.post(new Runnable()
				{
					@Override
					public final void run() {
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}});
		}
	}

	/**
	 * Checks the submenu entries that match the stored shuffle and repeat modes; repeat falls back
	 * to the off entry for any mode other than ONE_TRACK and ALL_TRACKS.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				item = submenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);

				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();

				int modeId = R.id.repeat_mode_off;
				switch (repeatMode) {
					case ONE_TRACK:
						modeId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						modeId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}

				item = submenu.findItem(modeId);

				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Request codes 1, 2 and 3 are the menu types from setTrackAs and map to saveTrackAs types 1,
	 * 2 and 4. A grant result of 0 means granted. The pending fields are cleared for every request
	 * code, handled or not.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode) {
			case 1:
				if ((grantResults.length > 0) && (grantResults[0] == 0)) {
					saveTrackAs(pendingTrackIndex, 1);
				}
				break;
			case 2:
				if ((grantResults.length > 0) && (grantResults[0] == 0)) {
					saveTrackAs(pendingTrackIndex, 2);
				}
				break;
			case 3:
				if ((grantResults.length > 0) && (grantResults[0] == 0)) {
					saveTrackAs(pendingTrackIndex, 4);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		pendingRingtoneType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * For an expandable playlist, returning to the screen repeats the manager's last step:
	 * EXPANDED expands again, and SAVED reloads the file with a 24-hour maximum age. Other
	 * statuses do nothing.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		PlaylistStatus status;
		if (playlistExpandable) {
			AdManager.reset();
			status = Audio206048_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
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
		retainingInstance = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves what onCreate restores: the item being fetched, the last failed stream URI, the dialog
	 * state with its scroll offset, the dialog texts, the spinner and refresh flags, expandability
	 * and the title text.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if (gettingTrackInfo != null) {
			outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
		}

		outState.putString("LastBad7Html", lastBad7Html);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if ((showingTrackInfo) && (trackInfoView != null)) {
			View scrollerView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollerView != null) {
				trackInfoScrollY = scrollerView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds both services unless they are already bound or binding, registers each of the three
	 * local receivers once, and refreshes the controls. The player bind passes PLAYER_TYPE 0, the
	 * value the play paths also set on the service.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if ((!serviceBound) && (!serviceBinding)) {
			serviceBinding = true;
			Intent intent = new Intent("com.lanvotix.alfiyahmp3full.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.lanvotix.alfiyahmp3full.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		if (!audioCacheBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// 并为新接收器注册本地广播管理器，
		// 并存储对该接收器的引用。

		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.lanvotix.alfiyahmp3full.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.lanvotix.alfiyahmp3full.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.lanvotix.alfiyahmp3full.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.lanvotix.alfiyahmp3full.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.lanvotix.alfiyahmp3full.broadcast.ERROR");
			intentFilter.addCategory("android.intent.category.DEFAULT");
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.lanvotix.alfiyahmp3full.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.lanvotix.alfiyahmp3full.SetRingtoneService.ERROR");
			intentFilter.addCategory("android.intent.category.DEFAULT");
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.lanvotix.alfiyahmp3full.Audio206048.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.lanvotix.alfiyahmp3full.Audio206048.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.lanvotix.alfiyahmp3full.Audio206048.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.lanvotix.alfiyahmp3full.Audio206048.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.lanvotix.alfiyahmp3full.Audio206048.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory("android.intent.category.DEFAULT");
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}

		updatePlayerState();
	}

	/**
	 * Undoes onStart. It saves an expandable playlist unless a save is already running, cancels
	 * the cache pass, unbinds both services and unregisters the receivers. It also drops the
	 * cached title view and seek bar, so later code looks them up again.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		if (playlistExpandable) {
			if (!Audio206048_PlaylistManager.isSaving(this)) {
				savePlaylistFile();
			}
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (audioCacheBound) {
			unbindService(cacheConnection);
			audioCacheBound = false;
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

		trackTitleView = null;

		seekBar = null;

		hideRefreshProgress();
	}

	/**
	 * A real toolbar color paints the control bar background; the playback color then sets the
	 * active and inactive colors, where -1 lets the theme decide.
	 */
	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int playbackColor)
	{
		if (toolbarColor != -1) {
			this.toolbarColor = toolbarColor;

			LinearLayout llPlayback = (LinearLayout)findViewById(R.id.music_controls);
			if (llPlayback != null) {
				llPlayback.setBackgroundColor(this.toolbarColor);
			}
		}

		applyThemeColors(playbackColor);
	}
}
