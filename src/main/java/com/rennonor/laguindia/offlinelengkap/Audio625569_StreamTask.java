/*
 * Applies one tapped item to its screen in a fixed order: it closes the progress dialog, toggles
 * the stream panel, copies the item's title and description into the shared fields, starts
 * playback and opens dialog 2.
 */
package com.rennonor.laguindia.offlinelengkap;

/**
 * Starts playback with all track fields empty; showStream runs before initializePlayback here.
 */
final class Audio625569_StreamTask implements Runnable {
    final Audio625569 audio;
    final AudioItem item;

    Audio625569_StreamTask(Audio625569 audio625569, AudioItem audioItem) {
        this.audio = audio625569;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        this.audio.hideStream();
        this.audio.showStream();
        // Dialog 2's onPrepareDialog reads these fields, so they must be set before showDialog(2)
        // below.
        this.audio.currentTitle = this.item.title;
        this.audio.trackTitle = "";
        this.audio.trackArtist = "";
        this.audio.trackAlbum = "";
        this.audio.trackExtraInfo = "";
        this.audio.currentDescription = this.item.description;
        this.audio.initializePlayback();
        this.audio.mayRecordImpression = true;
        this.audio.showDialog(2);
    }
}
