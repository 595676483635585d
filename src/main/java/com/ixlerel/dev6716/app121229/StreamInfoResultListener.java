/*
 * Passes the stats lookup result for one item to the player: stats go to showTrackInfo, and the
 * page body is kept in lastBadHtml only for response codes -3 and -1.
 */
package com.ixlerel.dev6716.app121229;

final class StreamInfoResultListener implements ListenerStatsLoader.ResultListener {

	final Audioplayer_1579230402_4ec618d018_e6a720c331 player;

	final AudioItem item;

	StreamInfoResultListener(Audioplayer_1579230402_4ec618d018_e6a720c331 dialog, AudioItem item) {
		this.player = dialog;
		this.item = item;
	}

	@Override
	public void onResponse(String pageContent, int responseCode) {
		if ((responseCode == -3) || (responseCode == -1))
			player.lastBadHtml = pageContent;
	}

	@Override
	public void onStatsLoaded(ListenerStats stats) {
		player.showTrackInfo(item, stats);
	}
}
