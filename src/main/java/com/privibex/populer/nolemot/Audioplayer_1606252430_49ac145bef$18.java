package com.privibex.populer.nolemot;

final class Audioplayer_1606252430_49ac145bef$18
implements Runnable {
    final Audioplayer_1606252430_49ac145bef this$0;
    final AudioItem val$item;

    Audioplayer_1606252430_49ac145bef$18(Audioplayer_1606252430_49ac145bef audioplayer_1606252430_49ac145bef, AudioItem audioItem) {
        this.this$0 = audioplayer_1606252430_49ac145bef;
        this.val$item = audioItem;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Audioplayer_1606252430_49ac145bef.access$5300(this.this$0);
        // Unlike the track-info listener, access$5500 runs here before the fields are filled,
        // which then match the no-info case there.
        Audioplayer_1606252430_49ac145bef.access$5500(this.this$0);
        this.this$0.trackTitle = this.val$item.title;
        this.this$0.trackArtist = "";
        this.this$0.trackAlbum = "";
        this.this$0.trackGenre = "";
        this.this$0.trackComment = "";
        this.this$0.trackUrl = this.val$item.url;
        Audioplayer_1606252430_49ac145bef.access$5100(this.this$0);
        this.this$0.trackInfoShown = true;
        this.this$0.showDialog(2);
    }
}
