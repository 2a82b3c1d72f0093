/*
 * Keeps one audio cache map as the current one, named by a cache file, and runs saving, loading,
 * downloading and deleting for it by starting helper services and listening for their local
 * broadcasts. Four inner receivers turn the replies into AudioCache.broadcast.* actions and update
 * the shared state: the static registry of maps by file name, the in-flight save and load names,
 * the set of pending download keys and a download count. While that count is above zero the
 * service stays in the foreground with a progress notification; when it falls to zero, unsaved
 * changes are saved and the foreground state ends. onCreate must run before any other method,
 * since it creates the broadcast manager and registers the receivers.
 */
package com.rennonor.laguindia.offlinelengkap;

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

import com.rennonor.laguindia.offlinelengkap.AudioCacheMap.DeleteCallback;
import com.rennonor.laguindia.offlinelengkap.CacheItem.CacheStatus;
import com.rennonor.laguindia.offlinelengkap.FileDeleteTask.DeleteResultListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheStatusListener {

    /**
     * Name of the file the current map belongs to. An empty name means the map has no file yet, so
     * switchTo adopts the next name with a merge instead of saving first.
     */
    private String currentFileName = "";
    /**
     * Set only from saveStartTime when the saver confirms SAVED for the pending name.
     */
    private long lastSaveTime;
    private long saveStartTime;
    /**
     * Moves on every status change and after a successful load or merge, so hasChanged reports
     * true until a later save confirms.
     */
    private long lastChangeTime;
    /**
     * Capacity given to every AudioCacheMap this service creates.
     */
    private static final int DEFAULT_CAPACITY = 1024;

    static int getDefaultCapacity() {
        return DEFAULT_CAPACITY;
    }

    private LocalBroadcastManager localBroadcast;

    /**
     * Name of the save in flight. It is reset to an empty string on SAVED, CANCELLED or ERROR, and
     * replies for any other name are ignored.
     */
    private String pendingSaveName;
    private AudioCacheSaverReceiver saverReceiver;

    /**
     * Name of the plain load in flight. A second loadCache for the same name is dropped until a
     * LOADED, CANCELLED, FILE_NOT_FOUND or ERROR reply clears it.
     */
    private String pendingLoadName;
    /**
     * A load waiting for the in-flight save to finish. Each saver reply starts it and clears it.
     */
    private String queuedFileName = "";
    private AudioCacheLoaderReceiver loaderReceiver;

    private AudioCacheUpdaterReceiver updaterReceiver;

    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Keys whose download is counted in activeDownloads. It is set back to null whenever it
     * becomes empty, so readers must check for null.
     */
    private Set<String> pendingKeys;

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Raised once per foreground notification shown and lowered once per terminal event of a
     * counted download. It is clamped at zero, and reaching zero triggers a save and
     * stopForeground.
     */
    private int activeDownloads;

    /**
     * Called after each status broadcast, when set.
     */
    private StatusCallback externalListener;

    /**
     * Every call counts one more download. Reusing the same notification id means repeated calls
     * refresh one notification instead of stacking several.
     */
    private void showForegroundNotification(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Static, so registered maps outlive any service instance. It is a ConcurrentHashMap, so
     * lookups by name can come from other threads.
     */
    private static Map<String, AudioCacheMap> caches;

    /**
     * A null map removes the entry, which keeps null values out of the ConcurrentHashMap, since it
     * refuses them. An empty or null name is ignored.
     */
    public static void registerCache(String fileName, AudioCacheMap cache) {
        if (fileName == null || fileName.length() <= 0)
            return;
        if (caches == null)
            caches = new ConcurrentHashMap<>();
        if (caches == null)
            return;

        if (cache != null)
            caches.put(fileName, cache);
        else
            caches.remove(fileName);
    }

    /**
     * Returns null for an empty or null name, or when nothing was ever registered.
     */
    public static AudioCacheMap getCache(String fileName) {
        return fileName != null && fileName.length() > 0 && caches != null ? caches.get(fileName) : null;
    }

    /**
     * Sets a lasting flag, "notfound_" plus the name, in this service's private preferences, so
     * mergeAndDelete never asks for that file again. apply() writes in the background.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName == null || fileName.length() <= 0)
            return;

        SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putBoolean("notfound_" + fileName, true);
                editor.apply();
            }
        }
    }

    /**
     * Reads the flag written by markNotFound. An empty or null name always yields false.
     */
    private static boolean isNotFound(Context context, String fileName) {
        if (fileName == null || fileName.length() <= 0)
            return false;

        SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
        return preferences != null && preferences.getBoolean("notfound_" + fileName, false);
    }

    /**
     * Only one save runs per name at a time. A repeated request for the name already being saved
     * is dropped, not queued.
     */
    private void startSaver(String fileName, AudioCacheMap cache) {
        if (fileName == null || fileName.length() <= 0)
            return;
        if (cache == null)
            return;
        if (fileName.equals(pendingSaveName))
            return;

        Intent intent = new Intent(this, AudioCacheSaver.class);

        // The map is registered before the saver starts, so it can be found by this name through
        // getCache while the save runs.
        registerCache(fileName, cache);

        intent.putExtra("com.rennonor.laguindia.offlinelengkap.extra.FILENAME", fileName);

        // The pending name and start time are set before starting, so even an immediate SAVED
        // reply matches and records the right time.
        pendingSaveName = fileName;
        saveStartTime = System.currentTimeMillis();

        // On Android O and later, ContextCompat starts it as a foreground service; below O it is
        // an ordinary start.
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * Always writes the current map, whatever name is given. A SAVE_CACHE with another file name
     * stores the current entries under that name.
     */
    private void persistCache(String name) {
        startSaver(name, currentCache);
    }

    /**
     * Registering first makes the registry entry for the current name point at the map actually
     * being saved.
     */
    private void saveCurrent() {
        registerCache(currentFileName, currentCache);
        persistCache(currentFileName);
    }

    /**
     * With merge true, entries already in the current map survive the switch. With merge false and
     * no registered map, a fresh empty map is used while the file loads.
     */
    private void switchCurrentFile(String fileName, boolean merge) {
        AudioCacheMap cache = getCache(fileName);
        if (cache == null) {
            // A current map with no name yet is kept, so its entries are merged when LOADED arrives.
            if (!merge || currentCache == null)
                currentCache = new AudioCacheMap(DEFAULT_CAPACITY, deleteCallback);
            // Setting the callback again is harmless when the existing map is kept, and needed
            // when a fresh one was made.
            currentCache.statusCallback = statusBroadcaster;
            registerCache(fileName, currentCache);

            // When LOADED arrives for this name, this method runs again with merge true; if the
            // registry then holds another map for the name, the current entries are merged into it
            // and it becomes current.
            loadCache(fileName);
        } else {
            // A map taken from the registry gets this service's callbacks, so its deletes and
            // status changes reach this instance's broadcasts.
            cache.deleteCallback = deleteCallback;
            cache.statusCallback = statusBroadcaster;
            // Merging only between different objects avoids merging a map into itself.
            if (merge && currentCache != null && cache != currentCache) {
                cache.mergeFrom(currentCache);
            }
            currentCache = cache;
        }
        // The name changes only after the map switch, so the LOADED check against currentFileName
        // sees the new name.
        currentFileName = fileName;
    }

    /**
     * fileName must not be null. Example: current "a" with map M, switchTo("b") saves M as "a",
     * then uses the registered map for "b" or loads it into a fresh map; with an unnamed current
     * map, switchTo("b") just names it and merges after loading.
     */
    public final void switchTo(String fileName) {
        if (fileName.length() <= 0)
            return;

        if (currentCache != null) {
            if (fileName.equals(currentFileName))
                return;

            if (currentFileName == null || currentFileName.length() <= 0) {
                switchCurrentFile(fileName, true);
                return;
            }

            // The old map is saved under its old name before the name changes, because saveCurrent
            // reads currentFileName.
            saveCurrent();
        }

        switchCurrentFile(fileName, false);
    }

    // the contents of the cache have changed?
    // then there is probably something more than
    //  the last saved version to be persisted

    private void saveIfChanged() {
        if (hasChanged()) {
            // startSaver still drops the request if the current name is empty or this name is
            // already being saved.
            startSaver(currentFileName, currentCache);
        }
    }

    /**
     * Both stamps use the wall clock. lastChangeTime moves on every status change, and
     * lastSaveTime moves only when the saver confirms SAVED, to the time that save started.
     */
    private boolean hasChanged() {
        // Example: a save starts at 1000 ms, a status change happens at 1005 ms, then SAVED
        // arrives; lastSaveTime becomes 1000 and 1005 > 1000, so another save is still due.
        return lastChangeTime > lastSaveTime;
    }

    /**
     * The set is created lazily, and adding a key already there changes nothing.
     */
    private void markPending(String fileName) {
        if (pendingKeys == null)
            pendingKeys = new ArraySet<>();

        pendingKeys.add(fileName);
    }

    /**
     * False for a null key or when no download is pending.
     */
    private boolean isPending(String fileName) {
        return pendingKeys != null && fileName != null && pendingKeys.contains(fileName);
    }

    /**
     * Starts the loader with plain startService. Unlike saves, a load does not make the loader a
     * foreground service.
     */
    final void loadCache(String name) {
        if (name == null || name.length() <= 0)
            return;
        if (name.equals(pendingLoadName))
            return;

        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.rennonor.laguindia.offlinelengkap.extra.FILENAME", name);
        pendingLoadName = name;
        startService(intent);

        // The queued load is cleared once it starts, so the next saver reply does not start it a
        // second time.
        if (name.equals(queuedFileName))
            queuedFileName = "";
    }

    // broadcast helper methods

    final void broadcastDownloaded(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.rennonor.laguindia.offlinelengkap.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.rennonor.laguindia.offlinelengkap.extra.FROM_URI", key);
        intent.putExtra("com.rennonor.laguindia.offlinelengkap.extra.TO_PATH", path);
        // LocalBroadcastManager delivers only to receivers in this process, and the DEFAULT
        // category matches the filters used in onCreate.
        localBroadcast.sendBroadcast(intent);
    }

    final void broadcastDeleted(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.rennonor.laguindia.offlinelengkap.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.rennonor.laguindia.offlinelengkap.extra.FROM_URI", key);
        intent.putExtra("com.rennonor.laguindia.offlinelengkap.extra.TO_PATH", path);
        localBroadcast.sendBroadcast(intent);
    }

    private void broadcastAlreadyInCache(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.rennonor.laguindia.offlinelengkap.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.rennonor.laguindia.offlinelengkap.extra.FROM_URI", key);
        intent.putExtra("com.rennonor.laguindia.offlinelengkap.extra.TO_PATH", path);
        localBroadcast.sendBroadcast(intent);
    }

    /**
     * Uses the same ERROR action as broadcastErrorMessage but has no ERROR_MESSAGE extra and an
     * empty FILE, so receivers tell the two apart by their extras.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.rennonor.laguindia.offlinelengkap.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.rennonor.laguindia.offlinelengkap.extra.FILE", "");
        localBroadcast.sendBroadcast(intent);
    }

    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.rennonor.laguindia.offlinelengkap.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.rennonor.laguindia.offlinelengkap.extra.FILENAME", fileName);
        localBroadcast.sendBroadcast(intent);
    }

    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.rennonor.laguindia.offlinelengkap.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.rennonor.laguindia.offlinelengkap.extra.FILENAME", fileName);
        localBroadcast.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String fileName, String error) {
        Intent intent = new Intent();
        intent.setAction("com.rennonor.laguindia.offlinelengkap.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.rennonor.laguindia.offlinelengkap.extra.ERROR_MESSAGE", error);
        intent.putExtra("com.rennonor.laguindia.offlinelengkap.extra.FILE", fileName);
        localBroadcast.sendBroadcast(intent);
    }

    /**
     * Given to every map this service creates or adopts. A failed delete becomes an ERROR
     * broadcast whose message contains the file path, with the key in the FILE extra.
     */
    private DeleteCallback deleteCallback =
            new DeleteCallback() {
                @Override
                public void onDelete(String key, String path, boolean success) {
                    if (success) {
                        broadcastDeleted(key, path);
                    } else {
                        broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                    }
                }
            };

    /**
     * Field initializers run in order, so deleteCallback is already set here. statusBroadcaster,
     * declared below, is not, which is why onCreate attaches it.
     */
    private AudioCacheMap currentCache = new AudioCacheMap(DEFAULT_CAPACITY, deleteCallback);

    private StatusCallback statusBroadcaster =
            new StatusCallback() {
                @Override
                public void onStatusChanged(String key, CacheStatus status) {
                    // The time is recorded before anything is broadcast, so a save started by a
                    // listener sees the change.
                    lastChangeTime = System.currentTimeMillis();

                    Intent intent = new Intent();
                    intent.setAction("com.rennonor.laguindia.offlinelengkap.AudioCache.broadcast.STATUS_CHANGE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status travels as its enum name, so receivers must use
                    // CacheStatus.valueOf to turn it back.
                    intent.putExtra("com.rennonor.laguindia.offlinelengkap.extra.STATUS", status.name());
                    intent.putExtra("com.rennonor.laguindia.offlinelengkap.extra.FILE", key);
                    localBroadcast.sendBroadcast(intent);

                    if (externalListener != null) {
                        externalListener.onStatusChanged(key, status);
                    }
                }
            };

    // scrutinize result broadcast

    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // The same three outcomes end every save: clear the pending name, then start any
            // queued load.
            if ("com.rennonor.laguindia.offlinelengkap.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.rennonor.laguindia.offlinelengkap.extra.FILENAME");

                // Replies for a save this instance did not start, or one made before a restart,
                // are ignored.
                if (fileName == null || !fileName.equals(pendingSaveName))
                    return;

                // Changes made while the save was in flight may be missing from the file, so they
                // still count as changed.
                lastSaveTime = saveStartTime;

                broadcastSaved(fileName);

                // Clearing the name lets the next save of the same file go ahead.
                pendingSaveName = "";

                if (queuedFileName != null && queuedFileName.length() > 0) {
                    loadCache(queuedFileName);

                    queuedFileName = "";
                }
            } else if ("com.rennonor.laguindia.offlinelengkap.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.rennonor.laguindia.offlinelengkap.extra.FILENAME");

                if (fileName == null || !fileName.equals(pendingSaveName))
                    return;

                broadcastCancelled(fileName);

                pendingSaveName = "";

                if (queuedFileName != null && queuedFileName.length() > 0) {
                    loadCache(queuedFileName);

                    queuedFileName = "";
                }
            } else if ("com.rennonor.laguindia.offlinelengkap.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.rennonor.laguindia.offlinelengkap.extra.FILENAME");

                if (fileName == null || !fileName.equals(pendingSaveName))
                    return;

                broadcastError();

                pendingSaveName = "";

                if (queuedFileName != null && queuedFileName.length() > 0) {
                    loadCache(queuedFileName);

                    queuedFileName = "";
                }
            }
        }
    }

    // scrutinize result broadcast

    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // With MERGE_AND_DELETE, a loaded other file is folded into the current cache and then
            // removed; otherwise the loaded map replaces or absorbs the current one when its name
            // is current.
            if ("com.rennonor.laguindia.offlinelengkap.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.rennonor.laguindia.offlinelengkap.extra.FILENAME");

                if (fileName != null && fileName.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra(
                            "com.rennonor.laguindia.offlinelengkap.extra.MERGE_AND_DELETE", false);

                    if (mergeAndDelete) {
                        boolean ok = false;
                        // Only a file other than the current one can be merged and deleted; for
                        // the current name the cache stays null and nothing happens.
                        AudioCacheMap cache = !fileName.equals(currentFileName) ? getCache(fileName) : null;
                        if (cache != null) {
                            cache.deleteCallback = deleteCallback;
                            cache.statusCallback = statusBroadcaster;

                            // Example: current "b" with map B, mergeAndDelete("a") loads map A;
                            // B's entries go into A, A becomes current and is registered as "b",
                            // file "a" is deleted, flagged and unregistered.
                            if (cache != currentCache && currentCache != null)
                                cache.mergeFrom(currentCache);

                            currentCache = cache;
                            // The registry entry for the current name now points at the merged
                            // map, so the next save writes its contents.
                            registerCache(currentFileName, currentCache);

                            File file = getFileStreamPath(fileName);
                            String path = file.getAbsolutePath();
                            if (file.exists()) {
                                // The delete runs in the background and its result is not used;
                                // the not-found flag is set either way.
                                FileDeleteTask task = new FileDeleteTask(
                                        new DeleteResultListener() {
                                            @Override
                                            public void onResult(boolean success) {}
                                        });
                                task.execute(path);
                            }

                            // Flagging the file stops mergeAndDelete from loading it again, even
                            // if the delete failed.
                            markNotFound(AudioCacheService.this, fileName);

                            if (fileName != null && fileName.length() > 0 && caches != null)
                                caches.remove(fileName);

                            ok = true;
                        }

                        if (ok) {
                            // Marks the merged map as changed, so the next saveIfChanged writes it
                            // under the current name.
                            lastChangeTime = System.currentTimeMillis();

                            broadcastLoaded(fileName);
                        }
                    } else {
                        // A plain load that finishes after the service has switched to another
                        // name leaves the current map untouched. This branch does not compare the
                        // name with pendingLoadName.
                        if (fileName.equals(currentFileName)) {
                            // merge true keeps entries set on the current map while the file was
                            // loading.
                            switchCurrentFile(fileName, true);

                            if (fileName.equals(queuedFileName))
                                queuedFileName = "";

                            lastChangeTime = System.currentTimeMillis();

                            broadcastLoaded(fileName);

                            pendingLoadName = "";
                        }
                    }
                }
            } else if ("com.rennonor.laguindia.offlinelengkap.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.rennonor.laguindia.offlinelengkap.extra.FILENAME");

                if (fileName == null || !fileName.equals(pendingLoadName))
                    return;

                broadcastCancelled(fileName);

                pendingLoadName = "";
            } else if ("com.rennonor.laguindia.offlinelengkap.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.rennonor.laguindia.offlinelengkap.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra(
                        "com.rennonor.laguindia.offlinelengkap.extra.MERGE_AND_DELETE", false);

                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, fileName);
                } else {
                    if (fileName != null && fileName.equals(pendingLoadName)) {
                        broadcastError();

                        pendingLoadName = "";
                    }
                }
            } else if ("com.rennonor.laguindia.offlinelengkap.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.rennonor.laguindia.offlinelengkap.extra.FILENAME");

                boolean mergeAndDelete = intent.getBooleanExtra(
                        "com.rennonor.laguindia.offlinelengkap.extra.MERGE_AND_DELETE", false);

                // Merge-mode load errors are not reported, and the file is not flagged, so a later
                // mergeAndDelete can try it again.
                if (!mergeAndDelete) {

                    if (fileName == null || !fileName.equals(pendingLoadName))
                        return;

                    broadcastError();

                    pendingLoadName = "";
                }
            }
        }
    }

    /**
     * Handles replies to the SET_DOWNLOADED requests that FileDownloaderReceiver sends for
     * downloads of other cache files.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.rennonor.laguindia.offlinelengkap.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.rennonor.laguindia.offlinelengkap.extra.KEY");

                if (key == null || key.length() <= 0)
                    return;

                String path = intent.getStringExtra("com.rennonor.laguindia.offlinelengkap.extra.PATH");

                // Autoplay fires before any bookkeeping. A cancelled PendingIntent only skips
                // playback.
                if (intent.getBooleanExtra("com.rennonor.laguindia.offlinelengkap.extra.AUTOPLAY", false)) {
                    PendingIntent autoplayIntent = intent.getParcelableExtra(
                            "com.rennonor.laguindia.offlinelengkap.extra.AUTOPLAY_INTENT");
                    if (autoplayIntent != null) {
                        try {
                            autoplayIntent.send();
                        } catch (PendingIntent.CanceledException e) {}
                    }
                }

                // A key still pending was counted, so its reply also lowers the count. Otherwise,
                // for example after a DOWNLOADED event already removed it, the reply only
                // rebroadcasts DOWNLOADED.
                if (isPending(key)) {
                    if (pendingKeys != null) {
                        pendingKeys.remove(key);
                        if (pendingKeys.isEmpty())
                            pendingKeys = null;
                    }
                    broadcastDownloaded(key, path);

                    activeDownloads--;
                    // Clamping at zero keeps extra terminal events from pushing the count negative
                    // and stopping a later download's foreground state early.
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                } else {
                    broadcastDownloaded(key, path);
                }
            } else if ("com.rennonor.laguindia.offlinelengkap.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.rennonor.laguindia.offlinelengkap.extra.KEY");

                if (key == null || key.length() <= 0 || !isPending(key))
                    return;

                if (pendingKeys != null) {
                    pendingKeys.remove(key);
                    if (pendingKeys.isEmpty())
                        pendingKeys = null;
                }

                activeDownloads--;
                if (activeDownloads <= 0) {
                    activeDownloads = 0;
                    saveIfChanged();
                    stopForeground(true);
                }
            } else if ("com.rennonor.laguindia.offlinelengkap.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.rennonor.laguindia.offlinelengkap.extra.KEY");

                if (key == null || key.length() <= 0 || !isPending(key))
                    return;

                if (pendingKeys != null) {
                    pendingKeys.remove(key);
                    if (pendingKeys.isEmpty())
                        pendingKeys = null;
                }

                activeDownloads--;
                if (activeDownloads <= 0) {
                    activeDownloads = 0;
                    saveIfChanged();
                    stopForeground(true);
                }
            }
        }
    }

    // scrutinize result broadcast

    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String cacheFileName = intent.getStringExtra("com.rennonor.laguindia.offlinelengkap.extra.AUDIO_CACHE_FILENAME");

            // True when the event comes from a download started for the current file. Events for
            // other files are still applied when the current map contains the key.
            boolean thisCache = cacheFileName != null && cacheFileName.equals(currentFileName);

            // Marks the key pending even if this service did not start the download, so its
            // terminal event later lowers the count.
            if ("com.rennonor.laguindia.offlinelengkap.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra("com.rennonor.laguindia.offlinelengkap.extra.FROM_URI");

                if (key == null || key.length() <= 0)
                    return;

                if (!thisCache && !currentCache.contains(key))
                    return;

                String path = intent.getStringExtra("com.rennonor.laguindia.offlinelengkap.extra.TO_PATH");

                currentCache.setStatus(key, CacheStatus.DOWNLOADING);

                markPending(key);

                broadcastDownloading(key, path);
            }

            // DOWNLOADED starts a separate if chain; after a DOWNLOADING event none of its tests
            // match.
            if ("com.rennonor.laguindia.offlinelengkap.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String key = intent.getStringExtra("com.rennonor.laguindia.offlinelengkap.extra.FROM_URI");

                if (key == null || key.length() <= 0)
                    return;

                // The current map is updated whenever it holds the key, even for downloads of
                // another cache file.
                if (thisCache || currentCache.contains(key)) {
                    String path = intent.getStringExtra("com.rennonor.laguindia.offlinelengkap.extra.TO_PATH");

                    currentCache.setDownloaded(key, true);
                    currentCache.setStatus(key, CacheStatus.DOWNLOADED);

                    if (intent.getBooleanExtra("com.rennonor.laguindia.offlinelengkap.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra(
                                "com.rennonor.laguindia.offlinelengkap.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {}
                        }
                    }

                    // Read before the key is removed below. A download for the current file counts
                    // even if its DOWNLOADING event was never seen.
                    boolean pending = thisCache || isPending(key);

                    if (pendingKeys != null) {
                        pendingKeys.remove(key);
                        if (pendingKeys.isEmpty())
                            pendingKeys = null;
                    }

                    broadcastDownloaded(key, path);

                    if (pending) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }

                // For another cache file, or none, the result is forwarded to AudioCacheUpdater,
                // which needs a cache file name, key and path, all non-empty.
                if (!thisCache) {
                    String toPath = intent.getStringExtra(
                            "com.rennonor.laguindia.offlinelengkap.extra.TO_PATH");

                    if (cacheFileName != null && !cacheFileName.isEmpty()
                            && key != null && !key.isEmpty()
                            && toPath != null && !toPath.isEmpty()) {

                        Intent updIntent = new Intent(
                                "com.rennonor.laguindia.offlinelengkap.AudioCacheUpdater.action.SET_DOWNLOADED",
                                null, getApplicationContext(),
                                AudioCacheUpdater.class);

                        // All original extras are copied first, then the cache file, key and path
                        // are set under the names the updater reads.
                        if (intent != null)
                            updIntent.putExtras(intent.getExtras());

                        updIntent.putExtra(
                                "com.rennonor.laguindia.offlinelengkap.extra.AUDIO_CACHE_FILENAME",
                                cacheFileName);
                        updIntent.putExtra("com.rennonor.laguindia.offlinelengkap.extra.KEY", key);
                        updIntent.putExtra("com.rennonor.laguindia.offlinelengkap.extra.PATH", toPath);

                        ContextCompat.startForegroundService(AudioCacheService.this, updIntent);
                    }
                }
            } else if ("com.rennonor.laguindia.offlinelengkap.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String key = intent.getStringExtra("com.rennonor.laguindia.offlinelengkap.extra.FROM_URI");

                if (key == null || key.length() <= 0)
                    return;

                if (!thisCache && !currentCache.contains(key))
                    return;

                long progress = intent.getLongExtra("com.rennonor.laguindia.offlinelengkap.extra.PROGRESS_BYTES", 0);
                long total = intent.getLongExtra("com.rennonor.laguindia.offlinelengkap.extra.TOTAL_BYTES", 0);

                String path = intent.getStringExtra("com.rennonor.laguindia.offlinelengkap.extra.TO_PATH");

                String fileName = "";
                if (path != null) {
                    fileName = path;

                    // Keeps only the last path segment, trying '/' and then '\\'. Example:
                    // "/data/files/song.mp3" gives "song.mp3", and a path with no separator is
                    // used whole.
                    int slash = fileName.lastIndexOf('/');
                    if (slash < 0)
                        slash = fileName.lastIndexOf('\\');
                    if (slash >= 0)
                        fileName = fileName.substring(slash + 1);
                }

                // The byte counts are cast to int for the progress bar; a missing extra gives 0.
                Notification notification = getNotificationBuilder()
                        .setContentText(fileName)
                        .setProgress((int) total, (int) progress, false)
                        .build();

                notificationManager.notify(R.id.audio_download_notification, notification);
            } else if ("com.rennonor.laguindia.offlinelengkap.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.rennonor.laguindia.offlinelengkap.extra.FROM_URI");

                if (key == null || key.length() <= 0)
                    return;

                if (!thisCache && !currentCache.contains(key))
                    return;

                currentCache.setStatus(key, CacheStatus.CANCELLED);

                if (!thisCache && !isPending(key))
                    return;

                if (pendingKeys != null) {
                    pendingKeys.remove(key);
                    if (pendingKeys.isEmpty())
                        pendingKeys = null;
                }

                activeDownloads--;
                if (activeDownloads <= 0) {
                    activeDownloads = 0;
                    saveIfChanged();
                    stopForeground(true);
                }
            } else if ("com.rennonor.laguindia.offlinelengkap.FileDownloader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.rennonor.laguindia.offlinelengkap.extra.FROM_URI");

                if (key == null || key.length() <= 0)
                    return;

                if (!thisCache && !currentCache.contains(key))
                    return;

                currentCache.setStatus(key, CacheStatus.ERROR);

                String message = intent.getStringExtra("com.rennonor.laguindia.offlinelengkap.extra.ERROR_MESSAGE");
                if (message != null && message.length() > 0) {
                    Intent errorIntent = new Intent();
                    errorIntent.setAction("com.rennonor.laguindia.offlinelengkap.AudioCache.broadcast.ERROR");
                    errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    errorIntent.putExtra("com.rennonor.laguindia.offlinelengkap.extra.FILE", message);
                    localBroadcast.sendBroadcast(errorIntent);
                } else {
                    broadcastError();
                }

                // As with a cancel, only the current file's downloads or pending keys lower the
                // count.
                if (!thisCache && !isPending(key))
                    return;

                if (pendingKeys != null) {
                    pendingKeys.remove(key);
                    if (pendingKeys.isEmpty())
                        pendingKeys = null;
                }

                activeDownloads--;
                if (activeDownloads <= 0) {
                    activeDownloads = 0;
                    saveIfChanged();
                    stopForeground(true);
                }
            }
        }
    }

    final void broadcastDownloading(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.rennonor.laguindia.offlinelengkap.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.rennonor.laguindia.offlinelengkap.extra.FROM_URI", key);
        intent.putExtra("com.rennonor.laguindia.offlinelengkap.extra.TO_PATH", path);
        localBroadcast.sendBroadcast(intent);
    }

    final void broadcastSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.rennonor.laguindia.offlinelengkap.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.rennonor.laguindia.offlinelengkap.extra.FILENAME", fileName);
        localBroadcast.sendBroadcast(intent);
    }

    // Service lifecycle methods

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder holding this instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes Android call onRebind, not onBind, when clients bind again later.
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Must be set before anything is broadcast, since every broadcast helper uses it.
        localBroadcast = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

        // Notification channels exist only from Android O; the channel id must match the one in
        // getNotificationBuilder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // A null map or the EMPTY shared instance is replaced, so mutations never reach the shared
        // EMPTY map.
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY)
            currentCache = new AudioCacheMap(DEFAULT_CAPACITY, deleteCallback);
        // Attached here because statusBroadcaster is initialized after currentCache.
        currentCache.statusCallback = statusBroadcaster;

        // Each receiver is registered once per instance, and the matching in-flight name is reset
        // when it is, so no reply from before creation is accepted.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.rennonor.laguindia.offlinelengkap.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.rennonor.laguindia.offlinelengkap.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.rennonor.laguindia.offlinelengkap.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.rennonor.laguindia.offlinelengkap.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.rennonor.laguindia.offlinelengkap.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                localBroadcast.registerReceiver(downloaderReceiver, filter);
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.rennonor.laguindia.offlinelengkap.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.rennonor.laguindia.offlinelengkap.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.rennonor.laguindia.offlinelengkap.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcast.registerReceiver(saverReceiver, filter);
                pendingSaveName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.rennonor.laguindia.offlinelengkap.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.rennonor.laguindia.offlinelengkap.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.rennonor.laguindia.offlinelengkap.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.rennonor.laguindia.offlinelengkap.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcast.registerReceiver(loaderReceiver, filter);
                pendingLoadName = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.rennonor.laguindia.offlinelengkap.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.rennonor.laguindia.offlinelengkap.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.rennonor.laguindia.offlinelengkap.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
                localBroadcast.registerReceiver(updaterReceiver, filter);
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();

        if (action.equals("com.rennonor.laguindia.offlinelengkap.AudioCache.action.START")) {
            // no-op
        } else if (action.equals("com.rennonor.laguindia.offlinelengkap.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.rennonor.laguindia.offlinelengkap.extra.FILENAME");
            if ((fileName == null || fileName.length() == 0)
                    && currentFileName != null && currentFileName.length() > 0)
                fileName = currentFileName;

            boolean onlyIfChanged = intent.getBooleanExtra(
                    "com.rennonor.laguindia.offlinelengkap.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED, the save is skipped unless a status change or load came after
            // the last confirmed save.
            if (!onlyIfChanged || hasChanged())
                persistCache(fileName);
        } else if (action.equals("com.rennonor.laguindia.offlinelengkap.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.rennonor.laguindia.offlinelengkap.extra.FILENAME");
            if ((fileName == null || fileName.length() == 0)
                    && currentFileName != null && currentFileName.length() > 0)
                fileName = currentFileName;

            loadCache(fileName);
        } else if (action.equals("com.rennonor.laguindia.offlinelengkap.AudioCache.action.SET_ITEM")) {

        } else if (action.equals("com.rennonor.laguindia.offlinelengkap.AudioCache.action.DOWNLOAD")) {
            startDownload(
                    intent.getStringExtra("com.rennonor.laguindia.offlinelengkap.extra.FROM_URI"),
                    intent.getBooleanExtra("com.rennonor.laguindia.offlinelengkap.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.rennonor.laguindia.offlinelengkap.extra.AUTOPLAY", false),
                    intent.getParcelableExtra("com.rennonor.laguindia.offlinelengkap.extra.AUTOPLAY_INTENT"));
        } else if (action.equals("com.rennonor.laguindia.offlinelengkap.AudioCache.action.DELETE")) {
            deleteCache(intent.getStringExtra("com.rennonor.laguindia.offlinelengkap.extra.FROM_URI"));
        }

        // After the process is killed, Android does not restart the service on its own.
        return START_NOT_STICKY;
    }

    /**
     * The receivers are unregistered before the last save, so its reply is not handled by this
     * instance.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcast.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcast.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            pendingSaveName = "";
        }
        if (loaderReceiver != null) {
            localBroadcast.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            pendingLoadName = "";
        }
        if (updaterReceiver != null) {
            localBroadcast.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveIfChanged();

        // Detaching the callbacks keeps background work on the map from broadcasting through a
        // destroyed service.
        if (currentCache != null) {
            currentCache.statusCallback = null;
            currentCache.deleteCallback = null;
        }
        currentCache = null;

        super.onDestroy();
    }

    // cache management methods

    public final String getDirectory() {
        return currentCache != null ? currentCache.getDirectory() : "";
    }

    public final CacheItem getItem(String key) {
        return currentCache != null ? currentCache.getItem(key) : CacheItem.empty();
    }

    public final boolean containsItem(String key) {
        return currentCache != null && currentCache.contains(key);
    }

    public final boolean isAvailable(String key) {
        return currentCache != null && currentCache.isAvailable(key);
    }

    public final String getPath(String key) {
        return currentCache != null ? currentCache.getPath(key) : "";
    }

    public final String getFileName(String key) {
        return currentCache != null ? currentCache.getFileName(key) : "";
    }

    /**
     * Like the setters below, this does nothing once the current map is null.
     */
    public final void setProgressAndStatus(String key, int progress, CacheStatus status) {
        if (currentCache != null)
            currentCache.setProgressAndStatus(key, progress, status);
    }

    public final void setStatus(String key, CacheStatus status) {
        if (currentCache != null)
            currentCache.setStatus(key, status);
    }

    public final void setDownloaded(String key, boolean downloaded) {
        if (currentCache != null)
            currentCache.setDownloaded(key, downloaded);
    }

    public final void setProgress(String key, int progress) {
        if (currentCache != null)
            currentCache.setProgress(key, progress);
    }

    // launching async tasks

    public final boolean download(String key) {
        // Starts a download with no overwrite, no autoplay and no PendingIntent.
        return startDownload(key, false, false, null);
    }

    /**
     * Returns true when the download is already pending, the file is already cached or a download
     * starts. Returns false for an empty key, a null map or no network; nothing changes in those
     * cases.
     */
    public final boolean startDownload(String key, boolean overwrite,
                                       boolean autoplay, PendingIntent autoplayIntent) {
        if (isPending(key))
            return true;

        if (currentCache == null ||
                key == null || key.length() <= 0)
            return false;

        // A key marked available whose file is gone from disk is downloaded again, not reported as
        // cached.
        if (!overwrite && currentCache.isAvailable(key)) {
            String path = currentCache.getPath(key);

            if (new File(path).exists()) {
                currentCache.setStatus(key, CacheStatus.READY);
                broadcastAlreadyInCache(key, path);
                return true;
            }
        }

        // The network is checked only after the cached-file shortcut, so cached items work
        // offline.
        if (!NetworkUtil.isAvailable())
            return false;

        // initialize cache

        currentCache.setStatus(key, CacheStatus.QUEUED);
        String directory = currentCache.getDirectory();
        File dir = new File(directory);
        // The result is ignored; mkdirs also returns false when the directory already exists.
        dir.mkdirs();
        // The file name is stored on the item before the downloader starts, so getPath below gives
        // the target path.
        String fileName = currentCache.createFileName(key);
        currentCache.setFileName(key, fileName);

        // start download

        Intent intent = new Intent(this, FileDownloader.class);

        intent.putExtra("com.rennonor.laguindia.offlinelengkap.extra.FROM_URI", key);
        intent.putExtra("com.rennonor.laguindia.offlinelengkap.extra.TO_PATH", currentCache.getPath(key));

        // Asks for audio types, and the list below makes the downloader reject text/html replies.
        intent.putExtra("com.rennonor.laguindia.offlinelengkap.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.rennonor.laguindia.offlinelengkap.extra.AUTOPLAY", autoplay);
        // The current file name comes back on every downloader event and makes
        // FileDownloaderReceiver treat it as thisCache.
        intent.putExtra("com.rennonor.laguindia.offlinelengkap.extra.AUDIO_CACHE_FILENAME", currentFileName);
        intent.putExtra("com.rennonor.laguindia.offlinelengkap.extra.TIMESTAMP", System.currentTimeMillis());
        if (autoplayIntent != null)
            intent.putExtra("com.rennonor.laguindia.offlinelengkap.extra.AUTOPLAY_INTENT", autoplayIntent);

        intent.putExtra("com.rennonor.laguindia.offlinelengkap.extra.OVERWRITE", false);

        ArrayList<String> textHtml = new ArrayList<>();
        textHtml.add("text/html");
        intent.putStringArrayListExtra("com.rennonor.laguindia.offlinelengkap.extra.UNACCEPTABLE_MIME_TYPES", textHtml);

        // Only a download that really starts shows the notification and raises the count, since
        // only it ends with a terminal event that lowers it.
        Notification notification = getNotificationBuilder().setContentText("").build();
        showForegroundNotification(notification);

        startService(intent);

        // Marked after startService; the DOWNLOADING event marks the key again, which the set
        // ignores.
        markPending(key);

        return true;
    }

    /**
     * Returns false without network, for an empty key or for an item that is not available.
     * Otherwise it returns true before any background delete finishes, and also when the item has
     * no path.
     */
    public final boolean deleteCache(final String key) {
        if (currentCache == null ||
                key == null || key.length() <= 0 ||
                !NetworkUtil.isAvailable())
            return false;
        if (!currentCache.isAvailable(key))
            return false;

        final String path = currentCache.getPath(key);
        if (path != null && path.length() > 0) {
            if (new File(path).exists()) {
                // The result goes to the map that held the item, which stays registered even if
                // this service is destroyed before the delete finishes.
                final AudioCacheMap cache = currentCache;
                FileDeleteTask task = new FileDeleteTask(
                        new DeleteResultListener() {
                            @Override
                            public void onResult(boolean success) {
                                // On success, the item becomes not downloaded and READY before
                                // DELETED is broadcast.
                                if (success) {
                                    cache.setDownloaded(key, false);
                                    cache.setStatus(key, CacheStatus.READY);
                                    broadcastDeleted(key, path);
                                } else {
                                    broadcastErrorMessage(key,
                                            getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        });
                task.execute(path);
            } else {
                // A file already gone is reset at once, with no DELETED broadcast.
                currentCache.setDownloaded(key, false);
                currentCache.setStatus(key, CacheStatus.READY);
            }
        }

        return true;
    }

    /**
     * Only asks the downloader to cancel. The count drops when its CANCELLED event arrives, and
     * other statuses are ignored.
     */
    public final void cancelDownload(String key) {
        if (currentCache == null ||
                key == null || key.length() <= 0)
            return;

        CacheStatus status = currentCache.getStatus(key);
        if (status == CacheStatus.QUEUED ||
                status == CacheStatus.DOWNLOADING) {

            Intent intent = new Intent("com.rennonor.laguindia.offlinelengkap.FileDownloader.action.CANCEL",
                    null, getApplicationContext(), FileDownloader.class);

            intent.putExtra("com.rennonor.laguindia.offlinelengkap.extra.FROM_URI", key);
            intent.putExtra("com.rennonor.laguindia.offlinelengkap.extra.TIMESTAMP", System.currentTimeMillis());
            intent.putExtra("com.rennonor.laguindia.offlinelengkap.extra.AUDIO_CACHE_FILENAME", currentFileName);
            startService(intent);
        }
    }

    /**
     * One builder is created lazily and reused; each caller's setContentText changes it for every
     * later build.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            // Ongoing and only-alert-once, so progress updates neither re-alert nor let the user
            // dismiss it.
            notificationBuilder = new NotificationCompat.Builder(
                    getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * fileName must not be null. Empty names, flagged files and the current file are skipped.
     * pendingLoadName is not set here, so the loader's replies are routed by their
     * MERGE_AND_DELETE flag.
     */
    public final void mergeAndDelete(String fileName) {
        if (fileName.length() <= 0 ||
                isNotFound(this, fileName) ||
                fileName.equals(currentFileName))
            return;

        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.rennonor.laguindia.offlinelengkap.extra.FILENAME", fileName);
        intent.putExtra("com.rennonor.laguindia.offlinelengkap.extra.MERGE_AND_DELETE", true);

        startService(intent);
    }
}
