package com.privibex.populer.nolemot;

/**
 * What ResultLoader asks of the audio cache: whether a track's file is cached, and where.
 */
public interface CacheController {
    boolean isItemCached(String key);

    String getItemPath(String key);
}
