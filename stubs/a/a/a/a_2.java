package a.a.a;

import android.content.Context;

/**
 * Stand-in for the rate-prompt library's entry point, under the names the app calls. It holds
 * the settings the app gives it; no prompt is shown, since the app never asks for one.
 */
public final class a_2 {
    private static a_2 instance;

    public final Context a_5;
    public final b b_3 = new b();
    public int c;
    public int d;
    public int e_3;

    private a_2(Context context) {
        this.a_5 = context;
    }

    /**
     * The one instance; a new application context (a new process) gets a new one.
     */
    public static synchronized a_2 a(Context context) {
        Context appContext = context.getApplicationContext();
        if (instance == null || instance.a_5 != appContext) {
            instance = new a_2(appContext);
        }
        return instance;
    }

    /**
     * The prompt's options: g_3 is the string resource of its text.
     */
    public static final class b {
        public int g_3;
    }
}
