/*
 * Passes each load result for one audio item back to the activity, and stores status messages from
 * the loader only for codes -3 and -1.
 */
package com.ixlerel.dev6716.app121229;

final class Audioplayer_1579231085_c4afdb4c51_9486ebc246$16 implements AudioLoader.AudioLoadListener {

	Audioplayer_1579231085_c4afdb4c51_9486ebc246$16(Audioplayer_1579231085_c4afdb4c51_9486ebc246 activity,
			AudioItem audioItem) {
		this.outer=activity;
		this.item=audioItem;
	}
	@Override
	public final void onLoaded(AudioLoadResult result) {
		Audioplayer_1579231085_c4afdb4c51_9486ebc246.access$3300(outer, item, result);
	}
	@Override
	public final void onStatus(String message, int code) {
		// Codes -3 and -1 fall through to the same assignment; any other code is ignored, so
		// statusMessage keeps its earlier value.
		switch (code) {
		case -3:
		case -1:
			outer.statusMessage = message;
		}
	}
	final Audioplayer_1579231085_c4afdb4c51_9486ebc246 outer;
	final AudioItem item;
}
