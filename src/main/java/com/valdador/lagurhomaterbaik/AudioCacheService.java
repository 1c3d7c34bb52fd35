/*
 * Keeps a map from audio keys (source URIs) to local cache files and reports every change in it
 * through local broadcasts. Commands arrive either as intents in onStartCommand or as direct
 * AudioCacheControl calls through the binder, and both act on the current AudioCacheMap held in
 * `cache`. Work that touches disk or network runs in the downloader, loader, saver and updater
 * services. Four receivers registered in onCreate take their replies and clear the matching
 * loadingFileName, savingFileName or pending-download entries. Maps are shared with the loader and
 * saver through a static registry keyed by cache file name, and startSaving and setCurrentFile put
 * a map there before they start those services. The service stays in the foreground while
 * activeDownloads is above zero, and it saves a changed map when the last download ends and again
 * on destroy.
 */
package com.valdador.lagurhomaterbaik;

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

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound clients get this same instance through the ServiceBinder returned by onBind, so their
 * direct calls and the intent commands change the same fields on the main thread.
 */
public class AudioCacheService extends Service
        implements AudioCacheControl
{

    /**
     * Process-wide and static, so it outlives any one service instance. It is created by the first
     * putCache and stays null until then, which is why getCache checks it for null.
     */
    private static Map<String, AudioCacheMap> cacheRegistry;
    /**
     * Handles the map's delete results. Success becomes a DELETED broadcast, and failure becomes
     * an ERROR broadcast with a localized message naming the path. setCurrentFile and the loader
     * merge attach it to each map they adopt, and onDestroy detaches it.
     */
    private AudioCacheMap.MapListener mapListener = new AudioCacheMap.MapListener() {
        @Override
        public final void onDeleteResult(String key, String path, boolean result) {
            if (result) {
                broadcastDeleted(key, path);
                return;
            }
            broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
        }
    };
    /**
     * Created at construction with only the delete listener. onCreate attaches statusCallback, so
     * status changes made before onCreate are not broadcast.
     */
    AudioCacheMap cache = new AudioCacheMap(mapListener);
    private AudioCacheControl.StatusListener externalListener;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Timestamps in milliseconds. lastUpdateTime is stamped on each status change or load, and
     * savingStartTime when a save starts. lastSaveTime takes the value of savingStartTime once
     * that save is confirmed, and hasPendingChanges compares lastUpdateTime with lastSaveTime.
     */
    private long lastSaveTime;
    private long savingStartTime;
    private long lastUpdateTime;
    /**
     * Empty until setCurrentFile runs. While it is empty, startSaving refuses it and the
     * SAVE_CACHE and LOAD_CACHE fallbacks have no name to use.
     */
    String currentFileName = "";
    /**
     * Name of the load in flight. loadFile will not start a second load for the same name, and the
     * loader receiver clears this field on a LOADED, CANCELLED, FILE_NOT_FOUND or ERROR reply for
     * it.
     */
    private String loadingFileName;
    /**
     * When it is non-empty, each saver reply for the save in flight passes it to loadFile and then
     * empties it. loadFile and a LOADED reply for the current file also empty it when it names the
     * same file.
     */
    private String queuedFileName = "";
    /**
     * Name of the save in flight. startSaving drops a request for the same name until a saver
     * reply with that name clears it, and replies for any other name are ignored.
     */
    private String savingFileName;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Keys with a download in flight. The set is null when empty: every removal sets it back to
     * null after the last key goes, and addPendingDownload recreates it.
     */
    private Set<String> pendingDownloads;
    /**
     * When a receiver lowers this to zero or below, it resets it to zero, saves the map if it
     * changed, and removes the foreground notification.
     */
    private int activeDownloads;
    LocalBroadcastManager broadcastManager;
    /**
     * Set as the status listener of each map the service adopts. Each call stamps lastUpdateTime,
     * which marks the map as unsaved, then broadcasts STATUS_CHANGE with the state's enum name and
     * the key, then forwards the call to externalListener when one is set.
     */
    private AudioCacheControl.StatusListener statusCallback = 
      new AudioCacheControl.StatusListener() {
        @Override
        public final void onStatusChanged(String key, CacheItem.State state)
        {
            lastUpdateTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.example.lagurhomaterbaik.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.example.lagurhomaterbaik.extra.STATUS", state.name());
            intent.putExtra("com.example.lagurhomaterbaik.extra.FILE", key);
            broadcastManager.sendBroadcast(intent);
            if (externalListener != null)
                externalListener.onStatusChanged(key, state);
        }
    };

    /**
     * A non-null map replaces any map already stored under the name, and a null map removes the
     * entry. A null or empty name does nothing. The first call with a valid name creates the
     * registry, even when it only removes.
     */
    public static void putCache(String fileName, AudioCacheMap map)
    {
        if (fileName != null && fileName.length() > 0)
        {
            if (cacheRegistry == null)
                cacheRegistry = new ConcurrentHashMap<>();
            if (cacheRegistry != null)
            {
                if (map != null)
                {
                    cacheRegistry.put(fileName, map);
                    return;
                }
                cacheRegistry.remove(fileName);
            }
        }
    }

    /**
     * Returns null for a null or empty name, for any call before the first putCache, or when
     * nothing is stored under the name.
     */
    public static AudioCacheMap getCache(String fileName)
    {
        if (fileName != null && fileName.length() > 0 && cacheRegistry != null)
            return cacheRegistry.get(fileName);
        return null;
    }

    /**
     * fileName must not be null, because its length is read before any check. The flag lives in
     * the private "AudioCacheService" preferences under "notfound_" plus the name, so a file named
     * a.map is looked up as notfound_a.map. It is false when never marked and always false for an
     * empty name.
     */
    static boolean isMarkedNotFound(Context context, String fileName)
    {
        int length = fileName.length();
        boolean notFound = false;
        if (length > 0)
        {
            SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (sharedPreferences != null)
                notFound = sharedPreferences.getBoolean("notfound_" + fileName, false);
        }
        return notFound;
    }

    /**
     * Writes the flag as true with apply. apply writes to disk in the background but updates the
     * in-memory preferences at once, so an isMarkedNotFound call right after already sees the
     * flag.
     */
    private static void markNotFound(Context context, String fileName)
    {
        if (fileName != null && fileName.length() > 0)
        {
            SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (sharedPreferences != null)
            {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null)
                {
                    editor.putBoolean("notfound_" + fileName, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Saves the current map under currentFileName only when a status change or load came after the
     * start of the last confirmed save. It runs when the last download ends and in onDestroy.
     */
    private void saveIfChanged()
    {
        if (hasPendingChanges())
        {
            startSaving(currentFileName, cache);
        }
    }

    /**
     * Only the file name travels in the intent; the map itself goes through the static registry,
     * so putCache runs before the saver starts. Starting a save for a different name overwrites
     * savingFileName, after which replies for the earlier name are ignored.
     */
    private void startSaving(String fileName, AudioCacheMap map)
    {
        if (fileName != null && fileName.length() > 0 && map != null && !fileName.equals(savingFileName))
        {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            putCache(fileName, map);
            intent.putExtra("com.example.lagurhomaterbaik.extra.FILENAME", fileName);
            savingFileName = fileName;
            // SAVED later copies this into lastSaveTime, so the confirmation covers only changes
            // stamped before this moment.
            savingStartTime = System.currentTimeMillis();
            // ContextCompat calls startForegroundService on Android O and later and startService
            // on earlier versions.
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * lastSaveTime starts at 0, so any status change after creation makes this true. After a save
     * started at 1000 is confirmed, a change stamped at 1200 still gives true and one stamped at
     * 900 does not.
     */
    private boolean hasPendingChanges()
    {
        return lastUpdateTime > lastSaveTime;
    }

    /**
     * Built once on the "audio_cache" channel created in onCreate and then reused by every
     * download. Text and progress set for one download therefore stay until they are overwritten,
     * which is why download resets the text to empty. setOnlyAlertOnce keeps the repeated progress
     * updates from alerting again.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if (notificationBuilder == null)
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle( getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);

        return notificationBuilder;
    }

    /**
     * The set holds one copy per key, so adding a key that is already pending changes nothing.
     */
    private void addPendingDownload(String key)
    {
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<>();

        pendingDownloads.add(key);
    }

    /**
     * Sends the generic ERROR: an empty FILE extra and no ERROR_MESSAGE. Receivers can tell it
     * from broadcastErrorMessage only by those extras, since both use the same action.
     */
    final void broadcastError()
    {
        Intent intent = new Intent();
        intent.setAction("com.example.lagurhomaterbaik.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.lagurhomaterbaik.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Saves the current map under the given name, which may differ from currentFileName.
     * startSaving also registers the map under that name.
     */
    final void saveFile(String key)
    {
        startSaving(key, cache);
    }

    /**
     * Does nothing once onDestroy has cleared the map.
     */
    public final void setProgress(String key, int progress)
    {
        if (cache != null)
            cache.setProgress(key, progress);

    }

    /**
     * Does nothing once onDestroy has cleared the map.
     */
    public final void setState(String key, CacheItem.State state)
    {
        if (cache != null)
            cache.setState(key, state);

    }

    /**
     * Sent for downloads into the current map and again for ones recorded by AudioCacheUpdater. A
     * key can therefore be announced twice when both receivers handle it.
     */
    final void broadcastDownloaded(String key, String path)
    {
        Intent intent = new Intent();
        intent.setAction("com.example.lagurhomaterbaik.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.lagurhomaterbaik.extra.FROM_URI", key);
        intent.putExtra("com.example.lagurhomaterbaik.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * With no map registered for key, it creates an empty map, registers it and starts a load; the
     * LOADED reply for this name calls back here with reloadOtherChanges true. With a registered
     * map, it points both listeners at this service. When reloadOtherChanges is true and that map
     * is not the current one, it passes the current map to the registered map's mergeFrom before
     * switching, so the in-memory entries are handed on.
     */
    final void setCurrentFile(String key, boolean reloadOtherChanges)
    {
        AudioCacheMap map = getCache(key);
        if (map == null)
        {
            cache = new AudioCacheMap(mapListener);
            cache.statusListener = statusCallback;
            putCache(key, cache);
            // Until the loader replies, the new current map is empty.
            loadFile(key);
        } else
        {
            map.mapListener = mapListener;
            map.statusListener = statusCallback;
            if (reloadOtherChanges && cache != null && map != cache)
                map.mergeFrom(cache);
            cache = map;
        }
        // Set in both branches. Downloads started from now on carry this name as
        // AUDIO_CACHE_FILENAME.
        currentFileName = key;
    }

    /**
     * Returns true when the key is already pending, when it is cached and its file still exists,
     * or when a download was started. Returns false for a null or empty key, after onDestroy
     * cleared the map, or when NetworkPolicy refuses. forceDownload skips the cache check.
     * broadcastDownloaded travels as AUTOPLAY, and actionToTake as the PendingIntent fired when
     * the download ends.
     */
    public final boolean download(String fromUri, boolean forceDownload, boolean broadcastDownloaded, PendingIntent actionToTake)
    {
        // Checked first, so a repeated request for a key in flight neither starts a second
        // download nor raises activeDownloads twice.
        if (isPending(fromUri))
            return true;
        if (cache != null && fromUri != null && fromUri.length() > 0) {
            if (!forceDownload && cache.isCached(fromUri)) {
                String toPath = cache.getPath(fromUri);
                // A cached entry whose file was removed from disk falls through and is downloaded
                // again.
                if ((new File(toPath)).exists()) {
                    // READY is set before ALREADY_IN_CACHE is sent, so STATUS_CHANGE reaches
                    // listeners before it.
                    cache.setState(fromUri, CacheItem.State.READY);
                    Intent intent = new Intent();
                    intent.setAction("com.example.lagurhomaterbaik.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.example.lagurhomaterbaik.extra.FROM_URI", fromUri);
                    intent.putExtra("com.example.lagurhomaterbaik.extra.TO_PATH", toPath);
                    broadcastManager.sendBroadcast(intent);
                    return true;
                }
            }
            if (NetworkPolicy.isAllowed()) {
                // The empty content text clears the file name a previous download's progress left
                // in the shared builder.
                Notification notification = getNotificationBuilder().setContentText("").build();
                // Only a download that is started adds one here. The count is only lowered by the
                // receivers' DOWNLOADED, CANCELLED and ERROR branches, and it is clamped at zero
                // there.
                activeDownloads++;
                // The service goes to the foreground before the download is started. All downloads
                // share one notification id, so later PROGRESS updates replace this notification
                // rather than adding new ones.
                startForeground(R.id.audio_download_notification, notification);
                cache.setState(fromUri, CacheItem.State.QUEUED);
                (new File(cache.getDirectory())).mkdirs();
                // The new path is stored in the map before the downloader starts, and the TO_PATH
                // extra reads it back from the map.
                String toPath = cache.makePath(fromUri);
                cache.setPath(fromUri, toPath);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.example.lagurhomaterbaik.extra.FROM_URI", fromUri);
                intent.putExtra("com.example.lagurhomaterbaik.extra.TO_PATH", cache.getPath(fromUri));
                intent.putExtra("com.example.lagurhomaterbaik.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.example.lagurhomaterbaik.extra.AUTOPLAY", broadcastDownloaded);
                // Every downloader broadcast carries this name back. FileDownloaderReceiver
                // compares it with currentFileName to decide whether the result belongs to the
                // current map or must go to AudioCacheUpdater.
                intent.putExtra("com.example.lagurhomaterbaik.extra.AUDIO_CACHE_FILENAME", currentFileName);
                intent.putExtra("com.example.lagurhomaterbaik.extra.TIMESTAMP", System.currentTimeMillis());
                if (actionToTake != null)
                    intent.putExtra("com.example.lagurhomaterbaik.extra.AUTOPLAY_INTENT", actionToTake);
                intent.putExtra("com.example.lagurhomaterbaik.extra.OVERWRITE", false);
                ArrayList<String> list = new ArrayList<>();
                list.add("text/html");
                intent.putStringArrayListExtra("com.example.lagurhomaterbaik.extra.UNACCEPTABLE_MIME_TYPES", list);
                startService(intent);
                // Adding the key after startService still comes before any reply, because the
                // downloader starts asynchronously and its broadcasts are handled later on the
                // main thread.
                addPendingDownload(fromUri);
            } else
            {
                return false;
            }
            return true;
        } else
        {
            return false;
        }
    }

    /**
     * A null or empty key, or a name already loading, does nothing. A queuedFileName naming the
     * same file is cleared because its load is now under way.
     */
    final void loadFile(String key)
    {
        if(key != null && key.length() > 0 && !key.equals(loadingFileName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.example.lagurhomaterbaik.extra.FILENAME", key);
            loadingFileName = key;
            startService(intent);
            if (key.equals(queuedFileName))
                queuedFileName = "";
        }
    }

    /**
     * Sent both after a background deletion and after a delete reported by the map's listener.
     */
    final void broadcastDeleted(String key, String path)
    {
        Intent intent = new Intent();
        intent.setAction("com.example.lagurhomaterbaik.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.lagurhomaterbaik.extra.FROM_URI", key);
        intent.putExtra("com.example.lagurhomaterbaik.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    public final void setPinned(String key, boolean pinned)
    {
        if (cache != null)
            cache.setPinned(key, pinned);

    }

    /**
     * Uses the same ERROR action as broadcastError, but fills FILE with the key or file name and
     * adds the message text.
     */
    final void broadcastErrorMessage(String fileName, String message)
    {
        Intent intent = new Intent();
        intent.setAction("com.example.lagurhomaterbaik.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.lagurhomaterbaik.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.example.lagurhomaterbaik.extra.FILE", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Safe to call with a null key or while no download is pending.
     */
    final boolean isPending(String key)
    {
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }

    /**
     * Same as download with no forcing, no autoplay and no follow-up action, so a key that is
     * cached with its file present is only marked READY.
     */
    public final boolean queueDownload(String key)
    {
        return download(key, false, false, null);
    }

    /**
     * Returns false when there is no map, the key is empty, NetworkPolicy refuses, or the key is
     * not cached. Otherwise it returns true at once, while a background deletion may still fail
     * later with an ERROR broadcast. When the file is already gone, the entry is unpinned and
     * reset to READY immediately and no DELETED broadcast is sent.
     */
    public final boolean deleteFile(final String key)
    {
        if (cache == null || key == null || key.length() <= 0 || !NetworkPolicy.isAllowed() || !cache.isCached(key))
            return false;
        final String path = cache.getPath(key);
        if (path != null && path.length() > 0)
            if ((new File(path)).exists())
            {
                // Deletion runs in the background. The pin is released and the state reset to
                // READY only after the file has been removed.
                // The map is held here, because the service may be destroyed and its cache
                // field cleared before the deletion ends.
                final AudioCacheMap map = cache;
                FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteCallback() {
                    @Override
                    public final void onResult(boolean result) {
                        if (result) {
                            map.setPinned(key, false);
                            map.setState(key, CacheItem.State.READY);
                            broadcastDeleted(key, path);
                            return;
                        }
                        broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                    }
                });
                deleter.execute(path);
            } else
            {
                cache.setPinned(key, false);
                cache.setState(key, CacheItem.State.READY);
            }
        return true;
    }

    /**
     * Returns CacheItem.empty() rather than null when the service has no map, so callers need no
     * null check.
     */
    public final CacheItem getItem(String key)
    {
        if (cache != null)
            return cache.getItem(key);
        else
            return CacheItem.empty();
    }

    /**
     * False when the service has no map.
     */
    public final boolean isTracked(String key)
    {
        if (cache != null)
            return cache.isTracked(key);
        else
            return false;
    }

    /**
     * False when the service has no map.
     */
    public final boolean isCached(String key)
    {
        if (cache != null)
            return cache.isCached(key);
        else
            return false;
    }

    /**
     * Returns an empty string rather than null when the service has no map.
     */
    public final String getPath(String key)
    {
        if (cache != null)
            return cache.getPath(key);
        else
            return "";
    }

    /**
     * Returns the absolute path of a cached file from the path its CacheItem holds, which may be
     * relative to the cache folder.
     */
    public final String getCacheFilePath(String path)
    {
        // A relative path is joined to the cache directory, so "song.mp3" with directory D gives
        // D/song.mp3. An absolute path is returned unchanged. With no map, a relative path is
        // resolved by File against the process working directory.
        File file = new File(path);
        if (!file.isAbsolute() && cache != null)
            file = new File(cache.getDirectory(), path);
        return file.getAbsolutePath();
    }

    /**
     * Sent after a normal load of the current file and after a successful merge.
     */
    final void broadcastLoaded(String file)
    {
        Intent intent = new Intent();
        intent.setAction("com.example.lagurhomaterbaik.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.lagurhomaterbaik.extra.FILENAME", file);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Shared by loader and saver cancellations, so the FILENAME extra is the only clue to which
     * one ended.
     */
    final void broadcastCancelled(String file)
    {
        Intent intent = new Intent();
        intent.setAction("com.example.lagurhomaterbaik.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.lagurhomaterbaik.extra.FILENAME", file);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Each bind gets a new binder wrapping this same instance.
        return new ServiceBinder<>(this);
    }

    /**
     * broadcastManager is set first because every broadcast helper and receiver registration below
     * uses it. On Android O and later, the channel must exist before startForeground posts a
     * notification on it. Each receiver is registered only while its field is null, and onDestroy
     * nulls the fields, so no receiver is registered twice.
     */
    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // IMPORTANCE_LOW shows the notification without sound. The channel is also hidden from
            // the lock screen, shows no badge, and uses no lights or vibration.
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // A new map replaces the shared EMPTY_CACHE, so the status listener set below is never
        // attached to that shared instance.
        if (cache == null || cache == AudioCacheMap.EMPTY_CACHE)
            cache = new AudioCacheMap(mapListener);
        cache.statusListener = statusCallback;
        if (downloaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.example.lagurhomaterbaik.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.example.lagurhomaterbaik.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.example.lagurhomaterbaik.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.example.lagurhomaterbaik.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.example.lagurhomaterbaik.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                broadcastManager.registerReceiver(downloaderReceiver, filter);
        }
        if (saverReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.example.lagurhomaterbaik.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.example.lagurhomaterbaik.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.example.lagurhomaterbaik.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null)
            {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // A fresh instance starts with no save in flight.
                savingFileName = "";
            }
        }
        if (loaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.example.lagurhomaterbaik.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.example.lagurhomaterbaik.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.example.lagurhomaterbaik.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.example.lagurhomaterbaik.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null)
            {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                // A fresh instance starts with no load in flight.
                loadingFileName = "";
            }
        }
        if (updaterReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.example.lagurhomaterbaik.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.example.lagurhomaterbaik.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.example.lagurhomaterbaik.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
                broadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    /**
     * Receivers are unregistered first, so no reply can reach the service after its map is gone.
     * The in-flight names are cleared next. The map is then saved if it changed, and finally its
     * listeners are detached and the field is cleared. The map stays in the registry, which is how
     * the saver started here can still reach it.
     */
    @Override
    public void onDestroy()
    {
        if (downloaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null)
        {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null)
        {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Runs after savingFileName was cleared, so an earlier save in flight under the same name
        // cannot block this final one. The saver's reply is no longer received, because the
        // receiver is already unregistered.
        saveIfChanged();
        if (cache != null)
        {
            cache.statusListener = null;
            cache.mapListener = null;
        }
        // From here on, the public getters return their defaults and the setters do nothing.
        cache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    /**
     * Dispatches on the action: START and SET_ITEM do nothing here, SAVE_CACHE and LOAD_CACHE act
     * on the FILENAME extra or fall back to currentFileName, and DOWNLOAD and DELETE act on the
     * FROM_URI extra. Other actions are ignored. The intent and its action must not be null,
     * because the action is read without a check.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        String action = intent.getAction();
        if (!action.equals("com.example.lagurhomaterbaik.AudioCache.action.START"))
            if (action.equals("com.example.lagurhomaterbaik.AudioCache.action.SAVE_CACHE"))
            {
                String fileName = intent.getStringExtra("com.example.lagurhomaterbaik.extra.FILENAME");
                if ((fileName == null || fileName.length() == 0) && (currentFileName != null && currentFileName.length() > 0))
                    fileName = currentFileName;
                // With ONLY_IF_CHANGED true, the save is skipped when nothing changed since the
                // last confirmed save start. When the extra is absent, it always saves. An empty
                // name, left when currentFileName is also empty, is dropped by startSaving.
                if (!intent.getBooleanExtra("com.example.lagurhomaterbaik.extra.ONLY_IF_CHANGED", false) || hasPendingChanges())
                    saveFile(fileName);
            } else
            if (action.equals("com.example.lagurhomaterbaik.AudioCache.action.LOAD_CACHE"))
            {
                String fileName = intent.getStringExtra("com.example.lagurhomaterbaik.extra.FILENAME");
                if ((fileName == null || fileName.length() == 0) && (currentFileName != null && currentFileName.length() > 0))
                    fileName = currentFileName;
                loadFile(fileName);
            } else
            if (!action.equals("com.example.lagurhomaterbaik.AudioCache.action.SET_ITEM"))
                if (action.equals("com.example.lagurhomaterbaik.AudioCache.action.DOWNLOAD"))
                    download(intent.getStringExtra("com.example.lagurhomaterbaik.extra.FROM_URI"), intent.getBooleanExtra("com.example.lagurhomaterbaik.extra.OVERWRITE", false), intent.getBooleanExtra("com.example.lagurhomaterbaik.extra.AUTOPLAY", false), intent.getParcelableExtra("com.example.lagurhomaterbaik.extra.AUTOPLAY_INTENT"));
                else
                if (action.equals("com.example.lagurhomaterbaik.AudioCache.action.DELETE"))
                    deleteFile(intent.getStringExtra("com.example.lagurhomaterbaik.extra.FROM_URI"));
        // START_NOT_STICKY: if the process is killed, the system does not recreate the service
        // unless new start requests are waiting.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent intent)
    {
        super.onTaskRemoved(intent);
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        // Returning true makes the system call onRebind when clients bind again later, and
        // onRebind is left as the base version.
        return true;
    }

    /**
     * Handles replies from AudioCacheUpdater, which records a finished download into a cache file
     * other than the current one. SAVED fires the autoplay action and broadcasts DOWNLOADED. For
     * SAVED, CANCELLED and ERROR, a key that is still pending here is removed and activeDownloads
     * is lowered. CANCELLED and ERROR send no broadcast of their own.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        public AudioCacheUpdaterReceiver()
        {
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.example.lagurhomaterbaik.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.example.lagurhomaterbaik.extra.KEY");
                if (fromUri != null && fromUri.length() > 0)
                {
                    String toPath = intent.getStringExtra("com.example.lagurhomaterbaik.extra.PATH");
                    if (intent.getBooleanExtra("com.example.lagurhomaterbaik.extra.AUTOPLAY", false))
                    {
                        PendingIntent actionToTake = intent.getParcelableExtra("com.example.lagurhomaterbaik.extra.AUTOPLAY_INTENT");
                        // The action is fired only when AUTOPLAY is true. A PendingIntent that was
                        // cancelled in the meantime is silently skipped.
                        if (actionToTake != null)
                            try
                            {
                                actionToTake.send();
                            }
                            catch (PendingIntent.CanceledException e) { }
                    }
                    // A key the current map does not track is still pending when this reply
                    // arrives, so the count is lowered here. For a tracked key,
                    // FileDownloaderReceiver already removed it and lowered the count, so only the
                    // broadcast is sent.
                    if (isPending(fromUri))
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        broadcastDownloaded(fromUri, toPath);
                        activeDownloads--;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else
                    {
                        broadcastDownloaded(fromUri, toPath);
                    }
                }
            } else
            if ("com.example.lagurhomaterbaik.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.example.lagurhomaterbaik.extra.KEY");
                // Replies for keys no longer pending are ignored, so the count is never lowered
                // twice for one download.
                if (fromUri != null && fromUri.length() > 0 && isPending(fromUri))
                {
                    if (pendingDownloads != null)
                    {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0)
                    {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else
            if ("com.example.lagurhomaterbaik.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                String fromUri = intent.getStringExtra("com.example.lagurhomaterbaik.extra.KEY");
                if (fromUri != null && fromUri.length() > 0 && isPending(fromUri))
                {
                    if (pendingDownloads != null)
                    {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0)
                    {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Handles loader replies. A normal load is adopted only when the reply names currentFileName;
     * a reply for another file only clears loadingFileName when it matches. Replies flagged
     * MERGE_AND_DELETE fold another file's map into the current one and then remove that file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        public AudioCacheLoaderReceiver()
        {
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            boolean merged = true;
            if ("com.example.lagurhomaterbaik.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                String fileName = intent.getStringExtra("com.example.lagurhomaterbaik.extra.FILENAME");
                if (fileName != null && fileName.length() > 0)
                {
                    if (intent.getBooleanExtra("com.example.lagurhomaterbaik.extra.MERGE_AND_DELETE", false))
                    {
                        // Merge the loaded map into the current one, then drop the loaded file and its registry entry
                        merged = false;
                        // Merging a file into itself is skipped and leaves merged false.
                        if (fileName != null && fileName.length() > 0 && !fileName.equals(currentFileName))
                        {
                            AudioCacheMap loadedCache = getCache(fileName);
                            if (loadedCache != null)
                            {
                                loadedCache.mapListener = mapListener;
                                loadedCache.statusListener = statusCallback;
                                // The current map is passed to the loaded map's mergeFrom, and the
                                // loaded map then becomes `cache`.
                                if (loadedCache != cache && cache != null)
                                    loadedCache.mergeFrom(cache);
                                cache = loadedCache;
                                // Registered under currentFileName, so the next save writes the
                                // combined map to the current file rather than to the merged one.
                                putCache(currentFileName, cache);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory. The result of the background delete is ignored.
                                File file = getFileStreamPath(fileName);
                                String path = file.getAbsolutePath();
                                if (file.exists())
                                {
                                    FileDeleter fileDeleter = new FileDeleter(new FileDeleter.DeleteCallback() {
                                        @Override
                                        public final void onResult(boolean result) {
                                        }
                                    });
                                    fileDeleter.execute(path);
                                }
                                // Afterwards isMarkedNotFound reports this name as not found.
                                // Removing its registry entry means the name no longer resolves to
                                // the adopted map.
                                markNotFound(AudioCacheService.this, fileName);
                                if (fileName != null && fileName.length() > 0 && cacheRegistry != null)
                                    cacheRegistry.remove(fileName);
                                merged = true;
                            }
                        }
                        // When nothing was merged, no LOADED broadcast is sent and no change is
                        // recorded.
                        if (merged)
                        {
                            lastUpdateTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    } else
                    if (fileName.equals(currentFileName))
                    {
                        // Passing true keeps changes made while the load ran: the map in use is
                        // handed to the registered map's mergeFrom when the two differ.
                        setCurrentFile(fileName, true);
                        if (fileName.equals(queuedFileName))
                            queuedFileName = "";
                        // Stamping here marks the loaded map as unsaved, so the next saveIfChanged
                        // writes it back.
                        lastUpdateTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                        loadingFileName = "";
                    } else
                    if (fileName.equals(loadingFileName))
                        loadingFileName = "";
                }
            } else
            if ("com.example.lagurhomaterbaik.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                String fileName = intent.getStringExtra("com.example.lagurhomaterbaik.extra.FILENAME");
                // Only the load in flight counts. Cancellations for other names are ignored.
                if (fileName != null && fileName.equals(loadingFileName))
                {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            } else
            if ("com.example.lagurhomaterbaik.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                String fileName = intent.getStringExtra("com.example.lagurhomaterbaik.extra.FILENAME");
                // For a merge request, a missing file is only marked not found and no error is
                // broadcast.
                if (intent.getBooleanExtra("com.example.lagurhomaterbaik.extra.MERGE_AND_DELETE", false))
                {
                    markNotFound(AudioCacheService.this, fileName);
                } else
                if (fileName != null && fileName.equals(loadingFileName))
                {
                    broadcastError();
                    loadingFileName = "";
                }
            } else
            if ("com.example.lagurhomaterbaik.AudioCacheLoader.broadcast.ERROR".equals(action) && !intent.getBooleanExtra("com.example.lagurhomaterbaik.extra.MERGE_AND_DELETE", false))
            {
                String fileName = intent.getStringExtra("com.example.lagurhomaterbaik.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFileName))
                {
                    broadcastError();
                    loadingFileName = "";
                }
            }
        }
    }

    /**
     * Handles saver replies, and only the reply naming savingFileName counts. Each outcome clears
     * savingFileName and starts any queued load. Only SAVED moves lastSaveTime and broadcasts the
     * service's SAVED; CANCELLED broadcasts CANCELLED, and ERROR sends the generic ERROR.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        public AudioCacheSaverReceiver()
        {
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.example.lagurhomaterbaik.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                String fileName = intent.getStringExtra("com.example.lagurhomaterbaik.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName))
                {
                    // Changes made while the save ran are newer than its start, so they stay
                    // unsaved.
                    lastSaveTime = savingStartTime;
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.example.lagurhomaterbaik.AudioCache.broadcast.SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.example.lagurhomaterbaik.extra.FILENAME", fileName);
                    broadcastManager.sendBroadcast(broadcastIntent);
                    savingFileName = "";
                    // The queued load waits for the save to end, so the load and the save never
                    // run for the same moment of the map.
                    if (queuedFileName != null && queuedFileName.length() > 0)
                    {
                        loadFile(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else
            if ("com.example.lagurhomaterbaik.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                String fileName = intent.getStringExtra("com.example.lagurhomaterbaik.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName))
                {
                    broadcastCancelled(fileName);
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0)
                    {
                        loadFile(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else
            if ("com.example.lagurhomaterbaik.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                String fileName = intent.getStringExtra("com.example.lagurhomaterbaik.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName))
                {
                    broadcastError();
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0)
                    {
                        loadFile(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles downloader replies. A reply is applied to the current map when its
     * AUDIO_CACHE_FILENAME equals currentFileName or when the current map tracks the key.
     * DOWNLOADED for any other file is also handed to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        public FileDownloaderReceiver()
        {
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            String fileName = intent.getStringExtra("com.example.lagurhomaterbaik.extra.AUDIO_CACHE_FILENAME");
            // A download started while file A was current and finishing after setCurrentFile(B)
            // gives false here.
            boolean isCurrentFile = fileName != null && fileName.equals(currentFileName);
            if ("com.example.lagurhomaterbaik.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                String fromUri = intent.getStringExtra("com.example.lagurhomaterbaik.extra.FROM_URI");
                // cache is used without a null check. Receivers are unregistered in onDestroy
                // before the map is cleared, so it is non-null whenever a reply arrives.
                if (fromUri != null && fromUri.length() > 0 && (isCurrentFile || cache.isTracked(fromUri)))
                {
                    String toPath = intent.getStringExtra("com.example.lagurhomaterbaik.extra.TO_PATH");
                    cache.setState(fromUri, CacheItem.State.DOWNLOADING);
                    // For a key this service started, adding it again changes nothing, since the
                    // set keeps one copy. activeDownloads is not raised here.
                    addPendingDownload(fromUri);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.example.lagurhomaterbaik.AudioCache.broadcast.DOWNLOADING");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.example.lagurhomaterbaik.extra.FROM_URI", fromUri);
                    broadcastIntent.putExtra("com.example.lagurhomaterbaik.extra.TO_PATH", toPath);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            }
            if ("com.example.lagurhomaterbaik.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.example.lagurhomaterbaik.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    if (isCurrentFile || cache.isTracked(fromUri))
                    {
                        String toPath = intent.getStringExtra("com.example.lagurhomaterbaik.extra.TO_PATH");
                        // Finished downloads are pinned, and deleteFile unpins them.
                        cache.setPinned(fromUri, true);
                        cache.setState(fromUri, CacheItem.State.DOWNLOADED);
                        if (intent.getBooleanExtra("com.example.lagurhomaterbaik.extra.AUTOPLAY", false))
                        {
                            PendingIntent actionToTake = intent.getParcelableExtra("com.example.lagurhomaterbaik.extra.AUTOPLAY_INTENT");
                            if (actionToTake != null)
                                try
                                {
                                    actionToTake.send();
                                }
                                catch (PendingIntent.CanceledException e) { }
                        }
                        // Computed before the key is removed below, because removal would make
                        // isPending false. For the current file, the count is lowered even when
                        // the key was no longer pending.
                        boolean counted = isCurrentFile || isPending(fromUri);
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        broadcastDownloaded(fromUri, toPath);
                        if (counted)
                        {
                            activeDownloads--;
                            if (activeDownloads <= 0)
                            {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    if (!isCurrentFile)
                    {
                        // The download belongs to another cache file: let the updater record it there
                        String toPath = intent.getStringExtra("com.example.lagurhomaterbaik.extra.TO_PATH");
                        // All three values must be non-empty before the updater is started.
                        if (fileName != null && !fileName.isEmpty() && fromUri != null && !fromUri.isEmpty() && toPath != null && !toPath.isEmpty())
                        {
                            Intent  updaterIntent = new Intent("com.example.lagurhomaterbaik.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null)
                                updaterIntent.putExtras(intent.getExtras());
                            updaterIntent.putExtra("com.example.lagurhomaterbaik.extra.AUDIO_CACHE_FILENAME", fileName);
                            updaterIntent.putExtra("com.example.lagurhomaterbaik.extra.KEY", fromUri);
                            updaterIntent.putExtra("com.example.lagurhomaterbaik.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            } else
            if ("com.example.lagurhomaterbaik.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                String fromUri = intent.getStringExtra("com.example.lagurhomaterbaik.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrentFile || cache.isTracked(fromUri)))
                {
                    long progressBytes = intent.getLongExtra("com.example.lagurhomaterbaik.extra.PROGRESS_BYTES", 0L);
                    long totalBytes = intent.getLongExtra("com.example.lagurhomaterbaik.extra.TOTAL_BYTES", 0L);
                    String toPath = intent.getStringExtra("com.example.lagurhomaterbaik.extra.TO_PATH");
                    String path = "";
                    if (toPath != null)
                    {
                        path = toPath;
                        // Keeps only the file name for the notification: "/a/b/song.mp3" gives
                        // "song.mp3". A backslash is searched for only when there is no slash, and
                        // a name with neither separator is shown whole.
                        int start = toPath.lastIndexOf('/');
                        if (start < 0)
                            start = toPath.lastIndexOf('\\');
                        if (start >= 0)
                            path = toPath.substring(start + 1);
                    }
                    // The casts to int keep only the low 32 bits, so byte counts above
                    // Integer.MAX_VALUE, about 2 GiB, wrap around in the progress bar.
                    Notification notification = getNotificationBuilder()
                            .setContentText(path)
                            .setProgress((int)totalBytes, (int)progressBytes, false)
                            .build();
                    // Uses the same id that download passed to startForeground, so this replaces
                    // the foreground notification instead of adding one.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else
            if ("com.example.lagurhomaterbaik.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.example.lagurhomaterbaik.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrentFile || cache.isTracked(fromUri)))
                {
                    // The state is set for any relevant key, but the count is lowered only for the
                    // current file or a pending key.
                    cache.setState(fromUri, CacheItem.State.CANCELLED);
                    if (isCurrentFile || isPending(fromUri))
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else
            if ("com.example.lagurhomaterbaik.FileDownloader.broadcast.ERROR".equals(action))
            {
                String fromUri = intent.getStringExtra("com.example.lagurhomaterbaik.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrentFile || cache.isTracked(fromUri)))
                {
                    cache.setState(fromUri, CacheItem.State.ERROR);
                    // A reply with a message is reported under the key with broadcastErrorMessage,
                    // and one without a message sends the generic ERROR with an empty FILE.
                    String errorMessage = intent.getStringExtra("com.example.lagurhomaterbaik.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0)
                    {
                        broadcastErrorMessage(fromUri, errorMessage);
                    } else
                    {
                        broadcastError();
                    }
                    // The same counting rule as CANCELLED. Once the last download ends, the map,
                    // now holding the ERROR state, is saved if changed and the foreground
                    // notification is removed.
                    if (isCurrentFile || isPending(fromUri))
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

}
