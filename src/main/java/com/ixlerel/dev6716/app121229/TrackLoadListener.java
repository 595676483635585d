/*
 * Receives ListenerStatsTask results for one AudioItem: on success it passes the stats to
 * AudioplayerActivity.showTrackInfo, and on error it keeps the html as lastBadHtml only for result
 * codes -3 and -1.
 */
package com.ixlerel.dev6716.app121229;

final class TrackLoadListener implements ListenerStatsTask.ResultListener {
    final AudioplayerActivity owner;
    final AudioItem audioItem;

    TrackLoadListener(AudioplayerActivity activity, AudioItem item)
    {
      this.owner = activity;
      this.audioItem = item;
    }

    @Override
    public final void onLoaded(ListenerStats stats) {
      AudioplayerActivity.showTrackInfo(owner, audioItem, stats);
    }

    @Override
    public final void onError(String html, int resultCode)
    {
        if ((resultCode == -3) || (resultCode == -1)) {
            this.owner.lastBadHtml = html;
        }
    }
  }
