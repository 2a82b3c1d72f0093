/*
 * Lists the tracks of one playlist and plays the one the user taps. At start it registers a local
 * receiver for the playlist manager's LOADED, NOT_LOADED and EXPANDED broadcasts and asks that
 * service to load the saved playlist file. NOT_LOADED makes the screen send an expand request
 * built from its resource arrays, and the other two fill the list from the manager's current
 * playlist. A tap opens progress dialog 3 and hands the item to MediaInfoLoader. The handler and
 * task classes then call back into the package-private fields and methods here, which hold the
 * state shared between the tap, playback and dialog 2.
 */
package com.rennonor.laguindia.offlinelengkap;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Audio screen: lists its playlist's tracks; a tap reads the track's info, plays it and shows the
 * stream panel and the track info dialog.
 */
public class Audio625569 extends Activity implements AdapterView.OnItemClickListener {
    /**
     * The load request at start and the expand request both use this name, so an expanded and
     * saved playlist is found by the next load.
     */
    static final String PLAYLIST_FILENAME = "Audio625569.playlist";
    /**
     * Each expand extra's name is this prefix plus a suffix such as FILES_RES_ID.
     */
    private static final String EXTRA_PREFIX = "com.rennonor.laguindia.offlinelengkap.PlaylistManager.extra.";

