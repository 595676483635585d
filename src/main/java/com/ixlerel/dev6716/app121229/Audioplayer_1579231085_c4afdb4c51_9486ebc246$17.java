/*
 * Fills the activity's track fields for one item from the looked-up track info, then closes dialog
 * 3 and shows dialog 2.
 */
package com.ixlerel.dev6716.app121229;

final class Audioplayer_1579231085_c4afdb4c51_9486ebc246$17 implements TrackInfoListener {

	Audioplayer_1579231085_c4afdb4c51_9486ebc246$17(Audioplayer_1579231085_c4afdb4c51_9486ebc246 activity,
			AudioItem audioItem) {
		this.outer=activity;
		this.item=audioItem;
	}
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		outer.removeDialog(3);
		Audioplayer_1579231085_c4afdb4c51_9486ebc246.access$5300(outer);
		outer.trackTitle=item.title;
		// With no info, artist, album and genre become empty strings rather than null, so the
		// dialog always gets text.
		if (trackInfo != null) { // null test
			outer.trackArtist=trackInfo.artist;
			outer.trackAlbum=trackInfo.album;
			outer.trackGenre=trackInfo.genre;
		} else {
			outer.trackArtist="";
			outer.trackAlbum="";
			outer.trackGenre="";
		}
		// The comment is always cleared, and the description comes from the item, not from the
		// info.
		outer.trackComment="";
		outer.trackDescription=item.description;
		Audioplayer_1579231085_c4afdb4c51_9486ebc246.access$5100(outer);
		outer.showTrackInfo=true;
		Audioplayer_1579231085_c4afdb4c51_9486ebc246.access$5500(outer);
		// Shown last, after every field is set and showTrackInfo is true.
		outer.showDialog(2);
	}
	final Audioplayer_1579231085_c4afdb4c51_9486ebc246 outer;
	final AudioItem item;
}
