/*
 * Closes dialog 3 and shows a long toast saying track info could not be fetched, leaving the track
 * fields untouched and dialog 2 unshown.
 */
package com.ixlerel.dev6716.app121229;

import android.widget.Toast;

final class Audioplayer_1579231085_c4afdb4c51_9486ebc246$19 implements Runnable {

	Audioplayer_1579231085_c4afdb4c51_9486ebc246$19(Audioplayer_1579231085_c4afdb4c51_9486ebc246 activity) {
		this.outer=activity;
	}
	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	final Audioplayer_1579231085_c4afdb4c51_9486ebc246 outer;
}
