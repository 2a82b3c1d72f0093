/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, handling one
 * queued intent at a time and reporting each outcome through local broadcasts. onHandleIntent
 * dispatches on the intent action: loadPlaylist and savePlaylist do the file work through
 * Playlist.PlaylistLoader, and expansion feeds string-array resources to
 * Playlist.PlaylistExpander. Every status change goes through setStatus, which keeps it in a field
 * and in SharedPreferences, so static helpers such as isLoading can read it from any context. The
 * static currentPlaylist is the input of expand and save and is replaced by successful load and
 * expand broadcasts. Cancel intents are caught in onStartCommand on the main thread, so they reach
 * a job already running on the worker thread.
 */
package com.rennonor.laguindia.offlinelengkap;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio625569_PlaylistManager extends IntentService {

    /**
     * Action and broadcast names are built on PACKAGE_PREFIX, while extras are built on the
     * different EXTRA_PREFIX, so receivers and senders must use these exact constants rather than
     * rebuild the strings.
     */
    private static final String PACKAGE_PREFIX = "com.rennonor.laguindia.offlinelengkap.Audio625569.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.rennonor.laguindia.offlinelengkap.PlaylistManager.extra.";
    private static final String ACTION_LOAD = PACKAGE_PREFIX + "action.LOAD";
    static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String ACTION_EXPAND = PACKAGE_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = PACKAGE_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = PACKAGE_PREFIX + "action.CANCEL";
    /**
     * Name of the preferences file that setStatus writes and getStatus reads; the two must agree
     * for the static status helpers to see the service's progress.
     */
    private static final String STATUS_PREF_NAME = "com.rennonor.laguindia.offlinelengkap.Audio625569.PlaylistManager";
    private static final String STATUS_PREF = "STATUS";
    private static final String BROADCAST_PACKAGE_PREFIX = PACKAGE_PREFIX + "broadcast.";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PACKAGE_PREFIX + "PLAYLIST_LOADED";
    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PACKAGE_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ERROR = BROADCAST_PACKAGE_PREFIX + "ERROR";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PACKAGE_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PACKAGE_PREFIX + "PLAYLIST_EXPANDED";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    /**
     * Volatile because setStatus writes it on the worker thread while onDestroy reads it on the
     * main thread.
     */
    private volatile LoadStatus status = LoadStatus.UNKNOWN; // use a valid value from the start
    /**
     * Set on the main thread by onStartCommand and read on the worker thread by onHandleIntent,
     * hence volatile.
     */
    private volatile boolean cancelled;
    /**
     * Replaced on every load and save so that onDestroy and onStartCommand can reach the job in
     * progress and cancel it.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so it outlives a single service instance; expand and save read it, and the loaded
     * and expanded broadcasts overwrite it.
     */
    private static Playlist currentPlaylist;

    public Audio625569_PlaylistManager() {
        super("Audio625569_PlaylistManager");
    }

    /**
     * The max age is set to 0, which turns off the age check in loadPlaylist; the 24-hour default
     * in onHandleIntent applies only when this extra is absent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio625569_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    // Must be called only from this (background) thread
    private Playlist loadPlaylist(String filename, long maxAgeMilisecs) {
        // Returns a playlist only after a load that is neither cancelled nor too old; otherwise it
        // returns null with status set to STALE, NOT_FOUND or ERROR_LOADING, or, after a cancel,
        // unchanged so that onHandleIntent can report the cancellation.
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Time at which this load started
                long cacheTime = System.currentTimeMillis();

                // Load the playlist using the loader, this may take some time...
                loader.load(this, filename);

                // Check if load was cancelled
                if (loader.isCancelled() || loader.isStopped()) {
                    return null;
                }

                // How old is the loaded playlist?
                long cachedAge = cacheTime - loader.timestamp;
                // With maxAgeMilisecs 5000, a load started at 10000 from a file stamped 4000 gives
                // an age of 6000, which is too old and yields STALE; a stamp later than the start
                // time gives a negative age and is also treated as STALE.
                if (maxAgeMilisecs > 0 && (cachedAge < 0 || cachedAge > maxAgeMilisecs)) {
                    // The load succeeded but playlist is too old
                    setStatus(LoadStatus.STALE);

                    return null;
                }
                playlist = loader.buildPlaylist(this);
                setStatus(LoadStatus.FRESH);
                // AudioService gets the playlist before this method returns, so it is updated
                // ahead of the loaded broadcast sent by onHandleIntent.
                AudioService.onPlaylistLoaded(playlist);
                return playlist;
            } catch (IOException ex) {
                // FileNotFoundException is a subclass of IOException, so it is tested first to
                // tell a missing file apart from a read failure.
                if (ex instanceof FileNotFoundException) {
                    setStatus(LoadStatus.NOT_FOUND);
                } else {
                    ex.printStackTrace();
                    setStatus(LoadStatus.ERROR_LOADING);
                }
            }
        }
        return null;
    }

    /**
     * Reads the persisted status, so it works from any context even when no service instance
     * exists; with no stored entry it gives UNKNOWN, and a stored name that matches no LoadStatus
     * constant makes valueOf throw.
     */
    static LoadStatus getStatus(ContextWrapper contextWrapper) {
        LoadStatus loadStatus = LoadStatus.UNKNOWN;
        SharedPreferences sharedPref = contextWrapper.getSharedPreferences(STATUS_PREF_NAME, Context.MODE_PRIVATE);
        if (sharedPref != null && sharedPref.contains(STATUS_PREF)) {
            String savedStatus = sharedPref.getString(STATUS_PREF, LoadStatus.UNKNOWN.name());
            loadStatus =  LoadStatus.valueOf(savedStatus);
        }
        return loadStatus;
    }

    public static String getPackagePrefix(){
        return PACKAGE_PREFIX;
    }

    /**
     * Lets other components set the playlist that the next expand or save intent will work on.
     */
    static void setCurrentPlaylist(Playlist playlist){
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist(){
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == LoadStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here and also as saving in isSaving, because an expansion can
     * end with a save.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        LoadStatus loadStatus = getStatus(contextWrapper);
        return loadStatus == LoadStatus.LOADING || loadStatus == LoadStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        LoadStatus loadStatus = getStatus(contextWrapper);
        return loadStatus == LoadStatus.SAVING || loadStatus == LoadStatus.EXPANDING;
    }

    // Must be called only from this (background) thread
    private void savePlaylist(Playlist playlist, String filename) {
        // A null or empty playlist or filename skips the save and falls through to ERROR_SAVING
        // below.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(LoadStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {

                loader.save(this, filename);
                setStatus(LoadStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }

        // Reached when the guard fails or the save throws; with a null filename the error
        // broadcast carries no filename extra.
        setStatus(LoadStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast helper uses this manager, so no broadcast can be sent before onCreate
        // has run.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel an in-progress load if there was one
        // but don't try and change a save
        if (status != LoadStatus.SAVING && loader != null) {
            if (loader.isRunning() || loader.isPending()) {
                loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
        }

        // Cancel an in-progress expansion
        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    // Executed in background thread
    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the worker thread once per queued intent, so a load, an expand and a save never
        // overlap within one instance.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(LoadStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Try and determine - in milliseconds - how old this playlist can be
                // default to 24 hours
                long maxAgeMilisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                // A null or empty filename skips loading and goes straight to ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMilisecs);

                    // Check if load was cancelled
                    if (!cancelled && (loader == null || !loader.isCancelled()) &&
                            (expander == null || !expander.isCancelled())) {
                        // Reached only when neither the service flag nor the loader or expander
                        // reports a cancel; a null playlist then carries the status that
                        // loadPlaylist set, such as STALE or NOT_FOUND.
                        if (playlist != null) {
                            // Broadcast that the load was successful
                            broadcastPlaylistLoaded(playlist, filename);
                        } else {
                            // Broadcast that the load was not successful
                            broadcastPlaylistNotLoaded(status, filename);
                        }
                    } else {
                        // The load was cancelled
                        setStatus(LoadStatus.CANCELLED_LOADING);
                        // broadcastError reads the status field, which is why CANCELLED_LOADING is
                        // set just before it.
                        broadcastError(filename, null);
                    }
                } else {
                    // Covers a missing or empty filename extra; the error broadcast then carries
                    // no filename.
                    setStatus(LoadStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(LoadStatus.EXPANDING);
                // Takes a local copy of the static playlist so that a later overwrite does not
                // change it partway through the expansion.
                Playlist originalPlaylist = currentPlaylist;
                if (originalPlaylist != null) {
                    Playlist expandedPlaylist = null;
                    String playlistId = originalPlaylist.id;
                    // A resource id that is absent from the intent stays 0, and getStringArray
                    // cannot resolve 0, so callers must supply all four ids.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveAfterExpanding = false;
                    // A null filename passes this check, so saving can still be requested;
                    // savePlaylist then rejects it and reports ERROR_SAVING.
                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }

                    if (cancelled) {
                        // Cancelled before the expansion started. An expander left from an earlier
                        // request is dropped, so the check below does not report it a second time.
                        expander = null;
                        setStatus(LoadStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (originalPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // A new expander is made for each request and stored in the volatile
                            // field so that onStartCommand can cancel it from the main thread.
                            expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.name);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                // Copy over the expansion options
                                expander.filesOption = originalPlaylist.filesOption;
                                expander.descriptionsOption = originalPlaylist.descriptionsOption;
                                expander.titlesOption = originalPlaylist.titlesOption;
                                expander.trackTypesOption = originalPlaylist.trackTypesOption;

                                // Call the method to do the expansion of the playlist
                                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).getPlaylist();
                            }
                        }
                    }
                    // Cancellation is checked before the result, so a cancelled expansion reports
                    // CANCELLED_EXPANDING rather than EXPANDED.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(LoadStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(LoadStatus.EXPANDED);
                        // AudioService receives the expanded playlist. Listeners get it through
                        // the broadcast, which also replaces currentPlaylist.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            broadcastPlaylistExpanded(expandedPlaylist);
                        }
                        // The save sets its own status, so a successful expand-and-save ends as
                        // SAVED or ERROR_SAVING rather than EXPANDED.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else if (!cancelled) {
                        // A request that was cancelled before it started was already reported
                        // above and skips this branch, so it is not reported twice.
                        setStatus(LoadStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // With no current playlist there is no id to report, so the error carries
                    // neither filename nor id.
                    setStatus(LoadStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(LoadStatus.SAVING);
                // Saves whatever the last load, expand or setCurrentPlaylist left here; if that is
                // null, savePlaylist reports ERROR_SAVING.
                Playlist playlist = currentPlaylist;

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    // This will be executed in the main thread
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before IntentService queues the intent, which is the only way a
        // cancel can reach a load or expansion already running on the worker thread.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // super.onStartCommand still queues this cancel intent, and onHandleIntent does
            // nothing for ACTION_CANCEL.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The field is set first because the broadcast helpers read it, and the preference write lets
     * getStatus see the same value from other contexts.
     */
    private void setStatus(LoadStatus newStatus) {
        status = newStatus;
        saveStatusPreference(STATUS_PREF, status);
    }

    private void saveStatusPreference(String key, LoadStatus value) {
        SharedPreferences sharedPref = getSharedPreferences(STATUS_PREF_NAME, Context.MODE_PRIVATE);
        if (sharedPref != null) {
            SharedPreferences.Editor editor = sharedPref.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously, so a getStatus call made after setStatus returns
                // sees the new value.
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Uses the status field, so every caller sets the status before calling this.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // currentPlaylist is replaced before the broadcast is sent, so a receiver that calls
        // getCurrentPlaylist gets the playlist just loaded.
        currentPlaylist = playlist;
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistNotLoaded(LoadStatus status, String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status parameter shadows the field; onHandleIntent passes the field's value.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // As with a load, the expanded playlist becomes the current one before receivers are told
        // of it.
        currentPlaylist = playlist;
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Only the filename is sent; the saved playlist is whatever currentPlaylist or the
        // expansion held.
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }
}
