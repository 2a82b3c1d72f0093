/*
 * Records a downloaded file in a named cache file on the IntentService worker thread. It uses the
 * map registered under that name, or reads it from the file, or starts an empty one at the default
 * capacity. It then marks the key's item as downloaded with the file's base name, writes the map
 * and registers it. Every handled request broadcasts its own extras back with the result.
 */
package com.rennonor.laguindia.offlinelengkap;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.rennonor.laguindia.offlinelengkap.CacheItem.CacheStatus;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the current one (SET_DOWNLOADED) and
 * broadcasts SAVED with the request's extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT), or ERROR.
 * Started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String ACTION_SET_DOWNLOADED = "com.rennonor.laguindia.offlinelengkap.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String BROADCAST_PREFIX = "com.rennonor.laguindia.offlinelengkap.AudioCacheUpdater.broadcast.";
    private static final String EXTRA_PREFIX = "com.rennonor.laguindia.offlinelengkap.extra.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_cache_notification, AudioCacheSaver.savingNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Null intents and other actions return without any broadcast.
        if (intent == null || !ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        String fileName = intent.getStringExtra(EXTRA_PREFIX + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA_PREFIX + "KEY");
        String path = intent.getStringExtra(EXTRA_PREFIX + "PATH");
        String result = "ERROR";
        // An empty file name, or a missing key or path, sends ERROR without touching any map.
        if (fileName != null && fileName.length() > 0 && key != null && path != null) {
            try {
                // The registered map is the newest; without one the file is read, or started.
                AudioCacheMap cache = AudioCacheService.getCache(fileName);
                if (cache == null) {
                    try {
                        cache = AudioCacheMap.read(this, fileName);
                    } catch (FileNotFoundException ex) {
                        // A new map has no delete callback, and it uses AudioCacheService's
                        // default capacity.
                        cache = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
                    }
                }
                // Only the base name is stored, and AudioCacheMap.getPath joins it with the cache
                // folder. For example, a path "a/b/audio-x" is stored as "audio-x".
                cache.setFileName(key, new File(path).getName());
                cache.setDownloaded(key, true);
                // Status is set after the file name and downloaded flag, so any status callback on
                // the map sees the item already complete.
                cache.setStatus(key, CacheStatus.DOWNLOADED);
                // If the write throws, the map is not registered and ERROR is broadcast. A map
                // that was already registered keeps its in-memory changes.
                cache.write(this, fileName);
                // Registering the map lets later getCache calls, AudioCacheSaver's included, find
                // this updated map.
                AudioCacheService.registerCache(fileName, cache);
                result = "SAVED";
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        Intent broadcast = new Intent(BROADCAST_PREFIX + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying all request extras returns KEY, PATH and the autoplay values to the receivers.
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    @Override
    public void onDestroy() {
        // Removes the shared notification when the service stops.
        stopForeground(true);
        super.onDestroy();
    }
}
