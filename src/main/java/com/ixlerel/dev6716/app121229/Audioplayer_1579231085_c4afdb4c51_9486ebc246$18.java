/*
 * Shows dialog 2 for one item using only its title and description, with no looked-up track info,
 * after closing dialog 3.
 */
package com.ixlerel.dev6716.app121229;

final class Audioplayer_1579231085_c4afdb4c51_9486ebc246$18 implements Runnable {

	Audioplayer_1579231085_c4afdb4c51_9486ebc246$18(Audioplayer_1579231085_c4afdb4c51_9486ebc246 activity,
			AudioItem audioItem) {
		this.outer=activity;
		this.item=audioItem;
	}
	@Override
	public final void run() {
		outer.removeDialog(3);
		Audioplayer_1579231085_c4afdb4c51_9486ebc246.access$5300(outer);
		// Unlike the track-info listener, access$5500 runs here before the fields are set rather
		// than after.
		Audioplayer_1579231085_c4afdb4c51_9486ebc246.access$5500(outer);
		outer.trackTitle=item.title;
		// Artist, album, genre and comment are always empty, as no info is used.
		outer.trackArtist="";
		outer.trackAlbum="";
		outer.trackGenre="";
		outer.trackComment="";
		outer.trackDescription=item.description;
		Audioplayer_1579231085_c4afdb4c51_9486ebc246.access$5100(outer);
		outer.showTrackInfo=true;
		outer.showDialog(2);
	}
	final Audioplayer_1579231085_c4afdb4c51_9486ebc246 outer;
	final AudioItem item;
}
