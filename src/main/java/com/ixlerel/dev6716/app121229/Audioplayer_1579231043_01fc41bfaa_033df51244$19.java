/*
 * Runnable that removes dialog 3 and shows the unable_to_get_track_info string as a toast, with
 * the player as its context.
 */
package com.ixlerel.dev6716.app121229;

import android.widget.Toast;

final class Audioplayer_1579231043_01fc41bfaa_033df51244$19 implements Runnable {
    final Audioplayer_1579231043_01fc41bfaa_033df51244 outer;

    Audioplayer_1579231043_01fc41bfaa_033df51244$19(Audioplayer_1579231043_01fc41bfaa_033df51244 audioplayer) {
        super();
        outer = audioplayer;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }
}
