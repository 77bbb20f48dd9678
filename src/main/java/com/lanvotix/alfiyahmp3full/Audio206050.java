/*
 * Runs an audio playlist screen. It builds a Playlist from resource arrays, or receives one from
 * Audio206050_PlaylistManager, and shows it in a RecyclerView. It drives a bound AudioService by
 * starting it with action intents, and mirrors the service's broadcasts into a seek bar, time
 * labels, a title and the play/pause, shuffle and repeat controls. onStart binds the audio and
 * cache services and registers three local broadcast receivers; onStop saves an expandable
 * playlist, cancels the cache task, unbinds and unregisters. The service fields therefore stay
 * null until the connections report in, which is why most methods check them first. Shuffle and
 * repeat modes are stored in shared preferences and copied onto both the shown playlist and the
 * service's playlist. Long-press menus set ringtones behind a storage-permission and
 * write-settings check, share track text, manage cached downloads and fetch track metadata into a
 * two-stage dialog.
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
 * The activity is its own click listener for every control button. It is also the adapter's
 * item-click and context-menu listener, which is why refreshPlaylistAdapter passes this for all
 * three adapter arguments.
 */
public class Audio206050 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Background pass that reconciles each playlist item's cache record with the files on disk and
	 * with the service's playback. It returns Boolean.TRUE when any record was rewritten, so that
	 * onPostExecute redraws the list only when something visible changed.
	 */
	final class CacheSyncTask extends AsyncTask {

		/**
		 * Must be assigned before execute is called, because doInBackground reads
		 * activity.playlist on its first line and never checks activity itself for null.
		 */
		Audio206050 activity;

		@Override
		protected final Object doInBackground(Object params[]) {
            // Set by every branch that rewrites a record. Branches that leave a record as it was,
            // such as the continue statements, keep it false.
            boolean statusChange = false;
            if ((activity.playlist != null) && (activity.cacheService != null)) {
                // A cached copy counts as usable only while NetworkState.isAvailable() is true and
                // the file exists. If either fails, available records are turned off below.
                boolean mustBeCached = NetworkState.isAvailable();
                // Queued items are handed to the cache service's download queue only while this is
                // true. Otherwise they simply stay QUEUED.
                boolean mustBeDownloaded = NetworkState.isConnected();
                if (activity.audioService != null) {
                    // True when the service holds this screen's playlist, not merely some
                    // playlist. Only then can an item here be the one being played.
                    boolean thisPlaylistPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem;
                    // With another playlist in the service, the placeholder empty item is used for
                    // matching. isPlaying is combined with thisPlaylistPlaying wherever it
                    // matters.
                    if (thisPlaylistPlaying)
                        currentItem = activity.audioService.getCurrentItem();
                    else
                        currentItem = AudioItem.empty();
                    int playlistSize = activity.playlist.size();
                    // The loop checks isCancelled on each pass, so the cancel issued from onStop
                    // ends the sweep part-way through the list.
                    for (int trackIndex = 0; (trackIndex < playlistSize) && !isCancelled(); trackIndex++) {
                        AudioItem _item = activity.playlist.getItem(trackIndex);
                        if (_item != null) {
                            String _uri = _item.uri;
                            // Computed before the cache lookup because the playback-state update
                            // further down runs for every non-null item, including items that have
                            // no cache record.
                            boolean isPlaying = _item.matches(currentItem);
                            // Items without a cache record skip all availability and queue
                            // handling, but can still get a play state set at the end of the loop
                            // body.
                            if (activity.cacheService.hasItem(_uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(_uri);
                                // An item marked available is downgraded when the network check or
                                // the file check fails. For example, a deleted cache file makes
                                // isCachedFileAvailable false, so setAvailable(uri, false) runs
                                // and the row is redrawn.
                                if (cacheItem.available)
                                {
                                    if (!(mustBeCached && activity.isCachedFileAvailable(cacheItem.fileName)))
                                    {
                                        activity.cacheService.setAvailable(_uri, false);
                                        statusChange = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // A finished download that is not yet marked available is
                                    // promoted when the file exists and the network check passes.
                                    // Otherwise its state falls back to NONE. Either way the
                                    // record changed.
                                    if (mustBeCached && activity.isCachedFileAvailable(cacheItem.fileName))
                                        activity.cacheService.setAvailable(_uri, true);
                                    else
                                        activity.cacheService.setStatus(_uri, CacheItem.CacheState.NONE);
                                    statusChange = true;
                                }
                                // Read from the record object fetched before the updates above.
                                CacheItem.CacheState state = cacheItem.state;
                                // Only downloadable, non-live items are enqueued. A queued live
                                // stream stays queued without any download being started.
                                if (mustBeDownloaded && (state == CacheItem.CacheState.QUEUED))
                                {
                                    if (_item.isDownloadable() && !_item.type.isLiveStream())
                                        activity.cacheService.enqueueDownload(_item.uri);
                                }
                                else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING))
                                        && (!thisPlaylistPlaying || !isPlaying))
                                {
                                    // A record still saying PLAYING or STREAMING is stale once the
                                    // service plays another list or another item, so it is turned
                                    // into STOPPED.
                                    activity.cacheService.setStatus(_uri, CacheItem.CacheState.STOPPED);
                                    statusChange = true;
                                }
                            }
                            // Writes the service's current state onto the record of the item being
                            // played. Neither playing nor paused leads to continue, which leaves
                            // that record and statusChange untouched.
                            if (thisPlaylistPlaying && isPlaying)
                            {
                                CacheItem.CacheState playState;
                                // Streaming takes priority. A playing, streaming service gives
                                // STREAMING; a playing, non-streaming one gives PLAYING; a paused
                                // one gives PAUSED.
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                        playState = CacheItem.CacheState.STREAMING;
                                    else
                                        playState = CacheItem.CacheState.PLAYING;
                                }
                                else if (activity.audioService.isPaused())
                                    playState = CacheItem.CacheState.PAUSED;
                                else
                                    continue;
                                activity.cacheService.setStatus(_uri, playState);
                                statusChange = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without an audio service there is no play state to mirror, so only the
                    // availability half of the reconciliation is run for each item.
                    int playlistSize = activity.playlist.size();
                    for (int trackIndex = 0; (trackIndex < playlistSize) && !isCancelled(); trackIndex++)
                    {
                        AudioItem _item = activity.playlist.getItem(trackIndex);
                        if (_item != null)
                        {
                            String _uri = _item.uri;
                            if (activity.cacheService.hasItem(_uri))
                            {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(_uri);
                                // An available item whose file still exists while the network
                                // check passes needs no change, so it moves on without setting
                                // statusChange.
                                if (cacheItem.available)
                                {
                                    if (mustBeCached && activity.isCachedFileAvailable(cacheItem.fileName))
                                        continue;
                                    activity.cacheService.setAvailable(_uri, false);
                                }
                                else
                                {
                                    // Records that are neither available nor DOWNLOADED are left
                                    // alone in this branch; QUEUED and PLAYING records are not
                                    // touched here.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                        continue;
                                    if (mustBeCached && activity.isCachedFileAvailable(cacheItem.fileName))
                                        activity.cacheService.setAvailable(_uri, true);
                                    else
                                        activity.cacheService.setStatus(_uri, CacheItem.CacheState.NONE);
                                }
                                statusChange = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService cacheService = activity.cacheService;
            }
            // Boxed because the raw AsyncTask hands its result to onPostExecute as an Object.
            return new Boolean(statusChange);
		}

        @Override
        protected final void onCancelled() {}

		@Override
		protected final void onPostExecute(Object checkChange) {
			Boolean isChange = (Boolean)checkChange;
			// Skips the redraw when the task was cancelled, when nothing changed, or when the view
			// is gone. notifyDataSetChanged redraws every row, since the changed positions are not
			// tracked.
			if (!isCancelled() && isChange && (activity.recyclerView != null))
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Handles the playlist manager's answers to the LOAD, EXPAND and SAVE requests sent by
	 * requestPlaylistLoad, requestPlaylistExpand and savePlaylist.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
			if ("com.lanvotix.alfiyahmp3full.Audio206050.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// needContinue stays true only when the service exists and holds either no
				// playlist or the same playlist as the one shown. Example: if the service plays
				// another screen's list, it is false and the service keeps that list at the step
				// below.
				boolean needContinue = true;
                if ((audioService == null)
                        || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSamePlaylist(playlist)))
                    needContinue = false;
                // Read from preferences before the swap because the loaded playlist carries its
                // own modes, and the user's stored choice must win.
                final Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                final Playlist.ShuffleMode savedShuffleMode = getShuffleMode();
                // The manager passes the result through a static slot rather than through the
                // intent, so it is read here after the broadcast arrives.
                Playlist loadedPlaylist = Audio206050_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    // From here on, playlist already refers to the loaded list. The matches test
                    // inside syncServicePlaylist therefore compares the service's list with the
                    // loaded one.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;
                    // Runs before the adapter refresh so that the service's position is copied
                    // onto the loaded list before rows and any auto-play use its current index.
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Writes the freshly loaded list back through the manager. The EXPANDED branch
                    // below does not do this, because requestPlaylistExpand asks the manager to
                    // save after expanding.
                    savePlaylist();
                    // needContinue was computed before the swap, so a service that already played
                    // another list does not get this one forced on it.
                    if (needContinue)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                    refreshControls();
                    // A paused service on this playlist should show a steady time label, so the
                    // blinker started elsewhere is stopped here.
                    if ((audioService != null) && isPlaylistPlaying()
                            && (audioService.getState() == AudioService.PlaybackState.Paused))
                    {
                        if (blinker != null)
                            blinker.stop();
                    }
                }
				return;
			}
			// A failed or stale load falls back to rebuilding the list from the resource arrays
			// through the manager's EXPAND action.
			if ("com.lanvotix.alfiyahmp3full.Audio206050.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				requestPlaylistExpand();
				return;
			}
			// Same swap as PLAYLIST_LOADED, minus the save and the control refresh. It also clears
			// the refresh spinner that requestPlaylistExpand showed.
			if ("com.lanvotix.alfiyahmp3full.Audio206050.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean needContinue = true;
                if ((audioService == null)
                        || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSamePlaylist(playlist)))
                    needContinue = false;
                final Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                final Playlist.ShuffleMode savedShuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio206050_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (needContinue)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }
                // Runs even when the manager returned no playlist, so the spinner never stays open
                // after an expansion broadcast.
                hideRefreshItem();
                return;
			}
			// The first clause is true whenever the second is, so only the ERROR action enters
			// this branch. PLAYLIST_SAVED arrives and is ignored.
			if (!"com.lanvotix.alfiyahmp3full.Audio206050.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.lanvotix.alfiyahmp3full.Audio206050.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String status = intent.getStringExtra("com.lanvotix.alfiyahmp3full.PlaylistManager.extra.STATUS");
				if (status != null)
				{
					// valueOf throws IllegalArgumentException for a status name this enum does not
					// define.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus)
					{
					case ERROR_SAVING:
					case ERROR_LOADING:
						break;
					// Only an expansion failure changes the screen, by closing the spinner. Save
					// and load failures are absorbed silently.
					case ERROR_EXPANDING:
						hideRefreshItem();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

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
	 * Mirrors the service's local broadcasts into the controls. It is registered in onStart and
	 * unregistered in onStop, so updates stop while the screen is hidden.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // isPlaylistPlaying is false while the service holds another screen's list or is not
            // yet connected, so such broadcasts never overwrite this screen's controls.
            if (!isPlaylistPlaying())
                return;
			if ("com.lanvotix.alfiyahmp3full.broadcast.STATE_CHANGED".equals(action))
			{
				String state = intent.getStringExtra("com.lanvotix.alfiyahmp3full.extra.STATE");
				intent.getIntExtra("com.lanvotix.alfiyahmp3full.extra.PLAYER_TYPE", 0);
				// Enum.valueOf throws NullPointerException when the STATE extra is missing, and
				// IllegalArgumentException for an unknown name.
				switch (AudioService.PlaybackState.valueOf(state))
				{
					// A new track is being prepared. The title is taken from the service, the
					// pause button is shown ahead of playback, and position and time are reset to
					// zero.
					case Preparing:
					{
						if (audioService != null)
						{
							String nowPlayingText = audioService.getNowPlayingText();
							setTrackTitle(nowPlayingText);
						}
						updatePlayPauseButtons(true);
						hideLoadingState();
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTime("0:00");
						break;
					}
					// The seek bar is looked up again because onStop sets the field to null, and a
					// Stopped broadcast can arrive before refreshControls has run.
					case Stopped:
					{
						if (seekBar == null)
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						hideLoadingState();
                        // After a stop the title is blanked, unless it already shows the no-track
                        // text, which is left so the empty state stays labelled.
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
                        {
                            String nowPlayingText = "";
                            setTrackTitle(nowPlayingText);
                        }
                        break;
					}
					// refreshControls reloads duration and position and schedules the
					// once-a-second progress updates that keep the bar moving.
					case Playing:
                    {
                        refreshControls();
                        updatePlayPauseButtons(true);
                        hideLoadingState();
                        break;
                    }
					// The pause button gives way to play, and the blinker is stopped.
					case Paused:
					{
						updatePlayPauseButtons(false);
						if (blinker != null)
							blinker.stop();
						break;
					}
	            default:
	            	break;
				}
                // Runs for every state change so that row icons follow the playback state. It
                // assumes recyclerView was set in onCreate.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
				return;
			}
			// Position ticks are dropped while seekBar is null, for example between onStop and the
			// next refreshControls.
			if ("com.lanvotix.alfiyahmp3full.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					int currentPosition = intent.getIntExtra("com.lanvotix.alfiyahmp3full.extra.SEEK_POSITION", 0);
					seekBar.setProgress(currentPosition);
					setCurrentTime(TimeFormatter.format(currentPosition));
				}
				return;
			}
			// A null or empty text shows the no-track string. A real text received while the
			// service is stopped is blanked instead, unless the no-track text is already showing.
			if ("com.lanvotix.alfiyahmp3full.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlayingText = intent.getStringExtra("com.lanvotix.alfiyahmp3full.extra.NOW_PLAYING_TEXT");
				if ((nowPlayingText != null) && (nowPlayingText.length() != 0))
				{
					if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)
							&& (statusText != null) && !statusText.equals(getString(R.string.no_track)))
						nowPlayingText = "";
				}
				else
					nowPlayingText = getString(R.string.no_track);
				setTrackTitle(nowPlayingText);
				return;
			}
			// Only the ERROR action gets past this test; TRACK_CHANGED is received but produces no
			// change. The error message replaces the track title when present.
			if (!"com.lanvotix.alfiyahmp3full.broadcast.TRACK_CHANGED".equals(action)
					&& "com.lanvotix.alfiyahmp3full.broadcast.ERROR".equals(action))
			{
				String errorMessage = intent.getStringExtra("com.lanvotix.alfiyahmp3full.extra.ERROR_MESSAGE");
				if (errorMessage != null)
					setTrackTitle(errorMessage);
			}
		}
	}

    /**
     * Fields whose defaults matter are set here, before onCreate. The value -1 marks "none" for
     * the pending permission pair, the auto-play index and the display rotation. The connections
     * and runnables are created here so that they exist before onStart binds.
     */
    public Audio206050() {
		iconId = -1;
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
		playerType = PlayerType.STREAM;
        toast = null;
        // tintColor is always reassigned by applyThemeColors at the end of onCreate. textColor is
        // reassigned there only when a toolbar theme resolves.
        textColor = -536870913;
        tintColor = -536870913;
		serviceBound = false;
		bindRequested = false;
        // These flags choose which context-menu entries onCreateItemContextMenu adds and which
        // selections onContextItemSelected acts on. Sharing starts out disabled.
        ringtoneAllowed = true;
        notificationAllowed = true;
        alarmAllowed = true;
        shareAllowed = false;
        // With this false, onCreateOptionsMenu removes the share item from the toolbar menu.
        shareMenuShown = false;
        timeVisible = false;
        displayRotation = -1;
        autoPlayIndex = -1;
		// Receives the audio service. Connecting refreshes the controls, reconciles playlists and
		// may start auto-play.
		audioConnection = new ServiceConnection() {

            @Override
			public final void onServiceConnected(ComponentName classname, IBinder service) {
				// The binder exposes the service through serviceReference, and the checks below
				// allow for a null result.
				audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
				serviceBound = true;
				refreshControls();
                if ((audioService != null) && isPlaylistPlaying()
                        && (audioService.getState() == AudioService.PlaybackState.Paused))
                {
                    if (blinker != null)
                        blinker.stop();
                }
                // Reconciliation needs both sides. A playlist that is still loading is handled
                // later, when the manager's broadcast reaches refreshPlaylistAdapter and
                // syncServicePlaylist.
                if ((playlist != null) && (audioService != null))
                {
                    final Playlist oldPlaylist = audioService.getPlaylist();
                    // An empty service simply adopts this list, with auto-play turned off so that
                    // binding alone does not start sound.
                    if ((oldPlaylist == null) || (oldPlaylist.size() == 0))
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                        audioService.setAutoPlay(false);
                    }
                    else if (playlist.isSamePlaylist(oldPlaylist))
                    {
                        // When both lists are the same playlist, the service's instance is adopted
                        // so that the shown current index and state match what is actually
                        // playing.
                        playlist = oldPlaylist;
                        audioService.playerType = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(oldPlaylist);
                    }
                    // Auto-play may proceed only when the service is stopped, or paused on a
                    // different list. Example: paused on this same list gives false, so the user's
                    // paused session is not restarted.
                    boolean needPlay = audioService.isStopped()
                            || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
                    // An explicit AutoPlayTrack index from the launching intent takes priority
                    // over the first-track auto-play. Both markers are cleared here so that a
                    // later reconnect does not replay them.
                    if (autoPlayIndex >= 0)
                    {
                        if (needPlay)
                            playTrack(autoPlayIndex);
                        autoPlayIndex = -1;
                        autoPlayPending = false;
                    }
                    else if (autoPlayPending)
                    {
                        if (needPlay)
                            playTrack(0);
                        autoPlayPending = false;
                    }
                }
                // Indicators are refreshed from preferences on each connect because the service
                // may have changed the modes while unbound.
                updateShuffleIndicator(getShuffleMode());
                updateRepeatIndicator(getRepeatMode());
			}

            @Override
			public final void onServiceDisconnected(ComponentName classname) {
				serviceBound = false;
			}
		};
        // Receives the cache service. switchCache runs before loadCache so that the shared cache
        // store is selected before this screen's own cache file is read.
        cacheConnection = new ServiceConnection() {

            @Override
            public final void onServiceConnected(ComponentName classname, IBinder service) {
                cacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
                cacheBound = true;
                cacheService.switchCache("audio_cache.dat");
                cacheService.loadCache("Audio206050_cache.dat");
            }

            @Override
            public final void onServiceDisconnected(ComponentName classname) {
                cacheBound = false;
                // A callback waiting for the cache service is dropped, since nothing would
                // complete it after the disconnect.
                pendingCallback = null;
            }
        };
	    // Each tick flips the current-time label between visible and invisible, which makes the
	    // time blink. hideLoadingState starts the blinker and the Paused handling stops it.
	    blinker = new BlinkTimer(new Runnable() {
	
			@Override
			public final void run() {
				if (currentTimeView != null)
				{
					// Visibility is set from the old value and then flipped, so the first tick
					// after timeVisible was false hides the label.
					currentTimeView.setVisibility(((timeVisible) ? View.VISIBLE : View.INVISIBLE));
					timeVisible = !timeVisible;
				}
			}
        });
        // Redraws position and time from the service, then reposts itself after 1000 ms. A
        // position of -1 shows "0:00" as the time.
        progressUpdater = new Runnable() {
        	
			@Override
			public final void run() {
				if (audioService != null)
				{
					if (seekBar != null)
					{
						int currentPosition = audioService.getPosition();
						String currentTimeText;
						if (currentPosition != -1)
						{
							seekBar.setProgress(currentPosition);
							currentTimeText = TimeFormatter.format(currentPosition);
						}
						else
						{
							seekBar.setProgress(currentPosition);
							currentTimeText = "0:00";
						}
						setCurrentTime(currentTimeText);
						// The chain ends as soon as the service stops playing. refreshControls
						// restarts it when playback resumes.
						if (audioService.isPlaying())
							seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
        };
	}

	/**
	 * Builds the share text for a track. Example: title "Song", artist "A", album "B", no year
	 * gives "Song (A, B)". A remote item gets a space and its URI appended. An untitled item falls
	 * back to its URI, and a null item to an empty string.
	 */
	private String describeItem(AudioItem item) {
		String string = "";
		if (item != null)
		{
			if ((item.title != null) && (item.title.length() > 0))
			{
				String infoText = item.title;
	            String artist = item.artist;
	            String album = item.album;
	            String year = item.year;
	            // Each tag counts only when non-null and non-empty, so blank tags add no stray
	            // commas.
	            final boolean hasArtist = (artist != null) && (artist.length() > 0);
	            final boolean hasAlbum = (album != null) && (album.length() > 0);
	            final boolean hasYear = (year != null) && (year.length() > 0);
	            // The parenthesis lists artist, then album, then year, separated by commas.
	            // Example: only album "B" and year "Y" gives "Song (B, Y)".
	            if (hasArtist || hasAlbum || hasYear)
	            {
	            	infoText += " (";
	            	if (hasArtist)
	            	{
	            		infoText += artist;
	            		if (hasAlbum)
	            			infoText += ", " + album;
	            		if (hasYear)
	            			infoText += ", " + year;
	            	}
	            	else if (hasAlbum)
	            	{
	            		infoText += album;
	            		if (hasYear)
	            			infoText += ", " + year;
	            	}
	            	else if (hasYear)
	            		infoText += year;
	            	infoText += ")";
	            }
	            // In this branch the title is non-empty, so a space always separates it from the
	            // appended URI.
	            if (item.isRemote())
	            {
	                if (infoText.length() > 0)
	                    infoText += " ";
	                string = infoText + item.uri;
	            }
	            else
	            	string = infoText;
			}
			else if ((item.uri != null) && (item.uri.length() > 0))
				string = item.uri;
		}
		// The text is always wrapped in the listening_to format, including when it is empty.
		return getString(R.string.listening_to, string);
	}

	/**
	 * Records the pending pair so that the permission callback, or the write-settings result, can
	 * resume the action. requestCode is the menu group (1, 2 or 3). ringtoneType carries the track
	 * index chosen in the context menu and becomes setRingtone's index argument.
	 */
	private void applyWithPermission(final int requestCode, final int ringtoneType) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = ringtoneType;
        
        // A result of 0 is PackageManager.PERMISSION_GRANTED, so any other value means the
        // permission is not held yet.
        int writePermission = ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE");
        
        // Without the permission, the action waits for onRequestPermissionsResult, which reads the
        // pending pair set above.
        if (writePermission != 0)
        {
        	// When Android asks for a rationale, the request is made only after the user presses
        	// OK in the explanation dialog.
        	if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
        	{
        		String message = getString(R.string.file_save_permission_request);
        		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
        			
        			@Override
        			public final void onClick(DialogInterface dialog, int which) {
        				switch (which)
        				{
        				case DialogInterface.BUTTON_POSITIVE:
        					// pendingRequestCode is used instead of the parameter so that the
        					// answer arrives in onRequestPermissionsResult under the same group
        					// code.
        					ActivityCompat.requestPermissions(Audio206050.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
        					break;
        				case DialogInterface.BUTTON_NEGATIVE:
        				// Cancel, and any other button, drop the pending pair so that a later
        				// permission result cannot apply a stale request.
        				default:
        					pendingRequestCode = -1;
        					pendingRingtoneType = -1;
        					break;
        				}
        			}
        		};
        		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
        			
        			@Override
        			public final void onCancel(DialogInterface dialog) {
    					pendingRequestCode = -1;
    					pendingRingtoneType = -1;
        			}
        		};
        		// showConfirmDialog wires this one listener to both buttons and tells them apart
        		// by the which argument.
        		showConfirmDialog(message, listener, cancelListener);
        	}
        	else
        		ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
		}
        else 
        {
            // ringtone type: 1 ringtone, 2 notification, 4 alarm
            switch (requestCode)
            {
	            // Menu group 1, 2 or 3 becomes the ringtone flag 1, 2 or 4 passed to setRingtone.
	            // Any other request code does nothing.
	            case 1:
	                setRingtone(ringtoneType, 1);
	                break;
	            case 2:
	                setRingtone(ringtoneType, 2);
	                break;
	            case 3:
	                setRingtone(ringtoneType, 4);
	                break;
	            default:
	                break;
            }
            // The pending pair is cleared once the action has been applied directly, because no
            // callback will follow.
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
		}
	}

	/**
	 * True on a fresh launch that did not come from the notification. The first track is then
	 * played once the service and the playlist are both ready.
	 */
	private boolean autoPlayPending;
	/**
	 * Track index taken from the launching intent's AutoPlayTrack extra, or -1 for none. It takes
	 * priority over autoPlayPending.
	 */
	private int autoPlayIndex;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Whether the tracks are expanded through the playlist manager. It decides whether onRestart
	 * reloads and onStop saves the list.
	 */
	private boolean playlistExpandable;
	/**
	 * Keeps the refresh item in the options menu. It is set for expandable playlists and survives
	 * recreation through the saved state.
	 */
	private boolean needRefresh;
	/**
	 * Records a spinner request made before the options menu existed, so that onCreateOptionsMenu
	 * can replay it.
	 */
	private boolean progressWhenReady;
	private MenuItem refreshItem;
	/**
	 * The menu group awaiting a permission, with -1 meaning none. Every grant, refusal or cancel
	 * path sets it back to -1.
	 */
	private int pendingRequestCode;
	private int pendingRingtoneType;

	// PlaylistAdapter.ItemClickListener

	@Override
	public final void onItemClick(int position) {
	    // A negative position, which the adapter may report for a row no longer bound, is ignored.
	    if (position < 0)
	    	return;
		playTrack(position);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
	}

	// PlaylistAdapter.ContextMenuListener
	
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		// The group id encodes the action and the item id carries the row position.
		// onContextItemSelected decodes both: 6 info, 1 ringtone, 2 notification, 3 alarm, 4
		// share.
		if ((playlist != null) && playlist.isValidIndex(position))
		{
			AudioItem currentItem = playlist.getItem(position);
            if (currentItem != null)
            {
				String title = currentItem.title;
				menu.setHeaderTitle(title);
                // Track info is offered only for an item that exists. The other entries are added
                // even when the item is null.
                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            }
            else
				menu.setHeaderTitle(R.string.audio_context_menu_title);
            // The ringtone entry needs a phone radio as well as its flag, matching the check
            // setRingtone makes for type 1.
            if (ringtoneAllowed && hasTelephony())
                menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            if (notificationAllowed)
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            if (alarmAllowed)
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            if (shareAllowed)
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio206050_activity_title);
	}
	
	@Override
	protected String getActivityTypeForAnalytics() {
        return "Audio";
	}
	
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	
	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Request 50 is the write-settings screen opened by requestWriteSettings. If writing is now
	 * allowed, the pending action resumes through applyWithPermission, which may still ask for
	 * storage permission.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50)
		{
			// Both halves of the pending pair must still be set, because a cancelled dialog clears
			// them.
			if (canWriteSettings())
			{
				if (pendingRequestCode != -1)
					if (pendingRingtoneType != -1)
						applyWithPermission(pendingRequestCode, pendingRingtoneType);
			}
			else
			{
				// A refusal drops the pending pair so that nothing is applied later.
				pendingRequestCode = -1;
				pendingRingtoneType = -1;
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
		if (view != null)
		{
			final int viewId = view.getId();
			if (viewId == R.id.play)
			{
				if (audioService != null)
				{
					// Pressing play hands the shown list to the service first, so the service
					// plays this screen's tracks even if it held another list.
					audioService.setPlaylist(playlist);
					audioService.playerType = 0;
	                Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
	                int index;
	                // Without a playlist, track index 0 is sent.
	                if (playlist != null)
	                	index = playlist.getCurrentIndex();
	                else index = 0;
	                serviceIntent.putExtra("com.lanvotix.alfiyahmp3full.extra.TRACK_INDEX", index);
	                serviceIntent.putExtra("com.lanvotix.alfiyahmp3full.extra.PLAYER_TYPE", 0);
	                startService(serviceIntent);
			        getAnalyticsEvent();
			        getActivityTitleForAnalytics();
				}
			}
			else if (viewId == R.id.pause)
			{
				if (audioService != null)
				{
	                Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
	                startService(serviceIntent);
				}
			}
			else if (viewId == R.id.stop)
			{
				if (audioService != null)
				{
	                Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
	                startService(serviceIntent);
				}
			}
			else if (viewId == R.id.prev)
			{
				// When the service holds this list, it moves the track. Otherwise only the shown
				// cursor moves and the rows are redrawn; nothing plays.
				if (isPlaylistPlaying())
				{
	                Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
	                startService(serviceIntent);
				}
				else if (playlist != null)
				{
					playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
				}
				else
					Toast.makeText(Audio206050.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			else if (viewId == R.id.next)
			{
				// Mirrors the previous button. The local advance is marked MANUAL, as a user skip
				// rather than the end of a track.
				if (isPlaylistPlaying())
				{
	                Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
	                startService(serviceIntent);
				}
				else if (playlist != null)
				{
					playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
				}
				else
					Toast.makeText(Audio206050.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
            else if (viewId == R.id.indicator_shuffle)
            {
                // A two-way toggle. Any mode other than SEQUENTIAL counts as on and is switched to
                // SEQUENTIAL.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            else if (viewId == R.id.indicator_repeat)
            {
                // Each press cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a
                // toast naming the new mode.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode)
                {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
                }
            }
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int index = item.getItemId();
		// Items without a position belong to other menus, so they are left to the superclass.
		if (index == -1)
			return super.onContextItemSelected(item);
		int groupId = item.getGroupId();
		// The item is remembered in gettingTrackInfo before the progress dialog opens, because
		// onPrepareDialog reads it there to start the metadata fetch.
		if (groupId == 6)
		{
			// track info
            if (playlist != null)
            {
                AudioItem audioItem = playlist.getItem(index);
                if (audioItem != null)
                {
                    audioItem.type.isLiveStream();
                    gettingTrackInfo = audioItem;
                    showDialog(DisplayingDialog);
                }
            }
            return true;
		}
		switch (groupId)
		{
		// On API 23 and later the system write-settings grant is asked for first. Once granted,
		// onActivityResult resumes through applyWithPermission with the same group and index.
		case 1:
			if (ringtoneAllowed)
			{
				if (canWriteSettings())
					applyWithPermission(1, index);
				else
					requestWriteSettings(1, index);
				return true;
			}
			// A disabled entry breaks out of the switch, and the method still returns true at its
			// end.
			break;
		case 2:
			if (notificationAllowed)
			{
				if (canWriteSettings())
					applyWithPermission(2, index);
				else
					requestWriteSettings(2, index);
				return true;
			}
			break;
		case 3:
			if (alarmAllowed)
			{
				if (canWriteSettings())
					applyWithPermission(3, index);
				else
					requestWriteSettings(3, index);
				return true;
			}
			break;
		// The share text comes from describeItem, falling back to the app's name in the
		// listening_to format if it is empty. It is sent with an ACTION_SEND text/plain intent.
		case 4:
			if (shareAllowed)
			{
				Intent intent = null;
				if (this.playlist != null)
				{
					AudioItem audioItem = this.playlist.getItem(index);
					if (audioItem != null)
					{
			            // describeItem always wraps its result in the listening_to format.
			            String infoText = describeItem(audioItem);
			            if (infoText.length() == 0)
			            {
			                String title = AppInfo.getName(this, iconId);
			                infoText = getString(R.string.listening_to, title);
			            }
			            String string = infoText;
			            // A chooser is not used, so the system picks or asks for the receiving app
			            // as it does for a bare ACTION_SEND.
			            intent = new Intent(Intent.ACTION_SEND);
			            intent.setType("text/plain");
			            intent.putExtra(Intent.EXTRA_TEXT, string);
					}
					else
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				if (intent != null)
				{
					startActivity(intent);
					return true;
				}
			}
			break;
		// Only downloadable, non-live items qualify. Other items break out of the switch and are
		// still reported as handled.
		case 11:
			// download, then play
			if (this.playlist != null)
			{
				AudioItem audioItem = this.playlist.getItem(index);
				if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
				{
                    // A fresh request code is used because PendingIntents whose intents differ
                    // only in extras are otherwise merged into one shared token.
                    int uid = IdGenerator.next();
					Playlist currentPlaylist = this.playlist;
					final String trackTitle = audioItem.title;
					// This PLAY intent is not started now. It is wrapped in a PendingIntent for
					// the cache service to fire later.
					Intent audioIntent = new Intent("com.lanvotix.alfiyahmp3full.audio.action.PLAY", null, this, AudioService.class);
                    audioIntent.putExtra("com.lanvotix.alfiyahmp3full.extra.TRACK_INDEX", index);
                    audioIntent.putExtra("com.lanvotix.alfiyahmp3full.extra.PLAYER_TYPE", 0);
					if (currentPlaylist != null)
                        audioIntent.putExtra("com.lanvotix.alfiyahmp3full.extra.PLAYLIST_ID", currentPlaylist.id);
                    // The manager prefix and the playlist id let the service find this screen's
                    // playlist when the deferred intent runs.
                    audioIntent.putExtra("com.lanvotix.alfiyahmp3full.extra.PLAYLIST_MANAGER_PREFIX", Audio206050_PlaylistManager.getPrefix());
					if ((trackTitle != null) && !trackTitle.isEmpty())
                        audioIntent.putExtra("com.lanvotix.alfiyahmp3full.extra.TITLE", trackTitle);
                    // A nested PendingIntent for loading the saved playlist file travels with the
                    // play request.
                    Intent loadIntent = Audio206050_PlaylistManager.createLoadIntent(this, "Audio206050_playlist.json");
                    audioIntent.putExtra("com.lanvotix.alfiyahmp3full.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                    PendingIntent deferredIntent = PendingIntent.getService(this, uid, audioIntent, 0);
                    if (deferredIntent != null)
                    {
                    	// A bound cache service takes the request directly. Otherwise the cache
                    	// service is started with the same URI and deferred intent as extras.
                    	if (cacheService != null)
                    		cacheService.download(audioItem.uri, false, true, deferredIntent);
                    	else
                    	{
                            Intent serviceIntent = new Intent("com.lanvotix.alfiyahmp3full.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.lanvotix.alfiyahmp3full.extra.FROM_URI", audioItem.uri);
                            serviceIntent.putExtra("com.lanvotix.alfiyahmp3full.extra.AUTOPLAY", true);
                            serviceIntent.putExtra("com.lanvotix.alfiyahmp3full.extra.AUTOPLAY_INTENT", deferredIntent);
                            startService(serviceIntent);
                    	}
				        getAnalyticsEvent();
				        getActivityTitleForAnalytics();
				        return true;
                    }
					Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					return true;
				}
			}
			break;
		// Queues the file without playback. The unbound path starts the cache service with
		// AUTOPLAY set to false.
		case 12:
			// download only
			if (this.playlist != null)
			{
				AudioItem audioItem = this.playlist.getItem(index);
				if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
				{
                    // With the cache service bound, the request goes straight into its queue, and
                    // no start intent is needed.
                    if (cacheService != null)
                    {
                        cacheService.enqueueDownload(audioItem.uri);
                        return true;
                    }
                    Intent serviceIntent = new Intent("com.lanvotix.alfiyahmp3full.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                    serviceIntent.putExtra("com.lanvotix.alfiyahmp3full.extra.FROM_URI", audioItem.uri);
                    serviceIntent.putExtra("com.lanvotix.alfiyahmp3full.extra.AUTOPLAY", false);
                    startService(serviceIntent);
                    return true;
				}
			}
			break;
		// Cancelling needs the bound cache service. Without it the selection breaks out of the
		// switch and nothing is cancelled.
		case 13:
			if ((this.playlist != null) && (cacheService != null))
			{
				AudioItem audioItem = this.playlist.getItem(index);
				if (audioItem != null)
				{
					cacheService.cancelDownload(audioItem.uri);
					return true;
				}
			}
			break;
		// Groups 14 and 15 both play the chosen row through playTrack.
		case 14:
		case 15:
			playTrack(index);
	        getAnalyticsEvent();
	        getActivityTitleForAnalytics();
			return true;
		// Pause, and stop in group 17, act only when the chosen row is the current track of the
		// list the service holds. Otherwise they fall through to the true at the end.
		case 16:
			if ((audioService != null) && (this.playlist != null)
					&& this.playlist.isSamePlaylist(audioService.getPlaylist()) && this.playlist.isCurrentIndex(index))
			{
				audioService.playerType = 0;
				audioService.setAutoPlay(false);
                Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(serviceIntent);
                return true;
			}
			break;
		case 17:
			if ((audioService != null) && (this.playlist != null)
					&& this.playlist.isSamePlaylist(audioService.getPlaylist()) && this.playlist.isCurrentIndex(index))
			{
				audioService.playerType = 0;
				audioService.setAutoPlay(false);
                Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(serviceIntent);
                return true;
			}
			break;
		case 18:
			// restart from the beginning
			if ((audioService != null) && (this.playlist != null))
			{
				boolean update = false;
				// For the row being played, the service seeks to zero and the cached resume point
				// is reset. For any other row only the stored progress is reset.
				if (this.playlist.isSamePlaylist(audioService.getPlaylist()) && this.playlist.isCurrentIndex(index))
				{
					audioService.playerType = 0;
					audioService.setAutoPlay(false);
					audioService.seekTo(0);
					if (this.cacheService != null)
						this.cacheService.setProgress(this.playlist.getUri(index), 0);
					update = true;
				}
				else if (cacheService != null)
				{
					cacheService.setProgress(this.playlist.getUri(index), 0);
					update = true;
				}
				// The rows are redrawn so that progress indicators show the reset.
				if (update)
				{
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null)
                    {
                    	adapter.notifyDataSetChanged();
                    	return true;
                    }
				}
			}
			break;
		// Deletion goes to the bound cache service, or else through a DELETE start intent carrying
		// the URI.
		case 19:
			// delete cached file
			if (this.playlist != null)
			{
				AudioItem audioItem = this.playlist.getItem(index);
				if (audioItem != null)
				{
                    if (cacheService != null)
                    {
						cacheService.deleteCached(audioItem.uri);
						return true;
                    }
                    Intent serviceIntent = new Intent("com.lanvotix.alfiyahmp3full.AudioCache.action.DELETE", null, Audio206050.this.getApplicationContext(), AudioCacheService.class);
                    serviceIntent.putExtra("com.lanvotix.alfiyahmp3full.extra.FROM_URI", audioItem.uri);
                    startService(serviceIntent);
                    return true;
				}
			}
			break;
		default:
			return super.onContextItemSelected(item);
		}
		// Every group handled above that breaks out of the switch ends here, reported as handled.
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// super.onCreate runs first because the lookups below need the content view in place.
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio206050_activity_title);
		// The control bar is a ViewStub in the layout. It is inflated here, and hidden if
		// inflation returns nothing.
		ViewStub musicControlsStub = (ViewStub)findViewById(R.id.music_controls);
		if (musicControlsStub != null)
		{
			musicControlsStub.setLayoutResource(R.layout.music_controls);
			// An inflated id of -1 (View.NO_ID) lets the inflated layout keep the id it declares.
			musicControlsStub.setInflatedId(-1);
			if (musicControlsStub.inflate() == null)
				musicControlsStub.setVisibility(View.GONE);
		}
        // The cached button fields are reused if already set. Every control button uses this
        // activity as its click listener.
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
        	playButton.setOnClickListener(this);
        if (pauseButton == null)
        	pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
        	pauseButton.setOnClickListener(this);
        ImageButton btn;
        btn = (ImageButton)findViewById(R.id.prev);
        if (btn != null)
        	btn.setOnClickListener(this);
        btn = (ImageButton)findViewById(R.id.next);
        if (btn != null)
        	btn.setOnClickListener(this);
        btn = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (btn != null)
            btn.setOnClickListener(this);
        btn = (ImageButton)findViewById(R.id.indicator_repeat);
        if (btn != null)
            btn.setOnClickListener(this);
        // recyclerView is used without a null check here and in many handlers, so the layout must
        // contain R.id.recycler.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // The app icon id is resolved once and reused by the share fallbacks.
        if (iconId == -1)
        	iconId = AppInfo.getAppIconId(this);
        boolean resuming = false;
        // Restores the track-info dialog state and the list flags. resuming becomes true when a
        // metadata fetch was in flight at recreation.
        if (savedInstanceState != null)
        {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastHtml = savedInstanceState.getString("LastBad7Html");
			gettingTrackInfo = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfo != null)
            	resuming = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // The saved title is shown at once so that the bar is not blank before the service
            // connects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);
			// These restored flags let onCreateOptionsMenu rebuild the refresh item and its
			// spinner after rotation.
			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        boolean startedFromNotification = false;
        if (intent != null)
        {
            // An index of -1 means no particular track was requested.
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            startedFromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Only a first creation that did not come from the notification auto-plays. A rotation, or
        // a return through the notification, leaves playback as it is.
        autoPlayPending = ((savedInstanceState == null) && !startedFromNotification);
		// If the manager is already loading, no second request is sent; the result arrives by
		// broadcast instead.
		if (!Audio206050_PlaylistManager.isLoading(this))
		{
	        // Whether the tracks need expansion is decided from the track type and file arrays.
	        playlistExpandable = Playlist.isExpandable(this, R.array.Audio206050_track_types, R.array.Audio206050_track_files);
	        if (playlistExpandable)
			{
				needRefresh = true;
				// The max age is 0 while a track-info dialog was showing or being fetched, and
				// 86,400,000 ms (one day) otherwise.
				long maxAge = 0;
				boolean isReloading = showingTrackInfo || resuming;
				if (!isReloading)
					maxAge = 86400000L;
				requestPlaylistLoad(maxAge);
			}
	        else
	        {
	        	// A fixed list is built directly from the four resource arrays, with the stored
	        	// modes, so no manager round trip is needed.
	        	Playlist.PlaylistBuilder newBuilder = new Playlist.PlaylistBuilder(this);
	        	newBuilder.key = "Audio206050/playlist_682093_673461_206050";
	        	Playlist.PlaylistBuilder builder = newBuilder.fromResources(this, R.array.Audio206050_track_files, R.array.Audio206050_track_titles, R.array.Audio206050_track_descriptions, R.array.Audio206050_track_types);
	        	// The owner class name ties the list to this screen, the same way
	        	// requestPlaylistExpand builds its list.
	        	builder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
	        	builder.shuffleMode = getShuffleMode();
	        	builder.repeatMode = getRepeatMode();
	        	builder.ownerClassName = getClass().getName();
	        	playlist = builder.build();
	            refreshPlaylistAdapter();
	        }
		}
		else
		{
			// While a load is in flight the flags are recomputed only on first creation; after
			// recreation the restored values stand.
			if (savedInstanceState == null)
				playlistExpandable = needRefresh = Playlist.isExpandable(this, R.array.Audio206050_track_types, R.array.Audio206050_track_files);
			// An expansion in progress shows the spinner now. It is closed by the EXPANDED
			// broadcast or an expansion error.
			if (Audio206050_PlaylistManager.isExpanding(this))
				showRefreshItem();
		}
        
        // The volume keys then control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);
        WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
        Display disp = wm.getDefaultDisplay();
        if (disp != null) {
            displayRotation = disp.getRotation();
        }
        // -1 asks applyThemeColors to derive the colors from the toolbar theme.
        // onToolbarSwatchReady later calls it again with a real contrast color.
        applyThemeColors(-1);
	}

    @Override
    protected Dialog onCreateDialog(int id) {
        // Creates the two managed dialogs: the details dialog (AUDIO_DETAILS_DIALOG) and the
        // progress dialog shown while metadata loads (DisplayingDialog).
        switch (id)
        {
            case AUDIO_DETAILS_DIALOG:
            {
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView so that onPrepareDialog can fill it
                // each time and onSaveInstanceState can read its scroll position.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Closing the dialog by either path clears showingTrackInfo, so the dialog
                        // is not reopened after recreation.
                        showingTrackInfo = false;
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                };
                return new AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, positiveListener).setOnCancelListener(cancelListener).create();
            }
            case DisplayingDialog:
            {
                // An indeterminate spinner, since the metadata tasks report no progress.
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling aborts the running task and removes the dialog, so the next
                        // showDialog creates a fresh one. Without a running task the cancel only
                        // closes the dialog.
                        if (infoLoader != null)
                        {
                            infoLoader.cancel(true);
                            infoLoader = null;
                            gettingTrackInfo = null;
                            removeDialog(DisplayingDialog);
                        }
                    }
                };
                dialog.setOnCancelListener(cancelListener);
                return dialog;
            }
            default:
                break;
        }
        return super.onCreateDialog(id);
    }

    /**
     * The share item appears only when shareMenuShown is set. The refresh item is kept only while
     * needRefresh is true.
     */
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// Both setShowAsAction calls are guarded by the same null test; together they pin the
		// share icon to the toolbar.
		if (shareMenuShown)
		{
    		MenuItem updateItem = menu.findItem(R.id.share);
    		if (updateItem != null)
    		{
                updateItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (updateItem != null)
                {
                    updateItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    updateItem.setIcon(R.drawable.ic_share_black_24dp);
                }
    		}
		}
		else
			menu.removeItem(R.id.share);
		if (needRefresh)
		{
    		// refreshItem is captured so that showRefreshItem and hideRefreshItem can expand or
    		// collapse it as a spinner.
    		refreshItem = menu.findItem(R.id.refresh);
    		if (progressWhenReady)
                showRefreshItem();
		}
		else
		{
			// The field is cleared along with the item, so later spinner calls fall back to the
			// progressWhenReady flag.
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

    /**
     * Reloads the in-content ad into the same layout that onCreate filled.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);
    }

    /**
     * Cancels a pending metadata task and drops the service reference. Unbinding itself happens in
     * onStop.
     */
    @Override
	protected void onDestroy() {
        if (infoLoader != null)
        {
            infoLoader.cancel(true);
            infoLoader = null;
        }
        gettingTrackInfo = null;
        audioService = null;
		super.onDestroy();
	}

	/**
	 * Items that leave returnValue false are passed on to the superclass, and its answer is
	 * returned.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean returnValue = true;
		switch (item.getItemId())
		{
        case R.id.goto_current_track:
            // Scrolls to the track the service holds from this playlist; with none, says so.
            if (isPlaylistPlaying() && audioService.hasTrack())
                layoutManager.scrollToPosition(playlist.getCurrentIndex());
            else
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            break;
		// The scroll position and current index are saved before the list is rebuilt from
		// resources by the manager.
		case R.id.refresh:
        {
            savePreferences();
            requestPlaylistExpand();
            getAnalyticsEvent();
            getActivityTitleForAnalytics();
            break;
        }
        case R.id.repeat_mode_all:
            if (playlist != null)
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            else
                returnValue = false;
            break;
        case R.id.repeat_mode_off:
            if (playlist != null)
                setRepeatMode(Playlist.RepeatMode.OFF, null);
            else
                returnValue = false;
            break;
        case R.id.repeat_mode_single:
            if (playlist != null)
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            else
                returnValue = false;
            break;
        // The text is built from the service's now-playing string, then from the shown list's
        // current item, then from the app name, whichever yields text first.
        case R.id.share:
        {
            String infoText = "";
            // The now-playing text is used only when it is present and is not the no-track string.
            if ((audioService != null) && audioService.hasTrack())
            {
                String nowPlayingText = audioService.getNowPlayingText();
                if (nowPlayingText != null)
                    if (nowPlayingText.length() > 0)
                        if (!nowPlayingText.equals(getString(R.string.no_track)))
                            infoText = getString(R.string.listening_to, nowPlayingText);

                // A remote current item also gets its URI appended, separated by a space when text
                // already exists.
                AudioItem currentItem = audioService.getCurrentItem();
                if ((currentItem != null) && currentItem.isRemote())
                {
                    if (infoText.length() > 0)
                        infoText += " ";
                    infoText += currentItem.uri;
                }
            }
            else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
            {
                // Without a service track, the shown list's current item is described, provided it
                // has a current index.
                AudioItem currentItem = playlist.getCurrentItem();
                infoText = describeItem(currentItem);
            }
            // An empty text falls back to the app name in the listening_to format.
            if (infoText.length() == 0)
            {
                String title = AppInfo.getName(this, iconId);
                infoText = getString(R.string.listening_to, title);
            }
            String string = infoText;
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, string);
            startActivity(intent);
            break;
        }
        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            // Shuffle selections also fall through to the superclass, so the method returns its
            // answer.
            returnValue = false;
            break;
        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            returnValue = false;
            break;
        case R.id.stop:
        {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            break;
        }
		default:
			returnValue = false;
			break;
		}
		// A false returnValue defers to the superclass's result; any handled item returns true.
		if (!returnValue)
		{
			if (super.onOptionsItemSelected(item))
				return true;
			else
				return false;
		}
		else
			return true;
	}

	/**
	 * Saves the scroll position and current track every time the screen leaves the foreground.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePreferences();
        retainingInstance = false;
	}

    /**
     * Fills the details dialog from the trackInfo fields, or starts the metadata fetch for the
     * progress dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id)
        {
            case AUDIO_DETAILS_DIALOG:
            {
                // Sections are filled only while showingTrackInfo is true. A dialog that is being
                // closed keeps its old contents.
                if (showingTrackInfo && (trackInfoView != null))
                {
                    TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null)
                        titleView.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                    View heading, line;
                    TextView text;
                    heading = trackInfoView.findViewById(R.id.artist_heading);
                    line = trackInfoView.findViewById(R.id.artist_line);
                    text = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    // Each section hides its heading, divider and text when the value is null or
                    // empty. For example, a track with no album shows no album block at all.
                    if (!(trackInfoArtist != null) || !(trackInfoArtist.length() > 0))
                    {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (text != null)
                            text.setVisibility(View.GONE);
                    }
                    else
                    {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (text != null)
                        {
                            text.setText(trackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    text = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (!(trackInfoAlbum != null) || !(trackInfoAlbum.length() > 0))
                    {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (text != null)
                            text.setVisibility(View.GONE);
                    }
                    else
                    {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (text != null)
                        {
                            text.setText(trackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    text = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (!(trackInfoYear != null) || !(trackInfoYear.length() > 0))
                    {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (text != null)
                            text.setVisibility(View.GONE);
                    }
                    else
                    {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (text != null)
                        {
                            text.setText(trackInfoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (!(trackInfoShoutcast != null) || !(trackInfoShoutcast.length() > 0))
                    {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (text != null)
                            text.setVisibility(View.GONE);
                    }
                    else
                    {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (text != null)
                        {
                            text.setText(trackInfoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    text = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (!(trackInfoDescription != null) || !(trackInfoDescription.length() > 0))
                    {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (text != null)
                            text.setVisibility(View.GONE);
                    }
                    else
                    {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (text != null)
                        {
                            text.setText(trackInfoDescription);
                            text.setVisibility(View.VISIBLE);
                            // Only the description restores the saved scroll position, since it is
                            // the section long enough to need scrolling.
                            final ScrollView view = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (view != null)
                            {
                                Runnable runnable = new Runnable() {
                                    @Override
                                    public final void run() {
                                        view.scrollTo(0, trackInfoScrollY);
                                    }
                                };
                                // Posted so that the scroll runs after the dialog's views have
                                // been laid out.
                                view.post(runnable);
                            }
                        }
                    }
                }
                break;
            }
            // Starts the metadata fetch for gettingTrackInfo. Every path ends in showTrackInfo or
            // the posted block, which remove this dialog and open the details dialog.
            case DisplayingDialog:
            {
                final AudioItem fetchTrack = gettingTrackInfo;
                if (fetchTrack != null)
                {
                    // Live streams fetch stream metadata only for a URI that isNewHtml reports as
                    // new. Otherwise the details open with empty metadata and no statistics.
                    if (fetchTrack.type.isLiveStream())
                    {
                        if (isNewHtml(fetchTrack.uri))
                        {
                            gettingTrackInfo = fetchTrack;
                            TrackInfoTask.Listener observer = new TrackInfoTask.Listener() {

                                @Override
                                public final void onTrackInfo(final TrackMetadata metadata) {
                                    showTrackInfo(fetchTrack, metadata);
                                }
                            };
                            StreamMetadataTask streamTask = new StreamMetadataTask(observer);
                            infoLoader = streamTask;
                            streamTask.execute(new String[]{fetchTrack.uri});
                        }
                        else
                            showTrackInfo(fetchTrack, TrackMetadata.empty());
                        break;
                    }
                    // File tracks use an asset task or a URL task. Both report to the observer
                    // below, which fills the tag fields.
                    gettingTrackInfo = fetchTrack;
                    TrackInfoTask.Listener observer = new TrackInfoTask.Listener() {

                        @Override
                        public final void onTrackInfo(final TrackMetadata details) {
                            // The task references are cleared at once, so onDestroy and a dialog
                            // cancel no longer try to stop a finished task.
                            infoLoader = null;
                            gettingTrackInfo = null;
                            if (handler != null)
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(DisplayingDialog);
                                        // Compared by reference with TrackMetadata.empty(). When
                                        // no tags were found, the playlist item's own artist,
                                        // album and year are shown.
                                        boolean hasTags = details != TrackMetadata.empty();
                                        trackInfoTitle = fetchTrack.title;
                                        trackInfoArtist = hasTags ? details.artist : fetchTrack.artist;
                                        trackInfoAlbum = hasTags ? details.album : fetchTrack.album;
                                        trackInfoYear = hasTags ? details.year : fetchTrack.year;
                                        // File tracks have no stream statistics, so that section
                                        // is emptied and hidden.
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = fetchTrack.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(AUDIO_DETAILS_DIALOG);
                                    }
                                });
                        }
                    };
                    // Asset tracks are opened through the AssetManager as file descriptors.
                    // Everything else is read by URL.
                    if (fetchTrack.isAsset())
                    {
                        AssetMetadataTask assetTask = new AssetMetadataTask(observer);
                        infoLoader = assetTask;
                        try
                        {
                            String fileName = fetchTrack.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // The folder is prefixed when set. Example: folder "tracks" and URI
                            // "a.mp3" give "tracks/a.mp3".
                            String path = ((folder != null) && !"".equals(folder)) ? folder + "/" + fileName : fileName;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        }
                        catch (IOException ex)
                        {
                            // A file that cannot be opened still opens the details dialog. Null
                            // metadata shows the plain title and description.
                            ex.printStackTrace();
                            infoLoader = null;
                            gettingTrackInfo = null;
                            if (handler != null)
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        showTrackInfo(fetchTrack, null);
                                    }
                                });
                        }
                    }
                    else
                    {
                        // Remote and other non-asset tracks read their tags from the URI.
                        UrlMetadataTask urlTask = new UrlMetadataTask(observer);
                        infoLoader = urlTask;
                        urlTask.execute(new String[]{fetchTrack.uri});
                    }
                }
                else
                {
                    // Without an item there is nothing to fetch, so the dialog is removed. Removal
                    // is posted because this runs during the dialog's preparation.
                    if (handler != null)
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(DisplayingDialog);
                            }
                        });
                }
                break;
            }
            default:
                break;
        }
    }

	/**
	 * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
	 * opens.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenu != null)
		{
			SubMenu subMenu = shuffleMenu.getSubMenu();
			if (subMenu != null)
			{
				MenuItem checkItem;
				Playlist.ShuffleMode mode = getShuffleMode();
				if (mode == Playlist.ShuffleMode.SEQUENTIAL)
					checkItem = subMenu.findItem(R.id.shuffle_mode_off);
				else
					checkItem = subMenu.findItem(R.id.shuffle_mode_on);
				if (checkItem != null)
					checkItem.setChecked(true);
			}
		}
		MenuItem repeatModeMenu = menu.findItem(R.id.repeat_mode);
		if (repeatModeMenu != null)
		{
			SubMenu subMenu = repeatModeMenu.getSubMenu();
			if (subMenu != null)
			{
				MenuItem checkItem;
				Playlist.RepeatMode mode = getRepeatMode();
				// Unknown modes check the "off" entry, the same as OFF.
				switch (mode)
				{
				case OFF:
				default:
					checkItem = subMenu.findItem(R.id.repeat_mode_off);
					break;
				case ONE_TRACK:
					checkItem = subMenu.findItem(R.id.repeat_mode_single);
					break;
				case ALL_TRACKS:
					checkItem = subMenu.findItem(R.id.repeat_mode_all);
					break;
				}
				if (checkItem != null)
					checkItem.setChecked(true);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * For request codes 1, 2 and 3, a grant sets the ringtone type 1, 2 or 4. pendingRingtoneType
	 * holds the track index saved by applyWithPermission.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode)
		{
        case 1:
            // An empty results array means the request was interrupted, and it is treated as a
            // refusal.
            if ((grantResults.length > 0) && (grantResults[0] == 0))
                setRingtone(pendingRingtoneType, 1);
            break;
        case 2:
            if ((grantResults.length > 0) && (grantResults[0] == 0))
                setRingtone(pendingRingtoneType, 2);
            break;
        case 3:
            if ((grantResults.length > 0) && (grantResults[0] == 0))
                setRingtone(pendingRingtoneType, 4);
            break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
        // Cleared for every request code, including codes passed to the superclass.
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
	}

	/**
	 * On return to an expandable list, a list that had been expanded is rebuilt, and a saved list
	 * is reloaded if under one day old.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable)
		{
			AdManager.reset();
			// The manager persists its status, so this is read from there rather than kept in the
			// activity.
			PlaylistStatus playlistStatus = Audio206050_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED)
				requestPlaylistExpand();
			else if (playlistStatus == PlaylistStatus.SAVED)
				requestPlaylistLoad(86400000L);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle inState) {
		super.onRestoreInstanceState(inState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Marks that the activity is being kept across a configuration change. onPause clears it.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves the track-info state, the list flags and the title under keys that onCreate reads
	 * back.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The item is saved only while a fetch is pending. Its presence on restore sets resuming
        // in onCreate.
        if (gettingTrackInfo != null)
		    outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
		outState.putString("LastBad7Html", lastHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll position is read from the live view only while details are showing; otherwise
		// the last stored value is saved.
		if (showingTrackInfo && (trackInfoView != null))
		{
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null)
			{
	            trackInfoScrollY = view.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
	}

	/**
	 * Binds both services and registers the receivers. onStop undoes each of these steps.
	 */
	@Override
	protected void onStart() {
        super.onStart();
        // The player type preference is read on each start, so a change made elsewhere applies
        // when the screen returns.
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound)
		{
			// bindRequested stops a second bind while the first connection is still pending.
			// playTrack sets it too when it binds.
			if (!bindRequested)
			{
				bindRequested = true;
				Intent intent = new Intent("com.lanvotix.alfiyahmp3full.audio.action.START", null, this, AudioService.class);
                intent.putExtra("com.lanvotix.alfiyahmp3full.extra.PLAYER_TYPE", 0);
				bindService(intent, audioConnection, BIND_AUTO_CREATE);
			}
		}
		// The cache service is bound with no bind-requested guard. Its connection sets cacheBound.
		if (!cacheBound)
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		// Receivers are created only when the previous onStop has cleared them, so each action has
		// one registration.
		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.lanvotix.alfiyahmp3full.broadcast.STATE_CHANGED");
			filter.addAction("com.lanvotix.alfiyahmp3full.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.lanvotix.alfiyahmp3full.broadcast.POSITION_CHANGED");
			filter.addAction("com.lanvotix.alfiyahmp3full.broadcast.TRACK_CHANGED");
			filter.addAction("com.lanvotix.alfiyahmp3full.broadcast.ERROR");
			// Intents that carry no categories still match a filter with a category, so the
			// services' broadcasts reach these receivers.
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
		}
		if (setRingtoneReceiver == null) 
		{
			IntentFilter filter = new IntentFilter("com.lanvotix.alfiyahmp3full.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.lanvotix.alfiyahmp3full.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
            	broadcastManager.registerReceiver(setRingtoneReceiver, filter);
		}
		if (playlistManagerReceiver == null) 
		{
			IntentFilter filter = new IntentFilter("com.lanvotix.alfiyahmp3full.Audio206050.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.lanvotix.alfiyahmp3full.Audio206050.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.lanvotix.alfiyahmp3full.Audio206050.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.lanvotix.alfiyahmp3full.Audio206050.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.lanvotix.alfiyahmp3full.Audio206050.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
            	broadcastManager.registerReceiver(playlistManagerReceiver, filter);
		}
		// Draws the controls from whatever state is known before the service reconnects.
		refreshControls();
	}

	/**
	 * Saves an expandable list, cancels the cache sync, unbinds both services and unregisters the
	 * receivers.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		// No second save is requested while the manager is still saving.
		if (playlistExpandable)
		{
			if (!Audio206050_PlaylistManager.isSaving(this))
				savePlaylist();
		}
		// Cancelling lets the sync loop end at its next isCancelled check and skips its redraw.
		if (cacheTask != null)
		{
            cacheTask.cancel(true);
            cacheTask = null;
		}
		if (serviceBound)
		{
			unbindService(audioConnection);
			serviceBound = false;
			// bindRequested is reset so that the next onStart binds again.
			bindRequested = false;
		}
		if (cacheBound)
		{
			unbindService(cacheConnection);
			cacheBound = false;
		}
		if (audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
        // The view fields are dropped so that they are looked up again after the screen returns.
        titleView = null;
        seekBar = null;
		// The spinner is closed because its menu item may not survive until the next start.
		hideRefreshItem();
	}

    /**
     * A toolbar color of -1 leaves the control bar's background unchanged. The contrast color is
     * still applied.
     */
    @Override
    protected void onToolbarSwatchReady(int rgb, int contrast) {
        if (rgb != -1)
        {
            toolbarColor = rgb;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null)
                layout.setBackgroundColor(toolbarColor);
        }
        applyThemeColors(contrast);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

	/**
	 * The running metadata task. It is kept so that onDestroy and a dialog cancel can stop it.
	 */
	TrackInfoTask infoLoader;
	/**
	 * Compared by isNewHtml against a stream URI, and saved and restored across recreation. It is
	 * volatile, so a write from another thread is seen by the next read.
	 */
	volatile String lastHtml;
	/**
	 * The item whose metadata is being fetched. It survives recreation as a parcel so the fetch
	 * can resume.
	 */
	AudioItem gettingTrackInfo;
	/**
	 * True while the details dialog is meant to be open. It decides whether onPrepareDialog fills
	 * it and whether the scroll position is saved.
	 */
	boolean showingTrackInfo;
	/**
	 * Vertical scroll of the description. It is restored after rotation and reset to zero for each
	 * new track.
	 */
	int trackInfoScrollY;
	/**
	 * These texts fill the details dialog sections; an empty value hides its section.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	private View trackInfoView;
	/**
	 * Managed-dialog ids passed to showDialog and removeDialog.
	 */
	private final static int AUDIO_DETAILS_DIALOG = 2;
	private final static int DisplayingDialog = 3;
    private boolean retainingInstance;
    /**
     * Created with the activity on the main thread, so its posted blocks run where dialogs may be
     * shown.
     */
    private final Handler handler = new Handler();
    private int toolbarColor;
    private int displayRotation;
    /**
     * Context-menu flags, set in the constructor.
     */
    private boolean ringtoneAllowed;
    private boolean notificationAllowed;
    private boolean alarmAllowed;
    private boolean shareAllowed;
    private boolean shareMenuShown;
    /**
     * The current visibility phase of the blinking time label.
     */
    private boolean timeVisible;

	/**
	 * Asks the manager for the saved list. The answer arrives as PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED.
	 */
	private void requestPlaylistLoad(long requestedMaxAge) {
        Intent customIntent = new Intent("com.lanvotix.alfiyahmp3full.Audio206050.PlaylistManager.action.LOAD", null, this, Audio206050_PlaylistManager.class);
        customIntent.putExtra("com.lanvotix.alfiyahmp3full.PlaylistManager.extra.FILENAME", "Audio206050_playlist.json");
		customIntent.putExtra("com.lanvotix.alfiyahmp3full.PlaylistManager.extra.MAX_AGE_MILLISECS", requestedMaxAge);
		startService(customIntent);
	}

	/**
	 * Fills the dialog texts for a live stream. Artist, album and year are always blank here
	 * because stream metadata carries none.
	 */
	private void setTrackInfo(AudioItem detailsItem, TrackMetadata metadata) {
		String shoutcastText;
		// Null or empty metadata gives just the title and the description, with no statistics.
		if ((metadata != null) && (metadata != TrackMetadata.empty()))
		{
			String separator = System.getProperty("line.separator");
			// A non-empty stream title goes under the item title, after a blank line.
			if (metadata.getStreamTitle().length() > 0)
				trackInfoTitle = detailsItem.title + separator + separator + metadata.getStreamTitle();
			else
				trackInfoTitle = detailsItem.title;
			// A non-zero status shows the online text, and zero shows offline. Listener counts,
			// the peak, the maximum and the bitrate follow on separate lines.
			shoutcastText = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
					+ separator + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)
					+ separator + getString(R.string.metadata_peak_listeners, metadata.peakListeners)
					+ separator + getString(R.string.metadata_max_listeners, metadata.maxListeners)
					+ separator + getString(R.string.metadata_bitrate, metadata.bitrate);
		}
		else
		{
			trackInfoTitle = detailsItem.title;
			shoutcastText = "";
		}
		trackInfoShoutcast = shoutcastText;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = detailsItem.description;
	}

	/**
	 * Clears the task references at once, then posts the dialog swap. This lets callers on any
	 * thread end a fetch.
	 */
	private void showTrackInfo(final AudioItem detailsItem, final TrackMetadata metadata) {
		infoLoader = null;
		gettingTrackInfo = null;
		// The progress dialog is removed before the details dialog is shown, so the two never
		// stack.
		if (handler != null)
			handler.post(new Runnable() {

				@Override
				public final void run() {
                    removeDialog(DisplayingDialog);
                    setTrackInfo(detailsItem, metadata);
                    trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(AUDIO_DETAILS_DIALOG);
					// The return value is not used here.
					isNewHtml(detailsItem.uri);
				}
			});
	}

	/**
	 * Tints the shuffle button: textColor when SHUFFLE is on, and the dimmer tintColor otherwise.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton iconView = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (iconView != null)
		{
			switch (mode)
			{
			case SEQUENTIAL:
                iconView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                iconView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
				break;
			// Only the tint changes. The shuffle drawable set for the other modes stays in place.
			case SHUFFLE:
                iconView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
                iconView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                iconView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Applies to both this list and the service's list, which pick a random next track while the
	 * mode is SHUFFLE. The mode is stored under PLAYLIST_MODE, the key getShuffleMode reads.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String infoMessage) {
		// The shown list is updated first. The service's list is reached through its getter and
		// can be the same object.
		if (playlist != null)
		{
            playlist.shuffleMode = mode;
		}
		Playlist oldPlaylist;
		// Without a bound service only the shown list and the preference change.
		if (audioService != null)
			oldPlaylist = audioService.getPlaylist();
		else
			oldPlaylist = null;
		if (oldPlaylist != null)
		{
            oldPlaylist.shuffleMode = mode;
		}
		updateShuffleIndicator(mode);
		SharedPreferences preferences = getPrefs();
		if (preferences != null)
		{
			SharedPreferences.Editor prefsEditor = preferences.edit();
			if (prefsEditor != null)
			{
				// Stored under the same key that getShuffleMode reads. commit writes
				// synchronously, so the next read sees it.
				prefsEditor.putString("PLAYLIST_MODE", mode.name());
				prefsEditor.commit();
			}
		}
		if ((infoMessage != null) && (infoMessage.length() > 0))
			showToast(infoMessage);
	}

	/**
	 * Picks the repeat icon and tint: a dim repeat icon when off, a bright repeat-one icon for
	 * ONE_TRACK, and a bright repeat icon for ALL_TRACKS.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView iconView = (ImageView)findViewById(R.id.indicator_repeat);
		if (iconView != null)
		{
			switch (mode)
			{
			case OFF:
                iconView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                iconView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
                iconView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                iconView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
				break;
            case ALL_TRACKS:
                iconView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                iconView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                // A view holds a single color filter, so the textColor filter set here is the one
                // that remains.
                iconView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
                break;
			default:
                iconView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                iconView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Applies the mode to the service, the shown list, the indicator and the stored preference.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String infoMessage) {
		// The service changes through its setRepeatMode method, while the shown list has its field
		// set directly.
		if (audioService != null)
			audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;
		updateRepeatIndicator(mode);
		SharedPreferences preferences = getPrefs();
		if (preferences != null)
		{
			SharedPreferences.Editor prefsEditor = preferences.edit();
			if (prefsEditor != null)
			{
				// Stored under REPEAT_MODE, the key that getRepeatMode reads back.
				prefsEditor.putString("REPEAT_MODE", mode.name());
				prefsEditor.commit();
			}
		}
		if ((infoMessage != null) && (infoMessage.length() > 0))
			showToast(infoMessage);
	}

	/**
	 * Both buttons share one listener, which tells them apart by the which argument. The cancel
	 * listener covers back presses and outside taps.
	 */
	private void showConfirmDialog(String message,
								   DialogInterface.OnClickListener listener,
								   DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Exactly one of play and pause is shown. Example: with playing true but the service on
	 * another list, showPause is false and play stays visible.
	 */
	private void updatePlayPauseButtons(final boolean playing) {
		// The pause button appears only for this screen's own list, even when the service is
		// playing.
		final boolean showPause = playing && isPlaylistPlaying();
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
        {
        	int visibility;
        	if (showPause)
        		visibility = View.GONE;
        	else
        		visibility = View.VISIBLE;
        	playButton.setVisibility(visibility);
        }
        if (pauseButton == null)
        	pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
        {
        	int visibility;
        	if (showPause)
        		visibility = View.VISIBLE;
        	else
        		visibility = View.GONE;
        	pauseButton.setVisibility(visibility);
        }
	}

	/**
	 * Returns false for a null or empty name or an unbound cache service. Otherwise it checks that
	 * the cache path exists on disk.
	 */
	private boolean isCachedFileAvailable(String filename) {
		return (cacheService != null) && (filename != null) && (filename.length() > 0)
				&& new File(cacheService.getFilePath(filename)).exists();
	}

	/**
	 * Any non-null URL counts as new while lastHtml is null.
	 */
	private boolean isNewHtml(final String url) {
        return (url != null) && !url.equals(lastHtml);
	}

	/**
	 * Keeps the pending pair and explains the request. OK opens the system write-settings page for
	 * this package, and its result comes back to onActivityResult under code 50.
	 */
	private void requestWriteSettings(int requestCode, int ringtoneType) {
		pendingRequestCode = requestCode;
		pendingRingtoneType = ringtoneType;
		String message = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which)
				{
				case DialogInterface.BUTTON_POSITIVE:
					// The package URI makes the settings page open on this app's own toggle.
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.lanvotix.alfiyahmp3full"));
					startActivityForResult(intent, 50);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
				default:
					pendingRequestCode = -1;
					pendingRingtoneType = -1;
					break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			
			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingRingtoneType = -1;
			}
		};
		showConfirmDialog(message, listener, cancelListener);
	}

	/**
	 * Hands a freshly loaded playlist to the service without losing the track already playing. If
	 * the service holds a playlist that is neither equal to the shown one nor isSamePlaylist the loaded
	 * one, it is left untouched. Otherwise the loaded copy takes over the service's current
	 * position and playback state, then replaces the service's playlist. A service with no
	 * playlist simply receives the loaded one.
	 */
	private void syncServicePlaylist(Playlist loadedPlaylist) {
		if ((audioService != null) && (loadedPlaylist != null))
		{
			Playlist oldPlaylist = audioService.getPlaylist();
			if (oldPlaylist != null)
			{
				Playlist.prepare();
				// A service list that matches the shown one keeps its index here, and only its
				// saved position is copied below.
				if (!oldPlaylist.matches(playlist))
				{
					if (!oldPlaylist.isSamePlaylist(loadedPlaylist))
						return;
					// The old list's index is trusted only when its item is still the one the
					// service is playing.
					int index = oldPlaylist.getCurrentIndex();
					if ((index == -1) || !AudioItem.areSame(oldPlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem current = audioService.getCurrentItem();
						if (current != null)
						{
							// The service's item is looked up in the loaded list, first by item,
							// then by URI. Example: found at 4 by URI only, the loaded list's
							// current index becomes 4.
							index = loadedPlaylist.indexOf(current);
							if (index == -1)
								index = loadedPlaylist.indexOfUri(current.uri);
						}
						else
							index = -1;
					}
					// An index of -1, or one past the loaded list's end, leaves the loaded list's
					// own current index.
					if (loadedPlaylist.isValidIndex(index))
						loadedPlaylist.setCurrentIndex(index);
				}
				// Copied so that swapping in the loaded list does not restart the track the service
				// is on.
				loadedPlaylist.savedPosition = audioService.getSavedPosition();
			}
			// Reached also when the service held no playlist, in which case the loaded list is
			// handed over as it is.
			audioService.setPlaylist(loadedPlaylist);
			audioService.playerType = 0;
		}
	}

	/**
	 * Does nothing for a null or empty message.
	 */
	private void showToast(final String message) {
		if ((message != null) && (message.length() > 0))
		{
			// One Toast is created on demand and reused; each new message replaces its text.
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Reused by showToast so that rapid mode changes update a single toast.
	 */
	private Toast toast;

	/**
	 * A contrastColor of -1 derives textColor from the toolbar theme. tintColor is always a dimmer
	 * variant of textColor when the theme resolves, and equals textColor otherwise.
	 */
	private void applyThemeColors(int contrastColor) {
        // -1 is the value onCreate passes, and onToolbarSwatchReady passes a real color.
        if (contrastColor == -1)
        {
            int id = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (id != 0)
            {
                contrastColor = ThemeUtils.getTextColor(ThemeUtils.wrapTheme(this, id));
                textColor = contrastColor;
            }
        }
        else
            textColor = contrastColor;
        // The shuffle and repeat buttons start in the dim tint here. The indicator updates later
        // brighten them when a mode is on.
        tintColor = textColor;
        int id = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (id != 0)
            tintColor = ThemeUtils.getInactiveColor(ThemeUtils.wrapTheme(this, id), textColor);
        ImageView btn;
        btn = (ImageView)findViewById(R.id.play);
        if (btn != null)
            btn.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        btn = (ImageView)findViewById(R.id.pause);
        if (btn != null)
            btn.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        TextView text;
        text = (TextView)findViewById(R.id.track_title);
        if (text != null)
            text.setTextColor(textColor);
        text = (TextView)findViewById(R.id.time_current);
        if (text != null)
            text.setTextColor(textColor);
        btn = (ImageView)findViewById(R.id.prev);
        if (btn != null)
            btn.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        btn = (ImageView)findViewById(R.id.next);
        if (btn != null)
            btn.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        btn = (ImageView)findViewById(R.id.indicator_shuffle);
        if (btn != null)
            btn.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        btn = (ImageView)findViewById(R.id.indicator_repeat);
        if (btn != null)
            btn.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        text = (TextView)findViewById(R.id.time_total);
        if (text != null)
            text.setTextColor(textColor);
	}

	private int textColor;
	private int tintColor;

	/**
	 * True when the service holds the same playlist as this screen, whether it is playing, paused
	 * or stopped.
	 */
	private boolean isPlaylistPlaying() {
        return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
	}

    /**
     * Below API 23 (M) no grant exists, so writing counts as allowed. From M on, the system's
     * per-app toggle decides.
     */
    private boolean canWriteSettings() {
    	boolean result = true;
        final int api = Build.VERSION.SDK_INT;
        if (api >= Build.VERSION_CODES.M)
        	result = Settings.System.canWrite(this);
        return result;
    }

	/**
	 * index is the playlist row, and ringtoneType is 1, 2 or 4. The work is done by
	 * SetRingtoneService, which reports back through the RINGTONE_SET or ERROR broadcast.
	 */
	private void setRingtone(int index, int ringtoneType) {
		boolean sdAvailable = false;
		String state = Environment.getExternalStorageState();
		// Only mounted external storage is accepted. Read-only and absent media give the
		// no-storage toast.
		if (Environment.MEDIA_MOUNTED.equals(state))
			sdAvailable = true;
		if (sdAvailable)
		{
			if (playlist != null)
			{
				AudioItem selectedItem = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
				if (selectedItem != null)
				{
					// Live streams cannot become ringtones, and the toast names the requested
					// type.
					if (selectedItem.type.isLiveStream())
					{
						String typeName = getTypeName(ringtoneType);
						Toast.makeText(Audio206050.this, getString(R.string.unable_to_set_live_stream, typeName), Toast.LENGTH_LONG).show();
						return;
					}
	                else if (!hasTelephony() && (ringtoneType == 1))
	                {
                        // Ringtone type 1 needs a phone radio. Notification and alarm sounds are
                        // still allowed without one.
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
	                }
					// The folder travels with the item, since file tracks are addressed relative
					// to it.
					Intent ringtoneIntent = new Intent(Audio206050.this, SetRingtoneService.class);
					ringtoneIntent.putExtra("com.lanvotix.alfiyahmp3full.SetRingtoneService.AUDIO_ITEM", selectedItem);
					ringtoneIntent.putExtra("com.lanvotix.alfiyahmp3full.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					ringtoneIntent.putExtra("com.lanvotix.alfiyahmp3full.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(ringtoneIntent);
				}
				else
					Toast.makeText(Audio206050.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
			else
				Toast.makeText(Audio206050.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else
		{
			String typeName = getTypeName(ringtoneType);
			Toast.makeText(Audio206050.this, getString(R.string.unable_to_set_no_external_storage, typeName), Toast.LENGTH_LONG).show();
		}
	}

    /**
     * A device without a TelephonyManager is treated as having telephony. A PHONE_TYPE_NONE radio
     * is treated as having none.
     */
    private boolean hasTelephony() {
        TelephonyManager mgr = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        if (mgr != null)
            return mgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        else
            return true;
    }

	/**
	 * Looks up the total-time label once and caches it.
	 */
	private void setTotalTime(String timeText) {
        if (totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(timeText);
	}

	/**
	 * The launcher icon id, resolved in onCreate unless already set.
	 */
	int iconId;
	
	/**
	 * Moves the shown cursor, then asks the service to play that row. Without a service or a row
	 * the cursor still moves, but nothing plays.
	 */
	private void playTrack(int index) {
		// The index is set before the service takes the list, so both agree on the current track.
		if (playlist != null)
			playlist.setCurrentIndex(index);
		// The row is read from the adapter, so an index outside the shown rows gives no item and
		// no playback.
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item;
		if (adapter != null)
			item = (AudioItem)adapter.getItem(index);
		else
			item = null;
		// The service takes this list each time, replacing any other list it held.
		if ((item != null) && (audioService != null))
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 0;
			audioService.setAutoPlay(false);
            Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            serviceIntent.putExtra("com.lanvotix.alfiyahmp3full.extra.TRACK_INDEX", index);
            startService(serviceIntent);
			// Dropped so that the next setTrackTitle looks the view up again.
			titleView = null;
            // If the service was not bound, the play intent is also used to bind.
            // onServiceConnected then refreshes the controls, so the early return skips the
            // refresh here.
            if (!serviceBound)
            {
                bindRequested = true;
                bindService(serviceIntent, audioConnection, BIND_AUTO_CREATE);
                return;
            }
            refreshControls();
		}
	}

	/**
	 * A named preferences file for the modes. The scroll and current-track values use the
	 * activity's private preferences instead.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.lanvotix.alfiyahmp3full.AudioActivity", Context.MODE_PRIVATE);
	}
	
	/**
	 * Reads the stored repeat mode with OFF as the default. valueOf throws for a stored name the
	 * enum lacks.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		SharedPreferences preferences = getPrefs();
        Playlist.RepeatMode retVal;
		if (preferences != null)
			retVal = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		else
			retVal = null;
        // Reached only when the preferences object is null. The shown list's mode comes first,
        // then the service's, then OFF.
        if (retVal == null)
        {
            if (playlist != null)
            	return playlist.repeatMode;
            if (audioService != null)
            	return audioService.getRepeatMode();
            retVal = Playlist.RepeatMode.OFF;
        }
		return retVal;
	}
	
	/**
	 * Same scheme as getRepeatMode, with PLAYLIST_MODE as the key and SEQUENTIAL as the default.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		SharedPreferences preferences = getPrefs();
        Playlist.ShuffleMode retVal;
		if (preferences != null)
			retVal = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		else
			retVal = null;
        if (retVal == null)
        {
            if (playlist != null)
            	return playlist.shuffleMode;
			if (audioService != null)
				return audioService.getShuffleMode();
            retVal = Playlist.ShuffleMode.SEQUENTIAL;
        }
		return retVal;
	}

	/**
	 * Stores the first fully visible row and the current track. refreshPlaylistAdapter scrolls
	 * back to the stored row.
	 */
	private void savePreferences() {
        if (layoutManager != null)
        {
            // -1 means no row is fully visible, for instance an empty list. It is stored as 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1)
                index = 0;
            // Activity-private preferences, the same file refreshPlaylistAdapter reads listIndex
            // from.
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null)
            {
                SharedPreferences.Editor prefsEditor = preferences.edit();
                if (prefsEditor != null)
                {
                    prefsEditor.putInt("listIndex", index);
                    if (playlist != null)
                    {
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    prefsEditor.commit();
                }
            }
        }
	}
	
	/**
	 * Starts the blinker and shows the time label; either missing object skips both.
	 */
	private void hideLoadingState() {
        if ((blinker != null) && (currentTimeView != null))
        {
            blinker.start();
            currentTimeView.setVisibility(View.VISIBLE);
        }
	}

	/**
	 * The last title shown. It is saved across recreation and compared with the no-track text
	 * before titles are replaced.
	 */
	private String statusText;
	private BlinkTimer blinker;
	private TextView currentTimeView;
	private ImageButton pauseButton;
	private ImageButton playButton;
    private TextView totalTimeView;
	private SeekBar seekBar;

    private void setCurrentTime(String timeText) {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(timeText);
    }

    /**
     * Yields "audio_event".
     */
    private static String getAnalyticsEvent() {
        return "Audio".toLowerCase() + "_event";
    }

	/**
	 * Shared by all instances and used by isParentReachable.
	 */
	private static AndromoActivity.ParentReachabilityChecker parentChecker = new AndromoActivity.ParentReachabilityChecker();
	private static boolean defaultEnabled = true;

	/**
	 * Maps the flags 1, 2 and 4 to their display names. Any other value throws, so callers pass
	 * only those three.
	 */
	private String getTypeName(int ringtoneType) {
		int resId;
		switch (ringtoneType)
		{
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
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		String name = getString(resId);
		return name;
	}

	/**
	 * Set in onServiceConnected and cleared only in onDestroy. It can therefore outlive a
	 * disconnect.
	 */
	private AudioService audioService;

    private ServiceConnection audioConnection;

	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * True from the bind request until onStop, which prevents a duplicate bind in onStart.
	 */
	private boolean bindRequested;
	/**
	 * Reflects the live connection. It is cleared on disconnect and in onStop.
	 */
	private boolean serviceBound;
	
	/**
	 * Stores the text even when the view is missing, so statusText stays current for saving and
	 * for no-track comparisons.
	 */
	private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;
		if (titleView == null)
			titleView = (TextView)findViewById(R.id.track_title);
		if (titleView != null)
			titleView.setText(trackTitle);
	}

	private TextView titleView;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private Runnable progressUpdater;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Asks the manager to rebuild the list from the resource arrays and save the result. The
	 * spinner shows until EXPANDED or an expansion error arrives.
	 */
	private void requestPlaylistExpand() {
        Intent customIntent = new Intent("com.lanvotix.alfiyahmp3full.Audio206050.PlaylistManager.action.EXPAND", null, Audio206050.this.getApplicationContext(), Audio206050_PlaylistManager.class);
        // The manager's static slot is seeded with a list built from the key, the modes and the
        // owner class, and the resource ids go as extras.
        Playlist.PlaylistBuilder newBuilder = new Playlist.PlaylistBuilder(this);
        newBuilder.key = "Audio206050/playlist_682093_673461_206050";
        newBuilder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        newBuilder.shuffleMode = getShuffleMode();
        newBuilder.repeatMode = getRepeatMode();
        newBuilder.ownerClassName = getClass().getName();
		Audio206050_PlaylistManager.setCurrentPlaylist(newBuilder.build());
		customIntent.putExtra("com.lanvotix.alfiyahmp3full.PlaylistManager.extra.FILES_RES_ID", R.array.Audio206050_track_files);
		customIntent.putExtra("com.lanvotix.alfiyahmp3full.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio206050_track_titles);
		customIntent.putExtra("com.lanvotix.alfiyahmp3full.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio206050_track_descriptions);
		customIntent.putExtra("com.lanvotix.alfiyahmp3full.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio206050_track_types);
		customIntent.putExtra("com.lanvotix.alfiyahmp3full.PlaylistManager.extra.FILENAME", "Audio206050_playlist.json");
		// Saving is asked for here, which is why the EXPANDED handler does not call savePlaylist.
		customIntent.putExtra("com.lanvotix.alfiyahmp3full.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(customIntent);
		// Runs after the request is sent. Without a menu yet, the spinner request is recorded for
		// onCreateOptionsMenu.
		showRefreshItem();
	}

	/**
	 * Creates the adapter on first use, or swaps its playlist, then restores the scroll row saved
	 * by savePreferences. Auto-play starts only if the service is stopped, or is paused on a
	 * different playlist, so a session already running is not restarted. Both auto-play markers
	 * are cleared once that decision is made, whether or not playback started.
	 */
	private void refreshPlaylistAdapter() {
		// Bails out when the view is missing, so auto-play also waits until the list view exists.
		if (recyclerView == null)
			return;
		if (recyclerView.getAdapter() == null)
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio206050));
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
    			adapter.setPlaylist(playlist);
		}
		// Restores the row stored by savePreferences, defaulting to the top.
		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		if (preferences != null)
		{
			int index = preferences.getInt("listIndex", 0);
            if (layoutManager != null)
    			layoutManager.scrollToPosition(index);
		}
        // Auto-play needs both the list and the service. Without the service, onServiceConnected
        // makes the same decision later.
        if ((playlist != null) && (audioService != null))
        {
            if (autoPlayIndex >= 0)
            {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Stopped, or paused on a different list, allows auto-play; a service playing
                // anything is left alone.
                boolean needPlay = audioService.isStopped();
                if (!needPlay)
                    if (audioService.isPaused())
                        needPlay = !samePlaylist;
                if (needPlay)
                    playTrack(autoPlayIndex);
                autoPlayIndex = -1;
            }
            else if (autoPlayPending)
            {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean needPlay = audioService.isStopped();
                if (!needPlay)
                    if (audioService.isPaused())
                        needPlay = !samePlaylist;
                if (needPlay)
                    playTrack(0);
            }
            else
                return;
            // Reached only after one of the two markers was acted on.
            autoPlayPending = false;
        }
	}

	/**
	 * Read from preferences in onStart.
	 */
	private PlayerType playerType;
	/**
	 * The shown list. Broadcast handlers, onServiceConnected and onCreate replace it.
	 */
	private Playlist playlist;

	/**
	 * Asks the manager to write the shown list to its file.
	 */
	private void savePlaylist() {
        Intent customIntent = new Intent("com.lanvotix.alfiyahmp3full.Audio206050.PlaylistManager.action.SAVE", null, this, Audio206050_PlaylistManager.class);
        customIntent.putExtra("com.lanvotix.alfiyahmp3full.PlaylistManager.extra.FILENAME", "Audio206050_playlist.json");
		// The manager reads the list from its static slot, so this has to be set before the
		// service is started.
		Audio206050_PlaylistManager.setCurrentPlaylist(this.playlist);
		startService(customIntent);
	}

	/**
	 * Null until cacheConnection connects. Every cache use checks it or falls back to a start
	 * intent.
	 */
	private AudioCacheService cacheService;

    private boolean cacheBound;

    /**
     * Cleared when the cache service disconnects.
     */
    private PendingTask pendingCallback;

    /**
     * The running sync task, cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheTask;

	/**
	 * Expands the refresh item's action view as a spinner, or records the request until the menu
	 * exists.
	 */
	private void showRefreshItem() {
		if (refreshItem != null)
		{
			MenuItemCompat.expandActionView(refreshItem);
			// Cleared once applied, so onCreateOptionsMenu does not expand the item again.
			progressWhenReady = false;
		}
		else
			progressWhenReady = true;
	}

	private ServiceConnection cacheConnection;

    /**
     * Collapses the spinner if the item exists, and always drops any pending request.
     */
    private void hideRefreshItem() {
		if (refreshItem != null)
			MenuItemCompat.collapseActionView(refreshItem);
		progressWhenReady = false;
	}

	/**
	 * Brings the seek bar, times, title and buttons in line with the service. It also starts the
	 * progress updates when the service is playing.
	 */
	private void refreshControls() {
		// Looked up on every call because onStop sets the field to null.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			// Only this screen's own list in the service enables seeking. Anything else shows the
			// empty, disabled state.
			if ((audioService != null) && isPlaylistPlaying())
			{
				seekBar.setEnabled(true);
				if (audioService.hasTrack())
				{
					seekBar.setMax(audioService.getDuration());
					// The title is replaced only when none is shown yet or the no-track text is
					// showing, so a title from a broadcast is kept.
					if ((titleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track)))
						setTrackTitle(audioService.getNowPlayingText());
					String currentTimeText;
					int currentPosition = audioService.getPosition();
					// A position of -1 resets the bar and shows "0:00".
					if (currentPosition != -1)
					{
						seekBar.setProgress(currentPosition);
						currentTimeText = TimeFormatter.format(currentPosition);
					}
					else
					{
						seekBar.setProgress(0);
						currentTimeText = "0:00";
					}
            		setCurrentTime(currentTimeText);
					String totalTimeText;
					// A duration of -1 shows "0:00" as the total.
					int duration = audioService.getDuration();
					if (duration != -1)
						totalTimeText = TimeFormatter.format(duration);
					else totalTimeText = "0:00";
					setTotalTime(totalTimeText);
					// Starts the once-a-second updater. It stops itself once the service is no
					// longer playing.
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				}
				else
					seekBar.setProgress(0);
				// A new listener is installed on each refresh, replacing the previous one.
				SeekBar.OnSeekBarChangeListener listener = new SeekBar.OnSeekBarChangeListener() {
		
					@Override
					public final void onProgressChanged(SeekBar objSeekBar, int newProgress, boolean fromTouch) {
						// Only user drags seek. Programmatic setProgress calls from broadcasts and
						// the updater have fromTouch false, so they never call seekTo.
						if (fromTouch && (audioService != null))
						{
							if (isPlaylistPlaying())
								audioService.seekTo(newProgress);
							setCurrentTime(TimeFormatter.format(newProgress));
						}
					}
		
					@Override
					public final void onStartTrackingTouch(SeekBar objSeekBar) {
					}
		
					@Override
					public final void onStopTrackingTouch(SeekBar objSeekBar) {
					}
				};
				seekBar.setOnSeekBarChangeListener(listener);
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				// Without this list in the service, the bar is disabled and reset, and the title
				// shows the no-track text.
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
            	setCurrentTime("0:00");
            	setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
            	hideLoadingState();
                // Rows are redrawn so that none keeps a playing marker.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
			}
		}
	}
}
