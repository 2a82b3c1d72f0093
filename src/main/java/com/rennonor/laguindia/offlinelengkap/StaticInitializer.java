package com.rennonor.laguindia.offlinelengkap;

/**
 * Static set-up run once the application is created.
 */
final class StaticInitializer {
    private StaticInitializer() {
    }

    static void initialize() {
        // Foreground changes reach the visibility tracker through the application's listener.
        AndromoApplication.foregroundListener = new AndromoApplication.ForegroundListener() {
            @Override
            public void onVisibilityChanged(boolean isVisible) {
                AndromoApplication.notifyVisibility(isVisible);
            }
        };
    }
}
