package com.rennonor.laguindia.offlinelengkap;

/**
 * Told of every status change of an AudioCacheMap item.
 */
interface StatusCallback {
    void onStatusChanged(String key, CacheItem.CacheStatus status);
}
