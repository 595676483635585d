/*
 * Passes the audio load result for one item, together with that item, back to the activity; on an
 * error it keeps the message only for codes -3 and -1.
 */
package com.ixlerel.dev6716.app121229;

final class Audioplayer_1579231123_87339b2f3a_667fe23fc1$16
  implements AudioLoader.AudioLoadListener
{
  final Audioplayer_1579231123_87339b2f3a_667fe23fc1 activity;
  final AudioItem item;

  Audioplayer_1579231123_87339b2f3a_667fe23fc1$16(Audioplayer_1579231123_87339b2f3a_667fe23fc1 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onAudioLoaded(AudioLoadResult result)
  {
    Audioplayer_1579231123_87339b2f3a_667fe23fc1.access$3300(this.activity, this.item, result);
  }

  @Override
  public final void onError(String message, int code)
  {
    // Other error codes are ignored and nothing is stored.
    if ((code == -3) || (code == -1))
      this.activity.loadErrorMessage = message;
  }
}
