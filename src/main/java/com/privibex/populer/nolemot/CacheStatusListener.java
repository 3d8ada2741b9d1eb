package com.privibex.populer.nolemot;

/**
 * Told of every change of an AudioCacheMap item's status.
 */
public interface CacheStatusListener {
    void onStatusChanged(String key, CacheItem.CacheItemStatus status);
}
