/*
 * Shows track info for one AudioItem with blank tags: only the item's name and path are set before
 * dialog 2 opens, after dialog 3 is removed.
 */
package com.ixlerel.dev6716.app121229;

final class Audioplayer_1579230530_2314b5b9a4_da6aad4884$18 implements Runnable {
    final   Audioplayer_1579230530_2314b5b9a4_da6aad4884 outer;
    final   AudioItem item;
    Audioplayer_1579230530_2314b5b9a4_da6aad4884$18(Audioplayer_1579230530_2314b5b9a4_da6aad4884 outer,
                                                    AudioItem item) {


        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.clearTrackInfo();
        // Views are refreshed after clearing but before the new fields are set, so this refresh
        // shows empty info; trackInfoReady becomes true only further down.
        outer.refreshViews();

        outer.trackInfoName= item.name;
        outer.trackInfoTitle= "";
        outer.trackInfoArtist= "";
        outer.trackInfoAlbum= "";
        outer.trackInfoComment= "";
        outer.trackInfoPath= item.path;
        outer.updateTrackInfo();
        outer.trackInfoReady= true;

        outer.showDialog(2);
    }

}
