package a.a.a;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Stand-in for the rate-prompt library's preference helper, under the names the app calls.
 */
public final class e {
    private static final String PREF_FILE_NAME = "android_rate_pref_file";

    private e() {
    }

    public static SharedPreferences.Editor a(Context context) {
        return context.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE).edit();
    }

    public static int c(Context context) {
        return context.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE).getInt("android_rate_launch_times", 0);
    }
}
