/*
 * Runnable that closes dialog 3 and shows a long toast saying track info could not be fetched,
 * using the outer object as the toast's Context.
 */
package com.ixlerel.dev6716.app121229;

import android.widget.Toast;

final class Audioplayer_1579230315_1db779917c_10c61e2f6a$19
  implements Runnable
{
  final Audioplayer_1579230315_1db779917c_10c61e2f6a this$0;

  Audioplayer_1579230315_1db779917c_10c61e2f6a$19(Audioplayer_1579230315_1db779917c_10c61e2f6a paramAudioplayer_1579230315_1db779917c_10c61e2f6a)
  {
    this.this$0 = paramAudioplayer_1579230315_1db779917c_10c61e2f6a;
  }

  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
