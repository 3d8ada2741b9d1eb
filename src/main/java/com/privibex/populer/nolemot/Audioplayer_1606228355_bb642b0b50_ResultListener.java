/*
 * Passes a ResultLoader's answers for one tapped track to its player section: a result goes to
 * play, and a failure's message is kept in the section's errorMessage for play's toast.
 */
package com.privibex.populer.nolemot;

final class Audioplayer_1606228355_bb642b0b50_ResultListener implements ResultLoader.ResultListener {
    final Audioplayer_1606228355_bb642b0b50 audioplayer;
    final AudioItem item;

    Audioplayer_1606228355_bb642b0b50_ResultListener(final Audioplayer_1606228355_bb642b0b50 activity, final AudioItem item) {
        audioplayer = activity;
        this.item = item;
    }
    
    @Override
    public final void onResult(final LoadResult result) {
        // A null result makes play toast whatever errorMessage holds, which may still be the
        // message of an earlier track.
        audioplayer.play(item, result);
    }
    
    @Override
    public final void onMessage(final String message, final int code) {
        // Only INVALID_LOCATION and UNREACHABLE store the message. Every other code is ignored.
        if (code == ResultLoader.INVALID_LOCATION || code == ResultLoader.UNREACHABLE) {
            audioplayer.errorMessage = message;
        }
    }
}
