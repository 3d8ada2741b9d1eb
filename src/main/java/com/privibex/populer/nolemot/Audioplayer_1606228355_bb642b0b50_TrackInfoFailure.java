/*
 * Runs when track info cannot be had: it removes dialog 3 and shows a long toast, leaving the info
 * fields and infoLoaded unchanged, and does not show dialog 2.
 */
package com.privibex.populer.nolemot;

import android.widget.Toast;

final class Audioplayer_1606228355_bb642b0b50_TrackInfoFailure implements Runnable {
    final Audioplayer_1606228355_bb642b0b50 audioplayer;

    Audioplayer_1606228355_bb642b0b50_TrackInfoFailure(final Audioplayer_1606228355_bb642b0b50 activity) {
        audioplayer = activity;
    }
    
    @Override
    public final void run() {
        audioplayer.removeDialog(3);
        Toast.makeText(audioplayer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
