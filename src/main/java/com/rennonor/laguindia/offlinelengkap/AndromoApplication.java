/*
 * Sets up the whole process when the app starts. Multidex is installed before anything else.
 * Lifecycle callbacks count the started activities and tell the static foregroundListener only
 * when that count moves between zero and one. The application context and resources are kept in
 * static fields for getAppContext. The initializers run next, then a rate object is configured and
 * an install date and a launch count are written to the "android_rate_pref_file" preferences.
 */
package com.rennonor.laguindia.offlinelengkap;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.multidex.MultiDex;

import java.util.Date;

public class AndromoApplication extends AirBopApplication {
    /**
     * Public and static, and it may be null; both lifecycle callbacks check for null before
     * calling it.
     */
    public static ForegroundListener foregroundListener;
    private static Context appContext;
    private static Resources resources;
    /**
     * Equals the number of onActivityStarted calls minus the number of onActivityStopped calls.
     */
    public int startedActivityCount = 0;

    /**
     * Returns null until onCreate has assigned appContext.
     */
    public static Context getAppContext() {
        return appContext;
    }

    /**
     * A false value passes appContext, which is still null if this is called before onCreate.
     */
    static void notifyVisibility(boolean isVisible) {
        if (isVisible) {
            VisibilityTracker.onForeground();
        } else {
            VisibilityTracker.onBackground(appContext);
        }
    }

    @Override
    protected void attachBaseContext(Context context) {
        super.attachBaseContext(context);
        // MultiDex.install has to run here, before onCreate, so classes in the secondary dex files
        // can be loaded.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Counts started activities to tell the listener when the app enters or leaves the foreground
        registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public final void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public final void onActivityStarted(Activity activity) {
                startedActivityCount++;
                // It fires only on the move from 0 to 1. If activity A opens B, B starts (count 2)
                // before A stops (count 1), so no event is sent; when B then stops the count
                // reaches 0 and false is sent.
                if (startedActivityCount == 1 && AndromoApplication.foregroundListener != null) {
                    AndromoApplication.foregroundListener.onVisibilityChanged(true);
                }
            }

            @Override
            public final void onActivityResumed(Activity activity) {
            }

            @Override
            public final void onActivityPaused(Activity activity) {
            }

            @Override
            public final void onActivityStopped(Activity activity) {
                startedActivityCount--;
                if (startedActivityCount == 0 && AndromoApplication.foregroundListener != null) {
                    AndromoApplication.foregroundListener.onVisibilityChanged(false);
                }
            }

            @Override
            public final void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public final void onActivityDestroyed(Activity activity) {
            }
        });
        // The static fields are set after the callbacks are registered and before either
        // initializer runs.
        resources = getResources();
        appContext = getApplicationContext();
        StaticInitializer.initialize();
        AppInitializer.initialize(this);
        a.a.a.a_2 appRate = a.a.a.a_2.a(this);
        appRate.c = 1;
        appRate.d = 0;
        appRate.e_3 = 1;
        appRate.b_3.g_3 = R.string.rate_popup_text;
        // Store the install date on the first launch only
        if (appRate.a_5.getSharedPreferences("android_rate_pref_file", MODE_PRIVATE).getLong("android_rate_install_date", 0L) == 0L) {
            SharedPreferences.Editor editor = a.a.a.e.a(appRate.a_5);
            editor.putLong("android_rate_install_date", new Date().getTime());
            editor.apply();
        }
        // On each launch the stored launch count is one more than the value that e.c returns.
        int launchTimes = a.a.a.e.c(appRate.a_5) + 1;
        SharedPreferences.Editor launchEditor = a.a.a.e.a(appRate.a_5);
        launchEditor.putInt("android_rate_launch_times", launchTimes);
        launchEditor.apply();
    }

    public interface ForegroundListener {
        void onVisibilityChanged(boolean isVisible);
    }
}
