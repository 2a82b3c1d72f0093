package com.rennonor.laguindia.offlinelengkap;

import android.app.Application;

/**
 * Set-up that needs the application instance. No component of this build needs any.
 */
final class AppInitializer {
    private AppInitializer() {
    }

    static void initialize(Application application) {
    }
}
