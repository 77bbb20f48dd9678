/*
 * Saves a registered cache map on a worker thread while running as a foreground service.
 * onStartCommand puts the service in the foreground for every start, before IntentService queues
 * the intent. onHandleIntent then takes the map from AudioCacheService.getCache, saves it and
 * reports the outcome by local broadcast. enterForeground is shared with AudioCacheUpdater, which
 * passes its own notification id.
 */
package com.lanvotix.alfiyahmp3full;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map registered under FILENAME (AudioCacheService.getCache) to the app-private
 * file of that name, and answers SAVED, CANCELLED (no map is registered under the name) or ERROR,
 * each with FILENAME. It is started with startForegroundService, so it runs in the foreground on
 * the "audio_cache" channel that AudioCacheService creates.
 */
public class AudioCacheSaver extends IntentService {

    private static final String BROADCAST_PREFIX = "com.lanvotix.alfiyahmp3full.AudioCacheSaver.broadcast.";
    private static final String BROADCAST_SAVED = BROADCAST_PREFIX + "SAVED";
    private static final String BROADCAST_CANCELLED = BROADCAST_PREFIX + "CANCELLED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    private static final String EXTRA_FILENAME = "com.lanvotix.alfiyahmp3full.extra.FILENAME";

    private LocalBroadcastManager broadcastManager;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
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
        enterForeground(this, R.id.audio_cache_saver_notification);
        return super.onStartCommand(intent, flags, startId);
    }

    /** Puts a cache service started with startForegroundService in the foreground, from Android O. */
    static void enterForeground(Service service, int notificationId) {
        // Below Android O nothing is shown and the service stays in the background. The
        // notification id keeps the saver's and the updater's notifications apart. On Android O
        // and later the "audio_cache" channel has to exist before this call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            service.startForeground(notificationId,
                    new NotificationCompat.Builder(service.getApplicationContext(), "audio_cache")
                            .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                            .setSmallIcon(android.R.drawable.stat_sys_download_done)
                            .setShowWhen(false)
                            .build());
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap cacheMap = AudioCacheService.getCache(filename);
        // With no map registered under the name there is nothing to write. CANCELLED tells the
        // sender so, and no file is touched.
        if (cacheMap == null) {
            broadcast(BROADCAST_CANCELLED, filename);
            return;
        }
        try {
            // save writes the very map the registry holds, so the entries set up to this moment
            // are included. It waits on the static file lock while another load or save is
            // running.
            cacheMap.save(this, filename);
            broadcast(BROADCAST_SAVED, filename);
        } catch (IOException e) {
            broadcast(BROADCAST_ERROR, filename);
        }
    }

    private void broadcast(String action, String filename) {
        Intent i = new Intent();
        i.setAction(action);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // Only FILENAME is echoed. Receivers need CATEGORY_DEFAULT in their filter, because the
        // intent carries that category.
        i.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(i);
    }
}
