/*
 * Closes the progress dialog opened by a track tap and tells the user, with a long toast, that the
 * track info could not be read.
 */
package com.rennonor.laguindia.offlinelengkap;

import android.widget.Toast;

final class Audio625569_TrackInfoErrorTask implements Runnable {
    final Audio625569 audio;

    Audio625569_TrackInfoErrorTask(Audio625569 audio625569) {
        this.audio = audio625569;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        // Dialog 3 is closed first.
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
