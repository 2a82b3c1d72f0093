/*
 * Robolectric tests that drive AudioCacheService through direct calls, its binder and start
 * intents, and check the results through recorded local broadcasts, notifications and files on
 * disk. setUp clears the static cache registry and the LocalBroadcastManager, so no map or
 * receiver carries over from an earlier test. LocalServer's /slow path holds a download
 * half-finished until release(), which lets a test act while a transfer is in flight. await
 * removes each intent it returns, so waiting twice for the same event needs two broadcasts.
 * Started services run only when Host.runUntil or Host.deliverStartedServices hands them their
 * intents.
 */
package com.rennonor.laguindia.offlinelengkap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.rennonor.laguindia.offlinelengkap.CacheItem.CacheStatus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Shared start of every action, broadcast and extra name the service uses, such as PREFIX +
     * "extra.FROM_URI".
     */
    private static final String PREFIX = "com.rennonor.laguindia.offlinelengkap.";
    /**
     * Only these broadcast suffixes are recorded, so a check that heard is empty covers just these
     * events.
     */
    private static final String[] EVENTS = {"DOWNLOADING", "DOWNLOADED", "DELETED", "ALREADY_IN_CACHE", "ERROR",
            "LOADED", "SAVED", "CANCELLED"};

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by the receiver from Host.listen when the main looper delivers a broadcast; await
     * removes entries from it.
     */
    private List<Intent> heard;
    private LocalServer server;
    private AudioCacheService service;

    @Before
    public void setUp() throws IOException {
        // Each test is a new process, whose cache registry and local broadcasts start empty.
        ReflectionHelpers.setStaticField(AudioCacheService.class, "caches", null);
        // Must come before Host.listen so the receiver is registered on the fresh manager instance
        // that the service created afterwards also uses.
        Host.newProcess();
        server = new LocalServer();
        heard = Host.listen(PREFIX + "AudioCache.broadcast.", EVENTS);
        // Created after the receiver is registered, so any broadcast the service sends is
        // recorded.
        service = newService();
    }

    @After
    public void tearDown() {
        // close() releases a /slow response that may still be waiting before the server stops.
        server.close();
    }

    private static AudioCacheService newService() {
        // create() runs onCreate only; the tests send each start intent themselves or through
        // Host.
        return Robolectric.buildService(AudioCacheService.class).create().get();
    }

    private boolean heard(String event) {
        // Compares the whole action name, so a loader or downloader broadcast with the same suffix
        // does not count.
        return heard.stream().anyMatch(intent -> intent.getAction().equals(PREFIX + "AudioCache.broadcast." + event));
    }

    private Intent await(String event) {
        // runUntil also idles the main looper and hands intents to started services, so the
        // awaited event may come from a helper service the cache service started.
        Host.runUntil(() -> heard(event));
        // Takes the first match and removes it, so a second await("SAVED") waits for a new save
        // rather than finding the old one.
        Intent found = heard.stream().filter(i -> i.getAction().endsWith("." + event)).findFirst().get();
        heard.remove(found);
        return found;
    }

    /** Switches to a cache file that does not exist yet: its loader answers FILE_NOT_FOUND. */
    private void switchToNew(String fileName) {
        service.switchTo(fileName);
        // The ERROR is consumed here so that later waits for ERROR only see errors that the test
        // itself caused.
        await("ERROR");
    }

    private static void writeCache(String fileName, int capacity, String... keysAndFiles) throws IOException {
        AudioCacheMap map = new AudioCacheMap(capacity, null);
        // Arguments come in key/file pairs; an odd count would index past the end of the array.
        for (int i = 0; i < keysAndFiles.length; i += 2) {
            map.setFileName(keysAndFiles[i], keysAndFiles[i + 1]);
            map.setDownloaded(keysAndFiles[i], true);
        }
        // The test that merges this file checks it under app.getFileStreamPath, the app's files
        // directory.
        map.write(RuntimeEnvironment.getApplication(), fileName);
    }

    private static Intent action(String action, String extra, String value) {
        return new Intent(PREFIX + "AudioCache.action." + action).putExtra(PREFIX + "extra." + extra, value);
    }

    @Test
    public void boundClientDownloadsAndTheCacheIsSavedAndLoadsBack() {
        // Start from an empty map for cache.json, so the download below is the only item in it.
        switchToNew("cache.json");
        @SuppressWarnings("unchecked")
        AudioCacheService bound = ((ServiceBinder<AudioCacheService>) service.onBind(new Intent())).getService();
        String key = server.url("/slow");
        // true means the download was accepted; the network has not been touched yet at this
        // point.
        assertTrue(bound.download(key));
        assertEquals(key, await("DOWNLOADING").getStringExtra(PREFIX + "extra.FROM_URI"));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The progress rises above zero only once bytes of /slow have arrived; the server then
        // waits for release() before sending the second half.
        Host.runUntil(() -> notifications.getActiveNotifications().length > 0
                && notifications.getActiveNotifications()[0].getNotification().extras.getInt(Notification.EXTRA_PROGRESS) > 0);
        Notification progress = notifications.getActiveNotifications()[0].getNotification();
        // The maximum is the declared content length of /slow: 2 × 20000 = 40000 bytes.
        assertEquals(2 * LocalServer.SONG.length, progress.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertEquals(new File(bound.getPath(key)).getName(), progress.extras.getString(Notification.EXTRA_TEXT));
        // Lets the second 20000 bytes through so the download can finish.
        server.release();
        String path = await("DOWNLOADED").getStringExtra(PREFIX + "extra.TO_PATH");
        assertEquals(CacheStatus.DOWNLOADED, bound.getItem(key).status);
        assertTrue(bound.isAvailable(key));
        assertEquals(path, bound.getPath(key));
        assertEquals(app.getCacheDir(), new File(path).getParentFile());
        // The whole response, both halves, was written to the file.
        assertEquals(2 * LocalServer.SONG.length, new File(path).length());
        // After the save, the service has left the foreground and the download notification is
        // gone.
        await("SAVED");
        assertTrue(shadowOf(service).isForegroundStopped());
        assertNull(shadowOf(notifications).getNotification(R.id.audio_download_notification));

        // A new process: the registry is empty and the file is read again.
        AudioCacheService.registerCache("cache.json", null);
        service = newService();
        // Set before the load finishes; the check below shows the loaded file did not drop this
        // key.
        service.setStatus("early-key", CacheStatus.QUEUED);
        service.switchTo("cache.json");
        await("LOADED");
        assertTrue(service.isAvailable(key));
        assertTrue(service.containsItem("early-key"));
        assertEquals(path, service.getPath(key));

        // An empty FILENAME stands for the current file, which the LOADED broadcast reports as
        // cache.json.
        service.onStartCommand(action("LOAD_CACHE", "FILENAME", ""), 0, 1);
        assertEquals("cache.json", await("LOADED").getStringExtra(PREFIX + "extra.FILENAME"));
        // The file is already cached, so the service answers ALREADY_IN_CACHE and shows no
        // download notification.
        assertTrue(service.download(key));
        await("ALREADY_IN_CACHE");
        assertNull(shadowOf(notifications).getNotification(R.id.audio_download_notification));
        service.onStartCommand(action("DELETE", "FROM_URI", key), 0, 1);
        // The service is gone before the delete finishes; the item is reset in its file's map.
        service.onDestroy();
        await("DELETED");
        assertFalse(new File(path).exists());
        // The map registered under cache.json is still updated even though the service was
        // destroyed.
        AudioCacheMap cache = AudioCacheService.getCache("cache.json");
        assertFalse(cache.isAvailable(key));
        // The key stays in the map with status READY; only its file and its availability are gone.
        assertEquals(CacheStatus.READY, cache.getStatus(key));
    }

    @Test
    public void refusedTypeFailsCancelStopsAndNoNetworkStartsNothing() {
        switchToNew("cache.json");
        String page = server.url("/page");
        // Downloads through a start intent; /page answers text/html.
        service.onStartCommand(action("DOWNLOAD", "FROM_URI", page), 0, 1);
        Intent error = await("ERROR");
        // The FILE extra of the error carries the refused content type.
        assertTrue(error.getStringExtra(PREFIX + "extra.FILE").contains("text/html"));
        assertEquals(CacheStatus.ERROR, service.getItem(page).status);

        String slow = server.url("/slow");
        assertTrue(service.download(slow));
        // The test waits for DOWNLOADING so the cancel reaches a transfer that is already running.
        Host.runUntil(() -> service.getItem(slow).status == CacheStatus.DOWNLOADING);
        service.cancelDownload(slow);
        // Delivers the cancel to the started service before release() could let the transfer
        // finish.
        Host.deliverStartedServices();
        server.release();
        Host.runUntil(() -> service.getItem(slow).status == CacheStatus.CANCELLED);
        // The partly written file is removed after the cancel.
        assertFalse(new File(service.getPath(slow)).exists());

        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network means no connection, so download() returns false and starts no
        // service and no foreground notification.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertFalse(service.download(server.url("/song")));
        assertNull(shadowOf(app).peekNextStartedService());
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void mergedCacheFileJoinsTheCurrentOneAndIsDeleted() throws IOException {
        // A one-item cache file; capacity 10 keeps eviction out of this test.
        writeCache("old.json", 10, "old-key", "old-file");
        switchToNew("cache.json");
        service.mergeAndDelete("old.json");
        await("LOADED");
        assertTrue(service.isAvailable("old-key"));
        // The old file is deleted after the merge, not at the same moment, so the test polls for
        // it.
        Host.runUntil(() -> !app.getFileStreamPath("old.json").exists());
        // Once old.json is gone, a second merge of it starts no service.
        service.mergeAndDelete("old.json");
        assertNull(shadowOf(app).peekNextStartedService());
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedThere() throws IOException {
        // The download is queued against a.json; switching to b.json below happens while it is
        // still running.
        switchToNew("a.json");
        String slow = server.url("/slow");
        service.download(slow);
        Host.runUntil(() -> service.getItem(slow).status == CacheStatus.DOWNLOADING);
        switchToNew("b.json");
        server.release();
        Intent downloaded = await("DOWNLOADED");
        assertEquals(slow, downloaded.getStringExtra(PREFIX + "extra.FROM_URI"));
        // The finished download is written to a.json, not to the map that is now current.
        assertFalse(service.containsItem(slow));
        AudioCacheMap recorded = AudioCacheMap.read(app, "a.json");
        assertTrue(recorded.isAvailable(slow));
        assertEquals(CacheStatus.DOWNLOADED, recorded.getStatus(slow));
    }

    @Test
    public void leastRecentlyUsedItemsGoPastTheCapacity() throws IOException {
        // "first" points at this directory; it has a child, so File.delete fails on it.
        File undeletable = new File(app.getCacheDir(), "dir");
        assertTrue(new File(undeletable, "inside").mkdirs());
        File old = new File(app.getCacheDir(), "old");
        assertTrue(old.createNewFile());
        // Capacity 2 with two items: "first" was written first, so it is the least recently used.
        writeCache("small.json", 2, "first", "dir", "second", "old");
        service.switchTo("small.json");
        await("LOADED");

        // A third item exceeds capacity 2, so "first" is evicted; deleting its directory fails and
        // an ERROR is sent with that path.
        service.setStatus("third", CacheStatus.QUEUED);
        Intent error = await("ERROR");
        assertEquals("Unable to delete file " + undeletable.getAbsolutePath(),
                error.getStringExtra(PREFIX + "extra.ERROR_MESSAGE"));
        // The fourth item evicts "second", whose plain file is deleted.
        service.setStatus("fourth", CacheStatus.QUEUED);
        assertEquals("second", await("DELETED").getStringExtra(PREFIX + "extra.FROM_URI"));
        assertFalse(old.exists());
        // "first" leaves the map even though its file could not be deleted.
        assertFalse(service.containsItem("first"));
    }

    @Test
    public void changeMadeDuringASaveIsSavedNext() throws InterruptedException {
        switchToNew("cache.json");
        // The empty FILENAME saves the current file; the short sleep lets that save start before
        // the change below.
        service.onStartCommand(action("SAVE_CACHE", "FILENAME", ""), 0, 1);
        Thread.sleep(5);
        service.setStatus("key", CacheStatus.QUEUED);
        await("SAVED");
        // Even with ONLY_IF_CHANGED set, this save still runs, because the change made during the
        // first save had not yet been saved.
        service.onStartCommand(action("SAVE_CACHE", "FILENAME", "").putExtra(PREFIX + "extra.ONLY_IF_CHANGED", true), 0, 2);
        await("SAVED");
    }

    @Test
    public void staleResultsAndRepeatedSavesChangeNothing() throws IOException {
        // A second save of the same name while one is in flight is dropped.
        Intent save = action("SAVE_CACHE", "FILENAME", "cache.json");
        // Two identical saves are started before either one runs.
        service.onStartCommand(save, 0, 1);
        service.onStartCommand(save, 0, 2);
        assertEquals(AudioCacheSaver.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // Only one AudioCacheSaver start is queued for the two requests.
        assertNull(shadowOf(app).getNextStartedService());

        // A late LOADED for a file switched away from, and downloader events for keys the map lacks.
        service.switchTo("a.json");
        // a.json is now a file the service has switched away from.
        service.switchTo("b.json");
        AudioCacheMap late = new AudioCacheMap(10, null);
        late.setStatus("late-key", CacheStatus.READY);
        // A map is registered for a.json, so applying the late LOADED would bring in late-key.
        AudioCacheService.registerCache("a.json", late);
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(app);
        // Sent by hand in the form the loader uses.
        broadcasts.sendBroadcast(new Intent(PREFIX + "AudioCacheLoader.broadcast.LOADED")
                .putExtra(PREFIX + "extra.FILENAME", "a.json"));
        // A downloader event for a key that is not in the map, naming yet another cache file.
        broadcasts.sendBroadcast(new Intent(PREFIX + "FileDownloader.broadcast.DOWNLOADING")
                .putExtra(PREFIX + "extra.FROM_URI", "unknown").putExtra(PREFIX + "extra.AUDIO_CACHE_FILENAME", "c.json"));
        // Local broadcasts are delivered when the main looper runs.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(service.containsItem("late-key"));
        assertFalse(service.containsItem("unknown"));
        // The service sent no broadcast of its own in reply to either stale event.
        assertTrue(heard.isEmpty());
    }
}
