package com.privibex.populer.nolemot;

import java.io.Serializable;

/**
 * One entry of an AudioCacheMap: a track's download status and the files that hold it.
 */
public class CacheItem implements Serializable {
    private static final long serialVersionUID = 1L;

    public enum CacheItemStatus {
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR
    }

    public CacheItemStatus status = CacheItemStatus.READY;
    public int progress;
    public boolean downloaded;
    public String path = "";
    public String tempPath = "";

    /**
     * An item that is not in any map: ready, not downloaded, with no files.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
