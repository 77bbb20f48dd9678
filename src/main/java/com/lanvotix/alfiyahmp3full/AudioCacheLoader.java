/*
 * Loads one saved cache map on a worker thread and hands it to the registry. Each start intent
 * carries FILENAME and MERGE_AND_DELETE. onHandleIntent reads the map with AudioCacheMap.load,
 * registers it with AudioCacheService.putCache, and answers with one local broadcast built by
 * broadcast. MERGE_AND_DELETE is only passed through to the answer and changes nothing here.
 */
package com.lanvotix.alfiyahmp3full;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app-private file FILENAME into a cache map and registers it with
 * AudioCacheService.putCache under that name. The answer is LOADED, FILE_NOT_FOUND or ERROR, each
 * with FILENAME and MERGE_AND_DELETE echoed.
 */
public class AudioCacheLoader extends IntentService {

    private static final String BROADCAST_PREFIX = "com.lanvotix.alfiyahmp3full.AudioCacheLoader.broadcast.";
    private static final String BROADCAST_LOADED = BROADCAST_PREFIX + "LOADED";
    private static final String BROADCAST_FILE_NOT_FOUND = BROADCAST_PREFIX + "FILE_NOT_FOUND";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    private static final String EXTRA_FILENAME = "com.lanvotix.alfiyahmp3full.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "com.lanvotix.alfiyahmp3full.extra.MERGE_AND_DELETE";

    /**
     * Set in onCreate, which runs before any onHandleIntent, so broadcast can use it without a
     * null check.
     */
    private LocalBroadcastManager broadcastManager;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
        try {
            AudioCacheMap cacheMap = AudioCacheMap.load(this, filename);
            // Registered before LOADED is sent, so the receiver finds it with getCache.
            AudioCacheService.putCache(filename, cacheMap);
            broadcast(BROADCAST_LOADED, filename, mergeAndDelete);
        } catch (FileNotFoundException e) {
            broadcast(BROADCAST_FILE_NOT_FOUND, filename, mergeAndDelete);
        } catch (IOException | ClassNotFoundException e) {
            broadcast(BROADCAST_ERROR, filename, mergeAndDelete);
        }
    }

    private void broadcast(String action, String filename, boolean mergeAndDelete) {
        Intent i = new Intent();
        i.setAction(action);
        // An intent matches a filter only when the filter lists every category the intent has, so
        // receivers of these answers have to list CATEGORY_DEFAULT.
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, filename);
        i.putExtra(EXTRA_MERGE_AND_DELETE, mergeAndDelete);
        broadcastManager.sendBroadcast(i);
    }
}
