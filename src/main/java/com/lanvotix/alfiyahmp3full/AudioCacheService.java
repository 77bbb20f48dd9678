/*
 * Keeps a per-file map of downloaded audio URLs as a bound and started Android service, and drives
 * the helper services that download, save, load and update those maps. Callers use download,
 * cancel, delete and switch methods or start intents. Each helper reports back through a local
 * broadcast, and the four inner receivers turn those broadcasts into map state changes and the
 * service's own AudioCache broadcasts. Maps pass between this service and its helpers by file name
 * through the static cacheMaps registry. Time stamps tell whether the current map needs saving. A
 * download counter and a set of queued URLs decide when the foreground download notification is
 * removed.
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
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.lanvotix.alfiyahmp3full.CacheItem.CacheState;
import com.lanvotix.alfiyahmp3full.FileDeleteTask.FileDeleteCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Besides the Service lifecycle, it exposes setStatus, setAvailable and setProgress, which write
 * straight into the current map. The map's status listener then sends the change back out as a
 * STATUS_CHANGE broadcast.
 */
public class AudioCacheService extends Service implements PendingTask {

    private PendingTask.Callback listener;
    /**
     * Assigned in onCreate and used by every broadcast method and by cacheCallback, so none of
     * them may run before onCreate.
     */
    LocalBroadcastManager broadcastManager;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Name of the cache file whose map is in cacheMap. It starts empty, and switchCache treats
     * empty as "no file chosen yet". download also copies it into each request, so the receiver
     * can tell whether a result belongs to this file.
     */
    private String currentFilename = "";
    /**
     * Name of the file that AudioCacheSaver is writing, or empty. saveMap refuses a second save of
     * the same name until the saver receiver clears it on SAVED, CANCELLED or ERROR.
     */
    private String savingFilename;
    /**
     * Name of the file that AudioCacheLoader is reading for startLoader, or empty. It blocks a
     * duplicate load of the same name and is cleared by the loader receiver.
     */
    private String loadingFilename;
    /**
     * A file to load once the running save finishes. The saver receiver starts its loader and
     * resets it to empty; startLoader and the LOADED handler also reset it when that file is
     * loaded.
     */
    private String pendingFilename = "";
    /**
     * Number of downloads this service has put in the foreground. It is clamped back to zero
     * whenever a decrement would take it to zero or below.
     */
    private int activeDownloads;
    /**
     * Copied from savingStartTime when a save is confirmed, not from the confirmation time.
     * Changes made while the saver was running therefore still count as unsaved.
     */
    private long lastSaveTime;
    private long savingStartTime;
    /**
     * Set by every map status change and by each successful load. It is compared with lastSaveTime
     * to decide whether a save is needed.
     */
    private long lastChangeTime;
    /**
     * URLs whose download is in flight and known to this service. The field is reset to null
     * whenever it becomes empty, so every reader checks for null first.
     */
    private Set<String> queuedUrls;
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;

    /**
     * Process-wide registry of maps by cache file name. saveMap places a map here before starting
     * the saver, and getCache is how setCurrentFile and the loader receiver find a map for a name.
     * A ConcurrentHashMap rejects null keys and values, which the guards in putCache respect.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Registers or replaces the map for a file name. A null map removes the entry instead of
     * storing null. An empty or null name is ignored.
     */
    public static void putCache(String filename, AudioCacheMap cacheMap) {
        if (filename == null || filename.length() <= 0) return;

        // The registry is created on first use, so getCache returns null for every name until some
        // map has been put.
        if (cacheMaps == null) cacheMaps = new ConcurrentHashMap<>();
        if (cacheMaps == null) return;

        if (cacheMap == null) {
            cacheMaps.remove(filename);
        } else {
            cacheMaps.put(filename, cacheMap);
        }
    }

    /**
     * Returns null for an empty name, before any map was registered, or when the name has no
     * entry.
     */
    public static AudioCacheMap getCache(String filename) {
        if (filename == null || filename.length() <= 0) return null;

        return cacheMaps == null ? null : cacheMaps.get(filename);
    }

