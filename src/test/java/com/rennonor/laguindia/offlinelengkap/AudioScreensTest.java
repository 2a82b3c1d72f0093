/*
 * Robolectric tests for the two audio screens, Audio625569 and Audio625579. Each screen lists the
 * tracks of its playlist, and tapping a track shows a loading dialog (id 3), then an info dialog
 * (id 2), and may start playback. Playback and tag reading run on Robolectric's shadow MediaPlayer
 * and MediaMetadataRetriever. setUp makes every source playable and turns each asset's file
 * descriptor into an "asset@offset" data source, so tagAsset can attach tags to one particular
 * asset. The static current playlists are cleared before each test because they would otherwise
 * carry over from earlier tests. LocalServer supplies streams that play, that cannot be reached,
 * or that are not audio.
 */
package com.rennonor.laguindia.offlinelengkap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class AudioScreensTest {
    private LocalServer server;

    @Before
    public void setUp() throws IOException {
        // The host's part: every medium plays, and an asset's tags are registered by its offset.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Assets share one file, so their descriptors are told apart by start offset, giving keys
        // such as "asset@" + offset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // These static fields outlive a test, so a playlist loaded earlier would otherwise be
        // reused.
        Audio625569_PlaylistManager.setCurrentPlaylist(null);
        Audio625579_PlaylistManager.setCurrentPlaylist(null);
        Host.newProcess();
        server = new LocalServer();
    }

    @After
    public void tearDown() {
        server.close();
    }

    private static <T extends Activity> ActivityController<T> open(Class<T> screen) {
        // setup() runs create, start and resume; the track list gets its adapter later, once the
        // playlist has loaded.
        ActivityController<T> controller = Robolectric.buildActivity(screen).setup();
        ListView list = controller.get().findViewById(R.id.track_list);
        Host.runUntil(() -> list.getAdapter() != null);
        return controller;
    }

    private static String[] titles(Activity screen) {
        ListView list = screen.findViewById(R.id.track_list);
        String[] titles = new String[list.getAdapter().getCount()];
        for (int i = 0; i < titles.length; i++) {
            // The adapter's items are the track titles as strings.
            titles[i] = (String) list.getAdapter().getItem(i);
        }
        return titles;
    }

    /**
     * Taps a track and waits until the loading dialog (3) has closed; returns the info dialog (2).
     */
    private static AlertDialog tap(Activity screen, int position) {
        // The loading dialog must be showing right after the tap; the info dialog is null when
        // reading the tags failed.
        shadowOf((ListView) screen.findViewById(R.id.track_list)).performItemClick(position);
        assertTrue(shadowOf(screen).getDialogById(3) instanceof ProgressDialog);
        Host.runUntil(() -> shadowOf(screen).getDialogById(3) == null);
        return (AlertDialog) shadowOf(screen).getDialogById(2);
    }

    private static void tagAsset(String asset, String title, String artist) throws IOException {
        AssetFileDescriptor fd = RuntimeEnvironment.getApplication().getAssets().openFd(asset);
        // Builds the same "asset@offset" key as the transform in setUp, so the tags match the
        // source the screen opens.
        DataSource source = DataSource.toDataSource("asset@" + fd.getStartOffset());
        fd.close();
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, title);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
        // No album is registered, so the screens show "Album: " with nothing after it.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
    }

    private static void savePlaylist(String filename, AudioItem... items) throws IOException {
        // A playlist saved under a screen's file name is loaded instead of the screen's default
        // tracks.
        Playlist playlist = new Playlist("test", "Test");
        for (AudioItem item : items) {
            playlist.items.add(item);
        }
        new Playlist.PlaylistLoader(playlist).save(RuntimeEnvironment.getApplication(), filename);
    }

    private static void waitUntilPlaying(java.util.function.Supplier<MediaPlayer> current) {
        // First waits until a player exists, then holds on to that same instance while it reaches
        // STARTED.
        Host.runUntil(() -> current.get() != null);
        MediaPlayer player = current.get();
        Host.runUntil(() -> player != null && shadowOf(player).getState() == ShadowMediaPlayer.State.STARTED);
    }

    @Test
    public void screensExpandTheirPlaylistOnceThenLoadIt() {
        // On first open the screen builds its default three-track playlist and then saves it.
        ActivityController<Audio625569> first = open(Audio625569.class);
        assertEquals(3, titles(first.get()).length);
        assertEquals("Track 1", titles(first.get())[0]);
        Host.runUntil(() -> Audio625569_PlaylistManager.getStatus(first.get()) == LoadStatus.SAVED);
        first.pause().stop().destroy();
        // With the static playlist cleared, the next open reads the saved file, which is reported
        // as FRESH.
        Audio625569_PlaylistManager.setCurrentPlaylist(null);
        ActivityController<Audio625569> again = open(Audio625569.class);
        assertEquals(LoadStatus.FRESH, Audio625569_PlaylistManager.getStatus(again.get()));
        assertEquals("Track 3", titles(again.get())[2]);

        ActivityController<Audio625579> second = open(Audio625579.class);
        assertEquals("Song B", titles(second.get())[1]);
        // The second screen reports its status through readStatus instead of getStatus.
        Host.runUntil(() -> Audio625579_PlaylistManager.readStatus(second.get()) == LoadStatus.SAVED);
        second.pause().stop().destroy();
        Audio625579_PlaylistManager.setCurrentPlaylist(null);
        assertEquals(2, titles(open(Audio625579.class).get()).length);
        // The status is read through the destroyed activity, and it matches the reopened screen's
        // load.
        assertEquals(LoadStatus.FRESH, Audio625579_PlaylistManager.readStatus(second.get()));
    }

    @Test
    public void tappedTrackPlaysAndShowsItsTags() throws IOException {
        // Tracks are counted from 1 in asset names, so the tap at position 1 opens this asset.
        tagAsset("audio625569_2.wav", "Tagged", "Singer");
        Audio625569 screen = open(Audio625569.class).get();
        AlertDialog info = tap(screen, 1);
        assertEquals("Track 2", shadowOf(info).getTitle().toString());
        String message = shadowOf(info).getMessage().toString();
        // Title and artist come from the registered tags; the album is empty because none was
        // registered.
        assertTrue(message, message.startsWith("Title: Tagged\nArtist: Singer\nAlbum: \n"));
        // The message ends with the track's description.
        assertTrue(message.endsWith("The second song of the collection."));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.stream_panel).getVisibility());
        assertEquals("Track 2", ((TextView) screen.findViewById(R.id.stream_title)).getText().toString());
        waitUntilPlaying(() -> screen.mediaPlayer);
    }

    @Test
    public void streamPlaysWithoutTagsAndShowsWhyItCannot() throws IOException {
        // Three streams: one that plays, an address where nothing listens, and an HTML page.
        savePlaylist(Audio625569.PLAYLIST_FILENAME,
                new AudioItem(server.url("/song"), "Live", "On air", "stream"),
                new AudioItem(LocalServer.unreachableUrl(), "Gone", "", "stream"),
                new AudioItem(server.url("/page"), "Page", "", "stream"));
        Audio625569 screen = open(Audio625569.class).get();
        TextView status = screen.findViewById(R.id.stream_status);

        AlertDialog info = tap(screen, 0);
        assertEquals("Live", shadowOf(info).getTitle().toString());
        // Tags are not read for a stream, so the title and artist lines are empty.
        assertTrue(shadowOf(info).getMessage().toString().startsWith("Title: \nArtist: \n"));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.stream_panel).getVisibility());
        // The status line stays hidden while the stream plays.
        assertEquals(View.GONE, status.getVisibility());
        waitUntilPlaying(() -> screen.mediaPlayer);

        tap(screen, 1);
        // The unreachable stream puts its reason in the status line.
        assertTrue(status.getText().toString().startsWith("Unable to reach http://127.0.0.1:"));
        tap(screen, 2);
        // The HTML page is refused as not audio, and the status line is shown.
        assertTrue(status.getText().toString().endsWith("/page is not audio"));
        assertEquals(View.VISIBLE, status.getVisibility());
    }

    @Test
    public void unreadableTagsShowAToast() throws IOException {
        AssetFileDescriptor fd = RuntimeEnvironment.getApplication().getAssets().openFd("audio625569_1.wav");
        // Reading the tags of the first asset throws, so the screen shows a toast instead of the
        // info dialog.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("asset@" + fd.getStartOffset()),
                new IllegalArgumentException("unreadable"));
        fd.close();
        Audio625569 screen = open(Audio625569.class).get();
        assertNull(tap(screen, 0));
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
        assertNull(screen.mediaPlayer);
        // Nothing plays, and the stream panel stays hidden.
        assertEquals(View.GONE, screen.findViewById(R.id.stream_panel).getVisibility());
    }

    @Test
    public void secondScreenStopsPlaybackShowsTheTrackAndPlaysOnRequest() throws IOException {
        tagAsset("audio625579_1.wav", "Tagged", "Singer");
        Audio625579 screen = open(Audio625579.class).get();
        MediaPlayer playing = new MediaPlayer();
        // A player already running on the screen, which the tap has to end.
        screen.mediaPlayer = playing;
        AlertDialog info = tap(screen, 0);
        // The tap released the old player and cleared the field.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(playing).getState());
        assertNull(screen.mediaPlayer);
        String shown = ((TextView) screen.findViewById(R.id.track_info)).getText().toString();
        // The title shown is the playlist's "Song A", not the tagged "Tagged"; the artist and year
        // come from the tags.
        assertTrue(shown, shown.startsWith("Title: Song A\nArtist: Singer\nAlbum: \nYear: 1999"));
        // The info dialog shows the same text as the track_info view.
        assertEquals(shown, shadowOf(info).getMessage().toString());

        // On this screen playback starts only when the dialog's positive button is pressed.
        info.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntilPlaying(() -> screen.mediaPlayer);
    }

    @Test
    public void secondScreenShowsAStreamAndAFailure() throws IOException {
        // Both items use /song; the first is typed "stream", the second "url".
        savePlaylist(Audio625579.PLAYLIST_FILENAME,
                new AudioItem(server.url("/song"), "Live", "On air", "stream"),
                new AudioItem(server.url("/song"), "Broken", "", "url"));
        // Reading tags from /song throws, which only the "url" item runs into.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(server.url("/song")),
                new IllegalArgumentException("unreadable"));
        Audio625579 screen = open(Audio625579.class).get();
        tap(screen, 0);
        // The stream still gets track info, since its tags are never read.
        assertTrue(screen.hasTrackInfo);
        assertTrue(((TextView) screen.findViewById(R.id.track_info)).getText().toString().endsWith("On air"));
        assertNull(ShadowToast.getLatestToast());
        tap(screen, 1);
        // The "url" item reads the tags, fails, and shows the toast.
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
    }
}
