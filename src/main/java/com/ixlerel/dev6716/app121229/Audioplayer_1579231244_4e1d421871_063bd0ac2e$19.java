/*
 * Handles a failed track-info lookup by closing dialog 3 and showing the unable_to_get_track_info
 * message as a long toast, duration 1 being Toast.LENGTH_LONG.
 */
package com.ixlerel.dev6716.app121229;

import android.widget.Toast;

final class Audioplayer_1579231244_4e1d421871_063bd0ac2e$19 implements Runnable
{
	final Audioplayer_1579231244_4e1d421871_063bd0ac2e audioplayer;

	Audioplayer_1579231244_4e1d421871_063bd0ac2e$19(final Audioplayer_1579231244_4e1d421871_063bd0ac2e audioplayer)
	{
		this.audioplayer = audioplayer;
	}

	@Override
	public final void run()
	{
		audioplayer.removeDialog(3);
		Toast.makeText(audioplayer, R.string.unable_to_get_track_info, 1).show();
	}
}
