package com.rennonor.laguindia.offlinelengkap;

/**
 * One cached download: the file it was saved to (in the cache folder), its status, its progress
 * and whether the download finished.
 */
final class CacheItem {
    enum CacheStatus { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    String fileName = "";
    CacheStatus status = CacheStatus.READY;
    int progress;
    boolean downloaded;

    /**
     * A fresh item, as a key the map does not hold reads.
     */
    static CacheItem empty() {
        return new CacheItem();
    }
}
