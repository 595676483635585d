/*
 * Listener for one audio item's listener-stats request: a result is passed with that item to
 * access$3300 on the player. An error with code -3 or -1 stores its message in lastErrorHtml, and
 * other codes are ignored.
 */
package com.ixlerel.dev6716.app121229;

final class Audioplayer_1579231159_6d500bb511_eb92c6df4f$16 implements ListenerStatsLoader.ResultListener {
  final Audioplayer_1579231159_6d500bb511_eb92c6df4f outer;

  final AudioItem item;

  Audioplayer_1579231159_6d500bb511_eb92c6df4f$16(Audioplayer_1579231159_6d500bb511_eb92c6df4f player, AudioItem audioItem) {
    this.outer = player;
    this.item = audioItem;
  }

  @Override
  public final void onResult(ListenerStats stats) {
    Audioplayer_1579231159_6d500bb511_eb92c6df4f.access$3300(this.outer, this.item, stats);
  }

  @Override
  public final void onError(String message, int code) {
  	if (code == -3 || code == -1) {
  		this.outer.lastErrorHtml = message;
    }
  }
}
