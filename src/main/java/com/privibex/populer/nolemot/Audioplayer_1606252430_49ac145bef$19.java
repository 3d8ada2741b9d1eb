package com.privibex.populer.nolemot;

import android.widget.Toast;

final class Audioplayer_1606252430_49ac145bef$19
implements Runnable {
    final Audioplayer_1606252430_49ac145bef this$0;

    Audioplayer_1606252430_49ac145bef$19(Audioplayer_1606252430_49ac145bef audioplayer_1606252430_49ac145bef) {
        this.this$0 = audioplayer_1606252430_49ac145bef;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // Duration 1 equals Toast.LENGTH_LONG. Dialog 3 is removed first, just as on the success
        // paths.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
