/*
 * Writes one finished download into a named cache map on a worker thread, while running in the
 * foreground. onHandleIntent takes the map from the registry, from its file or as a fresh one. It
 * then sets the entry's file name, availability and state in that order and saves the map. Finally
 * it echoes the request's extras back in the answer, so the sender can act on AUTOPLAY and
 * AUTOPLAY_INTENT.
 */
package com.lanvotix.alfiyahmp3full;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.lanvotix.alfiyahmp3full.CacheItem.CacheState;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a download in a cache file other than the service's current one. SET_DOWNLOADED marks
 * KEY downloaded at PATH in the map of AUDIO_CACHE_FILENAME, taken from the registry
 * (AudioCacheService.getCache) or else read from its file, or else a new map, and saves the map
 * to that file. The answer is SAVED or ERROR, each with KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT.
 * It is started with startForegroundService, so it runs in the foreground on the "audio_cache"
 * channel that AudioCacheService creates.
 */
public class AudioCacheUpdater extends IntentService {

    private static final String ACTION_SET_DOWNLOADED = "com.lanvotix.alfiyahmp3full.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String BROADCAST_PREFIX = "com.lanvotix.alfiyahmp3full.AudioCacheUpdater.broadcast.";
    private static final String BROADCAST_SAVED = BROADCAST_PREFIX + "SAVED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    private static final String EXTRA_PREFIX = "com.lanvotix.alfiyahmp3full.extra.";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = EXTRA_PREFIX + "AUDIO_CACHE_FILENAME";
    private static final String EXTRA_KEY = EXTRA_PREFIX + "KEY";
    private static final String EXTRA_PATH = EXTRA_PREFIX + "PATH";
    private static final String EXTRA_AUTOPLAY = EXTRA_PREFIX + "AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = EXTRA_PREFIX + "AUTOPLAY_INTENT";

    private LocalBroadcastManager broadcastManager;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // From Android O a service started with startForegroundService must enter the foreground
        // within seconds. It leaves it when the queue is done and the service is destroyed.
        AudioCacheSaver.enterForeground(this, R.id.audio_cache_updater_notification);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents with another action, or with none, are dropped without an answer.
        if (intent == null || !ACTION_SET_DOWNLOADED.equals(intent.getAction())) return;

        String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String path = intent.getStringExtra(EXTRA_PATH);
        try {
            AudioCacheMap cacheMap = AudioCacheService.getCache(filename);
            // A map read from the file or made new here is not put into the registry, so it is
            // dropped after the save. It also has no listeners, so setState tells no one.
            if (cacheMap == null) {
                try {
                    cacheMap = AudioCacheMap.load(this, filename);
                } catch (FileNotFoundException e) {
                    // A missing file means this is the first download recorded for that cache
                    // file, and the save below creates the file.
                    cacheMap = new AudioCacheMap(null);
                }
            }
            // The downloader wrote PATH inside the cache directory, so the map keeps its name.
            cacheMap.setPath(key, new File(path).getName());
            // setPath above deletes the entry's previous file when that file had a different name.
            // The entry is marked available only after its new name is stored, so isCached never
            // pairs with the old name.
            cacheMap.setAvailable(key, true);
            cacheMap.setState(key, CacheState.DOWNLOADED);
            // The save runs after all three setters, so the file holds the complete entry. A
            // failed load or a failed save both answer ERROR.
            cacheMap.save(this, filename);
            broadcast(BROADCAST_SAVED, intent);
        } catch (IOException | ClassNotFoundException e) {
            broadcast(BROADCAST_ERROR, intent);
        }
    }

    private void broadcast(String action, Intent request) {
        Intent i = new Intent();
        i.setAction(action);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_KEY, request.getStringExtra(EXTRA_KEY));
        i.putExtra(EXTRA_PATH, request.getStringExtra(EXTRA_PATH));
        i.putExtra(EXTRA_AUTOPLAY, request.getBooleanExtra(EXTRA_AUTOPLAY, false));
        // The PendingIntent is copied only when the request had one, so a receiver finds the extra
        // absent rather than stored as null.
        PendingIntent autoplayIntent = request.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
        if (autoplayIntent != null) i.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
        broadcastManager.sendBroadcast(i);
    }
}
