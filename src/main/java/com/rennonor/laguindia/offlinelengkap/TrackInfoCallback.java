package com.rennonor.laguindia.offlinelengkap;

/**
 * Told the tags of a track once they are read; null when the track has none.
 */
interface TrackInfoCallback {
    void onTrackInfo(TrackMetadata metadata);
}
