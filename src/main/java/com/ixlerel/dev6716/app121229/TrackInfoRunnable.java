/*
 * Shows the player's track-info dialog for one item with only its title and description, with
 * artist, album, year and shoutcast blank. Unlike the listener, it prepares the dialog before
 * filling the fields.
 */
package com.ixlerel.dev6716.app121229;

final class TrackInfoRunnable implements Runnable {

	final Audioplayer_1579230402_4ec618d018_e6a720c331 player;

	final AudioItem item;

	TrackInfoRunnable(Audioplayer_1579230402_4ec618d018_e6a720c331 dialog, AudioItem item) {
		this.player = dialog;
		this.item = item;
	}

	@Override
	public void run() {
		player.removeDialog(3);
		player.stopTrackInfoLoading();
		player.prepareTrackInfoDialog();
		player.trackInfoTitle = item.title;
		player.trackInfoArtist = "";
		player.trackInfoAlbum = "";
		player.trackInfoYear = "";
		player.trackInfoShoutcast = "";
		player.trackInfoDescription = item.description;
		player.refreshTrackInfo();
		player.showingTrackInfo = true;
		player.showDialog(2);
	}
}
