package com.rennonor.laguindia.offlinelengkap;

/**
 * The tags read from a track; each is empty when the track does not have it.
 */
final class TrackMetadata {
    final String title;
    final String artist;
    final String album;
    final String year;

    TrackMetadata(String title, String artist, String album, String year) {
        this.title = title != null ? title : "";
        this.artist = artist != null ? artist : "";
        this.album = album != null ? album : "";
        this.year = year != null ? year : "";
    }
}
