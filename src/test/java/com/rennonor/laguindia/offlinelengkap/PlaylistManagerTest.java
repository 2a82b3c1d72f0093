/*
 * Runs the same behaviour checks against both playlist manager services, using the parameter name
 * to pick which one's static helpers and service class each helper method calls. Every test starts
 * from a new process, listens for the manager's five broadcast events and clears the current
 * playlist. Requests are delivered through onStartCommand on a freshly built service, and each
 * check then compares the broadcast action, its optional STATUS extra and the status the manager
 * reports for the application.
 */
package com.rennonor.laguindia.offlinelengkap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.util.List;

/**
 * Both playlist managers, each driven as Android drives an IntentService.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * All request and broadcast extras are keyed under this one namespace for both managers, while
     * actions and broadcasts use each manager's own prefix.
     */
    private static final String EXTRA = "com.rennonor.laguindia.offlinelengkap.PlaylistManager.extra.";

    @Parameters(name = "{0}")
    public static List<Object[]> managers() {
        // Each array is one run; its single string is both the constructor argument and the run's
        // display name.
        return List.of(new Object[] {"Audio625569_PlaylistManager"}, new Object[] {"Audio625579_PlaylistManager"});
    }

    private final boolean first;
    private final String prefix;
    private final Application app = RuntimeEnvironment.getApplication();
    private List<Intent> heard;

    public PlaylistManagerTest(String manager) {
        // Only the name's leading part decides the branch, so any other name selects the second
        // manager.
        first = manager.startsWith("Audio625569");
        prefix = first ? Audio625569_PlaylistManager.getPackagePrefix() : Audio625579_PlaylistManager.getPrefix();
    }

    @Before
    public void listen() {
        Host.newProcess();
        // Broadcasts arrive in order into this list, and send reads them by index relative to the
        // size before each request.
        heard = Host.listen(prefix + "broadcast.", "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "ERROR", "PLAYLIST_SAVED",
                "PLAYLIST_EXPANDED");
        // Clearing the current playlist keeps an earlier test's playlist from being expanded or
        // saved by the next one.
        setCurrent(null);
    }

    private void setCurrent(Playlist playlist) {
        if (first) {
            Audio625569_PlaylistManager.setCurrentPlaylist(playlist);
        } else {
            Audio625579_PlaylistManager.setCurrentPlaylist(playlist);
        }
    }

    private Playlist current() {
        return first ? Audio625569_PlaylistManager.getCurrentPlaylist() : Audio625579_PlaylistManager.getCurrentPlaylist();
    }

    private LoadStatus status() {
        return first ? Audio625569_PlaylistManager.getStatus(app) : Audio625579_PlaylistManager.readStatus(app);
    }

    private Intent request(String action, String filename) {
        // The explicit component makes the intent name the manager class even though the action
        // string is built by hand.
        Intent intent = new Intent(prefix + "action." + action, null, app,
                first ? Audio625569_PlaylistManager.class : Audio625579_PlaylistManager.class);
        return intent.putExtra(EXTRA + "FILENAME", filename);
    }

    private Intent loadRequest(String filename) {
        // Loads go through the managers' own factory, so this checks that factory's action and
        // extras as well.
        return first ? Audio625569_PlaylistManager.createLoadIntent(app, filename)
                : Audio625579_PlaylistManager.createLoadIntent(app, filename);
    }

    private Intent expandRequest(String filename) {
        // Both managers expand from the same resource arrays, and saving afterwards makes a
        // successful expand produce two broadcasts, EXPANDED then SAVED.
        return request("EXPAND", filename)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.audio625569_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.audio625569_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.audio625569_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.audio625569_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    /**
     * Hands the intents to one manager instance and returns the first of the broadcasts awaited.
     */
    private Intent send(Intent... intents) {
        return send(1, intents);
    }

    private Intent send(int broadcasts, Intent... intents) {
        int before = heard.size();
        Class<? extends IntentService> type = first ? Audio625569_PlaylistManager.class : Audio625579_PlaylistManager.class;
        // A new instance per call means intents passed together share one instance, which the
        // cancel test relies on; separate calls do not share one.
        IntentService service = Robolectric.buildService(type).create().get();
        for (int i = 0; i < intents.length; i++) {
            // Start ids count from 1 in delivery order, so a CANCEL passed first reaches the
            // service before the request it should stop.
            service.onStartCommand(intents[i], 0, i + 1);
        }
        Host.runUntil(() -> heard.size() >= before + broadcasts);
        // Only the first new broadcast is returned even when more were awaited; later ones stay in
        // the list, as heard.get(1) reads in the first test.
        return heard.get(before);
    }

    private void assertHeard(String event, LoadStatus status, Intent broadcast) {
        assertEquals(prefix + "broadcast." + event, broadcast.getAction());
        assertEquals(status, status());
        // Some broadcasts carry no STATUS extra, so the extra is checked only when present; the
        // stored status is always checked.
        if (broadcast.hasExtra(EXTRA + "STATUS")) {
            assertEquals(status.name(), broadcast.getStringExtra(EXTRA + "STATUS"));
        }
    }

    @Test
    public void expandedPlaylistIsSavedAndLoadsBack() {
        Playlist original = new Playlist("p1", "Mine");
        original.filesOption = "assets";
        original.trackTypesOption = "typed";
        setCurrent(original);
        // No broadcasts have arrived yet at this point, so indexes 0 and 1 are the expand and save
        // events of this request.
        assertHeard("PLAYLIST_EXPANDED", LoadStatus.SAVED, send(2, expandRequest("mine.playlist")));
        assertEquals("p1", heard.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertHeard("PLAYLIST_SAVED", LoadStatus.SAVED, heard.get(1));
        assertSame(current(), AudioService.expandedPlaylist);
        assertEquals(3, current().items.size());

        // Clearing the current playlist first shows that the loaded values come from the file
        // rather than from memory.
        setCurrent(null);
        Intent loaded = send(loadRequest("mine.playlist"));
        assertHeard("PLAYLIST_LOADED", LoadStatus.FRESH, loaded);
        assertEquals("mine.playlist", loaded.getStringExtra(EXTRA + "FILENAME"));
        assertEquals("p1", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist playlist = current();
        assertSame(playlist, AudioService.loadedPlaylist);
        assertEquals("assets", playlist.filesOption);
        assertEquals("typed", playlist.trackTypesOption);
        AudioItem second = playlist.items.get(1);
        assertEquals("audio625569_2.wav", second.file);
        assertEquals("Track 2", second.title);
        assertEquals("The second song of the collection.", second.description);
        assertEquals("file", second.trackType);

        assertHeard("PLAYLIST_SAVED", LoadStatus.SAVED, send(request("SAVE", "copy.playlist")));
        assertTrue(app.getFileStreamPath("copy.playlist").exists());
    }

    @Test
    public void loadReportsWhyNothingWasLoaded() throws Exception {
        setCurrent(new Playlist("p1", "Mine"));
        send(2, expandRequest("old.playlist"));
        // The file is at least 20 ms old when loaded, past the 10 ms maximum age passed below, so
        // the load reports STALE.
        Thread.sleep(20);
        assertHeard("PLAYLIST_NOT_LOADED", LoadStatus.STALE,
                send(request("LOAD", "old.playlist").putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L)));
        assertHeard("PLAYLIST_NOT_LOADED", LoadStatus.NOT_FOUND, send(loadRequest("none.playlist")));
        // An empty filename is reported as an ERROR broadcast, unlike a missing file, which gives
        // NOT_LOADED.
        assertHeard("ERROR", LoadStatus.ERROR_LOADING, send(loadRequest("")));

        try (FileOutputStream out = app.openFileOutput("bad.playlist", 0)) {
            out.write("not a playlist".getBytes());
        }
        // An unreadable file stops the loader, and the status stays LOADING.
        assertHeard("PLAYLIST_NOT_LOADED", LoadStatus.LOADING, send(loadRequest("bad.playlist")));
        assertTrue(first ? Audio625569_PlaylistManager.isLoading(app) : Audio625579_PlaylistManager.isLoading(app));
        assertFalse(first ? Audio625569_PlaylistManager.isSaving(app) : Audio625579_PlaylistManager.isSaving(app));
    }

    @Test
    public void expandAndSaveNeedACurrentPlaylist() {
        // With no current playlist, both requests fail with their own error status, and nothing is
        // written to x.playlist.
        assertHeard("ERROR", LoadStatus.ERROR_EXPANDING, send(expandRequest("x.playlist")));
        assertHeard("ERROR", LoadStatus.ERROR_SAVING, send(request("SAVE", "x.playlist")));
        assertFalse(app.getFileStreamPath("x.playlist").exists());
    }

    @Test
    public void cancelStopsLoadingAndExpanding() {
        setCurrent(new Playlist("p1", "Mine"));
        send(2, expandRequest("mine.playlist"));
        // The CANCEL is handled before the load in the same instance, so the load reports
        // CANCELLED_LOADING instead of loading.
        assertHeard("ERROR", LoadStatus.CANCELLED_LOADING,
                send(request("CANCEL", null), loadRequest("mine.playlist")));
        assertHeard("ERROR", LoadStatus.CANCELLED_EXPANDING,
                send(request("CANCEL", null), expandRequest("mine.playlist")));
    }

    @Test
    public void expandingCountsAsLoadingAndSaving() {
        // The preferences file name is the prefix without its last character; a prefix "x.y."
        // would give "x.y".
        String prefs = prefix.substring(0, prefix.length() - 1);
        app.getSharedPreferences(prefs, 0).edit().putString("STATUS", "EXPANDING").commit();
        // Storing the EXPANDING status directly, with no service run, makes all three checks true
        // at once and leaves the current playlist null.
        assertTrue(first ? Audio625569_PlaylistManager.isExpanding(app) : Audio625579_PlaylistManager.isExpanding(app));
        assertTrue(first ? Audio625569_PlaylistManager.isLoading(app) : Audio625579_PlaylistManager.isLoading(app));
        assertTrue(first ? Audio625569_PlaylistManager.isSaving(app) : Audio625579_PlaylistManager.isSaving(app));
        assertNull(current());
    }
}
