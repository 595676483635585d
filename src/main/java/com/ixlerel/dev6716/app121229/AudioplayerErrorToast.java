/*
 * Runnable that removes dialog 3 from its host activity and then shows a long toast saying the
 * track info could not be obtained.
 */
package com.ixlerel.dev6716.app121229;

import android.widget.Toast;

final class AudioplayerErrorToast implements Runnable {
  final Audioplayer_1579230604_7c38258529_fe2baabc74 outer;

  AudioplayerErrorToast(final Audioplayer_1579230604_7c38258529_fe2baabc74 host) {
    outer = host;
  }

  @Override
  public final void run() {
    outer.removeDialog(3);
    final Toast toast = Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
    toast.show();
  }
}
