/*
 * Runs as a foreground service on the IntentService worker thread and handles only SET_DOWNLOADED.
 * It marks a key in the named cache as downloaded and pinned at the given path, then writes the
 * cache file. It uses the map registered with AudioCacheService when there is one, else reads the
 * file, else starts an empty map, so a missing file is created.
 */
package com.valdador.lagurhomaterbaik;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in the audio cache file that the download belongs to, when that
 * is not the cache file in use, and saves that file; answers SAVED or ERROR with the extras it
 * was given.
 */
public class AudioCacheUpdater extends IntentService {
    public static final String ACTION_SET_DOWNLOADED = "com.example.lagurhomaterbaik.AudioCacheUpdater.action.SET_DOWNLOADED";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AudioCacheSaver.startForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Other actions are dropped without any reply broadcast.
        if (!ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        String fileName = intent.getStringExtra("com.example.lagurhomaterbaik.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.example.lagurhomaterbaik.extra.KEY");
        String path = intent.getStringExtra("com.example.lagurhomaterbaik.extra.PATH");
        String result = "ERROR";
        try {
            AudioCacheMap map = AudioCacheService.getCache(fileName);
            if (map == null) {
                try {
                    map = AudioCacheMap.load(this, fileName);
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(null);
                }
            }
            // The path and pinned flag are set before setState, so a status listener on a
            // registered map already sees them when it is notified.
            map.setPath(key, path);
            map.setPinned(key, true);
            map.setState(key, CacheItem.State.DOWNLOADED);
            map.save(this, fileName);
            result = "SAVED";
        } catch (IOException e) {
            e.printStackTrace();
        }
        Intent broadcast = new Intent("com.example.lagurhomaterbaik.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The reply carries every extra of the request, so receivers get back the file name, key
        // and path.
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
