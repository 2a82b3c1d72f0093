/*
 * Handles track metadata for one AudioItem by writing it into the shared Audio625569 fields.
 * Before writing, it removes dialog 3 and hides the stream. Afterwards it calls
 * initializePlayback, then showStream and dialog 2.
 */
package com.rennonor.laguindia.offlinelengkap;

final class Audio625569_TrackInfoHandler implements TrackInfoCallback {
        final Audio625569 audio;
        final AudioItem item;

        Audio625569_TrackInfoHandler(Audio625569 audio625569, AudioItem audioItem) {
            this.audio = audio625569;
            this.item = audioItem;
        }

        @Override
        public final void onTrackInfo(TrackMetadata metadata) {
            this.audio.removeDialog(3);
            this.audio.hideStream();
            this.audio.currentTitle = this.item.title;
            if (metadata != null) {
                this.audio.trackTitle = metadata.title;
                this.audio.trackArtist = metadata.artist;
                this.audio.trackAlbum = metadata.album;
            } else {
                this.audio.trackTitle = "";
                this.audio.trackArtist = "";
                this.audio.trackAlbum = "";
            }
            this.audio.trackExtraInfo = "";
            this.audio.currentDescription = this.item.description;
            // All the fields are assigned before initializePlayback and showStream are called.
            this.audio.initializePlayback();
            this.audio.mayRecordImpression = true;
            this.audio.showStream();
            this.audio.showDialog(2);
        }
    }
