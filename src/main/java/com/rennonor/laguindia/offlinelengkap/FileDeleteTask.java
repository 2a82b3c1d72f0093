/*
 * Runs File.delete on a new thread for each execute call and posts the result through a Handler on
 * the main looper, so the listener hears back on the main thread once per call, whichever thread
 * called execute.
 */
package com.rennonor.laguindia.offlinelengkap;

import android.os.Handler;
import android.os.Looper;

import java.io.File;

/**
 * Deletes a file off the main thread, then reports on the main thread whether it was deleted.
 */
final class FileDeleteTask {
    interface DeleteResultListener {
        void onResult(boolean success);
    }

    private final DeleteResultListener listener;

    FileDeleteTask(DeleteResultListener listener) {
        this.listener = listener;
    }

    void execute(final String path) {
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                // False when there is no such file or it could not be removed, for example a
                // directory that still holds files.
                final boolean success = new File(path).delete();
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onResult(success);
                    }
                });
            }
        }).start();
    }
}