    /**
     * Records in the private "AudioCacheService" preferences that a cache file should not be
     * merged again. loadCache reads this flag. apply() writes asynchronously, so the flag is
     * visible in memory at once but reaches disk later.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename == null || filename.length() <= 0) return;
        SharedPreferences sp = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (sp == null) return;
        SharedPreferences.Editor spe = sp.edit();
        if (spe == null) return;
        spe.putBoolean("notfound_" + filename, true);
        spe.apply();
    }



    /**
     * Receives delete results from the map and turns them into a DELETED broadcast on success or
     * an ERROR broadcast naming the path on failure.
     */
    private AudioCacheMap.DeleteListener cacheListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleted(String fileUri, String filePath, boolean successful) {
            if (successful) {
                broadcastDeleted(fileUri, filePath);
            } else {
                broadcastErrorFor(fileUri, getString(R.string.unable_to_delete_file, filePath));
            }
        }
    };

    /**
     * The map used before any file is chosen. Its status listener is attached in onCreate, so
     * status changes made before then send no broadcast.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(cacheListener);;

    /**
     * Installed as the map's status listener. Every state change stamps lastChangeTime, which
     * marks the map as unsaved. It then sends a STATUS_CHANGE broadcast with the key and the
     * state's enum name, and passes the change on to the PendingTask listener if one is set.
     */
    private PendingTask.Callback cacheCallback = new PendingTask.Callback() {
        @Override
        public final void onStatusChanged(String key, CacheState state) {
            lastChangeTime = System.currentTimeMillis();

            Intent i = new Intent();
            i.setAction("com.lanvotix.alfiyahmp3full.AudioCache.broadcast.STATUS_CHANGE");
            i.addCategory(Intent.CATEGORY_DEFAULT);
            i.putExtra("com.lanvotix.alfiyahmp3full.extra.STATUS", state.name());
            i.putExtra("com.lanvotix.alfiyahmp3full.extra.FILE", key);
            broadcastManager.sendBroadcast(i);

            if (listener != null) listener.onStatusChanged(key, state);
        }
    };

    /**
     * These three setters do nothing once onDestroy has cleared cacheMap.
     */
    public final void setStatus(String fileUri, CacheState state) {
        if (cacheMap != null) cacheMap.setState(fileUri, state);
    }

    public final void setAvailable(String fileUri, boolean available) {
        if (cacheMap != null) cacheMap.setAvailable(fileUri, available);
    }

    public final void setProgress(String fileUri, int progress) {
        if (cacheMap != null) cacheMap.setProgress(fileUri, progress);
    }

    /**
     * Used when the last active download ends and on destroy, so the current file is written only
     * if a status change happened after the last confirmed save began.
     */
    private void saveIfModified() {
        if (isModifiedSinceSave()) {
            saveMap(currentFilename, cacheMap);
        }
    }

    /**
     * Hands a map to AudioCacheSaver by file name. It does nothing for an empty name, a null map,
     * or a name that is already being saved. A request in that last case is dropped, not queued.
     */
    private void saveMap(String filename, AudioCacheMap cacheMap) {
        if (filename == null || filename.length() <= 0) return;
        if (cacheMap == null) return;
        if (filename.equals(savingFilename)) return;
        Intent intent = new Intent(this, AudioCacheSaver.class);
        // The saver only receives the file name, so the map must be registered under that name
        // before the service starts.
        putCache(filename, cacheMap);
        intent.putExtra("com.lanvotix.alfiyahmp3full.extra.FILENAME", filename);
        savingFilename = filename;
        // Remembered so that the SAVED handler can set lastSaveTime to the moment the snapshot
        // began.
        savingStartTime = System.currentTimeMillis();
        // On Android O and later, a service started this way must call startForeground itself soon
        // after starting, or the system stops it.
        ContextCompat.startForegroundService(this, intent);
    }

    private void saveFile(String filename) {
        saveMap(filename, cacheMap);
    }

    /**
     * Makes filename the current file. If a map is already registered under the name, it is
     * adopted and given this service's listeners. With merge set, the previously current map is
     * merged into it first. Otherwise a fresh map is registered and a load is started, and the
     * LOADED handler later calls this again with merge=true, so entries added while loading are
     * folded into the loaded map.
     */
    private void setCurrentFile(String filename, boolean merge) {
        AudioCacheMap existingMap = getCache(filename);
        if (existingMap == null) {
            cacheMap = new AudioCacheMap(cacheListener);
            cacheMap.statusListener = cacheCallback;
            putCache(filename, cacheMap);
            startLoader(filename);
        } else {
            existingMap.deleteListener = cacheListener;
            existingMap.statusListener = cacheCallback;
            // The identity check skips merging a map into itself, which happens when the loader
            // returns the map that is already current.
            if (merge && cacheMap != null && existingMap != cacheMap) {
                existingMap.merge(cacheMap);
            }
            cacheMap = existingMap;
        }
        currentFilename = filename;
    }

    /**
     * Starts AudioCacheLoader for a file unless that same file is already loading. Empty names are
     * ignored. The result arrives at AudioCacheLoaderReceiver.
     */
    final void startLoader(String filename) {
        if (filename == null || filename.length() <= 0) return;
        if (filename.equals(loadingFilename)) return;
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.lanvotix.alfiyahmp3full.extra.FILENAME", filename);
        loadingFilename = filename;
        startService(intent);
        // A load that was waiting for a save is satisfied by this call, so it must not be started
        // again when the save completes.
        if (filename.equals(pendingFilename)) pendingFilename = "";
    }

    /**
     * For example, a save that starts at 1000 ms with a status change at 1200 ms leaves
     * lastSaveTime at 1000 after SAVED. The map still reports modified, and the next check saves
     * it again.
     */
    private boolean isModifiedSinceSave() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Built once and reused, so each later call only changes the text or progress. The channel id
     * matches the channel created in onCreate, which Android O and later require.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory("service")
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Created lazily because every removal path sets the set back to null when it empties.
     */
    private void addQueued(String fileUri) {
        if (queuedUrls == null) queuedUrls = new ArraySet<>();
        queuedUrls.add(fileUri);
    }

    /**
     * Plain download that keeps an existing cached file and has no autoplay.
     */
    public final boolean enqueueDownload(String fileUri) {
        return download(fileUri, false, false, null);
    }

    /**
     * Returns true when the URL is already queued, already cached with its file on disk, or has
     * just been queued. Returns false for an empty URL, a missing map, or no network.
     * removeOldFile only skips the cached-file check. The downloader is always told OVERWRITE
     * false, and the new target comes from cacheMap.newPath.
     */
    public final boolean download(String fileUri, boolean removeOldFile, boolean autoplay, PendingIntent autoplayIntent) {
        // Checked before the argument checks, so a URL that is already downloading is never
        // started twice and never counted twice in activeDownloads.
        if (isQueued(fileUri)) return true;

        if (cacheMap == null || fileUri == null || fileUri.length() <= 0) return false;

        // A map entry alone is not enough: if the recorded file was deleted from disk, the code
        // falls through and downloads again.
        if (!removeOldFile && cacheMap.isCached(fileUri)) {
            String filePath = cacheMap.getFilePath(fileUri);
            if (new File(filePath).exists()) {
                cacheMap.setState(fileUri, CacheState.READY);

                Intent i = new Intent();
                i.setAction("com.lanvotix.alfiyahmp3full.AudioCache.broadcast.ALREADY_IN_CACHE");
                i.addCategory(Intent.CATEGORY_DEFAULT);
                i.putExtra("com.lanvotix.alfiyahmp3full.extra.FROM_URI", fileUri);
                i.putExtra("com.lanvotix.alfiyahmp3full.extra.TO_PATH", filePath);

                broadcastManager.sendBroadcast(i);
                return true;
            }
        }

        // Nothing is queued while offline, so no state changes and no foreground notification
        // appear for a request that cannot run.
        if (!NetworkState.isConnected()) return false;
        cacheMap.setState(fileUri, CacheState.QUEUED);

        // mkdirs result is ignored; if the directory already exists it returns false, which is the
        // normal case.
        File dir = new File(cacheMap.getDirectory());
        dir.mkdirs();
        String fileName = cacheMap.newPath(fileUri);
        cacheMap.setPath(fileUri, fileName);

        Intent i = new Intent(this, FileDownloader.class);
        i.putExtra("com.lanvotix.alfiyahmp3full.extra.FROM_URI", fileUri);
        i.putExtra("com.lanvotix.alfiyahmp3full.extra.TO_PATH", cacheMap.getFilePath(fileUri));
        i.putExtra("com.lanvotix.alfiyahmp3full.extra.ACCEPT_HEADER", "audio/*");
        i.putExtra("com.lanvotix.alfiyahmp3full.extra.AUTOPLAY", autoplay);
        // FileDownloaderReceiver compares this with currentFilename to decide whether the result
        // belongs to the current map or must be forwarded to AudioCacheUpdater for another file.
        i.putExtra("com.lanvotix.alfiyahmp3full.extra.AUDIO_CACHE_FILENAME", currentFilename);
        i.putExtra("com.lanvotix.alfiyahmp3full.extra.TIMESTAMP", System.currentTimeMillis());
        if (autoplayIntent != null) i.putExtra("com.lanvotix.alfiyahmp3full.extra.AUTOPLAY_INTENT", autoplayIntent);
        i.putExtra("com.lanvotix.alfiyahmp3full.extra.OVERWRITE", false);

        // The downloader is given text/html as a type it must not accept, so a page served in
        // place of audio is not stored as a track.
        ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
        unacceptableMimeTypes.add("text/html");
        i.putStringArrayListExtra("com.lanvotix.alfiyahmp3full.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

        Notification notification = getNotificationBuilder().setContentText("").build();
        // Every download that is started counts one active download and shows the
        // foreground notification. The count drops only in the DOWNLOADED, CANCELLED and ERROR
        // handlers of the receivers, and the service leaves the foreground when it reaches zero.
        ++activeDownloads;
        startForeground(R.id.audio_download_notification, notification);

        // The URL is added to the queue after the downloader is started. Both happen on the main
        // thread, before any downloader broadcast can be delivered to the receivers.
        startService(i);
        addQueued(fileUri);
        return true;
    }

    /**
     * Acts only while the entry is QUEUED or DOWNLOADING. It asks FileDownloader to cancel, and
     * the map and counter are updated later when the downloader's CANCELLED broadcast arrives.
     */
    public final void cancelDownload(String fileUri) {
        if (cacheMap == null || fileUri == null || fileUri.length() <= 0) return;
        CacheState state = cacheMap.getState(fileUri);
        if (state == CacheState.QUEUED || state == CacheState.DOWNLOADING) {
            Intent i = new Intent("com.lanvotix.alfiyahmp3full.FileDownloader.action.CANCEL",
                    null, getApplicationContext(), FileDownloader.class);
            i.putExtra("com.lanvotix.alfiyahmp3full.extra.FROM_URI", fileUri);
            i.putExtra("com.lanvotix.alfiyahmp3full.extra.TIMESTAMP", System.currentTimeMillis());
            i.putExtra("com.lanvotix.alfiyahmp3full.extra.AUDIO_CACHE_FILENAME", currentFilename);
            startService(i);
        }
    }

    /**
     * Returns false for bad input, for no network, or for a URL that is not cached. Otherwise it
     * returns true at once, while an existing file is deleted asynchronously and the result is
     * reported through the callback.
     */
    public final boolean deleteCached(final String fileUri) {
        if (cacheMap == null || fileUri == null || fileUri.length() <= 0) return false;

        if (!NetworkState.isConnected()) return false;

        if (!cacheMap.isCached(fileUri)) return false;

        final String filePath = cacheMap.getFilePath(fileUri);
        // An entry without a path has nothing to delete, so it is reported as handled without any
        // change to the map.
        if (filePath == null || filePath.length() <= 0) {
            return true;
        }

        // After a successful delete the entry stays in the map as unavailable with state READY,
        // rather than being removed.
        if (new File(filePath).exists()) {
            new FileDeleteTask(new FileDeleteCallback() {
                @Override
                public final void onDeleted(boolean success) {
                    if (success) {
                        cacheMap.setAvailable(fileUri, false);
                        cacheMap.setState(fileUri, CacheState.READY);
                        broadcastDeleted(fileUri, filePath);
                    } else {
                        broadcastErrorFor(fileUri, getString(R.string.unable_to_delete_file, filePath));
                    }
                }
            }).execute(filePath);
        } else {
            // If the file is already gone, the entry is updated at once and no DELETED broadcast
            // is sent.
            cacheMap.setAvailable(fileUri, false);
            cacheMap.setState(fileUri, CacheState.READY);
        }

        return true;
    }

    /**
     * Asks the loader to read another cache file and merge it into the current one. The merge and
     * the file's deletion happen in the loader receiver's MERGE_AND_DELETE branch.
     */
    public final void loadCache(String filename) {
        if (filename.length() <= 0) return;

        boolean has_na = false;
        if (filename.length() > 0) {
            SharedPreferences sp = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sp != null) has_na = sp.getBoolean("notfound_" + filename, false);
        }

        // Skips files already recorded as merged or missing, and the current file itself. This
        // call does not set loadingFilename, so merge loads are not subject to startLoader's
        // duplicate guard.
        if (!has_na && !filename.equals(currentFilename)) {
            Intent i = new Intent(this, AudioCacheLoader.class);
            i.putExtra("com.lanvotix.alfiyahmp3full.extra.FILENAME", filename);
            i.putExtra("com.lanvotix.alfiyahmp3full.extra.MERGE_AND_DELETE", true);
            startService(i);
        }
    }

    /**
     * Moves the service to another cache file. The current map is registered under its own name
     * and a save is started before the switch, so its entries are kept on disk and in the
     * registry.
     */
    public final void switchCache(String newCache) {
        if (newCache.length() <= 0) return;

        if (cacheMap != null) {
            if (newCache.equals(currentFilename)) { return; }

            // With no file chosen yet, the new file is adopted with merge=true, so if a map is
            // already registered under that name, the in-memory map is merged into it.
            if (currentFilename == null || currentFilename.length() <= 0) {
                setCurrentFile(newCache, true);
                return;
            }

            putCache(currentFilename, cacheMap);

            saveFile(currentFilename);
        }

        // Also reached after onDestroy has cleared cacheMap. In that case nothing is saved, and
        // the map is looked up or loaded fresh.
        setCurrentFile(newCache, false);
    }

    /**
     * After destroy these queries answer as for an empty cache instead of failing.
     */
    public final CacheItem getCacheItem(String fileUri) {
        return (cacheMap != null) ? cacheMap.getItem(fileUri)
                : CacheItem.empty();
    }

    public final boolean hasItem(String fileUri) {
        return (cacheMap != null) && cacheMap.contains(fileUri);
    }

    public final boolean isInCache(String fileUri) {
        return (cacheMap != null) && cacheMap.isCached(fileUri);
    }

    public final String getFilePath(String fileUri) {
        return (cacheMap != null) ? cacheMap.getFilePath(fileUri) : "";
    }


    /**
     * True only for URLs that this service queued or saw a DOWNLOADING broadcast for, and whose
     * outcome has not yet been handled.
     */
    final boolean isQueued(String fileUri) {
        return queuedUrls != null && fileUri != null && queuedUrls.contains(fileUri);
    }



    final void broadcastDeleted(String fromUri, String toPath) {
        Intent i = new Intent();
        i.setAction("com.lanvotix.alfiyahmp3full.AudioCache.broadcast.DELETED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.lanvotix.alfiyahmp3full.extra.FROM_URI", fromUri);
        i.putExtra("com.lanvotix.alfiyahmp3full.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(i);
    }

    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent i = new Intent();
        i.setAction("com.lanvotix.alfiyahmp3full.AudioCache.broadcast.DOWNLOADED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.lanvotix.alfiyahmp3full.extra.FROM_URI", fromUri);
        i.putExtra("com.lanvotix.alfiyahmp3full.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(i);
    }

    /**
     * Sends an ERROR broadcast whose FILE extra is empty and which has no message, for failures
     * not tied to one URL.
     */
    final void broadcastError() {
        Intent i = new Intent();
        i.setAction("com.lanvotix.alfiyahmp3full.AudioCache.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.lanvotix.alfiyahmp3full.extra.FILE", "");
        broadcastManager.sendBroadcast(i);
    }

    /**
     * Sends an ERROR broadcast that carries both the URL and a readable message.
     */
    final void broadcastErrorFor(String fileUri, String errorMessage) {
        Intent i = new Intent();
        i.setAction("com.lanvotix.alfiyahmp3full.AudioCache.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.lanvotix.alfiyahmp3full.extra.ERROR_MESSAGE", errorMessage);
        i.putExtra("com.lanvotix.alfiyahmp3full.extra.FILE", fileUri);
        broadcastManager.sendBroadcast(i);
    }

    /**
     * Used for both cancelled saves and cancelled loads, and carries the cache file name.
     */
    final void broadcastCancelled(String filename) {
        Intent i = new Intent();
        i.setAction("com.lanvotix.alfiyahmp3full.AudioCache.broadcast.CANCELLED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.lanvotix.alfiyahmp3full.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(i);
    }

    final void broadcastLoaded(String filename) {
        Intent i = new Intent();
        i.setAction("com.lanvotix.alfiyahmp3full.AudioCache.broadcast.LOADED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.lanvotix.alfiyahmp3full.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(i);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder wrapping this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks Android to call onRebind rather than onBind when a client binds
        // again after all had unbound.
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);


        // Notification channels exist only on Android O and later. Low importance and disabled
        // lights and vibration keep the progress updates silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Keeps a map set up before onCreate and only replaces a missing or shared EMPTY map.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(cacheListener);
        }

        // Attaching the callback here is what makes status changes produce STATUS_CHANGE
        // broadcasts and stamp lastChangeTime.
        cacheMap.statusListener = cacheCallback;

        // Each receiver is registered once on local broadcasts, and onDestroy unregisters and
        // nulls it. The filters match the action strings the helper services send with the default
        // category.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lanvotix.alfiyahmp3full.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.lanvotix.alfiyahmp3full.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.lanvotix.alfiyahmp3full.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.lanvotix.alfiyahmp3full.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.lanvotix.alfiyahmp3full.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) broadcastManager.registerReceiver(downloaderReceiver, filter);
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lanvotix.alfiyahmp3full.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.lanvotix.alfiyahmp3full.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.lanvotix.alfiyahmp3full.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // Clearing the saving and loading names on creation means no earlier save or load
                // can block new requests.
                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lanvotix.alfiyahmp3full.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.lanvotix.alfiyahmp3full.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.lanvotix.alfiyahmp3full.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.lanvotix.alfiyahmp3full.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFilename = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lanvotix.alfiyahmp3full.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.lanvotix.alfiyahmp3full.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.lanvotix.alfiyahmp3full.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) broadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first. Any save started by saveIfModified below therefore
        // runs without this service hearing its SAVED result.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }

        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }

        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // The current map is saved if needed before it is detached. The static registry may still
        // hold it after this service is gone.
        saveIfModified();
        // Removing the listeners stops a map that lives on in cacheMaps from calling back into a
        // destroyed service.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the action string. START only ensures the service is running, and SET_ITEM
        // is accepted but does nothing.
        String action = intent.getAction();
        if (action.equals("com.lanvotix.alfiyahmp3full.AudioCache.action.START")) {
            // nothing to do, the service only has to be running
        } else if (action.equals("com.lanvotix.alfiyahmp3full.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.lanvotix.alfiyahmp3full.extra.FILENAME");
            // SAVE_CACHE and LOAD_CACHE without a FILENAME extra fall back to the current file. If
            // there is none, saveMap or startLoader ignores the empty name.
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.lanvotix.alfiyahmp3full.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED the save is skipped unless a status change came after the last
            // confirmed save started.
            if (!onlyIfChanged || isModifiedSinceSave()) saveFile(filename);
        } else if (action.equals("com.lanvotix.alfiyahmp3full.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.lanvotix.alfiyahmp3full.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) filename = currentFilename;
            startLoader(filename);
        } else if (action.equals("com.lanvotix.alfiyahmp3full.AudioCache.action.SET_ITEM")) {
            // not handled
        } else if (action.equals("com.lanvotix.alfiyahmp3full.AudioCache.action.DOWNLOAD")) {
            // Maps the intent extras onto download(). OVERWRITE becomes removeOldFile.
            download(intent.getStringExtra("com.lanvotix.alfiyahmp3full.extra.FROM_URI"),
                    intent.getBooleanExtra("com.lanvotix.alfiyahmp3full.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.lanvotix.alfiyahmp3full.extra.AUTOPLAY", false),
                    (PendingIntent) intent.getParcelableExtra("com.lanvotix.alfiyahmp3full.extra.AUTOPLAY_INTENT"));
        } else if (action.equals("com.lanvotix.alfiyahmp3full.AudioCache.action.DELETE")) {
            deleteCached(intent.getStringExtra("com.lanvotix.alfiyahmp3full.extra.FROM_URI"));
        }
        // With START_NOT_STICKY, Android does not restart the service after killing it unless more
        // start intents are pending.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    // handles FileDownloader broadcasts, for the current cache file and for others
    public class FileDownloaderReceiver extends BroadcastReceiver {
        /**
         * Handles DOWNLOADING, DOWNLOADED, PROGRESS, CANCELLED and ERROR from FileDownloader. A
         * result is applied to the current map when it was started for the current file or when
         * the map already holds the URL.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            String currentFilenameFromIntent = intent.getStringExtra("com.lanvotix.alfiyahmp3full.extra.AUDIO_CACHE_FILENAME");
            // False when the download was started for a file that is no longer current, or when
            // the extra is missing.
            boolean isInCache = (currentFilenameFromIntent != null && currentFilenameFromIntent.equals(currentFilename));


            if ("com.lanvotix.alfiyahmp3full.FileDownloader.broadcast.DOWNLOADING".equals(intentAction)) {
                String fromUri = intent.getStringExtra("com.lanvotix.alfiyahmp3full.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0) return;
                if (isInCache || cacheMap.contains(fromUri)) {

                    String path = intent.getStringExtra("com.lanvotix.alfiyahmp3full.extra.TO_PATH");
                    cacheMap.setState(fromUri, CacheState.DOWNLOADING);

                    // Downloads started elsewhere but known to this map are tracked here too, so
                    // their end is handled like the service's own. They were never counted in
                    // activeDownloads, which is why the decrements below clamp at zero.
                    addQueued(fromUri);

                    Intent i = new Intent();
                    i.setAction("com.lanvotix.alfiyahmp3full.AudioCache.broadcast.DOWNLOADING");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra("com.lanvotix.alfiyahmp3full.extra.FROM_URI", fromUri);
                    i.putExtra("com.lanvotix.alfiyahmp3full.extra.TO_PATH", path);
                    broadcastManager.sendBroadcast(i);
                }
            }

            if ("com.lanvotix.alfiyahmp3full.FileDownloader.broadcast.DOWNLOADED".equals(intentAction)) {
                String fromUri = intent.getStringExtra("com.lanvotix.alfiyahmp3full.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0) return;

                // Marks the entry available and DOWNLOADED before autoplay fires, so a player
                // started by the PendingIntent finds the file ready.
                if (isInCache || cacheMap.contains(fromUri)) {
                    String path = intent.getStringExtra("com.lanvotix.alfiyahmp3full.extra.TO_PATH");
                    cacheMap.setAvailable(fromUri, true);
                    cacheMap.setState(fromUri, CacheState.DOWNLOADED);

                    // if autoplay, trigger PendingIntent
                    boolean autoplay = intent.getBooleanExtra("com.lanvotix.alfiyahmp3full.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.lanvotix.alfiyahmp3full.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException x) {
                            }
                        }
                    }

                    // Only results this service is tracking may reduce activeDownloads. For
                    // example, a URL seen first in DOWNLOADING with activeDownloads at 0
                    // decrements to -1 here, which is reset to 0 and ends the foreground state.
                    int queueLen = (isInCache || isQueued(fromUri)) ? 1 : 0;

                    // if there's exists in queued-url, remove it
                    if (queuedUrls != null) {
                        // Removing the URL here means a later updater SAVED for the same key finds
                        // it no longer queued and does not decrement the counter again.
                        queuedUrls.remove(fromUri);
                        if (queuedUrls.isEmpty()) queuedUrls = null;
                    }

                    broadcastDownloaded(fromUri, path);

                    // When the last download ends, the map is saved if changed and the
                    // notification is removed along with the foreground state.
                    if (queueLen > 0 && --activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfModified();
                        stopForeground(true);
                    }
                }

                if (!isInCache) {
                    // the download belongs to another cache file, let AudioCacheUpdater record it
                    String to_path = intent.getStringExtra("com.lanvotix.alfiyahmp3full.extra.TO_PATH");
                    // Forwarding needs a target file name, a path and a URL. The updater writes
                    // the result into that other file's map, and its SAVED broadcast is handled by
                    // AudioCacheUpdaterReceiver.
                    if (currentFilenameFromIntent != null && currentFilenameFromIntent.length() > 0 && to_path != null && to_path.length() > 0 && fromUri != null && fromUri.length() > 0) {
                        Intent updaterIntent = new Intent("com.lanvotix.alfiyahmp3full.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                        // Copying every original extra passes AUTOPLAY and the autoplay intent
                        // through, so playback can start after the updater confirms.
                        if (intent != null) updaterIntent.putExtras(intent.getExtras());
                        updaterIntent.putExtra("com.lanvotix.alfiyahmp3full.extra.AUDIO_CACHE_FILENAME", currentFilenameFromIntent);
                        updaterIntent.putExtra("com.lanvotix.alfiyahmp3full.extra.KEY", fromUri);
                        updaterIntent.putExtra("com.lanvotix.alfiyahmp3full.extra.PATH", to_path);
                        ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                    }
                }
            }

            if ("com.lanvotix.alfiyahmp3full.FileDownloader.broadcast.PROGRESS".equals(intentAction)) {

                // skip downloads unknown to the current cache
                String fromUri = intent.getStringExtra("com.lanvotix.alfiyahmp3full.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0) return;
                if (!isInCache && !cacheMap.contains(fromUri)) return;

                // Missing byte counts default to 0, which gives a zero-length progress bar.
                long progressBytes = intent.getLongExtra("com.lanvotix.alfiyahmp3full.extra.PROGRESS_BYTES", 0);
                long totalBytes = intent.getLongExtra("com.lanvotix.alfiyahmp3full.extra.TOTAL_BYTES", 0);
                String path = intent.getStringExtra("com.lanvotix.alfiyahmp3full.extra.TO_PATH");
                String fileName = "";
                if (path != null) {
                    // Shows only the last path segment. For example, "/music/a/song.mp3" shows
                    // "song.mp3". A path with no separator is shown whole.
                    int posSep = path.lastIndexOf('/');
                    if (posSep < 0) posSep = path.lastIndexOf('\\');
                    fileName = (posSep >= 0) ? path.substring(posSep + 1) : path;
                }


                // Updates the same notification id that download() used for startForeground, so
                // the foreground notification itself shows the progress.
                Notification notification = getNotificationBuilder()
                        .setContentText(fileName)
                        .setProgress((int) totalBytes, (int) progressBytes, false)
                        .build();
                notificationManager.notify(R.id.audio_download_notification, notification);
            }

            if ("com.lanvotix.alfiyahmp3full.FileDownloader.broadcast.CANCELLED".equals(intentAction)) {
                String fromUri = intent.getStringExtra("com.lanvotix.alfiyahmp3full.extra.FROM_URI");

                if (fromUri == null || fromUri.length() <= 0) return;
                // The state becomes CANCELLED for a known URL. The queue and counter change only
                // if this service was tracking the download.
                if (isInCache || cacheMap.contains(fromUri)) {
                    cacheMap.setState(fromUri, CacheState.CANCELLED);

                    if (isInCache || isQueued(fromUri)) {
                        if (queuedUrls != null) {
                            queuedUrls.remove(fromUri);
                            if (queuedUrls.isEmpty()) queuedUrls = null;
                        }

                        if (--activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfModified();
                            stopForeground(true);
                        }
                    }
                }
            }

            if ("com.lanvotix.alfiyahmp3full.FileDownloader.broadcast.ERROR".equals(intentAction)) {
                String fromUri = intent.getStringExtra("com.lanvotix.alfiyahmp3full.extra.FROM_URI");

                if (fromUri == null || fromUri.length() <= 0) return;
                if (isInCache || cacheMap.contains(fromUri)) {
                    cacheMap.setState(fromUri, CacheState.ERROR);

                    String errorMessage = intent.getStringExtra("com.lanvotix.alfiyahmp3full.extra.ERROR_MESSAGE");
                    // With a message from the downloader, the message is sent in the FILE extra of
                    // the ERROR broadcast. Without one, the generic empty-file error is sent.
                    if (errorMessage == null || errorMessage.length() <= 0) {
                        broadcastError();
                    } else {
                        Intent i = new Intent();
                        i.setAction("com.lanvotix.alfiyahmp3full.AudioCache.broadcast.ERROR");
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        i.putExtra("com.lanvotix.alfiyahmp3full.extra.FILE", errorMessage);
                        broadcastManager.sendBroadcast(i);
                    }

                    if (isInCache || isQueued(fromUri)) {
                        if (queuedUrls != null) {
                            queuedUrls.remove(fromUri);
                            if (queuedUrls.isEmpty()) queuedUrls = null;
                        }

                        if (--activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfModified();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Receives the AudioCacheSaver result. Broadcasts for any name other than savingFilename are
     * ignored, so a stale result cannot confirm or end the current save.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String intentAction = intent.getAction();
            if ("com.lanvotix.alfiyahmp3full.AudioCacheSaver.broadcast.SAVED".equals(intentAction)) {

                String filename = intent.getStringExtra("com.lanvotix.alfiyahmp3full.extra.FILENAME");
                if (filename == null || !filename.equals(savingFilename)) return;

                // Only a confirmed save moves lastSaveTime, so a cancelled or failed save leaves
                // the map marked as modified.
                lastSaveTime = savingStartTime;

                Intent i = new Intent();
                i.setAction("com.lanvotix.alfiyahmp3full.AudioCache.broadcast.SAVED");
                i.addCategory(Intent.CATEGORY_DEFAULT);
                i.putExtra("com.lanvotix.alfiyahmp3full.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(i);

                savingFilename = "";

                // A load waiting on this save is started now that the file on disk is complete.
                if (pendingFilename != null && pendingFilename.length() > 0) {
                    startLoader(pendingFilename);
                    pendingFilename = "";
                }
                return;
            }

            if ("com.lanvotix.alfiyahmp3full.AudioCacheSaver.broadcast.CANCELLED".equals(intentAction)) {
                String filename = intent.getStringExtra("com.lanvotix.alfiyahmp3full.extra.FILENAME");
                if (filename == null || !filename.equals(savingFilename)) return;

                broadcastCancelled(filename);

                savingFilename = "";

                if (pendingFilename == null || pendingFilename.length() <= 0) return;
                startLoader(pendingFilename);
                pendingFilename = "";
                return;
            }

            if ("com.lanvotix.alfiyahmp3full.AudioCacheSaver.broadcast.ERROR".equals(intentAction)) {
                String filename = intent.getStringExtra("com.lanvotix.alfiyahmp3full.extra.FILENAME");
                if (filename == null || !filename.equals(savingFilename)) return;

                broadcastError();

                savingFilename = "";

                if (pendingFilename == null || pendingFilename.length() <= 0) return;
                startLoader(pendingFilename);
                pendingFilename = "";
                return;
            }
        }
    }

    /**
     * Receives AudioCacheLoader results for both plain loads and MERGE_AND_DELETE loads started by
     * loadCache. Each branch reads the flag from the result intent.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String intentAction = intent.getAction();
            if ("com.lanvotix.alfiyahmp3full.AudioCacheLoader.broadcast.LOADED".equals(intentAction)) {

                String filename = intent.getStringExtra("com.lanvotix.alfiyahmp3full.extra.FILENAME");
                if (filename == null || filename.length() <= 0) return;

                boolean mergeAndDelete = intent.getBooleanExtra("com.lanvotix.alfiyahmp3full.extra.MERGE_AND_DELETE", false);
                if (!mergeAndDelete) {
                    // A plain load is applied only if its file is still current. setCurrentFile
                    // then picks up the map registered under that name.
                    if (filename.equals(currentFilename)) {
                        setCurrentFile(filename, true);
                        if (filename.equals(pendingFilename)) pendingFilename = "";

                        // A freshly loaded map counts as changed, so the next saveIfModified
                        // writes it back, including any entries merged in.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);

                        loadingFilename = "";
                    }
                } else {

                    // merge the loaded cache into the current one, then delete its file
                    boolean mergedOk = false;

                    // Merging applies only to a file other than the current one, and only if the
                    // loader registered a map for it.
                    if (filename != null && filename.length() > 0) {
                        if (!filename.equals(currentFilename)) {
                            AudioCacheMap m = getCache(filename);

                            if (m != null) {
                                m.deleteListener = cacheListener;
                                m.statusListener = cacheCallback;
                                // merge is called on the loaded map with the current map as
                                // argument, and the loaded map then becomes current.
                                if (m != cacheMap && cacheMap != null) m.merge(cacheMap);
                                cacheMap = m;

                                // The merged map is stored under the current file's name, so later
                                // saves and lookups for that name return it.
                                putCache(currentFilename, cacheMap);

                                // The merged file lives in the app's private files directory. It
                                // is deleted without waiting for or checking the result.
                                File f = getFileStreamPath(filename);
                                String filePath = f.getAbsolutePath();
                                if (f.exists()) {
                                    new FileDeleteTask(new FileDeleteCallback() {
                                        @Override
                                        public final void onDeleted(boolean successful) {
                                        }
                                    }).execute(filePath);
                                }

                                // The flag stops loadCache from asking to merge this file again.
                                AudioCacheService.markNotFound(AudioCacheService.this, filename);

                                // Drops the registry entry under the old name so the merged map is
                                // reachable only under the current file name.
                                if (filename != null && filename.length() > 0 && cacheMaps != null) {
                                    cacheMaps.remove(filename);
                                }

                                mergedOk = true;
                            }
                        }
                    }

                    if (mergedOk) {
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                    }
                }
                return;
            }

            if ("com.lanvotix.alfiyahmp3full.AudioCacheLoader.broadcast.CANCELLED".equals(intentAction)) {
                String fileName = intent.getStringExtra("com.lanvotix.alfiyahmp3full.extra.FILENAME");
                // A cancelled load only clears the guard and broadcasts if it is the load that
                // startLoader is tracking.
                if (fileName != null && fileName.equals(loadingFilename)) {
                    broadcastCancelled(fileName);
                    loadingFilename = "";
                }
                return;
            }

            if ("com.lanvotix.alfiyahmp3full.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(intentAction)) {
                String fileName = intent.getStringExtra("com.lanvotix.alfiyahmp3full.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("com.lanvotix.alfiyahmp3full.extra.MERGE_AND_DELETE", false);
                // For a merge, a missing file is recorded as not found so loadCache stops retrying
                // it. A plain load that is missing reports a generic error.
                if (merge) {
                    markNotFound(AudioCacheService.this, fileName);
                } else {
                    if (fileName != null && fileName.equals(loadingFilename)) {

                        broadcastError();
                        loadingFilename = "";
                    }
                }
                return;
            }

            if ("com.lanvotix.alfiyahmp3full.AudioCacheLoader.broadcast.ERROR".equals(intentAction)) {
                String fileName = intent.getStringExtra("com.lanvotix.alfiyahmp3full.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("com.lanvotix.alfiyahmp3full.extra.MERGE_AND_DELETE", false);
                if (!merge) {
                    if (fileName != null && fileName.equals(loadingFilename)) {

                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Receives AudioCacheUpdater results for downloads forwarded because they belonged to another
     * cache file. They are tracked through queuedUrls and activeDownloads like direct downloads.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String intentAction = intent.getAction();
            if ("com.lanvotix.alfiyahmp3full.AudioCacheUpdater.broadcast.SAVED".equals(intentAction)) {

                String key = intent.getStringExtra("com.lanvotix.alfiyahmp3full.extra.KEY");
                if (key == null || key.length() <= 0) return;

                String path = intent.getStringExtra("com.lanvotix.alfiyahmp3full.extra.PATH");

                // Autoplay fires whether or not the key is still queued, since the forwarded
                // extras carry the request.
                boolean autoplay = intent.getBooleanExtra("com.lanvotix.alfiyahmp3full.extra.AUTOPLAY", false);
                if (autoplay) {
                    PendingIntent autoplayIntent = intent.getParcelableExtra("com.lanvotix.alfiyahmp3full.extra.AUTOPLAY_INTENT");
                    if (autoplayIntent != null) {
                        try {
                            autoplayIntent.send();
                        } catch (PendingIntent.CanceledException x) {
                        }
                    }
                }

                // the key was queued for download by this service
                if (isQueued(key)) {
                    // A queued key is only removed and decremented here if the DOWNLOADED handler
                    // did not already do so.
                    if (queuedUrls != null) {
                        queuedUrls.remove(key);
                        if (queuedUrls.isEmpty()) queuedUrls = null;
                    }

                    broadcastDownloaded(key, path);

                    if (--activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfModified();
                        stopForeground(true);
                    }
                } else {
                    // The DOWNLOADED broadcast is sent in both branches; only the counter handling
                    // depends on the queue.
                    broadcastDownloaded(key, path);
                }
                return;
            }

            if ("com.lanvotix.alfiyahmp3full.AudioCacheUpdater.broadcast.CANCELLED".equals(intentAction)) {
                String key = intent.getStringExtra("com.lanvotix.alfiyahmp3full.extra.KEY");
                // Keys that are not queued are ignored, so a result already counted cannot lower
                // activeDownloads twice.
                if (key == null || key.length() <= 0 || !isQueued(key)) return;

                if (queuedUrls != null) {
                    queuedUrls.remove(key);
                    if (queuedUrls.isEmpty()) queuedUrls = null;
                }

                if (--activeDownloads <= 0) {
                    activeDownloads = 0;
                    saveIfModified();
                    stopForeground(true);
                }
                return;
            }

            if ("com.lanvotix.alfiyahmp3full.AudioCacheUpdater.broadcast.ERROR".equals(intentAction)) {
                String key = intent.getStringExtra("com.lanvotix.alfiyahmp3full.extra.KEY");
                // Handled like CANCELLED: no broadcast is sent, and only the queue entry and the
                // counter are released.
                if (key == null || key.length() <= 0 || !isQueued(key)) return;

                if (queuedUrls != null) {
                    queuedUrls.remove(key);
                    if (queuedUrls.isEmpty()) queuedUrls = null;
                }

                if (--activeDownloads <= 0) {
                    activeDownloads = 0;
                    saveIfModified();
                    stopForeground(true);
                }
            }
        }
    }
}
