/*
 * Removes dialog 3 and shows a toast with the unable_to_get_track_info string in its place.
 */
package com.ixlerel.dev6716.app121229;

import android.widget.Toast;

final class Audioplayer_1579230981_c2a15969d1_210eb7ab7d$19
  implements Runnable
{
  final Audioplayer_1579230981_c2a15969d1_210eb7ab7d owner;

  Audioplayer_1579230981_c2a15969d1_210eb7ab7d$19(Audioplayer_1579230981_c2a15969d1_210eb7ab7d owner) {
    this.owner = owner;
  }
  
  @Override
  public final void run()
  {
    this.owner.removeDialog(3);
    Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
  }
}
