/*
 * Closes dialog 3 and shows a long toast with the unable_to_get_track_info string; no track-info
 * fields change.
 */
package com.ixlerel.dev6716.app121229;

import android.widget.Toast;

final class Audioplayer_1579230806_5db9831bf4_a25acee7e9$19 implements Runnable {
    final Audioplayer_1579230806_5db9831bf4_a25acee7e9 audioPlayer;

    Audioplayer_1579230806_5db9831bf4_a25acee7e9$19(Audioplayer_1579230806_5db9831bf4_a25acee7e9 audioPlayer) {
        this.audioPlayer = audioPlayer;
    }

    @Override
    public final void run() {
        audioPlayer.removeDialog(3);
        Toast.makeText(audioPlayer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
