package android.support.multidex;

import android.content.Context;

/**
 * Stand-in for the support library's MultiDex. From API 21 the platform loads secondary dex files
 * itself, so there is nothing left to install.
 */
public final class MultiDex {
    private MultiDex() {
    }

    public static void install(Context context) {
    }
}
