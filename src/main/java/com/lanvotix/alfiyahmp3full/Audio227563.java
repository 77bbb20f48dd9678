/*
 * Shows a list of audio tracks defined by resource arrays, plays them through a bound playback
 * service, and lets the user set a track as ringtone, notification or alarm sound or view its
 * track info. onCreate either builds the playlist straight from the arrays or asks
 * Audio227563_PlaylistManager to load or expand it; the manager answers through local broadcasts
 * that PlaylistManagerReceiver turns into a new playlist. onStart binds the playback and cache
 * services and registers the receivers, and onStop undoes all of it, so the activity's playlist
 * and the service's playlist are kept in step only while it is started. Playback commands are
 * intents sent to the service's own actions. Setting a sound goes through the write-settings
 * grant, then the storage permission, and only then starts SetRingtoneService.
 */
package com.lanvotix.alfiyahmp3full;

import android.Manifest;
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
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the PlaylistAdapter's click and context-menu listener, so a tap on a row reaches
 * onItemClick and a long press reaches onCreateItemContextMenu.
 */
public class Audio227563 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Static, so every instance of this screen shares one checker; isParentReachable asks it with
     * the "material" argument.
     */
    private static AndromoActivity.ParentReachabilityChecker navigationHelper = new AndromoActivity.ParentReachabilityChecker();
    private static boolean firstLaunch = true;

	/**
	 * Lowercased once, so getEventName yields "soundboard_event".
	 */
	private final static String ACTIVITY_TYPE = "Soundboard".toLowerCase();

    /**
     * -1 means not yet set; onCreate fills it from AppInfo.getAppIconId, and it is then passed to
     * AppInfo.getName for the fallback share text.
     */
    int stationId = -1;

	/**
	 * Sound type waiting on a permission (1 ringtone, 2 notification, 3 alarm), or -1 for none; it
	 * is also the request code given to requestPermissions, so onRequestPermissionsResult can
	 * switch on it.
	 */
	private int pendingPermissionRequest = -1;
	/**
	 * Playlist index of the track the pending sound request is for; every path that clears the
	 * type resets this to -1 too.
	 */
	private int pendingTrackIndex = -1;

    /**
     * True from onServiceConnected until onStop unbinds or the service disconnects.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as a bind is requested, before the connection arrives, so onStart and playTrack
     * do not bind a second time; onStop clears it with serviceBound.
     */
    private boolean serviceStarted = false;
    /**
     * Taken from the binder in onServiceConnected; null before the first connection and after
     * onDestroy, so every use checks it first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;

	/**
	 * True while cacheConnection is bound; onStart binds only when it is false.
	 */
	private boolean cacheBound;
	/**
	 * Null until the cache service connects; download and delete actions fall back to plain
	 * intents to AudioCacheService while it is null.
	 */
	private AudioCacheService audioCacheService;

	private SetRingtoneReceiver setRingtoneReceiver;

	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Cancelled and dropped in onStop so a running sync does not outlive the bound services it
	 * reads.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * Inflated by onCreateDialog for dialog 2 and read later by onPrepareDialog and
	 * onSaveInstanceState.
	 */
	private View trackInfoView;

    /**
     * True while the track-info dialog is open; saved in the bundle, and onCreate loads the
     * playlist with a zero maximum age while it is set.
     */
    boolean showingTrackInfo;

    /**
     * The trackInfo fields hold what the track-info dialog shows; showTrackInfo fills them, the
     * bundle carries them across recreation, and onPrepareDialog reads them back into the views.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Track whose info is being fetched; non-null while the progress dialog 3 is up, and saved as
     * "GettingTrackInfo" so a recreated activity can restart the fetch.
     */
    AudioItem pendingTrackItem;
    /**
     * Running metadata fetch; kept so the progress dialog's cancel and onDestroy can cancel it.
     */
    TrackInfoTask metadataTask;
    /**
     * isNewHtml treats a uri equal to this value as already seen; volatile so a write from another
     * thread is visible, and it survives recreation through the bundle.
     */
    volatile String lastBad7Html;

    /**
     * The list this screen shows; it can be replaced by the service's own list when both are the
     * same playlist, or by a list delivered from the playlist manager.
     */
    private Playlist playlist;
    protected RecyclerView recyclerView;
    private PendingTask pendingLoader;
    
	/**
	 * True only for a fresh launch that did not come from a notification; whichever of
	 * onServiceConnected or refreshAdapter first sees both a playlist and the service consumes it
	 * once.
	 */
	private boolean autoPlayOnStart;
	private boolean autoDownloadOnStart;

	/**
	 * Set in onRetainCustomNonConfigurationInstance, which runs after onPause has reset it and
	 * before onDestroy reads it, so onDestroy leaves playback running through a recreation.
	 */
	private boolean configChanging;

    protected LinearLayoutManager layoutManager;
    /**
     * Null until onCreateOptionsMenu keeps the refresh item; startProgress and stopProgress expand
     * or collapse its action view.
     */
    private MenuItem refreshMenuItem;

	/**
	 * Remembers a progress request made before the menu existed, so onCreateOptionsMenu can start
	 * the progress once the item is available; it is also saved in the bundle.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it is true only for an
	 * expandable playlist.
	 */
	private boolean needRefreshAction;
    /**
     * Whether the playlist comes from the playlist manager rather than straight from resources; it
     * drives reloading in onRestart and saving in onStop.
     */
    private boolean playlistExpandable;

	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * One Toast reused by setRepeatMode, so a quick series of mode changes replaces the message
	 * instead of queuing several.
	 */
	private Toast toast = null;

	private int unsetPosition = -536870913;
	private int unsetDuration = -536870913;

	/**
	 * These flags gate both the context menu entries and the matching actions in
	 * onContextItemSelected; with shareEnabled false the share entry is neither offered nor acted
	 * on.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = false;

	/**
	 * With this false, onCreateOptionsMenu removes the share item from the options menu.
	 */
	private boolean shareMenuVisible = false;

	/**
	 * Looked up lazily by setStatusText; playTrack and onStop null it so the next use finds the
	 * view again.
	 */
	private TextView titleView;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private int toolbarColor;

	/**
	 * Blink phase read and flipped by blinkHandler on each run.
	 */
	private boolean titleVisible = false;

	// Toggles the current time view on every tick.
	private BlinkTimer blinkHandler = new BlinkTimer(new Runnable()
	{
		public void run()
		{
			if (currentTimeView != null)
			{
				// A false phase hides the time view on this run, and the flip after it makes the
				// next run show it again.
				if (titleVisible)
					currentTimeView.setVisibility(View.VISIBLE);
				else
					currentTimeView.setVisibility(View.INVISIBLE);

				titleVisible = !titleVisible;
			}
		}
	});

	// Shows the playback position once a second while playing.
	private Runnable progressUpdater = new Runnable()
	{
		public void run()
		{
			if (audioService != null && seekBar != null)
			{
				// The service reports -1 when it has no position; the bar still takes the value,
				// but the label falls back to "0:00".
				final int position = audioService.getPosition();

				seekBar.setProgress(position);

				if (position != -1)
					setCurrentTimeText(TimeFormatter.format(position));
				else
					setCurrentTimeText("0:00");

				// Reschedules itself only while the service reports playing, so the one-second
				// loop ends by itself once playback pauses or stops.
				if (audioService.isPlaying())
					seekBar.postDelayed(Audio227563.this.progressUpdater, 1000L);
			}
		}
	};

    /**
     * Created on the thread that builds the activity, normally the main thread; the dialog changes
     * that follow metadata callbacks are posted through it.
     */
    private final Handler handler = new Handler();

    /**
     * Kept apart from the view so onSaveInstanceState can store the last status or error text and
     * onCreate can show it again.
     */
    private String statusText;

    /**
     * Screen rotation seen at onCreate; onPause compares it with the current rotation to tell a
     * rotation from really leaving the screen.
     */
    private int displayRotation = -1;

    /**
     * Track index from the "AutoPlayTrack" launch extra, -1 if none; it takes priority over
     * autoPlayOnStart and is cleared once used.
     */
    private int autoPlayTrack = -1;

	/**
	 * Binding both services keeps the playback service usable here; onServiceConnected reconciles
	 * the two playlists and then applies any pending autoplay.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection()
	{
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// The binder carries a reference to the service instance, cast to AudioService here;
			// after a disconnect only serviceBound changes and the old reference stays.
			final ServiceBinder audioBinder = (ServiceBinder)service;
			audioService = (AudioService)audioBinder.serviceReference.get();
			serviceBound = true;

			if (playlist != null && audioService != null)
			{
				final Playlist servicePlaylist = audioService.getPlaylist();

				// When the service already holds a non-empty list, it is adopted only if it is the
				// same playlist, so this screen and the service share one object with one current
				// index; a different list is left alone, so the service keeps what it was already
				// playing.
				if (servicePlaylist != null && servicePlaylist.size() != 0)
				{
					if (playlist.isSamePlaylist(servicePlaylist))
					{
						playlist = servicePlaylist;

						audioService.playerType = 1;
						audioService.setAutoPlay(false);

						final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

						if (adapter != null)
							adapter.setPlaylist(servicePlaylist);
					}
				}
				else
				{
					// A service with no list, or an empty one, is handed this screen's list
					// without starting playback.
					audioService.setPlaylist(playlist);
					audioService.playerType = 1;
					audioService.setAutoPlay(false);
				}

				// Starts a track only when the service is stopped, or paused on another list; a
				// track already playing or paused from this list is left untouched, e.g. after
				// returning to the screen mid-song.
				boolean needPlay = audioService.isStopped()
						|| (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
				// Both autoplay requests are cleared even when nothing was started, so a later
				// reconnect does not replay them.
				if (autoPlayTrack >= 0)
				{
					if (needPlay)
						playTrack(autoPlayTrack);

					autoPlayTrack = -1;
					autoPlayOnStart = false;
				}
				else if (autoPlayOnStart)
				{
					if (needPlay)
						playTrack(0);

					autoPlayOnStart = false;
				}
			}
		}

		public void onServiceDisconnected(ComponentName arg0)
		{
			// Only the flag is cleared; audioService keeps pointing at the old instance until
			// onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * Each connect switches the service to the shared "audio_cache.dat" and then loads this
	 * screen's own "Audio227563_cache.dat".
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			final ServiceBinder cacheBinder = (ServiceBinder)service;
			audioCacheService = (AudioCacheService)cacheBinder.serviceReference.get();
			cacheBound = true;

			audioCacheService.switchCache("audio_cache.dat");
			audioCacheService.loadCache(Audio227563.class.getSimpleName() + "_cache.dat");
		}

		public void onServiceDisconnected(ComponentName arg0)
		{
			cacheBound = false;
			// pendingLoader is dropped together with the cache binding it belonged to.
			pendingLoader = null;
		}
	};

    /**
     * Builds the share text for an item: the title plus a bracket of whichever of artist, album
     * and year are non-empty, comma-separated, then the uri for remote items. For example title
     * "Song", artist "A", no album, year "1999" gives "Song (A, 1999)". With no title only the uri
     * is used, and the result is always wrapped in the listening_to string.
     */
    private String getNowPlayingText(AudioItem item)
    {
        String title = "";

        if (item != null)
        {
            final String itemTitle = item.title;

            if (itemTitle != null && itemTitle.length() > 0)
            {
                final String artist = item.artist;
                final String album = item.album;
                final String year = item.year;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;

                title = itemTitle;

                // Covers all seven combinations of present fields; album alone gives "Song
                // (Album)", year alone "Song (1999)".
                if (hasArtist || hasAlbum || hasYear)
                {
                    title += " (";

                    if (hasArtist)
                    {
                        title += artist;

                        if (hasAlbum)
                        {
                            title += ", " + album;

                            if (hasYear)
                                title += ", " + year;
                        }
                        else if (hasYear)
                            title += ", " + year;
                    }
                    else if (hasAlbum)
                    {
                        title += album;

                        if (hasYear)
                            title += ", " + year;
                    }
                    else if (hasYear)
                        title += year;

                    title += ")";
                }

                // Only titled items get the uri appended; an untitled item already shows the uri
                // alone.
                if (item.isRemote())
                {
                    if (title.length() > 0)
                        title += " ";

                    title += item.uri;
                }
            }
            else
            {
                final String uri = item.uri;

                if (uri != null && uri.length() > 0)
                    title = item.uri;
            }
        }

        // The format string is applied even when title is empty, so the result contains at least
        // the resource's own text.
        return getString(R.string.listening_to, title);
    }

    /**
     * Second step of setting a sound, after the write-settings check: stores the request, then
     * either asks for storage permission or, when it is already granted, sets the sound at once.
     * Types 1, 2, 3 map to RingtoneManager.TYPE_RINGTONE (1), TYPE_NOTIFICATION (2) and TYPE_ALARM
     * (4).
     */
    private void setSoundWithPermission(int type, int position)
	{
		pendingPermissionRequest = type;
		pendingTrackIndex = position;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// When the system says to explain first, the confirm dialog shows the reason and only
			// its OK button asks for the permission.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								// The pending type serves as the request code, so
								// onRequestPermissionsResult knows which sound to set.
								ActivityCompat.requestPermissions(Audio227563.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionRequest);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								// Cancel, or any other button, drops the request so no later
								// result applies it.
								pendingPermissionRequest = -1;
								pendingTrackIndex = -1;

								break;
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					public void onCancel(final DialogInterface dialog)
					{
						// Back or touching outside counts the same as Cancel.
						pendingPermissionRequest = -1;
						pendingTrackIndex = -1;
					}
				});
			}
			else
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionRequest);
		}
		else
		{
			// Permission already held: the sound is set straight away; e.g. an alarm request (3)
			// calls setAsRingtone with type 4.
			switch (pendingPermissionRequest)
			{
				case 1:
					setAsRingtone(pendingTrackIndex, 1);
					break;

				case 2:
					setAsRingtone(pendingTrackIndex, 2);
					break;

				case 3:
					setAsRingtone(pendingTrackIndex, 4);
					break;
			}

			// The request is finished here, so a stray permission result afterwards finds nothing
			// pending.
			pendingPermissionRequest = -1;
			pendingTrackIndex = -1;
		}
	}

    /**
     * Asks the playlist manager service to load the list saved in "Audio227563_playlist.json",
     * accepting a copy no older than the given age; the result comes back as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(final long maxAgeMilliSecs)
    {
        final Intent serviceIntent = new Intent("com.lanvotix.alfiyahmp3full.Audio227563.PlaylistManager.action.LOAD", null, this, Audio227563_PlaylistManager.class);

        serviceIntent.putExtra("com.lanvotix.alfiyahmp3full.PlaylistManager.extra.FILENAME", Audio227563.class.getSimpleName() + "_playlist.json");
        serviceIntent.putExtra("com.lanvotix.alfiyahmp3full.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
        startService(serviceIntent);
    }

    /**
     * Receives fetched metadata and shows the track-info dialog; the dialog work is posted through
     * the handler, so it runs on the handler's thread rather than whichever thread delivered the
     * callback.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata metadata)
    {
        // Cleared before posting, so a cancel of progress dialog 3 arriving in between finds no
        // task to cancel.
        metadataTask = null;
        pendingTrackItem = null;

		if (handler != null)
		{
			handler.post(new Runnable()
			{
				public void run()
				{
					removeDialog(3);

                    String shcText = "";

                    // Missing or empty metadata shows only the item's title; otherwise a non-empty
                    // stream title follows the item title after a blank line, and the listener
                    // figures are joined into one block, with status 0 read as offline.
                    if (metadata == null || metadata == TrackMetadata.empty())
                        trackInfoTitle = item.title;
                    else
                    {
                        final String endLine = System.getProperty("line.separator");

                        trackInfoTitle = metadata.getStreamTitle().length() > 0 ? item.title + endLine + endLine + metadata.getStreamTitle() : item.title;

                        final String serviceStatus = getString(metadata.status == 0 ? R.string.metadata_status_offline : R.string.metadata_status_online);

                        shcText = serviceStatus + endLine + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + endLine + getString(R.string.metadata_peak_listeners, metadata.peakListeners) + endLine + getString(R.string.metadata_max_listeners, metadata.maxListeners) + endLine + getString(R.string.metadata_bitrate, metadata.bitrate);
                    }

                    trackInfoShoutcast = shcText;

                    // Artist, album and year are always blanked here, so onPrepareDialog hides
                    // those three sections for every fetched track.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    // A fresh dialog starts at the top; only a restored dialog reuses a saved
                    // scroll offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    // showDialog runs onPrepareDialog, which reads the fields set above, so they
                    // have to be filled before this call.
                    showDialog(2);
                    isNewHtml(item.uri);
				}
			});
		}
    }

    /**
     * True for any non-null uri that differs from lastBad7Html; e.g. with lastBad7Html "x", "y" is
     * new and "x" is not, and null is never new.
     */
    private boolean isNewHtml(final String html)
    {
        if (html == null)
            return false;

        if (html.equals(lastBad7Html))
            return false;

        return true;
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; back or an
     * outside touch goes to the cancel listener.
     */
    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener clickListener, final DialogInterface.OnCancelListener cancelListener)
	{
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}

    /**
     * False when the cache service is not bound or the name is null or empty; otherwise the file
     * at the service's path for that name must exist.
     */
    private boolean cachedFileExists(final String fileName)
    {
        return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * The text is stored even when the view cannot be found, so onSaveInstanceState still keeps
     * it.
     */
    private void setStatusText(final String text)
	{
        statusText = text;

		if (titleView == null)
			titleView = (TextView)findViewById(R.id.track_title);

		if (titleView != null)
			titleView.setText(text);
	}

    private void setCurrentTimeText(final String text)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);

		if (currentTimeView != null)
			currentTimeView.setText(text);
	}

    /**
     * First step of setting a sound on devices that need the write-settings grant: after the user
     * agrees, the system settings page for this package opens with request code 50, and
     * onActivityResult carries the request on.
     */
    private void requestWriteSettings(final int type, final int position)
	{
		pendingPermissionRequest = type;
		pendingTrackIndex = position;

		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
						final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.lanvotix.alfiyahmp3full"));
						// The pending fields stay set while the settings page is open, so
						// onActivityResult knows which sound and track to continue with.
						startActivityForResult(intent, 50);
						break;

					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingPermissionRequest = -1;
						pendingTrackIndex = -1;

						break;
				}
			}
		}, new DialogInterface.OnCancelListener()
		{
			public void onCancel(final DialogInterface dialog)
			{
				pendingPermissionRequest = -1;
				pendingTrackIndex = -1;
			}
		});
	}

    /**
     * Gives a newly loaded or expanded list to the service while keeping its place. If the
     * service's list no longer matches the old one, it must be the same playlist as the new list
     * or the service is left alone; the service's current track is then located in the new list.
     * The saved position is copied over before the swap.
     */
    private void applyPlaylist(final Playlist newPlaylist)
    {
        // Nothing happens without a bound service, or with a null new list.
        if (audioService != null && newPlaylist != null)
        {
            final Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null)
            {
                Playlist.prepare();

                // When the service still holds the old list, the index search is skipped and only
                // the saved position moves over.
                if (!servicePlaylist.matches(playlist))
                {
                    // The service is on some other playlist, so it keeps it and the new list only
                    // goes to this screen.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                        return;

                    int index = servicePlaylist.getCurrentIndex();

                    // Find the track the service is on within the new playlist.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        final AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null)
                        {
                            // Looks the item up first as an item and then by uri; e.g. a track
                            // whose object changed after re-expanding is still found by its uri.
                            index = newPlaylist.indexOf(currentItem);

                            if (index == -1)
                                index = newPlaylist.indexOfUri(currentItem.uri);
                        }
                        else
                            index = -1;
                    }

                    // An index not found stays -1 and fails this check, so the new list keeps its
                    // own current index.
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }

                newPlaylist.savedPosition = audioService.getSavedPosition();
            }

            // Reached also when the service had no list at all, so the service always ends up with
            // the new list here.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 1;
        }
    }

    /**
     * Moves the list's cursor to the index, then, if the adapter has an item there and the service
     * is bound, hands the service this list and sends it a play command for that index.
     */
    private void playTrack(final int index)
    {
        if (playlist != null)
            playlist.setCurrentIndex(index);

		// The item comes from the adapter, not the list; with no adapter yet, only the cursor
		// moves and nothing plays.
		final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		final AudioItem item = adapter != null ? (AudioItem)adapter.getItem(index) : null;

        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 1;
            audioService.setAutoPlay(false);

            // The action string and component both come from the live service object, so the
            // command reaches whatever service class is bound.
            final Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.lanvotix.alfiyahmp3full.extra.TRACK_INDEX", index);

            // The service is started as well as bound, and under Android's rules a started service
            // keeps running after this screen unbinds.
            startService(playIntent);

            // Forces setStatusText to look the title view up again after a track change.
            titleView = null;

            // Binding with the same intent covers the case where the connection is not up yet;
            // serviceStarted is set first so onStart does not bind again.
            if (!serviceBound)
            {
                serviceStarted = true;
                bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Last step of setting a sound: needs mounted external storage, a list and a valid index. Live
     * streams are refused, and so is a ringtone (type 1) on a device without phone support;
     * otherwise SetRingtoneService gets the item, the list's folder and the type. Each refusal is
     * a long toast.
     */
    private void setAsRingtone(final int index, final int type)
	{
		final String mountState = Environment.getExternalStorageState();

		// Every refusal message for storage and streams names the sound type, which requires type
		// to be 1, 2 or 4.
		if (Environment.MEDIA_MOUNTED.equals(mountState))
		{
			if (playlist != null)
			{
				AudioItem item = null;

				if (playlist.isValidIndex(index))
					item = playlist.getItem(index);

				if (item != null)
				{
					// A live stream has no file that could become a sound.
					if (item.type.isLiveStream())
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
					else if (!hasPhone() && type == 1)
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					else
					{
						// The item travels as an extra, so AudioItem must be Parcelable or
						// Serializable for putExtra to accept it.
						final Intent intent = new Intent(this, SetRingtoneService.class);

						intent.putExtra("com.lanvotix.alfiyahmp3full.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.lanvotix.alfiyahmp3full.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.lanvotix.alfiyahmp3full.SetRingtoneService.RINGTONE_TYPE", type);

						this.startService(intent);
					}
				}
				else
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
	}

	/**
	 * Maps RingtoneManager types to readable names; only TYPE_RINGTONE, TYPE_NOTIFICATION and
	 * TYPE_ALARM are accepted, which setAsRingtone's callers supply as 1, 2 and 4.
	 */
	private String getSoundTypeName(final int ringtoneType)
	{
		final int resId;

		switch (ringtoneType)
		{
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;

			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;

			// Any other type throws rather than showing a blank name.
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}

		return getString(resId);
	}

	/**
	 * Yields "soundboard_event" from ACTIVITY_TYPE.
	 */
	private static String getEventName()
	{
		return ACTIVITY_TYPE + "_event";
	}

    /**
     * Asks the playlist manager to rebuild the list from the four resource arrays and save it
     * afterwards, and shows progress on the refresh item. The outcome arrives as PLAYLIST_EXPANDED
     * or ERROR, and both stop the progress.
     */
    private void expandPlaylist()
    {
        final Intent managerIntent = new Intent("com.lanvotix.alfiyahmp3full.Audio227563.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio227563_PlaylistManager.class);

        // The builder carries only key, modes and owner; it is put in the manager's static slot
        // before the service starts, so the service can read it when the intent arrives.
        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

        // Same key as the list onCreate builds from resources, so both describe the same playlist.
        builder.key = Audio227563.this.getClass().getSimpleName() + "/" + "playlist_682093_673461_227563";
        builder.expansionMode = Playlist.ExpansionMode.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();

        Audio227563_PlaylistManager.setCurrentPlaylist(builder.build());

        managerIntent.putExtra("com.lanvotix.alfiyahmp3full.PlaylistManager.extra.FILES_RES_ID", R.array.Audio227563_track_files);
        managerIntent.putExtra("com.lanvotix.alfiyahmp3full.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio227563_track_titles);
        managerIntent.putExtra("com.lanvotix.alfiyahmp3full.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio227563_track_descriptions);
        managerIntent.putExtra("com.lanvotix.alfiyahmp3full.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio227563_track_types);

        managerIntent.putExtra("com.lanvotix.alfiyahmp3full.PlaylistManager.extra.FILENAME", Audio227563.class.getSimpleName() + "_playlist.json");
        // Makes the manager write the expanded list to the same JSON file loadPlaylist reads.
        managerIntent.putExtra("com.lanvotix.alfiyahmp3full.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(managerIntent);

        // Called after startService; if the menu is not built yet, startProgress only records the
        // request.
        startProgress();
    }

    /**
     * Shows the current list, creating the adapter the first time and swapping the list
     * afterwards, and scrolls back to the saved "listIndex". It then repeats the autoplay rule
     * from onServiceConnected, for when the service connected before a list existed.
     */
    private void refreshAdapter()
    {
        if (recyclerView == null)
            return;

        // The adapter gets this activity as click, item and context-menu listener, plus the row
        // layout used for every track.
        if (recyclerView.getAdapter() == null)
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio227563));
        else
        {
            final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // Per-activity preferences, the same store saveListIndex writes.
        final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

        if (prefs != null)
        {
            // Defaults to the top row the first time, when nothing was saved.
            final int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }

        // Autoplay needs both a list and the service; if either is missing the flags stay set for
        // the other path to use.
        if (playlist != null)
        {
            if (audioService != null)
            {
                // Same rule as in the service callback: play only when the service is stopped, or
                // paused on another list, and clear the request either way.
                if (autoPlayTrack >= 0)
                {
                    final boolean audioPlaylistSet = playlist.isSamePlaylist(audioService.getPlaylist());

                    if (audioService.isStopped() || (audioService.isPaused() && !audioPlaylistSet))
                        playTrack(autoPlayTrack);

                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                }
                else if (autoPlayOnStart)
                {
                    final boolean audioPlaylistSet = playlist.isSamePlaylist(audioService.getPlaylist());

                    if (audioService.isStopped() || (audioService.isPaused() && !audioPlaylistSet))
                        playTrack(0);

                    autoPlayOnStart = false;
                }
            }
        }
    }

    /**
     * Reads the repeat mode shared across soundboard screens from the "REPEAT_MODE" preference,
     * defaulting to OFF's name; Enum.valueOf throws on a stored name it does not know.
     */
    private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode mode = null;
		final SharedPreferences prefs = getSharedPreferences("com.lanvotix.alfiyahmp3full.SoundBoardActivity", Context.MODE_PRIVATE);

		// The stored name normally decides, so the fallbacks below run only when the preferences
		// object is null.
		if (prefs != null)
			mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));

		// Falls back to the list's mode, then the service's, then OFF.
		if (mode == null)
		{
			if (playlist != null)
				mode = playlist.repeatMode;
			else if (audioService != null)
				mode = audioService.getRepeatMode();
			else
				mode = Playlist.RepeatMode.OFF;
		}

		return mode;
	}

	/**
	 * Always returns SEQUENTIAL, which every list built here receives.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
        Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;

		if (mode == null)
		{
			if (playlist != null)
				mode = playlist.shuffleMode;
			else if (audioService != null)
				mode = audioService.getShuffleMode();
			else
				mode = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return mode;
	}

	/**
	 * Stores the first fully visible row so refreshAdapter can scroll back to it later.
	 */
	private void saveListIndex()
	{
		if (layoutManager != null)
		{
			// Only a fully visible row counts; a half-scrolled top row is skipped for the next
			// one.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

			// NO_POSITION, e.g. an empty list, is stored as 0.
			listIndex = listIndex == RecyclerView.NO_POSITION ? 0 : listIndex;

			final SharedPreferences prefs = getPreferences(MODE_PRIVATE);

			if (prefs != null)
			{
				final SharedPreferences.Editor editor = prefs.edit();

				if (editor != null)
				{
					editor.putInt("listIndex", listIndex);
					// commit writes at once, so the value is on disk before onPause returns.
					editor.commit();
				}
			}
		}
	}

    /**
     * True only when the service's list is the same playlist as this screen's; the service
     * receiver and prev/next rely on it.
     */
    private boolean isPlayingPlaylist()
    {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Android 6.0 (API 23) and later need the user's explicit grant to change system settings;
     * earlier versions always allow it.
     */
    private boolean canWriteSettings()
	{
		if (Build.VERSION.SDK_INT >= 23)
			return Settings.System.canWrite(this);

		return true;
	}

	/**
	 * Only PHONE_TYPE_NONE counts as no phone; a missing TelephonyManager is treated as having
	 * one.
	 */
	private boolean hasPhone()
	{
		boolean hasPhone = false;
		final TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

		// The phone type is checked only when a TelephonyManager exists, so a missing one never
		// reaches this call.
		hasPhone = manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;

		return hasPhone;
	}

	/**
	 * Shows loading by expanding the refresh item's action view; when the menu is not built yet,
	 * the request waits in startProgressWhenReady.
	 */
	private void startProgress()
	{
		if (refreshMenuItem != null)
		{
			MenuItemCompat.expandActionView(refreshMenuItem);

			startProgressWhenReady = false;
		}
		else
			startProgressWhenReady = true;
	}

	/**
	 * Also clears any waiting request, so a menu built later does not show stale progress.
	 */
	private void stopProgress()
	{
		if (refreshMenuItem != null)
			MenuItemCompat.collapseActionView(refreshMenuItem);

		startProgressWhenReady = false;
	}

	/**
	 * Request code 50 comes back from the write-settings page opened by requestWriteSettings.
	 */
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data)
	{
		if (requestCode == 50)
		{
			// The grant is checked again here instead of trusting resultCode, because the settings
			// page does not report one.
			if (canWriteSettings())
			{
				// With the grant in place, the stored request goes on to the storage-permission
				// step.
				if (pendingPermissionRequest != -1 && pendingTrackIndex != -1)
                    setSoundWithPermission(pendingPermissionRequest, pendingTrackIndex);
			}
			else
			{
				// No grant: the request is dropped.
				pendingPermissionRequest = -1;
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
	 * Handles the transport controls. Play pushes this list to the service and plays the list's
	 * current index, or 0 with no list; pause and stop go straight to the service. Previous and
	 * next drive the service only while it plays this list, and otherwise just move the list's
	 * cursor and redraw. The repeat button steps through the repeat modes.
	 */
	@Override
	public void onClick(View v)
	{
		if (v != null)
		{
			int id = v.getId();

			if (id == R.id.play)
			{
				if (audioService != null)
				{
					// The service is given this list first, so play always acts on this screen's
					// tracks even if it held another list.
					audioService.setPlaylist(playlist);
					audioService.playerType = 1;

					final Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					final int index = playlist != null ? playlist.getCurrentIndex() : 0;

					playIntent.putExtra("com.lanvotix.alfiyahmp3full.extra.TRACK_INDEX", index);
					playIntent.putExtra("com.lanvotix.alfiyahmp3full.extra.PLAYER_TYPE", 1);

					startService(playIntent);

					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					final Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

					startService(pauseIntent);
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

					startService(stopIntent);
				}
			}
			else if (id == R.id.prev)
			{
				// When the service is on another list, the previous action only moves this list's
				// cursor and plays nothing.
				if (isPlayingPlaylist())
				{
					final Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());

					startService(prevIntent);
				}
				else
				{
					if (playlist != null)
					{
						playlist.previous();

						RecyclerView.Adapter adapter = recyclerView.getAdapter();

						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next)
			{
				if (isPlayingPlaylist())
				{
					final Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());

					startService(nextIntent);
				}
				else
				{
					if (playlist != null)
					{
						playlist.advance(Playlist.AdvanceReason.MANUAL);

						RecyclerView.Adapter adapter = recyclerView.getAdapter();

						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle)
			{
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
					getString(R.string.audio_shuffle_is_on);
				else
					getString(R.string.audio_shuffle_is_off);
			}
			else if (id == R.id.indicator_repeat)
			{
				// Steps OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing a short toast at
				// each step.
				final Playlist.RepeatMode mode = getRepeatMode();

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
				}
			}
		}
	}

	/**
	 * Context menu items carry the playlist position as item id and the action as group id, as
	 * onCreateItemContextMenu adds them. Groups 1-3 set sounds, 4 shares, 6 shows track info,
	 * 11-13 and 19 manage the cache, and 14-18 control playback; any other group goes to the
	 * superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The item id is read as a track position, not as a menu resource id.
		int position = item.getItemId();

        boolean logEvent = false;

        switch (position)
        {
            // Id -1 cannot be a position, so such items go to the superclass.
            case -1:
                return super.onContextItemSelected(item);
        }

        switch (item.getGroupId())
        {
            // Setting a sound checks the write-settings grant first; without it the user is sent
            // to the system page, and the storage step waits for onActivityResult.
            case 1:
                if (ringtoneEnabled)
                {
                    if (canWriteSettings())
                        setSoundWithPermission(1, position);
                    else
                        requestWriteSettings(1, position);
                }
                break;

            case 2:
                if (notificationEnabled)
                {
                    if (canWriteSettings())
                        setSoundWithPermission(2, position);
                    else
                        requestWriteSettings(2, position);
                }
                break;

            case 3:
                if (alarmEnabled)
                {
                    if (canWriteSettings())
                        setSoundWithPermission(3, position);
                    else
                        requestWriteSettings(3, position);
                }
                break;

            // Shares the row's now-playing text as plain text through ACTION_SEND, falling back to
            // the app name.
            case 4:
                if (shareEnabled)
                {
                    Intent shareIntent = null;

                    if (playlist != null)
                    {
                        final AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null)
                        {
                            String shareText = getNowPlayingText(audioItem);

                            if (shareText.length() == 0)
                                shareText = getString(R.string.listening_to, AppInfo.getName(this, stationId));

                            shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                        }
                        else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                    if (shareIntent != null)
                        startActivity(shareIntent);
                }
                break;

            // Groups 14 and 15 both play the row.
            case 15:
            case 14:
                playTrack(position);
                logEvent = true;
                break;

            // Pause acts only when the service is on this list and the row is its current track,
            // so pausing some other row does nothing.
            case 16:
                if (audioService != null)
                {
                    boolean audioPlaylistSet = false;
                    boolean playlistSet = false;

                    if (playlist != null)
                    {
                        audioPlaylistSet = playlist.isSamePlaylist(audioService.getPlaylist());
                        playlistSet = audioPlaylistSet && playlist.isCurrentIndex(position);
                    }

                    // The playerType and autoplay settings are applied before the pause command
                    // goes out.
                    if (playlistSet)
                    {
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);

                        final Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

                        startService(pauseIntent);
                    }
                }
                break;

            // Stop follows the same rule as pause: only the current row of the list the service
            // plays.
            case 17:
                if (audioService != null)
                {
                    boolean audioPlaylistSet = false;
                    boolean playlistSet = false;

                    if (playlist != null)
                    {
                        audioPlaylistSet = playlist.isSamePlaylist(audioService.getPlaylist());
                        playlistSet = audioPlaylistSet && playlist.isCurrentIndex(position);
                    }

                    if (playlistSet)
                    {
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);

                        final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                        startService(stopIntent);
                    }
                }
                break;

            // Restart: the current track seeks to 0 and also has its saved cache progress reset;
            // any other row only has its cache progress reset, which needs the cache service.
            case 18:
                if (audioService != null && playlist != null)
                {
                    boolean audioPlaylistSet = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean playlistSet = audioPlaylistSet && playlist.isCurrentIndex(position);
                    boolean updated = false;

                    if (playlistSet)
                    {
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);

                        audioService.seekTo(0);

                        if (audioCacheService != null)
                            audioCacheService.setProgress(playlist.getUri(position), 0);

                        updated = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setProgress(playlist.getUri(position), 0);

                        updated = true;
                    }

                    // Redraws only when something changed, so a non-current row with no cache
                    // service stays as it was.
                    if (updated)
                    {
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;

            // Download-then-play: a PendingIntent carrying a play command for this row is handed
            // to the cache download, so playback starts once the file is there. A second
            // PendingIntent that reloads the saved playlist travels inside it.
            case 11:
                if (playlist != null)
                {
                    final AudioItem audioItem = playlist.getItem(position);

                    // Live streams and items the cache cannot download are skipped silently.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        // Fresh request codes keep each PendingIntent distinct; with flag 0 a
                        // matching existing one would be returned with its old extras.
                        final int requestCode = IdGenerator.next();
                        final Playlist curPlaylist = playlist;
                        final String title = audioItem.title;
                        final Intent playIntent = new Intent("com.lanvotix.alfiyahmp3full.audio.action.PLAY", null, this, AudioService.class);

                        playIntent.putExtra("com.lanvotix.alfiyahmp3full.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.lanvotix.alfiyahmp3full.extra.PLAYER_TYPE", 1);

                        if (curPlaylist != null)
                            playIntent.putExtra("com.lanvotix.alfiyahmp3full.extra.PLAYLIST_ID", curPlaylist.id);

                        // The manager's action prefix lets the play handler reach this screen's
                        // playlist manager.
                        playIntent.putExtra("com.lanvotix.alfiyahmp3full.extra.PLAYLIST_MANAGER_PREFIX", Audio227563_PlaylistManager.getActionPrefix());

                        if (title != null && !title.isEmpty())
                            playIntent.putExtra("com.lanvotix.alfiyahmp3full.extra.TITLE", title);

                        // Built from the same JSON file name that loadPlaylist and savePlaylist
                        // use.
                        final Intent loadIntent = Audio227563_PlaylistManager.createLoadIntent(this, Audio227563.class.getSimpleName() + "_playlist.json");
                        final int loadCode = IdGenerator.next();
                        final PendingIntent loadPendingIntent = PendingIntent.getService(this, loadCode, loadIntent, 0);

                        playIntent.putExtra("com.lanvotix.alfiyahmp3full.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

                        final PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                        if (pendingIntent != null)
                        {
                            // A bound cache service queues the download directly; otherwise the
                            // same request goes out as a DOWNLOAD intent with AUTOPLAY true.
                            if (audioCacheService != null)
                                audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                            else
                            {
                                final Intent downloadIntent = new Intent("com.lanvotix.alfiyahmp3full.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                                downloadIntent.putExtra("com.lanvotix.alfiyahmp3full.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.lanvotix.alfiyahmp3full.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.lanvotix.alfiyahmp3full.extra.AUTOPLAY_INTENT", pendingIntent);

                                startService(downloadIntent);
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();

                            // Returns without logging, since nothing was queued.
                            return true;
                        }

                        logEvent = true;
                    }
                }
                break;

            // Queues a download with no autoplay, with the same limits on live streams and
            // undownloadable items.
            case 12:
                if (playlist != null)
                {
                    final AudioItem audioItem = playlist.getItem(position);

                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        if (audioCacheService != null)
                            audioCacheService.enqueueDownload(audioItem.uri);
                        else
                        {
                            final Intent downloadIntent = new Intent("com.lanvotix.alfiyahmp3full.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);

                            downloadIntent.putExtra("com.lanvotix.alfiyahmp3full.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.lanvotix.alfiyahmp3full.extra.AUTOPLAY", false);

                            startService(downloadIntent);
                        }
                    }
                }
                break;

            // Cancelling needs the bound cache service; with none it does nothing.
            case 13:
                if (playlist != null && audioCacheService != null)
                {
                    final AudioItem audioItem = playlist.getItem(position);

                    if (audioItem != null)
                        audioCacheService.cancelDownload(audioItem.uri);
                }
                break;

            // Deletes the cached copy, through the bound service or a DELETE intent when it is not
            // bound.
            case 19:
                if (playlist != null)
                {
                    final AudioItem audioItem = playlist.getItem(position);

                    if (audioItem != null)
                    {
                        if (audioCacheService != null)
                            audioCacheService.deleteCached(audioItem.uri);
                        else
                        {
                            final Intent deleteIntent = new Intent("com.lanvotix.alfiyahmp3full.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);

                            deleteIntent.putExtra("com.lanvotix.alfiyahmp3full.extra.FROM_URI", audioItem.uri);

                            startService(deleteIntent);
                        }
                    }
                }
                break;

            // Track info: the item is stored first, then progress dialog 3 is shown, and its
            // onPrepareDialog starts the fetch for pendingTrackItem.
            case 6:
                if (playlist != null)
                {
                    final AudioItem audioItem = playlist.getItem(position);

                    if (audioItem != null)
                    {
                        final boolean isFileBased = !audioItem.type.isLiveStream();

                        pendingTrackItem = audioItem;

                        showDialog(3);
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        if (logEvent)
		{
			getEventName();
			getActivityTitleForAnalytics();
        }

		return true;
	}

	/**
	 * Sets up the list view, restores track-info and status state from a saved bundle, reads the
	 * autoplay requests, then picks how the playlist arrives. A list that is not expandable is
	 * built from resources at once; an expandable one is loaded by the playlist manager unless a
	 * load is already running. Also loads the content ad and records the screen rotation.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

        // Needed before onStart registers the receivers.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio227563_activity_title);

        // The layout is already set by the superclass through setContentView, so the views can be
        // found here.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);

        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);

        recyclerView.setLayoutManager(layoutManager);

        // Only filled in when still unset.
        if (stationId == -1)
            stationId = AppInfo.getAppIconId(this);
        
        // Restores what onSaveInstanceState wrote, including any fetch still pending, which
        // onPrepareDialog restarts when dialog 3 is re-prepared.
        if (savedInstanceState != null)
		{			
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBad7Html = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            // Shown again right away so a restored error message stays visible.
            if (statusText != null)
                setStatusText(statusText);

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		final Intent intent = getIntent();
		// A launch from a notification returns to playback already running, so it must not
		// autoplay.
		final boolean startedFromNotification = intent != null ? intent.getBooleanExtra("fromNotification", false): false;

        // The extra defaults to -1, so a normal launch asks for no specific track.
        if (intent != null)
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

        // Only a first creation, without a saved bundle and not from a notification, autoplays.
        autoPlayOnStart = savedInstanceState == null && !startedFromNotification ? true : false;

        // When a manager load is already running, e.g. after recreation mid-load, no new request
        // is made and its broadcast delivers the list.
        if (!Audio227563_PlaylistManager.isLoading(this))
		{
			// Decided from the track types and files arrays; an expandable list also keeps the
			// refresh action.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio227563_track_types, R.array.Audio227563_track_files);

            if (playlistExpandable)
			{
                needRefreshAction = true;

                final boolean showOrResyncingTrackInfo = showingTrackInfo || pendingTrackItem != null ? true : false;

                // A saved list up to 86400000 ms (one day) old is accepted; with the track-info
                // dialog open or being restored, the maximum age is 0.
                loadPlaylist(!showOrResyncingTrackInfo ? 86400000L : 0);
			}
			else
			{
				// A list that is not expandable is built synchronously from the four resource
				// arrays and shown at once.
				final Playlist.PlaylistBuilder baseBuilder = new Playlist.PlaylistBuilder(this);

				// Same key expandPlaylist uses, so both paths build the same playlist.
				baseBuilder.key = Audio227563.this.getClass().getSimpleName() + "/" + "playlist_682093_673461_227563";

				final Playlist.PlaylistBuilder builder = baseBuilder.fromResources(this, R.array.Audio227563_track_files, R.array.Audio227563_track_titles, R.array.Audio227563_track_descriptions, R.array.Audio227563_track_types);

				builder.expansionMode = Playlist.ExpansionMode.MANUAL;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
				// The repeat mode comes from the shared preference; shuffle is always sequential.
				playlist = builder.build();

				refreshAdapter();
			}
		}
		else
		{
			// After recreation the saved flags are kept; only a first creation recomputes them.
			if (savedInstanceState == null)
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio227563_track_types, R.array.Audio227563_track_files);

			// Progress is shown again if an expand is still running.
			if (Audio227563_PlaylistManager.isExpanding(this))
				startProgress();
		}

		// Volume keys on this screen control the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

        final LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);

		AdManager.loadContentAd(this, adLayout);

        // The rotation recorded here is the one onPause compares against.
        final Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null)
            displayRotation = display.getRotation();
	}

	/**
	 * Creates dialog 2, the track-info view, and dialog 3, an indeterminate progress dialog for a
	 * running metadata fetch; other ids go to the superclass.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
		ProgressDialog progressDialog = null;

		switch(id)
		{
			case 2:
                // Inflated once per creation; onPrepareDialog fills it each time it is shown.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Closing by OK or by back both clear the flag, so it is not saved or
                        // restored afterwards.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    public void onCancel(final DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                }).create();

				break;

			case 3:
				// Cancelling the progress dialog stops the fetch, so a late result cannot open the
				// info dialog.
				progressDialog = new ProgressDialog(Audio227563.this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					public void onCancel(final DialogInterface dialog)
					{
						// Nothing is done when no task is running.
						if (metadataTask != null)
						{
							metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrackItem = null;

                            // The dialog is removed rather than dismissed, so the next
                            // showDialog(3) builds a fresh one.
                            removeDialog(3);
						}
					}
				});

				dialog = progressDialog;
				break;


			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	/**
	 * Inflates the options menu, keeping share only when shareMenuVisible is set and refresh only
	 * when needRefreshAction is set. A progress request made earlier is applied once the refresh
	 * item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuItem menuItem;

        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.soundboard_list_options_menu, menu);
			
		// The share item is forced into the action bar with the share icon.
		if (shareMenuVisible)
		{
			menuItem = menu.findItem(R.id.share);
			
			if (menuItem != null)
			{
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				menuItem.setShowAsAction(2);
				menuItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else
			menu.removeItem(R.id.share);
		
		// refreshMenuItem is stored here because startProgress and stopProgress need it.
		if (needRefreshAction)
		{
            refreshMenuItem = menu.findItem(R.id.refresh);

			// Applies a progress request made before the menu existed.
			if (startProgressWhenReady)
				startProgress();
        }
		else
		{
            // Clearing the reference makes later startProgress calls wait instead of touching a
            // removed item.
            refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		final LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		
		AdManager.loadContentAd(this, adLayout);
	}

	/**
	 * Stops playback when the activity is really going away, cancels a running fetch and drops the
	 * service reference.
	 */
	@Override
	protected void onDestroy()
	{
		// configChanging is true only during a recreation, so a rotation keeps playing.
		if (audioService != null && !configChanging && audioService.isPlaying())
		{
			final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

			startService(stopIntent);
		}

        // Cancelling keeps a late result from reaching a destroyed activity.
        if (metadataTask != null)
        {
            metadataTask.cancel(true);
            metadataTask = null;
        }

        pendingTrackItem = null;
        // Dropped so later callbacks see no service.
        audioService = null;
	
		super.onDestroy();
	}

	/**
	 * Handles the options menu: going to the current track, refresh, share, stop and the
	 * repeat-mode submenu; anything not handled goes to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();
		boolean result = false;

        switch (id)
        {
			case R.id.goto_current_track:
                // Scrolls to the track the service plays from this list; with none, says so.
                if (isPlayingPlaylist() && audioService.hasTrack())
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                else
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				result = true;
                break;

			// Saves the scroll position first, then asks for a new expansion; the list view
			// scrolls back to it when the result arrives.
			case R.id.refresh:
                saveListIndex();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                result = true;
				break;
            // Share text comes first from the service's current track, then from this list's
            // current item, and finally from the app name.
            case R.id.share:
            {
                String shareText = "";

                // hasTrack is checked first so the service's now-playing text is used only when it
                // has a track.
                if (audioService != null && audioService.hasTrack())
                {
                    final String playlistTitle = audioService.getNowPlayingText();
                    // The service's no_track text counts as no title.
                    final boolean hasPlaylistTitle = playlistTitle != null && playlistTitle.length() > 0 && !playlistTitle.equals(getString(R.string.no_track)) ? true : false;

                    if (hasPlaylistTitle)
                        shareText = getString(R.string.listening_to, playlistTitle);

                    final AudioItem currentItem = audioService.getCurrentItem();

                    // A remote track also shares its uri, after the title text when there is one.
                    if (currentItem != null && currentItem.isRemote())
                    {
                        if (shareText.length() > 0)
                            shareText += " ";

                        shareText += currentItem.uri;
                    }
                }
                else
                {
                    // With no service track, the list's current item is used, if the list has one.
                    if (playlist != null && playlist.getCurrentIndex() != -1)
                    {
                        final AudioItem currentItem = playlist.getCurrentItem();

                        shareText = getNowPlayingText(currentItem);
                    }
                }

                // Final fallback: listening to the app itself.
                if (shareText.length() == 0)
                    shareText = getString(R.string.listening_to, AppInfo.getName(this, stationId));

                final Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);

                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);

                result = true;
            }

            break;
			case R.id.stop:
                if (audioService != null)
				{
					final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

					startService(stopIntent);
				}

                result = true;

                break;

			case R.id.shuffle_mode_on:
				break;

			case R.id.shuffle_mode_off:
                break;

			// The submenu entries need a list and set the mode without a toast, since the message
			// is null.
			case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    final Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;

                    setRepeatMode(mode, null);
                    result = true;
                }

                break;
			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					final Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;

					setRepeatMode(mode, null);
					result = true;
				}

                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    final Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;

                    setRepeatMode(mode, null);
                    result = true;
                }

                break;

            default:
				break;
		}

		// Items not handled here, including the shuffle entries, go to the superclass.
		if (!result)
		{
			if (super.onOptionsItemSelected(item))
				result = true;
		}
		
		return result;
	}

	/**
	 * Stops playback when leaving the screen without a rotation change, saves the scroll position
	 * and resets configChanging.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
		
        // Only a playing service is checked; paused playback is left as it is.
        if (audioService != null && audioService.isPlaying())
		{
			Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
			
			if (display != null)
			{
				int newRotation = display.getRotation();
				
				// A changed rotation means the activity is only being recreated, so playback goes on.
				if (newRotation == displayRotation)
				{
					final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

					startService(stopIntent);
				}
			}
		}
		
		// Saved on every pause, so refreshAdapter can restore the position after a reload.
		saveListIndex();
	
		// Cleared here, and set again in onRetainCustomNonConfigurationInstance if a recreation
		// follows.
		configChanging = false;
	}

    /**
     * For dialog 2, fills each section from the trackInfo fields, hiding any section whose text is
     * empty. For dialog 3, starts the right metadata fetch for pendingTrackItem, or removes the
     * progress dialog when nothing is pending.
     */
    @Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

        // Dialog 2 is filled only while showingTrackInfo is set and the view exists.
        if (id == 2)
		{
            if (showingTrackInfo && trackInfoView != null)
			{
                final TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);

                // An empty or missing title shows the track_has_no_title text instead.
                if (titleText != null)
					titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));

				final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				final View artistLine = trackInfoView.findViewById(R.id.artist_line);
				final TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);

				// Each section uses the same rule: heading, divider line and text are all shown
				// for non-empty text and all hidden otherwise. With the current showTrackInfo,
				// artist, album and year are always hidden.
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (artistHeading != null)
						artistHeading.setVisibility(View.VISIBLE);

					if (artistLine != null)
						artistLine.setVisibility(View.VISIBLE);

					if (artistText != null)
					{
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeading != null)
						artistHeading.setVisibility(View.GONE);

					if (artistLine != null)
						artistLine.setVisibility(View.GONE);

					if (artistText != null)
						artistText.setVisibility(View.GONE);
				}

				final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				final View albumLine = trackInfoView.findViewById(R.id.album_line);
				final TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);

				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (albumHeading != null)
						albumHeading.setVisibility(View.VISIBLE);

					if (albumLine != null)
						albumLine.setVisibility(View.VISIBLE);

					if (albumText != null)
					{
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (albumHeading != null)
						albumHeading.setVisibility(View.GONE);

					if (albumLine != null)
						albumLine.setVisibility(View.GONE);

					if (albumText != null)
						albumText.setVisibility(View.GONE);
				}

				final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				final View yearLine = trackInfoView.findViewById(R.id.year_line);
				final TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);

				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (yearHeading != null)
						yearHeading.setVisibility(View.VISIBLE);

					if (yearLine != null)
						yearLine.setVisibility(View.VISIBLE);

					if (yearText != null)
					{
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (yearHeading != null)
						yearHeading.setVisibility(View.GONE);

					if (yearLine != null)
						yearLine.setVisibility(View.GONE);

					if (yearText != null)
						yearText.setVisibility(View.GONE);
				}

				final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				final TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.VISIBLE);

					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.VISIBLE);

					if (shoutcastText != null)
					{
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.GONE);

					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.GONE);

					if (shoutcastText != null)
						shoutcastText.setVisibility(View.GONE);
				}

				final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				final TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);

				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.VISIBLE);

					if (descriptionLine != null)
						descriptionLine.setVisibility(View.VISIBLE);

					if (descriptionText != null)
					{
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);

						// The scroll is restored only in the description branch, because that is
						// the text long enough to have scrolled.
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

						if (scrollView != null)
						{
							// Posted so the scroll happens after layout, when the content has its
							// height; scrolling at once would land at the top.
							scrollView.post(new Runnable()
							{
								public void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.GONE);

					if (descriptionLine != null)
						descriptionLine.setVisibility(View.GONE);

					if (descriptionText != null)
						descriptionText.setVisibility(View.GONE);
				}
            }
		}
		else if (id == 3)
		{
            // Read into a local so the listeners below capture this exact item even if the field
            // changes later.
            final AudioItem trackItem = pendingTrackItem;

            if (trackItem != null)
			{
				// Live streams are fetched only when their uri is new by isNewHtml; a uri seen
				// before shows the title alone at once, through empty metadata.
				if (trackItem.type.isLiveStream())
				{
					// pendingTrackItem is set again below so a recreation during the fetch can
					// restart it.
					if (isNewHtml(trackItem.uri))
					{
                        pendingTrackItem = trackItem;

                        final TrackInfoTask.Listener listener = new TrackInfoTask.Listener()
                        {
                            public void onTrackInfo(final TrackMetadata metadata)
                            {
                                showTrackInfo(trackItem, metadata);
                            }
                        };
						// Each fetch task reports to showTrackInfo through the same kind of
						// listener.
						final StreamMetadataTask streamTask = new StreamMetadataTask(listener);

						metadataTask = streamTask;
						streamTask.execute(new String[] { trackItem.uri });
					}
					else
						showTrackInfo(trackItem, TrackMetadata.empty());
				}
				else
				{
                    pendingTrackItem = trackItem;

                    final TrackInfoTask.Listener listener = new TrackInfoTask.Listener()
                    {
                        public void onTrackInfo(final TrackMetadata metadata)
                        {
                            showTrackInfo(trackItem, metadata);
                        }
                    };

					// Asset tracks are read from the app's assets through a file descriptor; other
					// tracks are fetched by uri.
					if (trackItem.isAsset())
					{
						final AssetMetadataTask assetTask = new AssetMetadataTask(listener);

						metadataTask = assetTask;

						try
						{
							String filename = trackItem.uri;
							// A non-empty playlist folder is put in front of the file name, e.g.
							// folder "audio" and uri "a.mp3" open "audio/a.mp3".
							final String audioFolder = playlist != null ? playlist.folder : null;

							if (audioFolder != null && !"".equals(audioFolder))
								filename = audioFolder + "/" + filename;

							// openFd throws IOException when the asset is missing.
							final AssetFileDescriptor descriptor = getAssets().openFd(filename);

							assetTask.execute(new AssetFileDescriptor[] { descriptor });
						}
						catch (IOException e)
						{
							// On failure the fetch is dropped and the progress dialog removed, so
							// no info dialog appears.
							e.printStackTrace();

							metadataTask = null;
							pendingTrackItem = null;
							
							if (handler != null)
							{
								handler.post(new Runnable()
								{
									public void run()
									{
										removeDialog(3);
									}
								});
							}
						}
					}
					else
					{
						final UrlMetadataTask urlTask = new UrlMetadataTask(listener);

						metadataTask = urlTask;
						urlTask.execute(new String[] { trackItem.uri });
					}
				}
			}
			else
			{
				// Nothing pending, e.g. after a restore, so the empty progress dialog is removed.
				if (handler != null)
				{
					handler.post(new Runnable()
					{
						public void run()
						{
							removeDialog(3);
						}
					});
				}
			}
		}
	}

	/**
	 * Checks the repeat submenu entry that matches the stored mode before the menu opens.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		final MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);

		if (repeatMenuItem != null)
		{
			final SubMenu subMenu = repeatMenuItem.getSubMenu();

			if (subMenu != null)
			{
				// OFF is the default checked entry, and the switch only changes it for the other
				// two modes.
				int itemId = R.id.repeat_mode_off;

				switch (getRepeatMode())
				{
					case ONE_TRACK:
						itemId = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
						break;

					default:
						break;
				}

				final MenuItem item = subMenu.findItem(itemId);

				if (item != null)
					item.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Request codes 1 to 3 come from setSoundWithPermission; a grant sets that sound for
	 * pendingTrackIndex, and a denial does nothing. Other codes go to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults)
	{
		boolean handled = true;

		switch (requestCode)
		{
			case 1:
				// Checks only the first result, since a single permission was requested.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsRingtone(pendingTrackIndex, 1);

				break;

			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsRingtone(pendingTrackIndex, 2);

				break;

			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsRingtone(pendingTrackIndex, 4);

				break;

			default:
				handled = false;
				break;
		}

		// Only codes this screen did not send are passed on.
		if (!handled)
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		// Cleared after every result, granted or not, including ones passed to the superclass.
		pendingPermissionRequest = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Returning to an expandable list refreshes it according to the manager's saved status:
	 * EXPANDED expands again, SAVED reloads a copy no older than a day.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		
		if (playlistExpandable)
		{
			AdManager.reset();
			
			// Other statuses, such as a load still running, leave the list as it is.
			final PlaylistStatus status = Audio227563_PlaylistManager.readStatus(this);

			if (status == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (status == PlaylistStatus.SAVED)
				loadPlaylist(86400000L);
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

	/**
	 * Runs only when the activity is recreated for a configuration change, and marks that for
	 * onDestroy.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		configChanging = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves the track-info, status and menu flags that onCreate restores.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

        // Saved only while a fetch is pending; onCreate gets null back when the key is missing.
        if (pendingTrackItem != null)
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);

        outState.putString("LastBad7Html", lastBad7Html);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is taken from the live view only while the dialog is open; otherwise
        // the older value is not written.
        if (showingTrackInfo)
		{
			if (trackInfoView != null)
			{
				View scrollView = trackInfoView.findViewById(R.id.scrollview);

				if (scrollView != null)
				{
					trackInfoScrollY = scrollView.getScrollY();
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
	
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

	/**
	 * Binds the playback service, unless a bind is already under way, and the cache service, and
	 * registers the three local receivers. Each receiver is registered only when its field is
	 * null, so repeated starts do not register twice.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// The START action is carried on the bind intent; binding with BIND_AUTO_CREATE creates
		// SoundboardService if needed.
		if (!serviceBound && !serviceStarted)
		{
			serviceStarted = true;

			Intent playIntent = new Intent("com.lanvotix.alfiyahmp3full.soundboard.action.START", null, this, SoundboardService.class);
			
			playIntent.putExtra("com.lanvotix.alfiyahmp3full.extra.PLAYER_TYPE", 1);
			
			bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
		}

		// The cache service is bound with a plain intent to AudioCacheService.
		if (!cacheBound)
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

		// Local broadcasts only: the service's state, position, track, now-playing text and error
		// events.
		if (audioServiceReceiver == null)
		{
			final IntentFilter filter = new IntentFilter("com.lanvotix.alfiyahmp3full.broadcast.STATE_CHANGED");
            filter.addAction("com.lanvotix.alfiyahmp3full.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.lanvotix.alfiyahmp3full.broadcast.POSITION_CHANGED");
            filter.addAction("com.lanvotix.alfiyahmp3full.broadcast.TRACK_CHANGED");
            filter.addAction("com.lanvotix.alfiyahmp3full.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

		if (setRingtoneReceiver == null)
		{
			final IntentFilter filter = new IntentFilter("com.lanvotix.alfiyahmp3full.SetRingtoneService.RINGTONE_SET");

			filter.addAction("com.lanvotix.alfiyahmp3full.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();

			if (setRingtoneReceiver != null)
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
		}

		if (playlistManagerReceiver == null)
		{
			final IntentFilter filter = new IntentFilter("com.lanvotix.alfiyahmp3full.Audio227563.PlaylistManager.broadcast.PLAYLIST_LOADED");

			filter.addAction("com.lanvotix.alfiyahmp3full.Audio227563.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.lanvotix.alfiyahmp3full.Audio227563.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.lanvotix.alfiyahmp3full.Audio227563.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.lanvotix.alfiyahmp3full.Audio227563.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();

			if (playlistManagerReceiver != null)
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
		}
	}

	/**
	 * Saves an expandable list unless a save is running, cancels the sync task, unbinds both
	 * services, unregisters the receivers and drops the cached views and progress.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		// Skipping the save while one is running avoids two writes to the same JSON file.
		if (playlistExpandable && !Audio227563_PlaylistManager.isSaving(this))
			savePlaylist();

		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinds only when bound; unbinding a connection that is not bound throws
		// IllegalArgumentException.
		if (cacheBound)
		{
			unbindService(cacheConnection);
			cacheBound = false;
		}

		if (serviceBound)
		{
			unbindService(playbackConnection);
			serviceBound = false;
			// Cleared so the next onStart binds again.
			serviceStarted = false;
		}

		// Receivers are nulled after unregistering, so onStart registers fresh ones.
		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Views are looked up again after the next start.
		titleView = null;
		seekBar = null;

		stopProgress();
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio227563_activity_title);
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
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	/**
	 * Delegates to the shared navigation helper with the "material" argument.
	 */
	@Override
	protected boolean isParentReachable()
	{
		return navigationHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * A row tap plays that track.
	 */
	@Override
	public void onItemClick(final int position)
	{
		// Negative positions, e.g. RecyclerView.NO_POSITION, are ignored.
		if (position < 0)
			return;
		
		playTrack(position);
		
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Builds a row's long-press menu with the item title as header. Each entry carries the row
	 * position as item id and the action as group id, for onContextItemSelected to read back.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		// Rows outside the list get no menu at all.
		if (playlist != null && playlist.isValidIndex(position))
		{
			final AudioItem item = playlist.getItem(position);

			if (item != null)
				menu.setHeaderTitle(item.title);
			else
				menu.setHeaderTitle(R.string.audio_context_menu_title);

			// The ringtone entry needs phone support as well as the flag, matching the refusal in
			// setAsRingtone.
			if (ringtoneEnabled && hasPhone())
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);

			if (notificationEnabled)
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);

			if (alarmEnabled)
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);

			if (shareEnabled)
				menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	protected void onToolbarSwatchReady(final int swatchRgb, final int swatchTitleTextColour)
	{
		if (swatchRgb != -1)
			toolbarColor = swatchRgb;
	}

	/**
	 * Stops playback when the user leaves the screen, e.g. with the home button, unless a
	 * recreation is under way.
	 */
	@Override
	protected void onUserLeaveHint()
	{
		if (audioService != null && !configChanging && audioService.isPlaying())
		{
			final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

			startService(stopIntent);
		}
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * Applies a repeat mode to the service and the list, stores it under "REPEAT_MODE" in the
	 * preferences getRepeatMode reads, and shows msg when it is non-empty.
	 */
	private void setRepeatMode(final Playlist.RepeatMode mode, final String msg)
	{
		if (audioService != null)
			audioService.setRepeatMode(mode);

		if (playlist != null)
			playlist.repeatMode = mode;

		// The same preference file is used by every soundboard screen, so the mode is shared
		// between them.
		final SharedPreferences prefs = getSharedPreferences("com.lanvotix.alfiyahmp3full.SoundBoardActivity", Context.MODE_PRIVATE);

		if (prefs != null)
		{
			final SharedPreferences.Editor editor = prefs.edit();

			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		// Menu entries pass null and show nothing; the repeat button passes a message.
		if (msg != null && msg.length() > 0)
		{
			// The Toast is created once with empty text and reused, so each change replaces the
			// previous message.
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

			if (toast != null)
			{
				toast.setText(msg);
				toast.show();
			}
		}
	}
	
	/**
	 * Saves the current list to "Audio227563_playlist.json"; the list goes through the manager's
	 * static slot, not the intent.
	 */
	private void savePlaylist()
	{
		final Intent managerIntent = new Intent("com.lanvotix.alfiyahmp3full.Audio227563.PlaylistManager.action.SAVE", null, this, Audio227563_PlaylistManager.class);

		managerIntent.putExtra("com.lanvotix.alfiyahmp3full.PlaylistManager.extra.FILENAME", Audio227563.class.getSimpleName() + "_playlist.json");

		// Set before startService so the list is in place when the service handles the intent.
		Audio227563_PlaylistManager.setCurrentPlaylist(playlist);
		startService(managerIntent);
	}

	/**
	 * Updates this screen from playback broadcasts: STATE_CHANGED redraws the rows,
	 * POSITION_CHANGED moves the seek bar and time label, and ERROR shows the message as status
	 * text.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();

			// Broadcasts about another playlist are ignored, so this screen shows only its own
			// playback.
			if (!isPlayingPlaylist())
				return;

            // A state change can alter any row's play or pause marker, so the whole list is
            // redrawn.
            if ("com.lanvotix.alfiyahmp3full.broadcast.STATE_CHANGED".equals(action))
			{
                final String state = intent.getStringExtra("com.lanvotix.alfiyahmp3full.extra.STATE");
				final int playerType = intent.getIntExtra("com.lanvotix.alfiyahmp3full.extra.PLAYER_TYPE", 0);

				final RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.lanvotix.alfiyahmp3full.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					// Position 0 is used when the extra is missing; the seek bar exists only after
					// a view has set it.
					int newPosition = intent.getIntExtra("com.lanvotix.alfiyahmp3full.extra.SEEK_POSITION", 0);

					seekBar.setProgress(newPosition);

					if (currentTimeView == null)
						currentTimeView = (TextView)findViewById(R.id.time_current);

					if (currentTimeView != null)
						currentTimeView.setText(TimeFormatter.format(newPosition));
				}
			}
            else if ("com.lanvotix.alfiyahmp3full.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                return;
            }
			else if ("com.lanvotix.alfiyahmp3full.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.lanvotix.alfiyahmp3full.broadcast.ERROR".equals(action))
			{
                // Errors are shown in the title view, and setStatusText keeps them across
                // recreation.
                final String errorMsg = intent.getStringExtra("com.lanvotix.alfiyahmp3full.extra.ERROR_MESSAGE");

				if (errorMsg != null)
                    setStatusText(errorMsg);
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

    // Brings the cache states of the playlist items in line with the files on disk and the player.
    final class CacheSyncTask extends AsyncTask
	{
		/**
		 * Must be set before execute, since doInBackground reads the activity's playlist and
		 * services through it.
		 */
		Audio227563 activity;

        @Override
        protected final void onCancelled()
		{
		}

        @Override
        protected final void onPostExecute(Object param)
		{
			// The background result is a Boolean; anything else counts as no update.
			final boolean anyUpdate = param instanceof Boolean ? ((Boolean)param).booleanValue() : false;

            // A cancelled task does not touch the views.
            if (isCancelled())
				return;

			if (anyUpdate && activity.recyclerView != null)
			{
				final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}

		@Override
		protected final Object doInBackground(Object[] params)
		{
			boolean anyUpdate = false;

			// Needs a list and a bound cache service; otherwise it reports no update.
			if (activity.playlist != null && activity.audioCacheService != null)
			{
				final boolean networkAllowedEnabled = NetworkState.isAvailable();
				final boolean wifiDownloadEnabled = NetworkState.isConnected();

				// With the playback service, every row is checked for availability, queued
				// downloads and play markers; without it, only availability.
				if (activity.audioService != null)
				{
					// Player state is taken into account only when the service plays this list.
					final boolean playlistPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// AudioItem.empty() makes matches fail for every row when the service is on
					// another list.
					final AudioItem curAudioItem = playlistPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
					final int count = activity.playlist.size();

					// The loop checks isCancelled on every row, so onStop's cancel stops it
					// partway.
					for (int pos = 0; pos < count && !isCancelled(); pos++)
					{
						final AudioItem curItem = activity.playlist.getItem(pos);

						if (curItem == null)
							continue;

						final String id = curItem.uri;
						final boolean isCurrentItem = curItem.matches(curAudioItem);

						// Rows the cache has never seen are not checked for availability.
						if (activity.audioCacheService.hasItem(id))
						{
							final CacheItem cacheItem = activity.audioCacheService.getCacheItem(id);

							// An entry marked available becomes unavailable when the network check
							// fails or its file is gone.
							if (cacheItem.available)
							{
								// Both conditions must hold to stay available.
								if (!(networkAllowedEnabled && activity.cachedFileExists(cacheItem.fileName)))
								{
									activity.audioCacheService.setAvailable(id, false);
									anyUpdate = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								// A DOWNLOADED entry not yet marked available becomes available
								// when its file exists; otherwise it falls back to NONE, so the
								// row shows it as not downloaded.
								if (networkAllowedEnabled && activity.cachedFileExists(cacheItem.fileName))
									activity.audioCacheService.setAvailable(id, true);
								else
									activity.audioCacheService.setStatus(id, CacheItem.CacheState.NONE);

								anyUpdate = true;
							}

							// The state read before the updates above decides the next step.
							final CacheItem.CacheState cState = cacheItem.state;

							// Queued downloads are re-enqueued when the connection check passes,
							// but only for downloadable items that are not live streams.
							if (wifiDownloadEnabled && cState == CacheItem.CacheState.QUEUED)
							{
								if (curItem.isDownloadable() && !curItem.type.isLiveStream())
									activity.audioCacheService.enqueueDownload(curItem.uri);
							}
							else if ((cState == CacheItem.CacheState.PLAYING || cState == CacheItem.CacheState.STREAMING) && (!playlistPlaying || !isCurrentItem))
							{
								// A play marker left on a row that is not the service's current
								// track is changed to STOPPED.
								activity.audioCacheService.setStatus(id, CacheItem.CacheState.STOPPED);
								anyUpdate = true;
							}
						}

						// The current row gets the live player state: STREAMING or PLAYING while
						// playing, PAUSED when paused; a stopped service changes nothing here.
						if (playlistPlaying && isCurrentItem)
						{
							// Marked as updated on every pass for the playing row, so the list
							// redraws each time.
							if (activity.audioService.isPlaying())
							{
								if (activity.audioService.isStreaming())
									activity.audioCacheService.setStatus(id, CacheItem.CacheState.STREAMING);
								else
									activity.audioCacheService.setStatus(id, CacheItem.CacheState.PLAYING);

								anyUpdate = true;
							}
							else if (activity.audioService.isPaused())
							{
								activity.audioCacheService.setStatus(id, CacheItem.CacheState.PAUSED);
								anyUpdate = true;
							}
						}
					}
				}
				else
				{
					// Without the playback service only availability is fixed; each branch that
					// does not continue counts as an update.
					final int count = activity.playlist.size();

					for (int pos = 0; pos < count && !isCancelled(); pos++)
					{
						final AudioItem item = activity.playlist.getItem(pos);

						if (item == null)
							continue;

						final String id = item.uri;

						if (activity.audioCacheService.hasItem(id))
						{
							final CacheItem cacheItem = activity.audioCacheService.getCacheItem(id);

							// An available entry stays as it is only while the network check
							// passes and its file exists.
							if (cacheItem.available)
							{
								if (networkAllowedEnabled && activity.cachedFileExists(cacheItem.fileName))
									continue;

								activity.audioCacheService.setAvailable(id, false);
							}
							else
							{
								// Unavailable entries other than DOWNLOADED are left as they are.
								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
									continue;

								if (networkAllowedEnabled && activity.cachedFileExists(cacheItem.fileName))
									activity.audioCacheService.setAvailable(id, true);
								else
									activity.audioCacheService.setStatus(id, CacheItem.CacheState.NONE);
							}

							anyUpdate = true;
						}
					}
				}
			}

			// Boxed for the untyped AsyncTask result that onPostExecute reads.
			return new Boolean(anyUpdate);
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();

			if (!"com.lanvotix.alfiyahmp3full.SetRingtoneService.RINGTONE_SET".equals(action))
				"com.lanvotix.alfiyahmp3full.SetRingtoneService.ERROR".equals(action);
		}
	}

	/**
	 * Handles the playlist manager's replies. LOADED and EXPANDED replace this screen's list with
	 * the manager's, keeping the current repeat and shuffle modes, and pass it to the service;
	 * LOADED also saves it. NOT_LOADED falls back to an expand, and ERROR_EXPANDING stops the
	 * progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			boolean playlistSet;

			if ("com.lanvotix.alfiyahmp3full.Audio227563.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Worked out against the old list before it is replaced: true when the service has
				// no list or is on this playlist, so the service gets the new list too.
				playlistSet = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                final Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                final Playlist.ShuffleMode currentShuffleMode = getShuffleMode();

                // This local shadows the field, hence the qualified Audio227563.this.playlist
                // below.
                final Playlist playlist = Audio227563_PlaylistManager.getCurrentPlaylist();

                if (playlist != null)
                {
                    // The modes are read before the swap and put back on the new list, so a reload
                    // does not reset repeat.
                    Audio227563.this.playlist = playlist;
                    Audio227563.this.playlist.repeatMode = currentRepeatMode;
                    Audio227563.this.playlist.shuffleMode = currentShuffleMode;

                    // applyPlaylist moves the service's current track and position into the new
                    // list before the screen redraws.
                    applyPlaylist(Audio227563.this.playlist);

                    refreshAdapter();
					savePlaylist();

					if (playlistSet)
					{
						audioService.setPlaylist(Audio227563.this.playlist);
						audioService.playerType = 1;
					}
				}
			}
			else if ("com.lanvotix.alfiyahmp3full.Audio227563.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
				expandPlaylist();
			else if ("com.lanvotix.alfiyahmp3full.Audio227563.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				playlistSet = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                final Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                final Playlist.ShuffleMode currentShuffleMode = getShuffleMode();

                final Playlist playlist = Audio227563_PlaylistManager.getCurrentPlaylist();

                if (playlist != null)
                {
                    Audio227563.this.playlist = playlist;
                    Audio227563.this.playlist.repeatMode = currentRepeatMode;
                    Audio227563.this.playlist.shuffleMode = currentShuffleMode;

                    applyPlaylist(Audio227563.this.playlist);

                    refreshAdapter();

					if (playlistSet)
					{
						audioService.setPlaylist(Audio227563.this.playlist);
						audioService.playerType = 1;
					}
				}

				// Expansion finished, so the refresh progress ends whether or not a list arrived.
				stopProgress();
			}
			else if ("com.lanvotix.alfiyahmp3full.Audio227563.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.lanvotix.alfiyahmp3full.Audio227563.PlaylistManager.broadcast.ERROR".equals(action))
			{
                // The status is sent as a PlaylistStatus name; valueOf throws on any other text.
                final String status = intent.getStringExtra("com.lanvotix.alfiyahmp3full.PlaylistManager.extra.STATUS");

				if (status != null)
				{
                    final PlaylistStatus statusEnum = PlaylistStatus.valueOf(status);

                    switch (statusEnum)
					{
						case ERROR_LOADING:
						case ERROR_SAVING:
							break;

                        // Only a failed expand had progress showing, so only it stops the
                        // progress.
                        case ERROR_EXPANDING:
                            stopProgress();
                            break;
                    }
				}
			}
		}
	}
}
