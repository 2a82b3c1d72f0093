package com.rennonor.laguindia.offlinelengkap;

/**
 * Marks a component that follows cache status changes (AudioCacheService); nothing calls through
 * it.
 */
interface CacheStatusListener {
}
