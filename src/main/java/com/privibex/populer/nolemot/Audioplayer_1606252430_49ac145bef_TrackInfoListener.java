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
        Audioplayer_1606252430_49ac145bef.access$5300(activity);
        activity.trackTitle = item.title;
        // With no track info, artist, album and genre are set to empty strings rather than left
        // with the previous track's values.
        if (trackInfo != null) {
            activity.trackArtist = trackInfo.artist;
            activity.trackAlbum = trackInfo.album;
            activity.trackGenre = trackInfo.genre;
        } else {
            activity.trackArtist = "";
            activity.trackAlbum = "";
            activity.trackGenre = "";
        }
        // The comment is always cleared. Title and URL always come from the item, whatever the
        // track info holds.
        activity.trackComment = "";
        activity.trackUrl = item.url;
        Audioplayer_1606252430_49ac145bef.access$5100(activity);
        activity.trackInfoShown = true;
        Audioplayer_1606252430_49ac145bef.access$5500(activity);
        activity.showDialog(2);
    }
}
