/*
 * Handles each save request on the IntentService worker thread, one at a time, in arrival order.
 * It takes the file name from AudioCacheLoader's FILENAME extra, writes the map AudioCacheService
 * holds under that name, and broadcasts the result locally with the action prefix plus SAVED or
 * ERROR. The service stays in the foreground from onCreate to onDestroy. savingNotification is
 * also used by AudioCacheUpdater.
 */
package com.rennonor.laguindia.offlinelengkap;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered with AudioCacheService under a file name to that file and broadcasts
 * SAVED or ERROR with the name. Started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {
    private static final String BROADCAST_PREFIX = "com.rennonor.laguindia.offlinelengkap.AudioCacheSaver.broadcast.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The notification a cache service started in the foreground shows while it writes.
     */
    static Notification savingNotification(Context context) {
        // The notification is built for the audio_cache channel, and setOngoing keeps the user
        // from swiping it away during the write.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setOngoing(true)
                .build();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Started in onCreate, before any intent is handled. AudioCacheUpdater uses the same
        // notification id.
        startForeground(R.id.audio_cache_notification, savingNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String fileName = intent.getStringExtra(AudioCacheLoader.EXTRA_FILENAME);
        AudioCacheMap cache = AudioCacheService.getCache(fileName);
        // ERROR stays the result when no map is registered under the name or when the write
        // throws.
        String result = "ERROR";
        if (cache != null) {
            try {
                cache.write(this, fileName);
                result = "SAVED";
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        Intent broadcast = new Intent(BROADCAST_PREFIX + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The file name is echoed back so receivers can tell which cache the result is for.
        broadcast.putExtra(AudioCacheLoader.EXTRA_FILENAME, fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    @Override
    public void onDestroy() {
        // Passing true also removes the notification once the queue is empty and the service
        // stops.
        stopForeground(true);
        super.onDestroy();
    }
}
