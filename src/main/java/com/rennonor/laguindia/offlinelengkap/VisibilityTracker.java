package com.rennonor.laguindia.offlinelengkap;

import android.content.Context;

/**
 * Keeps whether the app is visible, as AndromoApplication.notifyVisibility reports it.
 */
final class VisibilityTracker {
    static volatile boolean visible;

    private VisibilityTracker() {
    }

    static void onForeground() {
        visible = true;
    }

    static void onBackground(Context context) {
        visible = false;
    }
}
