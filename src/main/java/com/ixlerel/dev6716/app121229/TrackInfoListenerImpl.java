/*
 * Fills the player's track-info fields for one item and then shows dialog 2, after removing dialog
 * 3 and stopping loading. Title and description always come from the item. Artist, album and year
 * come from the result, or are blank when it is null.
 */
package com.ixlerel.dev6716.app121229;

final class TrackInfoListenerImpl implements TrackInfoListener {

	final Audioplayer_1579230402_4ec618d018_e6a720c331 player;

	final AudioItem item;

	TrackInfoListenerImpl(Audioplayer_1579230402_4ec618d018_e6a720c331 dialog, AudioItem item) {
		this.player = dialog;
		this.item = item;
	}

	@Override
	public void onTrackInfo(TrackInfo trackInfo) {
		player.removeDialog(3);
		player.stopTrackInfoLoading();
		player.trackInfoTitle = item.title;
		if (trackInfo != null) {
			player.trackInfoArtist = trackInfo.artist;
			player.trackInfoAlbum = trackInfo.album;
			player.trackInfoYear = trackInfo.year;
		} else {
			player.trackInfoArtist = "";
			player.trackInfoAlbum = "";
			player.trackInfoYear = "";
		}
		player.trackInfoShoutcast = "";
		player.trackInfoDescription = item.description;
		player.refreshTrackInfo();
		player.showingTrackInfo = true;
		// The dialog is prepared after the fields are set and refreshed.
		player.prepareTrackInfoDialog();
		player.showDialog(2);
	}
}
