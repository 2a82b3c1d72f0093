/*
 * Runs the app under Robolectric and prints what it shows, not asserting anything. startApp tags
 * the first asset of each screen, opens each audio screen, waits for its track list, prints the
 * tracks, taps the first one and prints the dialog, the now-playing panel and the track display.
 * examples measures an AspectRatioImageView and shows AndromoPreferencesFragment in a plain
 * activity.
 */
package com.rennonor.laguindia.offlinelengkap;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;

/**
 * Starts the app under Robolectric, as README says: the application comes from the manifest, each
 * audio screen is launched, its first track tapped, and what it shows is printed. examples() shows
 * the view and the settings fragment that no screen uses.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void startApp() throws IOException {
        // The host's media: every track plays for a second, and the first tracks carry tags.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Assets are keyed by their start offset, the same way as in AudioScreensTest.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        for (String asset : new String[] {"audio625569_1.wav", "audio625579_1.wav"}) {
            // try-with-resources closes each descriptor once its key has been built.
            try (AssetFileDescriptor fd = RuntimeEnvironment.getApplication().getAssets().openFd(asset)) {
                DataSource source = DataSource.toDataSource("asset@" + fd.getStartOffset());
                ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Placeholder Artist");
                ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Silent Clips");
            }
        }
        // List.of needs Java 9 or later on the test classpath.
        for (Class<? extends Activity> screen : java.util.List.of(Audio625569.class, Audio625579.class)) {
            Activity activity = Robolectric.buildActivity(screen).setup().get();
            ListView list = activity.findViewById(R.id.track_list);
            // The adapter appears only after the playlist has loaded, and it may start out empty.
            Host.runUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
            System.out.println("== " + activity.getTitle());
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                System.out.println("  track: " + list.getAdapter().getItem(i));
            }
            shadowOf(list).performItemClick(0);
            // The loading dialog (id 3) closing means the info dialog (id 2) is ready.
            Host.runUntil(() -> shadowOf(activity).getDialogById(3) == null);
            AlertDialog dialog = (AlertDialog) shadowOf(activity).getDialogById(2);
            System.out.println("  tapped: " + shadowOf(dialog).getTitle());
            // Indents every line of the message under the "tapped" line.
            System.out.println("  " + shadowOf(dialog).getMessage().toString().replace("\n", "\n  "));
            TextView panel = activity.findViewById(R.id.stream_title);
            TextView info = activity.findViewById(R.id.track_info);
            System.out.println("  now playing panel: " + panel.getText() + " | track display: "
                    + info.getText().toString().replace("\n", " / "));
            // Closes the dialog before the next screen is opened.
            dialog.dismiss();
        }
    }

    @Test
    public void examples() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        // AspectRatioImageView keeping its width, with a plain 200 x 100 placeholder drawable.
        AspectRatioImageView view = new AspectRatioImageView(activity,
                Robolectric.buildAttributeSet().addAttribute(R.attr.fixAspect, "width").build());
        // The drawable's size gives the view a 200 × 100 picture to scale.
        GradientDrawable placeholder = new GradientDrawable();
        placeholder.setColor(Color.rgb(0x33, 0x66, 0x99));
        placeholder.setSize(200, 100);
        view.setImageDrawable(placeholder);
        // The width is fixed at 320 px and the height may be at most 1000 px, so the view works
        // out its own height from fixAspect.
        view.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST));
        System.out.println("AspectRatioImageView in 320 px: " + view.getMeasuredWidth() + " x " + view.getMeasuredHeight());

        // AndromoPreferencesFragment shown in an activity.
        AndromoPreferencesFragment fragment = new AndromoPreferencesFragment();
        // commitNow attaches the fragment at once, so its view exists on the next line.
        activity.getFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        // The cast expects the fragment's root view to be a ListView.
        ListView preferences = (ListView) fragment.getView();
        System.out.println("AndromoPreferencesFragment shows a " + preferences.getClass().getSimpleName()
                + " of " + preferences.getAdapter().getCount() + " preferences");
    }
}
