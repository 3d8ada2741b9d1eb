/*
 * Runnable that fills the activity's track info fields from the audio item alone and then shows
 * the info dialog; before that it ends the pending track info request and cancels its timeout.
 */
package com.privibex.populer.nolemot;

final class Audioplayer_1606226918_6f50de9d9d_NoTrackInfo implements Runnable {
    final Audioplayer_1606226918_6f50de9d9d activity;
    final AudioItem item;

    Audioplayer_1606226918_6f50de9d9d_NoTrackInfo(
            final Audioplayer_1606226918_6f50de9d9d audioPlayerActivity,
            final AudioItem audioItem) {
        activity = audioPlayerActivity;
        item = audioItem;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.cancelTrackInfoTimeout();
        activity.endTrackInfoRequest();
        // Only the title and description come from the item; the other fields are blanked so no
        // values from an earlier track remain.
        activity.infoTitle = item.title;
        activity.infoArtist = "";
        activity.infoAlbum = "";
        activity.infoYear = "";
        activity.infoComment = "";
        activity.infoDescription = item.description;
        activity.removeTrackInfoDialog();
        activity.mInfoDialogVisible = true;
        // Show track info
        activity.showDialog(2);
    }
}
