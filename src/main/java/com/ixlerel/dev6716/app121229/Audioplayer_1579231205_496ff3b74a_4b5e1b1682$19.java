/*
 * Runnable that removes dialog 3 and shows the unable_to_get_track_info message as a toast.
 */
package com.ixlerel.dev6716.app121229;

import android.widget.Toast;

final class Audioplayer_1579231205_496ff3b74a_4b5e1b1682$19 implements Runnable {
  final Audioplayer_1579231205_496ff3b74a_4b5e1b1682 player;

  Audioplayer_1579231205_496ff3b74a_4b5e1b1682$19(
      Audioplayer_1579231205_496ff3b74a_4b5e1b1682 player) {
    super();
    this.player = player;
  }

  @Override
  public final void run() {
    this.player.removeDialog(3);
    // Duration 1 equals Toast.LENGTH_LONG.
    Toast.makeText(this.player, R.string.unable_to_get_track_info, 1).show();
  }
}
