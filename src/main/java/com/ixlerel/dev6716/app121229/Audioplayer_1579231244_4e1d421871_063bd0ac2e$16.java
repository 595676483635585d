/*
 * Listens for one item request on behalf of the player and the given audio item. Success forwards
 * the item and result to the player's access$3300, while failure records the URL in failedUrl.
 */
package com.ixlerel.dev6716.app121229;

final class Audioplayer_1579231244_4e1d421871_063bd0ac2e$16 implements ItemRequest.Listener
{
	final Audioplayer_1579231244_4e1d421871_063bd0ac2e audioplayer;
	final AudioItem audioItem;

	Audioplayer_1579231244_4e1d421871_063bd0ac2e$16(final Audioplayer_1579231244_4e1d421871_063bd0ac2e audioplayer, final AudioItem audioItem)
	{
		this.audioplayer = audioplayer;
		this.audioItem = audioItem;
	}

	@Override
	public final void onItemSuccess(ItemResult result)
	{
		Audioplayer_1579231244_4e1d421871_063bd0ac2e.access$3300(audioplayer, audioItem, result);
	}

	@Override
	public final void onItemFailure(String url, int reason)
	{
		// Only reasons -3 and -1 record the URL; any other failure leaves failedUrl unchanged.
		if ((reason == -3) || (reason == -1))
		{
			audioplayer.failedUrl = url;
		}
	}
}
