package com.privibex.populer.nolemot;

/**
 * Receives the tags read from a track's file.
 */
public interface TrackInfoListener {
    void onTrackInfo(TrackInfo info);
}
