package com.rennonor.laguindia.offlinelengkap;

/**
 * What a track plays from: a file of the app's assets or an http(s) address, and whether it is a
 * live stream.
 */
final class MediaInfo {
    final String source;
    final boolean asset;
    final boolean stream;

    MediaInfo(String source, boolean asset, boolean stream) {
        this.source = source;
        this.asset = asset;
        this.stream = stream;
    }
}
