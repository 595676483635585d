/*
 * Shows the info dialog for an item without track data. It closes dialog 3, takes the title and
 * location from the item, leaves every other info field empty, then sets showInfoDialog and opens
 * dialog 2. Unlike $17, it calls access$5500 before the fields are filled.
 */
package com.ixlerel.dev6716.app121229;

final class Audioplayer_1579231244_4e1d421871_063bd0ac2e$18 implements Runnable
{
	final Audioplayer_1579231244_4e1d421871_063bd0ac2e audioplayer;
	final AudioItem audioItem;

	Audioplayer_1579231244_4e1d421871_063bd0ac2e$18(final Audioplayer_1579231244_4e1d421871_063bd0ac2e audioplayer, final AudioItem audioItem)
	{
		this.audioplayer = audioplayer;
		this.audioItem = audioItem;
	}

	@Override
	public final void run()
	{
		audioplayer.removeDialog(3);
		Audioplayer_1579231244_4e1d421871_063bd0ac2e.access$5300(audioplayer);
		Audioplayer_1579231244_4e1d421871_063bd0ac2e.access$5500(audioplayer);
		audioplayer.infoTitle = audioItem.title;
		audioplayer.infoArtist = "";
		audioplayer.infoAlbum = "";
		audioplayer.infoGenre = "";
		audioplayer.infoComment = "";
		audioplayer.infoLocation = audioItem.location;
		Audioplayer_1579231244_4e1d421871_063bd0ac2e.access$5100(audioplayer);
		audioplayer.showInfoDialog = true;
		audioplayer.showDialog(2);
	}
}
