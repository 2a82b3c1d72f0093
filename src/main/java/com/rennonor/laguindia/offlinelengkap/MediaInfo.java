package com.rennonor.laguindia.offlinelengkap;

/**
 * What a track plays from: a file of the app's assets or an http(s) address, with the content
 * type the address answered (null for an asset, or when it could not be asked).
 */
final class MediaInfo {
    final String source;
    final boolean asset;
    final boolean stream;
    final String contentType;

    MediaInfo(String source, boolean asset, boolean stream, String contentType) {
        this.source = source;
        this.asset = asset;
        this.stream = stream;
        this.contentType = contentType;
    }
}
