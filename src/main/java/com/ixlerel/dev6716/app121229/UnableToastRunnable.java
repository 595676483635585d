/*
 * Removes the player's dialog 3 and shows the unable_to_get_track_info string as a long toast,
 * using the player as its context.
 */
package com.ixlerel.dev6716.app121229;

import android.widget.Toast;

final class UnableToastRunnable implements Runnable {

	private final Audioplayer_1579230402_4ec618d018_e6a720c331 player;

	UnableToastRunnable(Audioplayer_1579230402_4ec618d018_e6a720c331 dialog) {
		this.player = dialog;
	}

	@Override
	public final void run() {
		player.removeDialog(3);
		Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
