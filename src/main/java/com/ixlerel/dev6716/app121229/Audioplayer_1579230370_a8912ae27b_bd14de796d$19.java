/*
 * Closes dialog 3 and shows a long toast saying that track info could not be fetched.
 */
package com.ixlerel.dev6716.app121229;

import android.widget.Toast;

final class Audioplayer_1579230370_a8912ae27b_bd14de796d$19 implements Runnable {
    final Audioplayer_1579230370_a8912ae27b_bd14de796d activity;

    Audioplayer_1579230370_a8912ae27b_bd14de796d$19(Audioplayer_1579230370_a8912ae27b_bd14de796d audioplayer_1579230370_a8912ae27b_bd14de796d) {
        this.activity = audioplayer_1579230370_a8912ae27b_bd14de796d;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        // The duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
    }
}
