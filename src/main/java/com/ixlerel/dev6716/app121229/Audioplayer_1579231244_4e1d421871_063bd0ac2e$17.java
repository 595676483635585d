/*
 * Handles a track-info result for the given audio item by closing dialog 3, filling the player's
 * info fields and opening dialog 2 with showInfoDialog set. The title and location always come
 * from the audio item. Artist, album and genre come from the result, or are empty when it is null,
 * and the comment is always cleared.
 */
package com.ixlerel.dev6716.app121229;

final class Audioplayer_1579231244_4e1d421871_063bd0ac2e$17 implements TrackInfoCallback
{
	final Audioplayer_1579231244_4e1d421871_063bd0ac2e audioplayer;
	final AudioItem audioItem;

	Audioplayer_1579231244_4e1d421871_063bd0ac2e$17(final Audioplayer_1579231244_4e1d421871_063bd0ac2e audioplayer, final AudioItem audioItem)
	{
		this.audioplayer = audioplayer;
		this.audioItem = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo result)
	{
		audioplayer.removeDialog(3);
		Audioplayer_1579231244_4e1d421871_063bd0ac2e.access$5300(audioplayer);
		audioplayer.infoTitle = audioItem.title;
		if (result != null)
		{
			audioplayer.infoArtist = result.artist;
			audioplayer.infoAlbum = result.album;
			audioplayer.infoGenre = result.genre;
		}
		else
		{
			audioplayer.infoArtist = "";
			audioplayer.infoAlbum = "";
			audioplayer.infoGenre = "";
		}
		audioplayer.infoComment = "";
		audioplayer.infoLocation = audioItem.location;
		Audioplayer_1579231244_4e1d421871_063bd0ac2e.access$5100(audioplayer);
		audioplayer.showInfoDialog = true;
		Audioplayer_1579231244_4e1d421871_063bd0ac2e.access$5500(audioplayer);
		audioplayer.showDialog(2);
	}
}
