package com.rennonor.laguindia.offlinelengkap;

/**
 * One track of a playlist: "file" for an asset, "url" for an http(s) address, "stream" for a live
 * stream.
 */
final class AudioItem {
    final String file;
    final String title;
    final String description;
    final String trackType;

    AudioItem(String file, String title, String description, String trackType) {
        this.file = file;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }
}
