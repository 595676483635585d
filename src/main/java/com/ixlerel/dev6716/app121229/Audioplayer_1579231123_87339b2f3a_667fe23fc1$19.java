/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a toast; the duration 1 equals
 * Toast.LENGTH_LONG.
 */
package com.ixlerel.dev6716.app121229;

import android.widget.Toast;

final class Audioplayer_1579231123_87339b2f3a_667fe23fc1$19
  implements Runnable
{
  final Audioplayer_1579231123_87339b2f3a_667fe23fc1 activity;

  Audioplayer_1579231123_87339b2f3a_667fe23fc1$19(Audioplayer_1579231123_87339b2f3a_667fe23fc1 activity)
  {
    this.activity = activity;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
  }
}
