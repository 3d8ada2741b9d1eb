/*
 * Fills the activity's track fields from a track-info result, or with empty strings when the
 * result is null, then ends the request and shows dialog 2.
 */
package com.privibex.populer.nolemot;

final class Audioplayer_1606228355_bb642b0b50_TrackInfoListener implements TrackInfoListener {
    final Audioplayer_1606228355_bb642b0b50 audioplayer;
    final AudioItem item;

    Audioplayer_1606228355_bb642b0b50_TrackInfoListener(final Audioplayer_1606228355_bb642b0b50 activity, final AudioItem item) {
        audioplayer = activity;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        audioplayer.removeDialog(3);
        audioplayer.cancelTrackInfoTimeout();
        // The URL and item name always come from the item; only title, artist and album depend on
        // the result, and comment is always empty.
        audioplayer.trackUrl = item.url;
        if (trackInfo != null) {
            audioplayer.title = trackInfo.title;
            audioplayer.artist = trackInfo.artist;
            audioplayer.album = trackInfo.album;
        }
        else {
            audioplayer.title = "";
            audioplayer.artist = "";
            audioplayer.album = "";
        }
        audioplayer.comment = "";
        audioplayer.itemName = item.title;
        audioplayer.removeTrackInfoDialog();
        audioplayer.infoLoaded = true;
        // The request ends only after every field is filled, just before dialog 2 is shown.
        audioplayer.endTrackInfoRequest();
        audioplayer.showDialog(2);
    }
}
