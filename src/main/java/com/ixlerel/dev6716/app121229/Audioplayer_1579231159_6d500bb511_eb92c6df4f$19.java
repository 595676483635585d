/*
 * Removes dialog 3 and shows a long toast (duration 1 is Toast.LENGTH_LONG) saying the track info
 * could not be obtained.
 */
package com.ixlerel.dev6716.app121229;

import android.widget.Toast;

final class Audioplayer_1579231159_6d500bb511_eb92c6df4f$19 implements Runnable {
    final Audioplayer_1579231159_6d500bb511_eb92c6df4f outer;

    Audioplayer_1579231159_6d500bb511_eb92c6df4f$19(Audioplayer_1579231159_6d500bb511_eb92c6df4f player) {
        this.outer = player;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
    }
}
