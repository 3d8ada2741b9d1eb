/*
 * Runnable that closes the activity's dialog 3 and shows the unable_to_get_track_info string as a
 * long toast, without touching the timeout or request state.
 */
package com.privibex.populer.nolemot;

import android.widget.Toast;

final class Audioplayer_1606226918_6f50de9d9d_TrackInfoFailure implements Runnable {
	final Audioplayer_1606226918_6f50de9d9d activity;

	Audioplayer_1606226918_6f50de9d9d_TrackInfoFailure(
			final Audioplayer_1606226918_6f50de9d9d audioPlayerActivity) {
		activity = audioPlayerActivity;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}

}
