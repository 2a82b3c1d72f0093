package com.rennonor.laguindia.offlinelengkap;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Starts the app under Robolectric, as README says: the application comes from the manifest, each
 * audio screen is launched, its first track tapped, and what it shows is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void startApp() {
        // The host's media: every track plays for a second.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        for (Class<? extends Activity> screen : java.util.List.of(Audio625569.class, Audio625579.class)) {
            Activity activity = Robolectric.buildActivity(screen).setup().get();
            ListView list = activity.findViewById(R.id.track_list);
            Host.runUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
            System.out.println("== " + activity.getTitle());
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                System.out.println("  track: " + list.getAdapter().getItem(i));
            }
            shadowOf(list).performItemClick(0);
            Host.runUntil(() -> !(ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog)
                    && ShadowDialog.getLatestDialog().isShowing());
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            System.out.println("  tapped: " + shadowOf(dialog).getTitle());
            System.out.println("  " + shadowOf(dialog).getMessage().toString().replace("\n", "\n  "));
            TextView panel = activity.findViewById(R.id.stream_title);
            TextView info = activity.findViewById(R.id.track_info);
            System.out.println("  now playing panel: " + panel.getText() + " | track display: "
                    + info.getText().toString().replace("\n", " / "));
            dialog.dismiss();
        }
    }
}
