/*
 * Receives track info for one AudioItem and publishes it on the outer object. It removes dialog 3,
 * clears the old info, copies title, artist and album from the result, and takes name and path
 * from the item. It then marks the info ready, refreshes the views and shows dialog 2.
 */
package com.ixlerel.dev6716.app121229;

final class Audioplayer_1579230530_2314b5b9a4_da6aad4884$17 implements TrackInfoListener {
    final   Audioplayer_1579230530_2314b5b9a4_da6aad4884 outer;
    final   AudioItem item;
    Audioplayer_1579230530_2314b5b9a4_da6aad4884$17(Audioplayer_1579230530_2314b5b9a4_da6aad4884 outer,
                                                    AudioItem item) {

        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo info) {
        outer.removeDialog(3);
        outer.clearTrackInfo();

        outer.trackInfoName= item.name;
        // A null result still shows the dialog, with only the item's name and path filled in and
        // blank tags.
        if (info != null) {
            outer.trackInfoTitle= info.title;
            outer.trackInfoArtist= info.artist;
            outer.trackInfoAlbum= info.album;
        }
        else {
            outer.trackInfoTitle= "";
            outer.trackInfoArtist= "";
            outer.trackInfoAlbum= "";
        }
        outer.trackInfoComment= "";
        outer.trackInfoPath= item.path;
        outer.updateTrackInfo();
        // Set only after every field is filled and updateTrackInfo has run, so a reader never sees
        // a half-filled set marked ready.
        outer.trackInfoReady= true;

        outer.refreshViews();
        outer.showDialog(2);
    }

}
