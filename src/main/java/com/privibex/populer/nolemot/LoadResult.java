package com.privibex.populer.nolemot;

/**
 * Where a track plays from, as resolved by ResultLoader: its cached file or its URL.
 */
public class LoadResult {
    public final String location;
    public final boolean cached;

    public LoadResult(String location, boolean cached) {
        this.location = location;
        this.cached = cached;
    }
}
