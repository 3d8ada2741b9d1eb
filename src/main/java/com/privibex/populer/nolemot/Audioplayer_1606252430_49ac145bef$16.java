package com.privibex.populer.nolemot;

final class Audioplayer_1606252430_49ac145bef$16 implements ResultLoader.ResultListener {
    final Audioplayer_1606252430_49ac145bef this$0;
    final AudioItem val$item;

    Audioplayer_1606252430_49ac145bef$16(Audioplayer_1606252430_49ac145bef audioplayer_1606252430_49ac145bef, AudioItem audioitem) {
        this$0 = audioplayer_1606252430_49ac145bef;
        val$item = audioitem;
    }

    @Override
    public final void onResult(LoadResult loadresult) {
        // The result is handed on together with the item captured when this listener was created.
        Audioplayer_1606252430_49ac145bef.access$3300(this$0, val$item, loadresult);
    }

    @Override
    public final void onMessage(String message, int code) {
        // Keep the message of the result codes -3 and -1
        if (code == -3 || code == -1) {
            this$0.errorMessage = message;
        }
    }
}
