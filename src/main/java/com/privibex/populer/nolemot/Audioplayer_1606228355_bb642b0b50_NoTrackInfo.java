package com.privibex.populer.nolemot;

/**
 * Fallback that fills the same fields with empty values when no track info is available. Unlike
 * the info callback, endTrackInfoRequest runs here before the fields are set.
 */
final class Audioplayer_1606228355_bb642b0b50_NoTrackInfo implements Runnable {
    final Audioplayer_1606228355_bb642b0b50 audioplayer;
    final AudioItem item;

    Audioplayer_1606228355_bb642b0b50_NoTrackInfo(final Audioplayer_1606228355_bb642b0b50 activity, final AudioItem item) {
        audioplayer = activity;
        this.item = item;
    }
    
    @Override
    public final void run() {
        audioplayer.removeDialog(3);
        audioplayer.cancelTrackInfoTimeout();
        audioplayer.endTrackInfoRequest();
        audioplayer.trackUrl = item.url;
        audioplayer.title = "";
        audioplayer.artist = "";
        audioplayer.album = "";
        audioplayer.comment = "";
        audioplayer.itemName = item.title;
        audioplayer.removeTrackInfoDialog();
        // The flag is set before showDialog(2), as in the info callback.
        audioplayer.infoLoaded = true;
        audioplayer.showDialog(2);
    }
}
