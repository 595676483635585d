/*
 * A single callback that receives a cache entry's path and its new state.
 */
package com.ixlerel.dev6716.app121229;

/**
 * Told by an AudioCacheMap whenever an entry's state changes.
 */
public interface CacheStatusListener {
    void onStatusChanged(String filePath, CacheItem.CacheState cacheState);
}
