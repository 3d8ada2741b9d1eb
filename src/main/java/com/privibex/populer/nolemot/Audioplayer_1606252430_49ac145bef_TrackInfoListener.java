/*
 * Fills the section's dialog 2 fields from a track's tags and shows that dialog. showTrackInfo
 * runs it on the main thread only while its request is current; it removes dialog 3 and cancels
 * the timeout, so no failure toast follows.
 */
package com.privibex.populer.nolemot;

final class Audioplayer_1606252430_49ac145bef_TrackInfoListener implements TrackInfoListener {
    final Audioplayer_1606252430_49ac145bef activity;
    final AudioItem item;

    Audioplayer_1606252430_49ac145bef_TrackInfoListener(Audioplayer_1606252430_49ac145bef activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        activity.removeDialog(3);
        activity.cancelTrackInfoTimeout();
        activity.trackTitle = item.title;
        // showTrackInfo never passes null here; a null info would still get empty tag fields.
        if (trackInfo != null) {
            activity.trackArtist = trackInfo.artist;
            activity.trackAlbum = trackInfo.album;
            activity.trackGenre = trackInfo.genre;
        } else {
            activity.trackArtist = "";
            activity.trackAlbum = "";
            activity.trackGenre = "";
        }
        activity.trackComment = "";
        activity.trackUrl = item.url;
        activity.removeTrackInfoDialog();
        activity.trackInfoShown = true;
        // With trackInfoTimeout cleared, any later answer or timeout of this request does nothing.
        activity.endTrackInfoRequest();
        activity.showDialog(2);
    }
}
