/*
 * Passes a result loader's outcome for one audio item to the activity: a result starts playback of
 * that item, and messages with some codes become the activity's error message.
 */
package com.privibex.populer.nolemot;

final class Audioplayer_1606226918_6f50de9d9d_ResultListener implements ResultLoader.ResultListener {
	final Audioplayer_1606226918_6f50de9d9d activity;
	final AudioItem item;

	Audioplayer_1606226918_6f50de9d9d_ResultListener(
			final Audioplayer_1606226918_6f50de9d9d audioPlayerActivity,
			final AudioItem track) {
		activity = audioPlayerActivity;
		item = track;
	}

	@Override
	public final void onResult(LoadResult result) {
		activity.play(item, result);
	}

	@Override
	public final void onMessage(String message, int what) {
		// Keep the message only for these codes
		if ((ResultLoader.INVALID_LOCATION == what) || (ResultLoader.UNREACHABLE == what)) {
			// Other codes leave any earlier error message in place.
			activity.errorMessage = message;
		}
	}

}
