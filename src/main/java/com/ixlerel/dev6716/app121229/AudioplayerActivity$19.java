/*
 * Closes dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package com.ixlerel.dev6716.app121229;

import android.widget.Toast;

final class AudioplayerActivity$19 implements Runnable {
    final AudioplayerActivity player;
    
    AudioplayerActivity$19(AudioplayerActivity player) {
        this.player = player;
    }
    
    @Override
    public final void run() {
        player.removeDialog(3);
        Toast.makeText(player,
                R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
