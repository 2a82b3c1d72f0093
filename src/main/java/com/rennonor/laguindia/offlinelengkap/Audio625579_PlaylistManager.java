/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread, driven
 * by action intents whose names start with getPrefix(). Each request records its progress as a
 * LoadStatus, both in a field and in private shared preferences, so static helpers such as
 * isLoading can query it from elsewhere. It reports each outcome through local broadcasts: loaded,
 * not loaded, expanded, saved or error. The loaded or expanded playlist is kept in a static field
 * that later EXPAND and SAVE requests read, so a LOAD must succeed before those have a playlist to
 * work on. A CANCEL intent is acted on as soon as it arrives, by flagging the running loader and
 * expander, instead of waiting its turn in the queue.
 */
package com.rennonor.laguindia.offlinelengkap;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio625579_PlaylistManager extends IntentService {

    /**
     * Every action, broadcast and preferences name is built from this prefix. It ends with a dot,
     * so "action.LOAD" is appended directly and the preferences name is the prefix with that last
     * dot removed.
     */
    public static String getPrefix() {
        return "com.rennonor.laguindia.offlinelengkap.Audio625579.PlaylistManager.";
    }

    /**
     * Set on the main thread in onStartCommand and read on the worker thread in onHandleIntent,
     * hence volatile. Nothing in this class sets it back to false, so it stays set for the rest of
     * this service instance.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status written by setStatus. broadcastError and the not-loaded
     * broadcast read it, so setStatus has to run before they are called.
     */
    private volatile LoadStatus status = LoadStatus.UNKNOWN;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Static, so it outlives each service instance and is shared with other classes in the package
     * through getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    /**
     * Replaced on every load and every save, so onDestroy and onStartCommand always act on
     * whichever operation ran last.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    public Audio625579_PlaylistManager() {
        super("Audio625579_PlaylistManager");
    }

    /**
     * Sets the max age to 0, which loadPlaylist treats as accepting data of any age. An intent
     * without this extra would get the one-day default (86400000 ms) from onHandleIntent instead.
     */
    static Intent createLoadIntent(Context caller, String filename) {
        Intent intent = new Intent(getPrefix() + "action.LOAD", null, caller, Audio625579_PlaylistManager.class);
        intent.putExtra("com.rennonor.laguindia.offlinelengkap.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.rennonor.laguindia.offlinelengkap.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns null, not an exception, for every failure, and sets a status that explains why. A
     * cancelled or stopped loader leaves the status at LOADING and returns null.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long beforeMillis = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.isStopped()) {
                    // A non-positive max age accepts data of any age
                    long dataAgeMillis = beforeMillis - loader.timestamp;
                    // Example: with maxAgeMillis 86400000 and data stamped 90000000 ms before the
                    // load started, the age exceeds the limit, so the result is STALE. A timestamp
                    // later than beforeMillis gives a negative age and is also treated as stale.
                    if ((maxAgeMillis > 0) && (dataAgeMillis < 0 || dataAgeMillis > maxAgeMillis)) {
                        setStatus(LoadStatus.STALE);
                        return playlist;
                    }
                    playlist = loader.buildPlaylist(this);
                    setStatus(LoadStatus.FRESH);
                    // Other components learn of the new playlist here, before the PLAYLIST_LOADED
                    // broadcast sent by onHandleIntent.
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (FileNotFoundException fnfe) {
                setStatus(LoadStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(LoadStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the status that saveStatus wrote, so other components can check progress without
     * holding this service. If nothing has been stored yet, the result is UNKNOWN. A stored string
     * that is not a LoadStatus constant name makes valueOf throw IllegalArgumentException.
     */
    static LoadStatus readStatus(ContextWrapper context) {
        LoadStatus status = LoadStatus.UNKNOWN;
        SharedPreferences prefs =
                context.getSharedPreferences(getPrefix().substring(0, getPrefix().lastIndexOf('.')), Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = LoadStatus.valueOf(prefs.getString("STATUS", LoadStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isLoading(ContextWrapper context) {
        LoadStatus status = readStatus(context);
        // EXPANDING counts as loading here and also as saving in isSaving.
        return status == LoadStatus.LOADING || status == LoadStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        LoadStatus status = readStatus(context);
        return status == LoadStatus.SAVING || status == LoadStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        LoadStatus status = readStatus(context);
        return status == LoadStatus.EXPANDING;
    }

    private void setStatus(LoadStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Don't cancel a save before it's fully on the disk
        if (status != LoadStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
            // Cancellation is signalled by setting the loader's state directly, while the expander
            // is cancelled through its own method.
            loader.state = Playlist.PlaylistLoader.State.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // IntentService passes queued intents here one at a time on its worker thread, so a
            // LOAD, EXPAND and SAVE never overlap within one instance.
            if ((getPrefix() + "action.LOAD").equals(action)) {
                setStatus(LoadStatus.LOADING);
                final String filename = intent.getStringExtra("com.rennonor.laguindia.offlinelengkap.PlaylistManager.extra.FILENAME");
                // When the extra is absent, data older than one day (86400000 ms) is rejected as
                // stale.
                final long maxAgeMillis = intent.getLongExtra("com.rennonor.laguindia.offlinelengkap.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                Playlist playlist = null;
                String playlistId = null;
                if (null == filename || "".equals(filename)) {
                    setStatus(LoadStatus.ERROR_LOADING);
                    broadcastError(filename, playlistId);
                } else {
                    playlist = loadPlaylist(filename, maxAgeMillis);
                    // A cancel takes priority over any result, even one that loaded fully. The
                    // expander checked here can be left over from an earlier EXPAND request.
                    if (cancelled || ((loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))) {
                        setStatus(LoadStatus.CANCELLED_LOADING);
                        broadcastError(filename, playlistId);
                    } else if (playlist != null) {
                        // Success
                        currentPlaylist = playlist;
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction(getPrefix() + "broadcast.PLAYLIST_LOADED");
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        loadedIntent.putExtra("com.rennonor.laguindia.offlinelengkap.PlaylistManager.extra.FILENAME", filename);
                        loadedIntent.putExtra("com.rennonor.laguindia.offlinelengkap.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcastManager.sendBroadcast(loadedIntent);
                    } else {
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(getPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status tells receivers why nothing was loaded: STALE, NOT_FOUND,
                        // ERROR_LOADING, or LOADING when the loader stopped without being
                        // cancelled.
                        notLoadedIntent.putExtra("com.rennonor.laguindia.offlinelengkap.PlaylistManager.extra.STATUS", status.name());
                        notLoadedIntent.putExtra("com.rennonor.laguindia.offlinelengkap.PlaylistManager.extra.FILENAME", filename);
                        broadcastManager.sendBroadcast(notLoadedIntent);
                    }
                }
            } else if ((getPrefix() + "action.EXPAND").equals(action)) {
                setStatus(LoadStatus.EXPANDING);
                final Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    final String playlistId = playlist.id;
                    // All four resource ids default to 0, which is not a valid resource id, so
                    // getStringArray throws Resources.NotFoundException when a caller leaves any
                    // of them out.
                    final int filesResId = intent.getIntExtra(
                            "com.rennonor.laguindia.offlinelengkap.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra(
                            "com.rennonor.laguindia.offlinelengkap.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra(
                            "com.rennonor.laguindia.offlinelengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra(
                            "com.rennonor.laguindia.offlinelengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.rennonor.laguindia.offlinelengkap.PlaylistManager.extra.FILENAME");
                    // A missing filename extra gives null, and "".equals(null) is false, so the
                    // save is still requested. savePlaylist then reports ERROR_SAVING for the null
                    // name. Only an explicitly empty name skips saving.
                    final boolean saveAfterExpanding = !("".equals(filename))
                            && intent.getBooleanExtra("com.rennonor.laguindia.offlinelengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    Playlist expandedPlaylist = null;
                    if (cancelled) {
                        // An expander left from an earlier request must not be reported again below.
                        expander = null;
                        setStatus(LoadStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    } else {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (expander != null) {
                                String[] filesArray = resources.getStringArray(filesResId);
                                String[] titlesArray = resources.getStringArray(titlesResId);
                                String[] descriptionsArray = resources.getStringArray(descriptionsResId);
                                String[] trackTypesArray = resources.getStringArray(trackTypesResId);
                                // The expander takes the source playlist's options before
                                // expanding, so the expanded playlist keeps the same settings.
                                expander.filesOption = playlist.filesOption;
                                expander.descriptionsOption = playlist.descriptionsOption;
                                expander.titlesOption = playlist.titlesOption;
                                expander.trackTypesOption = playlist.trackTypesOption;
                                expandedPlaylist = expander.expand(filesArray, titlesArray, descriptionsArray, trackTypesArray).getPlaylist();
                            }
                        }
                    }
                    if (expander != null && expander.isCancelled()) {
                        setStatus(LoadStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(LoadStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction(getPrefix() + "broadcast.PLAYLIST_EXPANDED");
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            expandedIntent.putExtra("com.rennonor.laguindia.offlinelengkap.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            broadcastManager.sendBroadcast(expandedIntent);
                        }
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else if (!cancelled) {
                        setStatus(LoadStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(LoadStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ((getPrefix() + "action.SAVE").equals(action)) {
                setStatus(LoadStatus.SAVING);
                // Saves whatever playlist the last load or expand left in the static field. If
                // none exists, savePlaylist reports ERROR_SAVING.
                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra("com.rennonor.laguindia.offlinelengkap.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, filename);
            } else if ((getPrefix() + "action.CANCEL").equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Every path ends in exactly one broadcast: PLAYLIST_SAVED on success, or ERROR with status
     * ERROR_SAVING when the playlist or file name is missing or the write throws IOException.
     */
    private void savePlaylist(Playlist playlist, String savePlaylistFileName) {
        boolean successfullySaved = false;

        if (playlist != null && savePlaylistFileName != null && !"".equals(savePlaylistFileName)) {
            // Setting the status again here is needed when the call comes from EXPAND. The SAVING
            // status is also what keeps onDestroy from cancelling this loader partway through the
            // write.
            setStatus(LoadStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, savePlaylistFileName);
                successfullySaved = true;
                setStatus(LoadStatus.SAVED);
                broadcastPlaylistSaved(savePlaylistFileName);
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        if (!successfullySaved) {
            setStatus(LoadStatus.ERROR_SAVING);
            broadcastError(savePlaylistFileName, null);
        }
    }

    private void broadcastPlaylistSaved(String savePlaylistFileName) {
        Intent savedIntent = new Intent();
        savedIntent.setAction(getPrefix() + "broadcast.PLAYLIST_SAVED");
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra("com.rennonor.laguindia.offlinelengkap.PlaylistManager.extra.FILENAME", savePlaylistFileName);
        broadcastManager.sendBroadcast(savedIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((getPrefix() + "action.CANCEL").equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stops the service once the queued work finishes. Its onDestroy then cancels any
                // loader or expander that is still running, unless a save is in progress.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private void saveStatus(String key, LoadStatus status) {
        final SharedPreferences p = getSharedPreferences(getPrefix().substring(0, getPrefix().lastIndexOf('.')), MODE_PRIVATE);
        if (p != null) {
            SharedPreferences.Editor e = p.edit();
            if (e != null) {
                e.putString(key, status.name());
                // commit writes synchronously, and this only runs on the worker thread through
                // setStatus, so a later readStatus from another component sees the new value.
                e.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(getPrefix() + "broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Reports the status set just before this call. The filename and playlist id extras are
        // added only when they are non-null, so receivers must treat both as optional.
        errorIntent.putExtra("com.rennonor.laguindia.offlinelengkap.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            errorIntent.putExtra("com.rennonor.laguindia.offlinelengkap.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra("com.rennonor.laguindia.offlinelengkap.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }

}
