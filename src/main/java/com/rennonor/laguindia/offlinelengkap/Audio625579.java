/*
 * Lists one playlist's tracks like Audio625569, but most steps are static helpers that take the
 * activity as owner. A tap clears the status, opens progress dialog 3 and passes the item to
 * MediaInfoLoader. handleMediaInfo then stores the media info and asks for track info with three
 * callbacks. Playback starts only from dialog 2's Play button. Playback errors go to the
 * track_info text view through refreshTrackDisplay.
 */
package com.rennonor.laguindia.offlinelengkap;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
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
 * Audio screen: lists its playlist's tracks; a tap stops playback, reads the track's info and
 * shows it, and the track info dialog plays the track when asked.
 */
public class Audio625579 extends Activity implements AdapterView.OnItemClickListener {
    /**
     * Used both to load the playlist and, as the expand request's file name, to save it.
     */
    static final String PLAYLIST_FILENAME = "Audio625579.playlist";
    private static final String EXTRA_PREFIX = "com.rennonor.laguindia.offlinelengkap.PlaylistManager.extra.";

    String trackTitle = "";
    String trackArtist = "";
    String trackAlbum = "";
    String trackYear = "";
    String trackComment = "";
    String trackDescription = "";
    /**
     * Null means refreshTrackDisplay adds no status line. It is cleared on each tap.
     */
    String statusMessage;
    boolean hasTrackInfo;
    MediaInfo currentMediaInfo;
    MediaPlayer mediaPlayer;
    private Playlist playlist;

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any action the filter admits other than NOT_LOADED means the manager's current
            // playlist is ready.
            if ((Audio625579_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_NOT_LOADED").equals(intent.getAction())) {
                expandPlaylist();
            } else {
                showPlaylist(Audio625579_PlaylistManager.getCurrentPlaylist());
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio);
        ((ListView) findViewById(R.id.track_list)).setOnItemClickListener(this);
        String broadcastPrefix = Audio625579_PlaylistManager.getPrefix() + "broadcast.";
        IntentFilter filter = new IntentFilter(broadcastPrefix + "PLAYLIST_LOADED");
        filter.addAction(broadcastPrefix + "PLAYLIST_NOT_LOADED");
        filter.addAction(broadcastPrefix + "PLAYLIST_EXPANDED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before the load request so the result broadcast is not missed.
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        startService(Audio625579_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME));
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        // stopPlayback checks for null, so this also works when nothing was played.
        stopPlayback(this);
        super.onDestroy();
    }

    /**
     * No saved playlist: it is expanded from this screen's arrays and saved for the next start.
     */
    private void expandPlaylist() {
        Audio625579_PlaylistManager.setCurrentPlaylist(new Playlist("625579", getString(R.string.audio625579_title)));
        Intent intent = new Intent(Audio625579_PlaylistManager.getPrefix() + "action.EXPAND", null, this,
                Audio625579_PlaylistManager.class);
        intent.putExtra(EXTRA_PREFIX + "FILES_RES_ID", R.array.audio625579_files);
        intent.putExtra(EXTRA_PREFIX + "TITLES_RES_ID", R.array.audio625579_titles);
        intent.putExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", R.array.audio625579_descriptions);
        intent.putExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", R.array.audio625579_track_types);
        // Here the file name extra is built from EXTRA_PREFIX, like the other extras.
        intent.putExtra(EXTRA_PREFIX + "FILENAME", PLAYLIST_FILENAME);
        intent.putExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", true);
        startService(intent);
    }

    private void showPlaylist(Playlist playlist) {
        this.playlist = playlist;
        List<String> titles = new ArrayList<>();
        // Item order is kept, so a list position is the index onItemClick reads.
        for (AudioItem item : playlist.items) {
            titles.add(item.title);
        }
        ((ListView) findViewById(R.id.track_list)).setAdapter(
                new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        AudioItem item = playlist.items.get(position);
        statusMessage = null;
        showDialog(3);
        // AudioCallbackHandler hands the media info on to handleMediaInfo.
        MediaInfoLoader.load(this, item, new AudioCallbackHandler(this, item));
    }

    static void handleMediaInfo(Audio625579 owner, AudioItem item, MediaInfo mediaInfo) {
        // Kept so that dialog 2's Play button can start this media later.
        owner.currentMediaInfo = mediaInfo;
        MediaInfoLoader.readTrackInfo(owner, mediaInfo, new TrackInfoHandler(owner, item),
                new ShowTrackInfoTask(owner, item), new TrackInfoErrorTask(owner));
    }

    /**
     * Fields are reset to empty strings, not null. Formatting a null with %s would show the text
     * "null".
     */
    static void clearTrackInfo(Audio625579 owner) {
        owner.trackTitle = "";
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackYear = "";
        owner.trackComment = "";
        owner.trackDescription = "";
        owner.hasTrackInfo = false;
    }

    static void stopPlayback(Audio625579 owner) {
        if (owner.mediaPlayer != null) {
            owner.mediaPlayer.release();
            owner.mediaPlayer = null;
        }
    }

    static void startPlayback(Audio625579 owner) {
        // Releases any earlier player, so pressing Play twice still leaves one player.
        stopPlayback(owner);
        try {
            owner.mediaPlayer = MediaInfoLoader.play(owner, owner.currentMediaInfo);
        } catch (IOException | RuntimeException ex) {
            // On failure the player stays null and the display is refreshed at once, showing the
            // info text plus this message. On success the display is left as it was.
            owner.statusMessage = owner.getString(R.string.media_unreachable, owner.currentMediaInfo.source);
            refreshTrackDisplay(owner);
        }
    }

    /**
     * Shows the track's fields, and any status message, under the list.
     */
    static void refreshTrackDisplay(Audio625579 owner) {
        TextView display = owner.findViewById(R.id.track_info);
        String text = trackInfoText(owner);
        // The status goes on its own line under the info text. With an unreachable source, the
        // text becomes the track info, a newline, then the media_unreachable message.
        if (owner.statusMessage != null) {
            text += "\n" + owner.statusMessage;
        }
        display.setText(text);
        display.setVisibility(View.VISIBLE);
    }

    private static String trackInfoText(Audio625579 owner) {
        // Dialog 2 and the text view both use this, so they show the same values: title, artist,
        // album, year and description, in that order.
        return owner.getString(R.string.track_info_year, owner.trackTitle, owner.trackArtist, owner.trackAlbum,
                owner.trackYear, owner.trackDescription);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 3) {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.loading));
            return dialog;
        }
        if (id == 2) {
            return new AlertDialog.Builder(this).setTitle(trackTitle).setMessage("")
                    .setPositiveButton(R.string.play, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            startPlayback(Audio625579.this);
                        }
                    })
                    .setNegativeButton(R.string.close, null).create();
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Refreshed on every showDialog(2), because the dialog object is reused across taps.
            dialog.setTitle(trackTitle);
            ((AlertDialog) dialog).setMessage(trackInfoText(this));
        }
    }
}
