/*
 * Callback for one audio item's stream-info lookup: a result goes to the player's showTrackInfo
 * together with the item, while an error only records text on the player.
 */
package com.ixlerel.dev6716.app121229;

final class Audioplayer_1579231205_496ff3b74a_4b5e1b1682$16 implements StreamInfoTask.ResultListener {
  final Audioplayer_1579231205_496ff3b74a_4b5e1b1682 player;

  final AudioItem item;

  Audioplayer_1579231205_496ff3b74a_4b5e1b1682$16(
      Audioplayer_1579231205_496ff3b74a_4b5e1b1682 player, AudioItem item) {
    super();
    this.player = player;
    this.item = item;
  }

  @Override
  public final void onResult(ListenerStats stats) {
    Audioplayer_1579231205_496ff3b74a_4b5e1b1682.showTrackInfo(this.player, this.item, stats);
  }

  @Override
  public final void onError(String code, int what) {
    // Only what values -3 and -1 store the code in lastErrorHtml; any other value leaves the
    // earlier text in place.
    if (what == -3 || what == -1) {
      this.player.lastErrorHtml = code;
    }
  }
}
