/*
 * Listener tied to one AudioItem: it passes stream stats to the owner's showTrackInfo, and it
 * keeps the error text in lastBadHtml only for source tags -3 and -1, ignoring errors with any
 * other tag.
 */
package com.ixlerel.dev6716.app121229;

final class Audioplayer_1579230981_c2a15969d1_210eb7ab7d$16
  implements StreamInfoTask.ResultListener
{
  final Audioplayer_1579230981_c2a15969d1_210eb7ab7d owner;
  final AudioItem item;

  Audioplayer_1579230981_c2a15969d1_210eb7ab7d$16(Audioplayer_1579230981_c2a15969d1_210eb7ab7d owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }
  
  @Override
  public final void onResult(ListenerStats stats)
  {
    this.owner.showTrackInfo(this.item, stats);
  }
  
  @Override
  public final void onError(String error, int sourceTag)
  {
    if ((sourceTag == -3) || (sourceTag == -1)) {
      this.owner.lastBadHtml = error;
    }
  }
}
