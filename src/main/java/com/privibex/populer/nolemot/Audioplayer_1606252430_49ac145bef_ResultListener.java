/*
 * Passes a ResultLoader's answers for one tapped track to its section: a result starts playback
 * through play, and a kept message is what play toasts when the result is null.
 */
package com.privibex.populer.nolemot;

final class Audioplayer_1606252430_49ac145bef_ResultListener implements ResultLoader.ResultListener {
    final Audioplayer_1606252430_49ac145bef activity;
    final AudioItem item;

    Audioplayer_1606252430_49ac145bef_ResultListener(Audioplayer_1606252430_49ac145bef activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(LoadResult result) {
        activity.play(item, result);
    }

    @Override
    public final void onMessage(String message, int code) {
        // Keep the message of the result codes INVALID_LOCATION and UNREACHABLE
        if (code == ResultLoader.INVALID_LOCATION || code == ResultLoader.UNREACHABLE) {
            // The message is not cleared on success, so a later null result can show an older
            // track's message.
            activity.errorMessage = message;
        }
    }
}
