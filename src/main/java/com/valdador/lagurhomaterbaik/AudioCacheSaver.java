/*
 * Runs as a foreground service on the IntentService worker thread. It writes the map that
 * AudioCacheService holds under the FILENAME extra into the app file of that name, then reports
 * the outcome by local broadcast. Its startForeground helper is also used by AudioCacheUpdater, so
 * both services show the same notification with id 2 on the audio_cache channel.
 */
package com.valdador.lagurhomaterbaik;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the audio cache map that AudioCacheService registered under a file name into that app
 * file, and answers SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService {
    /**
     * Key of the cache file name extra. AudioCacheLoader reads it from its requests and puts it in
     * its replies as well.
     */
    static final String EXTRA_FILENAME = "com.example.lagurhomaterbaik.extra.FILENAME";
    private static final int NOTIFICATION_ID = 2;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Puts a service started with startForegroundService into the foreground, on the audio cache
     * notification channel.
     */
    static void startForeground(Service service) {
        // A service started with startForegroundService must call startForeground soon after
        // starting. Both cache services share this notification id, so they show one notification.
        service.startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(service, "audio_cache")
                .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .build());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread for each start request, before the intent is
        // queued for onHandleIntent, so the foreground call is not delayed by earlier work in the
        // queue.
        startForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCache(fileName);
        // Stays ERROR when no map is registered under the name or when writing fails.
        String result = "ERROR";
        if (map != null) {
            try {
                map.save(this, fileName);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent("com.example.lagurhomaterbaik.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
