/*
 * Receives track info for one audio item, copies it into the activity's info fields and shows the
 * info dialog, cancelling the timeout first.
 */
package com.privibex.populer.nolemot;

final class Audioplayer_1606226918_6f50de9d9d_TrackInfoListener implements TrackInfoListener {
	final Audioplayer_1606226918_6f50de9d9d activity;
	final AudioItem item;

	Audioplayer_1606226918_6f50de9d9d_TrackInfoListener(
			final Audioplayer_1606226918_6f50de9d9d audioPlayerActivity,
			final AudioItem audioItem) {
		activity = audioPlayerActivity;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		activity.removeDialog(3);
		activity.cancelTrackInfoTimeout();
		activity.infoTitle = item.title;
		// A null info still shows the dialog, with artist, album and year blank and the title and
		// description taken from the item.
		if (null != info) {
			activity.infoArtist = info.artist;
			activity.infoAlbum = info.album;
			activity.infoYear = info.year;
		} else {
			activity.infoArtist = "";
			activity.infoAlbum = "";
			activity.infoYear = "";
		}
		// The comment field is blank even when info arrived.
		activity.infoComment = "";
		activity.infoDescription = item.description;
		activity.removeTrackInfoDialog();
		activity.mInfoDialogVisible = true;
		activity.endTrackInfoRequest();
		// Show track info
		activity.showDialog(2);
	}

}
