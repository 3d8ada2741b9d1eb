package com.privibex.populer.nolemot;

final class Audioplayer_1606252430_49ac145bef$17 implements TrackInfoListener {
    final Audioplayer_1606252430_49ac145bef this$0;
    final AudioItem val$item;

    Audioplayer_1606252430_49ac145bef$17(Audioplayer_1606252430_49ac145bef audioplayer_1606252430_49ac145bef, AudioItem audioitem) {
        this$0 = audioplayer_1606252430_49ac145bef;
        val$item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        this$0.removeDialog(3);
        Audioplayer_1606252430_49ac145bef.access$5300(this$0);
        this$0.trackTitle = val$item.title;
        // With no track info, artist, album and genre are set to empty strings rather than left
        // with the previous track's values.
        if (trackinfo != null) {
            this$0.trackArtist = trackinfo.artist;
            this$0.trackAlbum = trackinfo.album;
            this$0.trackGenre = trackinfo.genre;
        } else {
            this$0.trackArtist = "";
            this$0.trackAlbum = "";
            this$0.trackGenre = "";
        }
        // The comment is always cleared. Title and URL always come from the item, whatever the
        // track info holds.
        this$0.trackComment = "";
        this$0.trackUrl = val$item.url;
        Audioplayer_1606252430_49ac145bef.access$5100(this$0);
        this$0.trackInfoShown = true;
        Audioplayer_1606252430_49ac145bef.access$5500(this$0);
        this$0.showDialog(2);
    }
}
