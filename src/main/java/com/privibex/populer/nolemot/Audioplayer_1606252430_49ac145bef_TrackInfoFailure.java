/*
 * Runs when track info cannot be had: it removes dialog 3 and shows a long toast without touching
 * the track fields or trackInfoShown, so those fields keep their last values.
 */
package com.privibex.populer.nolemot;

import android.widget.Toast;

final class Audioplayer_1606252430_49ac145bef_TrackInfoFailure
implements Runnable {
    final Audioplayer_1606252430_49ac145bef activity;

    Audioplayer_1606252430_49ac145bef_TrackInfoFailure(Audioplayer_1606252430_49ac145bef activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        // Dialog 3 is removed first, just as on the success paths.
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