    String currentTitle = "";
    String currentDescription = "";
    String trackTitle = "";
    String trackArtist = "";
    String trackAlbum = "";
    String trackExtraInfo = "";
    /**
     * Null means no error, and showStream then hides the status line. It is cleared on each tap
     * and set either by initializePlayback on failure or by the media info handler for a not-audio
     * or unreachable status.
     */
    String streamErrorMessage;
    boolean mayRecordImpression;
    MediaInfo currentMediaInfo;
    MediaPlayer mediaPlayer;
    /**
     * Stays null until a LOADED or EXPANDED broadcast reaches showPlaylist; onItemClick indexes
     * into it.
     */
    private Playlist playlist;

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the exact NOT_LOADED action leads to an expand; the filter admits two other
            // actions, and both mean the manager's current playlist can be shown.
            if ((Audio625569_PlaylistManager.getPackagePrefix() + "broadcast.PLAYLIST_NOT_LOADED").equals(intent.getAction())) {
                expandPlaylist();
            } else {
                showPlaylist(Audio625569_PlaylistManager.getCurrentPlaylist());
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio);
        ((ListView) findViewById(R.id.track_list)).setOnItemClickListener(this);
        // Actions are the manager's prefix plus "broadcast." plus a name, so they must be built
        // the same way the manager builds them.
        String broadcastPrefix = Audio625569_PlaylistManager.getPackagePrefix() + "broadcast.";
        IntentFilter filter = new IntentFilter(broadcastPrefix + "PLAYLIST_LOADED");
        filter.addAction(broadcastPrefix + "PLAYLIST_NOT_LOADED");
        filter.addAction(broadcastPrefix + "PLAYLIST_EXPANDED");
        // An intent matches only if the filter holds every category the intent carries, so
        // broadcasts sent with CATEGORY_DEFAULT still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver is registered before the load request below, so it is already in place when
        // the service broadcasts its result.
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        startService(Audio625569_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME));
    }

    @Override
    protected void onDestroy() {
        // Unregistering first means no playlist broadcast reaches the activity while it is being
        // torn down.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        releasePlayer();
        super.onDestroy();
    }

    /**
     * No saved playlist: it is expanded from this screen's arrays and saved for the next start.
     */
    private void expandPlaylist() {
        Audio625569_PlaylistManager.setCurrentPlaylist(new Playlist("625569", getString(R.string.audio625569_title)));
        Intent intent = new Intent(Audio625569_PlaylistManager.getPackagePrefix() + "action.EXPAND", null, this,
                Audio625569_PlaylistManager.class);
        // These extras carry resource ids, which are ints, not the array contents.
        intent.putExtra(EXTRA_PREFIX + "FILES_RES_ID", R.array.audio625569_files);
        intent.putExtra(EXTRA_PREFIX + "TITLES_RES_ID", R.array.audio625569_titles);
        intent.putExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", R.array.audio625569_descriptions);
        intent.putExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", R.array.audio625569_track_types);
        intent.putExtra(Audio625569_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILENAME);
        intent.putExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", true);
        startService(intent);
    }

    /**
     * Titles are added in item order, so a list position equals the index into playlist.items that
     * onItemClick uses. An empty playlist gives an empty list.
     */
    private void showPlaylist(Playlist playlist) {
        this.playlist = playlist;
        List<String> titles = new ArrayList<>();
        for (AudioItem item : playlist.items) {
            titles.add(item.title);
        }
        ((ListView) findViewById(R.id.track_list)).setAdapter(
                new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        AudioItem item = playlist.items.get(position);
        // Clears the previous tap's error so it is not shown for the new track.
        streamErrorMessage = null;
        // Dialog 3 is the progress dialog built in onCreateDialog. The stream task, the track info
        // handler and the error task all close it with removeDialog(3).
        showDialog(3);
        // The media info arrives in the handler's onMediaInfo, which calls handleMediaInfo with
        // the same item.
        MediaInfoLoader.load(this, item, new Audio625569_MediaInfoHandler(this, item));
    }

    void handleMediaInfo(AudioItem item, MediaInfo mediaInfo) {
        // Stored so that initializePlayback, which takes no arguments, can play it later.
        currentMediaInfo = mediaInfo;
        // Which of the three callbacks runs is up to MediaInfoLoader.
        MediaInfoLoader.readTrackInfo(this, mediaInfo, new Audio625569_TrackInfoHandler(this, item),
                new Audio625569_StreamTask(this, item), new Audio625569_TrackInfoErrorTask(this));
    }

    void initializePlayback() {
        // Releasing first means at most one player is held, even when the user taps a second
        // track.
        releasePlayer();
        try {
            mediaPlayer = MediaInfoLoader.play(this, currentMediaInfo);
        } catch (IOException | RuntimeException ex) {
            // On failure mediaPlayer stays null. The message uses the media's source and is shown
            // only when showStream next runs.
            streamErrorMessage = getString(R.string.media_unreachable, currentMediaInfo.source);
        }
    }

    /**
     * The null check lets this run from onDestroy even if nothing was played. Nulling the field
     * prevents a second release of the same player.
     */
    private void releasePlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * Shows the stream panel with the current title and any stream error.
     */
    void showStream() {
        ((TextView) findViewById(R.id.stream_title)).setText(currentTitle);
        TextView status = findViewById(R.id.stream_status);
        status.setText(streamErrorMessage);
        // GONE rather than INVISIBLE, so the panel takes no space for an empty status line.
        status.setVisibility(streamErrorMessage != null ? View.VISIBLE : View.GONE);
        findViewById(R.id.stream_panel).setVisibility(View.VISIBLE);
    }

    void hideStream() {
        findViewById(R.id.stream_panel).setVisibility(View.GONE);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // onCreateDialog runs once per id until removeDialog drops that dialog. That is why dialog
        // 3 is removed, not just dismissed, on each path.
        if (id == 3) {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.loading));
            return dialog;
        }
        if (id == 2) {
            // An empty message is set at creation so the dialog has a message area that
            // onPrepareDialog can fill later.
            return new AlertDialog.Builder(this).setTitle(currentTitle).setMessage("")
                    .setPositiveButton(R.string.close, null).create();
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // The dialog 2 object is reused across taps, so its title and text are refreshed from the
        // fields on every showDialog(2).
        if (id == 2) {
            dialog.setTitle(currentTitle);
            ((AlertDialog) dialog).setMessage(getString(R.string.track_info, trackTitle, trackArtist, trackAlbum,
                    currentDescription));
        }
    }
}
