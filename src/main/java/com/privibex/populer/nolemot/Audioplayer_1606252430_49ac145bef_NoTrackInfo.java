package com.privibex.populer.nolemot;

final class Audioplayer_1606252430_49ac145bef_NoTrackInfo
implements Runnable {
    final Audioplayer_1606252430_49ac145bef activity;
    final AudioItem item;

    Audioplayer_1606252430_49ac145bef_NoTrackInfo(Audioplayer_1606252430_49ac145bef activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.cancelTrackInfoTimeout();
        // Unlike the track-info listener, endTrackInfoRequest runs here before the fields are filled,
        // which then match the no-info case there.
        activity.endTrackInfoRequest();
        activity.trackTitle = item.title;
        activity.trackArtist = "";
        activity.trackAlbum = "";
        activity.trackGenre = "";
        activity.trackComment = "";
        activity.trackUrl = item.url;
        activity.removeTrackInfoDialog();
        activity.trackInfoShown = true;
        activity.showDialog(2);
    }
}
