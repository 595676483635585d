/*
 * Passes listener statistics for one AudioItem on to the host. On an error it keeps the badHtml
 * text in lastBadHtml only for error codes -1 and -3, and drops any other code.
 */
package com.ixlerel.dev6716.app121229;

final class AudioplayerItemListener implements StreamInfoTask.ResultListener {
  final Audioplayer_1579230604_7c38258529_fe2baabc74 outer;
  private final AudioItem item;

  AudioplayerItemListener(final Audioplayer_1579230604_7c38258529_fe2baabc74 host,
                          final AudioItem item) {
    outer = host;
    this.item = item;
  }

  @Override
  public final void onResult(final ListenerStats stats) {
    outer.onListenerStats(this.item, stats);
  }

  @Override
  public final void onError(final String badHtml, final int error) {
    if (error == -1
            || error == -3) {
      outer.lastBadHtml = badHtml;
    }
  }
}
