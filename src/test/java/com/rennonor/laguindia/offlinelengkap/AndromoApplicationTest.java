/*
 * Robolectric tests of the application class: the launch bookkeeping it keeps in shared
 * preferences, and how starting and stopping activities drives visibility and the foreground
 * listener.
 */
package com.rennonor.laguindia.offlinelengkap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AndromoApplicationTest {

    @Test
    public void eachStartCountsOnceAndKeepsTheInstallDate() {
        // Robolectric has already run onCreate once for this test, so the first launch is already
        // recorded.
        AndromoApplication app = (AndromoApplication) RuntimeEnvironment.getApplication();
        SharedPreferences prefs = app.getSharedPreferences("android_rate_pref_file", 0);
        long installDate = prefs.getLong("android_rate_install_date", 0L);
        assertNotEquals(0L, installDate);
        assertEquals(1, prefs.getInt("android_rate_launch_times", 0));
        assertEquals(app, AndromoApplication.getAppContext());

        // The launch count rises by one, while the install date written on the first launch is
        // kept.
        app.onCreate(); // the next process start
        assertEquals(installDate, prefs.getLong("android_rate_install_date", 0L));
        assertEquals(2, prefs.getInt("android_rate_launch_times", 0));
    }

    @Test
    public void visibilityFollowsStartedActivities() {
        ActivityController<Activity> first = Robolectric.buildActivity(Activity.class).setup();
        // setup runs create, start and resume, which marks the app visible.
        assertTrue(VisibilityTracker.visible);
        first.pause().stop();
        assertFalse(VisibilityTracker.visible);
    }

    @Test
    public void listenerHearsOnlyTheFirstStartAndTheLastStop() {
        List<Boolean> heard = new ArrayList<>();
        // Recording each call in a list replaces the listener StaticInitializer sets, so only the
        // list hears the changes in this test.
        AndromoApplication.foregroundListener = heard::add;
        ActivityController<Activity> first = Robolectric.buildActivity(Activity.class).setup();
        // Switching screens starts the next before stopping the last.
        ActivityController<Activity> second = Robolectric.buildActivity(Activity.class).setup();
        first.pause().stop();
        // While second is still started, stopping first leaves the app in the foreground, so
        // nothing new is heard.
        assertEquals(List.of(true), heard);
        second.pause().stop();
        // False is reported only once no activity remains started.
        assertEquals(List.of(true, false), heard);
    }
}
