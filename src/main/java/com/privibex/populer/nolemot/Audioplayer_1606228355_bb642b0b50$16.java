package com.privibex.populer.nolemot;

/**
 * Passes a loader result for this item back to the activity.
 */
final class Audioplayer_1606228355_bb642b0b50$16 implements ResultLoader.ResultListener {
    final Audioplayer_1606228355_bb642b0b50 audioplayer;
    final AudioItem item;

    Audioplayer_1606228355_bb642b0b50$16(final Audioplayer_1606228355_bb642b0b50 activity, final AudioItem item) {
        audioplayer = activity;
        this.item = item;
    }
    
    @Override
    public final void onResult(final LoadResult result) {
        Audioplayer_1606228355_bb642b0b50.access$3300(audioplayer, item, result);
    }
    
    @Override
    public final void onMessage(final String s, final int n) {
        // Only codes -3 and -1 store the message. Every other code is ignored.
        if (n == -3 || n == -1) {
            audioplayer.errorMessage = s;
        }
    }
}
