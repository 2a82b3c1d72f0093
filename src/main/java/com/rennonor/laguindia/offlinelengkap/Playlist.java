/*
 * Holds a playlist in memory together with two helpers that produce one: PlaylistExpander builds
 * it from parallel arrays, and PlaylistLoader reads or writes it as JSON in private app storage.
 * Both helpers move from PENDING through RUNNING to FINISHED, and stop early when another thread
 * sets CANCELLED. The JSON holds the id, the name, the four option strings, each track's four
 * fields and the save time, with null values left out of the file.
 */
package com.rennonor.laguindia.offlinelengkap;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A named list of tracks with the four options it was expanded with. It is saved as a JSON file in
 * the app's files folder, together with the time it was saved.
 */
final class Playlist {
    final String id;
    final String name;
    /**
     * Options are copied in by the expander or the loader and may be null; a null option is not
     * written to the file, so it reads back as null.
     */
    String filesOption;
    String descriptionsOption;
    String titlesOption;
    String trackTypesOption;
    /**
     * Filled in place by both helpers, in the order of the source arrays or of the saved file.
     */
    final List<AudioItem> items = new ArrayList<>();

    Playlist(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * Reads a saved playlist (load, then buildPlaylist) or writes one (save). The state may be set
     * to CANCELLED from another thread; a cancelled load keeps that state.
     */
    static final class PlaylistLoader {
        enum State { PENDING, RUNNING, FINISHED, STOPPED, CANCELLED }

        /**
         * Volatile, so a CANCELLED state set on another thread is seen by the read loop in load.
         */
        volatile State state = State.PENDING;
        /** When the loaded file was saved, in milliseconds since the epoch. */
        long timestamp;
        /**
         * Set by the second constructor for saving or by a successful load; it stays null after a
         * failed or cancelled load on a loader built empty.
         */
        private Playlist playlist;

        PlaylistLoader() {
        }

        PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        boolean isPending() {
            return state == State.PENDING;
        }

        boolean isRunning() {
            return state == State.RUNNING;
        }

        boolean isStopped() {
            return state == State.STOPPED;
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * Throws FileNotFoundException when there is no such file; a file that is not a playlist
         * stops the loader.
         */
        void load(Context context, String filename) throws IOException {
            // Only a fresh loader reads: a second call, or a call after cancelling, does nothing.
            if (state != State.PENDING) {
                return;
            }
            state = State.RUNNING;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = context.openFileInput(filename)) {
                byte[] buffer = new byte[8192];
                int count;
                // The state is checked once per 8 KB buffer, so a cancel stops the read within one
                // buffer.
                while ((count = in.read(buffer)) != -1 && state == State.RUNNING) {
                    bytes.write(buffer, 0, count);
                }
            }
            // If the load was cancelled during the read, the state stays CANCELLED and the
            // timestamp and playlist are left untouched.
            if (state != State.RUNNING) {
                return;
            }
            try {
                // A missing id, items list, timestamp or track file throws JSONException and stops
                // the loader; the other fields fall back to "" or null.
                JSONObject json = new JSONObject(bytes.toString(StandardCharsets.UTF_8.name()));
                Playlist loaded = new Playlist(json.getString("id"), json.optString("name"));
                loaded.filesOption = json.optString("filesOption", null);
                loaded.descriptionsOption = json.optString("descriptionsOption", null);
                loaded.titlesOption = json.optString("titlesOption", null);
                loaded.trackTypesOption = json.optString("trackTypesOption", null);
                JSONArray tracks = json.getJSONArray("items");
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    // A title, description or type saved as null was left out of the file and
                    // reads back as "", not null.
                    loaded.items.add(new AudioItem(track.getString("file"), track.optString("title"),
                            track.optString("description"), track.optString("trackType")));
                }
                timestamp = json.getLong("timestamp");
                playlist = loaded;
                // The state becomes FINISHED only after both the playlist and the timestamp are
                // set.
                state = State.FINISHED;
            } catch (JSONException ex) {
                state = State.STOPPED;
            }
        }

        Playlist buildPlaylist(Context context) {
            return playlist;
        }

        void save(Context context, String filename) throws IOException {
            // Unlike load, save runs from any state, so the same loader can save again after a
            // load.
            state = State.RUNNING;
            try {
                JSONObject json = new JSONObject();
                json.put("id", playlist.id);
                json.put("name", playlist.name);
                // Android's JSONObject.put removes the key when the value is null, so unset
                // options are simply absent from the file.
                json.put("filesOption", playlist.filesOption);
                json.put("descriptionsOption", playlist.descriptionsOption);
                json.put("titlesOption", playlist.titlesOption);
                json.put("trackTypesOption", playlist.trackTypesOption);
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    tracks.put(new JSONObject().put("file", item.file).put("title", item.title)
                            .put("description", item.description).put("trackType", item.trackType));
                }
                json.put("items", tracks);
                timestamp = System.currentTimeMillis();
                json.put("timestamp", timestamp);
                // MODE_PRIVATE replaces any earlier file of that name in the app's files folder.
                try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                    out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                }
                state = State.FINISHED;
            } catch (JSONException ex) {
                state = State.STOPPED;
                // A JSON failure reaches the caller as an IOException, just as write errors do.
                throw new IOException(ex);
            }
        }
    }

    /**
     * Builds a playlist from four index-aligned arrays: files, titles, descriptions and track
     * types. cancel() may be called from another thread.
     */
    static final class PlaylistExpander {
        String filesOption;
        String descriptionsOption;
        String titlesOption;
        String trackTypesOption;
        /**
         * Volatile, so cancel() called from another thread stops the loop in expand.
         */
        private volatile PlaylistLoader.State state = PlaylistLoader.State.PENDING;
        private final Playlist playlist;

        PlaylistExpander(String id, String name) {
            playlist = new Playlist(id, name);
        }

        boolean isPending() {
            return state == PlaylistLoader.State.PENDING;
        }

        boolean isRunning() {
            return state == PlaylistLoader.State.RUNNING;
        }

        boolean isCancelled() {
            return state == PlaylistLoader.State.CANCELLED;
        }

        void cancel() {
            state = PlaylistLoader.State.CANCELLED;
        }

        /**
         * files alone sets the track count, and titles, descriptions and trackTypes must be at
         * least as long, or an ArrayIndexOutOfBoundsException is thrown. The method returns this,
         * so expand(...).getPlaylist() can be chained.
         */
        PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            if (state != PlaylistLoader.State.PENDING) {
                return this;
            }
            state = PlaylistLoader.State.RUNNING;
            // The options are copied at the start, so setting them after expand has no effect on
            // the playlist.
            playlist.filesOption = filesOption;
            playlist.descriptionsOption = descriptionsOption;
            playlist.titlesOption = titlesOption;
            playlist.trackTypesOption = trackTypesOption;
            for (int i = 0; i < files.length && state == PlaylistLoader.State.RUNNING; i++) {
                playlist.items.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            // A cancel during the loop keeps the state at CANCELLED, and the tracks added so far
            // stay in the playlist, which getPlaylist does not hand out.
            if (state == PlaylistLoader.State.RUNNING) {
                state = PlaylistLoader.State.FINISHED;
            }
            return this;
        }

        /**
         * Null unless the expansion ran to its end.
         */
        Playlist getPlaylist() {
            return state == PlaylistLoader.State.FINISHED ? playlist : null;
        }
    }
}
