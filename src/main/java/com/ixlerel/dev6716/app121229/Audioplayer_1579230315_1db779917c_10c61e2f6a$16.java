/*
 * Receives the stats-fetch result for one AudioItem: a result hands the item and the stats to the
 * outer object's showTrackInfo, while an error stores the returned html in lastBadHtml.
 */
package com.ixlerel.dev6716.app121229;

final class Audioplayer_1579230315_1db779917c_10c61e2f6a$16
  implements StatsFetcher.ResultListener
{
  final Audioplayer_1579230315_1db779917c_10c61e2f6a this$0;
  final AudioItem item;

  Audioplayer_1579230315_1db779917c_10c61e2f6a$16(Audioplayer_1579230315_1db779917c_10c61e2f6a paramAudioplayer_1579230315_1db779917c_10c61e2f6a, AudioItem paramAudioItem)
  {
    this.this$0 = paramAudioplayer_1579230315_1db779917c_10c61e2f6a;
    this.item = paramAudioItem;
  }

  @Override
  public final void onResult(ListenerStats paramListenerStats)
  {
    this.this$0.showTrackInfo(this.item, paramListenerStats);
  }

  @Override
  public final void onError(String html, int paramInt)
  {
    // Only codes -3 and -1 keep the html; any other error code is ignored and nothing is shown.
    if ((paramInt == -3) || (paramInt == -1)) {
      this.this$0.lastBadHtml = html;
    }
  }
}
